/*
 * Covers three independent receiver and screen cases. A boot-completed broadcast must re-arm the
 * repeating sync alarm. A download-trigger broadcast to USBDetectReceiver must fetch messages,
 * post a group notification, tell the inbox to update and stamp the service-availability record,
 * and a screen-on soon after must leave that stamp alone. ManageSpaceActivity must be finishing as
 * soon as its setup ends.
 */
package com.miraren.kdovp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.preference.ManageSpaceActivity;
import com.miraren.kdovp.receiver.MsgAlarmReceiver;
import com.miraren.kdovp.receiver.USBDetectReceiver;
import com.miraren.vvpoll.AppTestBase;
import com.miraren.vvpoll.VVPollApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** H3: the alarm after boot; H4: the screen and download-trigger receiver; H7: the manage-space screen. */
public class ReceiversTest extends AppTestBase {

    @Test
    public void bootReArmsTheSyncAlarm() throws Exception {
        joinStandIn();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric queues broadcast delivery on the main looper, so nothing arrives until the
        // idle() call below.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("no alarm after boot", alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm repeats at the interval the config gives, as a wakeup alarm on
        // elapsed-realtime time.
        assertEquals(ConfigManager.shared().getServiceIntervalTime(), alarm.getIntervalMs());
        // The alarm's PendingIntent must target MsgAlarmReceiver, the receiver that enqueues the
        // sync job.
        assertEquals(MsgAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void downloadTriggerFetchesNotifiesAndThrottles() throws Exception {
        joinStandIn();
        Profiles profile = new Profiles();
        profile.ClientID = 43;
        Profiles.shared().InsertProfile(profile);
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);   // as the inbox registers it
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("com.miraren.android.action.broadcastmsgdownload");
        // Registering at runtime with the same three actions lets this test deliver both the
        // download trigger and the screen events.
        app.registerReceiver(new USBDetectReceiver(), filter);

        app.sendBroadcast(new Intent("com.miraren.android.action.broadcastmsgdownload"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fetch finishes off the main thread, so the test polls for notification ID 2536
        // instead of idling the looper once.
        waitFor("the group notification", 120, () -> shadowOf(nm).getNotification(2536) != null);
        Notification group = shadowOf(nm).getNotification(2536);
        int lines = group.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length;
        assertTrue(lines >= 2);
        // The summary counts the text lines. For example, three lines give text starting "3 New
        // Messages".
        assertTrue(String.valueOf(group.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith(lines + " New Messages"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.miraren.updateInboxMessagesAction".equals(i.getAction())));
        // This timestamp is what the receiver compares against to throttle repeat runs.
        long stamped = VVPollApp.getServiceAvailability().getUpdatedAt();
        assertTrue(stamped > 0);

        // within 20 minutes the screen coming on starts no second run
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // An unchanged timestamp shows the screen-on event started no second run.
        assertEquals(stamped, VVPollApp.getServiceAvailability().getUpdatedAt());
    }

    @Test
    public void manageSpaceScreenClosesAtOnce() {
        // setup() runs the full lifecycle, so isFinishing() is true only if the activity called
        // finish() during it.
        assertTrue(Robolectric.buildActivity(ManageSpaceActivity.class).setup().get().isFinishing());
    }
}
