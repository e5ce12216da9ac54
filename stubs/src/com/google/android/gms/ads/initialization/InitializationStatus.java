/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.initialization.InitializationStatus
 * (play-services-ads is not used here: the project runs on these stand-ins). VVPollApp receives
 * it in onInitializationComplete and reads nothing from it; the stand-in MobileAds hands one over
 * when initialisation is complete.
 */
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
