/*
 * On each broadcast, runs a background pass that loads messages through MessageService and then
 * refreshes the remote config and the ad config. A pass runs only when a config URL and index path
 * are set, and at most once per 20 minutes. A CacheRecord from VVPollApp does the throttling: its
 * updated-at time is stamped before the task starts, and its name holds the yyyyMMdd day of the
 * last tracked run. When the pass reports new messages, a once-a-day tracking event is sent and an
 * inbox-update broadcast lets listeners reload.
 */
package com.miraren.kdovp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.CacheRecord;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.Config;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.network.MessageLoader;
import com.miraren.kdovp.service.MessageService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class USBDetectReceiver extends BroadcastReceiver {
    /**
     * Set in onReceive before the task starts and cleared in onPostExecute. It lives on this
     * receiver object, so it only guards against overlap within the same instance.
     */
    private boolean running = false;
    /**
     * Kept from the latest onReceive so the background task can use it for error logging and
     * tracking.
     */
    private Context context;

    /**
     * Example: if the record was updated 12 minutes ago, minutesBetween gives 12, which is under
     * 20, so the run is skipped. At 20 minutes or more it proceeds, and a missing record never
     * blocks it.
     */
    private boolean shouldStart() {
        // return false if the config URL or the index path is not available, or the service ran within the last 20 minutes
        if (VVPollApp.getConfigUrl().length() == 0 || ConfigManager.shared().getIndexPath().length() == 0) {
            logMessage("USBDetectReceiver stopped");
            return false;
        }
        CacheRecord lastUpdate = VVPollApp.getServiceAvailability();
        boolean retVal = true;
        if (lastUpdate != null) {
            if (AppUtils.minutesBetween(lastUpdate.getUpdatedAt(), System.currentTimeMillis()) < 20) {
                retVal = false;
                logMessage("USBDetectReceiver stopped");
            }
        }
        return retVal;
    }

    /**
     * Sent through the application context with a custom action, so any registered inbox screen
     * can reload its messages.
     */
    private void sendInboxUpdateBroadcast() {
        Intent intent = new Intent("com.miraren.updateInboxMessagesAction");
        VVPollApp.getInstance().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Tracks at most one run per calendar day. If today's yyyyMMdd stamp differs from the one in
     * the record's name, it sends the event and stores today's stamp.
     */
    private void updateLastRunDate(){
        CacheRecord record = VVPollApp.getServiceAvailability();
        if(record != null){
            SimpleDateFormat spf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String format = spf.format(System.currentTimeMillis());
            if(!format.equals(record.getName())){
                Profiles profiles = Profiles.shared();
                Profiles profile = profiles.getProfile();
                String model = Build.MODEL;
                SimpleDateFormat spf2 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                // Falls back to client id 0 when no profile is loaded. The event text looks like
                // "CID:0,LSRT:" followed by the previous run time in yyyyMMddHHmmss form.
                String clientId = profile != null ? String.valueOf(profile.ClientID) : String.valueOf(0);
                StringBuilder infoString = new StringBuilder("CID:").append(clientId).append(",LSRT:")
                        .append(spf2.format(record.getUpdatedAt()));
                AppUtils.trackEvent(this.context, "USBDetectReceiver Run", model, infoString.toString(), null);
                record.setName(format);
                VVPollApp.setServiceAvailability(record);
            }
        }
    }

    /** Called in background */
    private void refreshConfig() {
        // Runs on the task's worker thread because fetchConfig and fetchAds block on synchronous
        // GETs. Any exception here is logged and ends the refresh.
        try {
            Profiles profiles = Profiles.shared();
            Profiles profile = profiles.getProfile();
            // ConfigUpdateCheck holds the day-start value of the last refresh, so while online the
            // config is fetched at most once per day.
            if (AppUtils.isNetworkConnected() && profile.ConfigUpdateCheck != AppUtils.truncateToDayStart(Calendar.getInstance())) {
                // Captured before the new config is stored, so a changed service interval can be
                // detected afterwards.
                long previousAlarmTime = ConfigManager.shared().getServiceIntervalTime();
                Config latestConfig = fetchConfig();
                if (latestConfig != null) {
                    Config currentConfig = DbManager.getInstance().getConfig();
                    // A stored CommunityID of 0 accepts any response. Otherwise a config for a
                    // different community is reported and not stored, though ads and the daily
                    // check still update.
                    if ((currentConfig.CommunityID != 0) && (latestConfig.CommunityID != currentConfig.CommunityID)) {
                        // Response mismatch
                        AppUtils.reportResponseMismatch(currentConfig.CommunityID, latestConfig.CommunityID, this.getClass().getSimpleName() + " refreshConfig", "Config");
                    } else {
                        DbManager.getInstance().insertConfig(latestConfig);
                        // Replacing the singleton makes ConfigManager.shared() read the newly
                        // stored config, and the interval comparison below depends on that.
                        ConfigManager.instance = new ConfigManager();
                    }
                    fetchAds();
                    profile.ConfigUpdateCheck = AppUtils.truncateToDayStart(Calendar.getInstance());
                    // Reschedules only when the interval changed, so an unchanged config leaves
                    // the existing alarm alone.
                    if (previousAlarmTime != ConfigManager.shared().getServiceIntervalTime()){
                        VVPollApp.getInstance().scheduleAlarm(ConfigManager.shared().getServiceIntervalTime());
                    }
                    String tracker = "Community : " + VVPollApp.getCommName() + "(" + String.valueOf(ConfigManager.shared().getCommunityID()) + ") From Android";
                    // Reports only whether a profile id is set (1) or not (0), never the id
                    // itself.
                    String screenName = "Profile ID : " + String.valueOf(profile.ProfileID == 0L ? 0 : 1);
                    AppUtils.trackEvent(VVPollApp.getInstance().getApplicationContext(), tracker, screenName, null, null);
                    // Persists the new ConfigUpdateCheck so that later runs on the same day skip
                    // the fetch.
                    profiles.UpdateProfile(profile);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(context, this.getClass().getSimpleName() + " refreshConfig  error :", e);
        }
    }

    private Config fetchConfig() {
        if (VVPollApp.getConfigUrl().length() == 0) {
            return null;
        }
        // Example: a config URL U and a cid of 5 give U?CID=5.
        String url = VVPollApp.getConfigUrl() + "?CID=" + String.valueOf(VVPollApp.getInstance().getMyCid());
        MessageLoader loader = new MessageLoader();
        String localResponse = loader.executeSynchronousGet(this.getClass().getSimpleName() + " Request Config File", url, false);
        // The raw response goes straight to the parser, and a null result makes refreshConfig skip
        // the whole update.
        return loader.parseConfig(localResponse);
    }

    private void fetchAds(){
        MessageLoader loader = new MessageLoader();
        Map<String, String> params = new HashMap<>();
        params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(Calendar.YEAR)));
        String queryString = AppUtils.buildQueryString(params);
        String url = ServerUrls.adConfigUrl + "?" + queryString;
        String response = loader.executeSynchronousGet(this.getClass().getSimpleName() + " Request CT Ads", url, false);
        loader.processAdConfig(response);
    }

    /**
     * Empty, so every status message passed here is discarded.
     */
    private void logMessage(CharSequence message) {
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // The throttle check comes first, so a skipped broadcast changes neither the record nor
        // the running flag.
        if (!shouldStart()){
            return;
        }
        if (this.isRunning()) {
            logMessage("USBDetectReceiver already running");
            return;
        }
        CacheRecord record = VVPollApp.getServiceAvailability();
        // Stamping the time before the task runs makes shouldStart turn away broadcasts for the
        // next 20 minutes, even while this pass is still running.
        record.setUpdatedAt(System.currentTimeMillis());
        VVPollApp.setServiceAvailability(record);

        this.setRunning(true);
        logMessage("USBDetectReceiver started");
        // AsyncTask runs doInBackground off the main thread and onPostExecute back on it, where
        // the running flag is cleared.
        new MessageLoadTask().execute();
    }

    class MessageLoadTask extends AsyncTask<Void, Void, Void> {
        MessageService loader;
        /**
         * Messages load first and the config refresh follows. Any exception is logged, and loader
         * stays null only if the MessageService constructor threw.
         */
        protected Void doInBackground(Void... params) {
            try {
                loader = new MessageService(VVPollApp.getInstance().getApplicationContext(), this.getClass().getSimpleName());
                loader.process(false, false);
                refreshConfig();
            } catch (Exception e) {
                AppUtils.logError(context, this.getClass().getSimpleName() + " loadMsgTask doInBackground  error :", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // execute only if we have received messages, or if we are allowed to show new messages
            if (loader != null && loader.notifyNewMessages(true)) {
                updateLastRunDate();
                sendInboxUpdateBroadcast();
            }
            setRunning(false);
            logMessage("USBDetectReceiver ended");
        }

        @Override
        protected void onPreExecute() {
        }
    }
}
