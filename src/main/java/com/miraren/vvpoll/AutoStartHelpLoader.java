/*
 * Fetches a help message from the server for this device's brand and model, and hands it to a
 * listener when the reply is usable. It also makes sure a banner image is stored locally,
 * downloading it if needed. loadAutoStartHelp stores the listener and sends a request tagged with
 * autoStartTag. ServerRequest reports back through the NetworkCallback methods, and the success
 * path runs Gson parsing, a Status check and dispatch. loadAdImage checks internal storage first;
 * a downloaded image is saved into one private directory and then copied into a second. The last
 * saved help string lives under the "MsgAutoStartHelp" key in the "MessageAdsPref" preferences.
 */
package com.miraren.vvpoll;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AutoStartHelpLoader implements NetworkCallback {

    // ===========================================================
    // Fields
    // ===========================================================

    private final String autoStartTag = "Request GetAutoStartHelp Message";
    /**
     * Second tag accepted by both network callbacks; an error with this tag clears the stored help
     * string.
     */
    private final String autoStartAdTag = "Request GetAutoStartHelp Message Ad";
    private Context context;
    /**
     * Only one listener is held; each loadAutoStartHelp call replaces the previous one, so an
     * earlier caller stops being notified.
     */
    private AutoStartHelpListener listener;

    // ===========================================================
    // Constructors
    // ===========================================================

    public AutoStartHelpLoader(Context context) {
        this.context = context;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    private void dispatchAutoStartHelp(String strTag, GetJSONResponseHelper.GetAutoStartHelpResponse czReturn) {

        // Replies parsed under the ad tag pass through here but reach the listener only when the
        // tag matches autoStartTag.
        if (autoStartTag.equals(strTag)) {

            // A null MessageUrl throws here; because this runs inside the parse method's try, the
            // exception is logged and the listener is not called.
            if (czReturn.MessageUrl.length() > 0) {

                if (listener != null) {
                    listener.onAutoStartHelpReady(czReturn);

                }
            }

        }

    }

    /**
     * Malformed JSON, a null result (Gson returns null for empty input) or a failure in dispatch
     * is all caught and logged, so a bad reply never reaches the caller as an exception.
     */
    private void parseAutoStartHelpResponse(String strTag, String strResponse) {
        try {
            GetJSONResponseHelper.GetAutoStartHelpResponse result =
                    (new Gson()).fromJson(strResponse, GetJSONResponseHelper.GetAutoStartHelpResponse.class);
            // Only Status 1 counts as success; any other value drops the reply silently.
            if (result.Status == 1) {

                dispatchAutoStartHelp(strTag, result);
            }

        } catch (Exception ee) {
            AppUtils.logError(context, "parseAutoStartHelpResponse Error:", ee);
        }

    }


    /**
     * Copies strFile between two app-private directories created by getDir. An existing target is
     * left untouched, so a stale copy is never overwritten. Failures such as a missing source are
     * logged.
     */
    private void copyImageFile(String strFile,String strSource,String strTarget) {

        try {
            ContextWrapper cw = new ContextWrapper(context);

            File directory = cw.getDir(strSource, Context.MODE_PRIVATE);
            File oldImage = new File(directory, strFile);

            File advtDirectory = cw.getDir(strTarget, Context.MODE_PRIVATE);
            File newImage = new File(advtDirectory, strFile);

            if (!newImage.exists()) {
                AppUtils.copyFile(oldImage, newImage);
            }

        } catch (Exception e) {
            AppUtils.logError(context, "copyImgFile Error:", e);
        }
    }

    /**
     * Stores an empty string, which getAutoStartHelp cannot tell apart from a value that was never
     * saved.
     */
    private void clearAutoStartHelp() {
        saveAutoStartHelp("");
    }

    /**
     * Brand and model go to the server as parameters, so the reply can differ per device.
     */
    private void requestAutoStartHelp(String strTag) {
        Map<String, String> params = new HashMap<>();

        params.put("f", "GetAutoStartHelp");
        params.put("Brand", Build.BRAND);
        params.put("Model", Build.MODEL);

        ServerRequest sr =
                new ServerRequest(ConfigManager.shared().getV1ApiUrlPath(), params, this);
        // One retry on top of the first attempt.
        sr.setRetryCount(1);
        // The tag passed here comes back in the callbacks, and that is how replies are routed.
        sr.sendRequest(strTag, Request.Priority.IMMEDIATE, 0L, false);

    }

    private void loadBannerImage(String strFileName,String strURL) {

        ResizableImageRequest czRequest = new ResizableImageRequest(strURL, createImageListener(strFileName), 0, 0, Bitmap.Config.ARGB_8888, createErrorListener());
        // Volley's cache is skipped because the bitmap is written to internal storage by the
        // success listener.
        czRequest.setShouldCache(false);
        // A 20 s initial timeout with 2 retries; with backoff multiplier 1 Volley doubles the
        // timeout each retry, giving 20 s, 40 s, then 80 s.
        czRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 2, 1f));
        czRequest.setPriority(Request.Priority.HIGH);
        RequestManager.getInstance().addToRequestQueue(czRequest, "Request Auto Start Message Banner Image");

    }


    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
    private Response.ErrorListener createErrorListener() {
        // Errors are ignored, so a failed download leaves no file and the next loadAdImage call
        // tries again.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    private void saveAutoStartHelp(String input) {

        SharedPreferences sharedPrefs =
                context.getSharedPreferences("MessageAdsPref", Context.MODE_PRIVATE);

        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString("MsgAutoStartHelp", input);
        // commit writes synchronously on the calling thread; its boolean result is ignored.
        prefsEditor.commit();
    }

    private Response.Listener<Bitmap> createImageListener(final String strFile) {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // The bitmap is saved into DDMsgSettingsThumbs first; the copy into DDSplashThumbs
                // depends on that file existing.
                if (response != null) {

                    AppUtils.saveFileToInternalStorage(context, strFile, "DDMsgSettingsThumbs", "", response);
                    copyImageFile(strFile, "DDMsgSettingsThumbs", "DDSplashThumbs");

                }
            }
        };
    }

    /**
     * Returns "" when nothing was saved or after a clear.
     */
    public String getAutoStartHelp() {
        SharedPreferences sharedPrefs =
                context.getSharedPreferences("MessageAdsPref", Context.MODE_PRIVATE);
        String strReturn = sharedPrefs.getString("MsgAutoStartHelp", "");
        return strReturn;
    }

    public void loadAutoStartHelp(AutoStartHelpListener inputListener) {
        this.listener = inputListener;
        requestAutoStartHelp(autoStartTag);
    }

    /**
     * Decodes only the bounds of a stored image to see if it exists. Example: file "abc" with a
     * column count of 2 fetches splashAdsUrl + "/abc/FullBanner2.jpg".
     */
    public void loadAdImage(String strFileName) {

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            AppUtils.loadBitmapFromInternalStorage(context, strFileName, "DDMsgSettingsThumbs", options);

            // outHeight stays 0 when nothing could be decoded, which covers a missing file.
            if (options.outHeight == 0) {

                String strURL = ServerUrls.splashAdsUrl + "/" + strFileName + "/FullBanner" + String.valueOf(AppUtils.getColumnCount()) + ".jpg";
                loadBannerImage(strFileName,strURL);
            } else {
                // Image already exists
                copyImageFile(strFileName, "DDMsgSettingsThumbs", "DDSplashThumbs");
            }
        } catch (Exception e) {
            AppUtils.logError(context, "loadAdImage error :", e);
        }
    }

    // ===========================================================
    // Methods from NetworkCallback Interface
    // ===========================================================

    @Override
    public void networkReqErrorListener(String strTag, int errorCode) {

        // The error code is not used; only the tag decides whether the stored help is cleared.
        if (autoStartAdTag.equals(strTag)) {
            clearAutoStartHelp();
        }


    }

    @Override
    public void networkReqSuccessListener(String strURL, String strTag, String strReturn) {

        // The tag is checked against strTag, not strURL, and parsing is keyed by it, so this
        // relies on ServerRequest passing the request tag in that argument.
        if (autoStartTag.equals(strTag) ||
                autoStartAdTag.equals(strTag)) {

            parseAutoStartHelpResponse(strTag, strReturn);
        }

    }

    /**
     * Called on the network callback's thread with a reply whose Status is 1 and whose MessageUrl
     * is non-empty.
     */
    public interface AutoStartHelpListener {
        void onAutoStartHelpReady(GetJSONResponseHelper.GetAutoStartHelpResponse czInput);

    }
}
