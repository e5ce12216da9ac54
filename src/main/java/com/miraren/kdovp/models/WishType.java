/*
 * Loads the wish-type catalogue JSON from the server and looks up one entry by name. A match fills
 * this shared instance with its icon URL and with prompt and response text in the app language.
 * loadWishTypes sends the request, and the callbacks store or clear the raw JSON. If nothing is
 * held yet, lookups fall back to the response stored in the request queue's cache under the same
 * URL.
 */
package com.miraren.kdovp.models;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishType implements NetworkCallback {

    private static final String WISH_URL = ServerUrls.resourceBaseUrl + "WishTypes.json";
    /**
     * volatile so the double-checked locking in shared() publishes a fully built instance.
     */
    private static volatile WishType instance = null;
    private String Name = "";
    private String IconUrl = "";
    private String Prompt = "";
    private String Response = "";
    /**
     * Raw JSON text; empty means not loaded, which makes getWishJson try the cache again.
     */
    private String wishJson = "";

    private WishType() {
        //Prevent a second instance from being created, e.g. through reflection.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static WishType shared() {
        if (instance == null) {
            synchronized (WishType.class) {
                if (instance == null)
                    instance = new WishType();
            }
        }
        return instance;
    }

    private String getWishJson() {
        if (wishJson.isEmpty())
            wishJson = getWishJsonFromCache();

        return wishJson;
    }

    private String getWishJsonFromCache() {
        String wishTypes = "";

        try {
            // Same parameters as in loadWishTypes, so the cache key matches
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("Lang", "ENG");
            hm.put("LoginToken", "");

            // Built only to get its URL as the cache key; it is not sent here.
            ServerRequest ojr = new ServerRequest(WISH_URL, hm, this);

            /** Read the cached wish types response **/
            Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
            Cache.Entry entry = cache.get(ojr.getUrl());
            if (entry != null) {
                // Decodes the cached bytes with the platform default charset.
                wishTypes = new String(entry.data);
            }
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "WishType getWishJsonFromCache error:", e);
        }

        return wishTypes;
    }

    public String getIconUrl() {
        return IconUrl;
    }

    private void setIconUrl(String iconUrl) {
        IconUrl = iconUrl;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    private void setWishJson(String wishJson) {
        this.wishJson = wishJson;
    }

    public String getPrompt() {
        return Prompt;
    }

    public void setPrompt(String prompt) {
        Prompt = prompt;
    }

    public String getResponse() {
        return Response;
    }

    public void setResponse(String response) {
        Response = response;
    }

    /**
     * It fetches the wish info
     *
     * @param wishTypeName name of the wish type
     * @return the WishType instance, or null if not found
     */
    public WishType getWishInfo(String wishTypeName) {
        // Returns this shared instance rather than a copy, so a later lookup overwrites what an
        // earlier caller received. Returns null when no JSON is available, no entry matches, or
        // parsing fails.
        try {
            String wishJsonData = getWishJson();
            if (!wishJsonData.isEmpty()) {
                JSONObject jsonObj = new JSONObject(wishJsonData);
                JSONArray jsonWishTypeaArr = jsonObj.getJSONArray("WishType");

                for (int i = 0; i < jsonWishTypeaArr.length(); i++) {
                    JSONObject jsonWishTypeObj = jsonWishTypeaArr.getJSONObject(i);

                    // Names compare exactly and case-sensitively; the first matching entry wins.
                    if (wishTypeName.equals(jsonWishTypeObj.getString("Name"))) {
                        // If a later key is missing, the JSONException leaves Name, and possibly
                        // IconUrl, already overwritten while the method returns null.
                        setName(jsonWishTypeObj.getString("Name"));
                        setIconUrl(jsonWishTypeObj.getString("IconUrl"));
                        if (VVPollApp.getInstance().getLanguage().equals("ENG")) {
                            setPrompt(jsonWishTypeObj.getString("Prompt"));
                            setResponse(jsonWishTypeObj.getString("Response"));
                        } else {
                            // For a non-English language the key is the base name plus the
                            // language code, so a language code XYZ reads PromptXYZ and
                            // ResponseXYZ.
                            setPrompt(jsonWishTypeObj.getString("Prompt" + VVPollApp.getInstance().getLanguage()));
                            setResponse(jsonWishTypeObj.getString("Response" + VVPollApp.getInstance().getLanguage()));
                        }
                        return this;
                    }
                }
            }
        } catch (JSONException e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "WishType getWishInfo JSON error:", e);
        }

        return null;
    }

    public void loadWishTypes() {
        // Lang and LoginToken must match getWishJsonFromCache so both build the same URL, and the
        // request ID sent below must match the string both listeners check.
        HashMap<String, String> params = new HashMap<>();
        params.put("Lang", "ENG");
        params.put("LoginToken", "");

        // Request wish types
        new ServerRequest(WISH_URL, params, this).sendRequest(
                 "Request Wish Types", Request.Priority.HIGH, 1440L, true);
    }

    @Override
    public void networkReqSuccessListener(String url, String requestId, String response) {
        if ("Request Wish Types".equals(requestId)) {
            setWishJson(response);
        }
    }

    @Override
    public void networkReqErrorListener(String requestId, int error) {
        if ("Request Wish Types".equals(requestId)) {
            // A failed load clears the held JSON, so the next lookup rereads the cache.
            setWishJson("");
        }
    }
}
