/*
 * Wraps the Config loaded from DbManager and turns its raw fields into typed values. Booleans are
 * true only for 1, and numeric strings are parsed on each call, so a non-numeric value throws
 * NumberFormatException.
 */
package com.miraren.kdovp.models;

import com.miraren.vvpoll.DbManager;

import java.util.Arrays;
import java.util.List;

public class ConfigManager {
    public static ConfigManager instance;

    private Config configCache;

    public ConfigManager() {
        super();
        Config config = DbManager.getInstance().getConfig();
        buildCache(config);
    }

    /**
     * Rebuilds from the database whenever there is no instance or the cached Index is empty, so
     * every call reloads until an Index is stored. The field is public and not synchronized.
     */
    public static ConfigManager shared() {
        if(ConfigManager.instance == null || ConfigManager.instance.getIndexPath().length() == 0){
            ConfigManager.instance = new ConfigManager();
        }
        return ConfigManager.instance;
    }

    public Boolean IsForceUpdate(){
        return configCache.IsForceUpdate == 1 ? true: false;
    }

    public Boolean IsGroupMenu(){
        return (configCache.IsGroupMenu == 1) ? true: false;
    }

    public Boolean IsMessagePostMenu(){
        return (configCache.IsMessagePostMenu == 1) ? true: false;
    }

    public Boolean IsProfileMenu(){
        return (configCache.IsProfileMenu == 1) ? true: false;
    }

    public Boolean IsVastiPatrakMenu(){
        return (configCache.IsVastipatrakMenu == 1) ? true: false;
    }

    public void buildCache(Config config){
        configCache = config;
    }
    
    public int getCommunityID(){
        return configCache.CommunityID;
    }

    public String getDefaultLanguage() {
        return configCache.DefaultLanguage;
    }

    public String getIndexPath() {
        return configCache.Index;
    }

    /**
     * Splits on commas and drops the whitespace around them: "Shah , Patel,Mehta" gives [Shah,
     * Patel, Mehta]. An empty Surname gives a list with one empty string.
     */
    public List<String> getLastNames() {
        return Arrays.asList(configCache.Surname.split("\\s*,\\s*"));
    }

    public int getMessageLimitForDeletion() {
        return configCache.messageLimitForDeletion;
    }

    public String getResourceBucket(){
        return configCache.ResourceBucket;
    }
    
    /**
     * The interval is in seconds and falls back to 300 when the string is null or empty.
     */
    public int getScheduleInterval(){
        int scheduleInt = 300;
        if(configCache.ScheduleInterval != null && configCache.ScheduleInterval.length() != 0){
            scheduleInt = Integer.valueOf(configCache.ScheduleInterval);
        }
        return scheduleInt;
    }

    public String getSiteDomain() {
        return configCache.SiteDomain;
    }

    /**
     * Integer division truncates: the default 300 gives 5, and 90 gives 1.
     */
    public int getScheduleIntervalInMin(){
        int scheduleIntInSec = 300;
        if(configCache.ScheduleInterval != null && configCache.ScheduleInterval.length() != 0){
            scheduleIntInSec = Integer.valueOf(configCache.ScheduleInterval);
        }

        return scheduleIntInSec/60;
    }

    public long getServiceIntervalTime(){
        int scheduleInt = 300;
        if(configCache.ScheduleInterval != null && configCache.ScheduleInterval.length() != 0){
            scheduleInt = Integer.valueOf(configCache.ScheduleInterval);
        }
        // Computed in int and then widened, so 300 seconds gives 300000 ms.
        return (scheduleInt*1000);
    }

    public int getSplashGap(){
        return configCache.SplashGap;
    }

    public int getSplashInterval() {
        return configCache.SplashInterval * 1000;
    }
    
    public int getThumbnailLimitForDeletion() {
        return configCache.thumbnailLimitForDeletion;
    }

    public long getUpdateReminderDays(){
        return Long.valueOf(configCache.UpdateReminderDays);
    }

    public String getUpdatedAppPath() {
        return configCache.AppPath;
    }

    public double getUpdatedAppVersion() {
        return Double.valueOf(configCache.AppVersion);
    }

    public String getV1ApiUrlPath(){
        return configCache.V1ApiUrl;
    }
    
    public String getVPSite(){
        return (configCache.VPSite);
    }

    /**
     * Assigns to the cached Config object only; this method makes no DbManager call.
     */
    public void setDefaultLanguage(String defaultLang){
        configCache.DefaultLanguage = defaultLang;
    }



}
