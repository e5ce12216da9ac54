/*
 * Application subclass that holds process-wide state: a static SharedPreferences handle, cached
 * typefaces, glyph and translation maps, the current language and an analytics tracker. onCreate
 * must run before the static helpers are used. It binds prefs, resets the translation map, points
 * the static instance at the running app, installs an uncaught-exception handler and starts ads
 * initialization. Crashes flow from the analytics ExceptionReporter through CrashExceptionParser
 * into reportCrash, which reports, opens an error screen and exits the process. Most other methods
 * read or write single preference keys. The current language picks the typeface, the glyph map and
 * the translation dictionary.
 */
package com.miraren.vvpoll;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bumptech.glide.request.target.ViewTarget;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.models.SessionManager;
import com.miraren.kdovp.receiver.MsgAlarmReceiver;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VVPollApp extends androidx.multidex.MultiDexApplication {
    /**
     * A placeholder instance exists from class load; onCreate replaces it with the running
     * application, so static helpers that go through getInstance() only work once onCreate has
     * run.
     */
    private static VVPollApp instance = new VVPollApp();
    /**
     * Nothing in this class reads or changes it; it starts at 0 for each new instance.
     */
    public int launchCount = 0;
    /**
     * Set in onCreate to the application itself and returned by getApplicationContext; it is null
     * on the placeholder instance.
     */
    Context context;
    private SessionManager session;
    /**
     * Static cache filled lazily by getLanguage or directly by setLanguage; it is not saved to
     * preferences.
     */
    private static String language;
    /**
     * Null until onCreate runs, so every static getter and setter that uses it throws
     * NullPointerException if called earlier.
     */
    private static SharedPreferences prefs;
    /**
     * Loaded from assets on first use and shared afterwards, so the font files are read at most
     * once per process.
     */
    private static Typeface gujaratiFont;
    private static Typeface hindiFont;

    /**
     * Static cache of the translation dictionary; onCreate resets it to an empty map, which makes
     * the first getConfigMap call load from the database.
     */
    private static Map<String, String> configMap;
    /**
     * TreeMap keeps entries sorted by the native glyph key.
     */
    private static Map<String, String> glyphMap = new TreeMap<String, String>();
    /**
     * Created once by getTracker and reused by onCreate and reportCrash.
     */
    private Tracker tracker;


    /**
     * Exceptions from ads setup are swallowed, so a failure here does not stop application
     * start-up.
     */
    private void initAds() {
        try {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus status) {
                    onAdsInitialized(status);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Receives the ads initialization status; its body is empty, so the status is discarded.
     */
    private static void onAdsInitialized(InitializationStatus status) {

    }

    private class CrashExceptionParser implements ExceptionParser {
        @Override
        public String getDescription(String type, Throwable ex) {
            // reportCrash starts an activity and exits the process, so unless it throws, the
            // description below is never returned.
            reportCrash(type, ex);
            return String.format("Thread: %s, Exception: %s", type, Log.getStackTraceString(ex));
        }
    }

    /**
     * Parses versionName as a decimal, so "2.5" returns 2.5. If the package cannot be found, the
     * default of 1 is returned.
     */
    public static double getAppVersion(Context context) {
        double versionCode = 1;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = Double.valueOf(pinfo.versionName).doubleValue();
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;

    }

    /**
     * Returns the placeholder object until onCreate has swapped in the running application.
     */
    public static VVPollApp getInstance() {
        return instance;
    }

    public static void setTreeAddTime(long lInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong("TreeAddTime", lInput);
        prefEditor.commit();
    }

    /**
     * The pair is stored as JSON with apply, which writes asynchronously; any serialization error
     * is dropped silently.
     */
    public static void setCTCampaign(StringPair input) {
        try {
            SharedPreferences.Editor prefEditor = prefs.edit();
            String value = new Gson().toJson(input);
            prefEditor.putString("CTCampaign", value);
            prefEditor.apply();
        } catch (Exception ignored) {

        }
    }


    /**
     * Uses apply, not commit, so a read made right after this call from another process may still
     * see the old value.
     */
    public static void setServiceAvailability(CacheRecord input) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        String value = new Gson().toJson(input);
        prefEditor.putString("ServiceAvailability", value);
        prefEditor.apply();
    }


    public static void setFirstRun(boolean blnInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("FIRSTRUN", blnInput);
        prefEditor.commit();
    }


    /**
     * Needs the fully qualified class name, because RunningServiceInfo.service.getClassName
     * returns the full name.
     */
    public static boolean isServiceRunning(String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system is willing to report.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClassName.equals((runningServiceInfo.service.getClassName()))) {
                return true;
            }
        }
        return false;
    }

    public static long getTreeAddTime() {
        return prefs.getLong("TreeAddTime", 0L);
    }

    public static void setRegReqId(long lInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong("RegReqID", lInput);
        prefEditor.commit();
    }

    public static void setRegReqStatus(String strInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("RegReqStatus", strInput);
        prefEditor.commit();
    }

    public static void setSelectLang(boolean blnInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("SelectLang", blnInput);
        prefEditor.commit();
    }

    public static void setLastMsgRead(long lInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong("lastMsgRead", lInput);
        prefEditor.commit();
    }

    public static void setCommName(String strCommName) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("CommName", strCommName);
        prefEditor.commit();
    }

    public static void setStopNative(boolean blnInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("StopNative", blnInput);
        prefEditor.commit();
    }

    public static boolean getSelectLang() {
        boolean blnResult = prefs.getBoolean("SelectLang", false);
        return blnResult;
    }

    public static void setAlarmLastSchedule(long lInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong("ALARM_LAST_SCHEDULE", lInput);
        prefEditor.commit();
    }

    public static void setReadMark(String strInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("readMark", strInput);
        prefEditor.commit();
    }


    public static boolean isStopNative() {
        boolean blnResult = prefs.getBoolean("StopNative", false);
        return blnResult;
    }

    public static void setDateChecked(String strInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("dateChecked", strInput);
        prefEditor.commit();
    }

    public static boolean isMsgUploadServiceRunning() {
        boolean blnResult = prefs.getBoolean("MsgUploadServiceStatus", false);
        return blnResult;
    }

    public static String getRegReqStatus() {
        String strResult = prefs.getString("RegReqStatus", "");
        return strResult;
    }

    public static void setMsgLang(String strInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("MsgLang", strInput);
        prefEditor.commit();
    }

    public static long getRegReqId() {
        return prefs.getLong("RegReqID", 0L);
    }

    public static void setConfigUrl(String strInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("ConfigUrl", strInput);
        prefEditor.commit();
    }

    /**
     * With no stored value this returns the current time, so callers see "just read" rather than
     * zero.
     */
    public static long getLastMsgRead() {
        return prefs.getLong("lastMsgRead", System.currentTimeMillis());
    }

    public static String getCommName() {
        return prefs.getString("CommName", "");
    }

    public static String getReadMark() {
        return prefs.getString("readMark", "");
    }

    public static String getDateChecked() {
        return prefs.getString("dateChecked", "");
    }

    public static String getMsgLang() {
        // The fallback comes from ConfigManager on each read until a language is stored.
        return prefs.getString("MsgLang", ConfigManager.shared().getDefaultLanguage());
    }

    public static String getConfigUrl() {
        return prefs.getString("ConfigUrl", "");
    }

    /**
     * The default passed to getString is the JSON of an empty record, so a missing key
     * deserializes to a fresh CacheRecord. A parse error also returns a fresh record.
     */
    public static CacheRecord getServiceAvailability() {
        CacheRecord memReturn = new CacheRecord();
        try {
            String value = prefs.getString("ServiceAvailability", new Gson().toJson(memReturn));
            memReturn = new Gson().fromJson(value, CacheRecord.class);
        } catch (Exception ignored) {
        }

        return memReturn;
    }

    /**
     * Same pattern as getServiceAvailability: a missing key or unparsable JSON yields an empty
     * StringPair.
     */
    public static StringPair getCTCampaign() {
        StringPair memReturn = new StringPair();
        try {
            String value = prefs.getString("CTCampaign", new Gson().toJson(memReturn));
            memReturn = new Gson().fromJson(value, StringPair.class);
        } catch (Exception ignored) {
        }

        return memReturn;
    }

    public static long getAlarmLastSchedule() {
        return prefs.getLong("ALARM_LAST_SCHEDULE", 0);
    }

    /**
     * HIN and MAR share the Hindi font, and GUJ gets the Gujarati font. The match ignores case.
     * Any other language returns null, so callers must keep their default typeface in that case.
     */
    public Typeface getFontForLanguage() {
        if (getInstance().getLanguage().equalsIgnoreCase("HIN") ||
                getInstance().getLanguage().equalsIgnoreCase("MAR")) {
            return getHindiTypeface();
        } else if (getInstance().getLanguage().equalsIgnoreCase("GUJ")) {
            return getGujaratiTypeface();
        }
        return null;
    }

    public Typeface getGujaratiTypeface() {
        if (gujaratiFont == null) {
            gujaratiFont = Typeface.createFromAsset(getInstance().getApplicationContext().getAssets(), "fonts/CTGuj1.ttf");
        }
        return gujaratiFont;
    }

    public Typeface getHindiTypeface() {
        if (hindiFont == null) {
            hindiFont = Typeface.createFromAsset(getInstance().getApplicationContext().getAssets(), "fonts/CTHin1.ttf");
        }
        return hindiFont;
    }

    /**
     * Builds a map from native glyph to Latin label for the current language, only when the map is
     * null or empty.
     */
    public Map<String, String> getGlyphMap() {
        // For languages other than GUJ, HIN and MAR, nothing is added, so the map stays empty and
        // is rebuilt on every call.
        if (glyphMap == null || glyphMap.isEmpty()) {

            glyphMap = new TreeMap<String, String>();

            // Both arrays are paired by index and must stay the same length, currently 35, or the
            // loops below throw ArrayIndexOutOfBoundsException.
            String[] english = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
                    "X", "Y", "Z", "A1", "B1", "C1", "D1", "E1", "F1", "F1", "F1", "G1"};
            String[] gujarati = new String[]{"અ", "ઇ", "ઉ", "\u0a8b", "એ", "ઓ", "ક,ક્ષ", "ખ", "ગ", "ઘ", "ચ", "છ", "જ,ઝ", "ટ",
                    "ઠ", "ડ", "ઢ", "ત", "થ", "દ", "ધ", "ન", "પ", "ફ", "બ", "ભ", "મ", "ય", "ર", "લ", "વ", "શ", "ષ", "સ", "હ"};

            // Unlike getFontForLanguage, the language code here must match exactly in case.
            if (getInstance().getLanguage().equals("GUJ")) {
                for (int i = 0; i < english.length; i++) {
                    glyphMap.put(gujarati[i], english[i]);
                }
            } else if (getInstance().getLanguage().equals("HIN") || getInstance().getLanguage().equals("MAR")) {
                for (int i = 0; i < english.length; i++) {
                    // Hindi and Marathi keys are made by converting each Gujarati entry, so both
                    // scripts share the same Latin labels.
                    String hindi = AppUtils.convertLegacyFontChars(gujarati[i]);
                    glyphMap.put(hindi, english[i]);
                }
            }
        }

        return glyphMap;
    }

    public int getMyCid() {
        return prefs.getInt("myCID", 0);
    }

    public String getReferrerCid() {
        return prefs.getString("ReferrerCID", "");
    }

    public String getReferrerPath() {
        return prefs.getString("ReferrerPath", "");
    }

    /**
     * Loads lazily for getLanguage(); a later language change keeps the old dictionary until the
     * map is emptied or replaced with setConfigMap.
     */
    public Map<String, String> getConfigMap() {
        if (configMap == null || configMap.isEmpty()) {
            configMap = DbManager.getInstance().getLangDictFromMenuLookup(getLanguage());
        }
        return configMap;
    }

    public void setCTVersionCode(int intInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt("CTVersionCode", intInput);
        prefEditor.commit();
    }


    /**
     * Cancels every queued request whose tag equals this object, through the shared RequestManager
     * queue.
     */
    public void cancelRequests(final Object tag) {
        RequestManager.getInstance().getRequestQueue().cancelAll(tag);
    }

    public static void setDbUpgradeTime(long lInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong("DbUpgradeTime", lInput);
        prefEditor.commit();
    }

    public void setLastUpdateCheckTime(long lInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong("LastUpdateCheckTime", lInput);
        prefEditor.commit();
    }

    /**
     * setPrefLong, setPrefLong2 and setPrefLong3 all write the same way, but getPrefLong defaults
     * to the current time while getPrefLong2 and getPrefLong3 default to 0.
     */
    public void setPrefLong(String strKey, long lngInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong(strKey, lngInput);
        prefEditor.commit();
    }

    /**
     * Runs from CrashExceptionParser while an uncaught exception is being handled. It sends a
     * fatal analytics hit, stores a timestamp for one known ads error, opens the error screen and
     * ends the process. Any failure along the way is only logged.
     */
    public void reportCrash(String type, Throwable ex) {

        try {
            String message = "Crash Report Thread:" + type + " Exception:" + Log.getStackTraceString(ex);

            tracker = getTracker();
            tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(
                                    new StandardExceptionParser(this, null) // Context and optional collection of package names
                                            // to be used in reporting the exception.
                                            .getDescription(message, ex))  // The thread name and the exception object.
                            .setFatal(true)
                            .build()
            );

            // Matches on the text of the stack trace, so the timestamp is written only when the
            // exception message carries this exact phrase.
            if (message.contains("Invalid NativeAdManager type.")){
                VVPollApp.getInstance().setPrefLong2("AdMobNativeCrash",System.currentTimeMillis());
            }

            Intent intent = new Intent(this, ForceCloseExceptionHandlingActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("error", message);
            startActivity(intent);
            // Ends the process immediately after starting the error screen, so no other crash
            // handling runs after this line.
            System.exit(0);
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "Global Exception handing error :", e);
        }
    }

    public void setGlyphMap(Map<String, String> input) {
        glyphMap = input;
    }

    public void setMyCid(int intInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt("myCID", intInput);
        prefEditor.commit();
    }

    public void setPrefLong2(String strKey, long lngInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong(strKey, lngInput);
        prefEditor.commit();
    }

    public void setConfigMap(Map<String, String> configMap) {
        // configMap is static, so this replaces the dictionary for every caller, not just this
        // instance.
        this.configMap = configMap;
    }

    public void setPrefLong3(String strKey, long lngInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong(strKey, lngInput);
        prefEditor.commit();
    }

    public void setPullToRefresh(boolean blnOption) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("CTPullToRefresh", blnOption);
        prefEditor.commit();
    }

    public void setMsgSwipeTime(long lInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong("MsgSwipeTime", lInput);
        prefEditor.commit();
    }

    /**
     * Uses apply, unlike its neighbours, so the write finishes asynchronously.
     */
    public void setWishDisabledTime(long lInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong("WishDisabledTime", lInput);
        prefEditor.apply();
    }

    public void setMsgSwipeHelpShown(long lInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong("MsgSwipeHelpShown", lInput);
        prefEditor.commit();
    }

    /**
     * Returns the context saved in onCreate, which makes this null when called on the placeholder
     * instance before start-up.
     */
    @Override
    public Context getApplicationContext() {
        return VVPollApp.instance.context;
    }

    /**
     * Tries the external cache directory first, then the framework cache directory. As a last
     * resort it builds the path filesDir + "/cache/" without creating that directory.
     */
    @Override
    public File getCacheDir() {
        File file = AppUtils.getExternalCacheDirOrDefault(VVPollApp.getInstance().getApplicationContext());
        if (file == null) {
            file = super.getCacheDir();
        }

        if (file == null) {
            String path = VVPollApp.getInstance().getApplicationContext().getFilesDir().getPath() + "/cache/";
            file = new File(path);
        }
        return file;
    }

    /**
     * With no stored value this returns the current time, not 0.
     */
    public long getPrefLong(String strKey) {
        return prefs.getLong(strKey, System.currentTimeMillis());
    }

    public void setLastAppShare(long lInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong("LastAppShare", lInput);
        prefEditor.commit();
    }

    public long getPrefLong2(String strKey) {
        return prefs.getLong(strKey, 0L);
    }

    /**
     * Registers an inexact repeating wakeup alarm for MsgAlarmReceiver. The first trigger is at
     * ServerUrls.expiryTime on the elapsed-realtime clock, and the repeat interval is lTimeSince.
     */
    public void scheduleAlarm(long lTimeSince) {
        AlarmManager alarmManagerLatest = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so repeated
        // calls keep a single alarm.
        PendingIntent pending = PendingIntent.getBroadcast(
                this,
                0,
                new Intent(this, MsgAlarmReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManagerLatest.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                ServerUrls.expiryTime, lTimeSince, pending);

    }

    public long getPrefLong3(String strKey) {
        return prefs.getLong(strKey, 0L);
    }

    /**
     * Changing the language does not clear the cached translation or glyph maps.
     */
    public void setLanguage(String strInput) {
        language = strInput;
    }

    public void setAdvtId(String strInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("AdvtID", strInput);
        prefEditor.commit();
    }

    public void setReferrerCid(String strInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("ReferrerCID", strInput);
        prefEditor.commit();
    }

    public void setReferrerPath(String strInput) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("ReferrerPath", strInput);
        prefEditor.commit();
    }

    /**
     * Returns the translation for strInput from the current dictionary, or strInput itself when
     * there is no entry. Example: a key missing from the map returns unchanged.
     */
    public String translate(String strInput) {

        String strReturn = strInput;
        if (getInstance().getConfigMap().get(strInput) != null) {
            strReturn = getInstance().getConfigMap().get(strInput);
        }
        return strReturn;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Glide stores its request in a view tag; a fixed tag id keeps it from clashing with other
        // view tags.
        ViewTarget.setTagId(R.id.glide_request);

        // prefs must be bound first, because every static preference helper depends on it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        configMap = new HashMap<>();

        // The static instance is set before crash reporting is installed, because the reporter
        // below reads getInstance().getApplicationContext().
        VVPollApp.instance = this;
        VVPollApp.instance.context = this;


        try {
            // Loading the class here runs AsyncTask's static initialization on the thread that
            // calls onCreate.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignored) {
        }

        tracker = getTracker();
        // The previous default handler is wrapped, so analytics reporting sits in front of the
        // platform's own crash handling.
        ExceptionReporter exceptionReporter = new ExceptionReporter(
                tracker,  // Currently used Tracker.
                Thread.getDefaultUncaughtExceptionHandler(),    // Current default uncaught
                // exception handler.
                getInstance().getApplicationContext());         // Context.
        // With this parser, a description is built by CrashExceptionParser, which calls
        // reportCrash for every uncaught exception.
        exceptionReporter.setExceptionParser(new CrashExceptionParser());   //Register the exception parser with the analytics exception reporter.
        Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);       //Make the new handler the default.


        // Ads setup starts last, after preferences and crash handling are in place.
        initAds();


    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    public boolean isPullToRefresh() {
        return prefs.getBoolean("CTPullToRefresh", false);
    }

    /*
     * Whenever you need to track user interactions and report uncaught exceptions with
     * Google Analytics, you should use an instance of Tracker that you retrieve from GoogleAnalytics.
     * We recommend using one Tracker per logical piece of your app (such as Android Activity, Fragment, etc).
     * GoogleAnalytics.newTracker() will return a new Tracker configured with the given
     * XML resource.
     */

    synchronized public Tracker getTracker() {
        // synchronized keeps two threads from each creating a tracker on the first call.
        if (tracker == null) {

            // Get tracker.
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);

        }
        return tracker;
    }

    public long getMsgSwipeTime() {
        return prefs.getLong("MsgSwipeTime", 0);
    }

    public long getWishDisabledTime() {
        return prefs.getLong("WishDisabledTime", 0);
    }

    public long getMsgSwipeHelpShown() {
        return prefs.getLong("MsgSwipeHelpShown", 0);
    }

    public int getCTVersionCode() {
        return prefs.getInt("CTVersionCode", 0);
    }

    public long getLastAppShare() {
        // With no stored value this returns the current time.
        return prefs.getLong("LastAppShare", System.currentTimeMillis());
    }

    // ===========================================================
    // Methods
    // ===========================================================
    public SessionManager getSessionManager() {
        // Created on first use with the context saved in onCreate, then reused.
        if (session == null) {
            session = new SessionManager(getInstance().getApplicationContext());
        }
        return session;
    }

    /**
     * Returns the cached language when it is set. Otherwise it takes the profile's VPLanguage if
     * that is non-empty, or falls back to "ENG", and caches the result.
     */
    public String getLanguage() {
        if (language == null || language.length() == 0) {
            Profiles user = Profiles.shared().getProfile();
            // A profile whose VPLanguage is null would throw here; an empty one falls through to
            // "ENG".
            if (user != null && user.VPLanguage.length() != 0) {
                language = user.VPLanguage;
            } else {
                language = "ENG";

            }
        }
        return language;
    }

    public void cancelAlarm() {
        Intent intent = new Intent(this, MsgAlarmReceiver.class);
        // The same receiver and request code 0 as scheduleAlarm make this PendingIntent match the
        // scheduled one, so cancel removes that alarm.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
