/*
 * Wraps one API call on the shared Volley queue. A constructor merges common session parameters
 * with the caller's, fixes the method, and for GET folds every parameter into the URL query.
 * sendRequest and sendMultipartRequest can consult a cache loader first; otherwise they enqueue a
 * string or multipart request and report through the NetworkCallback with the tag given at send
 * time. sendBlocking waits on a future instead and returns a status string. The parameters, URL
 * and listener are fixed at construction, and setRetryCount or setShouldCache must be called
 * before a send to take effect.
 */
package com.miraren.kdovp.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.CacheLoadTask;
import com.miraren.vvpoll.OnDoneListener;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.Profiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ServerRequest {

    private String tag;
    /**
     * Filled with the common parameters first and the caller's second, so a caller key such as
     * Lang overrides the common value.
     */
    private Map<String, String> params = new HashMap<>();
    /**
     * Passed to DefaultRetryPolicy as the number of retries after the first attempt.
     */
    private int retryCount = 2;
    /**
     * May be null, in which case every success and error callback is skipped.
     */
    private NetworkCallback listener;
    private String url;
    private boolean shouldCache = true;  //default cache enabled
    /**
     * Must be set before setUrl runs, because setUrl uses it to decide whether to build a query
     * string.
     */
    private final int requestMethod;
    private boolean addCommonParams = true;     //by default , common params will be passed on

    public ServerRequest(String url, Map<String, String> params,
                         NetworkCallback listener) {
        this(url, params, listener, true);
    }

    public ServerRequest(int requestMethod, String url, Map<String, String> params, NetworkCallback listener) {
        this(requestMethod, url, params, listener, true);
    }

    public ServerRequest(int requestMethod, String url, Map<String, String> params, NetworkCallback listener, boolean sendCommonParams) {
        this.requestMethod = requestMethod;

        // addCommonParams must be set before addParams reads it.
        setAddCommonParams(sendCommonParams);
        addParams(params);

        // Runs after addParams so the query string includes the merged parameters.
        this.setUrl(url);
        this.listener = listener;
    }

    public ServerRequest(String url, Map<String, String> params, NetworkCallback listener, boolean sendCommonParams) {
        this(Request.Method.GET, url, params, listener, sendCommonParams);
    }

    public ServerRequest(String strUrl, NetworkCallback listener) {
        // Splits a full URL: the query is parsed into the parameter map and the bare URL is kept,
        // then setUrl rebuilds the query with the common parameters added. For example, a URL
        // ending in ?page=2 ends up carrying page plus CommunityID, ServerID, LoginToken, Lang, OS
        // and AppVersion.
        this(AppUtils.stripQueryString(strUrl), AppUtils.parseQueryParams(Uri.parse(strUrl)), listener, true);
    }

    public ServerRequest(Context context, String url, Map<String, String> params) {
        this(context, Request.Method.GET, url, params);
    }

    /**
     * This path never calls setAddCommonParams, so the default of true applies and the common
     * parameters are always sent.
     */
    public ServerRequest(Context context, int requestMethod, String url, Map<String, String> params) {
        this.requestMethod = requestMethod;

        addParams(params);

        this.setUrl(url);
        attachListener(context);
    }

    private void attachListener(Context context) {
        try {
            // Succeeds only when the context implements NetworkCallback; otherwise the listener
            // stays null and no results are delivered.
            this.listener = ((NetworkCallback) context);
        } catch (ClassCastException cce) {
            //probably activity not context being provided from service
        }
    }

    public ServerRequest(Context context, String strUrl) {
        this(context, AppUtils.stripQueryString(strUrl), AppUtils.parseQueryParams(Uri.parse(strUrl)));
    }

    private void setTag(String tag) {
        this.tag = tag;
    }

    private void addParams(Map<String, String> params) {
        if (isAddCommonParams()) this.params.putAll(getCommonParams());
        if (params != null) this.params.putAll(params);
    }

    private void setUrl(String url) {
        //for GET with non-empty params, amend url with query string
        if (this.getMethod() == Request.Method.GET && this.getParams().size() > 0) {
            Uri parsedUri = Uri.parse(url);
            // Appends with & when the URL already has a query and with ? otherwise.
            url += ((parsedUri.getEncodedQuery() != null) ? "&" : "?") + AppUtils.buildQueryString(this.getParams());
        }
        this.url = url;
    }

    private void postMultipart(final String tag, Request.Priority priority, long expiryInMinutes, boolean readFromCache, final Map<String, Object> multipartParams) {

        MultipartRequest request = new MultipartRequest(this.getMethod(),
                this.getUrl(),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // The body is decoded as UTF-8; a decoding failure is reported as a
                        // ParseError mapped through NetworkErrors.
                        try {
                            if (listener != null)
                                listener.networkReqSuccessListener(getUrl(), getTag(), new String(response.data, "UTF-8"));
                        } catch (UnsupportedEncodingException ex) {
                            ParseError pe = new ParseError(ex);
                            if (listener != null) {
                                int errCode = NetworkErrors.getErrorCode(pe);
                                listener.networkReqErrorListener(getTag(), errCode);
                            }
                        }
                    }
                },
                createErrorListener()) {
            @Override
            protected Map<String, Object> getFileParams() {
                Map<String, Object> params = new HashMap<>();
                // Each entry becomes one file part: Bitmap values are JPEG-compressed at quality
                // 85 and keyed by the map key, and any other value is read as a file path.
                for (Map.Entry<String, Object> entry : multipartParams.entrySet()) {
                    byte[] compressedFile;
                    String fileTag = entry.getKey(), fileNameOrHash;
                    if (entry.getValue() instanceof Bitmap) {
                        compressedFile = toJpegBytes((Bitmap) entry.getValue());
                        FilePart cfile = new FilePart(entry.getKey(), compressedFile);
                        params.put(fileTag, cfile);
                    } else {
                        fileNameOrHash = new File((String) (entry.getValue())).getName();
                        String[] delimParts = fileNameOrHash.split("\\.");
                        // The uploaded name is the map key plus the source file's last extension,
                        // stored under that name; for example, key Avatar with
                        // /sdcard/x/photo.large.png gives Avatar.png.
                        fileNameOrHash = fileTag + "." + delimParts[delimParts.length - 1];
                        compressedFile = AppUtils.readFileBytes((String) entry.getValue());
                        FilePart cfile = new FilePart(fileNameOrHash, compressedFile);
                        params.put(fileNameOrHash, cfile);
                    }
                    // Size in whole kilobytes, rounded down (5000 bytes gives 4); with several
                    // files each entry overwrites it, so the last one processed wins.
                    params.put("FileLength", String.valueOf(compressedFile.length / 1024));
                }

                return params;
            }
        };

        request.setParams(getParams());
        request.setShouldCache(readFromCache);
        // 20 second timeout per attempt, retryCount retries and a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, getRetryCount(), 1f));
        request.setPriority(priority);
        RequestManager.getInstance().addToRequestQueue(request, tag);
    }

    private void enqueueRequest(String tag, Request.Priority priority, long expiryInMinutes, boolean readFromCache) {
        ApiStringRequest request = new ApiStringRequest(this.getMethod(),
                this.getUrl(),
                createSuccessListener(),
                createErrorListener(),
                isShouldCache());

        request.setCacheTtlMinutes(expiryInMinutes);
        request.setShouldCache(readFromCache);
        request.setRetryPolicy(new DefaultRetryPolicy(20000, getRetryCount(), 1f));
        request.setPriority(priority);
        // Every method other than GET needs the body parameters; for GET they are already in the
        // URL built by setUrl.
        if (this.getMethod() != Request.Method.GET) request.setParams(this.getParams());
        RequestManager.getInstance().addToRequestQueue(request, tag);
    }

    private String getTag() {
        return tag;
    }

    private int getRetryCount() {
        return retryCount;
    }

    private int getMethod() {
        return requestMethod;
    }

    private Map<String, String> getParams() {
        return params;
    }

    /**
     * Built again on each call, so the token, language and server id reflect the session at the
     * time the request is constructed.
     */
    public HashMap<String, String> getCommonParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
        params.put("ServerID", String.valueOf(this.getServerId()));
        params.put("LoginToken", VVPollApp.getInstance().getSessionManager().getToken());
        params.put("Lang", VVPollApp.getInstance().getLanguage());
        params.put("OS", "Android");
        params.put("AppVersion", String.valueOf(VVPollApp.getAppVersion(VVPollApp.getInstance().getApplicationContext())));
        return params;
    }

    /**
     * Falls back to 0 when there is no profile or when reading it throws.
     */
    private long getServerId() {
        try {
            Profiles profile = Profiles.shared().getProfile();
            if (profile != null) return profile.ServerID;
        } catch (Exception ex) {
        }
        return 0L;
    }

    private Response.Listener<String> createSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener != null)
                    listener.networkReqSuccessListener(getUrl(), getTag(), response);
            }
        };
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    int errCode = NetworkErrors.getErrorCode(error);
                    listener.networkReqErrorListener(getTag(), errCode);
                }
            }
        };
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * The tag is set before anything is queued because every callback reports getTag().
     */
    public void sendRequest(final String tag, final Request.Priority priority, final long expiryInMinutes, final boolean readFromCache) {
        this.setTag(tag);
        // With readFromCache the cache loader runs first; a returned Cache.Entry is delivered as
        // the response, decoded with the platform default charset, and no network call is made.
        // Any other result falls back to the network.
        if (readFromCache) new CacheLoadTask(getParams(), expiryInMinutes, getUrl(), new OnDoneListener() {
            @Override
            public void onDone(Object data) {
                if (data instanceof Cache.Entry) {
                    Cache.Entry entry = (Cache.Entry) data;
                    if (listener != null)
                        listener.networkReqSuccessListener(getUrl(), getTag(), new String(entry.data));
                } else enqueueRequest(tag, priority, expiryInMinutes, readFromCache);
            }
        }).execute();
        else enqueueRequest(tag, priority, expiryInMinutes, readFromCache);
    }

    public void sendMultipartRequest(final String tag, final Request.Priority priority, final long expiryInMinutes, final boolean readFromCache, final Map<String, Object> multipartParams) {
        // An empty map falls back to an ordinary request, so no multipart body is sent.
        if (multipartParams.size() == 0) {
            this.sendRequest(tag, priority, expiryInMinutes, readFromCache);
            return;
        }
        this.setTag(tag);
        if (readFromCache) new CacheLoadTask(getParams(), expiryInMinutes, getUrl(), new OnDoneListener() {
            @Override
            public void onDone(Object data) {
                if (data instanceof Cache.Entry) {
                    Cache.Entry entry = (Cache.Entry) data;
                    if (listener != null)
                        listener.networkReqSuccessListener(getUrl(), getTag(), new String(entry.data));
                } else postMultipart(tag, priority, expiryInMinutes, readFromCache, multipartParams);
            }
        }).execute();
        else postMultipart(tag, priority, expiryInMinutes, readFromCache, multipartParams);
    }

    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    public boolean isShouldCache() {
        return shouldCache;
    }

    public byte[] toJpegBytes(Bitmap srcImage) {
        ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream();
        srcImage.compress(Bitmap.CompressFormat.JPEG, 85, imageBuffer);
        return imageBuffer.toByteArray();
    }

    /**
     * Synchronous variant with no callback: blocks the calling thread for up to 30 seconds.
     * Returns the body, FileNotFound when NetworkErrors classes the failure as a server error, or
     * InternetDown for a timeout, an interrupt or any other error.
     */
    public String sendBlocking(final String tag, Request.Priority priority, final long expiryInMinutes, final boolean readFromCache) {
        this.setTag(tag);

        RequestFuture<String> future = RequestFuture.newFuture();
        // The future serves as both the listener and the error listener, so the outcome surfaces
        // through future.get.
        ApiStringRequest request = new ApiStringRequest(this.getMethod(),
                this.getUrl(),
                future,
                future,
                isShouldCache());

        request.setShouldCache(readFromCache);
        request.setRetryPolicy(new DefaultRetryPolicy(20000, getRetryCount(), 1f));
        request.setPriority(priority);
        if (this.getMethod() != Request.Method.GET) request.setParams(this.getParams());
        RequestManager.getInstance().addToRequestQueue(request, tag);

        try {
            return future.get(30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            //do nothing
        } catch (TimeoutException e) {
            //do nothing
        } catch (ExecutionException e) {
            if (NetworkErrors.isServerError(e.getCause())) return "FileNotFound";
        }
        return "InternetDown";
    }

    public void setAddCommonParams(boolean addCommonParams) {
        this.addCommonParams = addCommonParams;
    }

    public boolean isAddCommonParams() {
        return addCommonParams;
    }

    public String getUrl() {
        return url;
    }
}
