package com.miraren.vvpoll;

import android.os.AsyncTask;

import com.android.volley.Cache;

/**
 * Removes one entry (and so its file) from the shared Volley cache off the UI thread, then calls
 * the listener on the UI thread with Boolean.TRUE when an entry was there, FALSE otherwise.
 */
public class RemoveCacheTask extends AsyncTask<Void, Void, Boolean> {

    private final String cacheKey;
    private final OnDoneListener callback;

    public RemoveCacheTask(String cacheKey, OnDoneListener callback) {
        this.cacheKey = cacheKey;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
            boolean present = cache.get(cacheKey) != null;
            cache.remove(cacheKey);
            return present;
        } catch (Exception ex) {
            AppUtils.logGlobalError("RemoveCacheTask doInBackground error :", ex);
            return Boolean.FALSE;
        }
    }

    @Override
    protected void onPostExecute(Boolean removed) {
        if (callback != null) {
            callback.onDone(removed);
        }
    }
}
