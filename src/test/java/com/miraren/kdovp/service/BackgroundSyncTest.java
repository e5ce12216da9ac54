package com.miraren.kdovp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.Messages;
import com.miraren.kdovp.receiver.MsgAlarmReceiver;
import com.miraren.kdovp.models.Profiles;
import com.miraren.vvpoll.AppTestBase;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.CacheRecord;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.VVPollApp;

import androidx.core.app.JobIntentService;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

/** H1: the periodic sync, from the alarm the app schedules to the messages in the database and the notification; H2: the quick update. */
public class BackgroundSyncTest extends AppTestBase {

    /** JobIntentService keeps each service's enqueuer, and with it the JobScheduler of that app, in a static map. */
    @After
    public void forgetJobEnqueuers() throws Exception {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Fires the app's alarm and runs the job it enqueues, on a worker thread as JobIntentService does. */
    static void fireAlarmAndRunJob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1000);
        assertNotNull("the alarm enqueued no job", job);
        assertEquals(MsgJobIntentService.class.getName(), job.getService().getClassName());
        app.getSystemService(JobScheduler.class).cancel(1000);
        MsgJobIntentService service = Robolectric.buildService(MsgJobIntentService.class).create().get();
        runOnWorker("the sync job", () -> service.onHandleWork(new Intent(app, MsgJobIntentService.class)));
    }

    /** Runs a job's work on its own thread, as JobIntentService and IntentService do, while the main looper delivers. */
    static void runOnWorker(String what, Runnable work) {
        Thread worker = new Thread(work);
        worker.start();
        waitFor(what, 120, () -> !worker.isAlive());
    }

    @Test
    public void alarmSyncsRegistersDownloadsAndNotifies() throws Exception {
        joinStandIn();
        VVPollApp.getInstance().scheduleAlarm(15 * 60 * 1000L);

        fireAlarmAndRunJob();   // first run: a new profile, saved and registered with the server
        assertTrue("the first online run saved no server ID", DbManager.getInstance().getProfile().ServerID != 0);

        fireAlarmAndRunJob();   // next run: messages, housekeeping (Associate, UpdateTags), config refresh
        Profiles profile = DbManager.getInstance().getProfile();
        long now = System.currentTimeMillis();
        assertEquals(AppUtils.truncateToDayStart(Calendar.getInstance()), profile.ConfigUpdateCheck);
        assertTrue(profile.ProfilesUpdateCheck > 0 && profile.TagsUpdateCheck > 0 && profile.CleanUpStartTime > now);
        SimpleDateFormat gmt = new SimpleDateFormat("yyyyMMdd");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String today = gmt.format(new Date());
        String count;   // the day's message count in the stand-in's index
        try (Scanner in = new Scanner(new URL(ConfigManager.shared().getIndexPath() + "Index/" + today + ".txt").openStream())) {
            count = in.next();
        }
        assertEquals(Integer.parseInt(count), DbManager.getInstance().getMessageIDsByDate(today).size());

        // the sync holds its notification back two minutes; let them pass, then the next alarm notifies
        for (Messages m : DbManager.getInstance().getMessagesToNotify(true)) {
            m.PostScheduleDateTime = now - 1;
            DbManager.getInstance().updateMessage(m);
        }
        fireAlarmAndRunJob();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertFalse("no notification of the new messages", shown.isEmpty());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(InboxActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("com.miraren.showSplash", false));
    }

    @Test
    public void quickUpdateAfterPushRefreshesOpenInbox() throws Exception {
        joinStandIn();
        Profiles profile = new Profiles();   // as the first sync run leaves it
        profile.ClientID = 41;
        Profiles.shared().InsertProfile(profile);
        CacheRecord sync = VVPollApp.getServiceAvailability();   // a full sync ran a minute ago
        sync.setUpdatedAt(System.currentTimeMillis() - 60000);
        VVPollApp.setServiceAvailability(sync);
        VVPollApp.getInstance().setPullToRefresh(true);   // what a push leaves for the inbox

        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        new MsgAlarmReceiver().onReceive(inbox, new Intent(inbox, MsgAlarmReceiver.class));   // the sync alarm comes too
        ShadowJobScheduler jobs = shadowOf(inbox.getSystemService(JobScheduler.class));
        assertEquals(MsgUpdateJobIntentService.class.getName(), jobs.getPendingJob(1001).getService().getClassName());
        assertEquals(MsgJobIntentService.class.getName(), jobs.getPendingJob(1000).getService().getClassName());
        RecyclerView list = inbox.findViewById(R.id.inbox);
        int before = list.getAdapter().getItemCount();

        // the work item the inbox enqueued carries the inbox's result receiver, whose Handler brings the
        // result to the main thread; Robolectric's ResultReceiver skips that Handler, so it is done here
        Handler main = new Handler(Looper.getMainLooper());
        ResultReceiver viaHandler = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                main.post(() -> inbox.messagesResultReceiver.send(code, data));
            }
        };
        Intent work = new Intent(inbox, MsgUpdateJobIntentService.class).putExtra("com.miraren.RESULT_RECEIVER", viaHandler);
        MsgUpdateJobIntentService service = Robolectric.buildService(MsgUpdateJobIntentService.class).create().get();
        runOnWorker("the quick update", () -> service.onHandleWork(work));
        waitFor("the inbox to show the two new messages", 10, () -> list.getAdapter().getItemCount() >= before + 2);
        assertTrue(DbManager.getInstance().getMessagesToNotify(true).isEmpty());
    }
}
