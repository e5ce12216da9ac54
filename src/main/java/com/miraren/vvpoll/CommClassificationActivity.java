/*
 * Shows a tree of community classifications and lets the user join one leaf community, then
 * restarts into the inbox. The root page fetches the classification JSON, parses it with Gson into
 * RootObject, and flattens all leaves into allCommunities for search. Tapping a branch opens
 * another instance of this activity, passing that branch's children and the flattened list through
 * bundle extras. Network results come back through networkReqSuccessListener and
 * networkReqErrorListener and are routed by request tag. Joining writes the chosen community into
 * app-wide settings; when IsChangeComm is set, it first wipes the previous community's cached
 * data.
 */
package com.miraren.vvpoll;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.models.CTFileUtils;
import com.miraren.kdovp.models.Classification;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.models.RootObject;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.NetworkErrors;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.kdovp.widget.CommunityItemAnimator;
import com.google.gson.Gson;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own search listener, network callback and list item listener, so search, network and
 * tap flows all work on the fields of this one instance.
 */
public class CommClassificationActivity extends AppCompatActivity
        implements SearchView.OnQueryTextListener, NetworkCallback, ClassificationAdapter.ClassificationItemListener {

    TextView toolbarTitle;
    TextView progressText;
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    Toolbar toolbar;
    /**
     * Rows shown on the current page; set from the server response or the bundle, possibly
     * narrowed by selectCommunityByPath, and always given the suggestion row at its end.
     */
    List<Classification> classifications;
    ClassificationAdapter adapter;
    RecyclerView recyclerView;
    Context context;
    Bundle extras;
    /**
     * Flattened leaf communities across the whole tree, handed to the adapter with
     * classifications; starts empty so collectLeafCommunities can append, and nested pages replace
     * it with the bundled list.
     */
    List<Classification> allCommunities = new ArrayList<Classification>();
    /**
     * Read from extras; true means the user already belongs to a community, which shows the back
     * button and inline progress and makes a switch clear the old community's data first.
     */
    boolean IsChangeComm = false;
    /**
     * Taken from the server response (or extras) and forwarded to nested pages and to the
     * suggestion screen.
     */
    String DefaultAPIUrl = "";
    String ContactUs = "";
    String pageTitle = "";
    RootObject rootObject;

    /**
     * Starts the inbox at the root of a cleared task so the classification pages cannot be
     * returned to, finishes the current activity, then applies the transition for the given
     * direction.
     */
    private void launchInbox(Context context, int direction) {
        Intent intent = new Intent(context, InboxActivity.class);
        //Reset Activties to show only new one
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ACTIVITY_CLEAR_TASK is only defined from this API level on, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
        ((Activity) context).finish();
        AppUtils.overrideTransition(context, direction);
    }

    private void switchCommunity(final Classification commItem) {
        // Changing community asks for confirmation: Yes wipes the old community's state before
        // switching, and No just returns to the inbox unchanged.
        if (IsChangeComm) {
            DialogHelper dialogHelper = new DialogHelper(context);
            dialogHelper.setListener(new DialogHelper.DialogCallback() {
                @Override
                public void onPrimaryAction() {
                    //Clearing the Cache before changing the community name
                    Map<String, String> Mapindex = new HashMap<>();
                    Mapindex.put("f", "GetFastSearchResult");
                    Mapindex.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
                    Mapindex.put("Lang", VVPollApp.getInstance().getLanguage());
                    String indexPathUrl = ConfigManager.shared().getV1ApiUrlPath() + "?" + AppUtils.buildQueryString(Mapindex);
                    List<String> searchTerms = new ArrayList<>();
                    // Serialising an empty list gives "[]", which overwrites the cached search
                    // terms for the old community's index URL.
                    String jsonLocal = new Gson().toJson(searchTerms);
                    String FileNameLocal = buildDataFilePath(indexPathUrl);
                    AppUtils.saveStringToFile(context, FileNameLocal, jsonLocal);

                    DbManager.getInstance().deleteAllTables();
                    // Drops the static ConfigManager instance so that it no longer holds the old
                    // community's configuration.
                    ConfigManager.instance = null;
                    VVPollApp.setMsgLang("");
                    VVPollApp.setFirstRun(true);
                    VVPollApp.setStopNative(false);

                    // Uses the old name, so it must run before setCommName overwrites it on the
                    // next line.
                    DbManager.getInstance().deleteTransValue(VVPollApp.getCommName());
                    VVPollApp.setCommName(commItem.Name);
                    // NativeName must be non-null here; an empty native name means no translation
                    // entry is stored.
                    if (commItem.NativeName.length() != 0) {
                        DbManager.getInstance().insertTransValue(commItem.Name, commItem.NativeName, commItem.NativeName, commItem.NativeName);
                    }

                    VVPollApp.getInstance().setReferrerCid("");
                    VVPollApp.getInstance().setReferrerPath("");
                    VVPollApp.getInstance().setMyCid(commItem.ID);
                    VVPollApp.getInstance().setAdvtId("");
                    VVPollApp.getInstance().setLastAppShare(System.currentTimeMillis());
                    // Plain concatenation, so BasePath must end with its own separator; for
                    // example "comm/a/" becomes "comm/a/Config.json".
                    VVPollApp.setConfigUrl(commItem.BasePath + "Config.json");
                    VVPollApp.setRegReqId(0L);
                    VVPollApp.setRegReqStatus("");

                    // Clears each per-community preference group by name so no cached messages,
                    // ads or settings carry over.
                    AppUtils.clearSharedPrefs(context, "newMsgPref");
                    AppUtils.clearSharedPrefs(context, "newRegPref");
                    AppUtils.clearSharedPrefs(context, "AdPref");
                    AppUtils.clearSharedPrefs(context, "SplashPref");
                    AppUtils.clearSharedPrefs(context, "MessageAdsPref");
                    AppUtils.clearSharedPrefs(context, "BusinessMainCategoriesPref");
                    AppUtils.clearSharedPrefs(context, "Organizations1CategoryPref");
                    AppUtils.clearSharedPrefs(context, "CTFcmSettings");
                    Profiles.shared().removeProfileInstance();
                    VVPollApp.getInstance().getSessionManager().clearUserSession();
                    String ddCommValueFile = AppUtils.getFirstFileName(context, "DDCommValues");
                    // A non-empty name means a cached dropdown file exists for the old community
                    // and is removed.
                    if (ddCommValueFile.length() != 0) {
                        AppUtils.deleteFile(context, ddCommValueFile, "DDCommValues");
                    }
                    launchInbox(context, 1);
                }

                @Override
                public void onSecondaryAction() {
                    AppUtils.startInboxActivity(context, 1);
                }

                @Override
                public void onDismiss() {
                }
            });
            dialogHelper.showErrorDialog("Change Community ?", "Your Current Community is " + VVPollApp.getCommName() + ".Click Yes to Connect to " + commItem.Name, "Yes", "No", true);
        } else {
            // First-time join: only the identity and config settings are written, since there is
            // no earlier community data to clear.
            VVPollApp.getInstance().setReferrerCid("");
            VVPollApp.getInstance().setReferrerPath("");
            VVPollApp.getInstance().setMyCid(commItem.ID);
            VVPollApp.getInstance().setLastAppShare(System.currentTimeMillis());
            VVPollApp.setCommName(commItem.Name);
            if (commItem.NativeName.length() != 0) {
                DbManager.getInstance().insertTransValue(commItem.Name, commItem.NativeName, commItem.NativeName, commItem.NativeName);
            }
            VVPollApp.setConfigUrl(commItem.BasePath + "Config.json");
            launchInbox(context, 1);
        }
    }

    /**
     * Depth-first walk in which a node with an empty More list is a leaf and is appended in tree
     * order; for example A{B, C{D}} appends B then D. More must be non-null, and the list is never
     * cleared, so a second call on the same tree would add duplicates.
     */
    private void collectLeafCommunities(List<Classification> classifications) {

        for (int i = 0; i < classifications.size(); i++) {
            if (classifications.get(i).More.isEmpty()) {
                allCommunities.add(classifications.get(i));
            } else {
                collectLeafCommunities(classifications.get(i).More);
            }
        }
    }

    /**
     * Follows a comma-separated path one level per segment. At each level, the first node whose
     * Name is contained in the remaining path narrows classifications to that node's children and
     * sets the title. If a comma remains, the first segment is dropped and the search recurses
     * into the children. For example, "North,City" picks North, leaves "City", and then picks City
     * inside North.More.
     */
    private void selectCommunityByPath(List<Classification> subclassifications, String referrerPath) {
        for (int i = 0; i < subclassifications.size(); i++) {
            if (referrerPath.contains(subclassifications.get(i).Name)) {
                classifications = subclassifications.get(i).More;
                // Uses the native name only when the app language is not "ENG" and a native name
                // is present; otherwise it uses Name.
                pageTitle = (!(VVPollApp.getInstance().getLanguage().equals("ENG")) && (subclassifications.get(i).NativeName.length() != 0)) ? subclassifications.get(i).NativeName : subclassifications.get(i).Name;

                if (referrerPath.contains(",")) {
                    //get the index of first occurrence
                    int index = referrerPath.indexOf(",");
                    //slice the string from first occurrence of "," to end of string
                    referrerPath = referrerPath.substring(index + 1);
                    selectCommunityByPath(subclassifications.get(i).More, referrerPath);
                }
                break;
            }

        }
    }

    /**
     * Asks for confirmation before joining; on Join, a new ConfigManager is created and its
     * default language becomes the message language before switchCommunity runs, while Cancel does
     * nothing.
     */
    private void joinCommunity(final Classification commItem) {
        DialogHelper dialogHelper = new DialogHelper(context);
        dialogHelper.setListener(new DialogHelper.DialogCallback() {
            @Override
            public void onPrimaryAction() {
                ConfigManager.instance = new ConfigManager();
                VVPollApp.setMsgLang(ConfigManager.shared().getDefaultLanguage());
                switchCommunity(commItem);
            }

            @Override
            public void onSecondaryAction() {
            }

            @Override
            public void onDismiss() {
            }
        });
        dialogHelper.showErrorDialog((!(VVPollApp.getInstance().getLanguage().equals("ENG")) && (commItem.NativeName.length() != 0)) ? commItem.NativeName : commItem.Name, "Click Join to Connect to " + commItem.Name, "Join", context.getResources().getString(R.string.Cancel), true);
    }

    /**
     * The regex "\\s+" is passed along with the title, so the text is handled per
     * whitespace-separated word for the current language.
     */
    private void setToolbarTitle(String title) {
        toolbarTitle.setText(AppUtils.buildTextForLanguage(context, title, "\\s+"));
    }

    /**
     * The same URL always maps to the same file name under the app's .dr_srh data folder, which is
     * how switchCommunity overwrites the exact cached search file.
     */
    private String buildDataFilePath(String url) {
        return CTFileUtils.getDataDirectory(context, context.getResources().getString(R.string.app_name) + File.separator + "files" + File.separator + ".dr_srh") + File.separator + AppUtils.hashedFileName(url);
    }

    /**
     * On the root page for a first-time user, a blocking, non-cancellable dialog is shown;
     * otherwise the inline progress bar is used. The same condition decides the toolbar style in
     * setupToolbar. The request tag is the string matched in networkReqSuccessListener and
     * cancelPendingRequests.
     */
    private void requestClassification(String url) {

        if (!IsChangeComm && (extras == null || extras.getSerializable("bundleClassification") == null)) {
            progressBar.setVisibility(View.GONE);
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(AppUtils.getTextAsCharSequence(context, "Loading.Please wait..."));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressText.setText(VVPollApp.getInstance().translate("Loading.Please wait..."));
            AppUtils.applyNativeFace(context,progressText);
        }

        new ServerRequest(context, url)
                .sendRequest("Request Communities Classification", Request.Priority.HIGH, 0L, false);
    }

    /**
     * Hides whichever progress UI requestClassification showed, then parses the response, builds
     * the list, starts the dropdown fetch, and applies any pending referrer path.
     */
    private void onClassificationResponse(String data) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
        }
        try {
            Gson gson = new Gson();

            // Malformed JSON, or a response missing these fields, ends in the catch below, which
            // logs it and shows the generic error dialog.
            rootObject = gson.fromJson(data, RootObject.class);
            classifications = rootObject.Classification;
            DefaultAPIUrl = rootObject.DefaultAPIUrl;
            ContactUs = rootObject.ContactUs;

            //Adding the UI Item in recyclerView
            Classification suggestNewCommItem = new Classification();
            suggestNewCommItem.BasePath = "CommSuggestionActivity";
            suggestNewCommItem.Name = VVPollApp.getInstance().translate("Suggest New Community");
            suggestNewCommItem.NativeName = VVPollApp.getInstance().translate("Suggest New Community");

            // The suggestion entry is appended after the server data so it is always the last row.
            // Its BasePath value is the marker that onCommunityClick checks.
            collectLeafCommunities(rootObject.Classification);
            // classifications is the same list object as rootObject.Classification, so leaves are
            // collected before this add to keep the suggestion row out of the walk. The row is
            // added to allCommunities separately so that search results also end with it.
            classifications.add(suggestNewCommItem);
            adapter = new ClassificationAdapter(context, classifications,allCommunities);
            recyclerView.setAdapter(adapter);

            allCommunities.add(suggestNewCommItem);

            // Started only after a successful parse; it skips the request when a cached file
            // already exists.
            requestDropdownValuesIfNeeded();

            // The referrer path is used once and then cleared, so returning to this page does not
            // repeat the navigation.
            if (VVPollApp.getInstance().getReferrerPath().length() != 0) {
                String ReferrerPath = VVPollApp.getInstance().getReferrerPath();
                selectCommunityByPath(rootObject.Classification, ReferrerPath);
                VVPollApp.getInstance().setReferrerPath("");
                // Open a nested page when the referrer path selected a sub-classification
                if (!classifications.isEmpty() && !classifications.get(0).Name.equalsIgnoreCase(rootObject.Classification.get(0).Name)) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bundleClassification", (Serializable) classifications);
                    bundle.putSerializable("bundleAllComms", (Serializable) allCommunities);
                    bundle.putBoolean("IsChangeComm", IsChangeComm);
                    bundle.putString("DefaultAPIUrl", DefaultAPIUrl);
                    bundle.putString("ContactUs", ContactUs);
                    bundle.putString("Title", pageTitle);
                    // Direction 0 is passed here, unlike the 1 used for a user tap in
                    // onCommunityClick.
                    AppUtils.launchCommClassification(context, bundle, 0);
                }
            }
        } catch (Exception e) {
            // Any parse or navigation failure in the block above lands here, with dialog id 19
            // being the same one used for generic network errors.
            AppUtils.logError(context, "Classification Config read error :", e);
            AppUtils.showActionDialog(context, "Error", context.getResources().getString(R.string.err_msg), context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 19, false);
        }
    }

    /**
     * Each response is saved under a file named by the current time in milliseconds in the
     * "DDValues" folder; requestDropdownValuesIfNeeded only checks whether any file exists there.
     */
    private void saveDropdownValues(String data) {
        AppUtils.saveFileToInternalStorage(context, String.valueOf(System.currentTimeMillis()), "DDValues", data, (Bitmap) null);
    }

    /**
     * The root page for a first-time user has no up arrow; nested pages and community changes show
     * a back icon that goes through onBackPressed so the exit transition runs.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (!IsChangeComm && (extras == null || extras.getSerializable("bundleClassification") == null)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationIcon(R.drawable.btn_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    private void requestDropdownValuesIfNeeded() {
        // True when the "DDValues" folder already has any file.
        boolean isFileCached = (AppUtils.getFirstFileName(context, "DDValues").length() == 0) ? false : true;
        if (!isFileCached) {
            // Request the values only when they are not cached and the network is available
            if (AppUtils.isNetworkConnected()) {
                Map<String, String> Mapindex = new HashMap<>();
                // Sends the same RightNow parameter as the classification request.
                Mapindex.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
                new ServerRequest(context, ServerUrls.dropDownValuesUrl, Mapindex).sendRequest("MyComm Request dropdown values", Request.Priority.HIGH, 0L, false);
            }
        }
    }

    /**
     * For a leaf, the suggestion marker opens the suggestion form, the current community (matched
     * by name, ignoring case) is ignored, and any other community goes to joinCommunity. For a
     * branch, a nested page is opened with the branch's children, the flattened list and the
     * shared settings.
     */
    @Override
    public void onCommunityClick(List<Classification> subclassifications, int position) {

        if (subclassifications.get(position).More.isEmpty()) {
            if (subclassifications.get(position).BasePath.equals("CommSuggestionActivity")) {
                openSuggestNewCommunity();
            }
            else if (!subclassifications.get(position).Name.equalsIgnoreCase(VVPollApp.getCommName()))
                joinCommunity(subclassifications.get(position));
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("bundleClassification", (Serializable) subclassifications.get(position).More);
            bundle.putSerializable("bundleAllComms", (Serializable) allCommunities);
            bundle.putBoolean("IsChangeComm", IsChangeComm);
            bundle.putString("DefaultAPIUrl", DefaultAPIUrl);
            bundle.putString("ContactUs", ContactUs);
            bundle.putString("Title", (!(VVPollApp.getInstance().getLanguage().equals("ENG")) && ((subclassifications.get(position).NativeName.length() != 0))) ?
                    subclassifications.get(position).NativeName : subclassifications.get(position).Name);
            AppUtils.launchCommClassification(context, bundle, 1);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // The adapter is only set once data is available, so typing before the response arrives
        // does nothing.
        if (recyclerView.getAdapter() != null)
            ((ClassificationAdapter) recyclerView.getAdapter()).filter(s);
        return true;
    }

    public void openSuggestNewCommunity() {
        AppUtils.startCommSuggestionActivity(context, DefaultAPIUrl, ContactUs);
    }

    /**
     * Cancels both requests by their tags; a failure is only logged, so onDestroy always
     * continues.
     */
    public void cancelPendingRequests() {
        try {
            VVPollApp.getInstance().cancelRequests((Object) "Request Communities Classification");
            VVPollApp.getInstance().cancelRequests((Object) "MyComm Request dropdown values");
        } catch (Exception e) {
            AppUtils.logError(context, "MyCommunityActivity cancelPendingRequests error:", e);
        }
    }

    @Override
    public void networkReqErrorListener(String tag, int errorType) {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
        }

        String title, message, positiveButton, negativeButton;
        int dialogId;
        boolean cancelability;
        // The error code is mapped to its type: 1 (no connection, retry dialog 12) or 18 (any
        // other error, generic error dialog 19).
        switch (NetworkErrors.getErrorType(errorType)) {
            case 1:
                title = context.getResources().getString(R.string.no_internet);
                message = context.getResources().getString(R.string.check_internet);
                positiveButton = "Try Again";
                negativeButton = "Connect";
                dialogId = 12;
                cancelability = true;
                break;
            case 18:
                title = "Error";
                message = context.getResources().getString(R.string.err_msg);
                positiveButton = context.getResources().getString(R.string.ok);
                negativeButton = context.getResources().getString(R.string.Cancel);
                dialogId = 19;
                cancelability = false;
                break;
            // Error types other than these two are ignored: the progress UI is hidden but no
            // dialog is shown.
            default:
                return;
        }

        AppUtils.showActionDialog(context, title, message, positiveButton, negativeButton, dialogId, cancelability);
    }

    @Override
    public void networkReqSuccessListener(String url, String requestName, String response) {
        if ("Request Communities Classification".equals(requestName)) {
            onClassificationResponse(response);
        } else if ("MyComm Request dropdown values".equals(requestName)) {
            saveDropdownValues(response);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Direction 2 is used for backward navigation, after 1 is used for forward launches.
        AppUtils.overrideTransition(context, 2);
    }

    /**
     * Used from the layout; it runs the back transition and then finishes the activity.
     */
    public void onClickBack(View view) {
        onBackPressed();
        finish();
    }

  @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_classification);
        context = this;
        extras = getIntent().getExtras();
        if (extras != null) {
            IsChangeComm = extras.getBoolean("IsChangeComm");
        }
        setupToolbar();
        progressBar = findViewById(R.id.progressBar);
        AppUtils.tintProgressBar(context, progressBar);
        progressText = findViewById(R.id.progressText);
        progressBar.setVisibility(View.GONE);

        // A non-empty index path means a community is already set up, so unless the user asked to
        // change community, this screen is skipped and the inbox opens instead.
        if ((ConfigManager.shared().getIndexPath().length() != 0) && (extras == null || !extras.getBoolean("IsChangeComm"))) {
            AppUtils.startInboxActivity(context, 1);
            return;
        }
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new CommunityItemAnimator());

        //Hide keyboard on recyclerview scroll
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Hides the soft keyboard opened by the search field whenever the list scroll
                // state changes while it has rows.
                if (recyclerView.getChildCount() > 0) {
                    // Hide your keypad from here
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(toolbar.getWindowToken(), 0);
                }
            }
        });
        // Nested page: the rows, flattened list and settings come from the bundle, so no network
        // request is made.
        if (extras != null && extras.getSerializable("bundleClassification") != null) {
            pageTitle = extras.getString("Title");
            classifications = (List<Classification>) extras.getSerializable("bundleClassification");
            allCommunities = (List<Classification>) extras.getSerializable("bundleAllComms");
            if (!(VVPollApp.getInstance().getLanguage().equals("ENG"))) {
                // Sorted before the suggestion row is added so that the row stays last; English
                // pages keep the server's order.
                Collections.sort(classifications, new NativeNameComparator());
            }
            DefaultAPIUrl = extras.getString("DefaultAPIUrl");
            ContactUs = extras.getString("ContactUs");

            //Adding the UI Item in recyclerView
            Classification suggestNewCommItem = new Classification();
            suggestNewCommItem.BasePath = "CommSuggestionActivity";
            suggestNewCommItem.Name = VVPollApp.getInstance().translate("Suggest New Community");
            suggestNewCommItem.NativeName = VVPollApp.getInstance().translate("Suggest New Community");

            classifications.add(suggestNewCommItem);

            adapter = new ClassificationAdapter(context, classifications,allCommunities);
            recyclerView.setAdapter(adapter);
        } else {
            // Root page: the title is the translated app name, and the data is fetched from the
            // server.
            pageTitle = VVPollApp.getInstance().translate(context.getResources().getString(R.string.app_name));

            Map<String, String> params = new HashMap<>();
            params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
            String url = ServerUrls.classificationUrl + "?" + AppUtils.buildQueryString(params);
            requestClassification(url);
        }
        // Set App title
        setToolbarTitle(pageTitle);
    }

    /**
     * Orders by NativeName using String.compareTo, which is case-sensitive and by character code;
     * a null NativeName would throw.
     */
    public class NativeNameComparator implements java.util.Comparator<Classification> {
        @Override
        public int compare(Classification left, Classification right) {
            return left.NativeName.compareTo(right.NativeName);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.comm_classification_menu, menu);

        // Wires the search action view, when present, to the system searchable config and to this
        // activity's query listener.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);

        // Associate searchable configuration with the SearchView
        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(this);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity goes away so that it does not outlive its
        // window.
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
        }
        // Cancels both tagged requests so that no callbacks arrive after destruction.
        cancelPendingRequests();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
