/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize (play-services-ads is not used
 * here: the project runs on these stand-ins). Written from the callers: AdSize.SMART_BANNER for
 * the banners, new AdSize(widthDp, heightDp) for NativeAdManager's native ads. The stand-in ad
 * views size their placeholder from it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    /** Width that fills the parent (the screen width when the parent sets no bound). */
    private static final int FULL_WIDTH = -1;
    /** Height that follows the screen height, as a smart banner's does. */
    private static final int AUTO_HEIGHT = -2;

    /** Full screen width; 32, 50 or 90 dp high for screens up to 400 dp, up to 720 dp, or higher. */
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int widthDp;
    private final int heightDp;

    public AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** A size an ad can be served in: a positive width or full width, a positive height or auto. */
    boolean isValid() {
        return (widthDp > 0 || widthDp == FULL_WIDTH) && (heightDp > 0 || heightDp == AUTO_HEIGHT);
    }

    /** Width in pixels; availablePx is the parent's bound (0 when it sets none). */
    int widthInPixels(Context context, int availablePx) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (widthDp == FULL_WIDTH) {
            return availablePx > 0 ? availablePx : metrics.widthPixels;
        }
        return Math.round(widthDp * metrics.density);
    }

    int heightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int dp = heightDp;
        if (heightDp == AUTO_HEIGHT) {
            float screenHeightDp = metrics.heightPixels / metrics.density;
            dp = screenHeightDp <= 400 ? 32 : screenHeightDp <= 720 ? 50 : 90;
        }
        return Math.round(dp * metrics.density);
    }

    @Override
    public String toString() {
        return (widthDp == FULL_WIDTH ? "FULL_WIDTH" : String.valueOf(widthDp)) + "x"
                + (heightDp == AUTO_HEIGHT ? "AUTO_HEIGHT" : String.valueOf(heightDp));
    }
}
