/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (play-services-ads is not
 * used here: the project runs on these stand-ins). Written from the callers, whose anonymous
 * subclasses override onAdLoaded, onAdFailedToLoad(int), onAdOpened, onAdClosed and
 * onAdLeftApplication, some calling super. The stand-in ad views call onAdLoaded when their
 * placeholder is shown and onAdFailedToLoad when a request cannot be served; the base methods log
 * the event.
 */
package com.google.android.gms.ads;

import android.util.Log;

public abstract class AdListener {

    private static final String TAG = "AdListener";

    public void onAdLoaded() {
        Log.d(TAG, "ad loaded");
    }

    public void onAdFailedToLoad(int errorCode) {
        Log.d(TAG, "ad failed to load, error " + errorCode);
    }

    public void onAdOpened() {
        Log.d(TAG, "ad opened");
    }

    public void onAdClosed() {
        Log.d(TAG, "ad closed");
    }

    public void onAdLeftApplication() {
        Log.d(TAG, "ad left the application");
    }
}
