/*
 * A plain holder for app settings loaded by DbManager and read through ConfigManager. The Is*Menu
 * and IsForceUpdate ints count as on only when they equal 1. AppVersion, UpdateReminderDays and
 * ScheduleInterval are strings that ConfigManager parses into numbers. The constructor never
 * assigns ScheduleInterval or Tags, so both stay null until filled.
 */
package com.miraren.kdovp.models;

import java.util.List;

public class Config {
    public String ApiUrl;
    public String V1ApiUrl;
    public String Index;
    public String Surname;
    public String AppPath;
    public String AppVersion;
    public String ScheduleInterval;
    public int messageLimitForDeletion;
    public int thumbnailLimitForDeletion;
    public String VPSite;
    public String MessagePOSTUrl;
    public int IsVastipatrakMenu;
    public int IsProfileMenu;
    public int IsGroupMenu;
    public int IsSettingMenu;
    public int IsMessagePostMenu;
    public int IsForceUpdate;
    public String UpdateReminderDays;
    public String ContactNumber;
    public List<Groups> Tags;
    public int CommunityID;
    public int SplashInterval;
    public int SplashGap;
    public String DefaultLanguage;
    public String ResourceBucket;
    public String SiteDomain;

    public Config() {
        ApiUrl = "";
        V1ApiUrl = "";
        Index = "";
        Surname = "";
        AppPath = "";
        AppVersion = "0";
        messageLimitForDeletion = 0;
        thumbnailLimitForDeletion = 0;
        VPSite = "";
        MessagePOSTUrl = "";
        IsVastipatrakMenu = 0;
        IsProfileMenu = 0;
        IsGroupMenu = 0;
        IsSettingMenu = 0;
        IsMessagePostMenu = 0;
        IsForceUpdate = 0;
        UpdateReminderDays = "0";
        ContactNumber = "";
        CommunityID = 0;
        // Given in seconds; ConfigManager multiplies it by 1000, so the default of 5 gives 5000
        // ms.
        SplashInterval = 5;
        SplashGap = 0;
        DefaultLanguage = "";
        ResourceBucket = "";
        SiteDomain = "";
    }
}
