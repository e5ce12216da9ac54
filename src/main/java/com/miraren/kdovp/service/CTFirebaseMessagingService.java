/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. For each message it records the
 * receive, resets the stored title list when a new day has begun, and filters the message in
 * shouldShowNotification. A message that passes is posted by showNotification as a notification
 * that opens the inbox. The shared "CTFcmSettings" preferences hold the semicolon-separated titles
 * already shown today, which is how repeated deliveries of one message are suppressed. They also
 * hold the new token that onNewToken saves before starting CTSyncDataService.
 */
package com.miraren.kdovp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.CacheRecord;
import com.miraren.vvpoll.NotificationBuilder;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.preference.NotificationContent;
import com.miraren.kdovp.preference.NotificationHelper;
import com.miraren.kdovp.preference.SharedPrefs;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class CTFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Resets the shown-title list once per day. The stored day start differs from today's on the
     * first message after midnight, and also on the very first run because the default is 0, so
     * the list only holds titles shown since today's day start.
     */
    private void clearTitlesIfNewDay(SharedPrefs settings) {
        long lastTitlesClearedTime = ((Long)settings.get("titles_last_cleared",0L)).longValue();
        long dayStartTimeStamp = AppUtils.truncateToDayStart(Calendar.getInstance());
        if (lastTitlesClearedTime != dayStartTimeStamp) {
            settings.put("Titles", "");
            // Stores today's day start so later messages on the same day skip the reset.
            settings.put("titles_last_cleared", AppUtils.truncateToDayStart(Calendar.getInstance()));
        }
    }

    /**
     * Appends with a trailing separator, so after "A" and "B" the value is "A;B;", the form the
     * duplicate check in shouldShowNotification expects.
     */
    private void appendTitle(SharedPrefs settings, String title) {
        String titles = (String)settings.get("Titles", "");
        settings.put("Titles", titles + title + ";");
    }

    /**
     * Only a non-empty Title produces a notification; an empty payload or a missing Title returns
     * without touching the stored titles.
     */
    private void showNotification(SharedPrefs settings, Map<String, String> fcmData) {
        if (fcmData.size() > 0) {
            JSONObject json = new JSONObject(fcmData);
            String title = json.optString("Title", "");
            if (!title.isEmpty()) {
                VVPollApp.getInstance().setPullToRefresh(true);
                // NativeTitle falls back to Title when the payload does not carry one.
                String nativeTitle = json.optString("NativeTitle", title);
                // Keeps the unprefixed title for the duplicate list, since the dot prefix is only
                // added to what is displayed.
                String shownTitle = title;
                Bitmap largeIconBitmap = null;

                String largeIcon = json.optString("ba", "");
                if (!largeIcon.isEmpty()) {
                    // The "ba" value is Base64 image data. A bad encoding throws here and is
                    // logged by onMessageReceived, while bytes that BitmapFactory cannot decode
                    // give a null bitmap and a notification without a large icon.
                    byte[] decodedString = Base64.decode(largeIcon, Base64.DEFAULT);
                    largeIconBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                }
                String bigPictureUrl = json.optString("LargePhotoUrl", "");
                //Prefix the titles with a dot unless they already start with one
                if (hasNoDotPrefix(title)) {
                    // "Alert" becomes ".Alert"; ".Alert" is left unchanged.
                    title = "." + title;
                }

                if (hasNoDotPrefix(nativeTitle)) {
                    nativeTitle = "." + nativeTitle;
                }
                // Posting comes before recording the title, so if posting throws, the title is not
                // saved and a repeat of the message can still be shown.
                postNotification(title,nativeTitle, largeIconBitmap, bigPictureUrl);
                //Save the FCM message title in Settings, so that, it is not shown twice in case of multiple FCM Received
                appendTitle(settings, shownTitle);
            }
        }

    }

    /**
     * Any failure here is passed up to onMessageReceived, which logs it, so a bad payload never
     * crashes the messaging service.
     */
    private void postNotification(String title, String nativeTitle,
                                  Bitmap largeIcon, String photoUrl) {
        try {
            Context ctx = VVPollApp.getInstance().getApplicationContext();
            Intent inboxIntent = new Intent(ctx, InboxActivity.class);
            // A fresh random value serves both as the PendingIntent request code and as the
            // notification ID, so separate messages normally get their own notification and intent
            // instead of replacing an earlier one.
            int pendingIntentId = (new Random()).nextInt();
            inboxIntent.putExtra("com.miraren.showSplash", false);
            // CLEAR_TOP with SINGLE_TOP reuses an InboxActivity already on the stack instead of
            // adding another, and NEW_TASK is needed because the start comes from an application
            // context.
            inboxIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(ctx, pendingIntentId, inboxIntent,
                            PendingIntent.FLAG_ONE_SHOT);

            NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationContent content = new NotificationContent(ctx);
            content.setTitleAndText(title, nativeTitle);
            content.setLargeIcon(largeIcon);
            content.setBigPicture(photoUrl);
            Notification notification = new NotificationBuilder(ctx).buildNotification(content, pendingIntent);
            NotificationHelper notificationHelper = new NotificationHelper(VVPollApp.getInstance().getApplicationContext());
            notificationHelper.showNotification(pendingIntentId, notification);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sets the service-availability record's createdAt to today's day start and tracks
     * "ct_fcm_receive" through trackDailyOnce. Any failure is swallowed, so this bookkeeping never
     * stops the message from being processed.
     */
    private void recordFcmReceive() {
        try {
            //Mark the Service Availability Time
            CacheRecord cr = VVPollApp.getServiceAvailability();
            cr.createdAt = AppUtils.truncateToDayStart(Calendar.getInstance());
            VVPollApp.setServiceAvailability(cr);
            AppUtils.trackDailyOnce(VVPollApp.getInstance().getApplicationContext(),
                    "ct_fcm_receive", false);
        } catch (Exception ignored){
        }
    }

    /**
     * Returns false when the app has no config URL or index path yet, when the payload is empty,
     * when Title is "##COMMAND##" in any letter case, or when the title is already in today's
     * list. Any exception is logged and also gives false.
     */
    private boolean shouldShowNotification(SharedPrefs settings, Map<String, String> fcmData) {
        try {
            if (VVPollApp.getConfigUrl().length() == 0) {
                //Config URL is not set
                return false;
            }
            ConfigManager ttMgr = ConfigManager.shared();
            if (ttMgr.getIndexPath().length() == 0) {
                //Index Path is not set
                return false;
            }
            if (fcmData.size() > 0) {
                JSONObject json = new JSONObject(fcmData);
                String title = json.optString("Title", "");
                //Check if FCM contains Command
                if (!title.isEmpty() &&
                        title.equalsIgnoreCase("##COMMAND##")) {
                    return false;
                }
                /* Sometimes, the FCM Message is repeated, hence Title is saved and
                   Checked to see, if Notification is already shown with the Title*/
                String titlesShown = (String) settings.get("Titles", "");
                // Wrapping both sides in separators matches whole entries only. With "Alert;News;"
                // stored, ";Alert;News;" contains ";News;", so News is suppressed, but "New" is
                // not matched. An empty title returns true here, yet showNotification then ignores
                // it.
                return (title.length() == 0 || !(";" + titlesShown).contains(";" + title + ";"));
            }
        } catch (Exception ex) {
            AppUtils.logGlobalError("FCM Service showNotification check error:",
                    ex);
        }
        return false;
    }

    private boolean hasNoDotPrefix(String title) {
        return !title.startsWith(".");
    }


    /**
     * CTSyncDataService reads this key from the same preferences file and copies it to
     * fcm_registration_id only after the server accepts it.
     */
    private void saveRegistrationId(String refreshedToken) {
        SharedPrefs settings = new SharedPrefs("CTFcmSettings");
        String newId = refreshedToken;
        settings.put("fcm_new_registration_id", newId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Runs before any filtering, so every delivered message is recorded, including
            // commands and duplicates.
            recordFcmReceive();
            SharedPrefs settings = new SharedPrefs("CTFcmSettings");
            // Clearing must precede the duplicate check so yesterday's titles do not block today's
            // messages.
            clearTitlesIfNewDay(settings);
            if (!shouldShowNotification(settings, remoteMessage.getData()))
                return;
            showNotification(settings, remoteMessage.getData());
        } catch (Exception ex) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),
                    "CTFirebaseMessagingService onMessageReceived error:", ex);
        }
    }

    @Override
    public void onNewToken(String token) {
        try {
            // The token is saved before the sync service starts because the service reads it from
            // preferences, not from the intent.
            saveRegistrationId(token);
            //Associate profileID with new FCM ID in remote server
            Intent serviceIntent = new Intent(this,
                    CTSyncDataService.class);
            startService(serviceIntent);
        } catch (Exception ex) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),
                    "CTFirebaseMessagingService onNewToken error:", ex);
        }

    }
}
