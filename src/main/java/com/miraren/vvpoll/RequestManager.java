package com.miraren.vvpoll;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Lazily created process-wide holder of one Volley queue; the lazy creation is not synchronized,
 * so it is meant for one thread.
 */
public class RequestManager {
    private RequestQueue requestQueue;
    private static RequestManager instance;
    private RequestManager(){

    }
    public static RequestManager getInstance() {
        if(instance == null){
            instance = new RequestManager();
        }
        return instance;
    }
    public <T> void addToRequestQueue(Request<T> r, String tag) {
        // An empty or null tag is replaced by a shared default, so all such requests are cancelled
        // together by that tag.
        r.setTag(TextUtils.isEmpty(tag) ? "Request Urls" : tag);

        this.getRequestQueue().add(r);
    }
    public RequestQueue getRequestQueue() {
        if (this.requestQueue == null) {
            // The queue is built on the application context, so it does not keep an Activity
            // alive.
            CacheManager cacheManager = new CacheManager(VVPollApp.getInstance().getApplicationContext());
            this.requestQueue = Volley.newRequestQueue(VVPollApp.getInstance().getApplicationContext(),
                    cacheManager.getCacheDirectory(),
                    cacheManager.getFilesToCache());
            // Pruning runs once, only when the queue is first created.
            cacheManager.pruneCache();
        }
        return this.requestQueue;
    }

}
