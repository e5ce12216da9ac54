/*
 * Shows the family tree of one member (extras ProfileID and SpouseProfileID, as
 * AppUtils.startViewTreeActivity and the login redirect pass them). The tree comes from the
 * server as a TreeJsonResponse (GET f=TreeJson with ProfileID): a root Child, each Child with its
 * SpouseChildren, each of those with their Children. It is listed one person a line, indented by
 * generation. Tapping a person opens AddFamilyActivity for that person (and the spouse of the
 * couple), with the add options of every person in the tree as JSON; a long tap opens it straight
 * on the add menu. AddFamilyActivity opens this screen again after a member is added, and every
 * onResume asks for the tree again (cached, and dropped from the cache once a member is edited).
 */
package com.miraren.kdovp.tree;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.network.ServerRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ViewTreeActivity extends AppCompatActivity implements NetworkCallback {

    private Context context;
    private Bundle extras;
    private long profileId = 0;
    private long spouseProfileId = 0;
    private TextView toolbarTitle;
    private ProgressBar progressBar;
    private TextView progressText;
    private ListView treeList;

    /**
     * The tree in display order: Child rows (members by birth) and SpouseChildren rows (their
     * spouses), each with its level and Text filled in.
     */
    private final List<Object> rows = new ArrayList<>();
    /**
     * Add options of every person in the tree, keyed by ProfileID; AddFamilyActivity reads it back
     * from the "mapAddOptionsJSON" extra.
     */
    private final LinkedHashMap<Long, GetJSONResponseHelper.TreeAddOptions> optionsById = new LinkedHashMap<>();
    private final GetJSONResponseHelper helper = new GetJSONResponseHelper();
    private TreeAdapter adapter;

    private String treeTag() {
        return "Request Tree " + profileId;
    }

    private void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
        AppUtils.applyNativeFace(context, toolbarTitle);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setToolbarTitle(VVPollApp.getInstance().translate("Family Tree"));
    }

    /**
     * Same gate as the other member screens: a signed-out user goes to login (which opens this
     * screen again from RedirectedActivity), an unapproved one to registration. Returns false when
     * this screen was closed.
     */
    private boolean checkLoginAndRoute() {
        if (!VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            Bundle loginExtras = new Bundle();
            loginExtras.putString("RedirectedActivity", ViewTreeActivity.class.getSimpleName());
            loginExtras.putLong("ProfileID", profileId);
            loginExtras.putLong("SpouseProfileID", spouseProfileId);
            AppUtils.startLoginActivity(context, 1, loginExtras);
        } else if (VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) {
            return true;
        } else if (VVPollApp.getRegReqId() == 0) {
            AppUtils.startNewRegActivity(context, 1);
        } else {
            AppUtils.startRegRequestActivity(context, 1);
        }
        finish();
        return false;
    }

    private void requestTree() {
        Map<String, String> params = new HashMap<>();
        params.put("f", "TreeJson");
        params.put("ProfileID", String.valueOf(profileId));
        ServerRequest request = new ServerRequest(ConfigManager.shared().getV1ApiUrlPath(), params, this);
        request.sendRequest(treeTag(), Request.Priority.IMMEDIATE, 60 * 24, true);
    }

    private void showDialogFor(String navigation, String message) {
        int action;
        if (navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
            action = 2;
        } else if (navigation.equalsIgnoreCase("Inbox")) {
            action = 15;
        } else if (navigation.equalsIgnoreCase("KeepSame")) {
            action = 11;
        } else {
            return;
        }
        AppUtils.showActionDialog(context, "Family Tree", message,
                context.getResources().getString(R.string.ok),
                context.getResources().getString(R.string.Cancel), action, false);
    }

    private void handleTreeResponse(String url, String response) {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        try {
            GetJSONResponseHelper.TreeJsonResponse tree = new Gson().fromJson(response, GetJSONResponseHelper.TreeJsonResponse.class);
            if (tree.Status == 0) {
                RequestManager.getInstance().getRequestQueue().getCache().remove(url);
                showDialogFor(tree.Navigation, tree.Message);
            } else if (tree.Status == 1 && tree.Navigation.equalsIgnoreCase("KeepSame")) {
                if (tree.Title != null && tree.Title.length() != 0) {
                    setToolbarTitle(tree.Title);
                }
                rows.clear();
                optionsById.clear();
                if (tree.Child != null && tree.Child.ProfileID != 0) {
                    addChild(tree.Child, 0, null);
                }
                adapter.notifyDataSetChanged();
                if (rows.isEmpty()) {
                    progressText.setText(VVPollApp.getInstance().translate("No Result"));
                    progressText.setVisibility(View.VISIBLE);
                    AppUtils.applyNativeFace(context, progressText);
                } else {
                    treeList.setSelection(rowOf(profileId));
                }
            }
        } catch (Exception e) {
            RequestManager.getInstance().getRequestQueue().getCache().remove(url);
            AppUtils.reportRequestError(context, response, "TreeJsonResponse", e);
        }
    }

    /**
     * Adds a member and, below each of the member's spouses, their children one level deeper.
     * parents is the couple the member is a child of (null for the root).
     */
    private void addChild(GetJSONResponseHelper.Child child, int level, GetJSONResponseHelper.SpouseChildren parents) {
        child.level = level;
        child.Text = child.FirstName + " " + child.LastName;
        rows.add(child);

        GetJSONResponseHelper.TreeAddOptions options = newOptions(child.ProfileID, child.FirstName,
                child.LastName, child.Gender, child.Image, child.FatherProfileID);
        options.spcount = (child.SpouseChildren == null) ? 0 : child.SpouseChildren.size();
        // birth order can be changed only among two or more children of the same couple
        if (parents != null && parents.Children != null && parents.Children.size() > 1) {
            for (GetJSONResponseHelper.Child sibling : parents.Children) {
                options.AllSiblingProfileIDs.add(sibling.ProfileID);
            }
        }
        optionsById.put(child.ProfileID, options);

        if (child.SpouseChildren == null) {
            return;
        }
        for (GetJSONResponseHelper.SpouseChildren spouse : child.SpouseChildren) {
            spouse.level = level;
            spouse.Text = "+ " + spouse.FirstName + " " + spouse.LastName;
            rows.add(spouse);

            GetJSONResponseHelper.TreeAddOptions spouseOptions = newOptions(spouse.ProfileID,
                    spouse.FirstName, spouse.LastName, spouse.Gender, spouse.Image, spouse.FatherProfileID);
            spouseOptions.spcount = 1;
            // spouse order can be changed only among two or more spouses of the same member
            if (child.SpouseChildren.size() > 1) {
                for (GetJSONResponseHelper.SpouseChildren other : child.SpouseChildren) {
                    spouseOptions.AllStepSpouseProfileIDs.add(other.ProfileID);
                }
            }
            optionsById.put(spouse.ProfileID, spouseOptions);

            if (spouse.Children != null) {
                for (GetJSONResponseHelper.Child son : spouse.Children) {
                    addChild(son, level + 1, spouse);
                }
            }
        }
    }

    private GetJSONResponseHelper.TreeAddOptions newOptions(long id, String firstName, String lastName,
                                                            String gender, String image, long fatherProfileId) {
        GetJSONResponseHelper.TreeAddOptions options = helper.new TreeAddOptions();
        options.ProfileID = id;
        options.FirstName = firstName;
        options.LastName = lastName;
        options.Gender = gender;
        options.Image = image;
        options.IsFatherProfileID = fatherProfileId != 0;
        return options;
    }

    private int rowOf(long id) {
        for (int i = 0; i < rows.size(); i++) {
            if (rowProfileId(rows.get(i)) == id) return i;
        }
        return 0;
    }

    private static long rowProfileId(Object row) {
        return (row instanceof GetJSONResponseHelper.Child) ? ((GetJSONResponseHelper.Child) row).ProfileID
                : ((GetJSONResponseHelper.SpouseChildren) row).ProfileID;
    }

    /**
     * A member row is opened with the member's only spouse (so a son or daughter is added to the
     * couple); a spouse row with the member it is married to.
     */
    private void openAddFamily(int position, boolean showAddOptions) {
        Object row = rows.get(position);
        long personId = rowProfileId(row);
        long partnerId = 0;
        if (row instanceof GetJSONResponseHelper.Child) {
            GetJSONResponseHelper.Child child = (GetJSONResponseHelper.Child) row;
            if (child.SpouseChildren != null && child.SpouseChildren.size() == 1) {
                partnerId = child.SpouseChildren.get(0).ProfileID;
            }
        } else {
            // the member this spouse row belongs to is the nearest member row above it on the same level
            int spouseLevel = ((GetJSONResponseHelper.SpouseChildren) row).level;
            for (int i = position - 1; i >= 0; i--) {
                if (rows.get(i) instanceof GetJSONResponseHelper.Child
                        && ((GetJSONResponseHelper.Child) rows.get(i)).level == spouseLevel) {
                    partnerId = rowProfileId(rows.get(i));
                    break;
                }
            }
        }
        Intent intent = new Intent(context, AddFamilyActivity.class);
        intent.putExtra("ProfileID", personId);
        intent.putExtra("SpouseProfileID", partnerId);
        intent.putExtra("mapAddOptionsJSON", new Gson().toJson(optionsById));
        intent.putExtra("showAddOptions", showAddOptions);
        startActivity(intent);
        AppUtils.overrideTransition(context, 1);
    }

    private void loadPhoto(final ImageView photo, String url) {
        Cache.Entry entry = RequestManager.getInstance().getRequestQueue().getCache().get(url);
        if (entry != null) {
            photo.setImageBitmap(BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length));
            return;
        }
        AppUtils.loadImageInto(context, R.drawable.loading_img, photo, 50, 50);
        if (url == null || url.length() == 0 || !AppUtils.isNetworkConnected()) {
            return;
        }
        ResizableImageRequest request = new ResizableImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // rows may have been recycled meanwhile: redraw them from the cache
                adapter.notifyDataSetChanged();
            }
        }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        request.setShouldCache(true);
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setPriority(Request.Priority.HIGH);
        RequestManager.getInstance().addToRequestQueue(request, "Request Tree Image");
    }

    private class TreeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return rowProfileId(rows.get(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(context).inflate(R.layout.layout_tree_item, parent, false);
            }
            Object row = rows.get(position);
            int level;
            String text, image;
            boolean alive, active;
            if (row instanceof GetJSONResponseHelper.Child) {
                GetJSONResponseHelper.Child child = (GetJSONResponseHelper.Child) row;
                level = child.level;
                text = child.Text;
                image = child.Image;
                alive = child.IsAlive;
                active = child.IsActive;
            } else {
                GetJSONResponseHelper.SpouseChildren spouse = (GetJSONResponseHelper.SpouseChildren) row;
                level = spouse.level;
                text = spouse.Text;
                image = spouse.Image;
                alive = spouse.IsAlive;
                active = spouse.IsActive;
            }
            v.setPadding(AppUtils.dpToPixels(8 + 24 * level), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());

            TextView name = v.findViewById(R.id.txtPersonName);
            name.setText(text);
            AppUtils.applyNativeFace(context, name);

            ImageView status = v.findViewById(R.id.imgAliveActive);
            if (!alive) {
                status.setVisibility(View.VISIBLE);
                status.setImageResource(R.drawable.ic_non_alive);
            } else if (active) {
                status.setVisibility(View.VISIBLE);
                status.setImageResource(R.drawable.ic_active);
            } else {
                status.setVisibility(View.GONE);
            }

            loadPhoto((ImageView) v.findViewById(R.id.imgPerson), image);
            return v;
        }
    }

    @Override
    public void networkReqSuccessListener(String url, String tag, String response) {
        if (treeTag().equals(tag)) {
            handleTreeResponse(url, response);
        }
    }

    @Override
    public void networkReqErrorListener(String tag, int errorType) {
        if (!treeTag().equals(tag)) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        if (errorType == 1) {
            AppUtils.showActionDialog(context,
                    context.getResources().getString(R.string.no_internet),
                    context.getResources().getString(R.string.check_internet),
                    context.getResources().getString(R.string.ok), "Connect", 11, false);
        } else {
            AppUtils.showActionDialog(context, "Error", context.getResources().getString(R.string.err_msg),
                    context.getResources().getString(R.string.ok),
                    context.getResources().getString(R.string.Cancel), 11, false);
        }
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppUtils.overrideTransition(context, 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_tree);
        context = this;
        setupToolbar();

        extras = getIntent().getExtras();
        if (extras != null) {
            profileId = extras.getLong("ProfileID", 0);
            spouseProfileId = extras.getLong("SpouseProfileID", 0);
        }
        if (!checkLoginAndRoute()) {
            return;
        }
        // no member given: the signed-in member's own tree
        if (profileId == 0 && Profiles.shared().getProfile() != null) {
            profileId = Profiles.shared().getProfile().ProfileID;
        }

        progressBar = findViewById(R.id.progressBar);
        AppUtils.tintProgressBar(context, progressBar);
        progressText = findViewById(R.id.progressText);
        progressText.setText(VVPollApp.getInstance().translate("Loading.Please wait..."));
        AppUtils.applyNativeFace(context, progressText);

        treeList = findViewById(R.id.listTree);
        adapter = new TreeAdapter();
        treeList.setAdapter(adapter);
        treeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openAddFamily(position, false);
            }
        });
        treeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                openAddFamily(position, true);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (profileId != 0 && treeList != null) {
            requestTree();
        }
    }

    @Override
    protected void onStop() {
        VVPollApp.getInstance().cancelRequests(treeTag());
        VVPollApp.getInstance().cancelRequests("Request Tree Image");
        super.onStop();
    }
}
