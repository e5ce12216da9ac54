package com.miraren.vvpoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.karumi.dexter.DexterActivity;
import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.inbox.MessageActivity;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.Messages;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.service.MsgJobIntentService;
import com.miraren.kdovp.service.MsgUpdateJobIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * B1: the inbox list: the messages that the app's sync job (MessageService2 with MessageLoader) downloads
 * into the database are taken into the inbox by a pull to refresh (its quick-update job marks them), with
 * the community's welcome message and without the messages of groups the member has not chosen; the list shows them.
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class InboxListTest extends AppTestBase {

    /** The server's messages for everyone; its "Youth Camp" is for the YOUTH group, which this member has not chosen. */
    private static final List<String> SERVER_TITLES = List.of("Annual Meet", "Congratulations Nita");

    /** Runs a job's work on a worker thread, as JobIntentService does with the work the app enqueued. */
    private static void runJob(Class<? extends Service> job, Intent work) throws Exception {
        org.robolectric.android.controller.ServiceController<? extends Service> controller = Robolectric.buildService(job).create();
        Service service = controller.get();
        Method handle = job.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(service, work);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        worker.start();
        waitFor(job.getSimpleName(), 120, () -> !worker.isAlive());
        controller.destroy();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void downloadedMessagesAreShownAfterPullToRefresh() throws Exception {
        joinStandIn();
        VVPollApp.getInstance().setLanguage("ENG");
        Profiles first = new Profiles();   // the row the first run's config load stores (InboxActivity.parseConfig)
        first.ClientID = AppUtils.generateRandomId(ConfigManager.shared().getCommunityID());
        Profiles.shared().InsertProfile(first);
        runJob(MsgJobIntentService.class, new Intent(RuntimeEnvironment.getApplication(), MsgJobIntentService.class));

        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        SwipeRefreshLayout swipe = inbox.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
        // the quick update that the refresh enqueues, with the inbox's result receiver
        runJob(MsgUpdateJobIntentService.class, new Intent(inbox, MsgUpdateJobIntentService.class)
                .putExtra("com.miraren.RESULT_RECEIVER", (Parcelable) field(inbox, "messagesResultReceiver")));

        String welcome = "Welcome to " + VVPollApp.getCommName();
        List<String> inList = new java.util.ArrayList<>();
        for (Messages m : DbManager.getInstance().getAllMessages(false, 0)) inList.add(m.Title);
        assertTrue(inList.toString(), inList.containsAll(SERVER_TITLES) && inList.contains(welcome) && !inList.contains("Youth Camp"));

        InboxActivity reopened = Robolectric.buildActivity(InboxActivity.class).setup().get();
        RecyclerView list = reopened.findViewById(R.id.inbox);
        waitFor("the messages in the list", 20, () -> {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));  // the inbox's own delays
            return list.getAdapter().getItemCount() >= SERVER_TITLES.size() + 1;
        });
        // the rows are on the phone's screen and take a tap: it opens the message
        tap(Screens.rowAtTop(list, SERVER_TITLES.get(0)));
        nextScreen(reopened, MessageActivity.class);
    }

    /** J32: the inbox asks for storage; a denial that may be asked again is explained and asked again, a lasting one leads to the app's settings. */
    @Test
    public void storageDenialsAreAskedAgainOrLeadToTheSettings() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        String storage = android.Manifest.permission.READ_EXTERNAL_STORAGE;
        // denied twice with "ask again" still possible (the first and the second request take different paths), then for good
        for (boolean mayAskAgain : new boolean[]{true, true, false}) {
            android.app.Activity prompt = Robolectric.buildActivity(DexterActivity.class, nextScreen(inbox, DexterActivity.class)).setup().get();
            shadowOf(prompt.getPackageManager()).setShouldShowRequestPermissionRationale(storage, mayAskAgain);
            prompt.onRequestPermissionsResult(42, new String[]{storage}, new int[]{PackageManager.PERMISSION_DENIED});
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            String said = ((TextView) dialog.findViewById(R.id.txtMsg)).getText().toString();
            assertTrue(said, mayAskAgain ? said.startsWith("To view and send media") : said.contains("Tap on GRANT"));
            dialog.findViewById(R.id.btnActionError).performClick();
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(inbox).getNextStartedActivity().getAction());
    }
}
