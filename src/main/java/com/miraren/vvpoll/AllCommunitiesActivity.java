/*
 * Shows a web page whose address and title arrive in the launching intent, along with a
 * title-dependent menu, an offline error panel and an optional banner ad. onCreate wires up the
 * web view, checks a drawer item for some titles and decides whether to build the ad. Page-load
 * callbacks and the error panel's two buttons switch the screen between the spinner, the page and
 * the error panel. Back walks the web view's history before it leaves the activity. The ad view's
 * pause, resume and destroy follow the activity's own lifecycle.
 */
package com.miraren.vvpoll;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.miraren.kdovp.models.CTAds;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.widget.ActivityCallback;
import com.miraren.kdovp.widget.MessageWebView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

public class AllCommunitiesActivity extends CTDrawerActivity implements View.OnClickListener, MessageWebView.OnPageLoadListener, ActivityCallback {
    /**
     * Created only in loadProfileHeader and left null when the ad checks in onCreate fail, which
     * is why the lifecycle methods test it first.
     */
    private AdView adView;
    LinearLayout adContainer;
    /**
     * Filled in onCreate from the database entry for "Smart Banner"; loadProfileHeader reads its
     * AdID and OtherPosition.
     */
    private CTAds adConfig = null;
    /**
     * Extras of the launching intent; the title and siteUrl keys drive the page, the drawer
     * selection and the menu.
     */
    Bundle intentExtras;
    Context context;
    private TextView toolbarTitle;
    /**
     * Assigned in onCreate only when the intent carries extras.
     */
    protected MessageWebView webView;
    private RelativeLayout errorLayout;
    private ProgressBar progressBar;
    /**
     * Shown as the badge number in onCreateOptionsMenu; nothing here changes it from 0.
     */
    int shortListCount = 0;

    private void showMenuItem(Menu menu, int item) {
        menu.findItem(item).setVisible(true);
    }

    private void hideMenuItem(Menu menu, int item) {
        menu.findItem(item).setVisible(false);
    }

    /**
     * Runs from Try Again and acts only while a network is connected: it swaps the error panel (8,
     * gone) for the web view (0, visible) and reloads the current URL. Offline, the tap does
     * nothing.
     */
    private void createProfileImageListener() {
        if (AppUtils.isNetworkConnected()) {
            this.webView.setVisibility(View.VISIBLE);
            this.errorLayout.setVisibility(View.GONE);
            this.webView.loadUrl(this.webView.getUrl());
        }
    }

    /**
     * Runs from Connect and opens the system Wi-Fi settings screen through its intent action.
     */
    private void createProfileErrorListener() {
        startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    }

    private void setNavigationListener() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.toolbarTitle = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.btn_back);
        // The toolbar's back icon goes through showLoginOrRegister, so it follows the same history
        // rule as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AllCommunitiesActivity.this.showLoginOrRegister();
            }
        });
        // Sets a starting hint; onCreate replaces it with the translated title when extras are
        // present.
        setSearchHint(VVPollApp.getInstance().translate("Profile"), true);
    }

    /**
     * Calls the page's AddMatrimony when key is exactly "Add" and RemoveMatrimony for any other
     * key, passing value as a quoted string. For example, key "Add" with value 42 builds
     * AddMatrimony("42"). API 19 and later use evaluateJavascript, which first appeared at that
     * level, and older versions load the same call as a javascript: URL.
     */
    @Override
    public void onActionCompleted(String key, long value) {
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                MessageWebView messageWebView = this.webView;
                StringBuilder sb = new StringBuilder();
                sb.append(key.equals("Add") ? "AddMatrimony(\"" + String.valueOf(value) : "RemoveMatrimony(\"" + String.valueOf(value));
                sb.append("\")");
                messageWebView.evaluateJavascript(sb.toString(), null);
            } else {
                MessageWebView messageWebView2 = this.webView;
                StringBuilder sb2 = new StringBuilder();
                sb2.append(key.equals("Add") ? "javascript:AddMatrimony(\"" + String.valueOf(value) : "javascript:RemoveMatrimony(\"" + String.valueOf(value));
                sb2.append("\")");
                messageWebView2.loadUrl(sb2.toString());
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPageLoadFinished() {
        this.progressBar.setVisibility(View.GONE);
    }

    /**
     * Replaces the page with the error panel, whose buttons retry or open the settings screen.
     */
    @Override
    public void onPageLoadFailed() {
        this.progressBar.setVisibility(View.GONE);
        this.webView.setVisibility(View.GONE);
        this.errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Called only from onCreate after every ad condition passes. The container starts gone and
     * becomes visible only in onAdLoaded, so a pending or failed request leaves no empty strip.
     */
    protected void loadProfileHeader() {
        this.adView = new AdView(this.context);
        this.adView.setAdSize(AdSize.SMART_BANNER);
        this.adView.setAdUnitId(this.adConfig.AdID);
        AdRequest adRequest = new AdRequest.Builder().build();
        // An OtherPosition of exactly "Top" uses the top container; any other value uses the
        // bottom one.
        this.adContainer = findViewById(this.adConfig.OtherPosition.equals("Top") ? R.id.ad_top_layout : R.id.ad_bottom_layout);
        this.adContainer.setVisibility(View.GONE);
        this.adContainer.addView(this.adView);
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AllCommunitiesActivity.this.adContainer.setVisibility(View.VISIBLE);
                AllCommunitiesActivity.this.adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Hiding the container again covers a failure that follows an earlier successful
                // load.
                AllCommunitiesActivity.this.adContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }
        });
        this.adView.loadAd(adRequest);
    }

    /**
     * Does nothing but delegate to onBackPressed; the toolbar's navigation icon uses it.
     */
    public void showLoginOrRegister() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // While the page has history, back steps one page and puts the web view back over the
        // error panel. Only when there is no history does the activity finish and pass 2 to
        // AppUtils.overrideTransition.
        if (this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            this.webView.setVisibility(View.VISIBLE);
            this.errorLayout.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
        AppUtils.overrideTransition(this.context, 2);
    }

    @Override
    public void onClick(View v) {
        // Shared handler for the error panel's two buttons; any other id is ignored.
        switch (v.getId()) {
            case R.id.btnConnect:
                createProfileErrorListener();
                return;
            case R.id.btnTryAgain:
                createProfileImageListener();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_all_communities);
        this.context = this;
        setNavigationListener();
        this.intentExtras = getIntent().getExtras();
        // Everything page-related depends on extras: the title becomes the hint and siteUrl is
        // loaded into the web view.
        if (this.intentExtras != null) {
            String title = this.intentExtras.getString("title");
            setSearchHint(VVPollApp.getInstance().translate(title), true);
            this.webView = findViewById(R.id.browser);
            // The page can reach WishWebInterface under the name "Android".
            this.webView.addJavascriptInterface(new WishWebInterface(this.context, this.webView), "Android");
            AppUtils.enableWebViewZoom(this.webView);
            // Registers this activity for onPageLoadFinished and onPageLoadFailed, which control
            // the spinner and the error panel.
            this.webView.setOnPageLoadListener(this);
            this.webView.loadUrl(this.intentExtras.getString("siteUrl"));
            // Case-insensitive title matches choose the drawer item to check. Three of them also
            // record a once-a-day tracking event, while Contact Us only checks its item.
            if ("Age Wise List".equalsIgnoreCase(title)) {
                setCheckedItem(3);
                AppUtils.trackDailyOnce(this.context, "Matrimony Open", true);
            } else if ("Organizations".equalsIgnoreCase(title)) {
                setCheckedItem(5);
                AppUtils.trackDailyOnce(this.context, "Organizations Open", true);
            } else if ("Contact Us".equalsIgnoreCase(title)) {
                setCheckedItem(22);
            } else if ("Jobs".equalsIgnoreCase(title)) {
                setCheckedItem(9);
                AppUtils.trackDailyOnce(this.context, "Job Open", true);
            }
            refreshProfile();
        }
        // The spinner starts visible and the error panel gone; the page-load callbacks flip them
        // later.
        this.progressBar = findViewById(R.id.progressBar);
        AppUtils.tintProgressBar(this.context, this.progressBar);
        this.progressBar.setVisibility(View.VISIBLE);
        this.errorLayout = findViewById(R.id.layoutError);
        this.errorLayout.setVisibility(View.GONE);
        TextView message = findViewById(R.id.progressText);
        // The error message and both button labels are translated and get the native font.
        message.setText(VVPollApp.getInstance().translate(getResources().getString(R.string.check_internet_settings)));
        AppUtils.applyNativeFace(this.context, message);
        Button tryAgian = findViewById(R.id.btnTryAgain);
        Button connect = findViewById(R.id.btnConnect);
        tryAgian.setText(VVPollApp.getInstance().translate("Try Again"));
        AppUtils.applyNativeFace(this.context, tryAgian);
        connect.setText(VVPollApp.getInstance().translate("Connect"));
        AppUtils.applyNativeFace(this.context, connect);
        tryAgian.setOnClickListener(this);
        connect.setOnClickListener(this);
        this.adConfig = DbManager.getInstance().getAdvtByType("Smart Banner");
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("AdPref", Context.MODE_PRIVATE);
        // Reads the stored IsAdFreeResponse from the private (mode 0) "AdPref" preferences.
        GetJSONResponseHelper.IsAdFreeResponse usp = (GetJSONResponseHelper.IsAdFreeResponse) new com.google.gson.Gson().fromJson(sharedPreferences.getString("IsAdFreeResponse", ""), GetJSONResponseHelper.IsAdFreeResponse.class);
        // The ad is skipped when there is no config, an empty AdID, a showAd other than 1, API 8
        // or lower, or a stored response whose ShowBannerAdvt is false. A missing response still
        // allows the ad. For example, AdID set, showAd 1, API 21 and no stored response leads to
        // loadProfileHeader.
        if (this.adConfig == null || this.adConfig.AdID.length() == 0 || this.adConfig.showAd != 1 || Build.VERSION.SDK_INT <= 8 || !(usp == null || usp.ShowBannerAdvt)) {
            return;
        }
        loadProfileHeader();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add item's title is "Update Profile" for Age Wise List and "Add " plus the title
        // otherwise, e.g. "Add Jobs". onPrepareOptionsMenu decides whether it shows.
        getMenuInflater().inflate(R.menu.all_comm_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.add);
        if (this.intentExtras != null) {
            String title = this.intentExtras.getString("title");
            if ("Age Wise List".equalsIgnoreCase(title)) {
                menuItem.setTitle("Update Profile");
            } else {
                menuItem.setTitle("Add " + title);
            }
        }
        MenuItem shortListItem = menu.findItem(R.id.cnt_shortList);
        androidx.core.view.MenuItemCompat.setActionView(shortListItem, R.layout.layout_badge_count);
        View menuLayout = androidx.core.view.MenuItemCompat.getActionView(shortListItem);
        // The count button is found inside the view obtained for shortListItem after
        // layout_badge_count is passed with it.
        Button shortListCountButton = menuLayout.findViewById(R.id.notif_count);
        shortListCountButton.setText(String.valueOf(this.shortListCount));
        // Tapping the count loads the shortlist into the same web view. The query carries the
        // community, client and profile ids, a time-slot key, the session token and the language,
        // plus ShortList=1 and Type=ShortList.
        shortListCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DbManager.getInstance();
                Profiles pm = Profiles.shared().getProfile();
                Map<String, String> params = new HashMap<>();
                params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
                params.put("ClientID", String.valueOf(pm.ClientID));
                params.put("ProfileID", String.valueOf(pm.ProfileID));
                params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
                params.put("LoginToken", VVPollApp.getInstance().getSessionManager().getToken());
                params.put("Lang", VVPollApp.getInstance().getLanguage());
                params.put("ShortList", "1");
                params.put("Type", "ShortList");
                AllCommunitiesActivity.this.webView.loadUrl(ServerUrls.matrimonyUrl + "?" + AppUtils.buildQueryString(params));
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before super.onDestroy; it is null when no ad was built.
        if (this.adView != null) {
            this.adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add item is handled here, and these title matches are case-sensitive, unlike
        // those in onCreate. Every other item goes to super.
        switch (item.getItemId()) {
            case R.id.add:
                if ("Business".equals(this.intentExtras.getString("title"))) {
                    // Business and Age Wise List both show an action dialog that points the user
                    // to their profile, passing 23 and true to AppUtils.showActionDialog.
                    AppUtils.showActionDialog(this.context, "Business", "To add your business details please fill occupation section in your profile.", "Add", this.context.getResources().getString(R.string.Cancel), 23, true);
                } else if ("Age Wise List".equals(this.intentExtras.getString("title"))) {
                    AppUtils.showActionDialog(this.context, "Age Wise List", "To Add/Remove your name from Matrimony, update your profile.", "Add", this.context.getResources().getString(R.string.Cancel), 23, true);
                } else if ("Organizations".equals(this.intentExtras.getString("title"))) {
                    DialogHelper dh = new DialogHelper(this.context);
                    // All three callbacks are empty, so every button just closes the dialog.
                    dh.setListener(new DialogHelper.DialogCallback() {
                        @Override
                        public void onPrimaryAction() {
                        }

                        @Override
                        public void onDismiss() {
                        }

                        @Override
                        public void onSecondaryAction() {
                        }
                    });
                    // Lets links in the message text be tapped.
                    dh.setAutoLinkEnabled(true);
                    dh.showErrorDialog("Organizations", "To add details of your organization, send us email at info@mail.example", this.context.getResources().getString(R.string.ok), "Cancel", false);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        if (this.adView != null) {
            // The ad pauses before super.onPause and resumes after super.onResume, mirroring the
            // lifecycle order.
            this.adView.pause();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The add item shows only for Business and Organizations. Age Wise List gets its title in
        // onCreateOptionsMenu but stays hidden here.
        if (this.intentExtras != null && ("Business".equals(this.intentExtras.getString("title")) || "Organizations".equals(this.intentExtras.getString("title")))) {
            showMenuItem(menu, R.id.add);
        } else {
            hideMenuItem(menu, R.id.add);
        }
        // The shortlist badge is hidden every time the menu is prepared.
        hideMenuItem(menu, R.id.cnt_shortList);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
    }
}
