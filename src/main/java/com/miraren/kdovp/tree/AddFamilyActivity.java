/*
 * Lets a user add relatives to a family-tree profile, reorder its siblings or spouses, and ask for
 * a tree change or a deletion; each of these is posted to the server as an AddInTree request.
 * onCreate decodes a map of tree options from the intent and picks out the person and spouse by
 * ID. It then builds the menu in populateViews and may first fetch a basic profile to show as a
 * list. Tapping a menu entry hides the main scroll and shows one form; the matching validate
 * method checks the typed text before submitTreeRequest posts it. Replies arrive through the
 * NetworkCallback methods and are routed by request tag to handleAddInTreeResponse or
 * parseProfileResponse. Those handlers share the progress dialog, the englishProfileJson field and
 * the visibility of the scrolls.
 */
package com.miraren.kdovp.tree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
import com.miraren.kdovp.models.UserEdit;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * networkReqSuccessListener and networkReqErrorListener tell replies apart only by the tag strings
 * this class passes to sendRequest and addToRequestQueue. cancelPendingRequests cancels the same
 * strings, so any tag changed in one place must be changed in the others.
 */
public class AddFamilyActivity extends Activity implements NetworkCallback {

    /**
     * The order layout, like most of the form views below, is looked up with findViewById only
     * when its form is first opened. Until then the field is null, which is why hideAllForms
     * checks each one before hiding it.
     */
    LinearLayout changeOrderLayout;
    View addParentsDivider, addBrotherDivider, addSisterDivider,
            addSonDivider, addDaughterDivider, changeOrderLine;
    /**
     * Holds the intent extras, or null when the intent carried none. In that case onCreate builds
     * nothing. checkLoginAndRoute also copies these extras into the login request.
     */
    Bundle extras = null;
    /**
     * The form scrolls are bound lazily by the show methods. mainScroll and messageScroll are
     * bound in populateViews, so any handler that touches them relies on populateViews having run.
     */
    ScrollView parentDetailsScroll, husbandDetailsScroll, wifeDetailsScroll, brotherDetailsScroll,
            sisterDetailsScroll, sonDetailsScroll, daughterDetailsScroll, connectDetailsScroll,
            deleteDetailsScroll, messageScroll, mainScroll;
    Button okButton, removeWindowButton, fullProfileButton, addFamilyButton;
    /**
     * Each EditText is bound by the show method of its form. The matching validate and onClickAdd
     * methods read these fields, so they assume the show method has already run.
     */
    EditText fatherNameEdit, fatherSurnameEdit, motherNameEdit, fatherVillageEdit, fatherAreaEdit,
            husbandNameEdit, husbandSurnameEdit, husbandFatherNameEdit, husbandMotherNameEdit,
            husbandVillageEdit, husbandAreaEdit, wifeNameEdit, wifeFatherNameEdit,
            wifeFatherSurnameEdit, wifeMotherNameEdit, wifeFatherVillageEdit, wifeFatherAreaEdit,
            brotherNameEdit, brotherVillageEdit, brotherAreaEdit, sisterNameEdit,
            sisterSurnameEdit, sisterHusbandEdit, sisterHusbandFatherEdit, sisterHusbandMotherEdit,
            sisterVillageEdit, sisterAreaEdit, sonNameEdit, sonVillageEdit, sonAreaEdit,
            daughterNameEdit, daughterSurnameEdit, daughterHusbandEdit, daughterHusbandFatherEdit,
            daughterHusbandMotherEdit, daughterVillageEdit, daughterAreaEdit, connectEdit,
            deleteEdit;
    /**
     * englishProfileJson holds the raw GetBasicProfile reply fetched with Lang=ENG. Once it is
     * set, the parent, brother and son entries open their forms at once without asking the server
     * again, and those forms prefill place fields from it.
     */
    JSONObject otherProfileJson, englishProfileJson;
    Context activityContext = null;
    ImageView personImage;
    TextView errorLabel, messageLabel, personNameLabel, addParentsLabel, addSpouseLabel,
            addSonLabel, addDaughterLabel, addBrotherLabel, addSisterLabel, changeOrderLabel,
            connectLabel, deleteLabel, deleteReasonLabel;
    RelativeLayout addParentsLayout, addSpouseLayout, addSonLayout, addDaughterLayout,
            addBrotherLayout, addSisterLayout;
    LinearLayout basicProfileLayout;
    /**
     * person is the entry in optionsById for profileId, and spouse the entry for spouseProfileId.
     * spouse is null when there is no entry for that ID. Name labels, gender checks and menu
     * visibility all read person.
     */
    GetJSONResponseHelper.TreeAddOptions person, spouse;
    /**
     * Both IDs come from the extras with a default of 0. handleAddInTreeResponse skips its edit
     * record for an ID equal to 0, and the son and daughter requests send the spouse ID even when
     * it is 0.
     */
    Long profileId, spouseProfileId;
    /**
     * Maps profile ID to tree options in JSON key order; onCreate replaces this empty map with the
     * decoded extra. It supplies person, spouse and the rows of the order list.
     */
    private LinkedHashMap<Long, GetJSONResponseHelper.TreeAddOptions> optionsById = new LinkedHashMap<>();
    /**
     * Set by onClickShowOrder and cleared by hideAllForms. Image callbacks refresh the list only
     * while it is non-null, so images that arrive after the order form closes change nothing.
     */
    ChangeOrderAdapter orderAdapter = null;
    ListView basicProfileList, orderList;
    /**
     * Shared by submitTreeRequest and requestProfile, each of which creates a dialog only when
     * this field is null. As a result, overlapping requests reuse a single dialog instead of
     * stacking new ones.
     */
    private ProgressDialog progressDialog;

    /**
     * Builds a Volley success listener tied to one ImageView. The same factory serves both the
     * person header and the rows of the order list.
     */
    private Response.Listener<Bitmap> imageListener(final ImageView imageView) {

        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                showBitmap(response);
            }

            public void showBitmap(Bitmap response) {
                imageView.setImageBitmap(response);
                // Rebinding the rows makes getView read the image cache again, so other rows that
                // share a cached image can show it too.
                if (orderAdapter != null) {
                    orderAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before content is set, so this call
        // must stay above setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_add_family_options);

        activityContext = this;
        // Without extras the layout stays on screen with no views bound and no request sent.
        extras = getIntent().getExtras();
        if(extras != null) {

            // If the user is not logged in, or not approved, this starts another activity and
            // calls finish(). finish() does not return from onCreate, so the parsing below still
            // runs in that case.
            checkLoginAndRoute();

            // A TypeToken keeps the generic key and value types at run time, so Gson parses the
            // JSON keys as Long. That lets the Long profile IDs below find their entries.
            Type mapType = new TypeToken<LinkedHashMap<Long, GetJSONResponseHelper.TreeAddOptions>>() {}.getType();
            optionsById = new Gson().fromJson(extras.getString("mapAddOptionsJSON"), mapType);

            // When the extra is missing the ID defaults to 0, and the lookup then finds a person
            // only if the map has a key of 0.
            profileId = extras.getLong("ProfileID", 0);
            spouseProfileId = extras.getLong("SpouseProfileID", 0);

            person = optionsById.get(profileId);
            spouse = optionsById.get(spouseProfileId);

            // When true, the basic-profile fetch is skipped and the add menu opens at once.
            boolean showAddOptions = extras.getBoolean("showAddOptions", false);

            // Every view used by the handlers is bound inside populateViews. If the profile ID has
            // no entry in the map, the screen stays blank.
            if (person != null) {
                populateViews();

                Map<String, String> params = new HashMap<>();
                params.put("ProfileID", String.valueOf(profileId));

                // The basic profile is skipped right after a recent tree change or when add options are requested
                if ((VVPollApp.getTreeAddTime() > System.currentTimeMillis() ||
                        AppUtils.secondsBetween(VVPollApp.getTreeAddTime(), System.currentTimeMillis()) >= 300L) &&
                        !showAddOptions) {
                    // Taken when the stored tree-add time is later than now, or at least 300
                    // seconds old, and showAddOptions is false. For example, a last add 400 s ago
                    // gives 400 >= 300, so the basic profile is requested. A last add 120 s ago
                    // goes to the else branch instead.
                    params.put("f", "GetTreeBasicProfile");
                    // Sends an empty showFunction, so the reply only fills the basic-profile list
                    // and opens no form.
                    requestProfile(ConfigManager.shared().getV1ApiUrlPath(), params, "");
                }
                else {
                    // Hides the basic-profile layout that populateViews made visible by default.
                    mainScroll.setVisibility(View.VISIBLE);
                    basicProfileLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Parses the reply to every AddInTree post. Status 0 is a refusal or error, shown as a dialog
     * or an error label depending on Navigation. Status 1 is success, shown either as a message
     * screen (KeepSame) or as a jump to the tree view (Navigate).
     */
    private void handleAddInTreeResponse(String jsonString) {
        try {
            GetJSONResponseHelper.AddInTreeResponse addInTreeResp = new Gson().fromJson(jsonString, GetJSONResponseHelper.AddInTreeResponse.class);
            // For Status 0, only the three Navigation values checked below show anything. Any
            // other value just closes the progress dialog and leaves the current form as it is.
            if (addInTreeResp.Status == 0) {
                dismissProgressDialog();
                // The logout-and-login value is compared against a string resource, not a literal,
                // so it must match that resource case-insensitively.
                if (addInTreeResp.Navigation.equalsIgnoreCase(activityContext.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(activityContext, "Login", addInTreeResp.Message, activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel), 2, false);
                } else if (addInTreeResp.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(activityContext, "Add Family Member", addInTreeResp.Message, activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel), 15, false);
                } else if (addInTreeResp.Navigation.equalsIgnoreCase("KeepSame")) {
                    // KeepSame keeps the user on the open form and shows the translated server
                    // text above it, so the input can be corrected and sent again.
                    errorLabel.setText(VVPollApp.getInstance().translate(addInTreeResp.Message));
                    errorLabel.setVisibility(View.VISIBLE);
                }
            } else if (addInTreeResp.Status == 1) {
                if (addInTreeResp.Navigation.equalsIgnoreCase("KeepSame")) {
                    // Every form is hidden before the message scroll is shown, so only the server
                    // message remains visible.
                    hideAllForms();
                    messageScroll.setVisibility(View.VISIBLE);
                    messageLabel.setText(VVPollApp.getInstance().translate(addInTreeResp.Message));
                    AppUtils.applyNativeFace(this.activityContext, messageLabel);
                    dismissProgressDialog();
                } else if (addInTreeResp.Navigation.equalsIgnoreCase("Navigate")) {
                    // A ProfileID of 0 leaves the activity open.
                    dismissProgressDialog();
                    if (addInTreeResp.ProfileID != 0) {
                        // Records the current time against each non-zero ID through UserEdit
                        // before leaving. Each ID gets its own object.
                        if (profileId != 0) {
                            UserEdit userEdit = new UserEdit();
                            userEdit.saveData(profileId, System.currentTimeMillis());
                            AppUtils.saveUserEdit(userEdit);
                        }
                        if (spouseProfileId != 0) {
                            UserEdit userEdit = new UserEdit();
                            userEdit.saveData(spouseProfileId, System.currentTimeMillis());
                            AppUtils.saveUserEdit(userEdit);
                        }
                        // This call does nothing, because the dismissal above has already cleared
                        // progressDialog whenever it was showing.
                        dismissProgressDialog();
                        // Opens the tree view for the IDs in the reply, not the ones this screen
                        // was started with, and finish() then closes this screen.
                        AppUtils.startViewTreeActivity(activityContext, addInTreeResp.ProfileID, addInTreeResp.SpouseProfileID, 1);
                        finish();
                    }
                }
            }
            // Set after every reply that parses, whatever its status. onCreate compares this time
            // against its 300-second window to decide whether to skip the basic-profile fetch.
            VVPollApp.setTreeAddTime(System.currentTimeMillis());
        } catch (Exception e) {
            // Covers a reply that fails to parse and any field read that fails above. The dialog
            // is closed and the raw text is reported under the AddInTreeResponse type name.
            dismissProgressDialog();
            AppUtils.reportRequestError(activityContext, jsonString, "AddInTreeResponse", e);
        }
    }

    /**
     * Closes the dialog before parsing, so the dialog is gone even if parsing fails.
     */
    private void handleProfileResponse(String jsonString, String requestUrl, String functionName, String language, String showFunction) {
        dismissProgressDialog();
        parseProfileResponse(jsonString, functionName, language, showFunction, requestUrl);
    }

    /**
     * Every add, order, change and delete action ends here. All of them use the same tag, so every
     * reply goes to handleAddInTreeResponse whatever the AddType.
     */
    private void submitTreeRequest(String v1ApiUrlPath, Map<String, String> params) {
        AppUtils.trackDailyOnce(activityContext, "Profile/Tree Request Added", true);
        // Hides any earlier server error so it is not shown against the new request.
        errorLabel.setVisibility(View.GONE);

        // The dialog is not cancelable and ignores outside touches. The user waits until a reply
        // or an error handler closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activityContext);
            progressDialog.setMessage(AppUtils.getTextAsCharSequence(activityContext, "Loading.Please wait..."));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        ServerRequest req = new ServerRequest(activityContext, Request.Method.POST, v1ApiUrlPath, params);
        req.setRetryCount(0);
        // The tag must match the checks in networkReqSuccessListener and cancelPendingRequests,
        // even though it also covers requests that are not spouse additions.
        req.sendRequest("Request Add Spouse in tree", Request.Priority.HIGH, 0L, false);
    }

    /**
     * On a failed download the target gets the 50 by 50 loading placeholder, and the order list is
     * refreshed while its adapter is set.
     */
    private Response.ErrorListener imageErrorListener(final ImageView imageView) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.loadImageInto(activityContext, R.drawable.loading_img, imageView, 50, 50);
                if (orderAdapter != null) {
                    orderAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Backs the reorder list. The up and down arrows swap neighbouring items in the same list the
     * adapter was built on, so a submit reads the order as last shown.
     */
    class ChangeOrderAdapter extends ArrayAdapter<GetJSONResponseHelper.TreeAddOptions> {

        int layoutRes;
        private Context context;
        /**
         * This is the same list object given to super, so swapping it changes what getItem and
         * getCount return without rebuilding the adapter.
         */
        private List<GetJSONResponseHelper.TreeAddOptions> items;

        public ChangeOrderAdapter(Context context, int layoutRes, List<GetJSONResponseHelper.TreeAddOptions> items) {
            super(context, layoutRes, items);
            this.layoutRes = layoutRes;
            this.context = context;
            this.items = items;
        }

        private View inflateRow(ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(layoutRes, null);
        }

        /**
         * Called by onClickChangeOrder to read the current order after any swaps.
         */
        public List<GetJSONResponseHelper.TreeAddOptions> getItems() {
            return items;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            OrderViewHolder holder;

            // Reuses the holder on recycled rows, so the four findViewById lookups happen only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = inflateRow(parent);

                holder = new OrderViewHolder();
                holder.nameView = convertView.findViewById(R.id.tvName);
                holder.imageView = convertView.findViewById(R.id.imgCOPerson);
                holder.upButton = convertView.findViewById(R.id.btnUpOrder);
                holder.downButton = convertView.findViewById(R.id.btnDownOrder);
                convertView.setTag(holder);
            } else {
                holder = (OrderViewHolder) convertView.getTag();
            }

            // Both arrows are reset first because a recycled row may have had one hidden for its
            // earlier position.
            holder.downButton.setVisibility(View.VISIBLE);
            holder.upButton.setVisibility(View.VISIBLE);
            // Hiding the up arrow on row 0 and the down arrow on the last row keeps both swaps in
            // range. For example, with three items, row 0 can only move down to 1 and row 2 can
            // only move up to 1.
            if (position == 0) {
                holder.upButton.setVisibility(View.INVISIBLE);
            }
            if (position == getCount() - 1) {
                holder.downButton.setVisibility(View.INVISIBLE);
            }

            // The listener keeps this row's position. notifyDataSetChanged rebinds every row, so
            // new listeners then capture the updated positions.
            holder.upButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Collections.swap(items, position, position-1);
                    notifyDataSetChanged();
                }
            });

            holder.downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Collections.swap(items, position, position+1);
                    notifyDataSetChanged();
                }
            });

            // Row data comes from the adapter, so it reflects any earlier swaps.
            GetJSONResponseHelper.TreeAddOptions aPerson = getItem(position);

            holder.nameView.setText(aPerson.FirstName);

            // The Volley cache is checked with the image string as key. A hit is decoded at once,
            // and a miss shows a placeholder while a download is queued.
            Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
            Cache.Entry entry = cache.get(aPerson.Image);
            if (entry == null) {
                AppUtils.loadImageInto(activityContext, R.drawable.loading_img, holder.imageView, 50, 50);

                // Offline, the row keeps the placeholder and sends no request. A later rebind
                // tries again.
                if (AppUtils.isNetworkConnected()) {
                    ResizableImageRequest request = new ResizableImageRequest(aPerson.Image, imageListener(holder.imageView), 0, 0,
                            Bitmap.Config.ARGB_8888, imageErrorListener(holder.imageView));
                    // Caching the result lets the cache lookup above find the image on the next
                    // rebind. Each uncached row queues its own request under one shared tag.
                    request.setShouldCache(true);
                    // Volley's policy here allows a 20000 ms timeout, 2 retries and the default
                    // backoff multiplier.
                    request.setRetryPolicy(new DefaultRetryPolicy(20000, 2,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    request.setPriority(Request.Priority.HIGH);
                    RequestManager.getInstance().addToRequestQueue(request, "Request Image Change Order Person");
                }
            } else {
                // The cached bytes are decoded on the UI thread every time the row is bound.
                holder.imageView.setImageBitmap(BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length));
            }

            AppUtils.applyNativeFace(activityContext, convertView);

            return convertView;
        }

        private class OrderViewHolder {
            ImageView imageView, upButton, downButton;
            TextView nameView;
        }
    }

    /**
     * Handles both profile fetches. GetTreeBasicProfile fills the field list on the landing
     * screen. GetBasicProfile stores the profile JSON and opens the form that asked for it. For
     * both, Status 0 drops the cached reply and shows a dialog or a message.
     */
    private void parseProfileResponse(String jsonString, String functionName, String language, String showFunction, String requestUrl) {
        try {
            if (functionName.equals("GetTreeBasicProfile")) {

                GetJSONResponseHelper.GetTreeBasicProfileResponse basicProfileResponse = new Gson().fromJson(jsonString, GetJSONResponseHelper.GetTreeBasicProfileResponse.class);
                // On failure the cached reply for this URL is removed, so the next request for the
                // same URL is not answered from cache. The menu and its close button are also
                // hidden.
                if (basicProfileResponse.Status == 0) {
                    RequestManager.getInstance().getRequestQueue().getCache().remove(requestUrl);
                    mainScroll.setVisibility(View.GONE);
                    removeWindowButton.setVisibility(View.GONE);
                    if (basicProfileResponse.Navigation.equalsIgnoreCase(activityContext.getResources().getString(R.string.logoutAndLogin))) {
                        AppUtils.showActionDialog(activityContext, "Login", basicProfileResponse.Message, activityContext.getResources().getString(R.string.ok),
                                activityContext.getResources().getString(R.string.Cancel), 2, false);
                    }
                    else if (basicProfileResponse.Navigation.equalsIgnoreCase("Inbox")) {
                        AppUtils.showActionDialog(activityContext, "Family Tree", basicProfileResponse.Message, activityContext.getResources().getString(R.string.ok),
                                activityContext.getResources().getString(R.string.Cancel), 15, false);
                    }
                    else if (basicProfileResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                        AppUtils.showActionDialog(activityContext, "Family Tree", basicProfileResponse.Message, activityContext.getResources().getString(R.string.ok),
                                activityContext.getResources().getString(R.string.Cancel), 11, false);
                    }
                    else {
                        messageScroll.setVisibility(View.VISIBLE);
                        messageLabel.setText(VVPollApp.getInstance().translate(activityContext.getResources().getString(R.string.check_internet)));
                        AppUtils.applyNativeFace(this.activityContext, messageLabel);
                    }
                }
                else if (basicProfileResponse.Status == 1 && basicProfileResponse.Navigation.equalsIgnoreCase("KeepSame")){

                    // With no fields to list, the screen falls back to the add menu, the same as
                    // when the fetch is skipped in onCreate.
                    if (basicProfileResponse.Fields.size() > 0) {
                        mainScroll.setVisibility(View.GONE);
                        basicProfileLayout.setVisibility(View.VISIBLE);
                        // A new adapter is built for each reply, over the Fields list from the
                        // reply.
                        BasicProfileAdapter adapter = new BasicProfileAdapter(activityContext, R.layout.layout_tree_basic_profile_item, basicProfileResponse.Fields);
                        basicProfileList.setAdapter(adapter);
                    }
                    else {
                        mainScroll.setVisibility(View.VISIBLE);
                        basicProfileLayout.setVisibility(View.GONE);
                    }
                }
            } else if (functionName.equals("GetBasicProfile")) {

                GetJSONResponseHelper.GetBasicProfileResponse basicProfileResponse = new Gson().fromJson(jsonString, GetJSONResponseHelper.GetBasicProfileResponse.class);
                // language is only read in this branch. It comes from the Lang query parameter,
                // which every GetBasicProfile call in this class sets to ENG.
                if (basicProfileResponse.Status == 0) {

                    RequestManager.getInstance().getRequestQueue().getCache().remove(requestUrl);
                    mainScroll.setVisibility(View.GONE);
                    removeWindowButton.setVisibility(View.GONE);
                    if (basicProfileResponse.Navigation.equalsIgnoreCase(activityContext.getResources().getString(R.string.logoutAndLogin))) {
                        AppUtils.showActionDialog(activityContext, "Login", basicProfileResponse.Message, activityContext.getResources().getString(R.string.ok),
                                activityContext.getResources().getString(R.string.Cancel), 2, false);
                    } else if (basicProfileResponse.Navigation.equalsIgnoreCase("Inbox")) {
                        AppUtils.showActionDialog(activityContext, "Profile", basicProfileResponse.Message, activityContext.getResources().getString(R.string.ok),
                                activityContext.getResources().getString(R.string.Cancel), 15, false);
                    } else if (basicProfileResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                        AppUtils.showActionDialog(activityContext, "Profile", basicProfileResponse.Message, activityContext.getResources().getString(R.string.ok),
                                activityContext.getResources().getString(R.string.Cancel), 11, false);
                    } else {
                        messageScroll.setVisibility(View.VISIBLE);
                        messageLabel.setText(VVPollApp.getInstance().translate(activityContext.getResources().getString(R.string.check_internet)));
                        AppUtils.applyNativeFace(this.activityContext, messageLabel);
                    }
                } else if (basicProfileResponse.Status == 1 && basicProfileResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    // Hides any network-error message left by an earlier failed fetch.
                    messageScroll.setVisibility(View.GONE);
                    if (language.equals("ENG")) {
                        englishProfileJson = new JSONObject(jsonString);
                        // Opens the form that asked for the profile
                        int pos = -1;
                        // Maps the showFunction that requestProfile put in the URL to a form. For
                        // example, showBrotherDetails gives pos 1 and opens the brother form. Any
                        // other value, including an empty one, leaves pos at -1, so the JSON is
                        // stored but no form opens.
                        switch (showFunction) {
                            case "showParentDetails":
                                pos = 2;
                                break;
                            case "showBrotherDetails":
                                pos = 1;
                                break;
                            case "showSonDetails":
                                pos = 0;
                                break;
                        }
                        switch (pos) {
                            case 0:
                                showSonForm();
                                break;
                            case 1:
                                showBrotherForm();
                                break;
                            case 2:
                                showParentsForm();
                                break;
                        }
                    } else {
                        // Any language other than ENG is kept separately and is not read by the
                        // form prefills.
                        otherProfileJson = new JSONObject(jsonString);
                    }
                }
            }
        } catch (Exception e) {
            // On a parse or JSON error, the cached reply is dropped and the text is reported under
            // the response type for functionName. The inner catch discards any error raised while
            // reporting.
            try {
                RequestManager.getInstance().getRequestQueue().getCache().remove(requestUrl);
                String typeName = functionName.equals("GetBasicProfile") ? "GetBasicProfileResponse" : "GetTreeBasicProfileResponse";
                AppUtils.reportRequestError(activityContext, jsonString, typeName, e);
            } catch (Exception se) {
            }
        }
    }

    /**
     * Shows each field of the tree basic profile as a name and value row. Holders are reused in
     * the same way as in ChangeOrderAdapter.
     */
    class BasicProfileAdapter extends ArrayAdapter<GetJSONResponseHelper.Field> {

        int layoutRes;
        private Context context;

        public BasicProfileAdapter(Context context, int layoutRes, ArrayList<GetJSONResponseHelper.Field> items) {
            super(context, layoutRes, items);
            this.layoutRes = layoutRes;
            this.context = context;
        }

        private View inflateRow(ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(layoutRes, null);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            BasicProfileViewHolder holder;

            if (convertView == null) {
                convertView = inflateRow(parent);

                holder = new BasicProfileViewHolder();
                holder.typeView = convertView.findViewById(R.id.ctType);
                holder.valueView = convertView.findViewById(R.id.ctValue);
                convertView.setTag(holder);
            } else {
                holder = (BasicProfileViewHolder) convertView.getTag();
            }

            GetJSONResponseHelper.Field aField = getItem(position);

            // Name goes in the type view and Value in the value view, with no formatting.
            holder.typeView.setText(aField.Name);
            holder.valueView.setText(aField.Value);

            AppUtils.applyNativeFace(activityContext, convertView);

            return convertView;
        }

        private class BasicProfileViewHolder {
            TextView typeView, valueView;
        }
    }

    @Override
    public void networkReqErrorListener(String tag, int reason) {

        if (("Request Profile " + profileId).equals(tag)) {
            showNetworkError(reason);
        } else {
            dismissProgressDialog();
            // Reason 1 selects the no-internet title and check-internet text. Any other reason
            // gets the generic error text.
            if (reason == 1) {
                AppUtils.showActionDialog(activityContext, activityContext.getResources().getString(R.string.no_internet),
                        activityContext.getResources().getString(R.string.check_internet), activityContext.getResources().getString(R.string.ok), "Connect", 11, false);
            } else {
                AppUtils.showActionDialog(activityContext, "Error", activityContext.getResources().getString(R.string.err_msg), activityContext.getResources().getString(R.string.ok), activityContext.getResources().getString(R.string.Cancel), 11, false);
            }
        }
    }

    @Override
    public void networkReqSuccessListener(String url, String tag, String resObject) {

        if ("Request Add Spouse in tree".equals(tag)) {
            handleAddInTreeResponse(resObject);
        } else if (("Request Profile " + profileId).equals(tag)) {
            // requestProfile puts f, Lang and showFunction into its params. They are read back
            // from the reply URL here, so the handler knows which fetch the reply belongs to. Lang
            // is null for GetTreeBasicProfile.
            Map<String, String> params = AppUtils.parseQueryParams(Uri.parse(url));
            handleProfileResponse(resObject, url, params.get("f"), params.get("Lang"), params.get("showFunction"));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Brothers are sent with the shared SonDaughter field names, and AddBrother tells the server
     * which relation is meant. Text is trimmed but underscores are kept as typed.
     */
    public void onClickAddBrother(View view) {

        if (!validateBrotherForm()) return;

        Map<String, String> params = new HashMap<>();
        params.put("Function", "AddInTree");
        params.put("ProfileID", String.valueOf(profileId));
        params.put("AddType", "AddBrother");
        params.put("SonDaughterName", brotherNameEdit.getText().toString().trim());
        params.put("SonDaughterVillage", brotherVillageEdit.getText().toString().trim());
        params.put("SonDaughterCurrentPlace", brotherAreaEdit.getText().toString().trim());
        submitTreeRequest(ConfigManager.shared().getV1ApiUrlPath(), params);
    }

    /**
     * The daughter request carries both parent IDs. spouseProfileId is sent as "0" when none was
     * given.
     */
    public void onClickAddDaughter(View view) {

        if(!validateDaughterForm()) return;

        Map<String, String> params = new HashMap<>();
        params.put("Function", "AddInTree");
        params.put("ProfileID", String.valueOf(profileId));
        params.put("SpouseProfileID", String.valueOf(spouseProfileId));
        params.put("AddType", "AddDaughter");
        params.put("SonDaughterName", daughterNameEdit.getText().toString().trim());
        params.put("DaughterSisterSurname", daughterSurnameEdit.getText().toString().trim());
        params.put("DaughterSisterHusbandName", daughterHusbandEdit.getText().toString().trim());
        params.put("DaughterSisterHusbndFather", daughterHusbandFatherEdit.getText().toString().trim());
        params.put("DaughterSisterHusbandMother", daughterHusbandMotherEdit.getText().toString().trim());
        params.put("SonDaughterVillage", daughterVillageEdit.getText().toString().trim());
        params.put("SonDaughterCurrentPlace", daughterAreaEdit.getText().toString().trim());
        submitTreeRequest(ConfigManager.shared().getV1ApiUrlPath(), params);
    }

    /**
     * Leaves the basic-profile list and opens the add menu, without sending anything.
     */
    public void onClickAddFamily(View view) {
        mainScroll.setVisibility(View.VISIBLE);
        basicProfileLayout.setVisibility(View.GONE);
    }

    /**
     * Optional fields left blank are sent as empty strings. A blank husband's mother may have been
     * filled with the "Wife of" default during validation.
     */
    public void onClickAddHusband(View view) {

        if(!validateHusbandForm()) return;

        Map<String, String> params = new HashMap<>();
        params.put("Function", "AddInTree");
        params.put("ProfileID", String.valueOf(profileId));
        params.put("AddType", "AddHusband");
        params.put("HusbandName", husbandNameEdit.getText().toString().trim());
        params.put("HusbandSurname", husbandSurnameEdit.getText().toString().trim());
        params.put("HusbandFather", husbandFatherNameEdit.getText().toString().trim());
        params.put("HusbandMother", husbandMotherNameEdit.getText().toString().trim());
        params.put("HusbandFatherVillage", husbandVillageEdit.getText().toString().trim());
        params.put("HusbandCurrentPlace", husbandAreaEdit.getText().toString().trim());
        submitTreeRequest(ConfigManager.shared().getV1ApiUrlPath(), params);
    }

    /**
     * FatherSurname is sent even when its field was not shown. validateFatherForm requires it only
     * for a female person with spcount not 0.
     */
    public void onClickAddParents(View view) {

        if (!validateFatherForm()) return;

        Map<String, String> params = new HashMap<>();
        params.put("Function", "AddInTree");
        params.put("ProfileID", String.valueOf(profileId));
        params.put("AddType", "AddParents");
        params.put("FatherName", fatherNameEdit.getText().toString().trim());
        params.put("FatherSurname", fatherSurnameEdit.getText().toString().trim());
        params.put("MotherName", motherNameEdit.getText().toString().trim());
        params.put("FatherVillage", fatherVillageEdit.getText().toString().trim());
        params.put("FatherCurrentPlace", fatherAreaEdit.getText().toString().trim());
        submitTreeRequest(ConfigManager.shared().getV1ApiUrlPath(), params);
    }

    public void onClickAddSister(View view) {

        if (!validateSisterForm()) return;

        Map<String, String> params = new HashMap<>();
        params.put("Function", "AddInTree");
        params.put("ProfileID", String.valueOf(profileId));
        params.put("AddType", "AddSister");
        params.put("SonDaughterName", sisterNameEdit.getText().toString().trim());
        params.put("DaughterSisterSurname", sisterSurnameEdit.getText().toString().trim());
        params.put("DaughterSisterHusbandName", sisterHusbandEdit.getText().toString().trim());
        params.put("DaughterSisterHusbndFather", sisterHusbandFatherEdit.getText().toString().trim());
        params.put("DaughterSisterHusbandMother", sisterHusbandMotherEdit.getText().toString().trim());
        params.put("SonDaughterVillage", sisterVillageEdit.getText().toString().trim());
        params.put("SonDaughterCurrentPlace", sisterAreaEdit.getText().toString().trim());
        submitTreeRequest(ConfigManager.shared().getV1ApiUrlPath(), params);
    }

    /**
     * Like the daughter request, this sends both parent IDs so the child can be attached under the
     * couple.
     */
    public void onClickAddSon(View view) {

        if (!validateSonForm()) return;

        Map<String, String> params = new HashMap<>();
        params.put("Function", "AddInTree");
        params.put("ProfileID", String.valueOf(profileId));
        params.put("SpouseProfileID", String.valueOf(spouseProfileId));
        params.put("AddType", "AddSon");
        params.put("SonDaughterName", sonNameEdit.getText().toString().trim());
        params.put("SonDaughterVillage", sonVillageEdit.getText().toString().trim());
        params.put("SonDaughterCurrentPlace", sonAreaEdit.getText().toString().trim());
        submitTreeRequest(ConfigManager.shared().getV1ApiUrlPath(), params);
    }

    /**
     * A Gender of "M" opens the wife form and any other value opens the husband form. The form
     * fields are looked up again each time, and earlier error marks are cleared before the form is
     * shown.
     */
    public void onClickAddSpouse(View view) {

        if (person.Gender.equals("M")) {
            personNameLabel.setTextColor(getResources().getColor(R.color.black));
            // In English the action phrase comes before the name. In other languages the
            // translated phrase follows the name, as in every header built by the show methods.
            if (VVPollApp.getInstance().getLanguage().equals("ENG"))
                personNameLabel.setText(VVPollApp.getInstance().translate("Add Wife of") + " " + person.FirstName + " " + person.LastName);
            else
                personNameLabel.setText(person.FirstName + " " + person.LastName + " " + VVPollApp.getInstance().translate("Add Wife of"));

            AppUtils.applyNativeFace(activityContext, personNameLabel);

            wifeDetailsScroll = findViewById(R.id.scrlWifeDetails);
            wifeDetailsScroll.setVisibility(View.VISIBLE);
            wifeNameEdit = findViewById(R.id.txtWifeName);
            wifeNameEdit.setHint(VVPollApp.getInstance().translate("Wife's Name"));
            wifeFatherNameEdit = findViewById(R.id.txtWFName);
            wifeFatherNameEdit.setHint(VVPollApp.getInstance().translate("Wife's Father Name"));
            wifeFatherSurnameEdit = findViewById(R.id.txtWFLastName);
            wifeFatherSurnameEdit.setHint(VVPollApp.getInstance().translate("Wife's Father Surname"));
            wifeMotherNameEdit = findViewById(R.id.txtWMName);
            wifeMotherNameEdit.setHint(VVPollApp.getInstance().translate("Wife's Mother Name"));
            wifeFatherVillageEdit = findViewById(R.id.txtWFVillage);
            wifeFatherVillageEdit.setHint(VVPollApp.getInstance().translate("Wife's Father Village"));
            wifeFatherAreaEdit = findViewById(R.id.txtWFArea);
            wifeFatherAreaEdit.setHint(VVPollApp.getInstance().translate("Wife Father Current Place"));

            Button okButton = findViewById(R.id.btnAddWife);
            okButton.setText(VVPollApp.getInstance().translate("Add"));
            Button cancelButton = findViewById(R.id.btnCancelWife);
            cancelButton.setText(VVPollApp.getInstance().translate(activityContext.getResources().getString(R.string.Cancel)));
            // getChildAt(0) is the single child of the ScrollView. removeETError walks it to clear
            // every EditText error left from an earlier attempt.
            removeETError(wifeDetailsScroll.getChildAt(0));
            AppUtils.applyNativeFace(activityContext, wifeDetailsScroll);
        }
        else {
            personNameLabel.setTextColor(getResources().getColor(R.color.black));
            if (VVPollApp.getInstance().getLanguage().equals("ENG"))
                personNameLabel.setText(VVPollApp.getInstance().translate("Add Husband of") + " " + person.FirstName + " " + person.LastName);
            else
                personNameLabel.setText(person.FirstName + " " + person.LastName + " " + VVPollApp.getInstance().translate("Add Husband of"));

            AppUtils.applyNativeFace(activityContext, personNameLabel);

            husbandDetailsScroll = findViewById(R.id.scrlHusbandDetails);
            husbandDetailsScroll.setVisibility(View.VISIBLE);
            husbandNameEdit = findViewById(R.id.txtHusbandName);
            husbandNameEdit.setHint(VVPollApp.getInstance().translate("Husband Name"));
            husbandSurnameEdit = findViewById(R.id.txtHusbandLastName);
            husbandSurnameEdit.setHint(VVPollApp.getInstance().translate("Husband Surname"));
            husbandFatherNameEdit = findViewById(R.id.txtHFName);
            husbandFatherNameEdit.setHint(VVPollApp.getInstance().translate("Husband's Father Name"));
            husbandMotherNameEdit = findViewById(R.id.txtHMName);
            husbandMotherNameEdit.setHint(VVPollApp.getInstance().translate("Husband's Mother Name"));
            husbandVillageEdit = findViewById(R.id.txtHusbandVillage);
            husbandVillageEdit.setHint(VVPollApp.getInstance().translate("Husband Village"));
            husbandAreaEdit = findViewById(R.id.txtHusbandArea);
            husbandAreaEdit.setHint(VVPollApp.getInstance().translate("Husband Current Place"));

            Button okButton = findViewById(R.id.btnAddHusband);
            okButton.setText(VVPollApp.getInstance().translate("Add"));
            Button cancelButton = findViewById(R.id.btnCancelHusband);
            cancelButton.setText(VVPollApp.getInstance().translate(activityContext.getResources().getString(R.string.Cancel)));
            removeETError(husbandDetailsScroll.getChildAt(0));
            AppUtils.applyNativeFace(activityContext, husbandDetailsScroll);
        }
        // Hiding the close button along with the menu means the form's cancel, handled by
        // onClickBack, is the way back.
        mainScroll.setVisibility(View.GONE);
        removeWindowButton.setVisibility(View.GONE);
    }

    /**
     * Wife fields are sent as typed and trimmed. The mother name may hold the "Wife of" default
     * set by validateWifeForm.
     */
    public void onClickAddWife(View view) {

        if (!validateWifeForm()) return;

        Map<String, String> params = new HashMap<>();
        params.put("Function", "AddInTree");
        params.put("ProfileID", String.valueOf(profileId));
        params.put("AddType", "AddWife");
        params.put("WifeName", wifeNameEdit.getText().toString().trim());
        params.put("WifeFather", wifeFatherNameEdit.getText().toString().trim());
        params.put("WifeFatherSurname", wifeFatherSurnameEdit.getText().toString().trim());
        params.put("WifeMother", wifeMotherNameEdit.getText().toString().trim());
        params.put("WifeFatherVillage", wifeFatherVillageEdit.getText().toString().trim());
        params.put("WifeFatherCurrentPlace", wifeFatherAreaEdit.getText().toString().trim());
        submitTreeRequest(ConfigManager.shared().getV1ApiUrlPath(), params);
    }

    /**
     * Restores the menu state: the header image and close button come back, and the name label
     * returns to blue with the plain name. Every form, the message screen and the order layout are
     * then hidden.
     */
    public void onClickBack(View view) {
        personImage.setVisibility(View.VISIBLE);
        errorLabel.setVisibility(View.GONE);
        mainScroll.setVisibility(View.VISIBLE);
        removeWindowButton.setVisibility(View.VISIBLE);
        personNameLabel.setTextColor(getResources().getColor(R.color.blue));
        personNameLabel.setText(person.FirstName + " " + person.LastName);

        AppUtils.applyNativeFace(activityContext, personNameLabel);

        hideAllForms();
    }

    /**
     * Siblings take priority over step-spouses, matching the choice in onClickShowOrder, so the
     * AddType matches the list the user saw.
     */
    public void onClickChangeOrder(View view) {

        Map<String, String> params = new HashMap<>();
        params.put("Function", "AddInTree");
        params.put("ProfileID", String.valueOf(profileId));
        if (person.AllSiblingProfileIDs.size() > 0) {
            params.put("AddType", "BirthOrderChange");
        } else if (person.AllStepSpouseProfileIDs.size() > 0) {
            params.put("AddType", "SpouseOrderChange");
        }
        // ProfileOrder is read from the adapter attached to orderList, not from the orderAdapter
        // field, so it still works after hideAllForms has cleared that field.
        if (orderList != null) {
            ChangeOrderAdapter adapter = (ChangeOrderAdapter) orderList.getAdapter();
            List<GetJSONResponseHelper.TreeAddOptions> items = adapter.getItems();
            String profileOrder = "";
            // Each ID is followed by a semicolon. For example, rows 11, 12 and 13 give
            // "11;12;13;", including the trailing separator.
            for (int i=0; i<items.size(); i++) {
                profileOrder += String.valueOf(items.get(i).ProfileID)+";";
            }
            params.put("ProfileOrder", profileOrder);
        }
        submitTreeRequest(ConfigManager.shared().getV1ApiUrlPath(), params);
    }

    /**
     * Closing goes through onBackPressed, so it behaves exactly like the system back key.
     */
    public void onClickClose(View view) {
        onBackPressed();
    }

    /**
     * The only check is that the description is not blank after trimming. Unlike the name fields,
     * it has no character rule.
     */
    public void onClickConnect(View view) {

        if (connectEdit.getText().toString().trim().length() == 0) {
            connectEdit.requestFocus();
            connectEdit.setError(VVPollApp.getInstance().translate("Enter Change Description"));
            AppUtils.applyNativeFace(activityContext, connectEdit);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("Function", "AddInTree");
        params.put("ProfileID", String.valueOf(profileId));
        params.put("AddType", "Change");
        params.put("ChangeComments", connectEdit.getText().toString().trim());
        submitTreeRequest(ConfigManager.shared().getV1ApiUrlPath(), params);
    }

    /**
     * The only check is a non-blank reason. The trimmed text is sent as DeleteReason with AddType
     * Delete.
     */
    public void onClickDelete(View view) {

        if (deleteEdit.getText().toString().trim().length() == 0) {
            deleteEdit.requestFocus();
            deleteEdit.setError(VVPollApp.getInstance().translate("Enter Delete Reason"));
            AppUtils.applyNativeFace(activityContext, deleteEdit);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("Function", "AddInTree");
        params.put("ProfileID", String.valueOf(profileId));
        params.put("AddType", "Delete");
        params.put("DeleteReason", deleteEdit.getText().toString().trim());
        submitTreeRequest(ConfigManager.shared().getV1ApiUrlPath(), params);
    }

    /**
     * The brother form prefills place fields from the English profile. The first tap fetches that
     * profile, and the reply opens the form through showFunction.
     */
    public void onClickShowBrotherDetails(View view) {

        if (englishProfileJson == null) {
            Map<String, String> params = new HashMap<>();
            params.put("ProfileID", String.valueOf(profileId));
            params.put("Lang", "ENG");
            params.put("f", "GetBasicProfile");
            requestProfile(ConfigManager.shared().getV1ApiUrlPath(), params, "showBrotherDetails");
        }
        else {
            showBrotherForm();
        }
    }

    /**
     * Shows the free-text change form. Earlier error marks are cleared because connectEdit keeps
     * its text between openings.
     */
    public void onClickShowConnectDetails(View view) {

        personNameLabel.setTextColor(getResources().getColor(R.color.black));
        if (VVPollApp.getInstance().getLanguage().equals("ENG"))
            personNameLabel.setText(VVPollApp.getInstance().translate("Change tree of") + " " + person.FirstName + " " + person.LastName);
        else
            personNameLabel.setText(person.FirstName + " " + person.LastName + " " + VVPollApp.getInstance().translate("Change tree of"));

        AppUtils.applyNativeFace(activityContext, personNameLabel);

        connectDetailsScroll = findViewById(R.id.scrlConnectDetails);
        connectDetailsScroll.setVisibility(View.VISIBLE);
        connectLabel = findViewById(R.id.lblConnectDesc);
        connectLabel.setText(VVPollApp.getInstance().translate("Enter Tree Connection / Change Description.Provide details of other Family Tree where you want to connect."));
        connectEdit = findViewById(R.id.txtConnect);

        Button okButton = findViewById(R.id.btnConnect);
        okButton.setText(VVPollApp.getInstance().translate("Submit"));
        Button cancelButton = findViewById(R.id.btnCancelConnect);
        cancelButton.setText(VVPollApp.getInstance().translate(activityContext.getResources().getString(R.string.Cancel)));
        removeETError(connectDetailsScroll.getChildAt(0));
        mainScroll.setVisibility(View.GONE);
        removeWindowButton.setVisibility(View.GONE);
        AppUtils.applyNativeFace(activityContext, connectDetailsScroll);
    }

    /**
     * When a spouse exists, the header names both parents. In English it reads "Add Daughter of",
     * the first name, "and", the spouse's first name, then the shared last name.
     */
    public void onClickShowDaughterDetails(View view) {

        personNameLabel.setTextColor(getResources().getColor(R.color.black));
        if (VVPollApp.getInstance().getLanguage().equals("ENG"))
            personNameLabel.setText(VVPollApp.getInstance().translate("Add Daughter of") + " " + person.FirstName + " " + ((spouse != null)?("and " + spouse.FirstName + " "):"") + person.LastName);
        else
            personNameLabel.setText(person.FirstName + " " + ((spouse != null)?(VVPollApp.getInstance().translate("and") + " " + spouse.FirstName + " "):"") + person.LastName + " " + VVPollApp.getInstance().translate("Add Daughter of"));

        AppUtils.applyNativeFace(activityContext, personNameLabel);

        daughterDetailsScroll = findViewById(R.id.scrlDaughterDetails);
        daughterDetailsScroll.setVisibility(View.VISIBLE);
        daughterNameEdit = findViewById(R.id.txtDaughterName);
        daughterNameEdit.setHint(VVPollApp.getInstance().translate("Daughter Name"));
        daughterSurnameEdit = findViewById(R.id.txtDaughterLastName);
        daughterSurnameEdit.setHint(VVPollApp.getInstance().translate("Daughter Surname"));
        daughterHusbandEdit = findViewById(R.id.txtDaughterHusband);
        daughterHusbandEdit.setHint(VVPollApp.getInstance().translate("Husband Name"));
        daughterHusbandFatherEdit = findViewById(R.id.txtDaughterHusbandFather);
        daughterHusbandFatherEdit.setHint(VVPollApp.getInstance().translate("Husband's Father Name"));
        daughterHusbandMotherEdit = findViewById(R.id.txtDaughterHusbandMother);
        daughterHusbandMotherEdit.setHint(VVPollApp.getInstance().translate("Husband's Mother Name"));
        daughterVillageEdit = findViewById(R.id.txtDaughterVillage);
        daughterVillageEdit.setHint(VVPollApp.getInstance().translate("Native Place / Village"));
        daughterAreaEdit = findViewById(R.id.txtDaughterArea);
        daughterAreaEdit.setHint(VVPollApp.getInstance().translate("Current Place"));

        Button okButton = findViewById(R.id.btnAddDaughter);
        okButton.setText(VVPollApp.getInstance().translate("Add"));
        Button cancelButton = findViewById(R.id.btnCancelDaughter);
        cancelButton.setText(VVPollApp.getInstance().translate(activityContext.getResources().getString(R.string.Cancel)));
        removeETError(daughterDetailsScroll.getChildAt(0));
        mainScroll.setVisibility(View.GONE);
        removeWindowButton.setVisibility(View.GONE);
        AppUtils.applyNativeFace(activityContext, daughterDetailsScroll);
    }

    /**
     * The English header and question are built directly, not through translate. Other languages
     * put the translated phrase after the name.
     */
    public void onClickShowDeleteDetails(View view) {

        personNameLabel.setTextColor(getResources().getColor(R.color.black));

        deleteDetailsScroll = findViewById(R.id.scrlDeleteDetails);
        deleteDetailsScroll.setVisibility(View.VISIBLE);
        deleteLabel = findViewById(R.id.lblDeleteDesc);
        if (VVPollApp.getInstance().getLanguage().equals("ENG")) {
            personNameLabel.setText("Delete Profile of " + person.FirstName + " " + person.LastName);
            deleteLabel.setText("Delete Profile of " + person.FirstName + "?");
        }
        else {
            personNameLabel.setText(person.FirstName + " " + person.LastName + " " + VVPollApp.getInstance().translate("Delete Profile of"));
            deleteLabel.setText(person.FirstName + " " + VVPollApp.getInstance().translate("Delete Profile of") + "?");
        }
        AppUtils.applyNativeFace(activityContext, personNameLabel);
        deleteReasonLabel = findViewById(R.id.lblDeleteReason);
        deleteReasonLabel.setText(VVPollApp.getInstance().translate("Delete Reason"));
        deleteEdit = findViewById(R.id.txtDelete);

        Button okButton = findViewById(R.id.btnDelete);
        okButton.setText(VVPollApp.getInstance().translate("Submit"));
        Button cancelButton = findViewById(R.id.btnCancelDelete);
        cancelButton.setText(VVPollApp.getInstance().translate(activityContext.getResources().getString(R.string.Cancel)));
        removeETError(deleteDetailsScroll.getChildAt(0));
        mainScroll.setVisibility(View.GONE);
        removeWindowButton.setVisibility(View.GONE);
        AppUtils.applyNativeFace(activityContext, deleteDetailsScroll);
    }

    /**
     * Does nothing unless the person has siblings or step-spouses. The order list holds siblings
     * when there are any, and step-spouses otherwise.
     */
    public void onClickShowOrder(View view) {

        if (!(person.AllSiblingProfileIDs.size() > 0  || person.AllStepSpouseProfileIDs.size() > 0))
            return;

        // The header image is hidden, not removed, so the layout keeps its place. onClickBack
        // makes it visible again.
        personImage.setVisibility(View.INVISIBLE);
        personNameLabel.setTextColor(getResources().getColor(R.color.black));
        changeOrderLayout = findViewById(R.id.layoutChangeOrder);
        changeOrderLayout.setVisibility(View.VISIBLE);
        orderList = findViewById(R.id.listOrderProfiles);

        // Rows follow the order of the ID list, each looked up in optionsById, so the list starts
        // in the order the options map gives.
        List<GetJSONResponseHelper.TreeAddOptions> items = new ArrayList<>();
        if (person.AllSiblingProfileIDs.size() > 0) {
            personNameLabel.setText(VVPollApp.getInstance().translate("Change Birth Order"));
            ArrayList<Long> profileIDs = person.AllSiblingProfileIDs;
            for(int i=0;i < profileIDs.size(); i++) {
                items.add(optionsById.get(profileIDs.get(i)));
            }
        } else if (person.AllStepSpouseProfileIDs.size() > 0) {
            personNameLabel.setText(VVPollApp.getInstance().translate("Change Spouse Order"));
            ArrayList<Long> profileIDs = person.AllStepSpouseProfileIDs;
            for(int i=0;i < profileIDs.size(); i++) {
                items.add(optionsById.get(profileIDs.get(i)));
            }
        }
        AppUtils.applyNativeFace(activityContext, personNameLabel);
        // A new adapter is built on each opening, so swaps from an earlier cancelled visit are not
        // kept.
        orderAdapter = new ChangeOrderAdapter(activityContext, R.layout.layout_change_tree_order_item, items);
        orderList.setAdapter(orderAdapter);

        Button okButton = findViewById(R.id.btnChangeOrder);
        okButton.setText(VVPollApp.getInstance().translate("Submit"));
        Button cancelButton = findViewById(R.id.btnCancelChangeOrder);
        cancelButton.setText(VVPollApp.getInstance().translate(activityContext.getResources().getString(R.string.Cancel)));
        mainScroll.setVisibility(View.GONE);
        removeWindowButton.setVisibility(View.GONE);
        AppUtils.applyNativeFace(activityContext, changeOrderLayout);
    }

    /**
     * Fetches the English profile before the first opening so the father's place fields can be
     * prefilled. Later taps open the form straight from the stored JSON.
     */
    public void onClickShowParentsDetails(View view) {

        if (englishProfileJson == null) {
            Map<String, String> params = new HashMap<>();
            params.put("ProfileID", String.valueOf(profileId));
            params.put("Lang", "ENG");
            params.put("f", "GetBasicProfile");
            requestProfile(ConfigManager.shared().getV1ApiUrlPath(), params, "showParentDetails");
        }
        else {
            showParentsForm();
        }
    }

    /**
     * The sister form needs no profile fetch and opens directly with empty place fields.
     */
    public void onClickShowSisterDetails(View view) {

        personNameLabel.setTextColor(getResources().getColor(R.color.black));
        if (VVPollApp.getInstance().getLanguage().equals("ENG"))
            personNameLabel.setText(VVPollApp.getInstance().translate("Add Sister of") + " " + person.FirstName + " " + person.LastName);
        else
            personNameLabel.setText(person.FirstName + " " + person.LastName + " " + VVPollApp.getInstance().translate("Add Sister of"));

        AppUtils.applyNativeFace(activityContext, personNameLabel);

        sisterDetailsScroll = findViewById(R.id.scrlSisterDetails);
        sisterDetailsScroll.setVisibility(View.VISIBLE);
        sisterNameEdit = findViewById(R.id.txtSisterName);
        sisterNameEdit.setHint(VVPollApp.getInstance().translate("Sister Name"));
        sisterSurnameEdit = findViewById(R.id.txtSisterLastName);
        sisterSurnameEdit.setHint(VVPollApp.getInstance().translate("Sister Surname"));
        sisterHusbandEdit = findViewById(R.id.txtSisterHusband);
        sisterHusbandEdit.setHint(VVPollApp.getInstance().translate("Husband Name"));
        sisterHusbandFatherEdit = findViewById(R.id.txtSisterHusbandFather);
        sisterHusbandFatherEdit.setHint(VVPollApp.getInstance().translate("Husband's Father Name"));
        sisterHusbandMotherEdit = findViewById(R.id.txtSisterHusbandMother);
        sisterHusbandMotherEdit.setHint(VVPollApp.getInstance().translate("Husband's Mother Name"));
        sisterVillageEdit = findViewById(R.id.txtSisterVillage);
        sisterVillageEdit.setHint(VVPollApp.getInstance().translate("Native Place / Village"));
        sisterAreaEdit = findViewById(R.id.txtSisterArea);
        sisterAreaEdit.setHint(VVPollApp.getInstance().translate("Current Place"));

        Button okButton = findViewById(R.id.btnAddSister);
        okButton.setText(VVPollApp.getInstance().translate("Add"));
        Button cancelButton = findViewById(R.id.btnCancelSister);
        cancelButton.setText(VVPollApp.getInstance().translate(activityContext.getResources().getString(R.string.Cancel)));
        removeETError(sisterDetailsScroll.getChildAt(0));
        mainScroll.setVisibility(View.GONE);
        removeWindowButton.setVisibility(View.GONE);
        AppUtils.applyNativeFace(activityContext, sisterDetailsScroll);
    }

    /**
     * Like the parent and brother entries, the first tap waits for the English profile so the form
     * can prefill village and area.
     */
    public void onClickShowSonDetails(View view) {

        if (englishProfileJson == null) {
            Map<String, String> params = new HashMap<>();
            params.put("ProfileID", String.valueOf(profileId));
            params.put("Lang", "ENG");
            params.put("f", "GetBasicProfile");
            requestProfile(ConfigManager.shared().getV1ApiUrlPath(), params, "showSonDetails");
        }
        else {
            showSonForm();
        }
    }

    public void onClickViewProfile(View view) {
        AppUtils.startViewProfileActivity(activityContext, profileId, 1, false);
    }

    /**
     * Closing the dialog here keeps it from outliving the activity's window. The pending requests
     * are then cancelled so their replies are not delivered.
     */
    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        cancelPendingRequests();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isFinishing()) cancelPendingRequests();
    }

    /**
     * Walks the view tree depth first and clears the error on every EditText it finds. Any
     * exception along the way is ignored, so a failed walk just leaves some marks in place.
     */
    public void removeETError(View form) {

        try {
            if(form instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) form).getChildCount(); i++) {
                    View child = ((ViewGroup) form).getChildAt(i);
                    removeETError(child);
                }
            } else if(form instanceof EditText) {
                ((EditText)form).setError(null);
            }
        } catch (Exception ex) {}
    }

    /**
     * The field is cleared only when the dialog was showing. A dialog that exists but is hidden
     * stays in the field, and later show calls skip creating a new one.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Replaces everything, including the basic-profile list, with the message scroll. Code 1 shows
     * the check-internet text and anything else shows the generic error.
     */
    public void showNetworkError(int errorCode) {
        dismissProgressDialog();
        basicProfileLayout.setVisibility(View.GONE);
        messageScroll.setVisibility(View.VISIBLE);
        mainScroll.setVisibility(View.GONE);
        removeWindowButton.setVisibility(View.GONE);
        if (errorCode == 1) {
            messageLabel.setText(VVPollApp.getInstance().translate(activityContext.getResources().getString(R.string.check_internet)));
        } else {
            messageLabel.setText(VVPollApp.getInstance().translate(activityContext.getResources().getString(R.string.err_msg)));
        }
        AppUtils.applyNativeFace(this.activityContext, messageLabel);
    }

    /**
     * The showFunction value travels as a request parameter, so the reply URL tells
     * parseProfileResponse which form to open. The tag contains the profile ID, and
     * networkReqSuccessListener checks for that same tag.
     */
    public void requestProfile(String v1UrlPath, Map<String, String> params, String showFunction) {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activityContext);
            progressDialog.setMessage(AppUtils.getTextAsCharSequence(activityContext, "Loading Profile..."));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        params.put("showFunction", showFunction);
        ServerRequest req = new ServerRequest(activityContext, v1UrlPath, params);
        req.sendRequest("Request Profile " + profileId, Request.Priority.IMMEDIATE, 1440L, true);
    }

    /**
     * Checks run in order, and the first failure focuses its field, sets a translated error and
     * returns false. Name fields must match the letter pattern. Village and area are checked only
     * when filled.
     */
    public boolean validateFatherForm() {

        if (fatherNameEdit.getText().toString().trim().length() == 0) {
            fatherNameEdit.requestFocus();
            fatherNameEdit.setError(VVPollApp.getInstance().translate("Enter Father Name"));
            AppUtils.applyNativeFace(activityContext, fatherNameEdit);
            return false;
        }

        // Underscores count as spaces only for the check. For example, "Ravi_Kumar" passes as
        // "Ravi Kumar", while "R" fails the 2 to 25 length and an apostrophe fails the character
        // set.
        if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", fatherNameEdit.getText().toString().trim().replace("_", " "))) {
            fatherNameEdit.requestFocus();
            fatherNameEdit.setError(VVPollApp.getInstance().translate("Invalid Father Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, fatherNameEdit);
            return false;
        }

        // Father surname is checked in the same case in which showParentsForm shows that field: a
        // female person with spcount not 0.
        if (person.Gender.equals("F") && person.spcount != 0) {

            if (fatherSurnameEdit.getText().toString().trim().length() == 0) {
                fatherSurnameEdit.requestFocus();
                fatherSurnameEdit.setError(VVPollApp.getInstance().translate("Enter Father Surname"));
                AppUtils.applyNativeFace(activityContext, fatherSurnameEdit);
                return false;
            }

            if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", fatherSurnameEdit.getText().toString().trim().replace("_", " "))) {
                fatherSurnameEdit.requestFocus();
                fatherSurnameEdit.setError(VVPollApp.getInstance().translate("Invalid Father Surname. Only A-z allowed"));
                AppUtils.applyNativeFace(activityContext, fatherSurnameEdit);
                return false;
            }
        }

        // A blank mother name is filled with "Wife of " plus the father name, and it must then
        // pass the same 25-character rule. For example, a father name of 18 characters gives 26,
        // so the mother check fails.
        if (motherNameEdit.getText().toString().trim().length() == 0) {
            motherNameEdit.setText("Wife of " + fatherNameEdit.getText().toString());
        }

        if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", motherNameEdit.getText().toString().trim().replace("_", " "))) {
            motherNameEdit.requestFocus();
            motherNameEdit.setError(VVPollApp.getInstance().translate("Invalid Mother Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, motherNameEdit);
            return false;
        }

        // Villages allow up to 40 characters and current places up to 90. Blank values skip their
        // checks completely.
        if(fatherVillageEdit.getText().toString().trim().length() != 0 &&
                !Pattern.matches("^[A-Za-z\\s,()-]{2,40}$", fatherVillageEdit.getText().toString().trim().replace("_", " "))) {
            fatherVillageEdit.requestFocus();
            fatherVillageEdit.setError(VVPollApp.getInstance().translate("Invalid Father Village. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, fatherVillageEdit);
            return false;
        }

        if(fatherAreaEdit.getText().toString().trim().length() != 0 &&
                !Pattern.matches("^[A-Za-z\\s,()-]{2,90}$", fatherAreaEdit.getText().toString().trim().replace("_", " "))) {
            fatherAreaEdit.requestFocus();
            fatherAreaEdit.setError(VVPollApp.getInstance().translate("Invalid Father Current Place. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, fatherAreaEdit);
            return false;
        }

        return true;
    }

    /**
     * Husband name and surname are required. If the husband's father name is blank, all errors are
     * cleared and true is returned at once, so the mother, village and area fields are not checked
     * at all.
     */
    public boolean validateHusbandForm() {

        if (husbandNameEdit.getText().toString().trim().length() == 0) {
            husbandNameEdit.requestFocus();
            husbandNameEdit.setError(VVPollApp.getInstance().translate("Enter Husband's Name"));
            AppUtils.applyNativeFace(activityContext, husbandNameEdit);
            return false;
        }

        if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", husbandNameEdit.getText().toString().trim().replace("_", " "))) {
            husbandNameEdit.requestFocus();
            husbandNameEdit.setError(VVPollApp.getInstance().translate("Invalid Husband Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, husbandNameEdit);
            return false;
        }

        if (husbandSurnameEdit.getText().toString().trim().length() == 0) {
            husbandSurnameEdit.requestFocus();
            husbandSurnameEdit.setError(VVPollApp.getInstance().translate("Enter Husband Surname"));
            AppUtils.applyNativeFace(activityContext, husbandSurnameEdit);
            return false;
        }

        if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", husbandSurnameEdit.getText().toString().trim().replace("_", " "))) {
            husbandSurnameEdit.requestFocus();
            husbandSurnameEdit.setError(VVPollApp.getInstance().translate("Invalid Husband Surname. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, husbandSurnameEdit);
            return false;
        }

        if (husbandFatherNameEdit.getText().toString().trim().length() == 0) {
            removeETError(husbandDetailsScroll.getChildAt(0));
            return true;
        }

        if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", husbandFatherNameEdit.getText().toString().trim().replace("_", " "))) {
            husbandFatherNameEdit.requestFocus();
            husbandFatherNameEdit.setError(VVPollApp.getInstance().translate("Invalid Husband Father Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, husbandFatherNameEdit);
            return false;
        }

        // This default is written into the field, so it is also what onClickAddHusband sends as
        // HusbandMother.
        if (husbandMotherNameEdit.getText().toString().trim().length() == 0) {
            husbandMotherNameEdit.setText("Wife of " + husbandFatherNameEdit.getText().toString());
        }

        if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", husbandMotherNameEdit.getText().toString().trim().replace("_", " "))) {
            husbandMotherNameEdit.requestFocus();
            husbandMotherNameEdit.setError(VVPollApp.getInstance().translate("Invalid Husband Mother Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, husbandMotherNameEdit);
            return false;
        }

        if(husbandVillageEdit.getText().toString().trim().length() != 0 &&
                !Pattern.matches("^[A-Za-z\\s,()-]{2,40}$", husbandVillageEdit.getText().toString().trim().replace("_", " "))) {
            husbandVillageEdit.requestFocus();
            husbandVillageEdit.setError(VVPollApp.getInstance().translate("Invalid Husband Village. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, husbandVillageEdit);
            return false;
        }

        if(husbandAreaEdit.getText().toString().trim().length() != 0 &&
                !Pattern.matches("^[A-Za-z\\s,()-]{2,90}$", husbandAreaEdit.getText().toString().trim().replace("_", " "))) {
            husbandAreaEdit.requestFocus();
            husbandAreaEdit.setError(VVPollApp.getInstance().translate("Invalid Husband Current Place. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, husbandAreaEdit);
            return false;
        }

        return true;
    }

    /**
     * Only the wife's name is always required. Once her father's name is given, his surname
     * becomes required, and the mother name defaults to "Wife of" plus the father name.
     */
    public boolean validateWifeForm() {

        if (wifeNameEdit.getText().toString().trim().length() == 0) {
            wifeNameEdit.requestFocus();
            wifeNameEdit.setError(VVPollApp.getInstance().translate("Enter Wife Name"));
            AppUtils.applyNativeFace(activityContext, wifeNameEdit);
            return false;
        }

        if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", wifeNameEdit.getText().toString().trim().replace("_", " "))) {
            wifeNameEdit.requestFocus();
            wifeNameEdit.setError(VVPollApp.getInstance().translate("Invalid Wife Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, wifeNameEdit);
            return false;
        }

        // A blank father name ends validation here, so whatever is in the village and area fields
        // is sent without being checked.
        if (wifeFatherNameEdit.getText().toString().trim().length() == 0) {
            removeETError(wifeDetailsScroll.getChildAt(0));
            return true;
        }

        if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", wifeFatherNameEdit.getText().toString().trim().replace("_", " "))) {
            wifeFatherNameEdit.requestFocus();
            wifeFatherNameEdit.setError(VVPollApp.getInstance().translate("Invalid Wife Father Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, wifeFatherNameEdit);
            return false;
        }

        if (wifeFatherSurnameEdit.getText().toString().trim().length() == 0) {
            wifeFatherSurnameEdit.requestFocus();
            wifeFatherSurnameEdit.setError(VVPollApp.getInstance().translate("Enter Wife Father Surname"));
            AppUtils.applyNativeFace(activityContext, wifeFatherSurnameEdit);
            return false;
        }

        if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", wifeFatherSurnameEdit.getText().toString().trim().replace("_", " "))) {
            wifeFatherSurnameEdit.requestFocus();
            wifeFatherSurnameEdit.setError(VVPollApp.getInstance().translate("Invalid Wife Father Surname. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, wifeFatherSurnameEdit);
            return false;
        }

        if (wifeMotherNameEdit.getText().toString().trim().length() == 0) {
            wifeMotherNameEdit.setText("Wife of " + wifeFatherNameEdit.getText().toString());
        }

        if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", wifeMotherNameEdit.getText().toString().trim().replace("_", " "))) {
            wifeMotherNameEdit.requestFocus();
            wifeMotherNameEdit.setError(VVPollApp.getInstance().translate("Invalid Wife Mother Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, wifeMotherNameEdit);
            return false;
        }

        if(wifeFatherVillageEdit.getText().toString().trim().length() != 0 &&
                !Pattern.matches("^[A-Za-z\\s,()-]{2,40}$", wifeFatherVillageEdit.getText().toString().trim().replace("_", " "))) {
            wifeFatherVillageEdit.requestFocus();
            wifeFatherVillageEdit.setError(VVPollApp.getInstance().translate("Invalid Wife Father Village. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, wifeFatherVillageEdit);
            return false;
        }

        if(wifeFatherAreaEdit.getText().toString().trim().length() != 0 &&
                !Pattern.matches("^[A-Za-z\\s,()-]{2,90}$", wifeFatherAreaEdit.getText().toString().trim().replace("_", " "))) {
            wifeFatherAreaEdit.requestFocus();
            wifeFatherAreaEdit.setError(VVPollApp.getInstance().translate("Invalid Wife Father Current Place. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, wifeFatherAreaEdit);
            return false;
        }

        return true;
    }

    /**
     * Only the name is required. Village and area are optional, but if filled they must pass the
     * 40 and 90 character patterns.
     */
    public boolean validateBrotherForm() {

        if (brotherNameEdit.getText().toString().trim().length() == 0) {
            brotherNameEdit.requestFocus();
            brotherNameEdit.setError(VVPollApp.getInstance().translate("Enter Brother Name"));
            AppUtils.applyNativeFace(activityContext, brotherNameEdit);
            return false;
        }

        if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", brotherNameEdit.getText().toString().trim().replace("_", " "))) {
            brotherNameEdit.requestFocus();
            brotherNameEdit.setError(VVPollApp.getInstance().translate("Invalid Brother Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, brotherNameEdit);
            return false;
        }

        if(brotherVillageEdit.getText().toString().trim().length() != 0 &&
                !Pattern.matches("^[A-Za-z\\s,()-]{2,40}$", brotherVillageEdit.getText().toString().trim().replace("_", " "))) {
            brotherVillageEdit.requestFocus();
            brotherVillageEdit.setError(VVPollApp.getInstance().translate("Invalid Village Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, brotherVillageEdit);
            return false;
        }

        if(brotherAreaEdit.getText().toString().trim().length() != 0 &&
                !Pattern.matches("^[A-Za-z\\s,()-]{2,90}$", brotherAreaEdit.getText().toString().trim().replace("_", " "))) {
            brotherAreaEdit.requestFocus();
            brotherAreaEdit.setError(VVPollApp.getInstance().translate("Invalid Current Place Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, brotherAreaEdit);
            return false;
        }

        return true;
    }

    /**
     * Surname and husband name are optional but checked when filled. A blank husband's father
     * clears errors and validation continues to village and area, unlike the husband and wife
     * forms.
     */
    public boolean validateSisterForm() {

        if (sisterNameEdit.getText().toString().trim().length() == 0) {
            sisterNameEdit.requestFocus();
            sisterNameEdit.setError(VVPollApp.getInstance().translate("Enter Sister Name"));
            AppUtils.applyNativeFace(activityContext, sisterNameEdit);
            return false;
        }

        if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", sisterNameEdit.getText().toString().trim().replace("_", " "))) {
            sisterNameEdit.requestFocus();
            sisterNameEdit.setError(VVPollApp.getInstance().translate("Invalid Sister Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, sisterNameEdit);
            return false;
        }

        if(sisterSurnameEdit.getText().toString().trim().length() != 0 &&
                !Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", sisterSurnameEdit.getText().toString().trim().replace("_", " "))) {
            sisterSurnameEdit.requestFocus();
            sisterSurnameEdit.setError(VVPollApp.getInstance().translate("Invalid Sister Surname. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, sisterSurnameEdit);
            return false;
        }

        if(sisterHusbandEdit.getText().toString().trim().length() != 0 &&
                !Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", sisterHusbandEdit.getText().toString().trim().replace("_", " "))) {
            sisterHusbandEdit.requestFocus();
            sisterHusbandEdit.setError(VVPollApp.getInstance().translate("Invalid Husband Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, sisterHusbandEdit);
            return false;
        }

        if (sisterHusbandFatherEdit.getText().toString().trim().length() == 0) {
            removeETError(sisterDetailsScroll.getChildAt(0));
        } else {
            if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", sisterHusbandFatherEdit.getText().toString().trim().replace("_", " "))) {
                sisterHusbandFatherEdit.requestFocus();
                sisterHusbandFatherEdit.setError(VVPollApp.getInstance().translate("Invalid Husband Father Name. Only A-z allowed"));
                AppUtils.applyNativeFace(activityContext, sisterHusbandFatherEdit);
                return false;
            }

            // The default mother name is written without being checked, so a long father name can
            // leave a default longer than 25 characters.
            if (sisterHusbandMotherEdit.getText().toString().trim().length() == 0) {
                sisterHusbandMotherEdit.setText("Wife of " + sisterHusbandFatherEdit.getText().toString());
            } else if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", sisterHusbandMotherEdit.getText().toString().trim().replace("_", " "))) {
                sisterHusbandMotherEdit.requestFocus();
                sisterHusbandMotherEdit.setError(VVPollApp.getInstance().translate("Invalid Husband Mother Name. Only A-z allowed"));
                AppUtils.applyNativeFace(activityContext, sisterHusbandMotherEdit);
                return false;
            }
        }
        if(sisterVillageEdit.getText().toString().trim().length() != 0 && !Pattern.matches("^[A-Za-z\\s,()-]{2,40}$", sisterVillageEdit.getText().toString().trim().replace("_", " "))) {
            sisterVillageEdit.requestFocus();
            sisterVillageEdit.setError(VVPollApp.getInstance().translate("Invalid Village Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, sisterVillageEdit);
            return false;
        }

        if(sisterAreaEdit.getText().toString().trim().length() != 0 &&
                !Pattern.matches("^[A-Za-z\\s,()-]{2,90}$", sisterAreaEdit.getText().toString().trim().replace("_", " "))) {
            sisterAreaEdit.requestFocus();
            sisterAreaEdit.setError(VVPollApp.getInstance().translate("Invalid Current Place Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, sisterAreaEdit);
            return false;
        }

        return true;
    }

    /**
     * Same rules as the brother form: a required name, then optional village and area with the
     * longer limits.
     */
    public boolean validateSonForm() {

        if (sonNameEdit.getText().toString().trim().length() == 0) {
            sonNameEdit.requestFocus();
            sonNameEdit.setError(VVPollApp.getInstance().translate("Enter Son Name"));
            AppUtils.applyNativeFace(activityContext, sonNameEdit);
            return false;
        }

        if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", sonNameEdit.getText().toString().trim().replace("_", " "))) {
            sonNameEdit.requestFocus();
            sonNameEdit.setError(VVPollApp.getInstance().translate("Invalid Son Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, sonNameEdit);
            return false;
        }

        if(sonVillageEdit.getText().toString().trim().length() != 0 &&
            !Pattern.matches("^[A-Za-z\\s,()-]{2,40}$", sonVillageEdit.getText().toString().trim().replace("_", " "))) {
            sonVillageEdit.requestFocus();
            sonVillageEdit.setError(VVPollApp.getInstance().translate("Invalid Village Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, sonVillageEdit);
            return false;
        }

        if(sonAreaEdit.getText().toString().trim().length() != 0 &&
                !Pattern.matches("^[A-Za-z\\s,()-]{2,90}$", sonAreaEdit.getText().toString().trim().replace("_", " "))) {
            sonAreaEdit.requestFocus();
            sonAreaEdit.setError(VVPollApp.getInstance().translate("Invalid Current Place Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, sonAreaEdit);
            return false;
        }

        return true;
    }

    /**
     * Follows the sister rules exactly, with the same error texts for the husband-side fields.
     */
    public boolean validateDaughterForm() {

        if (daughterNameEdit.getText().toString().trim().length() == 0) {
            daughterNameEdit.requestFocus();
            daughterNameEdit.setError(VVPollApp.getInstance().translate("Enter Daughter Name"));
            AppUtils.applyNativeFace(activityContext, daughterNameEdit);
            return false;
        }

        if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", daughterNameEdit.getText().toString().trim().replace("_", " "))) {
            daughterNameEdit.requestFocus();
            daughterNameEdit.setError(VVPollApp.getInstance().translate("Invalid Daughter Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, daughterNameEdit);
            return false;
        }

        if(daughterSurnameEdit.getText().toString().trim().length() != 0 &&
                !Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", daughterSurnameEdit.getText().toString().trim().replace("_", " "))) {
            daughterSurnameEdit.requestFocus();
            daughterSurnameEdit.setError(VVPollApp.getInstance().translate("Invalid Daughter Surname. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, daughterSurnameEdit);
            return false;
        }

        if(daughterHusbandEdit.getText().toString().trim().length() != 0 &&
                !Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", daughterHusbandEdit.getText().toString().trim().replace("_", " "))) {
            daughterHusbandEdit.requestFocus();
            daughterHusbandEdit.setError(VVPollApp.getInstance().translate("Invalid Husband Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, daughterHusbandEdit);
            return false;
        }

        // A blank husband's father clears every error mark in the form, and the checks then go on
        // to the place fields.
        if (daughterHusbandFatherEdit.getText().toString().trim().length() == 0) {
            removeETError(daughterDetailsScroll.getChildAt(0));
        } else {
            if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", daughterHusbandFatherEdit.getText().toString().trim().replace("_", " "))) {
                daughterHusbandFatherEdit.requestFocus();
                daughterHusbandFatherEdit.setError(VVPollApp.getInstance().translate("Invalid Husband Father Name. Only A-z allowed"));
                AppUtils.applyNativeFace(activityContext, daughterHusbandFatherEdit);
                return false;
            }

            if (daughterHusbandMotherEdit.getText().toString().trim().length() == 0) {
                daughterHusbandMotherEdit.setText("Wife of " + daughterHusbandFatherEdit.getText().toString());
            } else if(!Pattern.matches("^[A-Za-z\\s,()-]{2,25}$", daughterHusbandMotherEdit.getText().toString().trim().replace("_", " "))) {
                daughterHusbandMotherEdit.requestFocus();
                daughterHusbandMotherEdit.setError(VVPollApp.getInstance().translate("Invalid Husband Mother Name. Only A-z allowed"));
                AppUtils.applyNativeFace(activityContext, daughterHusbandMotherEdit);
                return false;
            }
        }

        if(daughterVillageEdit.getText().toString().trim().length() != 0 && !Pattern.matches("^[A-Za-z\\s,()-]{2,40}$", daughterVillageEdit.getText().toString().trim().replace("_", " "))) {
            daughterVillageEdit.requestFocus();
            daughterVillageEdit.setError(VVPollApp.getInstance().translate("Invalid Village Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, daughterVillageEdit);
            return false;
        }

        if(daughterAreaEdit.getText().toString().trim().length() != 0 &&
                !Pattern.matches("^[A-Za-z\\s,()-]{2,90}$", daughterAreaEdit.getText().toString().trim().replace("_", " "))) {
            daughterAreaEdit.requestFocus();
            daughterAreaEdit.setError(VVPollApp.getInstance().translate("Invalid Current Place Name. Only A-z allowed"));
            AppUtils.applyNativeFace(activityContext, daughterAreaEdit);
            return false;
        }

        return true;
    }

    /**
     * Binds the header and menu views for person and chooses which add entries to show from its
     * flags. It must run before any handler that touches mainScroll, messageScroll, errorLabel or
     * basicProfileLayout.
     */
    private void populateViews() {

        personImage = findViewById(R.id.imgPerson);
        Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
        // The same cache-or-download logic as the order rows, but queued under a tag with the
        // profile ID so that a tap on the image can cancel it.
        Cache.Entry entry = cache.get(person.Image);
        if (entry == null) {
            AppUtils.loadImageInto(activityContext, R.drawable.loading_img, personImage, 50, 50);

            if (AppUtils.isNetworkConnected()) {
                ResizableImageRequest request = new ResizableImageRequest(person.Image, imageListener(personImage), 0, 0,
                        Bitmap.Config.ARGB_8888, imageErrorListener(personImage));
                request.setShouldCache(true);
                request.setRetryPolicy(new DefaultRetryPolicy(20000, 2,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                request.setPriority(Request.Priority.HIGH);
                RequestManager.getInstance().addToRequestQueue(request, "Request Image " + profileId);
            }
        } else {
            personImage.setImageBitmap(BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length));
        }
        // A tap always cancels the pending header image request. The full profile opens only while
        // the menu or the basic-profile list is showing, not while a form is open.
        personImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VVPollApp.getInstance().cancelRequests("Request Image " + profileId);
                if (mainScroll.getVisibility() == View.VISIBLE || basicProfileLayout.getVisibility() == View.VISIBLE)
                    AppUtils.startViewProfileActivity(activityContext, profileId, 1, false);
            }
        });
        personNameLabel = findViewById(R.id.personName);
        personNameLabel.setText(person.FirstName + " " + person.LastName);
        personNameLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainScroll.getVisibility() == View.VISIBLE || basicProfileLayout.getVisibility() == View.VISIBLE)
                    AppUtils.startViewProfileActivity(activityContext, profileId, 1, false);
            }
        });
        mainScroll = findViewById(R.id.ScrlView);
        errorLabel = findViewById(R.id.lblError);
        removeWindowButton = findViewById(R.id.btnRemoveWindow);
        fullProfileButton = findViewById(R.id.btnFullProfile);
        fullProfileButton.setText(VVPollApp.getInstance().translate("Full Profile"));
        addFamilyButton = findViewById(R.id.btnAddFamily);
        addFamilyButton.setText(VVPollApp.getInstance().translate("Add Family"));
        addParentsLayout = findViewById(R.id.layoutAddParents);
        addParentsLabel = findViewById(R.id.lblAddParents);
        addParentsLabel.setText(VVPollApp.getInstance().translate("Add Father Mother"));
        addSpouseLayout = findViewById(R.id.layoutAddSpouse);
        addSpouseLabel = findViewById(R.id.lblAddSpouse);
        // The spouse entry's label depends only on Gender: "M" gives Add Wife and any other value
        // gives Add Husband.
        addSpouseLabel.setText(person.Gender.equals("M")?VVPollApp.getInstance().translate("Add Wife"):VVPollApp.getInstance().translate("Add Husband"));
        addSonLayout = findViewById(R.id.layoutAddSon);
        addSonLabel = findViewById(R.id.lblAddSon);
        addSonLabel.setText(VVPollApp.getInstance().translate("Add Son"));
        addDaughterLayout = findViewById(R.id.layoutAddDaughter);
        addDaughterLabel = findViewById(R.id.lblAddDaughter);
        addDaughterLabel.setText(VVPollApp.getInstance().translate("Add Daughter"));
        addBrotherLayout = findViewById(R.id.layoutAddBrother);
        addBrotherLabel = findViewById(R.id.lblAddBrother);
        addBrotherLabel.setText(VVPollApp.getInstance().translate("Add Brother"));
        addSisterLayout = findViewById(R.id.layoutAddSister);
        addSisterLabel = findViewById(R.id.lblAddSister);
        addSisterLabel.setText(VVPollApp.getInstance().translate("Add Sister"));
        // The order entry and its divider appear only when there is a list to reorder. The label
        // names siblings first, in the same order of preference as onClickShowOrder.
        if((person.AllSiblingProfileIDs.size() > 0) || (person.AllStepSpouseProfileIDs.size() > 0)) {
            changeOrderLabel = findViewById(R.id.lblchangeOrder);
            changeOrderLabel.setText(VVPollApp.getInstance().translate((person.AllSiblingProfileIDs.size() > 0)?"Birth Order":"Spouse Order"));
            changeOrderLabel.setVisibility(View.VISIBLE);
            changeOrderLine = findViewById(R.id.lineChangeOrder);
            changeOrderLine.setVisibility(View.VISIBLE);
        }
        connectLabel = findViewById(R.id.lblConnect);
        connectLabel.setText(VVPollApp.getInstance().translate("Connect"));
        deleteLabel = findViewById(R.id.lblDelete);
        deleteLabel.setText(VVPollApp.getInstance().translate("Delete"));

        addParentsDivider = findViewById(R.id.hrAddParents);
        addBrotherDivider = findViewById(R.id.hrAddBrother);
        addSisterDivider = findViewById(R.id.hrAddSister);
        addSonDivider = findViewById(R.id.hrAddSon);
        addDaughterDivider = findViewById(R.id.hrAddDaughter);

        // When IsFatherProfileID is true, the parents entry is hidden and the brother and sister
        // entries are shown. Otherwise their visibility is left as the layout sets it.
        if (person.IsFatherProfileID) {
            addParentsLayout.setVisibility(View.GONE);
            addParentsDivider.setVisibility(View.GONE);
            addBrotherLayout.setVisibility(View.VISIBLE);
            addSisterLayout.setVisibility(View.VISIBLE);
            addBrotherDivider.setVisibility(View.VISIBLE);
            addSisterDivider.setVisibility(View.VISIBLE);
        }
        // A non-zero spcount shows the son and daughter entries and their dividers.
        if (person.spcount != 0) {
            addSonLayout.setVisibility(View.VISIBLE);
            addDaughterLayout.setVisibility(View.VISIBLE);
            addSonDivider.setVisibility(View.VISIBLE);
            addDaughterDivider.setVisibility(View.VISIBLE);
        }

        messageScroll = findViewById(R.id.scrlMsgDetails);
        messageLabel = findViewById(R.id.lblMessage);
        okButton = findViewById(R.id.btnOK);
        okButton.setText(VVPollApp.getInstance().translate(activityContext.getResources().getString(R.string.ok)));

        basicProfileLayout = findViewById(R.id.layoutBasicProfile);
        // Starts visible. onCreate or the basic-profile reply later decides whether the list or
        // the menu stays on screen.
        basicProfileLayout.setVisibility(View.VISIBLE);
        basicProfileList = findViewById(R.id.listBasicProfile);

        // Applied to the whole content view once all labels are set, so every text in the layout
        // gets it.
        AppUtils.applyNativeFace(activityContext, findViewById(android.R.id.content));
    }

    /**
     * Shows the parents form, with the father surname only for a female person with spcount not 0.
     * When the English profile allows, the father's village and area are prefilled from its Native
     * and Area values.
     */
    private void showParentsForm() {

        personNameLabel.setTextColor(getResources().getColor(R.color.black));
        if (VVPollApp.getInstance().getLanguage().equals("ENG"))
            personNameLabel.setText(VVPollApp.getInstance().translate("Add Parents of") + " " + person.FirstName + " " + person.LastName);
        else
            personNameLabel.setText(person.FirstName + " " + person.LastName + " " + VVPollApp.getInstance().translate("Add Parents of"));

        AppUtils.applyNativeFace(activityContext, personNameLabel);

        parentDetailsScroll = findViewById(R.id.scrlParentDetails);
        parentDetailsScroll.setVisibility(View.VISIBLE);
        fatherNameEdit = findViewById(R.id.txtFatherName);
        fatherNameEdit.setHint(VVPollApp.getInstance().translate("Father Name"));
        fatherSurnameEdit = findViewById(R.id.txtFatherLastName);
        fatherSurnameEdit.setHint(VVPollApp.getInstance().translate("Father Surname"));
        if(person.Gender.equals("F") && (person.spcount != 0)) fatherSurnameEdit.setVisibility(View.VISIBLE);
        motherNameEdit = findViewById(R.id.txtMotherName);
        motherNameEdit.setHint(VVPollApp.getInstance().translate("Mother Name"));
        fatherVillageEdit = findViewById(R.id.txtFatherVillage);
        fatherVillageEdit.setHint(VVPollApp.getInstance().translate("Father Village/Native Place"));
        fatherAreaEdit = findViewById(R.id.txtFatherArea);
        fatherAreaEdit.setHint(VVPollApp.getInstance().translate("Father Current Place"));
        try {
            // Prefills for anyone who is not a woman who is married or widowed. For example, a
            // single woman or any man gets the values, while a married woman does not.
            if (englishProfileJson != null &&
                    (!(englishProfileJson.getString("MaritalStatus").equalsIgnoreCase("Married") ||
                            englishProfileJson.getString("MaritalStatus").equalsIgnoreCase("Widowed")) ||
                            !englishProfileJson.getString("Gender").equalsIgnoreCase("F"))) {
                fatherVillageEdit.setText(englishProfileJson.getString("Native"));
                fatherAreaEdit.setText(englishProfileJson.getString("Area"));
            }
        } catch (JSONException jex) {}

        Button okButton = findViewById(R.id.btnAddParents);
        okButton.setText(VVPollApp.getInstance().translate("Add"));
        Button cancelButton = findViewById(R.id.btnCancelParents);
        cancelButton.setText(VVPollApp.getInstance().translate(activityContext.getResources().getString(R.string.Cancel)));
        removeETError(parentDetailsScroll.getChildAt(0));
        mainScroll.setVisibility(View.GONE);
        removeWindowButton.setVisibility(View.GONE);
        AppUtils.applyNativeFace(activityContext, parentDetailsScroll);
    }

    /**
     * Uses the same prefill condition as the parents form and the same Native and Area keys,
     * filling the brother's place fields.
     */
    private void showBrotherForm() {

        personNameLabel.setTextColor(getResources().getColor(R.color.black));
        if (VVPollApp.getInstance().getLanguage().equals("ENG"))
            personNameLabel.setText(VVPollApp.getInstance().translate("Add Brother of") + " " + person.FirstName + " " + person.LastName);
        else
            personNameLabel.setText(person.FirstName + " " + person.LastName + " " + VVPollApp.getInstance().translate("Add Brother of"));

        AppUtils.applyNativeFace(activityContext, personNameLabel);

        brotherDetailsScroll = findViewById(R.id.scrlBrotherDetails);
        brotherDetailsScroll.setVisibility(View.VISIBLE);
        brotherNameEdit = findViewById(R.id.txtBrotherName);
        brotherNameEdit.setHint(VVPollApp.getInstance().translate("Brother Name"));
        brotherVillageEdit = findViewById(R.id.txtBrotherVillage);
        brotherVillageEdit.setHint(VVPollApp.getInstance().translate("Native Place / Village"));
        brotherAreaEdit = findViewById(R.id.txtBrotherArea);
        brotherAreaEdit.setHint(VVPollApp.getInstance().translate("Current Place"));
        try {
            if (englishProfileJson != null &&
                    (!(englishProfileJson.getString("MaritalStatus").equalsIgnoreCase("Married") ||
                            englishProfileJson.getString("MaritalStatus").equalsIgnoreCase("Widowed")) ||
                            !englishProfileJson.getString("Gender").equalsIgnoreCase("F"))) {
                brotherVillageEdit.setText(englishProfileJson.getString("Native"));
                brotherAreaEdit.setText(englishProfileJson.getString("Area"));
            }
        } catch (JSONException jex) {}
        Button okButton = findViewById(R.id.btnAddBrother);
        okButton.setText(VVPollApp.getInstance().translate("Add"));
        Button cancelButton = findViewById(R.id.btnCancelBrother);
        cancelButton.setText(VVPollApp.getInstance().translate(activityContext.getResources().getString(R.string.Cancel)));
        removeETError(brotherDetailsScroll.getChildAt(0));
        mainScroll.setVisibility(View.GONE);
        removeWindowButton.setVisibility(View.GONE);
        AppUtils.applyNativeFace(activityContext, brotherDetailsScroll);
    }

    /**
     * Unlike the parents and brother forms, the son form always prefills when the English profile
     * is present, whatever the gender or marital status.
     */
    private void showSonForm() {

        personNameLabel.setTextColor(getResources().getColor(R.color.black));
        if (VVPollApp.getInstance().getLanguage().equals("ENG"))
            personNameLabel.setText(VVPollApp.getInstance().translate("Add Son of") + " " + person.FirstName + " " + ((spouse != null)?("and " + spouse.FirstName + " "):"") + person.LastName);
        else
            personNameLabel.setText(person.FirstName + " " + ((spouse != null)?(VVPollApp.getInstance().translate("and") + " " + spouse.FirstName + " "):"") + person.LastName + " " + VVPollApp.getInstance().translate("Add Son of"));

        AppUtils.applyNativeFace(activityContext, personNameLabel);

        sonDetailsScroll = findViewById(R.id.scrlSonDetails);
        sonDetailsScroll.setVisibility(View.VISIBLE);
        sonNameEdit = findViewById(R.id.txtSonName);
        sonNameEdit.setHint(VVPollApp.getInstance().translate("Son Name"));
        sonVillageEdit = findViewById(R.id.txtSonVillage);
        sonVillageEdit.setHint(VVPollApp.getInstance().translate("Native Place / Village"));
        sonAreaEdit = findViewById(R.id.txtSonArea);
        sonAreaEdit.setHint(VVPollApp.getInstance().translate("Current Place"));
        try {
            if (englishProfileJson != null) {
                sonVillageEdit.setText(englishProfileJson.getString("Native"));
                sonAreaEdit.setText(englishProfileJson.getString("Area"));
            }
        } catch (JSONException jex) {}

        Button okButton = findViewById(R.id.btnAddSon);
        okButton.setText(VVPollApp.getInstance().translate("Add"));
        Button cancelButton = findViewById(R.id.btnCancelSon);
        cancelButton.setText(VVPollApp.getInstance().translate(activityContext.getResources().getString(R.string.Cancel)));
        removeETError(sonDetailsScroll.getChildAt(0));
        mainScroll.setVisibility(View.GONE);
        removeWindowButton.setVisibility(View.GONE);
        AppUtils.applyNativeFace(activityContext, sonDetailsScroll);
    }

    /**
     * Hides every form that has been bound and the message screen. Views never opened are still
     * null and are skipped.
     */
    private void hideAllForms() {

        if(parentDetailsScroll != null) parentDetailsScroll.setVisibility(View.GONE);
        if(husbandDetailsScroll != null) husbandDetailsScroll.setVisibility(View.GONE);
        if(wifeDetailsScroll != null) wifeDetailsScroll.setVisibility(View.GONE);
        if(brotherDetailsScroll != null) brotherDetailsScroll.setVisibility(View.GONE);
        if(sisterDetailsScroll != null) sisterDetailsScroll.setVisibility(View.GONE);
        if(sonDetailsScroll != null) sonDetailsScroll.setVisibility(View.GONE);
        if(daughterDetailsScroll != null) daughterDetailsScroll.setVisibility(View.GONE);
        if(connectDetailsScroll != null) connectDetailsScroll.setVisibility(View.GONE);
        if(deleteDetailsScroll != null) deleteDetailsScroll.setVisibility(View.GONE);
        if(messageScroll != null) messageScroll.setVisibility(View.GONE);
        if(changeOrderLayout != null) changeOrderLayout.setVisibility(View.GONE);
        // Clearing the field stops image callbacks from refreshing a list that is no longer shown.
        if(orderAdapter != null) orderAdapter = null;
    }

    /**
     * Cancels every tag this screen uses; it runs on destroy, and on stop when the screen is
     * finishing, so replies arriving afterwards are not delivered.
     */
    public void cancelPendingRequests() {

        // Any failure is logged instead of thrown, so onStop and onDestroy still reach their super
        // calls.
        try {
            VVPollApp.getInstance().cancelRequests("Request Image Change Order Person");
            VVPollApp.getInstance().cancelRequests("Request Image " + profileId);
            VVPollApp.getInstance().cancelRequests("Request Profile " + profileId);
            VVPollApp.getInstance().cancelRequests("Request Add Spouse in tree");
        } catch (Exception ex) {
            AppUtils.logError(activityContext, "AddFamilyActivity cancelPendingRequests error:", ex);
        }
    }

    /**
     * Lets the activity continue only for a logged-in user whose registration status equals the
     * approved value. Every other case starts another activity and finishes this one.
     */
    private void checkLoginAndRoute() {

        if (VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            if (VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) return;
            // A logged-in user with a registration request ID of 0 goes to new registration. Any
            // other ID goes to the registration request screen.
            if (VVPollApp.getRegReqId() == 0) {
                AppUtils.startNewRegActivity(activityContext, 1);
            } else {
                AppUtils.startRegRequestActivity(activityContext, 1);
            }
        } else {
            // The login extras carry this class's simple name under RedirectedActivity plus every
            // original extra, including the options JSON and profile IDs.
            Bundle loginExtras = new Bundle();
            loginExtras.putString("RedirectedActivity", AddFamilyActivity.class.getSimpleName());
            loginExtras.putAll(extras);
            AppUtils.startLoginActivity(activityContext, 1, loginExtras);
        }
        // Only reached when the user was sent elsewhere. The approved path returns before this.
        finish();
    }
}
