/*
 * Receives a loaded native ad view, or a failure with slot code.
 */
package com.miraren.kdovp.ads;

import android.view.View;

public interface NativeAdListener {

    void onNativeAdLoaded(View adView);
    void onAdFailed(int i, String adType);

}
