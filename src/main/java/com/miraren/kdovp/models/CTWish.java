/*
 * Tracks the status of one wish ID and keeps the server's answer in the Volley cache, so reads
 * come from the cache and network calls refresh it. getWishStatus and giveWish send requests with
 * this object as the callback. On success, the response body is written into the cache entry whose
 * key is a CacheWishStatusSingle request for the same ID; getWish later reads that entry and
 * parses it into a new CTWish. A shared singleton holds the API URL, the delay and the enabled
 * flag that gate every request and cache method. Set a listener before any response arrives,
 * because both network callbacks forward to it.
 */
package com.miraren.kdovp.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.OnDoneListener;
import com.miraren.vvpoll.RemoveCacheTask;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CTWish implements NetworkCallback{
    /**
     * Singleton read by shared(); it is volatile so double-checked locking there sees a fully
     * built object.
     */
    private static volatile CTWish instance;
    private long ID ;
    /**
     * The wish status is kept as a raw int from the server and compared against
     * WishStatusEnum.getValue(), not stored as the enum itself.
     */
    private int Status = WishStatusEnum.Unknown.getValue();
    private String WhenWished = "";
    private int count = 0;
    private boolean IsCountHidden = false;
    private boolean IsWisherHidden = false;
    private String Type = "";
    private String latestWisherPhotoUrl = "";
    private String latestResponderPhotoUrl = "";
    public long   WhenCreated;
    private boolean wishEnabled = true;
    private String wishApiURL = "";
    private int wishDelayTime = 0;


    /**
     * Receives forwarded network callbacks; it is transient so serializers such as Gson skip it.
     */
    private transient CTWishListener mListener;

    /**
     * Status is set to 0, which is the same as WishStatusEnum.Unknown, so a new wish starts as
     * unknown with ID 0.
     */
    public CTWish() {
        ID = 0; Status = 0; WhenCreated = System.currentTimeMillis();
    }

    /**
     * Each constant maps to the int the server sends in WishStatus, from 0 (Unknown) to 5
     * (Closed).
     */
    public enum WishStatusEnum {
        Unknown(0),
        NotWished(1),
        WishedResponseAwaited(2),
        WishedResponseNotAwaited(3),
        WishedAndGotResponse(4),
        Closed(5)
        ;

        private final int value;

        private WishStatusEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * Makes no network call: the ServerRequest is built only to get the cache key for a
     * CacheWishStatusSingle request for this ID. The method returns that entry's body, or null
     * when wishes are disabled, no URL is configured, or nothing is cached.
     */
    private String getWishStatusResponse(long id) {
        String wishURL = CTWish.shared().getWishAPIUrl();
        if (wishURL.isEmpty() || !CTWish.shared().IsWishEnabled()){
            return null;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("f", "CacheWishStatusSingle");
        params.put("WishID", String.valueOf(id));

        ServerRequest wishStatusReq = new ServerRequest(wishURL, params, this);
        wishStatusReq.setRetryCount(0);

        Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(wishStatusReq.getUrl());
        String jsonStr = null;
        if (entry != null) {
            jsonStr = new String(entry.data);
        }

        return jsonStr;
    }

    /**
     * Stores jsonStr as the cached status for this.ID under the CacheWishStatusSingle key, so the
     * next getWish finds it. Any failure, such as a null jsonStr, is logged and leaves the cache
     * unchanged.
     */
    private void updateWishInfo(String jsonStr) {
        try {
            String wishURL = CTWish.shared().getWishAPIUrl();
            if (wishURL.isEmpty() || !CTWish.shared().IsWishEnabled()){
                return;
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("f", "CacheWishStatusSingle");
            params.put("WishID", String.valueOf(this.ID));

            ServerRequest wishStatusReq = new ServerRequest(wishURL, params, this);
            wishStatusReq.setRetryCount(0);

            Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
            Cache.Entry entry = cache.get(wishStatusReq.getUrl());

            long now = System.currentTimeMillis();
            if (entry == null) {
                entry = new Cache.Entry();
            }

            // The entry expires one day after it is written: written at time T, both ttl and
            // softTtl become T + 86,400,000 ms.
            entry.softTtl = now + (DateUtils.DAY_IN_MILLIS);
            entry.ttl = entry.softTtl;
            entry.serverDate = now;
            entry.data = jsonStr.getBytes("UTF-8");

            cache.put(wishStatusReq.getUrl(), entry);
        } catch (Exception ex) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "CTWish updateWishInfo error:", ex);
        }
    }

    /**
     * Caches a give-wish response as the new status only when it parses with Status 1. Parse
     * errors are ignored without logging, and the cache is then left untouched.
     */
    private void parseGiveWishResponse(String url, String jsonStr) {
        try {
            GetJSONResponseHelper.GetWishStatusSingleResponse wishStatusResp;
            wishStatusResp = new Gson().fromJson(jsonStr, GetJSONResponseHelper.GetWishStatusSingleResponse.class);
            if (wishStatusResp.Status == 1) {
                updateWishInfo(jsonStr);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Returns null for the InternetDown and FileNotFound sentinel strings, for a Status other than
     * 1, or when parsing throws.
     */
    private CTWish parseWishStatusResponse(String jsonStr) {
        CTWish ctWish = null;

        try {
            if ("InternetDown".equals(jsonStr) || "FileNotFound".equals(jsonStr)) {
                return ctWish;
            }

            GetJSONResponseHelper.GetWishStatusSingleResponse wishStatusResp;
            wishStatusResp = new Gson().fromJson(jsonStr, GetJSONResponseHelper.GetWishStatusSingleResponse.class);
            // The flag from the server switches off the shared singleton, so the gate checks in
            // every method stop further requests.
            if(wishStatusResp.IsWishEnabled == false) {
                shared().setWishDisabled();
            }
            if (wishStatusResp.Status == 1) {
                GetJSONResponseHelper.WishStatusResponseItem respItem = wishStatusResp.WishStatusItem;
                ctWish = new CTWish();

                ctWish.ID = respItem.WishID;
                ctWish.WhenWished = respItem.MyWishTimeUtc;
                ctWish.Status = respItem.WishStatus;
                ctWish.count = respItem.Count;
                ctWish.IsCountHidden = respItem.IsCountHidden;
                ctWish.IsWisherHidden = respItem.IsWisherHidden;
                ctWish.Type = respItem.Type;
                ctWish.latestWisherPhotoUrl = respItem.LatestWisherPhotoUrl;
                ctWish.latestResponderPhotoUrl = respItem.LatestResponderPhotoUrl;
            }
        } catch (Exception ex) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "CTWish parseWishStatusResponse error:", ex);
        }

        return ctWish;
    }

    public boolean IsWishEnabled() {
        return wishEnabled;
    }

    public int getCount() {
        return this.count;
    }

    public long getID() {
        return this.ID;
    }

    public String getLatestResponderPhotoUrl() {
        return this.latestResponderPhotoUrl;
    }

    public String getLatestWisherPhotoUrl() {
        return this.latestWisherPhotoUrl;
    }

    public int getStatus() {
        return this.Status;
    }

    public String getType() {
        return this.Type;
    }

    public String getWhenWished() {
        return this.WhenWished;
    }

    /**
     * Once the instance is cleared, the next shared() call builds a fresh one with wishes enabled
     * and the URL and delay loaded again from preferences.
     */
    public static void removeInstance() {
        instance = null;
    }

    public static CTWish shared() {
        if(instance == null){
            synchronized (CTWish.class) {
                if(instance == null){
                    instance = new CTWish();
                }
            }
        }
        return instance;
    }

    /**
     * Reads only the cached response for nodeID and never triggers a request; call getWishStatus
     * first to fill the cache.
     */
    public CTWish getWish(long nodeID) {
        CTWish ctWish = null;

        String respStr = getWishStatusResponse(nodeID);

        if (respStr != null) {
            ctWish = parseWishStatusResponse(respStr);
        }

        return ctWish;
    }

    /**
     * An empty value means "not loaded yet", so setWishApiURL("") makes the next call read
     * SplashPref again.
     */
    public String getWishAPIUrl() {
        if(wishApiURL.isEmpty()){
            SharedPreferences sp = VVPollApp.getInstance().getApplicationContext()
                    .getSharedPreferences("SplashPref", Context.MODE_PRIVATE);
            wishApiURL = sp.getString("WishAPIUrl", "");
        }
        return wishApiURL;
    }

    /**
     * The preference is in seconds and defaults to 2, so the result is 2000 ms. Because 0 marks
     * "not loaded", a stored delay of 0 is read again on every call.
     */
    public int getWishDelayTime() {
        if(wishDelayTime == 0){
            SharedPreferences sp = VVPollApp.getInstance().getApplicationContext()
                    .getSharedPreferences("SplashPref", Context.MODE_PRIVATE);
            wishDelayTime = sp.getInt("WishDelayInSec", 2)*1000;
        }
        return wishDelayTime;
    }

    /**
     * The fresh status is requested under the GetWishStatusSingle key. When it succeeds,
     * networkReqSuccessListener copies the body into the CacheWishStatusSingle entry that getWish
     * reads.
     */
    public void getWishStatus() {
        String wishURL = CTWish.shared().getWishAPIUrl();
        if (wishURL.isEmpty() || !CTWish.shared().IsWishEnabled()){
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("f", "GetWishStatusSingle");
        params.put("WishID", String.valueOf(ID));
        params.put("WishStatus", String.valueOf(Status));
        params.put("MyWishTimeUtc", WhenWished);

        final ServerRequest wishStatusReq = new ServerRequest(wishURL, params, this);
        wishStatusReq.setRetryCount(0);
        // Drop any cached response first, then request a fresh status
        new RemoveCacheTask(wishStatusReq.getUrl(), new OnDoneListener() {
            @Override
            public void onDone(Object result) {
                // ID is read when the cache removal finishes, not when getWishStatus was called,
                // so the request tag matches the ID current at that moment.
                wishStatusReq.sendRequest("Request GetWishStatusSingle " + String.valueOf(ID), Request.Priority.HIGH, 1440L, true);
            }
        }).execute();
    }

    /**
     * Posts with a "Function" key rather than the "f" used by the status calls. The response goes
     * through parseGiveWishResponse.
     */
    public void giveWish() {
        String wishURL = CTWish.shared().getWishAPIUrl();
        if (wishURL.isEmpty() || !CTWish.shared().IsWishEnabled()){
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("Function", "GiveWish");
        params.put("WishID", String.valueOf(ID));

        ServerRequest wishReq = new ServerRequest(Request.Method.POST, wishURL, params, this);
        wishReq.setRetryCount(0);
        wishReq.sendRequest("Request Give Wish " + String.valueOf(ID), Request.Priority.HIGH, 0, false);
    }

    public boolean isCountHidden() {
        return this.IsCountHidden;
    }

    public boolean isWisherHidden() {
        return this.IsWisherHidden;
    }

    @Override
    public void networkReqErrorListener(String tag, int errorCode) {
        mListener.wishReqErrorListener(this, tag, errorCode);
    }

    @Override
    public void networkReqSuccessListener(String url, String reqName, String jsonStr) {

        // Request names embed the current ID, so a response for an ID that changed while the
        // request was in flight matches neither branch. The listener is still told about it.
        if (reqName.equals("Request GetWishStatusSingle " + String.valueOf(ID))) {
            updateWishInfo(jsonStr);
        } else if (reqName.equals("Request Give Wish " + String.valueOf(ID))) {
            parseGiveWishResponse(url, jsonStr);
        }
        mListener.wishReqSuccessListener(this, url, reqName, jsonStr);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCountHidden(boolean isCountHidden) {
        this.IsCountHidden = isCountHidden;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public void setLatestResponderPhotoUrl(String latestResponderPhotoUrl) {
        this.latestResponderPhotoUrl = latestResponderPhotoUrl;
    }

    public void setLatestWisherPhotoUrl(String latestWisherPhotoUrl) {
        this.latestWisherPhotoUrl = latestWisherPhotoUrl;
    }

    public void setStatus(int status) {
        this.Status = status;
    }

    public void setType(String type) {
        this.Type = type;
    }

    public void setWhenWished(String whenWished) {
        this.WhenWished = whenWished;
    }

    public void setWishApiURL(String url) {
        this.wishApiURL = url;
    }

    public void setWishDelayTime(int delayInMs){
        wishDelayTime = delayInMs;
    }

    /**
     * Stores the start of today as the disabled time, then compares the stored value with a second
     * start-of-day computation. The flag ends up true only if the two differ, and in that case the
     * stored time is reset to 0.
     */
    public void setWishDisabled(){
        Calendar cal = Calendar.getInstance();
        VVPollApp.getInstance().setWishDisabledTime(AppUtils.truncateToDayStart(cal));
        // This local shadows the field; only setWishEnabled below writes the field.
        boolean wishEnabled = false;
        if(VVPollApp.getInstance().getWishDisabledTime() != AppUtils.truncateToDayStart(Calendar.getInstance())){
            wishEnabled = true;
        }

        if(wishEnabled && VVPollApp.getInstance().getWishDisabledTime() != 0){
            VVPollApp.getInstance().setWishDisabledTime(0);
        }

        setWishEnabled(wishEnabled);
    }

    public void setWishEnabled(boolean enabled) {
        this.wishEnabled = enabled;
    }

    public void setWishListener(CTWishListener ctWishListener) {
        this.mListener = ctWishListener;
    }

    public void setWisherHidden(boolean isWisherHidden) {
        this.IsWisherHidden = isWisherHidden;
    }

    /**
     * Changes only the Count in an existing cached status for wish.ID and keeps that entry's
     * expiry times. Nothing happens when there is no entry or the cached status is not 1.
     */
    public void updateWishCache (CTWish wish) {
        try {
            String wishURL = CTWish.shared().getWishAPIUrl();
            if (wishURL.isEmpty() || !CTWish.shared().IsWishEnabled()){
                return;
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("f", "CacheWishStatusSingle");
            params.put("WishID", String.valueOf(wish.ID));

            ServerRequest wishStatusReq = new ServerRequest(wishURL, params, this);

            Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
            Cache.Entry entry = cache.get(wishStatusReq.getUrl());
            if (entry != null) {
                // The first parse only checks for a usable status of 1, and it can also disable
                // wishes. The raw response is then parsed again so it can be written back with all
                // its other fields.
                CTWish cachedWish = parseWishStatusResponse(new String(entry.data));
                if (cachedWish != null) {
                    GetJSONResponseHelper.GetWishStatusSingleResponse resp = new Gson().fromJson(new String(entry.data), GetJSONResponseHelper.GetWishStatusSingleResponse.class);
                    resp.WishStatusItem.Count = wish.count;
                    entry.data = new Gson().toJson(resp).getBytes("UTF-8");
                    cache.put(wishStatusReq.getUrl(), entry);
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "CTWish updateWishCache error:", ex);
        }
    }

    public interface CTWishListener {
        void wishReqSuccessListener(CTWish ctWish, String url, String reqName, String jsonStr);
        void wishReqErrorListener(CTWish ctWish, String url, int errorCode);
    }
}
