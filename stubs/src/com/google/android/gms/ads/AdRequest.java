/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (play-services-ads is not
 * used here: the project runs on these stand-ins). Written from the callers, which only build a
 * default request, new AdRequest.Builder().build(), and pass it to an ad view's loadAd.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    /** Error code reported to AdListener.onAdFailedToLoad when a request cannot be served. */
    static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
