/*
 * Fetches one wish by its id off the main thread through CTWish.shared(), then hands the result to
 * the listener on the main thread. The result is null when the lookup throws.
 */
package com.miraren.vvpoll;

import android.os.AsyncTask;

import com.miraren.kdovp.models.CTWish;

public class GetWishTask extends AsyncTask<Void, Void, CTWish> {
    private OnDoneListener callback;
    private long wishId;

    public GetWishTask(long wishId, OnDoneListener callback) {
        this.wishId = wishId;
        this.callback = callback;
    }

    @Override
    protected CTWish doInBackground(Void... params) {
        try {
            // Any exception from the lookup is logged and becomes a null result, so onDone must
            // accept null.
            return CTWish.shared().getWish(wishId);
        } catch (Exception e) {
            AppUtils.logGlobalError("GetWishTask doInBackground  error :", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(CTWish wish) {
        super.onPostExecute(wish);
        try {
            // Exceptions thrown by the listener are caught and logged so they do not escape the
            // main-thread callback.
            if (callback != null) {
                callback.onDone(wish);
            }
        } catch (Exception e) {
            AppUtils.logGlobalError("GetWishTask onPostExecute error :", e);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
