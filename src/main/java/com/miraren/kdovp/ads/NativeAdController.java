/*
 * Wraps one NativeExpressAdView: loadAd builds a fresh view with the given unit ID and size, sends
 * a plain AdRequest and forwards load success or failure to the NativeAdListener. pause, resume
 * and destroy act on the latest view and do nothing before the first loadAd.
 */
package com.miraren.kdovp.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

public class NativeAdController {


    private NativeAdListener listener;
    NativeExpressAdView adView;
    private Context context;

    public NativeAdController(Context context) {
        this.context = context;
    }

    public void resume() {
        if(adView != null) {
            adView.resume();
        }
    }

    public void setListener(NativeAdListener list) {
        try {
            listener = list;
        } catch (Exception ex) {
            // do nothing
        }
    }

    public void loadAd(String id,AdSize adSize) {
        // Each call replaces adView without destroying the previous view, so callers destroy
        // first, as NativeAdManager does.
        adView = new NativeExpressAdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(id);
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest  = builder.build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Callbacks use listener without a null check, so setListener must run before a
                // result arrives. Failures always report the code "AL", whatever size was
                // requested.
                listener.onAdFailed(i,"AL"); // admob large ad
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                listener.onNativeAdLoaded(adView);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });

    }

    public void pause() {
        if(adView != null) {
            adView.pause();
        }
    }

    public void destroy() {
        if(adView != null) {
            adView.destroy();
        }
    }
}
