/*
 * Looks up a Volley cache entry off the UI thread and hands it to an OnDoneListener on the UI
 * thread. doInBackground runs loadCache. loadCache first lets shouldInvalidateFor drop the entry
 * when the request is of a profile-related kind and a recorded user edit is newer than the cached
 * response, then reads the entry again and applies the timeout rule. onPostExecute passes the
 * result to deliverResult and so to the callback; the result is null for a miss, an expired entry
 * or an error.
 */
package com.miraren.vvpoll;

import android.os.AsyncTask;

import com.android.volley.Cache;
import com.miraren.kdovp.models.UserEdit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CacheLoadTask extends AsyncTask<Void, Void, Cache.Entry> {

    private OnDoneListener callback;
    /**
     * The constructor always replaces this initial map with its own argument.
     */
    private Map<String, String> params = new HashMap<>();
    /**
     * Zero means an entry is returned even when Volley reports it expired; any other value makes
     * an expired entry count as a miss.
     */
    private long timeout;
    private String cacheKey;

    public CacheLoadTask(Map<String, String> params, long cacheTimeout, String cacheKey, OnDoneListener callback)
    {
        //constructor
        this.params = params;
        this.timeout = cacheTimeout;
        this.cacheKey = cacheKey;
        this.callback = callback;
    }

    private String getCacheKey()
    {
        return cacheKey;
    }

    /**
     * Only requests whose "f" parameter names one of the listed profile, relation, family, contact
     * or tree queries are checked for edits; an absent or other "f" leaves the cache untouched.
     */
    private boolean shouldInvalidateFor(String cacheKey)
    {
        //for edit-able request only
        Map<String, String> qryParams = getParams();
        if(qryParams.get("f") == null)
        {
            return false;
        }
        String f = qryParams.get("f");
        if(!Arrays.asList("GetBasicProfile","GetFullProfile","GetRelationLength","GetRelationPath","GetFamilyMembers"
                ,"GetContactNumbers","TreeJson","GetTreeBasicProfile").contains(f))
        {
            return false;
        }

        return invalidateIfEdited(cacheKey);
    }

    private Map<String, String> getParams()
    {
        return params;
    }

    /**
     * Returns true, after removing the entry, when some user edit is dated after the entry's
     * serverDate and its ProfileID occurs as a substring of the cache key or of the cached body. A
     * missing entry returns false.
     */
    private boolean invalidateIfEdited(String cacheKey)
    {
        Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
        Cache.Entry cacheEntry = cache.get(cacheKey);
        if(cacheEntry == null)
        {
            return false;
        }
        boolean keyPresent = false;
        ArrayList<UserEdit> userEdits = AppUtils.getUserEditList();
        for(int i=0; i< userEdits.size(); i++)
        {
            UserEdit userEdit = userEdits.get(i);
            if(cacheKey.contains(userEdit.ProfileID) && userEdit.date > cacheEntry.serverDate)
            {
                keyPresent = true;
                break;
            }
        }
        if(!keyPresent)
        {
            // The key check runs first, so the body is only decoded, with the platform default
            // charset, when the key alone did not match.
            String cacheStr = new String(cacheEntry.data);
            for(int i=0; i< userEdits.size(); i++)
            {
                UserEdit userEdit = userEdits.get(i);
                //also check whether the cached data itself refers to a profile edited after it was cached
                if(cacheStr.contains(userEdit.ProfileID) && userEdit.date > cacheEntry.serverDate)
                {
                    keyPresent = true;
                    break;
                }
            }
        }

        if(keyPresent)
        {
            cache.remove(cacheKey);
            return true;
        }

        return false;
    }

    protected Cache.Entry loadCache(Void... params) {
        Cache.Entry cacheEntry = null;
        try {
            // Invalidation runs before the lookup, so an entry it removes is not returned; its
            // boolean is not needed because the following get simply misses.
            shouldInvalidateFor(getCacheKey());
            Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
            cacheEntry = cache.get(getCacheKey());
            if (cacheEntry != null) {
                if ((timeout != 0) && (cacheEntry.isExpired())) {
                    return null;
                } else {
                    return cacheEntry;
                }
            }
        }catch(Exception ex) {
            AppUtils.logGlobalError("CheckCacheTask doInBackground  error :", ex);
        }
        return null;
    }

    protected void deliverResult(Cache.Entry result) {
        try {
            super.onPostExecute(result);
            // With no callback the result is simply dropped.
            if(callback!=null)
            {
                callback.onDone(result);
            }
        } catch (Exception ex) {
            AppUtils.logGlobalError("CheckCacheTask onPostExecute error :", ex);
        }
    }

    @Override
    protected Cache.Entry doInBackground(Void[] objects) {
        return loadCache(objects);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Cache.Entry entry) {
        deliverResult(entry);
    }
}
