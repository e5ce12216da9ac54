/*
 * Shows a surname directory as an expandable list built from drop-down values, which are
 * downloaded as JSON and cached in internal storage, with an optional banner ad. onCreate first
 * sends users who are not logged in, or whose registration is not approved, to login or
 * registration screens and finishes. It then loads the values: with no cache it fetches them; with
 * a cache and a connection a background task asks whether the server copy changed since the
 * cache's timestamp; offline it reads the cache. Each path ends in createProfileImageListener,
 * which fills the list or shows an error. pendingDropDownUrl tracks an unanswered request: onStop
 * cancels it and onRestart sends it again.
 */
package com.miraren.vvpoll;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.miraren.kdovp.models.CTAds;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.DDCommValues;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.network.MessageLoader;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.NetworkErrors;
import com.miraren.kdovp.network.ServerRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VPActivity extends CTDrawerActivity implements NetworkCallback {

    Context context;

    private ProgressBar progressBar;
    private TextView progressText;

    SurnameSelectAdapter adapter;
    ExpandableListView expandableList;
    List<String> surnames;
    /**
     * Maps every surname to the same one-element list holding an empty string, so each group has
     * exactly one child row.
     */
    HashMap<String, List<String>> groupedValues;
    /**
     * Parsed form of dropDownJson; its surname lists decide which groups appear and in what order.
     */
    DDCommValues dropDownValues;
    /**
     * Raw drop-down JSON from the network or the cache; an empty string marks a failed load and
     * leads to the error dialog.
     */
    private String dropDownJson;
    /**
     * URL of the drop-down request in flight. It is set when the request is sent, cleared by
     * either network callback, and resent by onRestart while it is still set.
     */
    private String pendingDropDownUrl;

    LinearLayout adContainer;
    private AdView adView;
    /**
     * Banner settings from DbManager; when this is null or fails the checks in onCreate, no AdView
     * is created.
     */
    private CTAds ads = null;

    /**
     * When online, shows a translated loading message and fetches the JSON; the reply arrives in
     * networkReqSuccessListener under the tag "Request dropdown values". Offline, it shows a
     * no-internet dialog (action code 1) and leaves the list unfilled.
     */
    private void resolveMarketCategory(String url) {
        if (AppUtils.isNetworkConnected()) {
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            String msg = VVPollApp.getInstance().translate("Loading.Please wait...");
            progressText.setText(msg);
            AppUtils.applyNativeFace(context, progressText);
            ServerRequest request = new ServerRequest(context, url);
            pendingDropDownUrl = url;
            request.sendRequest("Request dropdown values", Request.Priority.HIGH, 0L, false);
        } else {
            AppUtils.showActionDialog(context,
                    context.getResources().getString(R.string.no_internet),
                    context.getResources().getString(R.string.check_internet),
                    context.getResources().getString(R.string.ok),
                    context.getResources().getString(R.string.Cancel), 1, false);
        }
    }

    /**
     * The cache file is named with the current time in milliseconds. DropDownLoadTask later parses
     * that name with Long.valueOf as the time for its modified-since check, so the name must stay
     * numeric.
     */
    private void saveDropDownValues(String response) {
        AppUtils.saveFileToInternalStorage(context, String.valueOf(System.currentTimeMillis()), "DDCommValues", response, (Bitmap) null);
        dropDownJson = response;
        createProfileImageListener();
    }

    /**
     * Only a logged-in user whose registration status equals ServerUrls.approvedStatus stays here.
     * Otherwise it starts login when the user is not logged in, new registration when the request
     * id is 0, or startRegRequestActivity, and then finishes this activity. onCreate keeps running
     * after finish.
     */
    private void loadProfileHeader() {
        if (!VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            Bundle extras = new Bundle();
            extras.putString("RedirectedActivity", VPActivity.class.getSimpleName());
            AppUtils.startLoginActivity(context, 1, extras);
        } else {
            if (VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) {
                return;
            } else if (VVPollApp.getRegReqId() == 0) {
                AppUtils.startNewRegActivity(context, 1);
            } else {
                AppUtils.startRegRequestActivity(context, 1);
            }
        }
        finish();
    }

    /**
     * Builds the DropDownValues.json URL under the index path with RightNow from
     * AppUtils.getTimeSlotKey(1) and the community id. With no cached file it fetches; with a
     * cache and a connection it lets DropDownLoadTask compare against the server; with a cache and
     * no connection it reads the cache directly.
     */
    private void showLoginOrRegister() {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
        queryParams.put("CID", String.valueOf(ConfigManager.shared().getCommunityID()));
        String filename = AppUtils.getFirstFileName(context, "DDCommValues");
        if (filename.length() == 0) {
            String url = ConfigManager.shared().getIndexPath() + "DropDownValues.json?" + AppUtils.buildQueryString(queryParams);
            resolveMarketCategory(url);
        } else {
            if (AppUtils.isNetworkConnected()) {
                DropDownLoadTask mltask = new DropDownLoadTask();
                String url = ConfigManager.shared().getIndexPath() + "DropDownValues.json?" + AppUtils.buildQueryString(queryParams);
                mltask.execute(url, filename, "DDCommValues");
            } else {
                dropDownJson = AppUtils.readHtmlFile(context, filename, "DDCommValues");
                createProfileImageListener();
            }
        }
    }

    private void createProfileImageListener() {
        try {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            // An empty JSON means the load failed. The failure is tracked, the first cached file
            // is deleted so the next visit fetches again, and an error dialog whose primary action
            // goes back is shown.
            if (dropDownJson.length() == 0) {
                AppUtils.trackDDValuesFailed(context);
                String filename = AppUtils.getFirstFileName(context, "DDCommValues");
                AppUtils.deleteFile(context, filename, "DDCommValues");
                DialogHelper dialogHelper = new DialogHelper(context);
                dialogHelper.setListener(new DialogHelper.DialogCallback() {
                    @Override
                    public void onPrimaryAction() {
                        onBackPressed();
                    }

                    @Override
                    public void onSecondaryAction() {
                        //no-op
                    }

                    @Override
                    public void onDismiss() {

                    }
                });
                dialogHelper.showErrorDialog("Error",
                        context.getResources().getString(R.string.err_msg),
                        context.getResources().getString(R.string.ok),
                        context.getResources().getString(R.string.Cancel),
                        false);
            } else {
                Gson gson = new Gson();
                dropDownValues = gson.fromJson(dropDownJson, DDCommValues.class);
                surnames = new ArrayList<>();
                groupedValues = new HashMap<String, List<String>>();
                // Surnames come from SurnameTranslations when the language is not ENG and that
                // list is non-empty, otherwise from Surnames, and when both are empty from
                // ConfigManager.getLastNames().
                if (!VVPollApp.getInstance().getLanguage().equals("ENG") &&
                        (dropDownValues.SurnameTranslations != null &&
                                dropDownValues.SurnameTranslations.size() != 0)
                        ) {
                    surnames.addAll(dropDownValues.SurnameTranslations);
                } else if (dropDownValues.Surnames != null && dropDownValues.Surnames.size() != 0) {
                    surnames.addAll(dropDownValues.Surnames);
                } else {
                    surnames.addAll(ConfigManager.shared().getLastNames());
                }
                // The same list instance is shared by every group; it only provides the single
                // placeholder child.
                List<String> nothing = new ArrayList<String>();
                nothing.add("");
                for (int i = 0; i < surnames.size(); i++) {
                    groupedValues.put(surnames.get(i), nothing);
                }

                adapter = new SurnameSelectAdapter(this, dropDownValues, surnames, groupedValues);
                expandableList.setAdapter(adapter);
            }
        } catch (Exception e) {
            // Any failure, including a null dropDownJson or JSON that will not parse, resets
            // dropDownJson to "" and runs once more into the empty-JSON branch. When the JSON was
            // already empty there is no retry, which stops the recursion.
            AppUtils.logError(context, "VPActivity createProfileImageListener error:", e);
            if (dropDownJson == null || dropDownJson.length() != 0) {
                dropDownJson = "";
                createProfileImageListener();
            }
        }
    }

    /**
     * Creates a smart banner and places it in the top container when DirectoryPosition is "Top",
     * otherwise in the bottom one. The container stays hidden until onAdLoaded and is hidden again
     * if loading fails, so no blank area shows.
     */
    protected void initDrawer() {
        adView = new AdView(context);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(ads.AdID);
        String pos = ads.DirectoryPosition;
        if (pos.equals("Top")) {
            adContainer = findViewById(R.id.ad_top_layout);
        } else {
            adContainer = findViewById(R.id.ad_bottom_layout);
        }
        adContainer.setVisibility(View.GONE);
        adContainer.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                adContainer.setVisibility(View.VISIBLE);
                adView.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Cancels queued requests with the same tag resolveMarketCategory sends with.
     * pendingDropDownUrl is left set, so onRestart can send the request again.
     */
    public void hideKeyboard() {
        try {
            VVPollApp.getInstance().cancelRequests("Request dropdown values");
        } catch (Exception e) {
            AppUtils.logError(context, "VPActivity cancelPendingRequests error:", e);
        }
    }

    /**
     * Any failure clears the pending URL so onRestart does not retry. Error type 1 gives a
     * no-internet dialog with a Connect action (code 15); any other type gives a generic error
     * dialog (code 11).
     */
    @Override
    public void networkReqErrorListener(String tag, int status) {
        pendingDropDownUrl = null;
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        Integer statusObj = status;
        int netStat = NetworkErrors.getErrorType(statusObj);

        if (netStat == 1) {
            AppUtils.showActionDialog(context,
                    context.getResources().getString(R.string.no_internet),
                    context.getResources().getString(R.string.check_internet),
                    context.getResources().getString(R.string.ok), "Connect", 15, false);
        } else {
            AppUtils.showActionDialog(context,
                    "Error",
                    context.getResources().getString(R.string.err_msg),
                    context.getResources().getString(R.string.ok),
                    context.getResources().getString(R.string.Cancel), 11, false);
        }
    }

    @Override
    public void networkReqSuccessListener(String url, String forReq, String response) {
        // Only the drop-down tag is handled; its response is cached and then drawn as the list.
        if ("Request dropdown values".equals(forReq)) {
            pendingDropDownUrl = null;
            saveDropDownValues(response);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppUtils.overrideTransition(context, 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vp);
        this.context = this;
        setCheckedItem(2);
        // Placed first so a redirect is started right away; the rest of onCreate still runs even
        // when this finishes the activity.
        loadProfileHeader();
        setSearchHint(VVPollApp.getInstance().translate("Search Profiles"), true);

        progressBar = findViewById(R.id.progressBar);
        AppUtils.tintProgressBar(context, progressBar);
        progressText = findViewById(R.id.progressText);
        progressBar.setVisibility(View.GONE);

        expandableList = findViewById(R.id.lvExp);
        showLoginOrRegister();

        // ACTION PERFORMED ON CLICKING ANY GROUP
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                return false;
            }
        });

        // ACTION PERFORMED ON EXPANDING GROUP PORTION
        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

                /*Current GroupPosition is being compared with the Group Id derived from Adapter which is assigned
                    * to groupPosition in adapter*/
                if (groupPosition != adapter.groupId) {
                    // Collapsing the group opened before keeps at most one group expanded at a
                    // time.
                    expandableList.collapseGroup(adapter.groupId);
                }

                /*groupPosition being stored as the adapter's Group Id*/
                adapter.groupId = groupPosition;
            }
        });

        expandableList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });

        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                return false;
            }
        });
        // The banner appears only when the stored ad has a non-empty AdID, showAd is 1, the API
        // level is above 8, and the stored ad-free response is missing (Gson gives null for "") or
        // allows banners.
        ads = DbManager.getInstance().getAdvtByType("Smart Banner");
        int apiLevel = Build.VERSION.SDK_INT;
        SharedPreferences pref = context.getSharedPreferences("AdPref", Context.MODE_PRIVATE);
        String isAdFreeResponseJson = pref.getString("IsAdFreeResponse", "");
        GetJSONResponseHelper.IsAdFreeResponse isAdFreeResponse = new Gson().fromJson(isAdFreeResponseJson, GetJSONResponseHelper.IsAdFreeResponse.class);
        if (ads != null) {
            if (ads.AdID.length() != 0 && ads.showAd == 1 && apiLevel > 8 && (isAdFreeResponse == null || isAdFreeResponse.ShowBannerAdvt)) {
                initDrawer();
            }
        }
        AppUtils.trackDailyOnce(context, "Directory Open", true);
    }

    @Override
    public void onDestroy() {
        // Releases the banner and cancels any drop-down request before the activity is torn down.
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        if (adView != null) {
            adView.destroy();
        }
        hideKeyboard();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The banner is paused here and resumed in onResume, following the activity lifecycle.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // The drawer menu and profile are refreshed on every resume.
        refreshMenu(R.layout.activity_vp);
        refreshProfile();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the in-flight request while the screen is hidden; pendingDropDownUrl keeps the
        // URL for onRestart.
        hideKeyboard();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resends only a request that got neither a success nor an error callback.
        if (pendingDropDownUrl != null) {
            resolveMarketCategory(pendingDropDownUrl);
        }
    }

    /**
     * Background check for whether the cached drop-down values are stale. Params are the request
     * URL, the cached file name (a millisecond timestamp) and the cache folder. It returns true
     * only when online and MessageLoader reports the remote file modified since that time.
     */
    private class DropDownLoadTask extends AsyncTask<String, Void, Boolean> {
        String requestUrl, cachedJson, cacheKey;

        @Override
        protected Boolean doInBackground(String... params) {
            requestUrl = params[0];
            cachedJson = params[1];
            cacheKey = params[2];
            if (AppUtils.isNetworkConnected()) {
                MessageLoader mloader = new MessageLoader();
                return mloader.isRemoteModifiedSince(requestUrl, Long.valueOf(cachedJson));
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            String msg = VVPollApp.getInstance().translate("Loading.Please wait...");
            progressText.setText(msg);
            AppUtils.applyNativeFace(context, progressText);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Skips all UI work when the activity is finishing, e.g. after loadProfileHeader has
            // redirected the user.
            if (((Activity) context).isFinishing()) {
                return;
            }
            // A newer server copy deletes the old cache and fetches again; otherwise, whether
            // unchanged or offline during the check, the cached JSON is shown.
            if (success) {
                AppUtils.deleteFile(context, cachedJson, cacheKey);
                resolveMarketCategory(requestUrl);
            } else {
                // load from cache
                dropDownJson = AppUtils.readHtmlFile(context, cachedJson, cacheKey);
                createProfileImageListener();
            }
        }
    }
}
