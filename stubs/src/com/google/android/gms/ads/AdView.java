/*
 * Stand-in for Google Mobile Ads' banner view com.google.android.gms.ads.AdView (play-services-ads
 * is not used here: the project runs on these stand-ins). Created in code by the screens with
 * new AdView(context) and driven as a SMART_BANNER through BaseAdView's members; it shows a plain
 * "Ad" placeholder and reports its load to the screen's AdListener.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
