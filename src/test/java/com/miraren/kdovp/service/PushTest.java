/*
 * Tests the app's Firebase messaging service by calling its callbacks directly. Messages are built
 * from plain key/value data, and results are checked through Robolectric's shadow of the
 * NotificationManager. A message push should give one notification on the high-importance default
 * channel, with a big picture and an inbox intent, and should set the pull-to-refresh flag.
 * Repeated titles and a command title should be dropped. A new token should start
 * CTSyncDataService, which the test then runs itself. Work goes through
 * BackgroundSyncTest.runOnWorker, which returns only after the thread ends, so the assertions
 * after it see finished work.
 */
package com.miraren.kdovp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.preference.SharedPrefs;
import com.miraren.vvpoll.AppTestBase;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.VVPollApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import standin.StandInServer;

/** H5: push messages and token refresh through the app's FirebaseMessagingService; H6: their notifications and channel. */
public class PushTest extends AppTestBase {

    /**
     * Arguments are read as key, value, key, value. For example, push("Title", "A", "NativeTitle",
     * "B") gives a Bundle with two string entries. An odd count throws
     * ArrayIndexOutOfBoundsException at keyValues[i + 1].
     */
    private static RemoteMessage push(String... keyValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(data);
    }

    /**
     * Each call reads the shadow afresh, so it reflects every notification posted so far in the
     * test.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void messagePushNotifiesOnTheChannelAndAsksTheInboxToDownload() throws Exception {
        // The server is kept for its baseUrl, so the LargePhotoUrl below points at a photo this
        // server serves.
        StandInServer server = joinStandIn();
        CTFirebaseMessagingService fcm = Robolectric.buildService(CTFirebaseMessagingService.class).create().get();
        // Firebase hands messages to the service on a worker thread (the big picture is fetched there)
        BackgroundSyncTest.runOnWorker("the push", () -> fcm.onMessageReceived(push("Title", "Youth Camp moved",
                "NativeTitle", "Youth Camp moved", "LargePhotoUrl", server.baseUrl() + "CTM/Push/Photo512.jpg")));

        List<Notification> shown = notifications().getAllNotifications();
        // Exactly one notification; the photo download must not post a second one.
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        String channelId = RuntimeEnvironment.getApplication().getString(R.string.default_notification_channel_id);
        assertEquals(channelId, n.getChannelId());
        NotificationChannel channel = ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channelId);
        assertNotNull("the channel was not created", channel);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // The shown text carries the title after a period, and contains() leaves whatever comes
        // before it unchecked.
        assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(".Youth Camp moved"));
        assertNotNull("no big picture", n.extras.get(Notification.EXTRA_PICTURE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(InboxActivity.class.getName(), open.getComponent().getClassName());
        // The push itself downloads nothing; it only leaves this flag, which the inbox reads.
        assertTrue("the inbox is not asked to download", VVPollApp.getInstance().isPullToRefresh());
    }

    @Test
    public void repeatedTitlesAndCommandsAreNotShown() throws Exception {
        joinStandIn();
        CTFirebaseMessagingService fcm = Robolectric.buildService(CTFirebaseMessagingService.class).create().get();
        // All three pushes run in order on one thread, so the second identical title arrives after
        // the first has been handled.
        BackgroundSyncTest.runOnWorker("pushes", () -> {
            fcm.onMessageReceived(push("Title", "Annual Meet"));
            fcm.onMessageReceived(push("Title", "Annual Meet"));
            fcm.onMessageReceived(push("Title", "##COMMAND##"));
        });
        // One notification in all: the first title is shown, its repeat is dropped, and the
        // "##COMMAND##" title is never shown.
        assertEquals(1, notifications().size());
    }

    @Test
    public void newTokenIsRegisteredAgainUnderANewServerId() throws Exception {
        joinStandIn();
        Profiles profile = new Profiles();   // registered once, but the server no longer knows that ID
        profile.ClientID = 42;
        profile.ServerID = 999999;
        Profiles.shared().InsertProfile(profile);
        CTFirebaseMessagingService fcm = Robolectric.buildService(CTFirebaseMessagingService.class).create().get();
        // onNewToken only starts a service; Robolectric records that start without running it.
        fcm.onNewToken("token-42");

        // The recorded start request is taken from the queue, so a later call would see the next
        // one.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CTSyncDataService.class.getName(), started.getComponent().getClassName());
        // The service is built with the very intent onNewToken sent, and onHandleIntent is called
        // off the main thread as IntentService would.
        CTSyncDataService sync = Robolectric.buildIntentService(CTSyncDataService.class, started).create().get();
        BackgroundSyncTest.runOnWorker("the token sync", () -> sync.onHandleIntent(started));
        // The "" default means a token that was never saved fails this check.
        assertEquals("token-42", new SharedPrefs("CTFcmSettings").get("fcm_registration_id", ""));
        Profiles saved = DbManager.getInstance().getProfile();
        // The profile must now hold a fresh nonzero server ID, not the stale one, plus a recorded
        // profiles-update time.
        assertTrue(saved.ServerID != 0 && saved.ServerID != 999999 && saved.ProfilesUpdateCheck != 0);
    }
}
