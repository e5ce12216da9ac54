/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (play-services-ads is not
 * used here: the project runs on these stand-ins). Written from its caller VVPollApp.initAds:
 * initialize(context, listener). The stand-in ad views need no set-up, so initialisation is
 * complete at once; the listener is told so on the main thread, as the SDK does.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus());
            }
        });
    }
}
