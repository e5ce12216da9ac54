/*
 * Stand-in for Google Mobile Ads'
 * com.google.android.gms.ads.initialization.OnInitializationCompleteListener (play-services-ads is
 * not used here: the project runs on these stand-ins). VVPollApp passes one to
 * MobileAds.initialize.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
