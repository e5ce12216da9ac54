/*
 * Builds the app's server addresses from the site domain and resource bucket held by
 * ConfigManager. Every value is computed once, when the class first loads, so later config changes
 * do not alter the final fields.
 */
package com.miraren.vvpoll;

import android.os.SystemClock;

import com.miraren.kdovp.models.ConfigManager;

public class ServerUrls {
    // the community's resource bucket; before a community's config is stored, the app's own resource host
    static final String resourceHost = ConfigManager.shared().getResourceBucket().isEmpty() ? "img.config-host.example" : ConfigManager.shared().getResourceBucket();
    static final String classificationUrl = "https://" + resourceHost + "/CTM/Classification1.json";
    static final String ctmIndexUrl = "https://" + ConfigManager.shared().getSiteDomain() + "/CTM/Index.aspx";
    static final String orgIndexUrl = "https://" + ConfigManager.shared().getSiteDomain() + "/Org/Index.aspx";
    public static final String matrimonyUrl = "https://" + ConfigManager.shared().getSiteDomain() + "/Mat/Index.aspx";
    public static final String businessUrl = "https://" + ConfigManager.shared().getSiteDomain() + "/BUS/Index.aspx";
    public static final String adConfigUrl = "https://" + resourceHost + "/CTM/NewAdConfig.json";
    public static final String splashAdsUrl = "https://" + resourceHost + "/CTM/SplashAds";
    /**
     * Fixed once at class load to the boot-relative clock plus 20000 ms. For example, loading at
     * 5000 ms gives 25000 for the rest of the process.
     */
    public static final long expiryTime = SystemClock.elapsedRealtime() + 20000L;
    static final String[] emptyStrings = new String[]{};
    public static String approvedStatus = "Approved";


    //folder containing static resources
    public static final String resourceBaseUrl = "https://" + resourceHost + "/CTM/";
    //file containing dropdown values
    public static final String dropDownValuesUrl = resourceBaseUrl + "DropDownValues.json";
}
