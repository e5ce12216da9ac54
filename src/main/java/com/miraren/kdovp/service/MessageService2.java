/*
 * Runs one background sync pass, started through handleIntent. The pass skips itself when either
 * update service is already running or no config URL is set, loads the config when none has been
 * loaded yet, and creates and registers a profile when none is stored. Otherwise it has
 * MessageService fetch messages, then refreshes the profile and tags, cleans up tables, refreshes
 * the config once a day along with ads, splash images and business categories, and may post an
 * app-update notice. The profile field holds the stored profile, whose check timestamps decide
 * which steps run; steps change it in memory and save it through Profiles.shared().UpdateProfile.
 * Network calls block the calling thread until they finish or time out.
 */
package com.miraren.kdovp.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.miraren.kdovp.widget.MessageWebView;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.ads.AdMessageCache;
import com.miraren.kdovp.models.Config;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Messages;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.network.MessageLoader;
import com.miraren.kdovp.network.NetworkErrors;
import com.miraren.kdovp.preference.SharedPrefs;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService2 {

    /**
     * Null until handleIntent reads it from Profiles.shared() or creates it. Every helper that
     * reads it is only reached after that assignment.
     */
    Profiles profile = null;
    /**
     * handleIntent replaces it with a new MessageLoader in the branches that go to the network.
     * The offline branch does not set it, so createUpdateMessage creates one itself when it is
     * still null.
     */
    MessageLoader networkHelper;
    /**
     * Only created on SDK levels below HONEYCOMB, and then reused by later calls on the same
     * instance.
     */
    private MessageWebView webView = null;

    /**
     * Without this reset, a check time stored later than now would keep the daysBetween and
     * equality checks that gate each task from ever passing, so the task would never run again.
     * Example: OldMsgChecked = now + 1 hour becomes 0, and the task then counts as overdue.
     */
    private void resetStaleCheckTimes(long currentTimeMillis){
        // Reset check times that lie in the future
        if(profile.OldMsgChecked > currentTimeMillis) profile.OldMsgChecked=0;
        if(profile.TableCleanUpCheck > currentTimeMillis) profile.TableCleanUpCheck=0;
        if(profile.ConfigUpdateCheck > currentTimeMillis) profile.ConfigUpdateCheck=0;
        if(profile.TagsUpdateCheck > currentTimeMillis) profile.TagsUpdateCheck=0;
        if(profile.RelativesProfilesCheck > currentTimeMillis) profile.RelativesProfilesCheck=0;
        if(profile.ProfilesUpdateCheck > currentTimeMillis) profile.ProfilesUpdateCheck=0;
        // CleanUpStartTime is normally set about a day ahead, so it is cleared only when
        // AppUtils.daysBetween reports more than two days between it and now, not merely because
        // it lies in the future.
        if(AppUtils.daysBetween(currentTimeMillis,  profile.CleanUpStartTime) > 2) profile.CleanUpStartTime=0;
        if(profile.AppUpdateCheck > currentTimeMillis) profile.AppUpdateCheck=0;
        if(profile.LastAdvtDisplay > currentTimeMillis) profile.LastAdvtDisplay = 0;
    }

    /**
     * Downloads one splash image synchronously and returns it, or null on interrupt, timeout or
     * any failure. On a server error it retries with a width 50 smaller until the width would drop
     * below 150, and then removes the ad from the stored SplashAds list. Example: starting at 350,
     * the widths tried are 350, 300, 250, 200 and 150; a server error at 150 gives 100 < 150, so
     * the ad is removed.
     */
    private Bitmap fetchSplashImage(String adId, int retrySize) {
        RequestFuture<Bitmap> future = RequestFuture.newFuture();
        Bitmap responseBitmap;
        // Example: adId "A1" with retrySize 350 gives splashAdsUrl + "/A1/SPN350.jpg".
        String url = ServerUrls.splashAdsUrl+"/"+adId+"/SPN"+retrySize+".jpg";

        // The same future is passed as both the listener and the error listener, so either outcome
        // completes the get() below.
        ResizableImageRequest mImageRequest = new ResizableImageRequest(url, future,
                0, 0, Bitmap.Config.ARGB_8888, future);
        // do not cache the image in Volley
        mImageRequest.setShouldCache(false);
        // 20 second timeout with two retries
        mImageRequest.setRetryPolicy(new DefaultRetryPolicy(20*1000, 2, 1f));
        mImageRequest.setPriority(Request.Priority.NORMAL);

        RequestManager.getInstance().addToRequestQueue(mImageRequest, getClass().getSimpleName()+" Request Splash Ad Image "+adId);
        try {
            // Blocking wait for the network response
            // Cancellation will raise InterruptedException & all other io reasons will raise ExecutionException
            responseBitmap = future.get(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            responseBitmap = null;
        } catch (TimeoutException e) {
            responseBitmap = null;
        } catch (ExecutionException e) {
            responseBitmap = null;
            // Only server errors lead to a smaller retry or removal. Connection and other failures
            // just return null and keep the ad listed, so a later pass tries it again.
            if (NetworkErrors.isServerError(e.getCause())) {
                int new_width = retrySize - 50;
                // retry with a smaller image; below 150 the ad is dropped from the stored splash list
                if (new_width >= 150) responseBitmap = fetchSplashImage(adId, new_width);
                else {
                    try {
                        Context context = VVPollApp.getInstance().getApplicationContext();
                        SharedPreferences preferences = context.getSharedPreferences("SplashPref", Context.MODE_PRIVATE);
                        String screenData = preferences.getString("SplashAds", "");
                        if (screenData.length() != 0) {
                            JSONArray splashArray = new JSONArray(screenData);
                            for (int ii = 0; ii < splashArray.length(); ii++) {
                                JSONObject adImg = splashArray.getJSONObject(ii);
                                // Only the first entry with a matching ID is removed. The loop
                                // stops right after the removal, so the index shift does not
                                // matter.
                                if(adId.equals(adImg.getString("ID"))) {
                                    splashArray.remove(ii);
                                    break;
                                }
                            }
                            // The list is written back even when no ID matched, which stores it
                            // unchanged. commit writes synchronously before the method returns.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("SplashAds", splashArray.toString());
                            editor.commit();
                        }
                    }
                    catch (JSONException e1) {
                        AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),"MsgService Remove Splash Ad JSON error:", e1);
                    }
                    catch (Exception e1) {
                        AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),"MsgService Remove Splash Ad error:", e1);
                    }
                }
            }
        }
        return responseBitmap;
    }

    /**
     * Sends a GET to the v1 API with params as the query string. The helper's "InternetDown" and
     * "FileNotFound" replies are treated as failure and give null. Any other body goes through
     * Gson, which returns null for an empty body and throws on malformed JSON; that exception
     * reaches handleIntent's catch.
     */
    private GetJSONResponseHelper.IsAdFreeResponse requestAdFreeStatus(Map<String, String> params) {
        String inputUrl = ConfigManager.shared().getV1ApiUrlPath()+"?"+ AppUtils.buildQueryString(params);
        String response = networkHelper.executeSynchronousGet(getClass().getSimpleName()+" Request Advt Status",inputUrl,false);

        GetJSONResponseHelper.IsAdFreeResponse hlpAdFreeStatus=null;
        if (!"InternetDown".equals(response) && !"FileNotFound".equals(response)) {
            Gson gson = new Gson();
            hlpAdFreeStatus = gson.fromJson(response, GetJSONResponseHelper.IsAdFreeResponse.class);
        }
        return hlpAdFreeStatus;
    }

    /**
     * Used on the first pass, before any index path is set. A fetched config is saved only when
     * the stored config has no community ID yet (0) or has the same one. After saving,
     * ConfigManager.instance is replaced, so later ConfigManager.shared() calls do not use the
     * instance built before the insert.
     */
    private void loadConfig() {
        Config config;
        config = requestConfig();
        if (config != null) {
            Config dbConfig = DbManager.getInstance().getConfig();
            // Example: stored 0 with received 12 is saved; stored 12 with received 12 is saved;
            // stored 12 with received 15 is only reported and the stored config is kept.
            if (dbConfig.CommunityID != 0 && config.CommunityID != dbConfig.CommunityID)
                AppUtils.reportResponseMismatch(dbConfig.CommunityID, config.CommunityID, getClass().getSimpleName()+" loadConfig", "Config");
            else {
                DbManager.getInstance().insertConfig(config);
                ConfigManager.instance = new ConfigManager();
                if (ConfigManager.shared().IsGroupMenu())
                    networkHelper.updateTags(config);
            }
        }
    }

    /**
     * For each ad in SplashAds, probes internal storage with inJustDecodeBounds, which reads only
     * the dimensions. An outHeight of 0 is taken to mean the image is not stored yet, and only
     * then is it downloaded, starting from the adaptive width for 350. Each saved bitmap is
     * recycled once written. A JSON error or other exception stops the loop for the remaining ads
     * and is logged.
     */
    private void loadSplashImages(SharedPreferences preferences){
        try {
            String screenData = preferences.getString("SplashAds", "");
            if (screenData.length() != 0) {
                JSONArray splashArray = new JSONArray(screenData);
                for (int ii = 0; ii < splashArray.length(); ii++) {
                    final JSONObject adImg = splashArray.getJSONObject(ii);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    AppUtils.loadBitmapFromInternalStorage(VVPollApp.getInstance().getApplicationContext(), adImg.getString("ID"), "DDSplashImgs", options);
                    if (options.outHeight == 0) {
                        Bitmap bitmap = fetchSplashImage(adImg.getString("ID"),AppUtils.getAdaptiveWidth(350));
                        if(bitmap != null) {
                            AppUtils.saveFileToInternalStorage(VVPollApp.getInstance().getApplicationContext(), adImg.getString("ID"), "DDSplashImgs", "", bitmap);
                            bitmap.recycle();
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),"load splash img JSON error :", e);
        }
        catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),"load splash img error :", e);
        }
    }

    /**
     * POSTs params to the v1 API. Failure replies and parsing are handled the same way as in
     * requestAdFreeStatus.
     */
    private GetJSONResponseHelper.AssociateResponse requestAssociateProfile(Map<String, String> params) {
        String inputUrl = ConfigManager.shared().getV1ApiUrlPath();
        String response = networkHelper.postRequest(getClass().getSimpleName()+" AssociateProfileID", inputUrl,params);

        GetJSONResponseHelper.AssociateResponse jsonResponse=null;
        if (!"InternetDown".equals(response) && !"FileNotFound".equals(response)) {
            Gson gson = new Gson();
            jsonResponse = gson.fromJson(response, GetJSONResponseHelper.AssociateResponse.class);
        }
        return jsonResponse;
    }

    /**
     * The parsed value overwrites profile.ServerID every time. Callers then compare
     * profile.ServerID with 0 to tell whether registration produced an ID.
     */
    private void updateServerId(){
        String response = networkHelper.registerProfileToServer(ConfigManager.shared().getV1ApiUrlPath(), true);
        profile.ServerID = networkHelper.parseRegisterResponseServerId(response);
    }


    /**
     * Returns null without any request when no config URL is set. Otherwise the app's CID is
     * appended as the only query parameter.
     */
    private Config requestConfig() {
        if(VVPollApp.getConfigUrl().length() == 0) return null;
        String response = networkHelper.executeSynchronousGet(getClass().getSimpleName()+" Request Config File",VVPollApp.getConfigUrl()+"?CID=" +VVPollApp.getInstance().getMyCid(),false);
        return networkHelper.parseConfig(response);
    }


    /**
     * Uses the same storage probe as loadSplashImages, but for type-2 ads and the DDSplashThumbs
     * folder. The file name depends on IsFull: IsFull ads use a full banner, others a thumbnail.
     * Example: ID "7", IsFull true and a column count of 2 give splashAdsUrl +
     * "/7/FullBanner2.jpg"; with IsFull false, "/7/AdThumbnail.jpg".
     */
    private void loadMessageAdImages(){
        try {
            JSONArray selectedAds = AdMessageCache.getInstance().getAdsByType(2);
            for (int ii = 0; ii < selectedAds.length(); ii++) {
                JSONObject cachedAd = selectedAds.getJSONObject(ii);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                AppUtils.loadBitmapFromInternalStorage(VVPollApp.getInstance().getApplicationContext(), cachedAd.getString("ID"), "DDSplashThumbs", options);
                if (options.outHeight == 0) {
                    String inputUrl = ServerUrls.splashAdsUrl + "/" + cachedAd.getString("ID") + (cachedAd.optBoolean("IsFull") ? "/FullBanner" + AppUtils.getColumnCount() + ".jpg" : "/AdThumbnail.jpg");
                    Bitmap bitmap = networkHelper.fetchBitmap(inputUrl, getClass().getSimpleName()+" Request Message Ad Image "+cachedAd.getString("ID"), false);
                    if(bitmap != null) {
                        AppUtils.saveFileToInternalStorage(VVPollApp.getInstance().getApplicationContext(), cachedAd.getString("ID"), "DDSplashThumbs", "", bitmap);
                        bitmap.recycle();
                    }
                }
            }
        }
        catch (JSONException e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),"load message ads img JSON error :", e);
        }
        catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),"load message ads img error :", e);
        }
    }

    /**
     * Turns each type-2 ad into a Messages entry and loads their content in one batch. getString
     * throws when a field is missing, which skips the whole batch, not just that ad. Example: an
     * ad with IsFull true gets messageType 2; one without IsFull gets 1.
     */
    private void loadMessageAds(){
        try {
            JSONArray selectedAds = AdMessageCache.getInstance().getAdsByType(2);
            ArrayList<Messages> msgIDs = new ArrayList<Messages>();
            for (int ii = 0; ii < selectedAds.length(); ii++) {
                JSONObject adImg = selectedAds.getJSONObject(ii);
                Messages msg = new Messages();
                msg.MessageID = adImg.getString("ID");
                msg.Title = adImg.getString("MessageTitle");
                msg.NativeTitle = adImg.getString("MessageNativeTitle");
                msg.ContentFile = adImg.getString("LinkURL");
                msg.messageType = (adImg.optBoolean("IsFull")) ? 2 : 1 ;
                msg.IsRead = adImg.getInt("IsRead");
                msgIDs.add(msg);
            }
            if(msgIDs.size() > 0) {
                // HONEYCOMB and later load through networkHelper. Older levels render through the
                // single reused MessageWebView.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    String requestingServiceStr = getClass().getSimpleName();
                    networkHelper.loadMessageContent(requestingServiceStr,msgIDs);
                }
                else{
                    try{
                        if(webView == null)
                            webView = new MessageWebView(VVPollApp.getInstance().getApplicationContext());
                        webView.scheduleMessages(msgIDs);

                    }
                    catch (Exception e) {
                        AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),"Message Service webView msg ad load error:", e);
                    }
                }
            }
        }
        catch (JSONException e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),"load splash img JSON error :", e);
        }
        catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),"load splash img error :", e);
        }
    }

    private void loadSplashData(){
        SharedPreferences preferences = VVPollApp.getInstance().getApplicationContext().getSharedPreferences("SplashPref", Context.MODE_PRIVATE);
        if(preferences != null){
            // Splash images are checked first, then message ad images. Both use the same
            // probe-then-download pattern.
            loadSplashImages(preferences);
            loadMessageAdImages();
        }
    }

    /**
     * For each stored main category that has no vendors and whose FileURL ends in ".json",
     * downloads its sub-category file and either stores the parsed vendors or drops the category.
     * The loop reads mainCatArray, while removals go to the separate jsonList, so loop indices
     * stay valid. Each removal is saved at once, so earlier removals stay in the list saved for
     * later ones.
     */
    private void loadBusinessSubCategories(){
        try {
            SharedPreferences preferences = VVPollApp.getInstance().getApplicationContext().getSharedPreferences("BusinessMainCategoriesPref", Context.MODE_PRIVATE);
            String screenData = preferences.getString("BusinessMainCategories", "");
            if (screenData.length() != 0) {
                JSONArray mainCatArray = new JSONArray(screenData);
                List<JSONObject> jsonList = networkHelper.toJsonList(mainCatArray); // Make new list from previous list
                for (int ii = 0; ii < mainCatArray.length(); ii++) {
                    JSONObject mainCat = mainCatArray.getJSONObject(ii);
                    if(mainCat.getJSONArray("Vendors").length() == 0 && mainCat.getString("FileURL").endsWith(".json")) {
                        // The resumable download is keyed by the category ID plus "CategoryPref",
                        // giving each category its own key.
                        String subCatJSON = networkHelper.executeResumableGet(mainCat.getString("ID")+"CategoryPref", "service Request Business Sub Categories",mainCat.getString("FileURL"), false, true);
                        JSONArray vendors = networkHelper.updateBusinessSubCategories(mainCat.getString("ID"),subCatJSON);

                        // Example: a reply that yields no vendors and is not "InternetDown"
                        // (including "FileNotFound") drops the category. "InternetDown" instead
                        // falls to the else branch, so the category is kept and tried again on a
                        // later pass.
                        if (vendors.length() == 0  && !"InternetDown".equals(subCatJSON)) {
                            // no vendors loaded: drop the category and its banner ads
                            networkHelper.removeBusinessAdFromBannerAds(VVPollApp.getInstance().getApplicationContext(), mainCat.getString("ID"));
                            jsonList.remove(mainCat);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("BusinessMainCategories", new JSONArray(jsonList).toString());
                            editor.apply();
                        }
                        else networkHelper.updateBusinessMainCategory(mainCat.getString("ID"), vendors);
                    }
                }
            }
        }
        catch (JSONException e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),"loadBusinessSubCategories JSON error :", e);
        }
        catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),"loadBusinessSubCategories error :", e);
        }
    }

    /**
     * Builds a local "New update available" message, dated five minutes ahead, that points at
     * Update.html under the index path. Its MessageID is the GMT date string of that time minus
     * five days, followed by "0". Because the message is saved only when no message has that ID, a
     * second call on the same GMT day adds nothing.
     */
    private void createUpdateMessage(){
        Calendar receivedOn = Calendar.getInstance();
        Messages updMessage = new Messages();
        receivedOn.add(Calendar.MINUTE, 5);
        long receivedOnDateTime = receivedOn.getTimeInMillis();
        updMessage.DateTimeSent = receivedOnDateTime;
        updMessage.PostScheduleDateTime = receivedOnDateTime;
        // The day shift is applied after both timestamps are taken, so it affects only the ID and
        // MessageDate, not DateTimeSent or PostScheduleDateTime.
        receivedOn.add(Calendar.DAY_OF_YEAR, -5);
        SimpleDateFormat sfd = new SimpleDateFormat("yyyyMMdd");
        sfd.setTimeZone( TimeZone.getTimeZone("GMT") );
        String yyyyMMdd = sfd.format(receivedOn.getTime());

        updMessage.MessageID = yyyyMMdd+String.valueOf(0);
        updMessage.MessageDate = yyyyMMdd;
        updMessage.IsDisplayToUser = 1;
        updMessage.IsProcessed = 1;
        updMessage.Title = "New update available";
        updMessage.NativeTitle = VVPollApp.getInstance().translate("New update available");
        updMessage.ContentFile = ConfigManager.shared().getIndexPath()+"Update.html";
        updMessage.ThumbnailFile = "";
        updMessage.IsForAll = 1;
        updMessage.IsRead = 0;

        Messages oldMsg = DbManager.getInstance().getMessageByColumn("MessageID", updMessage.MessageID);
        if(oldMsg == null){
            DbManager.getInstance().saveMessageHeader(updMessage);
            // Loads the content like loadMessageAds: through networkHelper on HONEYCOMB and later,
            // otherwise the shared WebView shows it directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                ArrayList<Messages> msgIDs = new ArrayList<Messages>();
                msgIDs.add(updMessage);
                String requestingServiceStr = getClass().getSimpleName();
                if (networkHelper == null) networkHelper = new MessageLoader();
                networkHelper.loadMessageContent(requestingServiceStr,msgIDs);
            }
            else{
                try{
                    if(webView == null)
                        webView = new MessageWebView(VVPollApp.getInstance().getApplicationContext());
                    webView.showMessage(updMessage);
                }
                catch (Exception e) {
                    AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),"Message Service set update message error:", e);
                }
            }
        }
    }

    /**
     * The three deletions run in order, and each later one runs only when every earlier one
     * returned true. The result is true only when all three succeed.
     */
    private boolean cleanUpTables(){
        Boolean success = false;
        success = DbManager.getInstance().deleteOlderMessages(ConfigManager.shared().getMessageLimitForDeletion());
        success = success && DbManager.getInstance().deleteOlderThumbnails();
        success = success && DbManager.getInstance().trimThumbnailImages(ConfigManager.shared().getThumbnailLimitForDeletion());
        return success;
    }

    /**
     * Runs at most once per calendar day. ConfigUpdateCheck stores the start of the day of the
     * last success, and it is compared with the start of today. A missing config or a failed
     * checkAdFree leaves the timestamp unchanged, so a later pass on the same day tries again.
     */
    private void refreshConfig() {
        if(AppUtils.isNetworkConnected()) {
            Calendar now = Calendar.getInstance();
            if (profile.ConfigUpdateCheck != AppUtils.truncateToDayStart(now)) {
                long previousIntervalTime = ConfigManager.shared().getServiceIntervalTime();
                Config config;
                config = requestConfig();
                if (config != null && checkAdFree()) {
                    Config dbConfig = DbManager.getInstance().getConfig();
                    // A community mismatch only skips saving the config. The ad, category, splash
                    // and message-ad refreshes below still run.
                    if (dbConfig.CommunityID != 0 && config.CommunityID != dbConfig.CommunityID)
                        AppUtils.reportResponseMismatch(dbConfig.CommunityID, config.CommunityID,getClass().getSimpleName()+" refreshConfig", "Config");
                    else {
                        DbManager.getInstance().insertConfig(config);
                        ConfigManager.instance = new ConfigManager();
                        if (ConfigManager.shared().IsGroupMenu())
                            networkHelper.updateTags(config);
                    }
                    requestCtAds();
                    loadBusinessSubCategories();
                    loadSplashData();
                    loadMessageAds();
                    profile.ConfigUpdateCheck = AppUtils.truncateToDayStart(Calendar.getInstance());

                    // Example: an interval that moves from 60 to 30 reschedules the alarm with 30.
                    // An unchanged interval leaves the existing alarm alone.
                    if (previousIntervalTime != ConfigManager.shared().getServiceIntervalTime())
                        VVPollApp.getInstance().scheduleAlarm(ConfigManager.shared().getServiceIntervalTime());

                    String label = "Community : " + VVPollApp.getCommName() + "(" + String.valueOf(ConfigManager.shared().getCommunityID()) + ") From Android";
                    // The profile is reported only as 0 (no profile ID) or 1, not by its actual
                    // ID.
                    String category = "Profile ID : " + String.valueOf(profile.ProfileID == 0 ? 0 : 1);
                    AppUtils.trackEvent(VVPollApp.getInstance().getApplicationContext(), label, category, null, null);
                    Profiles.shared().UpdateProfile(profile);
                }
            }
        }
    }

    /**
     * RightNow carries the current time-slot key from AppUtils.getTimeSlotKey(1). The raw
     * response, failure replies included, is passed straight to processAdConfig.
     */
    private void requestCtAds(){
        Map<String, String> params = new HashMap<String, String>();
        params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
        String inputUrl = ServerUrls.adConfigUrl+"?"+ AppUtils.buildQueryString(params);
        String response = networkHelper.executeSynchronousGet(getClass().getSimpleName()+" Request CT Ads",inputUrl,false);
        networkHelper.processAdConfig(response);
    }

    /**
     * Returns true without a request when the cached IsAdFreeResponse in AdPref has any of its
     * three flags set. With nothing cached (Gson returns null for ""), or with all flags false, it
     * asks the server each time, caches a non-null answer and returns true. It returns false only
     * when that request fails.
     */
    private boolean checkAdFree(){
        SharedPreferences adPref = VVPollApp.getInstance().getApplicationContext().getSharedPreferences("AdPref", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        GetJSONResponseHelper.IsAdFreeResponse hlpAdFreeStatus=null;
        hlpAdFreeStatus = gson.fromJson(adPref.getString("IsAdFreeResponse", ""), GetJSONResponseHelper.IsAdFreeResponse.class);
        if(hlpAdFreeStatus == null || (hlpAdFreeStatus.ShowBannerAdvt == false && hlpAdFreeStatus.ShowFullScreenAdvt == false && hlpAdFreeStatus.ShowMiraRenAdvt == false)){

            Map<String, String> params = new HashMap<String, String>();
            params.put("f", "IsAdFree");
            params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
            params.put("DeviceID", AppUtils.getDeviceId2(VVPollApp.getInstance().getApplicationContext()));
            hlpAdFreeStatus=requestAdFreeStatus(params);
            if(hlpAdFreeStatus != null){
                SharedPreferences.Editor adEditor = adPref.edit();
                gson = new Gson();
                adEditor.putString("IsAdFreeResponse", gson.toJson(hlpAdFreeStatus));
                adEditor.commit();
                return true;
            }
            else return false;
        }
        else return true;
    }

    /**
     * Runs three steps, each gated on connectivity and on native features not being stopped. First
     * it re-registers after an app version change. Then, once a day, it associates the profile and
     * records the returned tags. Then, once a day, it pushes group tags. Only the tag step can
     * make the result false. All changes stay on the in-memory profile, and the caller saves it.
     */
    private boolean refreshProfileAndTags() {
        boolean success = true;
        Calendar now = Calendar.getInstance();
        // re-register with the server after an app version change
        if (AppUtils.isNetworkConnected() && !VVPollApp.isStopNative() && profile.CurrentAppVersion != VVPollApp.getAppVersion(VVPollApp.getInstance().getApplicationContext())){
            updateServerId();
            // The stored version is advanced only when registration produced an ID, so a failed
            // registration is retried on the next pass.
            if (profile.ServerID != 0)
                profile.CurrentAppVersion = VVPollApp.getAppVersion(VVPollApp.getInstance().getApplicationContext());
        }

        // Example: a ProfilesUpdateCheck reset to 0 gives a large daysBetween, so association runs
        // on this pass.
        if (AppUtils.isNetworkConnected() && !VVPollApp.isStopNative() && ConfigManager.shared().IsProfileMenu() && AppUtils.daysBetween(profile.ProfilesUpdateCheck, now.getTimeInMillis()) >= 1L){
            if (profile.ServerID == 0) updateServerId();

            Map<String, String> params = new HashMap<String, String>();
            params.put("Function", "Associate");
            params.put("ProfileID", String.valueOf(profile.ProfileID));
            params.put("FCMTokenID",getFcmToken());
            GetJSONResponseHelper.AssociateResponse apiResponse = requestAssociateProfile(params);
            if (apiResponse != null) {
                // After a fresh registration the request is retried once. ProfilesUpdateCheck is
                // stamped only if the retry succeeds, so otherwise association runs again on the
                // next pass.
                if (apiResponse.Message.equalsIgnoreCase("Invalid Server ID")) {
                    params.remove("ServerID");
                    updateServerId();
                    params.put("ServerID", String.valueOf(profile.ServerID));
                    apiResponse = requestAssociateProfile(params);
                    if (apiResponse != null && apiResponse.Message.equalsIgnoreCase("Invalid Server ID") == false) {
                        DbManager.getInstance().updateTagsChecked(apiResponse.Tags, 1);
                        profile.ProfilesUpdateCheck = Calendar.getInstance().getTimeInMillis();
                    }
                }
                else if (apiResponse.Message.equalsIgnoreCase("Invalid Profile ID")) {
                    // Clearing ServerID also keeps the tag step below from running on this pass,
                    // since that step requires a nonzero ServerID.
                    profile.ProfileID = 0;
                    profile.ServerID = 0;
                    profile.Name = "";
                    profile.Village = "";
                    profile.ImageURL = "";
                }
                else {
                    DbManager.getInstance().updateTagsChecked(apiResponse.Tags, 1);
                    profile.ProfilesUpdateCheck = Calendar.getInstance().getTimeInMillis();
                }
            }
        }

        if(AppUtils.isNetworkConnected() && !VVPollApp.isStopNative() && profile.ServerID != 0 && ConfigManager.shared().IsGroupMenu() && AppUtils.daysBetween (profile.TagsUpdateCheck, now.getTimeInMillis()) >= 1L) {
            // Example: groups named "A" and "B" are sent as Tags "A,B".
            List<String> liTags= AppUtils.getGroupNames((List)DbManager.getInstance().getAllGroups(1));
            Map<String, String> params = new HashMap<String, String>();
            params.put("Function", "UpdateTags");
            params.put("Tags",AppUtils.joinStrings(liTags,","));
            GetJSONResponseHelper.UpdateTagsResponse apiResponse = requestUpdateTags(params);
            if (apiResponse != null) {
                if (apiResponse.Message.equalsIgnoreCase("Invalid Server ID")) {
                    params.remove("ServerID");
                    updateServerId();
                    params.put("ServerID", String.valueOf(profile.ServerID));
                    apiResponse = requestUpdateTags(params);
                }
                // Only a "Success" reply stamps TagsUpdateCheck, and it uses the time captured at
                // the start of the method. Any other reply, or a null response, makes the method
                // return false.
                if (apiResponse != null && apiResponse.Message.equalsIgnoreCase("Success")) {
                    profile.TagsUpdateCheck = now.getTimeInMillis();
                } else success = false;
            } else success = false;
        }
        return success;
    }

    private String getFcmToken() {
        SharedPrefs sharedPrefs = new SharedPrefs("CTFcmSettings");
        // Returns "" when no token has been stored.
        return (String) sharedPrefs.get("fcm_new_registration_id", "");
    }

    /**
     * Same request pattern as requestAssociateProfile, but parses into UpdateTagsResponse.
     */
    private GetJSONResponseHelper.UpdateTagsResponse requestUpdateTags(Map<String, String> params) {
        String inputUrl = ConfigManager.shared().getV1ApiUrlPath();
        String response = networkHelper.postRequest(getClass().getSimpleName()+" UpdateTags", inputUrl, params);
        GetJSONResponseHelper.UpdateTagsResponse tagsResponse=null;

        if (!"InternetDown".equals(response) && !"FileNotFound".equals(response)) {
            Gson gson = new Gson();
            tagsResponse = gson.fromJson(response, GetJSONResponseHelper.UpdateTagsResponse.class);
        }
        return tagsResponse;
    }

    /**
     * Entry point for one pass. Any exception ends the pass and is logged, and profile changes not
     * yet saved are lost.
     */
    void handleIntent(Intent intent) {
        try {
            // Recorded before the early returns, so a skipped pass still counts as the latest
            // alarm run.
            VVPollApp.setAlarmLastSchedule(Calendar.getInstance().getTimeInMillis());
            if(VVPollApp.isServiceRunning(MsgUpdateJobIntentService.class.getName()) || VVPollApp.isServiceRunning(MsgUpdateIntentService.class.getName()))
                return;

            if(VVPollApp.getConfigUrl().length() == 0) return;

            long currentTimeMillis = Calendar.getInstance().getTimeInMillis();


            // An empty index path is taken to mean no config has been loaded yet. Only the config
            // is fetched on this pass, and profile work starts on the next one.
            if(ConfigManager.shared().getIndexPath().length()==0){
                networkHelper = new MessageLoader();
                loadConfig();
            }
            else {
                profile = Profiles.shared().getProfile();
                if (profile == null) {
                    profile = new Profiles();
                    // The new profile gets a client ID generated from the community ID. It is
                    // saved twice: once so registration can read it, and again to store the server
                    // ID.
                    profile.ClientID = AppUtils.generateRandomId(ConfigManager.shared().getCommunityID());
                    networkHelper = new MessageLoader();
                    // saved first: registering reads the client ID from the stored profile
                    Profiles.shared().InsertProfile(profile);
                    if(AppUtils.isNetworkConnected() && !VVPollApp.isStopNative())
                        updateServerId();
                    Profiles.shared().UpdateProfile(profile);
                } else {
                    MessageService messageService = new MessageService(VVPollApp.getInstance().getApplicationContext(), getClass().getSimpleName());
                    // The first check announces messages already stored, even before or without
                    // any download. The broadcast asks the inbox to refresh.
                    if (messageService.notifyNewMessages(Boolean.valueOf(false))) {
                        Intent gIntent = new Intent("com.miraren.updateInboxMessagesAction");
                        VVPollApp.getInstance().getApplicationContext().sendBroadcast(gIntent);
                    }

                    if (AppUtils.isNetworkConnected()) {
                        networkHelper = new MessageLoader();
                        // Must come before process and the later steps, which read these check
                        // times.
                        resetStaleCheckTimes(currentTimeMillis);
                        messageService.process(true, true);
                        messageService.loadWishHeaders();
                        // Reloaded after process and loadWishHeaders, so the UpdateProfile calls
                        // below start from the stored copy, not the one read before processing.
                        profile = Profiles.shared().getProfile();
                        AppUtils.cleanUserEditCache();
                        AppUtils.cleanPersistentCache(VVPollApp.getInstance().getApplicationContext());
                        if (messageService.notifyNewMessages(Boolean.valueOf(false))) {
                            Intent gIntent = new Intent("com.miraren.updateInboxMessagesAction");
                            VVPollApp.getInstance().getApplicationContext().sendBroadcast(gIntent);
                        }
                        // Example: a CleanUpStartTime of 0 is below now, so the profile refresh
                        // and clean-up run on this pass.
                        if (profile.CleanUpStartTime < currentTimeMillis) {
                            boolean allSteps = refreshProfileAndTags();
                            // table clean-up runs at most every 15 days
                            if (AppUtils.daysBetween(profile.TableCleanUpCheck, currentTimeMillis) >= 15) {
                                // When clean-up runs, allSteps holds its result; otherwise it
                                // keeps the result of refreshProfileAndTags.
                                allSteps = cleanUpTables();
                                if (allSteps) profile.TableCleanUpCheck = currentTimeMillis;
                            }
                            // schedule the next clean-up for tomorrow
                            if (allSteps) {
                                Calendar nextWeek = Calendar.getInstance();
                                nextWeek.add(Calendar.DAY_OF_YEAR, 1);
                                // Sets tomorrow at a time picked by randomizeTimeOfDayMillis. If
                                // allSteps is false, CleanUpStartTime stays in the past and the
                                // next pass tries again.
                                profile.CleanUpStartTime = AppUtils.randomizeTimeOfDayMillis(nextWeek.getTime());
                            }
                            Profiles.shared().UpdateProfile(profile);
                        }
                        refreshConfig();
                        // Runs on every online pass, not only on days when refreshConfig fetched a
                        // new config, so missing images and categories are filled in later.
                        loadSplashData();
                        loadBusinessSubCategories();
                    } else if (messageService.notifyNewMessages(Boolean.valueOf(false))) {
                        Intent gIntent = new Intent("com.miraren.updateInboxMessagesAction");
                        VVPollApp.getInstance().getApplicationContext().sendBroadcast(gIntent);
                    }
                }
                // Reached from both the new-profile and existing-profile branches. Example: with a
                // reminder period of 3, an AppUpdateCheck of 0 and a newer non-forced version, the
                // notice is created and AppUpdateCheck becomes now, so the next notice waits at
                // least three days.
                if (AppUtils.daysBetween(profile.AppUpdateCheck, currentTimeMillis) >= ConfigManager.shared().getUpdateReminderDays()
                        && ConfigManager.shared().getUpdatedAppVersion() > VVPollApp.getAppVersion(VVPollApp.getInstance().getApplicationContext())
                        && ConfigManager.shared().IsForceUpdate() == false) {
                    createUpdateMessage();
                    profile.AppUpdateCheck = currentTimeMillis;
                    Profiles.shared().UpdateProfile(profile);
                }
            }
        } catch(Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),"Message Service onHandleIntent error:", e);
        }
    }

}
