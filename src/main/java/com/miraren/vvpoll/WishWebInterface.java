/*
 * JavaScript bridge that fills wish widgets inside a MessageWebView page and shows a loading
 * dialog. The page calls RenderWishDivNative with a wish id, and loadWishView fetches that wish
 * with GetWishTask. updateWishView then builds a two-cell HTML table and injects it into the
 * element whose id is the wish id, after which the wish is registered with this object as listener
 * and asked for its status. A matching status callback triggers fetchWishStatus, which fetches and
 * redraws once more. Context and web view are held weakly, and UI changes are posted to the UI
 * thread.
 */
package com.miraren.vvpoll;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.miraren.kdovp.models.CTWish;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.WishType;
import com.miraren.kdovp.widget.MessageWebView;

import java.lang.ref.WeakReference;

public class WishWebInterface implements CTWish.CTWishListener{
    private ProgressDialog progressDialog;
    private WeakReference<Context> contextRef;
    private WeakReference<MessageWebView> webViewRef;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * this object; the dialog methods do all their work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Without a web view the wish markup has nowhere to go: the page methods that need it do nothing.
     */
    public WishWebInterface(Context context) {
        this(context, null);
    }
    public WishWebInterface(Context context,MessageWebView webViewRef) {
        this.contextRef = new WeakReference<>(context);
        this.webViewRef = new WeakReference<>(webViewRef);
    }
    /**
     * Uses the same table frame as buildWishHtml with both cells empty; it is drawn when the fetch
     * returns no CTWish.
     */
    private String buildEmptyWishHtml() {
        String html = "";
        html = "<hr/><table style=\"width:100%;\"><tr>";
        html += "<td style=\"width:30%;text-align:left;padding-left:4px;font-size:16px;\">";
        html += "</td>";
        html += "<td style=\"width:70%;text-align:right;padding-right:4px;font-size:16px;border-left: 1px solid #999999;\">";
        html += "</td></tr></table><hr/>";
        return html;
    }
    /**
     * The left cell holds the count in parentheses when it is positive and not hidden, wrapped
     * with the latest wisher's photo in a ViewWishers link unless wishers are hidden. The right
     * cell depends on status. Unknown or NotWished gives a GiveWish link with the prompt and icon.
     * WishedAndGotResponse gives a ViewResponders link with the response text, the responder photo
     * if any and a double tick. WishedResponseAwaited and WishedResponseNotAwaited give a single
     * tick, and any other status leaves the cell empty. Returns an empty string once the context
     * is gone.
     */
    private String buildWishHtml(CTWish ctWish, WishType wishType) {
        String html = "";
        String vertical_align = "";
        String commaCls = "";
        Context context = contextRef.get();
        if (context == null) {
            return html;
        }
        // For "ENG" no language class or padding is used; any other language gets getCls() as the
        // CSS class and 5px top padding.
        if (VVPollApp.getInstance().getLanguage().equalsIgnoreCase("ENG")) {
            vertical_align = "";
            commaCls = "";
        } else {
            commaCls = getCls();
            vertical_align = "padding-top:5px;";
        }
        html = "<hr/><table style=\"width:100%;\"><tr>";
        html += "<td style=\"width:30%;text-align:left;padding-left:4px;font-size:16px;\">";
        if (ctWish.getCount() > 0 && !ctWish.isCountHidden()) {
            if (!ctWish.isWisherHidden()) {
                html += "<a href=\"https://www.site.example/?Command=ViewWishers&WishID=" + String.valueOf(ctWish.getID()) +
                        "\" style=\"text-decoration:none;display:block;width:100%;\">" +
                        "<img style=\"height:20px;width:20px;vertical-align:middle;\" src=\"" +
                        TextUtils.htmlEncode(ctWish.getLatestWisherPhotoUrl()) + "\" />&nbsp;";
            }
            // The count goes through AppUtils.translateDigits and the font formatting, U+2060
            // characters are removed, and the result is HTML-encoded before insertion; the prompt
            // and response text get the same treatment.
            html += "<span style=\"font-size:16px;vertical-align:middle;" + vertical_align + "\" class=\"" + commaCls + "\">" +
                    "(" + TextUtils.htmlEncode(AppUtils.buildFormattedTextWithFont(context, AppUtils.translateDigits(ctWish.getCount()), "\\s+", commaCls).toString().replace("\u2060", "")) + ")" +
                    "</span>";
            if (!ctWish.isWisherHidden()) {
                html += "</a>";
            }
        }
        html += "</td>";
        html += "<td style=\"width:70%;text-align:right;padding-right:4px;font-size:16px;border-left: 1px solid #999999;\">";
        if (ctWish.getStatus() == CTWish.WishStatusEnum.Unknown.getValue() ||
                ctWish.getStatus() == CTWish.WishStatusEnum.NotWished.getValue()) {

            html += "<a href=\"https://www.site.example/?Command=GiveWish&WishID=" + ctWish.getID() +
                    "\" style=\"text-decoration:none;display:block;width:100%;\">";
            html += "<span class=\"" + commaCls + "\" style=\"font-size:16px;vertical-align:middle;" + vertical_align + "\">" +
                    TextUtils.htmlEncode(AppUtils.buildFormattedTextWithFont(context, wishType.getPrompt(), "\\s+", commaCls).toString().replace("\u2060", "")) +
                    "</span>" +
                    "&nbsp;<img style=\"height:20px;width:20px;vertical-align:middle;\" src=\"" + TextUtils.htmlEncode(wishType.getIconUrl()) + "\" />";
            html += "</a>";

        } else if (ctWish.getStatus() == CTWish.WishStatusEnum.WishedAndGotResponse.getValue()) {

            html += "<a href=\"https://www.site.example/?Command=ViewResponders&WishID=" + ctWish.getID() +
                    "\" style=\"text-decoration:none;display:block;width:100%;\">";
            html += "<span class=\"" + commaCls + "\" style=\"font-size:16px;vertical-align:middle;" + vertical_align + "\">" +
                    TextUtils.htmlEncode(AppUtils.buildFormattedTextWithFont(context, wishType.getResponse(), "\\s+", commaCls).toString().replace("\u2060", "")) +
                    "</span>";
            if (ctWish.getLatestResponderPhotoUrl().length() > 0) {
                html += "&nbsp;<img style=\"height:20px;width:20px;vertical-align:middle;\" src=\"" +
                        TextUtils.htmlEncode(ctWish.getLatestResponderPhotoUrl()) + "\" />";
            }
            html += "&nbsp;<img style=\"height:20px;width:20px;vertical-align: middle;\" src=\"https://cdn.site.example/Images/Wish/DoubleTick.jpg\" />";
            html += "</a>";

        } else if (ctWish.getStatus() == CTWish.WishStatusEnum.WishedResponseAwaited.getValue() ||
                ctWish.getStatus() == CTWish.WishStatusEnum.WishedResponseNotAwaited.getValue()) {

            html += "&nbsp;<img style=\"height:20px;width:20px;vertical-align:middle;\" src=\"https://cdn.site.example/Images/Wish/SingleTick.jpg\" />";

        }
        html += "</td></tr></table><hr/>";
        return html;
    }
    /**
     * A CTWish with a known WishType is drawn under its own id, and a CTWish whose type is unknown
     * changes nothing. Any other result, null included, draws the empty frame under wishId. Errors
     * are logged, not thrown.
     */
    private void updateWishView(Object dsr, long wishId) {
        try {
            if (dsr instanceof CTWish) {
                CTWish ctWish = (CTWish)dsr;
                WishType wishType = WishType.shared().getWishInfo(ctWish.getType());
                if (wishType != null) {
                    // Both steps are posted to the same web view queue and run in this order.
                    showWishElement(String.valueOf(ctWish.getID()));
                    String htmlContent = buildWishHtml(ctWish, wishType);
                    setWishElementHtml(String.valueOf(ctWish.getID()),htmlContent);
                }
            }
            else {
                showWishElement(String.valueOf(wishId));
                String htmlContent = buildEmptyWishHtml();
                setWishElementHtml(String.valueOf(wishId),htmlContent);
            }
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "WebAppInterface updateWishView error :", e);
        }
    }
    private void showWishElement(final String wishIdStr) {
        MessageWebView webView = webViewRef.get();
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // evaluateJavascript exists from KitKat; older versions run the same script
                    // through a javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // The element is found by document.getElementById with the wish id, so the
                        // page must contain an element with exactly that id.
                        webView.evaluateJavascript("(function() {" +
                                "document.getElementById('" + wishIdStr + "').style.display = 'inline-block';" +
                                "})()", null);
                        webView.evaluateJavascript("(function() {" +
                                "document.getElementById('" + wishIdStr + "').style.width = '99%';" +
                                "})()", null);
                    } else {
                        webView.loadUrl("javascript:(function() {" +
                                "document.getElementById('" + wishIdStr + "').style.display = 'inline-block';" +
                                "})()", null);
                        webView.loadUrl("javascript:(function() {" +
                                "document.getElementById('" + wishIdStr + "').style.width = '99%';" +
                                "})()", null);
                    }
                }
            });
        }
    }
    private void setWishElementHtml(final String wishIdStr,final String htmlContent) {
        MessageWebView webView = webViewRef.get();
        if (webView != null) {
            // escape the markup so it stays inside the single-quoted script literal
            final String escapedHtml = htmlContent.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript("(function() {" +
                                "document.getElementById('" + wishIdStr + "').innerHTML" + " = '" + escapedHtml + "';" +
                                "})()", null);
                    } else {
                        webView.loadUrl("javascript:(function() {" +
                                "document.getElementById('" + wishIdStr + "').innerHTML" + " = '" + escapedHtml + "';" +
                                "})()", null);
                    }
                }
            });
        }
    }
    private void fetchWishStatus(final long wishId) {
        try {
            // Does nothing for id 0 or when wishes are disabled. Unlike loadWishView, it only
            // redraws and never asks for status again, so one status callback leads to one
            // refresh.
            if (wishId != 0 && CTWish.shared().IsWishEnabled()) {
                GetWishTask getWishTask = new GetWishTask(wishId, new OnDoneListener() {
                    @Override
                    public void onDone(Object dsr) {
                        try {
                            updateWishView(dsr,wishId);
                        } catch (Exception e) {
                            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "WebAppInterface updateWishView onDone error :", e);
                        }
                    }
                });
                getWishTask.execute();
            }
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "WebAppInterface updateWishView error :", e);
        }
    }
    @JavascriptInterface
    public void RenderWishDivNative(final String wishIdStr) {
            // Page script calls this off the UI thread, so the load is posted to the web view;
            // wishIdStr must parse as a decimal long. Nothing happens once the web view is gone.
            MessageWebView webView = webViewRef.get();
            if (webView != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadWishView(Long.parseLong(wishIdStr));
                    }
                });
            }
    }
    public void loadWishView(final long _wishId) {
        try {
            if (_wishId != 0 && CTWish.shared().IsWishEnabled()) {
                GetWishTask getWishTask = new GetWishTask(_wishId, new OnDoneListener() {
                    @Override
                    public void onDone(Object obj) {
                        try {
                            updateWishView(obj, _wishId);
                            // A null result is replaced by a new CTWish carrying only the id, so
                            // the status request is still made after the empty frame is drawn.
                            if (obj == null) {
                                obj = new CTWish();
                                ((CTWish)obj).setID(_wishId);
                            }
                            if (obj instanceof CTWish) {
                                CTWish ctWish = (CTWish)obj;
                                // The listener is set before getWishStatus so that its callbacks
                                // reach wishReqSuccessListener or wishReqErrorListener.
                                ctWish.setWishListener(WishWebInterface.this);
                                ctWish.getWishStatus();
                            }
                        } catch (Exception e) {
                            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "message WebAppInterface loadWishView onDone error :", e);
                        }
                    }
                });
                getWishTask.execute();
            }
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "message WebAppInterface loadWishView error :", e);
        }
    }
    @JavascriptInterface
    public String getCls() {
        // Maps the default language to a CSS class. An empty value gives null, and "GUJ" in any
        // case becomes "HIN" when the message language is "HIN". "MAR" becomes "HIN", and any
        // other value is returned as it is. Example: a default of "MAR" returns "HIN".
        String commaCls="";
        commaCls=!ConfigManager.shared().getDefaultLanguage().isEmpty()?ConfigManager.shared().getDefaultLanguage():null;
        if(commaCls == null)
            return null;
        if(ConfigManager.shared().getDefaultLanguage().equalsIgnoreCase("GUJ"))
            if(VVPollApp.getMsgLang().equals("HIN"))
                commaCls = VVPollApp.getMsgLang();
        if(commaCls.equals("MAR"))
            commaCls="HIN";

        return commaCls;
    }

    /**
     * Applies the same GUJ-to-HIN rule as getCls, without the empty-to-null and MAR mappings.
     */
    @JavascriptInterface
    public String getClsLollipop(boolean isLollipop) {
        String commaCls="";
        commaCls=ConfigManager.shared().getDefaultLanguage();
        if(ConfigManager.shared().getDefaultLanguage().equalsIgnoreCase("GUJ"))
            if(VVPollApp.getMsgLang().equals("HIN"))
                commaCls = VVPollApp.getMsgLang();
        return commaCls;
    }
@JavascriptInterface
    public void removeProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
        // Cancels the pending 30-second auto-hide before dismissing, and skips the dismissal when
        // the activity is already destroyed.
        handler.removeCallbacks(hideDialogRunnable);
        Context context = contextRef.get();
        if (context != null && !UiHelper.isActivityDestroyed(context)) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
            }
        });
   }
   @JavascriptInterface
    public void showProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
        Context context = contextRef.get();
        // The context must be an Activity; nothing is shown once it is finishing.
        if (context != null && !((Activity) context).isFinishing()) {
            // A new non-cancellable dialog is made only when none is showing, and the auto-hide is
            // scheduled after 30000 ms, which is 30 seconds.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(AppUtils.getTextAsCharSequence(context,"Loading Tree ..."));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                handler.postDelayed(hideDialogRunnable, 30000);
            }
        }
            }
        });
    }
    /**
     * Runs removeProgressDialog, which posts the real work back through handler.
     */
    private final Runnable hideDialogRunnable = new Runnable() {
        @Override
        public void run() {
            removeProgressDialog();
        }
    };
    @Override
    public void wishReqErrorListener(CTWish ctWish, String s, int requestId) {
        // Only request id 1 whose message is "Request GetWishStatusSingle <id>" for this wish
        // triggers a refetch; other errors are ignored.
        if (requestId == 1 && s.equals("Request GetWishStatusSingle " + String.valueOf(ctWish.getID())))
        {
            fetchWishStatus(ctWish.getID());
        }
    }
    @Override
    public void wishReqSuccessListener(CTWish ctWish, String s, String data, String statusText) {
        // On success the match is made on the data argument rather than s, against the same
        // "Request GetWishStatusSingle <id>" text.
        if (data.equals("Request GetWishStatusSingle " + String.valueOf(ctWish.getID())))
        {
            fetchWishStatus(ctWish.getID());
        }
    }
}
