/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.NativeExpressAdView
 * (play-services-ads is not used here: the project runs on these stand-ins). Created by
 * NativeAdController with new NativeExpressAdView(context) and an AdSize in dp from
 * NativeAdManager; it shows a plain "Ad" placeholder of that size and reports its load to the
 * controller's AdListener, which hands the view to the inbox list or the message pager.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
