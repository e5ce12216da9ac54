/*
 * Shows the launch screen and, when a cached splash ad is available, an ad dialog before moving on
 * to the home screen. onCreate first checks app-link and deferred app-link data for a utm_source
 * value and records it as a campaign. It then walks the stored SplashAds JSON array for the first
 * entry whose image loads from internal storage. If one is found, SplashAdDialog shows it and
 * schedules hideRunnable; otherwise the plain branded screen stays up for one second. The timer,
 * back/cancel and skip paths all end in dismissSplash, which opens the home screen, while a tap on
 * the ad image leads to the ad's link or message instead.
 */
package com.miraren.vvpoll;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.inbox.MessageActivity;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.kdovp.view.CustomTabsLauncher;
import com.facebook.applinks.AppLinkData;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity implements NetworkCallback {
    /**
     * Shared by the no-ad path and the dialog; each place that posts hideRunnable removes any
     * earlier post first, so at most one pending dismissal is queued.
     */
    final Handler handler = new Handler();
    final Runnable hideRunnable = new Runnable() {
        public void run() {
            dismissSplash();
        }
    };
    Context context;
    Bundle adExtras;
    Toolbar toolbar;
    TextView toolbarTitle;
    TextView ctText, appNameText;
    Button skipAdButton;
    /**
     * Read from SplashPref in onCreate; when true the dialog keeps its 30-second auto-close
     * instead of switching to the configured splash interval.
     */
    boolean defaultClose = false;
    /**
     * Set only after a bitmap loaded and the dialog was shown; it decides which screen variant
     * onCreate finishes with.
     */
    boolean splashAdShown = false;
    /**
     * Non-null while an ad dialog exists; dismissSplash, onDestroy and the image click handler
     * each check isShowing before dismissing and then null it.
     */
    private SplashAdDialog adDialog = null;

    /**
     * Uses CustomTabsLauncher's for-result launch, so control can come back through
     * onActivityResult while this activity stays open.
     */
    private void showMessage(Context context2, String url) {
        new CustomTabsLauncher(context2).launchCustomTabsForResult(url);
    }

    /**
     * Records a campaign only when the link has utm_source and no campaign is stored yet (the
     * stored pair's first part is empty), so the first attributed source is kept. The pair's
     * second part is a fresh id from AppUtils.generateRandomId(0). Any exception here is
     * swallowed, so attribution never stops the splash.
     */
    private void handleUtmSource(Uri deepLink) {
        try {
            if (deepLink.getQueryParameter("utm_source") != null) {
                StringPair campaign = new StringPair();
                campaign.first = deepLink.getQueryParameter("utm_source");
                campaign.second = String.valueOf(AppUtils.generateRandomId(0));
                if (VVPollApp.getCTCampaign().first.length() == 0)
                    recordCampaign(campaign);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the campaign locally before posting it, then sends one POST with retry count 0
     * carrying campaign, tracking and device ids, plus ClientID only when a profile exists. The
     * network callbacks in this class do nothing with the reply.
     */
    private void recordCampaign(StringPair campaign) {
        VVPollApp.setCTCampaign(campaign);
        Map<String, String> params = new HashMap<>();
        params.put("Function", "RecordCampaign");
        params.put("CampaignID", campaign.first);
        params.put("TrackingID", campaign.second);
        params.put("DeviceID", AppUtils.getDeviceId2(VVPollApp.getInstance().getApplicationContext()));
        Profiles profile = Profiles.shared().getProfile();
        if (profile != null) {
            params.put("ClientID", String.valueOf(profile.ClientID));
        }
        ServerRequest request = new ServerRequest(context, Request.Method.POST,
                "https://www.server.example/CTM/NewAPI.aspx", params);
        request.setRetryCount(0);
        request.sendRequest("Request RecordCampaign on Install Referrer", Request.Priority.HIGH, 0L, false);
    }

    /**
     * Opens MessageActivity for the ad's own ID as message type 5 at position 0, clearing
     * activities above it; if the JSON has no ID the launch is skipped.
     */
    private void openMessage(JSONObject sponsoredMsgs) {
        try {
            Intent intent = new Intent(this, MessageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.miraren.EXTRA_MESSAGE_ID_KEY", sponsoredMsgs.getString("ID"));
            intent.putExtra("com.miraren.EXTRA_MESSAGE_TYPE", 5);
            intent.putExtra("com.miraren.EXTRA_MESSAGE_POSITION", 0);
            intent.putExtra("RedirectedActivity", context.getClass().getSimpleName());
            startActivity(intent);
            AppUtils.overrideTransition(context, 1);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Hides the home/up button and the default title, and shows the app name in the custom title
     * view instead.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle.setText(context.getResources().getString(R.string.app_name));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        context = this;
        setupToolbar();
        ctText = findViewById(R.id.txtCT);
        appNameText = findViewById(R.id.txtAppName);
        appNameText.setText("Vastipatrak");

        // Runs before the ad is picked; the deferred fetch reports through a callback and only
        // records attribution, so it does not hold up the splash.
        handleAppLinks();

        SharedPreferences spref = context.getSharedPreferences("SplashPref", Context.MODE_PRIVATE);
        String splashAds = spref.getString("SplashAds", "");
        defaultClose = spref.getBoolean("DefaultClose", false);
        SharedPreferences pref = context.getSharedPreferences("AdPref", Context.MODE_PRIVATE);
        String isAdFreeResponseJson = pref.getString("IsAdFreeResponse", "");
        GetJSONResponseHelper.IsAdFreeResponse isAdFreeResponse = new Gson().fromJson(isAdFreeResponseJson, GetJSONResponseHelper.IsAdFreeResponse.class);
        try {
            // An empty SplashAds string, or a stored ad-free response with ShowMiraRenAdvt
            // false, skips ads entirely. A missing response (null after parsing "") still allows
            // ads.
            if (splashAds.length() != 0 && (isAdFreeResponse == null || isAdFreeResponse.ShowMiraRenAdvt)) {
                JSONArray splashArray = new JSONArray(splashAds);
                // Entries are tried in order, and the first whose ID names an image file in
                // DDSplashImgs is shown; e.g. for [A without a file, B with a file], B is shown
                // and the loop stops.
                for (int i = 0; i < splashArray.length(); i++) {
                    JSONObject adJson = splashArray.getJSONObject(i);
                    Bitmap splashBitmap = AppUtils.loadBitmapFromInternalStorage(context, adJson.getString("ID"), "DDSplashImgs", (BitmapFactory.Options) null);
                    if (splashBitmap != null) {
                        // Passes the chosen index and the SplashAds key to
                        // AppUtils.rotateAdsArrayInPrefs before showing, so the stored array is
                        // updated each time an ad is displayed.
                        AppUtils.rotateAdsArrayInPrefs(context, splashArray, i, spref, "SplashAds");
                        adExtras = new Bundle();
                        adExtras.putString("LinkURL", adJson.getString("LinkURL"));
                        adExtras.putString("fileName", adJson.getString("ID"));
                        adExtras.putBoolean("DefaultClose", defaultClose);
                        adDialog = new SplashAdDialog(this, splashBitmap, adJson);
                        adDialog.show();
                        splashAdShown = true;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            AppUtils.logError(context, "show splash JSON error :", e);
        } catch (Exception e1) {
            AppUtils.logError(context, "show splash error :", e1);
        }
        // Without an ad, the app name and text are revealed on the primary-colour background, and
        // dismissSplash runs after 1000 ms.
        if (!splashAdShown) {
            ctText.setVisibility(View.VISIBLE);
            appNameText.setVisibility(View.VISIBLE);
            toolbar.getRootView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, 1000L);
        } else {
            // With an ad, only the toolbar is revealed behind the dialog; the dialog has already
            // scheduled the dismissal.
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Goes to InboxActivity once getSelectLang is true, otherwise to SelectLangActivity. CLEAR_TOP
     * with SINGLE_TOP reuses an existing instance, and finish removes the splash from the back
     * stack.
     */
    private void openHomeScreen() {
        Class<?> cls = SelectLangActivity.class;
        if (VVPollApp.getSelectLang())
            cls = InboxActivity.class;
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        AppUtils.overrideTransition(context, 1);
        finish();
    }

    private void handleAppLinks() {
        try {
            // Below API 15 no app-link data is read at all.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                return;
            }
            // The App Links bundle's target_url carries the query that handleUtmSource reads.
            Bundle appLinkData = getIntent().getBundleExtra("al_applink_data");
            if (appLinkData != null) {
                Uri targetUrl = Uri.parse(appLinkData.getString("target_url"));
                handleUtmSource(targetUrl);
            }
            // Deferred data covers installs that began from a link. The callback can arrive later
            // than the direct link, and the stored-campaign check in handleUtmSource keeps a
            // second source from overwriting the first.
            AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    if (appLinkData != null) {
                        handleUtmSource(appLinkData.getTargetUri());
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending dismissal so the home screen cannot be started after destruction, and
        // closes a still-visible dialog so its window does not outlive the activity.
        handler.removeCallbacks(hideRunnable);
        if (adDialog != null && adDialog.isShowing()) {
            adDialog.dismiss();
            adDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Shared exit for the timer, back/cancel and the skip button. It dismisses and releases the
     * dialog if present, cancels the timer, then opens the home screen in every case.
     */
    public void dismissSplash() {
        if (adDialog != null) {
            if (adDialog.isShowing()) {
                adDialog.dismiss();
            }
            handler.removeCallbacks(hideRunnable);
            adDialog = null;
        }
        openHomeScreen();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 is handled: it starts the inbox with argument 0 and closes the
        // splash. Any other result leaves the activity as it is.
        if (requestCode == 100) {
            AppUtils.startInboxActivity(context, 0);
            finish();
        }
    }

    /**
     * Both callbacks are empty, so the campaign request from recordCampaign gets no follow-up
     * here.
     */
    @Override
    public void networkReqErrorListener(String tag, int errorCode) {
    }

    @Override
    public void networkReqSuccessListener(String url, String tag, String response) {
    }

    /**
     * Dialog that shows one splash ad, owns that ad's auto-dismiss timer and routes taps on the
     * image.
     */
    private class SplashAdDialog extends Dialog {
        private String linkUrl;

        public SplashAdDialog(Context context, Bitmap adBitmap, final JSONObject adJson) {
            super(context, R.style.TransparentProgressDialog);
            try {
                linkUrl = adJson.getString("LinkURL");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.gravity = Gravity.CENTER;
            getWindow().setAttributes(params);

            DisplayMetrics dm = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

            // The ad takes 90% of the screen width and keeps the bitmap's aspect ratio. On a 1080
            // px screen with a 600x800 bitmap, the width is 972 and the height is round(972 ×
            // 1.333) = 1296.
            params.width = Math.round(dm.widthPixels * 0.9f);
            float ratio = (float) adBitmap.getHeight() / adBitmap.getWidth();
            int adHeight = Math.round(params.width * ratio);
            params.height = adHeight;
            // Back press cancels the dialog, which leads into dismissSplash just as the timer
            // does.
            setCancelable(true);
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissSplash();
                }
            });
            // The inflated ad layout is added with the computed width and height.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(params.width, adHeight);
            RelativeLayout mediaLayout = (RelativeLayout) View.inflate(SplashScreen.this.context, R.layout.layout_msg_ad, null);
            ImageView adImg = mediaLayout.findViewById(R.id.imgAd);
            adImg.setImageBitmap(adBitmap);
            addContentView(mediaLayout, layoutParams);

            // skipAdButton is a field of the activity. The skip button is always made visible and
            // leaves at once through dismissSplash.
            skipAdButton = mediaLayout.findViewById(R.id.btnRemoveAd);
            skipAdButton.setVisibility(View.VISIBLE);
            skipAdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeCallbacks(hideRunnable);
                    dismissSplash();
                }
            });
            // The default auto-close is 30 s. When defaultClose is false it is replaced by
            // ConfigManager's splash interval, and only that post stays queued.
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, 30000L);
            if (!defaultClose) {
                handler.removeCallbacks(hideRunnable);
                handler.postDelayed(hideRunnable, ConfigManager.shared().getSplashInterval());
            }

            // Taps do nothing when LinkURL is empty. Otherwise the dialog and timer are torn down
            // first, so the timer cannot open the home screen over the link target. An ad report
            // is then sent with the entry's AnalyticsID, which optString turns into an empty
            // string when it is absent.
            adImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (linkUrl.length() != 0) {
                        if (adDialog != null) {
                            if (adDialog.isShowing()) {
                                adDialog.dismiss();
                            }
                            adDialog = null;
                        }
                        handler.removeCallbacks(hideRunnable);
                        AppUtils.sendAdReport(SplashScreen.this.context, adJson.optString("AnalyticsID"), "Splash");
                        // Links that isMirarenUrl rejects open in a custom tab. Links it accepts
                        // go to UrlCommandHandler first, and only when that reports them unhandled
                        // is the ad opened as a message, after which the splash finishes.
                        if (!AppUtils.isMirarenUrl(linkUrl)) {
                            showMessage(SplashScreen.this.context, linkUrl);
                            // The splash stays open for the tab's result (onActivityResult).
                            return;
                        } else {
                            UrlCommandHandler handler = new UrlCommandHandler(SplashScreen.this.context, linkUrl);
                            // When handleUrl returns true the splash is neither finished nor sent
                            // home.
                            if (handler.handleUrl()) return;
                            openMessage(adJson);
                        }
                        ((Activity) SplashScreen.this.context).finish();
                    }
                }
            });
        }

        @Override
        public void show() {
            super.show();
        }
    }
}
