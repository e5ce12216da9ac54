/*
 * Shows message HTML in a WebView, choosing between a cached Volley entry, a network fetch and a
 * plain URL load, and routes tapped links to native screens, outside browsers or back into the
 * view. showMessage and loadMessageContent fill the page, while the WebViewClient rewrites query
 * parameters on each navigation and serves cached CSS, scripts, fonts and images from the same
 * request cache. A splash ad dialog and a progress dialog share the handler and hideSplashTask;
 * dismissSplash, onPageFinished and the error paths close them and reset loading. scheduleMessages
 * spaces messages a minute apart on a static scheduler and hands each one back to the handler's
 * thread.
 */
package com.miraren.kdovp.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ZoomButtonsController;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.UrlCommandHandler;
import com.miraren.kdovp.inbox.MessageActivity;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Messages;
import com.miraren.kdovp.models.Profiles;
import com.miraren.vvpoll.profile.ViewRelationActivity;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageWebView extends WebView {

    /**
     * Shared by every instance; its single thread runs the queued tasks of all views one after
     * another.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Bound to the looper of the thread that constructs the view; every splash timer and every
     * scheduled message is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Posted as the splash auto-hide timer; callers remove it before reposting, so one copy at
     * most is pending.
     */
    private final Runnable hideSplashTask = new Runnable() {
        @Override
        public void run() {
            dismissSplash();
        }
    };
    /**
     * showProgressDialog and the splash code cast this to Activity to check isFinishing.
     */
    private Context context;
    /**
     * loadAdvt must be true for showSplashAd to do anything; it is set through setLoadAdvt.
     */
    private boolean loading, loadAdvt;
    /**
     * Null whenever no splash exists; showProgressDialog and onPageFinished test it to decide
     * whether the splash owns the screen.
     */
    private SplashAdDialog splashDialog = null;
    /**
     * Non-null only while a progress dialog exists; each dismissal path sets it back to null so
     * showProgressDialog can create a new one.
     */
    private ProgressDialog progressDialog = null;
    private Messages messages;
    private OnPageLoadListener pageListener;
    /**
     * pageTitle comes from WebView.getTitle in onPageFinished, so the getters map null to an empty
     * string.
     */
    private String currentUrl = "", pageTitle = "";

    public MessageWebView(Context context) {
        this(context, null);
    }

    public MessageWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    /**
     * The other constructors end here, so each instance runs the splash check and then the WebView
     * settings, in that order.
     */
    public MessageWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        showSplashAd();
        configureWebView();
    }

    private void loadHtml(String url, String html) {
        loadDataWithBaseURL("http://", html, "text/html", "UTF-8", url);
    }

    /**
     * Shows one stored splash ad at most, and only on the main thread inside a MessageActivity,
     * when the ad-free response allows it and enough time has passed since the profile's last ad.
     */
    private void showSplashAd() {

        try {

            if (!loadAdvt)
                return;

            // Dialogs need the main looper; on any other thread the method returns without showing
            // anything.
            if (Looper.myLooper() != Looper.getMainLooper())
                return;

            if (!(context instanceof MessageActivity))
                return;

            // Get saved setting from shared preference
            SharedPreferences prefSplash = context.getSharedPreferences("SplashPref", Context.MODE_PRIVATE);
            String splashAdString = prefSplash.getString("SplashAds", "");
            // Gson turns an empty stored string into null, which the check below treats as ads
            // allowed.
            String adFreeResponseString = context.getSharedPreferences("AdPref", Context.MODE_PRIVATE).getString("IsAdFreeResponse", "");
            GetJSONResponseHelper.IsAdFreeResponse adFreeResponse = new com.google.gson.Gson().fromJson(adFreeResponseString, GetJSONResponseHelper.IsAdFreeResponse.class);

            // Show a splash ad if ads are stored, none is showing and ads are not turned off
            if (splashAdString.length() != 0 && splashDialog == null && (adFreeResponse == null || adFreeResponse.ShowMiraRenAdvt)) {
                Profiles profile = Profiles.shared().getProfile();
                if (profile == null) {
                    return;
                }
                else if (AppUtils.secondsBetween(profile.LastAdvtDisplay, System.currentTimeMillis()) < ConfigManager.shared().getSplashGap()) {
                    return; // Display ads only after the configured gap
                }

                JSONArray splashAdJsonArray = new JSONArray(splashAdString);

                // Walks the stored ads in order and shows the first one whose image loads; entries
                // with no stored bitmap are skipped.
                for (int i = 0; i < splashAdJsonArray.length(); i++) {
                    JSONObject splashAdJsonObj = splashAdJsonArray.getJSONObject(i);
                    // The image is read from internal storage under the entry's ID; a null result
                    // means that ad has no saved image.
                    Bitmap adImage = AppUtils.loadBitmapFromInternalStorage(context, splashAdJsonObj.getString("ID"), "DDSplashImgs", (BitmapFactory.Options) null);

                    if (adImage != null) {
                        // Rotate ads
                        AppUtils.rotateAdsArrayInPrefs(context, splashAdJsonArray, i, prefSplash, "SplashAds");
                        // Show splash Ad
                        splashDialog = new SplashAdDialog(context, adImage, splashAdJsonObj.getString("LinkURL"), prefSplash.getBoolean("DefaultClose", false));
                        // No dialog is shown on the window of an activity that is already
                        // finishing.
                        if (!((Activity) context).isFinishing())
                            splashDialog.show();
                        // Update profile last splash ad displayed
                        profile.LastAdvtDisplay = System.currentTimeMillis();
                        // Persists the display time so the gap check also holds for later views.
                        Profiles.shared().UpdateProfile(profile);
                        // One ad per call at most.
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // Stored JSON that fails to parse is logged and no splash shows; the constructor still
            // goes on to configure the view.
            AppUtils.logError(context, "MessageWebView show splash JSON error :", e);
        } catch (Exception e) {
            AppUtils.logError(context, "MessageWebView show splash error :", e);
        }
    }

    /**
     * Creates a progress dialog only when no splash and no other progress dialog exists and the
     * call is on the main thread; the show broadcast sent here with true is answered by
     * dismissSplash with false.
     */
    private void showProgressDialog() {
        if (splashDialog == null && progressDialog == null && Looper.myLooper() == Looper.getMainLooper()) {
            AppUtils.sendSplashBroadcast(true, "com.miraren.ShowAdmobAction");
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage(AppUtils.getTextAsCharSequence(context, "Loading.Please wait..."));
            // It cannot be cancelled, so it closes only through hideProgressDialog, a progress of
            // 50 or more, or dismissSplash.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            if (!((Activity) context).isFinishing())
                progressDialog.show();
        }
    }

    /**
     * Notifies onPageLoadFinished on every call, even when no dialog was showing; on the error
     * paths the listener gets onPageLoadFinished first and then onPageLoadFailed.
     */
    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (pageListener != null)
            pageListener.onPageLoadFinished();
    }

    /**
     * A null message is ignored; otherwise the message is remembered and its ContentFile is
     * loaded.
     */
    public void showMessage(Messages msg) {

        if (msg == null)
            return;

        messages = msg;
        loadMessageContent(msg, msg.ContentFile);
    }

    /**
     * Uses the request cache first; otherwise it fetches the content with a ServerRequest and
     * injects the response as HTML. URLs without /Site/ are used exactly as given.
     */
    public void loadMessageContent(final Messages message, String url) {

        if (url.contains("/Site/")) {
            Uri uri = Uri.parse(url);

            // Example: .../Site/a.aspx?x=1 gets &RightNow=<slot key> and .../Site/a.aspx gets
            // ?RightNow=<slot key>; a RightNow that is already present is kept.
            if (uri.getQueryParameter("RightNow") == null) {
                String separator = (uri.getEncodedQuery() != null) ? "&" : "?";
                url += separator + "RightNow=" + String.valueOf(AppUtils.getTimeSlotKey(ConfigManager.shared().getScheduleInterval()));
            }
        }

        // A cache hit renders at once, with no network request.
        Cache.Entry cacheEntry = AppUtils.getCacheEntryForMessage(message, url);
        if (cacheEntry != null) {
            loadHtml(url, new String(cacheEntry.data));
        } else {
            // Copies the rewritten url into a final variable for the error callback, because url
            // is reassigned above and an inner class cannot capture it.
            final String fallbackUrl = url;
            ServerRequest request = new ServerRequest(url, null, new NetworkCallback() {
                @Override
                public void networkReqSuccessListener(String requestUrl, String requestTag, String responseData) {
                    // For messages saved locally, the cached content file is copied into plfiles
                    // before the page is shown.
                    if (message.getSaveLocal()) {
                        AppUtils.copyCachedDataFile(true, message.ContentFile, "plfiles");
                    }

                    loadHtml(requestUrl, responseData);
                }

                @Override
                public void networkReqErrorListener(String requestTag, int errorCode) {
                    // Error code 1 ends the load as a failure; any other code falls back to
                    // letting the WebView load the URL itself.
                    if (errorCode == 1) {
                        handler.removeCallbacks(hideSplashTask);
                        hideProgressDialog();
                        loading = false;
                        if (pageListener != null) {
                            pageListener.onPageLoadFailed();
                        }
                    } else {
                        loadUrl(fallbackUrl);
                    }
                }
            }, false);
            // Volley does not cache this response; only getSaveLocal messages keep a copy, through
            // copyCachedDataFile.
            request.setShouldCache(false);
            // The tag is a fixed prefix plus the message ID, and IMMEDIATE priority places the
            // request ahead of lower-priority ones in the queue.
            request.sendRequest("Request Get Message" + message.getMessageId(), Request.Priority.IMMEDIATE, 0L, true);
        }
    }

    /**
     * Applies the same RightNow rewrite as loadMessageContent, then renders the Volley cache entry
     * for that exact URL or loads it normally; since the key includes RightNow, a new slot key
     * misses the entries stored under earlier ones.
     */
    public void loadCachedUrl(String url) {

        if (url.contains("/Site/")) {
            Uri uri = Uri.parse(url);

            if (uri.getQueryParameter("RightNow") == null) {
                String separator = (uri.getEncodedQuery() != null) ? "&" : "?";
                url += separator + "RightNow=" + String.valueOf(AppUtils.getTimeSlotKey(ConfigManager.shared().getScheduleInterval()));
            }
        }

        final String loadUrl = url;
        Cache.Entry entry = RequestManager.getInstance().getRequestQueue().getCache().get(loadUrl);
        if (entry != null) {
            loadDataWithBaseURL("http://", new String(entry.data), "text/html", "UTF-8", loadUrl);
        } else {
            loadUrl(loadUrl);
        }
    }

    /**
     * Each message is scheduled 60 seconds after the previous one. Index 0 runs at once, index 1
     * after 60 s and index 2 after 120 s. The executor is static and single-threaded, so tasks
     * from every instance are timed on that thread and then posted to the thread that created the view.
     */
    public void scheduleMessages(List<Messages> messages) {
        // A null list schedules nothing.
        if (messages == null)
            return;

        // If there is neither an external nor a default cache directory, no message is scheduled.
        if (AppUtils.getExternalCacheDirOrDefault(VVPollApp.getInstance().getApplicationContext()) == null) {
            return;
        }

        for (int i = 0; i < messages.size(); i++) {
            MessageLoadTask task = new MessageLoadTask(messages.get(i));
            // Delays count from this call, not from the end of the previous task, so a slow
            // showMessage does not push the later ones back.
            scheduler.schedule(task, 60 * i, TimeUnit.SECONDS);
        }

    }

    /**
     * Applies the WebView settings and installs the chrome client and view client, which hold the
     * rest of the page-load behaviour.
     */
    protected void configureWebView() {
        WebSettings webViewSettings = getSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            webViewSettings.setDomStorageEnabled(true);
        }

        webViewSettings.setBuiltInZoomControls(true);
        // File URLs may load, but from Jelly Bean on their scripts cannot read other files or
        // other origins.
        webViewSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webViewSettings.setAllowFileAccessFromFileURLs(false);
            webViewSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        webViewSettings.setJavaScriptEnabled(true);
        // Cached resources are used even when stale; the network is used only on a cache miss.
        webViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http content.
            this.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webViewSettings.setDisplayZoomControls(false);
        } else {
            // Before Honeycomb there is no setDisplayZoomControls, so the zoom controller is
            // fetched by reflection and its container hidden; any failure is only logged.
            try {
                java.lang.reflect.Method method = getClass().getMethod("getZoomButtonsController");
                ZoomButtonsController zb = (ZoomButtonsController) method.invoke(this, (Object[]) null);
                ViewGroup zoomMechanism = zb.getContainer();
                zoomMechanism.setVisibility(GONE);
            } catch (Exception e) {
                AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "Disable webview zoom error :", e);
            }
        }

        // Remote debugging of page content is turned on only for debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        setWebChromeClient(new ProgressChromeClient());
        setWebViewClient(new MessageWebViewClient());
    }

    /**
     * Closes the splash and the progress dialog, cancels the auto-hide timer, notifies the
     * listener through hideProgressDialog and sends the hide broadcast; exceptions are logged, so
     * timer and click callers never receive them.
     */
    public void dismissSplash() {
        try {
            handler.removeCallbacks(hideSplashTask);
            if (splashDialog != null) {
                if (splashDialog.isShowing())
                    splashDialog.dismiss();
                splashDialog = null;
            }
            hideProgressDialog();
            loading = false;
            AppUtils.sendSplashBroadcast(false, "com.miraren.ShowAdmobAction");

        } catch (Exception e) {
            AppUtils.logError(context, "Error Remove SplashAd in WebView:", e);
        }
    }

    public String getCurrentUrl() {
        return currentUrl == null ? "" : currentUrl;
    }

    public String getPageTitle() {
        return pageTitle == null ? "" : pageTitle;
    }

    /**
     * On each finger-down, onScrollChanged is called with equal old and new positions, so scroll
     * hooks run even when nothing moved.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int scrollY = getScrollY();
            int scrollX = getScrollX();
            onScrollChanged(scrollX, scrollY, scrollX, scrollY);
        }
        return super.onTouchEvent(event);
    }

    public void setLoadAdvt(boolean loadAdvt) {
        this.loadAdvt = loadAdvt;
    }

    public void setOnPageLoadListener(OnPageLoadListener listener) {
        this.pageListener = listener;
    }

    /**
     * onPageLoadFinished fires from hideProgressDialog; onPageLoadFailed fires after a WebView
     * error or a network error with code 1.
     */
    public interface OnPageLoadListener {
        void onPageLoadFinished();

        void onPageLoadFailed();
    }

    /**
     * Centered ad dialog; it closes on cancel, on the remove button, on its timer, or after a tap
     * opens the ad link.
     */
    @SuppressWarnings("deprecation")
    public class SplashAdDialog extends Dialog {

        private String splashLink;

        public SplashAdDialog(Context context, Bitmap adImage, String linkUrl, Boolean defaultClose) {
            super(context, R.style.TransparentProgressDialog);
            splashLink = linkUrl;

            WindowManager.LayoutParams wlmp = getWindow().getAttributes();
            wlmp.gravity = Gravity.CENTER;
            getWindow().setAttributes(wlmp);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            wlmp.width = Math.round(displaymetrics.widthPixels * 0.90f);
            // Example: a 1080 px wide screen gives a width of Math.round(972.0) = 972, and a
            // 600x300 image then gives a height of 972 * 0.5 = 486.
            wlmp.height = Math.round(wlmp.width * ((float) adImage.getHeight() / adImage.getWidth()));

            setCancelable(true);
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissSplash();
                }
            });

            RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(wlmp.width, wlmp.height);
            // Inflated with the outer view's context; the container is added with the computed
            // width and height.
            RelativeLayout adContainer = (RelativeLayout) View.inflate(MessageWebView.this.context, R.layout.layout_msg_ad, null);
            final ImageView ivSplashAd = adContainer.findViewById(R.id.imgAd);
            ivSplashAd.setImageBitmap(adImage);
            addContentView(adContainer, adLayoutParams);

            Button btnRemoveAd = adContainer.findViewById(R.id.btnRemoveAd);
            btnRemoveAd.setVisibility(View.VISIBLE);
            btnRemoveAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeCallbacks(hideSplashTask);
                    dismissSplash();
                }
            });

            // The default auto-hide comes after 30 seconds; when defaultClose is false, the
            // configured splash interval replaces it, and the removeCallbacks before each post
            // keeps only one timer pending.
            handler.removeCallbacks(hideSplashTask);
            handler.postDelayed(hideSplashTask, 30000);

            if (!defaultClose) {
                handler.removeCallbacks(hideSplashTask);
                handler.postDelayed(hideSplashTask, ConfigManager.shared().getSplashInterval());
            }

            ivSplashAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap does nothing for an empty link or one that AppUtils' own-site check
                    // accepts; any other link closes the splash, opens in the app's browser view
                    // and finishes the hosting activity.
                    if (splashLink.length() != 0 && !AppUtils.isMirarenUrl(splashLink)) {
                        handler.removeCallbacks(hideSplashTask);
                        dismissSplash();
                        AppUtils.openLinkInApp(MessageWebView.this.context, splashLink);
                        ((Activity) MessageWebView.this.context).finish();
                    }
                }
            });

        }

        @Override
        public void show() {
            super.show();
        }
    }

    /**
     * Without a listener, any progress report may open a progress dialog; with one, only progress
     * below 50 on a page with back history does. Reaching 50 closes the dialog without notifying
     * the listener.
     */
    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (pageListener == null || (view.canGoBack() && newProgress >= 0 && newProgress < 50))
                showProgressDialog();

            if (newProgress >= 50 && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Rewrites and routes navigations, serves cached subresources, and closes the dialogs when a
     * page finishes or fails.
     */
    private class MessageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {

            // On any thread other than the main one, the WebView loads the URL itself.
            if (Looper.myLooper() != Looper.getMainLooper())
                return false;

            String newUrl = url;
            try {
                // Records the URL before any rewriting, so getCurrentUrl reports what the page
                // asked for.
                currentUrl = url;

                Uri uri = Uri.parse(newUrl);

                // Example: a?PrivateUrl=1 becomes a?PrivateUrl=1&Command=privateurl, which
                // UrlCommandHandler then receives as a command.
                if (uri.getQueryParameter("Command") == null) {
                    if (uri.getQueryParameter("PrivateUrl") != null && uri.getQueryParameter("PrivateUrl").trim().equals("1")) {
                        newUrl = newUrl + "&Command=privateurl";
                    }
                }

                UrlCommandHandler commandHandler = new UrlCommandHandler(context, newUrl);
                // True means the command handler consumed the URL, and nothing else runs.
                boolean urlHandled = commandHandler.handleUrl();
                if (urlHandled)
                    return true;

                if (uri.getQueryParameter("Random") != null) {
                    // Random holds the slot interval used to build RightNow. A value that is not
                    // an integer adds no RightNow.
                    try {
                        newUrl = newUrl + "&RightNow=" + AppUtils.getTimeSlotKey(Integer.parseInt(uri.getQueryParameter("Random").trim()));
                    } catch (NumberFormatException e) {
                        // newUrl stays as it is
                    }
                }

                // Each Add* flag equal to 1 appends its value; ClientID and ProfileID are skipped
                // when no profile exists.
                if (uri.getQueryParameter("AddCommunityID") != null && uri.getQueryParameter("AddCommunityID").trim().equals("1")) {
                    newUrl = newUrl + "&CommunityID=" + String.valueOf(ConfigManager.shared().getCommunityID());
                }

                if (uri.getQueryParameter("AddClientID") != null && uri.getQueryParameter("AddClientID").trim().equals("1") && Profiles.shared().getProfile() != null) {
                    newUrl = newUrl + "&ClientID=" + String.valueOf(Profiles.shared().getProfile().ClientID);
                }

                if (uri.getQueryParameter("AddProfileID") != null && uri.getQueryParameter("AddProfileID").trim().equals("1") && Profiles.shared().getProfile() != null) {
                    newUrl = newUrl + "&ProfileID=" + String.valueOf(Profiles.shared().getProfile().ProfileID);
                }

                // The login token is added only to URLs that AppUtils' own-site check accepts.
                if (AppUtils.isMirarenUrl(newUrl) &&
                        uri.getQueryParameter("AddLoginToken") != null && uri.getQueryParameter("AddLoginToken").trim().equals("1")) {

                    newUrl = newUrl + "&LoginToken=" + VVPollApp.getInstance().getSessionManager().getToken();
                }

                // An ID passes only when it is numeric and its first three digits equal the
                // community ID; such links open native screens in place of the page.
                if (newUrl.contains("ViewProfile.aspx") && uri.getQueryParameter("ProfileID") != null
                        && isCommunityProfileId(uri.getQueryParameter("ProfileID"))) {
                    AppUtils.startViewProfileActivity(context, Long.parseLong(uri.getQueryParameter("ProfileID").trim()),
                            1, false);
                    return true;
                }

                if (newUrl.contains("Relation.aspx") && uri.getQueryParameter("ProfileID") != null
                        && isCommunityProfileId(uri.getQueryParameter("ProfileID"))) {
                    Profiles profile = Profiles.shared().getProfile();

                    // A missing profile or a ProfileID of 0 sends the user to login, with the
                    // relation target carried in the bundle.
                    if (profile != null && profile.ProfileID != 0) {
                        AppUtils.startViewRelationActivity(context, profile.ProfileID, Long.parseLong(uri.getQueryParameter("ProfileID").trim()), null, 0);
                    } else {
                        // Without a profile, pass the relation to open as parameters
                        Bundle params = new Bundle();
                        params.putString("RedirectedActivity", ViewRelationActivity.class.getSimpleName());
                        params.putLong("FromProfileID", 0L);
                        params.putLong("ToProfileID", Long.parseLong(uri.getQueryParameter("ProfileID").trim()));
                        params.putString("ToName", null);
                        params.putLong("TotalPaths", 0L);
                        AppUtils.startLoginActivity(context, 1, params);
                    }

                    return true;
                }

                // StartAtProfileID opens the tree screen under the same community check.
                if (uri.getQueryParameter("StartAtProfileID") != null
                        && isCommunityProfileId(uri.getQueryParameter("StartAtProfileID"))) {
                    AppUtils.startViewTreeActivity(context, Long.parseLong(uri.getQueryParameter("StartAtProfileID").trim()), 0L, 1);
                    return true;
                }

                // Unlike loadMessageContent, this adds RightNow even when one is already present,
                // and it picks the separator from the query of the original URI.
                if (newUrl.contains("/Site/")) {
                    String separator = (uri.getEncodedQuery() != null) ? "&" : "?";
                    newUrl += separator + "RightNow=" + String.valueOf(AppUtils.getTimeSlotKey(ConfigManager.shared().getScheduleInterval()));
                }

                // For privateurl commands it is the handler's URL, not newUrl, that opens;
                // IsChromeTab wins over IsNativeBrowser, and with neither the URL loads in this
                // view.
                if (commandHandler.getCommand().equalsIgnoreCase("privateurl")) {
                    if (uri.getQueryParameter("IsChromeTab") != null && uri.getQueryParameter("IsChromeTab").trim().equals("1")) {
                        AppUtils.openLinkInApp(context, commandHandler.getUrl());
                        return true;
                    } else if (uri.getQueryParameter("IsNativeBrowser") != null && uri.getQueryParameter("IsNativeBrowser").trim().equals("1")) {
                        AppUtils.openUrlExternal(context, commandHandler.getUrl());
                        return true;
                    } else {
                        showProgressDialog();
                        loadCachedUrl(commandHandler.getUrl());
                        return true;
                    }
                }

                if (uri.getQueryParameter("IsChromeTab") != null && uri.getQueryParameter("IsChromeTab").trim().equals("1")) {
                    AppUtils.openLinkInApp(context, newUrl);
                    return true;
                } else if (uri.getQueryParameter("IsNativeBrowser") != null && uri.getQueryParameter("IsNativeBrowser").trim().equals("1")) {
                    AppUtils.openUrlExternal(context, newUrl);
                    return true;
                } else if (newUrl.contains("/CTM/") || uri.getQueryParameter("IsWv") != null && uri.getQueryParameter("IsWv").trim().equals("1") ||
                        (AppUtils.isMirarenUrl(newUrl) && newUrl.contains(".html"))) {
                    showProgressDialog();
                    loadCachedUrl(newUrl);
                    return true;
                }

                // Anything else opens in the in-app browser; returning true keeps the WebView from
                // loading it itself.
                AppUtils.openLinkInApp(context, newUrl);
                return true;

            } catch (UnsupportedOperationException ex) {
                AppUtils.openLinkInApp(context, newUrl);
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // A finished page closes progress and cancels the auto-hide only when no splash is
            // showing. The splash itself stays until its own timer or a user action.
            if (splashDialog == null)
                handler.removeCallbacks(hideSplashTask);
            hideProgressDialog();
            loading = false;
            // Reading the title here makes getPageTitle reflect the last finished page.
            pageTitle = view.getTitle();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            handler.removeCallbacks(hideSplashTask);
            hideProgressDialog();
            loading = false;
            if (pageListener != null)
                pageListener.onPageLoadFailed();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            Cache.Entry cacheEntry = RequestManager.getInstance().getRequestQueue().getCache().get(url);
            if (cacheEntry != null) {
                return interceptCachedResource(cacheEntry, url);
            }

            return super.shouldInterceptRequest(view, url);

        }

        /**
         * Picks the MIME type from substrings of the URL in a fixed order, so the first match
         * wins: a.js.css is served as CSS, and data.json matches .js. Only fonts go through
         * createResponse.
         */
        private WebResourceResponse interceptCachedResource(Cache.Entry cacheEntry, String mimeTypeCheckString) {
            String mimeTypeLower = mimeTypeCheckString.toLowerCase();
            if (mimeTypeLower.contains(".css")) {
                return createPlainResponse("text/css", "UTF-8", new ByteArrayInputStream(cacheEntry.data));
            } else if (mimeTypeLower.contains(".js")) {
                return createPlainResponse("application/javascript", "UTF-8", new ByteArrayInputStream(cacheEntry.data));
            } else if (mimeTypeLower.contains(".ttf")) {
                return createResponse("application/x-font-truetype", "UTF-8", new ByteArrayInputStream(cacheEntry.data));
            } else if (mimeTypeLower.contains(".jpg") || mimeTypeLower.contains(".jpeg")) {
                return createPlainResponse("image/jpeg", null, new ByteArrayInputStream(cacheEntry.data));
            } else if (mimeTypeLower.contains(".png")) {
                return createPlainResponse("image/png", null, new ByteArrayInputStream(cacheEntry.data));
            } else if (mimeTypeLower.contains(".gif")) {
                return createPlainResponse("image/gif", null, new ByteArrayInputStream(cacheEntry.data));
            }
            return null; //As default behavior
        }

        /**
         * From Lollipop on, the response carries status 200 and a wildcard CORS header; older
         * versions get the three-argument form with no headers.
         */
        private WebResourceResponse createResponse(String mimeType, String encoding, InputStream data) {
            WebResourceResponse webResourceResponse;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Access-Control-Allow-Origin", "*"); // Allow cross-origin use of the cached resource
                webResourceResponse = new WebResourceResponse(mimeType, encoding, 200, "OK", headers, data);

            } else {
                webResourceResponse = new WebResourceResponse(mimeType, encoding, data);
            }
            return webResourceResponse;

        }

        private WebResourceResponse createPlainResponse(String mimeType, String encoding, InputStream data) {
            return new WebResourceResponse(mimeType, encoding, data);
        }

        /**
         * Example: with community ID 123, "12345" passes and "45612" fails, while "12" is too
         * short and non-numeric text returns false. The whole ID must also fit in a long.
         */
        private boolean isCommunityProfileId(String profileId) {
            String id = profileId.trim();
            try {
                Long.parseLong(id);
                return id.length() >= 3 && ConfigManager.shared().getCommunityID() == Integer.parseInt(id.substring(0, 3));
            } catch (NumberFormatException e) {
                return false;
            }
        }

    }

    /**
     * Runs on the scheduler thread and only posts showMessage to the view's handler, so the
     * WebView is touched only on its own thread.
     */
    public class MessageLoadTask implements Runnable {

        private Messages message;

        public MessageLoadTask(Messages msg) {
            this.message = msg;
        }

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showMessage(message);
                }
            });
        }
    }
}
