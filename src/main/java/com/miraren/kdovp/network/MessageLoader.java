/*
 * Fetches server content for a messaging app and stores it on the device. It writes each day's
 * message headers into the local database, and it prefetches message HTML together with its
 * stylesheets, scripts, fonts, images and nested pages into the Volley cache. It also parses
 * config, ad and business-category JSON into SharedPreferences and database rows. The blocking
 * helpers fetchString, fetchBitmap and postRequest wait on Volley futures, and fetchString reports
 * failure through the sentinel strings "InternetDown" and "FileNotFound", which callers test
 * before parsing. Asynchronous server calls use this object as their listener, and the replies
 * reach the callback set through setCallback. The loadedUrls list is shared state for one
 * message's link crawl.
 */
package com.miraren.kdovp.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.StringPair;
import com.miraren.kdovp.ads.AdMessageCache;
import com.miraren.kdovp.models.CTAds;
import com.miraren.kdovp.models.CTFileUtils;
import com.miraren.kdovp.models.CTWish;
import com.miraren.kdovp.models.Config;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Groups;
import com.miraren.kdovp.models.Messages;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.models.ServerRequestCallback;
import com.miraren.kdovp.models.WishType;
import com.miraren.kdovp.preference.SharedPrefs;
import com.miraren.kdovp.service.MessageService2;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.CacheRecord;
import com.miraren.vvpoll.CacheManager;
import com.miraren.nativeface.IndicTransliterator;
import com.google.gson.Gson;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Implements NetworkCallback so that every ServerRequest built with this as listener reports back
 * through networkReqSuccessListener or networkReqErrorListener.
 */
public class MessageLoader implements NetworkCallback {
    /**
     * Receives the results of asynchronous requests; it must be set through setCallback before any
     * request sent with this listener completes, because both listener methods call it directly.
     */
    private ServerRequestCallback callback;
    /**
     * URLs already visited during the current message's link crawl; it stops loadInternalLinks
     * from fetching or recursing into the same page twice, and loadMessageContent clears it for
     * each message.
     */
    private ArrayList<String> loadedUrls = new ArrayList<>();

    /**
     * Builds the success listener for a queued image download; the decoded bitmap itself is
     * discarded, because the aim is only to have the response cached and then copied per message
     * type.
     */
    private Response.Listener<Bitmap> createBitmapListener(final int type, final String url){
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // By the time this listener runs, the response is expected in the Volley cache, so
                // cacheFileForType can copy it out by hashed URL.
                cacheFileForType(type, url);
            }
        };
    }

    /**
     * Sends the GetCommunityInfo call asynchronously; the tag "Request Community Information" is
     * what networkReqSuccessListener matches, and that method reads newCommProfileID back from the
     * reported URL's query, so the tag and the parameter name must stay as they are.
     */
    private void requestCommunityInfo(int communityID, long commProfileID){
        Map<String, String> nameValuePairs = new HashMap<String, String>();
            nameValuePairs.put("f", "GetCommunityInfo");
            nameValuePairs.put("CommunityID", String.valueOf(communityID));
            nameValuePairs.put("newCommProfileID", String.valueOf(commProfileID));

            ServerRequest or = new ServerRequest("https://www.portal.example/api/NewAPI.aspx", nameValuePairs, this);
            or.sendRequest("Request Community Information", Request.Priority.HIGH, 0L, false);
    }

    /**
     * Merges business vendor ads into the banner ad list and replaces the cached ads with the
     * result; each vendor is tagged AdType 4 and inserted SlotCount times. Example: banners
     * [A,B,C,D,E], one vendor X with SlotCount 2 gives [A,B,X,C,D,X,E], with X inserted at index 2
     * and then at index 5.
     */
    private void insertBusinessAdsInBannerAds(JSONArray AdsInBannerArray, JSONArray businessAdArray){
        try {
            // change AdsInBannerArray to list of JSONObject
            List<JSONObject> result = new ArrayList<JSONObject>();
            for (int i = 0; i < AdsInBannerArray.length(); i++) {
                result.add(AdsInBannerArray.getJSONObject(i));
            }
            // Vendors go in at indexes 2, 5, 8 and onward across all vendors, so there are gap
            // original entries between any two inserted ads.
            Integer gap = 2;
            Integer currentPosition = 3;
            currentPosition = currentPosition - 1; //Change Postion in 0 based index

            for(int j=0; j<businessAdArray.length();j++) {
                JSONObject mAds = businessAdArray.getJSONObject(j);
                mAds.put("AdType", 4);
                int slot = mAds.getInt("SlotCount");
                for(int k=0; k<slot; k++){
                    // ArrayList.add(index, item) accepts an index equal to the size, so the test
                    // uses >=; past the end, the ad is appended instead, and later slots pile up
                    // at the tail.
                    if(result.size()>=currentPosition){
                        result.add(currentPosition, mAds);
                    }else{
                        result.add(mAds);
                    }

                    // The insertion has already shifted later items by one, so advancing by gap +
                    // 1 leaves exactly gap existing entries before the next slot.
                    currentPosition = currentPosition + gap + 1;
                }
            }

            // The ads are saved and then reloaded in that order, so the cache reads back the
            // stored list that now holds the business ads.
            AdMessageCache.getInstance().setCachedAds(new JSONArray(result));
            AdMessageCache.getInstance().saveAds();
            AdMessageCache.getInstance().reload();
        } catch (JSONException e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "insertBusinessAdsInBannerAds error :", e);
        }
    }

    /**
     * When isCache is true, copies the Volley-cache file named by the hashed URL from the
     * CacheManager directory into the given data folder under the same hashed name. A missing
     * source file is skipped, and any exception is swallowed, so a failed copy leaves no trace.
     */
    private void copyCachedFile(boolean isCache, String url, String folderName){
        try {
            if(isCache) {
                File saveFilePath = new CacheManager(VVPollApp.getInstance().getApplicationContext()).getCacheDirectory();
                File f = new File(saveFilePath, AppUtils.hashedFileName(url));

                if (f.exists()){
                    File sourceFile = f;
                    File destFile = new File(CTFileUtils.getDataFilePath(VVPollApp.getInstance().getApplicationContext(), folderName, AppUtils.hashedFileName(url)));
                    AppUtils.copyFile(sourceFile, destFile);
                }

            }
        } catch (Exception e){

        }
    }

    /**
     * Reports whether message content may be cached in the background. It returns false once
     * AppUtils.daysBetween, measured from the last app share to now, exceeds
     * DisableBackgroundCacheAfter (default 1, written by processAdConfig). Example: duration 1 and
     * a result of 3 gives false, while a result of 1 still gives true. Any exception leaves the
     * answer true.
     */
    private boolean isBackgroundCacheEnabled() {
        try {
            final SharedPreferences sp = VVPollApp.getInstance().getApplicationContext().getSharedPreferences("SplashPref",
                    Context.MODE_PRIVATE);
            final int duration = sp.getInt("DisableBackgroundCacheAfter", 1);

            if (AppUtils.daysBetween(VVPollApp.getInstance().getLastAppShare(), System.currentTimeMillis())
                    > duration)
                return false;
        } catch (Exception e) {

        }

        return true;
    }

    /**
     * Decides whether an ad or vendor is shown in the current community. It returns false when the
     * community ID is 0. Otherwise it returns true in three cases: both lists are empty, or the
     * include list is empty and the exclude list lacks the ID, or the include list contains the
     * ID. Both fields are tested with String.contains on the ID's decimal text.
     */
    private boolean isDisplayedInCommunity(JSONObject ad){
        boolean result = false;
        try {
            // getString throws when either field is absent, so a missing DisplayInCommunity or
            // DontDisplayInCommunity key makes the ad hidden through the catch.
            if(ConfigManager.shared().getCommunityID()!=0 &&
                    ((ad.getString("DisplayInCommunity").length()==0 && ad.getString("DontDisplayInCommunity").length()==0) ||
                    (ad.getString("DisplayInCommunity").length()==0 && !ad.getString("DontDisplayInCommunity").contains(String.valueOf(ConfigManager.shared().getCommunityID()))) ||
                    (ad.getString("DisplayInCommunity").contains(String.valueOf(ConfigManager.shared().getCommunityID()))))){
                result = true;
            }
        }catch (JSONException e){

        }

        return result;
    }



    /**
     * A no-op listener; queueStringRequest fetches only to fill the Volley cache, so the body is
     * not needed.
     */
    private Response.Listener<String> stringListener(){
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        };
    }

    /**
     * Holds one target entry from a header's RelativeIDLevels. Both values are kept as the strings
     * read from JSON, and matchesRelativeIDLevel parses the level with Integer.valueOf.
     */
    public class RelativeIDLevel{
        public String profileId;
        public String level;
    }

    /**
     * Expects an object whose RelativeIDLevels key holds the array, which is the wrapped form that
     * parseMessageHeader stores. On malformed JSON it logs the error and returns the entries
     * parsed before the failure, possibly none.
     */
    private List<RelativeIDLevel> parseRelativeIDLevels(final String TAG, final String relativeIDLevels) {
        List<RelativeIDLevel> relativeIDLevels2 = new ArrayList<>();

        try {
            JSONObject jsonObjResponse = new JSONObject(relativeIDLevels);
            JSONArray jSONArrayResponse = jsonObjResponse.getJSONArray("RelativeIDLevels");

            for (int i = 0; i < jSONArrayResponse.length(); i++){
                JSONObject item = jSONArrayResponse.getJSONObject(i);
                RelativeIDLevel relativeIDLevel = new RelativeIDLevel();
                relativeIDLevel.profileId = item.getString("ProfileID");
                relativeIDLevel.level = item.getString("Level");
                relativeIDLevels2.add(relativeIDLevel);
            }

        } catch (JSONException e){
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), TAG + " getRelativeIDLevels JSON error:" ,e);
        }

        return relativeIDLevels2;
    }

    /**
     * Starts the community switch chain. The reply tagged "Request GetLoginTokenForRegRequest" is
     * routed by networkReqSuccessListener to handleLoginTokenResponse with CommunityID read from
     * the URL query, and a success there triggers requestCommunityInfo.
     */
    private void requestLoginToken(int communityId){
        Map<String, String> nameValuePairs = new HashMap<String, String>();
        nameValuePairs.put("f", "GetLoginTokenForRegRequest");
        nameValuePairs.put("CommunityID", String.valueOf(communityId));
        nameValuePairs.put("RegRequestID", String.valueOf(VVPollApp.getRegReqId()));
        ServerRequest or = new ServerRequest("https://www.portal.example/api/NewAPI.aspx", nameValuePairs, this);
        or.sendRequest("Request GetLoginTokenForRegRequest", Request.Priority.IMMEDIATE, 0L, false);
    }



    /**
     * Only types 1, 2 and 4 get a copy in the "cache" data folder; for any other type the content
     * stays only in the Volley cache.
     */
    private void cacheFileForType(int type, String url) {
        if(type==2 || type==1 || type==4){
            copyCachedFile(true, url, "cache");
        }
    }

    /**
     * Crawls the anchors in a fetched page. For each absolute link that contains "portal", ".html"
     * and "IsWv=1" and has not yet been visited, it marks the link visited. It then takes the page
     * from the cache or fetches it synchronously. It queues the page's stylesheets, scripts and
     * fonts, and when isCacheableUrl allows, it queues the page's images and recurses into its
     * links.
     */
    private void loadInternalLinks(final String TAG, final int messageType, final String messageId, Document doc) {
        try {
            ArrayList<String> links = extractAttributes(doc, "a[href]", "href");
            String unresolvedUrl = "";
            for (int i = 0; i < links.size(); ++i) {
                // All three substrings are needed, so links with any other form, and links already
                // in loadedUrls, are not fetched; the visited check is what bounds the recursion.
                if (links.get(i).contains("portal") && links.get(i).contains(".html") && links.get(i).contains("IsWv=1") && !loadedUrls.contains(links.get(i))) {
                    loadedUrls.add(links.get(i));
                    String html = "";
                    final Cache.Entry entry = AppUtils.getCacheEntry(messageType, links.get(i));

                    // An uncached link is fetched here, but if the last link fetched in this loop
                    // still has no cache entry, the loop stops instead of fetching more, which
                    // avoids queueing pages whose predecessor never reached the cache.
                    if (entry == null) {
                        if(unresolvedUrl.length() != 0 &&
                                RequestManager.getInstance().getRequestQueue().getCache().get(unresolvedUrl) == null){
                            break;
                        }

                        unresolvedUrl = links.get(i);

                        html = fetchString(messageId + " Request " + TAG + " " + String.valueOf(i) + " href html",
                                links.get(i), true, false);
                        // Only real content is copied out; a sentinel result means there is
                        // nothing in the cache to copy.
                        if(!html.equals("InternetDown") && !html.equals("FileNotFound")) {
                            cacheFileForType(messageType, links.get(i));
                        }
                    } else {
                        html = new String(entry.data);
                    }

                    // A failed fetch clears unresolvedUrl, so one unreachable link does not make
                    // the next uncached link stop the loop.
                    if(html.equals("InternetDown") || html.equals("FileNotFound")) {

                        unresolvedUrl = "";
                    } else {
                        Document innerDoc = Jsoup.parse(html);
                        loadInternalResources(TAG + " " + String.valueOf(i), messageId, innerDoc);
                        // Resources are always queued, but images and deeper links only for URLs
                        // that isCacheableUrl accepts, so a Command URL or IsCache other than Y
                        // ends the crawl at this page.
                        if(isCacheableUrl(links.get(i))){
                            loadInternalImages(TAG + " " + String.valueOf(i), messageType, messageId, innerDoc);
                            loadInternalLinks(TAG + " " + String.valueOf(i), messageType, messageId, innerDoc);
                        }
                    }
                }

            }
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "Message Service loadMsgInternalLink error:" ,e);
        }
    }

    /**
     * Downloads an image synchronously at low priority and returns the decoded bitmap, or null on
     * interrupt, error or timeout. The future serves as both listener and error listener, and each
     * attempt has a 20-second socket timeout with Volley's default retries and backoff. It blocks
     * the calling thread for up to 60 seconds.
     */
    public Bitmap fetchBitmap(String url, String tag, boolean shouldCache) {
        RequestFuture<Bitmap> future = RequestFuture.newFuture();
        ResizableImageRequest ir = new ResizableImageRequest(url, future, 0, 0, Bitmap.Config.ARGB_8888, future);
        ir.setShouldCache(shouldCache);
        ir.setPriority(Request.Priority.LOW);
        ir.setRetryPolicy(new DefaultRetryPolicy(20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance().addToRequestQueue(ir, tag);

        try {
            // The overall 60-second wait covers all retry attempts; a longer retry chain ends here
            // as a TimeoutException and returns null.
            return future.get(60L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        } catch (TimeoutException e) {
        }

        return null;
    }

    /**
     * Applies the same include and exclude rules as isDisplayedInCommunity, but to the configured
     * default language. optString turns missing fields into empty strings, so an object with
     * neither field is shown whenever a default language is set. An empty default language always
     * hides it.
     */
    private boolean isDisplayedInLanguage(JSONObject ad){
        boolean result = false;
        try {
            if(ConfigManager.shared().getDefaultLanguage().length()!=0 &&
                    ((ad.optString("DisplayInLanguage").length()==0 && ad.optString("DontDisplayInLanguage").length()==0) ||
                    (ad.optString("DisplayInLanguage").length()==0 && !ad.optString("DontDisplayInLanguage").contains(String.valueOf(ConfigManager.shared().getDefaultLanguage()))) ||
                    (ad.optString("DisplayInLanguage").contains(String.valueOf(ConfigManager.shared().getDefaultLanguage()))))){
                result = true;
            }
        }catch (Exception e){

        }

        return result;
    }

    /**
     * A no-op error listener for image prefetches; a failed image is simply left out of the cache.
     */
    private Response.ErrorListener errorListener(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    /**
     * Fetches Header/<messageId>.txt for the current community with JSON validation and no
     * caching, and maps the header into a Messages object. It returns null on a sentinel result or
     * on any exception, including a missing required key, so callers skip that message. Boolean
     * flags arrive as the strings "true" and "false" and become 1 and 0.
     */
    private Messages parseMessageHeader(final String messageDate, Boolean schedule) {
        try {
            Messages messages;
            String message = executeSynchronousGet("getMessageHeader",
                    ConfigManager.shared().getIndexPath() + "Header/" + messageDate + ".txt?CID="
                            + String.valueOf(ConfigManager.shared().getCommunityID()), false
            );

            if (message.equals("InternetDown") || message.equals("FileNotFound"))
                return null;

            messages = new Messages();
            JSONObject jsonObjResponse = new JSONObject(message);

            messages.IsForAll = jsonObjResponse.getString("IsForAll").equals("true") ? 1 : 0;
            messages.Groups = jsonObjResponse.getString("Groups");

            // Wraps the array so that parseRelativeIDLevels can read it. Example:
            // [{"ProfileID":"5","Level":"2"}] becomes
            // {"RelativeIDLevels":[{"ProfileID":"5","Level":"2"}]}, while an empty [] is stored as
            // "".
            messages.RelativeIDLevels = jsonObjResponse.getString("RelativeIDLevels").equals("[]") ? "" : "{\"RelativeIDLevels\":" + jsonObjResponse.getString("RelativeIDLevels") + "}";
            messages.IsForProfileList = jsonObjResponse.getString("IsForProfileList").equals("true") ? 1 : 0;

            messages.IsPersonal = jsonObjResponse.getString("IsPersonal").equals("true") ? 1 : 0;

            messages.DateTimeSent = AppUtils.parseDateToMillis(
                    jsonObjResponse.getString("DateTimeSent"), "yyyy-MM-dd'T'HH:mm", "GMT");
            final long postScheduleDateTime = AppUtils.parseDateToMillis(
                    jsonObjResponse.getString("PostScheduleDateTime"), "yyyy-MM-dd'T'HH:mm", "GMT");

            Calendar now = Calendar.getInstance();

            // Example: a header scheduled for 10:00 and parsed at 10:30 with schedule set is
            // stored for 10:32, so an overdue post is still scheduled a little ahead instead of in
            // the past.
            if(schedule && postScheduleDateTime <= now.getTimeInMillis()) { //Update with 2 minutues if PostScheduleDateTime is past
                now.add(Calendar.MINUTE, 2);
                messages.PostScheduleDateTime = now.getTimeInMillis();
            } else
                messages.PostScheduleDateTime = postScheduleDateTime;

            messages.Title = jsonObjResponse.getString("Title");
            // NativeTitle is optional; without it the field keeps the value Messages starts with.
            if(jsonObjResponse.has("NativeTitle")){
                messages.NativeTitle = jsonObjResponse.getString("NativeTitle");
            }
            messages.Summary = jsonObjResponse.getString("Summary");
            messages.IsSilent = jsonObjResponse.getString("IsSilent").equals("true") ? 1 : 0;
            messages.IsImportant = jsonObjResponse.getString("IsImportant").equals("true") ? 1 : 0;
            messages.ThumbnailFile = jsonObjResponse.getString("ThumbnailFile");
            messages.ContentFile = jsonObjResponse.getString("ContentFile");
            // These opt getters tolerate missing keys: ShareUrl becomes "", WishID becomes 0 and
            // SaveLocal becomes 0.
            messages.ShareUrl = jsonObjResponse.optString("ShareUrl");
            messages.WishID = jsonObjResponse.optLong("WishID");
            messages.SaveLocal = jsonObjResponse.optBoolean("SaveLocal") ? 1 : 0;

            // A header whose CommunityID differs from the configured one is kept but marked
            // processed, not alerted and not displayed, and the mismatch is reported. The check
            // applies only when both IDs are nonzero.
            if(jsonObjResponse.optInt("CommunityID")!=0 &&
                    ConfigManager.shared().getCommunityID()!=0 &&
                    jsonObjResponse.optInt("CommunityID")!=ConfigManager.shared().getCommunityID()){
                messages.IsProcessed = 1;
                messages.IsAlertProcessed = 0;
                messages.IsDisplayToUser = 0;
                AppUtils.reportResponseMismatch(ConfigManager.shared().getCommunityID(), jsonObjResponse.optInt("CommunityID"), MessageLoader.class.getSimpleName(), "Header");
            }

            return messages;
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Handles the login-token reply. Status 0 reports failure code 1 to the callback, and status 1
     * creates a login session with the returned token, keeping the current login process, then
     * requests community info for the returned ProfileID. Any other status does nothing.
     */
    private void handleLoginTokenResponse(int communityId, String response){

        GetJSONResponseHelper.GetLoginTokenForRegRequestResponse readResponse =
                (new Gson()).fromJson(response, GetJSONResponseHelper.GetLoginTokenForRegRequestResponse.class);

        if (readResponse.Status==0){

            callback.ServerRequestFailureCallback(1);

        } else if (readResponse.Status==1){

            VVPollApp.getInstance().getSessionManager().createLoginSession(readResponse.LoginToken, VVPollApp.getInstance().getSessionManager().getLoginProcess());
            requestCommunityInfo(communityId, readResponse.ProfileID);
        }
    }

    /**
     * Switches the device to the new community. It fails with code 1 unless Status is 1 and a
     * nonzero profile ID came back. Otherwise it rebuilds the local profile under the new ID,
     * wipes all tables, resets app state for the new community and points the config URL at
     * BasePath + "Config.json".
     */
    private void handleCommunityInfoResponse(String response, long commProfileID){
        GetJSONResponseHelper.GetCommunityInfoResponse readResponse =
                (new Gson()).fromJson(response, GetJSONResponseHelper.GetCommunityInfoResponse.class);

        if(readResponse.Status!=1 || commProfileID==0){

            callback.ServerRequestFailureCallback(1);

        } else {

            // The current profile must be read before deleteAllTables, because the wipe removes
            // it; only its name and image URL carry over to the new profile record.
            Profiles originalProfile = Profiles.shared().getProfile();

            Profiles profile = new Profiles();
            profile.ProfileID = commProfileID;
            profile.Name = originalProfile.Name;
            profile.ImageURL = originalProfile.ImageURL;

            DbManager.getInstance().deleteAllTables();

            Profiles.shared().InsertProfile(profile);
            Profiles.shared().UpdateBasicProfile(profile);

            // Clears the static ConfigManager instance that held the previous community's values.
            ConfigManager.instance = null;

            VVPollApp.setMsgLang("");
            VVPollApp.setFirstRun(true);
            VVPollApp.setStopNative(false);

            // Removes the old community name's translation before the new name is stored; a
            // non-empty NativeName is then stored as the translation for the new name.
            DbManager.getInstance().deleteTransValue(VVPollApp.getCommName());

            VVPollApp.setCommName(readResponse.Name);
            if(readResponse.NativeName.length()!=0){
                DbManager.getInstance().insertTransValue(readResponse.Name, readResponse.NativeName,
                        readResponse.NativeName, readResponse.NativeName);
            }
            VVPollApp.getInstance().setReferrerCid("");
            VVPollApp.getInstance().setReferrerPath("");
            VVPollApp.getInstance().setMyCid(readResponse.ID);
            VVPollApp.getInstance().setAdvtId("");
            // Recording the share time as now restarts the window that isBackgroundCacheEnabled
            // measures.
            VVPollApp.getInstance().setLastAppShare(System.currentTimeMillis());

            // Only the config URL is set here; the new community's Config.json is fetched by other
            // code.
            String configUrl = readResponse.BasePath + "Config.json";
            VVPollApp.setConfigUrl(configUrl);

            VVPollApp.setRegReqId(0L);
            VVPollApp.setRegReqStatus("");
        }
    }

    /**
     * Returns the stored FCM registration token, or "" when none has been saved.
     */
    private String getFcmRegistrationId() {
        SharedPrefs sp = new SharedPrefs("CTFcmSettings");
        String regId = (String) sp.get("fcm_new_registration_id", "");
        return regId;
    }


    /**
     * Accepts text that parses as either a JSON object or a JSON array; anything else, including
     * an empty string, is reported as invalid.
     */
    private boolean isJsonValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prefetches each stored business main category's full-banner image. It builds
     * splashAdsUrl/<ID>/FullBanner<columns>.jpg, so ID "7" with a column count of 3 ends in
     * "/7/FullBanner3.jpg". Images not yet cached as type 4 are downloaded one after another on
     * the calling thread and then copied out. JSON and other errors are logged separately.
     */
    private void loadBusinessMainCategoryImages() {
        try {
            final Context ctx = VVPollApp.getInstance().getApplicationContext();
            SharedPreferences sp = ctx.getSharedPreferences("BusinessMainCategoriesPref", Context.MODE_PRIVATE);
            String businessMainCategoriesPref = sp.getString("BusinessMainCategories", "");
            if(businessMainCategoriesPref.length()!=0){
                JSONArray jsonArray = new JSONArray(businessMainCategoriesPref);

                for(int i=0; i<jsonArray.length();i++){
                    JSONObject mainCategory = jsonArray.getJSONObject(i);
                    String url = ServerUrls.splashAdsUrl +"/"+ mainCategory.getString("ID") +"/FullBanner"+ String.valueOf(AppUtils.getColumnCount()) +".jpg";

                    Cache.Entry entry = AppUtils.getCacheEntry(4, url);
                    if (entry == null) {
                        Bitmap response = fetchBitmap(url, "Service Request BusinessMainCategories Image " + mainCategory.getString("ID"), true);
                        // The copy runs only when the bitmap arrived, since a null result means
                        // there is no cache entry to copy.
                        if(response!=null)
                            cacheFileForType(4, url);
                    }
                }
            }
        } catch (JSONException e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "load business main Category img JSON error :", e);
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "load business main Category img error :", e);
        }
    }

    /**
     * Counts a successful index check only when called from MessageService2. It increments the
     * lastAccess counter and stamps the update time on the stored service-availability record.
     */
    private void recordServiceRun(final String serviceName) {
        // update access counter on MessageService alone
        if (serviceName.equals(MessageService2.class.getSimpleName())) {
            CacheRecord rec = VVPollApp.getServiceAvailability();
            rec.lastAccess = rec.lastAccess + 1;
            rec.setUpdatedAt(System.currentTimeMillis());
            VVPollApp.setServiceAvailability(rec);
        }
    }

    /**
     * Decides whether a linked page may be crawled further. A Command parameter always blocks it,
     * and an IsCache parameter allows it only when its trimmed value is "Y" in any case. Without
     * either parameter, the NestedMessageCache preference decides, with a default of false.
     * Example: "?Command=x&IsCache=Y" gives false, because Command is checked first.
     */
    private boolean isCacheableUrl(String url) {
        Uri uri = Uri.parse(url);

        if(uri.getQueryParameter("Command")!=null){
            return false;

        } else if(uri.getQueryParameter("IsCache")!=null){
            if (uri.getQueryParameter("IsCache").trim().equalsIgnoreCase("Y")){
                return true;
            }

        } else {
            final boolean nestedMessageCache = VVPollApp.getInstance().getApplicationContext().getSharedPreferences("SplashPref", Context.MODE_PRIVATE)
                    .getBoolean("NestedMessageCache", false);

            if(nestedMessageCache)
                return true;
        }

        return false;
    }

    /**
     * Evicts the URL from the Volley cache when its prefetch fails, so a leftover entry cannot
     * make loadInternalResources treat it as cached, and a later pass requests it again.
     */
    private Response.ErrorListener removeCacheErrorListener(final String url) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                RequestManager.getInstance().getRequestQueue().getCache().remove(url);

            }
        };
    }

    /**
     * Decides whether a personal message applies to a profile. It returns "YES" when
     * PersonalMessages/<profile>/<id> exists. When that file is not found, or the profile ID is 0,
     * it checks Messages/<id>, giving "YesForAll" if found and the sentinel otherwise. A network
     * failure on the personal lookup gives "InternetDown", and an exception is logged and leaves
     * "YES".
     */
    public String evaluatePersonalMessage(final String TAG,final long profileId, final String messageID) {
        String evaluation = "YES";

        try {
            String response = "FileNotFound";

            // Profile 0 skips the personal lookup, and the response stays "FileNotFound", which
            // leads straight to the general lookup.
            if(profileId != 0) {
                response = fetchString("EvaluatePersonal",
                        ConfigManager.shared().getIndexPath() + "PersonalMessages/" + profileId + "/" + messageID,
                        false, false
                );
            }

            if(response.equals("FileNotFound")){
                response = fetchString("EvaluatePersonal",
                        ConfigManager.shared().getIndexPath() + "Messages/" + messageID,
                        false, false);

                if(response.equals("InternetDown") || response.equals("FileNotFound")) {
                    evaluation = response;
                } else {
                    evaluation = "YesForAll";
                }

            } else if(response.equals("InternetDown")) {
                evaluation = "InternetDown";
            }

        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), TAG + " EvaluatePersonal error:" ,e);
        }

        return evaluation;
    }

    /**
     * Sends a HEAD request and compares the Last-Modified header, in milliseconds, with the given
     * time. It returns true when the remote copy is newer or when any exception occurs.
     * getLastModified returns 0 when the header is absent, so a missing header reads as not
     * modified for any non-negative lastModified.
     */
    public boolean isRemoteModifiedSince(String url, long lastModified) {
        boolean result = true;

        try {
            // HttpURLConnection.setFollowRedirects is static, so turning it off applies to every
            // HttpURLConnection the process opens afterwards, not only to this one.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =
                    (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("HEAD");
            con.setConnectTimeout(20000);
            long currentTime = con.getLastModified();
            if (currentTime <= lastModified)
                result = false;
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Probes a URL with a HEAD request. It returns "" for HTTP 200 and "FileNotFound" for text
     * without "http" or a malformed URL. Other I/O failures give "InternetDown".
     */
    public String checkUrlStatus(String url) {
        String result = "InternetDown";

        try {
            if (!url.contains("http")) {
                return "FileNotFound";
            }

            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestProperty("Accept-Encoding", "");
            con.setRequestMethod("HEAD");
            int responseCode = con.getResponseCode();
            // A non-200 code counts as "InternetDown" when its digits appear in the
            // InternetDownStatusCodes preference (default "503"). Example: "502,503" with 503
            // gives InternetDown, while 404 is tracked as an unhandled status and gives
            // FileNotFound.
            if (responseCode != 200) {
                if (VVPollApp.getInstance().getApplicationContext().getSharedPreferences("SplashPref", Context.MODE_PRIVATE)
                        .getString("InternetDownStatusCodes", "503").contains(String.valueOf(responseCode))) {
                    return "InternetDown";
                }

                AppUtils.trackEvent(VVPollApp.getInstance().getApplicationContext(), "Unhandled Status",
                        String.valueOf(responseCode), null, null);
                return "FileNotFound";
            }

            result = "";
        } catch (MalformedURLException e) {
            result = "FileNotFound";
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Downloads through ResumableDownload, passing the LastModified value stored in the named
     * preference file, and saves the new value afterwards. Without a completed fetch or usable
     * content the result stays "InternetDown", and an exception is logged and falls back to
     * executeSynchronousGet.
     */
    public String executeResumableGet(String lastModifiedPref, String TAG, String url, boolean shouldCache, boolean isJSONValidator) {
        String response = "InternetDown";

        try {

            SharedPreferences sp = VVPollApp.getInstance().getApplicationContext().getSharedPreferences(lastModifiedPref, Context.MODE_PRIVATE);
            String lastModified = sp.getString("LastModified", "");

            ResumableDownload download = new ResumableDownload(VVPollApp.getInstance().getApplicationContext(), lastModified);
            // A completed download is accepted only when non-empty and, if validation is
            // requested, valid JSON; the temporary file is deleted either way.
            if (download.fetch(url)) {
                String content = AppUtils.readFileAsString(download.getFilePath());
                if (content.length() != 0 && (!isJSONValidator || isJsonValid(content))) {
                    response = content;
                }

                AppUtils.deleteFileAtPath(download.getFilePath());
            } else {
                File file = new File(download.getFilePath());
                if(file.length() <= 0){
                    response = executeSynchronousGet(TAG, url, shouldCache);
                }
            }

            // The LastModified value is saved even after a failed fetch, so the next call passes
            // whatever ResumableDownload last reported.
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("LastModified", download.getLastModified());
            editor.apply();
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), TAG + " executeResumableSynchronousGetRequest error:", e);
            response = executeSynchronousGet(TAG, url, shouldCache);
        }

        return response;
    }

    /**
     * Sends a blocking POST with retries disabled and no listener, and returns whatever
     * ServerRequest.sendBlocking gives back.
     */
    public String postRequest(final String TAG, String url, Map<String, String> nameValuePairs) {
        ServerRequest or = new ServerRequest(Request.Method.POST, url, nameValuePairs, null);
        or.setRetryCount(0);
        return or.sendBlocking("Request " + TAG, Request.Priority.NORMAL, 0L, false);
    }

    /**
     * Performs a blocking GET through the shared Volley queue at low priority, with a 20-second
     * timeout per attempt and the default retries, and waits up to 60 seconds. It returns the body
     * on success. The JSON-validator flag is handed to ApiStringRequest.
     */
    public String fetchString(String TAG, String url, boolean shouldCache, boolean isJSONValidator) {
        RequestFuture<String> future = RequestFuture.newFuture();
        ApiStringRequest or = new ApiStringRequest(url, future, future, isJSONValidator);
        or.setShouldCache(shouldCache);
        or.setPriority(Request.Priority.LOW);
        or.setRetryPolicy(new DefaultRetryPolicy(20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance().addToRequestQueue(or, "Request" + TAG);
        try {
            return future.get(60L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        } catch (TimeoutException e) {
        } catch (ExecutionException e) {
            // Only an ExecutionException whose cause NetworkErrors.isServerError accepts becomes
            // "FileNotFound"; interruption, timeout and every other failure fall through to
            // "InternetDown".
            if (NetworkErrors.isServerError(e.getCause()))
                return "FileNotFound";
        }
        return "InternetDown";
    }

    /**
     * Builds the Register form from device, profile, campaign, account email and FCM data. With
     * isSync it posts and blocks, returning the response body. Otherwise it sends the form
     * asynchronously and returns "" at once, and the reply reaches the callback through
     * networkReqSuccessListener.
     */
    public String registerProfileToServer(String url, boolean isSync) {

        StringPair campaignCodeWithSoftCode = VVPollApp.getCTCampaign();

        Map<String, String> nameValuePairs = new HashMap<String, String>();
        nameValuePairs.put("Function", "Register");

        nameValuePairs.put("DeviceID", AppUtils.getDeviceId2(VVPollApp.getInstance().getApplicationContext()));
        nameValuePairs.put("ClientID", String.valueOf(Profiles.shared().getProfile().ClientID));
        // Example DeviceInfo value:
        // "SDKVersion:30,Resolution:w=1080,H=2340,Database:Comm_kdovp.db-10".
        nameValuePairs.put("DeviceInfo", "SDKVersion:" + String.valueOf(Build.VERSION.SDK_INT)
                        + ",Resolution:w=" + AppUtils.getScreenWidth() + ",H=" + AppUtils.getScreenHeight() + ",Database:Comm_kdovp.db-" + String.valueOf(10)
        );
        nameValuePairs.put("ClientOS", "Android");
        nameValuePairs.put("MiraRen", "1");
        nameValuePairs.put("CurrentAppVersion", String.valueOf(VVPollApp.getAppVersion(VVPollApp.getInstance().getApplicationContext())));

        String emails = TextUtils.join(";", AppUtils.getAccountEmails(VVPollApp.getInstance().getApplicationContext()));
        nameValuePairs.put("GmailID", emails);
        nameValuePairs.put("CampaignID", campaignCodeWithSoftCode.first);
        nameValuePairs.put("TrackingID", campaignCodeWithSoftCode.second);
        nameValuePairs.put("FCMTokenID", getFcmRegistrationId());

        // The synchronous branch uses a fresh tag from the class name; the asynchronous branch
        // relies on the fixed tag in sendRegisterDevice.
        if (isSync) {
            final String TAG = this.getClass().getSimpleName() + " registerProfileToServer";
            return postRequest(TAG, url, nameValuePairs);
        } else {
            sendRegisterDevice(url, nameValuePairs);
            return "";
        }
    }

    /**
     * Checks whether relativeID contains "<ProfileID>-<n>" for any entry and any n from its level
     * down to 1. Example: ProfileID "42", Level "2" and relativeID "17-1,42-1" tries "42-2" and
     * then matches "42-1". A non-numeric level throws NumberFormatException to the caller.
     */
    public boolean matchesRelativeIDLevel(final String TAG, final String relativeIDLevels, final String relativeID) {
        List<RelativeIDLevel> relativeIDLevels2 = parseRelativeIDLevels(TAG, relativeIDLevels);
        for (RelativeIDLevel x : relativeIDLevels2) {
            int y = Integer.valueOf(x.level);
            // A level of 0 or below skips the entry, because no n is tried.
            while (y > 0) {
                if (relativeID.contains(String.valueOf(x.profileId) + "-" + String.valueOf(y)))
                    return true;

                y--;
            }
        }

        return false;
    }

    /**
     * Collects the given attribute from every element the CSS selector matches, keeping order and
     * duplicates. Only values whose parsed Uri has a host are kept, so relative paths such as
     * "img/a.png" are dropped and only absolute URLs get prefetched.
     */
    public ArrayList<String> extractAttributes(Document doc, String element, String attribute) {
        ArrayList<String> links = new ArrayList<String>();
        for (Element el : doc.select(element)) {
            String link = el.attr(attribute);
            if (!link.isEmpty()) {
                final Uri uri = Uri.parse(link);
                if (uri.getHost() != null)
                    links.add(link);
            }
        }

        return links;
    }

    /**
     * Syncs the tag list stored in the database with the tags in the config.
     */
    public void updateTags(Config config) {
        List<String> currentTags = AppUtils.getGroupNames(DbManager.getInstance().getAllGroups(-1));
        List<Groups> configTags = config.Tags;
        List<String> updatedTags = AppUtils.getGroupNames(configTags);

        // getMissingItems is called twice with its arguments in opposite orders. The first result
        // is passed to deleteUnusedTags.
        List<String> orphanedTags = AppUtils.getMissingItems(updatedTags, currentTags);
        if (orphanedTags != null && !orphanedTags.isEmpty()) {
            DbManager.getInstance().deleteUnusedTags(orphanedTags);
        }

        // The second result is mapped back to the config's Groups objects before insertion, so the
        // inserted rows keep the category and default-checked values from the config.
        List<String> addTags = AppUtils.getMissingItems(currentTags, updatedTags);
        if (addTags != null && !addTags.isEmpty()) {
            DbManager.getInstance().insertTags(AppUtils.filterGroupsByName(configTags, addTags));
        }
    }

    /**
     * Filters each category's vendors down to those active now and returns all of them in one
     * array, each stamped with its CategoryID. It also stores the per-category lists under
     * "Categories" in "<TAG>CategoryPref". Sentinel input gives an empty array. After an exception
     * the prefs are not written, and the vendors collected so far are returned.
     */
    public JSONArray updateBusinessSubCategories(String TAG, String response) {
        JSONArray businessMessageArray = new JSONArray();
        JSONObject businessVendors = null;
        try {

            if ("InternetDown".equals(response) || "FileNotFound".equals(response))
                return businessMessageArray;

            if (response != null && response.length() != 0) {
                JSONObject vendorsObj = new JSONObject(response);

                final Context ctx = VVPollApp.getInstance().getApplicationContext();
                SharedPreferences sp = ctx.getSharedPreferences(TAG + "CategoryPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();

                //update business Category ActiveVendors
                JSONArray categoriesArr = vendorsObj.getJSONArray("Categories");

                JSONArray categoriesArrEdit = new JSONArray();

                for (int i = 0; i < categoriesArr.length(); i++) {
                    JSONObject category = categoriesArr.getJSONObject(i);
                    JSONArray activeVendors = new JSONArray();
                    // Vendors are shuffled on every call, so both the stored lists and the
                    // returned array come out in a new random order each time.
                    JSONArray vendorsSort = shuffleArray(category.getJSONArray("Vendors"));
                    for (int j = 0; j < vendorsSort.length(); j++) {

                        JSONObject vendors = vendorsSort.getJSONObject(j);
                        businessVendors = vendors;
                        final long startDate = AppUtils.parseDateToMillis(vendors.getString("StartDate"), "yyyy-MM-dd", "IST");
                        // Dates are parsed as IST day starts, and the end gets one day, or
                        // 86,400,000 ms, added; with EndDate on day D, the vendor stays active
                        // until the midnight that follows D.
                        final long endDate = AppUtils.parseDateToMillis(vendors.getString("EndDate"), "yyyy-MM-dd", "IST") + (24 * 60 * 60 * 1000);
                        long now = System.currentTimeMillis();
                        // The current time is shifted by a fixed offset before it is compared with
                        // both bounds, and the vendor must also pass the community and language
                        // rules.
                        if (isDisplayedInCommunity(vendors) && isDisplayedInLanguage(vendors) && now + 19800000L >= startDate && now + 19800000L <= endDate) {
                            vendors.putOpt("CategoryID", category.getString("ID"));
                            activeVendors.put(vendors);
                            businessMessageArray.put(vendors);
                        }
                    }

                    JSONObject categoryEdit = new JSONObject();
                    categoryEdit.putOpt("ID", category.getString("ID"));
                    categoryEdit.putOpt("Name", category.getString("Name"));
                    categoryEdit.putOpt("Vendors", activeVendors);
                    categoriesArrEdit.put(categoryEdit);

                }
                // commit writes synchronously, so the category lists are on disk before the method
                // returns.
                editor.putString("Categories", categoriesArrEdit.toString());
                editor.commit();
            }
        } catch (Exception e) {
            // businessVendors holds the last vendor the loop reached, so the logged text points at
            // the entry that was being processed when parsing failed.
            String vendorMessage = "";
            if(businessVendors!=null){
                try {
                    vendorMessage = businessVendors.toString();
                }catch (Exception ex){

                }
            }
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "updateBusinessSubCategoriesFromResponse error :" + vendorMessage, e);
        }

        return businessMessageArray;
    }

    /**
     * Copies the array's object elements into a list, shuffles it and returns a new array holding
     * the same objects. Elements that are not objects are dropped without notice, and the input
     * array keeps its order.
     */
    public JSONArray shuffleArray(JSONArray jsonArray) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                list.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
            }
        }
        Collections.shuffle(list);

        return new JSONArray(list);
    }

    /**
     * Despite its name, TAG is matched against each stored main category's ID. The matching
     * category is rebuilt from its listed fields with the given vendors shuffled in, and every
     * other category is copied unchanged. The whole list is then saved, and a JSON error in the
     * stored preference aborts without saving.
     */
    public void updateBusinessMainCategory(String TAG, JSONArray vendors) {
        try {
            final Context ctx = VVPollApp.getInstance().getApplicationContext();
            SharedPreferences sp = ctx.getSharedPreferences("BusinessMainCategoriesPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            String businessMainCategoriesPref = sp.getString("BusinessMainCategories", "");
            JSONArray businessMainCategoryArr = new JSONArray();
            if(businessMainCategoriesPref.length()!=0){
                businessMainCategoryArr = new JSONArray(businessMainCategoriesPref);
            }
            JSONArray businessMainCategoryArrEdit = new JSONArray();

            for(int i=0; i<businessMainCategoryArr.length();i++){
                JSONObject mainCategory = businessMainCategoryArr.getJSONObject(i);

                // Every entry with this ID is rebuilt, though normally an ID appears once.
                if(mainCategory.getString("ID").equals(TAG)){
                    JSONObject mainCategoryEdit = null;
                    try {
                        mainCategoryEdit = new JSONObject();
                        mainCategoryEdit.putOpt("ID", mainCategory.getString("ID"));
                        mainCategoryEdit.putOpt("Name", mainCategory.getString("Name"));
                        mainCategoryEdit.putOpt("FileURL", mainCategory.getString("FileURL"));
                        mainCategoryEdit.putOpt("SlotCount", mainCategory.getInt("SlotCount"));
                        mainCategoryEdit.putOpt("StatusColor", mainCategory.getString("StatusColor"));
                        mainCategoryEdit.putOpt("TitleColor", mainCategory.getString("TitleColor"));
                        mainCategoryEdit.putOpt("CanvasColor", mainCategory.getString("CanvasColor"));
                        mainCategoryEdit.putOpt("Hidden", mainCategory.optBoolean("Hidden"));
                        mainCategoryEdit.putOpt("OpenMarket", mainCategory.optBoolean("OpenMarket"));
                        mainCategoryEdit.putOpt("ShowScroll", mainCategory.optBoolean("ShowScroll"));
                    }catch (JSONException e){
                        // A required field missing on the matched category returns before anything
                        // is saved, so the stored list stays as it was.
                        return;
                    }
                    mainCategoryEdit.put("Vendors", shuffleArray(vendors));
                    businessMainCategoryArrEdit.put(mainCategoryEdit);

                } else
                    businessMainCategoryArrEdit.put(mainCategory);

            }

            editor.putString("BusinessMainCategories", businessMainCategoryArrEdit.toString());
            editor.commit();

        }catch (JSONException e){
        }
    }

    /**
     * TAG holds the ad config JSON text. Sentinel input returns without any change. Otherwise the
     * method clears the stored ad ID, upserts the NativeAdvt, Interstitial and Smart Banner rows,
     * filters the splash ads, and writes many display settings to SplashPref. It then deletes
     * unlisted splash images and merges the business ads into the banner cache. Any exception ends
     * it silently with earlier writes kept.
     */
    public void processAdConfig(String TAG) {
        try {

            if("InternetDown".equals(TAG) || "FileNotFound".equals(TAG))
                return;

            // The ad ID is cleared before the empty-text check, so even empty input resets it.
            VVPollApp.getInstance().setAdvtId("");

            if(TAG==null || TAG.length()==0){
                return;
            }

            JSONObject readAdConfig = new JSONObject(TAG);

            final DbManager dbManager = DbManager.getInstance();
            JSONObject nativeAdvtObj = readAdConfig.getJSONObject("NativeAdvt");
            CTAds nativeAdvt = new CTAds();

            nativeAdvt.AdType = "NativeAdvt";
            nativeAdvt.InboxAdSlots = nativeAdvtObj.optString("InboxAdSlots");
            nativeAdvt.SwipeAdSlots = nativeAdvtObj.optString("SwipeAdSlots");
            nativeAdvt.AdmobNativeContentLarge = nativeAdvtObj.optString("AdmobNativeContentLarge");
            nativeAdvt.AdmobNativeContentSmall = nativeAdvtObj.optString("AdmobNativeContentSmall");
            nativeAdvt.AdmobNativeInstallLarge = nativeAdvtObj.optString("AdmobNativeInstallLarge");
            nativeAdvt.AdmobNativeInstallSmall = nativeAdvtObj.optString("AdmobNativeInstallSmall");
            nativeAdvt.AdmobNativeSmall = nativeAdvtObj.optString("AdmobNativeSmall");
            nativeAdvt.AdmobNativeMedium = nativeAdvtObj.optString("AdmobNativeMedium");
            nativeAdvt.AdmobNativeLarge = nativeAdvtObj.optString("AdmobNativeLarge");
            nativeAdvt.NativeInboxAdSlots = nativeAdvtObj.optString("NativeInboxAdSlots");
            nativeAdvt.NativeSwipeAdSlots = nativeAdvtObj.optString("NativeSwipeAdSlots");

            JSONObject admobInterstitialObj = readAdConfig.getJSONObject("AdMobInterstitial");
            nativeAdvt.FaceBookInbox = admobInterstitialObj.optString("FaceBookInbox");
            nativeAdvt.FaceBookMessage = admobInterstitialObj.optString("FaceBookMessage");

            // The NativeAdvt row is updated when one exists and inserted otherwise; it carries no
            // display counters.
            if (dbManager.getAdvtByType("NativeAdvt") != null) {
                dbManager.updateAds(nativeAdvt);
            } else {
                dbManager.insertAds(nativeAdvt);
            }

            CTAds admobInterstitialAdVastipatrak = new CTAds();
            admobInterstitialAdVastipatrak.AdType = "Interstitial";
            admobInterstitialAdVastipatrak.AdSlots = admobInterstitialObj.getString("AdSlots");
            admobInterstitialAdVastipatrak.AdID = admobInterstitialObj.getString("AndroidAdUnitID");
            admobInterstitialAdVastipatrak.InMobiPropertyID = admobInterstitialObj.getString("InMobiPropertyID");
            admobInterstitialAdVastipatrak.InMobiPercentage = admobInterstitialObj.getInt("InMobiPercentage");
            admobInterstitialAdVastipatrak.FaceBookPlacementID = admobInterstitialObj.getString("FaceBookPlacementID");
            admobInterstitialAdVastipatrak.FaceBookPercentage = admobInterstitialObj.getInt("FaceBookPercentage");
            admobInterstitialAdVastipatrak.FlurryAdSpaceCode = admobInterstitialObj.getString("FlurryAdSpaceCode");
            admobInterstitialAdVastipatrak.AdsInterval = admobInterstitialObj.getInt("GapSeconds");
            admobInterstitialAdVastipatrak.AndroidMinAPI = admobInterstitialObj.getInt("AndroidMinAPI");

            // showAd follows the community include and exclude rules of the interstitial object.
            admobInterstitialAdVastipatrak.showAd = isDisplayedInCommunity(admobInterstitialObj) ? 1 : 0;
            admobInterstitialAdVastipatrak.LastAdDisplay = 0L;

            // Vastipatrak Interstitial
            CTAds admobVastipatrakChk = dbManager.getAdvtByType("Interstitial");
            // An existing Interstitial row passes its LastAdDisplay and AdmobShownCnt to the
            // replacement, so refreshing the config does not reset how often and when the ad was
            // shown.
            if (admobVastipatrakChk != null) {
                admobInterstitialAdVastipatrak.LastAdDisplay = admobVastipatrakChk.LastAdDisplay;
                admobInterstitialAdVastipatrak.AdmobShownCnt = admobVastipatrakChk.AdmobShownCnt;
                dbManager.updateAds(admobInterstitialAdVastipatrak);
            } else {
                dbManager.insertAds(admobInterstitialAdVastipatrak);
            }

            JSONObject admobObj = readAdConfig.getJSONObject("Admob");
            CTAds admobBannerAdVastipatrak = new CTAds();

            admobBannerAdVastipatrak.AdType = "Smart Banner";
            admobBannerAdVastipatrak.AdID = admobObj.getString("AdUnitID");
            admobBannerAdVastipatrak.showAd = isDisplayedInCommunity(admobObj) ? 1 : 0;
            admobBannerAdVastipatrak.InboxPosition = admobObj.getString("InboxPosition");
            admobBannerAdVastipatrak.MessagePosition = admobObj.getString("MessagePosition");
            admobBannerAdVastipatrak.OtherPosition = admobObj.getString("OtherPosition");
            admobBannerAdVastipatrak.ProfilePosition = admobObj.getString("ProfilePosition");
            admobBannerAdVastipatrak.PhotoPosition = admobObj.getString("PhotoPosition");
            admobBannerAdVastipatrak.RelationPosition = admobObj.getString("RelationPosition");
            admobBannerAdVastipatrak.TreePosition = admobObj.getString("TreePosition");
            admobBannerAdVastipatrak.EditProfilePosition = admobObj.getString("EditProfilePosition");
            admobBannerAdVastipatrak.DirectoryPosition = admobObj.getString("DirectoryPosition");

            // Vastipatrak Banner
            CTAds admobVastipatrakBannerChk = dbManager.getAdvtByType("Smart Banner");
            if (admobVastipatrakBannerChk != null) {
                admobBannerAdVastipatrak.LastAdDisplay = admobVastipatrakBannerChk.LastAdDisplay;
                admobBannerAdVastipatrak.AdmobShownCnt = admobVastipatrakBannerChk.AdmobShownCnt;
                dbManager.updateAds(admobBannerAdVastipatrak);
            } else {
                dbManager.insertAds(admobBannerAdVastipatrak);
            }

            // Content Ads
            final SharedPreferences sharedPreferences = VVPollApp.getInstance().getApplicationContext().getSharedPreferences("SplashPref",
                    Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            // The type-2 ads already cached are read before they are replaced, so each message
            // ad's IsRead flag can carry over from the entry with the same ID.
            final JSONArray offlineLauncherAds = AdMessageCache.getInstance().getAdsByType(2);

            JSONArray OnlineLauncherAd = readAdConfig.getJSONArray("SplashAds");
            final JSONArray adsArray1 = new JSONArray();
            final JSONArray adsArray2 = new JSONArray();
            {

                for (int j = 0; j < OnlineLauncherAd.length(); j++) {

                    // define online jsonObj
                    JSONObject adsObj = OnlineLauncherAd.getJSONObject(j);
                    final long startDate = AppUtils.parseDateToMillis(adsObj.getString("StartDate"), "yyyy-MM-dd", "IST");
                    // The same date window as the vendors: IST day starts, the end extended by one
                    // day, and the current time shifted by a fixed offset.
                    final long endDate = AppUtils.parseDateToMillis(adsObj.getString("EndDate"), "yyyy-MM-dd", "IST") + (24 * 60 * 60 * 1000);
                    long now = System.currentTimeMillis();
                    if (isDisplayedInCommunity(adsObj) && isDisplayedInLanguage(adsObj) && now + 19800000L >= startDate && now + 19800000L <= endDate) {
                        JSONObject adContent = new JSONObject();
                        adContent.putOpt("ID", adsObj.getString("ID"));
                        adContent.putOpt("AnalyticsID", adsObj.getString("AnalyticsID"));
                        adContent.putOpt("LinkURL", adsObj.getString("LinkURL"));
                        adContent.putOpt("MessageTitle", adsObj.getString("MessageTitle"));
                        adContent.putOpt("MessageNativeTitle", adsObj.getString("MessageNativeTitle"));
                        adContent.putOpt("Position", adsObj.getString("Position"));
                        adContent.putOpt("IsFull", adsObj.optBoolean("IsFull"));
                        adContent.putOpt("IsRead", 0);

                        // An ad whose link carries a CTAppPromotion package is dropped when that
                        // package is already installed on the device.
                        final String appPackage = AppUtils.getQueryParam(adsObj.getString("LinkURL"), "CTAppPromotion");
                        if (appPackage.length() != 0 && AppUtils.isPackageInstalled(VVPollApp.getInstance().getApplicationContext(), appPackage))
                            continue;

                        // Position routes the ad. Launcher goes to the SplashAds list, Message
                        // goes to the message ads as AdType 2 with IsRead carried over, and Both
                        // goes to both lists. Any other position is dropped.
                        if (adContent.getString("Position").equalsIgnoreCase("Launcher")) {
                            adsArray1.put(adContent);
                        }
                        else if (adContent.getString("Position").equalsIgnoreCase("Message")) {
                            // Only the first cached ad with the same ID is checked, and IsRead
                            // becomes 1 only when that entry was read; otherwise it stays 0.
                            for (int k = 0; k < offlineLauncherAds.length(); k++) {
                                JSONObject a = offlineLauncherAds.getJSONObject(k);
                                if (a.getString("ID").equals(adContent.getString("ID"))) {
                                    if (a.getInt("IsRead") == 1) {
                                        adContent.putOpt("IsRead", 1);
                                    }
                                    break;
                                }
                            }
                            adContent.put("AdType", 2);
                            adsArray2.put(adContent);
                        }
                        else if (adContent.getString("Position").equalsIgnoreCase("Both")) {
                            adsArray1.put(adContent);
                            for (int k = 0; k < offlineLauncherAds.length(); k++) {
                                JSONObject a = offlineLauncherAds.getJSONObject(k);
                                if (a.getString("ID").equals(adContent.getString("ID"))) {
                                    if (a.getInt("IsRead") == 1) {
                                        adContent.putOpt("IsRead", 1);
                                    }
                                    break;
                                }
                            }
                            adContent.put("AdType", 2);
                            adsArray2.put(adContent);
                        }
                    }
                }

                // These keys are read back elsewhere in this class: DisableBackgroundCacheAfter in
                // isBackgroundCacheEnabled, NestedMessageCache in isCacheableUrl and
                // InternetDownStatusCodes in checkUrlStatus.
                editor.putString("SplashAds", adsArray1.toString());
                editor.putInt("MessageAdPosition", readAdConfig.getInt("MessageAdPosition"));
                editor.putInt("MessageAdGap", readAdConfig.getInt("MessageAdGap"));
                editor.putBoolean("DefaultClose", readAdConfig.getBoolean("DefaultClose"));
                editor.putString("GlideOffSDK", readAdConfig.optString("GlideOffSDK"));
                editor.putString("LangWordJoinerOffSDK", readAdConfig.optString("LangWordJoinerOffSDK"));
                editor.putString("ContactUs", readAdConfig.optString("ContactUs"));
                editor.putInt("ZeroIndexProbability", readAdConfig.getInt("ZeroIndexProbability"));
                editor.putBoolean("AskForRating", readAdConfig.getBoolean("AskForRating"));
                editor.putString("OrganizationsUrl", readAdConfig.optString("OrganizationsUrl"));
                editor.putString("PremiumMatrimonyUrl", readAdConfig.optString("PremiumMatrimonyUrl"));
                // Defaults apply when the key is missing: 1 day, false and "503" respectively,
                // matching the defaults the readers use.
                editor.putInt("DisableBackgroundCacheAfter", readAdConfig.optInt("DisableBackgroundCacheAfter", 1));
                editor.putBoolean("NestedMessageCache", readAdConfig.optBoolean("NestedMessageCache"));
                editor.putString("InternetDownStatusCodes", readAdConfig.optString("InternetDownStatusCodes", "503"));

                editor.putString("WishAPIUrl", readAdConfig.optString("WishAPIUrl"));
                editor.putInt("WishDelayInSec", readAdConfig.optInt("WishDelayInSec", 2));
                editor.putBoolean("ShowUnreadOption", readAdConfig.optBoolean("ShowUnreadOption"));
                // Wish types are loaded only when a wish API URL is configured, while the CTWish
                // instance is always removed.
                if(readAdConfig.optString("WishAPIUrl").length() > 0) {
                    WishType.shared().loadWishTypes();
                }
                CTWish.removeInstance();


                // JobsUrl is written only when a Jobs object exists and passes the language rule;
                // otherwise the value already stored stays in place.
                JSONObject jobs = readAdConfig.optJSONObject("Jobs");
                if (jobs != null) {
                    if(isDisplayedInLanguage(jobs))
                        editor.putString("JobsUrl", jobs.optString("Url"));
                }

                // commit writes synchronously, so the settings are stored before the
                // transliterator reset and the file cleanup that follow.
                editor.commit();

                IndicTransliterator.clearInstance();

                // getBoolean throws when StopNative is missing, which ends the method through the
                // catch before the file cleanup and the business ad merge.
                VVPollApp.setStopNative(readAdConfig.getBoolean("StopNative"));

                // Remove images that are not in config
                List<String> adid1 = new ArrayList<>();
                for (int i = 0; i < adsArray1.length(); i++) {
                    adid1.add(((JSONObject) adsArray1.get(i)).getString("ID"));
                }
                // Splash image files are named by ad ID, so any file in DDSplashImgs whose name is
                // not a current launcher ad ID is deleted.
                final ArrayList<String> items = AppUtils.listFileNames(VVPollApp.getInstance().getApplicationContext(), "DDSplashImgs");
                if (items.size() != 0) {
                    for (int i = 0; i < items.size(); i++) {
                        if (!adid1.contains(items.get(i))) {
                            AppUtils.deleteFile(VVPollApp.getInstance().getApplicationContext(), items.get(i), "DDSplashImgs");
                        }
                    }
                }

                // The message ad thumbnails in DDSplashThumbs get the same treatment against the
                // IDs of the message ads.
                List<String> adid11 = new ArrayList<>();
                for (int i = 0; i < adsArray2.length(); i++) {
                    adid11.add(((JSONObject) adsArray2.get(i)).getString("ID"));
                }
                final ArrayList<String> items11 = AppUtils.listFileNames(VVPollApp.getInstance().getApplicationContext(), "DDSplashThumbs");
                if (items11.size() != 0) {
                    for (int i = 0; i < items11.size(); i++) {
                        if (!adid11.contains(items11.get(i))) {
                            AppUtils.deleteFile(VVPollApp.getInstance().getApplicationContext(), items11.get(i), "DDSplashThumbs");
                        }
                    }
                }

                // The same config text is parsed again for its BusinessMainCategories, which
                // resets the stored vendor lists; the business ads are then merged into the
                // message ads before the category images are prefetched.
                insertBusinessAdsInBannerAds(adsArray2, parseBusinessMainCategories(TAG));
                loadBusinessMainCategoryImages();
            }

        } catch (final Exception e) {

        }
    }

    /**
     * Reads the BusinessMainCategories array from the config text, empties each category's
     * Vendors, saves the list and returns it. Sentinel input or an exception gives null, while
     * null or empty text gives an empty array.
     */
    public JSONArray parseBusinessMainCategories(String TAG) {
        JSONArray businessMainCategoryArr = new JSONArray();
        JSONArray result = null;

        try {
            if(!"InternetDown".equals(TAG) && !"FileNotFound".equals(TAG)) {

                if (TAG != null && TAG.length() != 0) {

                    JSONObject businessMainCategoriesJson = new JSONObject(TAG);

                    final Context ctx = VVPollApp.getInstance().getApplicationContext();
                    SharedPreferences sp = ctx.getSharedPreferences("BusinessMainCategoriesPref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();

                    businessMainCategoryArr = businessMainCategoriesJson.getJSONArray("BusinessMainCategories");
                    JSONArray businessMainCategoryArrEdit = new JSONArray();

                    for(int j=0; j<businessMainCategoryArr.length();j++) {

                        JSONObject mainCategory = businessMainCategoryArr.getJSONObject(j);
                        // The objects are changed in place, so the returned array also has empty
                        // Vendors lists.
                        mainCategory.put("Vendors", new JSONArray());
                        businessMainCategoryArrEdit.put(mainCategory);
                    }
                    editor.putString("BusinessMainCategories", businessMainCategoryArrEdit.toString());
                    editor.commit();
                }

                // result is assigned only after all parsing and the save succeed; an exception
                // before this point leaves it null.
                result = businessMainCategoryArr;
            }

        }catch (Exception e){

        }

        return result;
    }

    /**
     * Parses Config.json into a Config and returns null for a sentinel, null or empty text, or a
     * JSONException. Each element of the Config array overwrites the previous one, so the last
     * element is returned, and an empty array gives null.
     */
    public Config parseConfig(String TAG) {
        Config config = null;
        try {

            if("InternetDown".equals(TAG) || "FileNotFound".equals(TAG))
                return null;

            if(TAG==null || TAG.length()==0){
                return null;
            }
            JSONObject jsonObjResponse = new JSONObject(TAG);
            JSONArray jSONArrayResponse = jsonObjResponse.getJSONArray("Config");

            for (int i = 0; i < jSONArrayResponse.length(); i++){

                JSONObject item = jSONArrayResponse.getJSONObject(i);

                config = new Config();
                config.ApiUrl = item.getString("ApiUrl");
                config.V1ApiUrl = item.getString("V1ApiUrl");
                config.Index = item.getString("Index");
                // Surnames are joined with commas and the trailing comma is cut off, so ["A","B"]
                // becomes "A,B" and an empty array becomes "".
                StringBuilder surnames = new StringBuilder();
                for (int j=0; j<item.getJSONArray("Surname").length();j++){
                    surnames.append(item.getJSONArray("Surname").getString(j));
                    surnames.append(",");
                }
                config.Surname = surnames.length() > 0 ? surnames.substring(0, surnames.length() - 1) : "";
                config.AppPath = item.getString("AppPath");
                config.AppVersion = item.getString("AppVersion");
                config.ScheduleInterval = item.getString("ScheduleInterval");
                config.CommunityID = item.getInt("CommunityID");
                config.messageLimitForDeletion = item.getInt("MessageLimitForDeletion");
                config.thumbnailLimitForDeletion = item.getInt("ThumbnailLimitForDeletion");
                config.VPSite = item.getString("VPSite");
                config.MessagePOSTUrl = item.getString("MessagePOSTUrl");
                config.IsVastipatrakMenu = item.getString("IsVastipatrakMenu").equals("true") ? 1 : 0;
                config.IsProfileMenu = item.getString("IsProfileMenu").equals("true") ? 1 : 0;
                config.IsGroupMenu = item.getString("IsGroupMenu").equals("true") ? 1 : 0;
                config.IsSettingMenu = item.getString("IsSettingMenu").equals("true") ? 1 : 0;
                config.IsMessagePostMenu = item.getString("IsMessagePostMenu").equals("true") ? 1 : 0;
                config.UpdateReminderDays = item.getString("UpdateReminderDays");
                config.IsForceUpdate = item.getString("IsForceUpdate").equals("true") ? 1 : 0;
                config.ContactNumber = item.getString("ContactNumber");
                config.SplashInterval = item.getInt("SplashInterval");
                config.SplashGap = item.getInt("SplashGap");
                config.DefaultLanguage = item.getString("DefaultLanguage");
                config.ResourceBucket = item.getString("ResourceBucket");
                config.SiteDomain = item.getString("SiteDomain");

                List<Groups> tagsList = new ArrayList<Groups>();

                final JSONArray tags = item.getJSONArray("Tags");
                for (int j = 0; j < tags.length(); j++) {
                    JSONObject t = tags.getJSONObject(j);
                    Groups g = new Groups();
                    g.Category = t.getString("category");
                    g.Name = t.getString("name");
                    // Tag defaults arrive as numeric strings; a non-numeric value throws
                    // NumberFormatException, which the JSONException catch does not handle, so it
                    // reaches the caller.
                    g.IsChecked = Integer.valueOf(t.getString("default"));
                    tagsList.add(g);
                }

                config.Tags = tagsList;
            }
        } catch (JSONException e) {
            config = null;
        }

        return config;
    }

    /**
     * Expands an Images array into full names by joining each entry's Prefix with each of its
     * Files. Example: Prefix "p/" with Files ["a.jpg","b.jpg"] gives "p/a.jpg" and "p/b.jpg". On
     * any error, null input included, it returns the names gathered so far.
     */
    public ArrayList<String> parseImageList(String TAG) {

        ArrayList<String> arrayList = null;
        try {

            arrayList = new ArrayList<String>();

            // Empty text returns an empty list, not null.
            if(TAG.length()==0){
                return arrayList;
            }

            JSONObject jsonObjResponse = new JSONObject(TAG);
            JSONArray jSONArrayResponse = jsonObjResponse.getJSONArray("Images");

            for (int i = 0; i < jSONArrayResponse.length(); i++){

                JSONObject item = jSONArrayResponse.getJSONObject(i);

                final JSONArray vf = item.getJSONArray("Files");
                for (int j = 0; j < vf.length(); j++) {
                    arrayList.add(item.getString("Prefix") + vf.getString(j));
                }
            }
        } catch (Exception e) {

        }

        return arrayList;
    }

    /**
     * Fetches TargetProfiles/<messageId>.txt and passes a sentinel result back unchanged.
     * Otherwise it returns "YES" when the body text contains the profile ID's digits and "NO" when
     * it does not.
     */
    public String evaluateForProfileList(String TAG, long profileId, String messageId) {
        String response = "";

        try {
            response = fetchString("EvaluateForProfileList",
                    ConfigManager.shared().getIndexPath() + "TargetProfiles/" + messageId + ".txt",
                    false, false
            );

            if (response.equals("InternetDown") || response.equals("FileNotFound")) {
                return response;
            }
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), TAG + " EvaluateForProfileList error:", e);
        }

        // After an exception the response may still be "", which gives "NO".
        if (response.contains(String.valueOf(profileId))) {
            return "YES";
        }

        return "NO";
    }

    /**
     * Shorthand for fetchString with the JSON-validator flag set.
     */
    public String executeSynchronousGet(String TAG, String url, boolean shouldCache) {
        return fetchString(TAG, url, shouldCache, true);
    }

    /**
     * Converts a JSONArray into a list of the same JSONObject instances; it stops at the first
     * element that is not an object and keeps the ones before it.
     */
    public List<JSONObject> toJsonList(JSONArray array) {
        List<JSONObject> objs = new ArrayList<JSONObject>();
        try {
            for (int i = 0; i < array.length(); i++)
                objs.add(array.getJSONObject(i));

        } catch (Exception e) {

        }
        return objs;
    }

    /**
     * Fills in yesterday's message headers. Index/<date>.txt holds the number of messages that day
     * as plain digits. Message IDs are the date text followed by 1 to count, and only IDs not
     * already stored are fetched and saved. Example: count 3 with the IDs ending 1 and 3 stored
     * fetches only the one ending 2.
     */
    public void downloadPreviousDayHeaders(final String TAG, Boolean schedule) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));

        Calendar cal = Calendar.getInstance();
        // The day is subtracted on the local calendar, but the date is then formatted in GMT, so
        // the folder name follows the GMT date.
        cal.add(Calendar.DATE, -1); // Previous day
        String messageDate = df.format(cal.getTime());

        if(!AppUtils.isNetworkConnected())
            return;

        try {
            String indexFile = fetchString("DownloadPreviousDayHeaders",
                    ConfigManager.shared().getIndexPath() + "Index/" + messageDate + ".txt?CID=" + String.valueOf(ConfigManager.shared().getCommunityID()),
                    false, false);

            // Either sentinel leaves the database unchanged, and any body that is not all digits
            // is ignored too.
            if(indexFile.equals("FileNotFound")) {

            } else if(indexFile.equals("InternetDown")) {

            } else if (Pattern.matches("[0-9]+", indexFile)) {
                int count = Integer.valueOf(indexFile);
                List<String> existingIds = DbManager.getInstance().getMessageIDsByDate(messageDate);
                // When the day's stored IDs already reach the count, no header is fetched at all.
                if (count > existingIds.size()) {
                    for (int m = 1; m <= count; m++) {

                        // The loop stops as soon as the device goes offline, and a later run picks
                        // up the headers still missing.
                        if(!AppUtils.isNetworkConnected())
                            break;

                        Messages messages = null;
                        String messageId = messageDate + String.valueOf(m);

                        if (!existingIds.contains(messageId)) {
                            messages = parseMessageHeader(messageId, schedule);

                            if (messages != null) {
                                messages.MessageID = messageId;
                                messages.MessageDate = messageDate;
                                DbManager.getInstance().saveMessageHeader(messages);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), TAG + " DownloadPreviousDayHeaders error:", e);
        }
    }

    /**
     * Posts the register form asynchronously with retries disabled; the reply arrives through
     * networkReqSuccessListener and is forwarded to the callback.
     */
    public void sendRegisterDevice(String url, Map<String, String> or) {
        ServerRequest sr = new ServerRequest(Request.Method.POST, url, or, this);
        sr.setRetryCount(0);
        sr.sendRequest("Request register device", Request.Priority.HIGH, 0L, false);
    }

    /**
     * Posts the tag update asynchronously with retries disabled, and the reply is forwarded to the
     * callback the same way.
     */
    public void sendUpdateTags(String url, Map<String, String> or) {
        ServerRequest sr = new ServerRequest(Request.Method.POST, url, or, this);
        sr.setRetryCount(0);
        sr.sendRequest("Request Update Tags", Request.Priority.HIGH, 0L, false);
    }

    /**
     * TAG here is the register response text. It returns 0 for a sentinel or for any status other
     * than 1. On status 1 it syncs the FCM registration ID and returns ServerID as a long.
     */
    public long parseRegisterResponseServerId(String TAG) {
        long serverId = 0;

        if("InternetDown".equals(TAG) || "FileNotFound".equals(TAG))
            return serverId;

        GetJSONResponseHelper.RegisterResponse readResponse =
                (new Gson()).fromJson(TAG, GetJSONResponseHelper.RegisterResponse.class);

        if (readResponse.Status == 1) {

            AppUtils.syncFcmRegistrationId();
            // Long.valueOf throws NumberFormatException for a non-numeric ServerID, and nothing
            // here catches it.
            serverId = Long.valueOf(readResponse.ServerID);
        }
        return serverId;
    }

    /**
     * Queues a request whose only purpose is to fill the cache, with a 20-second timeout, 2
     * retries and normal priority. The body is ignored, and a failure evicts the URL from the
     * cache.
     */
    public void queueStringRequest(String TAG, String url, boolean shouldCache) {
        ApiStringRequest or = new ApiStringRequest(url, stringListener(), removeCacheErrorListener(url), false);
        or.setShouldCache(shouldCache);
        or.setRetryPolicy(new DefaultRetryPolicy(20000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        or.setPriority(Request.Priority.NORMAL);
        RequestManager.getInstance().addToRequestQueue(or, String.valueOf(TAG));
    }

    /**
     * Stores the receiver for the results of asynchronous requests.
     */
    public void setCallback(ServerRequestCallback callback) {
        try {
            this.callback = callback;
        } catch (ClassCastException e) {

        }
    }


    /**
     * Queues a download for every absolute img src that has no cache entry for this message type.
     * Each success is copied out through cacheFileForType, and failures are ignored.
     */
    public void loadInternalImages(String messageId, int messageType, final String TAG, Document doc) {
        try {
            ArrayList<String> images = extractAttributes(doc, "img", "src");

            for (int i = 0; i < images.size(); ++i) {
                // Images already cached are skipped, so running this again over the same page
                // queues only what is still missing.
                Cache.Entry entry = AppUtils.getCacheEntry(messageType, images.get(i));
                if (entry == null) {

                    ResizableImageRequest ir = new ResizableImageRequest(images.get(i),
                            createBitmapListener(messageType ,images.get(i)), 0, 0, Bitmap.Config.ARGB_8888, errorListener());
                    ir.setShouldCache(true);
                    ir.setPriority(Request.Priority.NORMAL);
                    ir.setRetryPolicy(new DefaultRetryPolicy(20000,
                            2,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    RequestManager.getInstance().addToRequestQueue(ir, String.valueOf(TAG + " Request " + messageId + " image " + String.valueOf(i)));
                }
            }
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "Message Service loadMsgInternalImages error:"
                    + (messageId != null ? ("MessageID=" + messageId) : ""), e);
        }
    }

    /**
     * Posts an AddRemoveMatrimonyList call to the V1 API with retries disabled, and sends
     * AddRemove as given.
     */
    public void addRemoveMatrimonyList(String AddRemove, long ProfileID) {
        Map<String, String> nameValuePairs = new HashMap<String, String>();
        nameValuePairs.put("Function", "AddRemoveMatrimonyList");
        nameValuePairs.put("ProfileID", String.valueOf(ProfileID));
        nameValuePairs.put("AddOrRemove", AddRemove);
        ServerRequest sr = new ServerRequest(Request.Method.POST, ConfigManager.shared().getV1ApiUrlPath(), nameValuePairs, this);
        sr.setRetryCount(0);
        sr.sendRequest("Request AddRemoveMatrimonyList", Request.Priority.HIGH, 0L, false);
    }

    /**
     * Fills in today's message headers in the same way as downloadPreviousDayHeaders, using
     * today's date formatted in GMT.
     */
    public void downloadCurrentDayHeaders(final String TAG, Boolean schedule) {
        Calendar now = Calendar.getInstance();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String messageDate = sdf.format(now.getTime());

        if(!AppUtils.isNetworkConnected())
            return;

        try {
            String indexFile = fetchString("DownloadCurrentDayHeaders",
                    ConfigManager.shared().getIndexPath() + "Index/" + messageDate + ".txt?CID=" + String.valueOf(ConfigManager.shared().getCommunityID()),
                    false, false
            );
            if(indexFile.equals("FileNotFound") || indexFile.equals("InternetDown")) {

            } else if (Pattern.matches("[0-9]+", indexFile)) {
                // The service run is counted only when the index answered with a number.
                recordServiceRun(TAG);

                int count = Integer.valueOf(indexFile);
                List<String> existingIds = DbManager.getInstance().getMessageIDsByDate(messageDate);
                // Example: count 5 with 5 IDs already stored does nothing.
                if (count > existingIds.size()) {
                    for (int m = 1; m <= count; m++) {

                        Messages messages = null;
                        String messageId = messageDate + String.valueOf(m);

                        if (!existingIds.contains(messageId)) {
                            // The network is checked only before a header is actually fetched, so
                            // IDs already stored are skipped even while offline.
                            if(!AppUtils.isNetworkConnected())
                                break;

                            messages = parseMessageHeader(messageId, schedule);

                            if (messages != null) {
                                messages.MessageID = messageId;
                                messages.MessageDate = messageDate;
                                DbManager.getInstance().saveMessageHeader(messages);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), TAG + " DownloadCurrentDayHeaders error:", e);
        }

    }

    /**
     * Queues cache-warming requests for a page's stylesheets (link href), scripts (script src) and
     * custom CTFont elements (src). URLs already in the Volley cache are skipped, and the requests
     * finish on their own in the background.
     */
    public void loadInternalResources(String MessageID, String TAG, Document doc) {
        try {

            ArrayList<String> css = extractAttributes(doc, "link", "href");
            for (int i=0; i<css.size(); i++) {
                if (RequestManager.getInstance().getRequestQueue().getCache().get(css.get(i)) == null) {
                   queueStringRequest(TAG + " Request " + MessageID + " CSS " + String.valueOf(i), css.get(i), true);
                }
            }

            ArrayList<String> scripts = extractAttributes(doc, "script", "src");
            for (int i=0; i<scripts.size(); i++) {
                if (RequestManager.getInstance().getRequestQueue().getCache().get(scripts.get(i)) == null) {
                    queueStringRequest(TAG + " Request " + MessageID + " JS " + String.valueOf(i), scripts.get(i), true);
                }
            }

            // CTFont is a custom element name, so only pages that use that tag have font files to
            // prefetch.
            ArrayList<String> fonts = extractAttributes(doc, "CTFont", "src");
            for (int i=0; i<fonts.size(); i++) {
                if (RequestManager.getInstance().getRequestQueue().getCache().get(fonts.get(i)) == null) {
                    queueStringRequest(TAG + " Request " + MessageID + " TTF " + String.valueOf(i), fonts.get(i), true);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "Message Service loadMsgInternalResources error:"
                    + (MessageID != null ? ("MessageID=" + MessageID) : ""), e);
        }
    }

    /**
     * Prefetches the content of each message in order. A message is skipped unless it is marked
     * SaveLocal or background caching is still enabled. Each page comes from the cache or from a
     * fetch, and its resources, images and linked pages are then queued or crawled. Errors are
     * logged and end the whole pass.
     */
    public void loadMessageContent(final String TAG, ArrayList<Messages> reloadMessages) {
        try {
            // Read once per pass, so the background-cache window is judged at the start of the
            // pass, not per message.
            boolean backgroundCache = isBackgroundCacheEnabled();
            // last content file that was requested but may not be cached yet
            String unresolvedUrl = "";

            for(Messages message : reloadMessages) {

                // Messages marked SaveLocal are always fetched, even after background caching has
                // been disabled.
                if(!message.getSaveLocal() && !backgroundCache)
                    continue;

                // Visited URLs are tracked per message, so two messages linking to the same page
                // each crawl it.
                loadedUrls.clear();
                String html;
                Cache.Entry entry = AppUtils.getCacheEntryForMessage(message, message.ContentFile);

                if (entry == null) {
                    // When the previous message's content fetch still has no cache entry, the pass
                    // stops before fetching more content.
                    if(unresolvedUrl.length() != 0 &&
                            RequestManager.getInstance().getRequestQueue().getCache().get(unresolvedUrl) == null){
                        break;
                    }

                    unresolvedUrl = message.ContentFile;
                    // Only content URLs containing "portal" are fetched; others count as
                    // FileNotFound and are evicted below.
                    if (message.ContentFile.contains("portal")) {
                        html = fetchString(TAG + " Request " + message.MessageID + " html",
                                message.ContentFile, true, false
                        );

                        if(!html.equals("InternetDown") && !html.equals("FileNotFound")){
                            // SaveLocal content is copied into "plfiles" rather than the per-type
                            // folder.
                            if(message.getSaveLocal()){
                                copyCachedFile(true, message.ContentFile, "plfiles");
                            } else {
                                cacheFileForType(message.messageType, message.ContentFile);
                            }
                        }
                    } else {
                        html = "FileNotFound";
                    }
                } else {
                    html = new String(entry.data);
                }

                // A failed page is evicted and clears unresolvedUrl, so the next message can still
                // be fetched.
                if (html.equals("InternetDown") || html.equals("FileNotFound")) {
                    RequestManager.getInstance().getRequestQueue().getCache().remove(message.ContentFile);
                    unresolvedUrl = "";
                    continue;
                }

                Document doc = Jsoup.parse(html);
                loadInternalResources(message.MessageID, TAG, doc);
                loadInternalImages(message.MessageID, message.messageType, TAG, doc);

                // The content URL is marked visited before the crawl, so a page that links to
                // itself is not fetched again.
                loadedUrls.add(message.ContentFile);
                loadInternalLinks(message.MessageID, message.messageType, TAG, doc);
            }

        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "Message Service loadMsgContent load error:", e);
        }
    }

    /**
     * Asynchronous registration; it always returns "" and the reply reaches the callback.
     */
    public String registerDevice(String url) {
        return registerProfileToServer(url, false);
    }




    /**
     * Forwards the HTTP status of any failed asynchronous request to the callback.
     */
    @Override
    public void networkReqErrorListener(String tag, int statusCode) {
        callback.ServerRequestFailureCallback(statusCode);
    }

    /**
     * Routes asynchronous replies by request tag. The login-token reply continues the community
     * switch and does not reach the callback directly. Every other reply reaches
     * ServerRequestSuccessCallback, and the community-info reply is handled first.
     */
    @Override
    public void networkReqSuccessListener(String url, String request, String response) {

        if("Request GetLoginTokenForRegRequest".equals(request)) {

            Uri uri = Uri.parse(url);
            Map<String, String> map = AppUtils.parseQueryParams(uri);
            handleLoginTokenResponse(Integer.parseInt(map.get("CommunityID")), response);
        }

        else {

            // The new profile ID is read back from the request URL's newCommProfileID parameter,
            // which requestCommunityInfo set.
            if("Request Community Information".equals(request)) {

                Uri uri = Uri.parse(url);
                Map<String, String> map = AppUtils.parseQueryParams(uri);
                handleCommunityInfoResponse(response, Long.parseLong(map.get("newCommProfileID")));
            }

            // Runs after handleCommunityInfoResponse, so the callback sees the switch already
            // applied.
            callback.ServerRequestSuccessCallback(response);
        }
    }

    /**
     * Public entry point for the community switch chain of login token, then community info, then
     * reset.
     */
    public void refreshLoginToken(int communityId){
        requestLoginToken(communityId);
    }

    /**
     * Removes every cached banner ad whose ID matches the vendor and saves the list. The list
     * holds the same JSONObject instances as the cached array, and JSONObject compares by
     * identity, so each remove drops exactly the matching instance. A vendor inserted several
     * times is removed on each occurrence.
     */
    public void removeBusinessAdFromBannerAds(Context ctx, String businessVendorId){
        try {
            JSONArray cachedAds = AdMessageCache.getInstance().getCachedAds();
            List<JSONObject> items = toJsonList(cachedAds);

            // Looping over the untouched cached array while removing from the separate list keeps
            // the indexes stable during removal.
            for (int i = 0; i < cachedAds.length(); i++) {
                JSONObject a = cachedAds.getJSONObject(i);
                if(a.getString("ID").equals(businessVendorId)){
                    items.remove(a);
                }
            }

            // The ads are saved here without the reload call that insertBusinessAdsInBannerAds
            // makes.
            AdMessageCache.getInstance().setCachedAds(new JSONArray(items));
            AdMessageCache.getInstance().saveAds();

        } catch (Exception e){
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "removeBusinessAdFromBannerAds error :", e);
        }
    }

    /**
     * Evaluates a fully parenthesized tag expression against the selected groups. Example:
     * "((vip)AND(NOT(staff)))" with VIP selected becomes "((Y)AND(NOT(N)))", then "((Y)AND(Y))",
     * then "(Y)", so it returns true. The input must use only these exact forms with no inner
     * spaces, because the loop ends only when the text reduces to (Y) or (N).
     */
    public boolean evaluateTagExpression(String in) {

        in = in.toUpperCase().trim();

        //capture tagIDs
        List<String> selectedTagNames = DbManager.getInstance().getSelectedGroups(1);
        // A token is the text between the latest '(' and a ')' that does not follow another ')',
        // which captures only the innermost names such as VIP and STAFF, not operators.
        char[] arr = in.toCharArray();
        HashSet<String> tags = new HashSet<String>();
        int start = 0;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == '(') {
                start = i;
            }

            if (arr[i] == ')' && arr[i - 1] != ')') {
                String tag = in.substring(start + 1, i);
                if (!tags.contains(tag)) {
                    tags.add(tag);
                }
            }
        }

        // Names are upper-cased before this check, so they match only selected group names stored
        // in upper case.
        for (String tagName : tags) {
            if (selectedTagNames.contains(tagName))
                in = in.replace("(" + tagName + ")", "(Y)");
            else
                in = in.replace("(" + tagName + ")", "(N)");
        }

        // Each pass rewrites every innermost NOT, AND and OR whose operands are already Y or N,
        // shrinking the expression one level at a time.
        while (in.equals("(Y)") == false && in.equals("(N)") == false) {
            in = in.replace("(NOT(Y))", "(N)").replace("(NOT(N))", "(Y)")
                    .replace("((Y)AND(N))", "(N)")
                    .replace("((N)AND(N))", "(N)")
                    .replace("((N)AND(Y))", "(N)")
                    .replace("((Y)AND(Y))", "(Y)")
                    .replace("((Y)OR(N))", "(Y)")
                    .replace("((N)OR(N))", "(N)")
                    .replace("((N)OR(Y))", "(Y)")
                    .replace("((Y)OR(Y))", "(Y)");
        }

        // Returns true only when the expression reduces to (Y).
        return in.equals("(Y)");
    }




}
