/*
 * Checks, through Robolectric, where the app's launcher entry leads. It resolves the one activity
 * the manifest declares for MAIN/LAUNCHER, builds the splash with that intent, lets two seconds of
 * main-looper time pass and reads which activity the splash started. The second test sets a chosen
 * language and follows the inbox to the community list served by StandInServer. It then taps a
 * state and a community, joins it from the dialog, and checks the stored config URL and community
 * id.
 */
package com.miraren.vvpoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.miraren.kdovp.inbox.InboxActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** A1: the manifest's launcher starts the splash, which hands over to the language screen or the inbox. */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")   // a phone's screen, the size Screens.layout lays out
public class LauncherTest extends AppTestBase {

    /**
     * Asks the package manager which activities answer a MAIN/LAUNCHER intent limited to the app's
     * own package, then names that activity explicitly on the intent, so the splash gets the
     * intent a home screen would send.
     */
    private Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Fails when the manifest declares no launcher activity or more than one.
        assertEquals(1, found.size());
        return main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }

    /**
     * setup() runs create, start and resume. idleFor then moves the paused main looper's clock
     * forward two seconds, so a hand-over the splash posts with a delay of up to that long has run
     * before the started intent is read.
     */
    private Intent nextScreen() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, launcherIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Takes the intent off the shadow's queue, so a second call would see the next one.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull("the splash handed over to no screen", next);
        return next;
    }

    @Test
    public void firstRunGoesToLanguageChoice() {
        // No language is set here, so the splash is expected to lead to SelectLangActivity.
        assertEquals(SelectLangActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    /** With a language and no invite link, the inbox hands over to the community list, loaded from the app's own host; a community is joined. */
    @Test
    public void chosenLanguageGoesToInbox() {
        // The server handle is kept to compare its configUrl with what the join stores.
        standin.StandInServer server = standin.StandInServer.startShared();
        // These two settings together are what the splash checks to skip the language choice and
        // open the inbox.
        VVPollApp.setSelectLang(true);
        VVPollApp.getInstance().setLanguage("ENG");
        Intent inbox = nextScreen();
        assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());
        InboxActivity empty = Robolectric.buildActivity(InboxActivity.class, inbox).setup().get();
        CommClassificationActivity tree = Robolectric.buildActivity(CommClassificationActivity.class, nextScreen(empty, CommClassificationActivity.class)).setup().get();
        RecyclerView entries = tree.findViewById(R.id.recyclerView);
        // The adapter is only set once the list has loaded, so the test polls for it rather than
        // reading rows at once.
        waitFor("the community list", 20, () -> entries.getAdapter() != null);
        // Without measuring and laying out, the RecyclerView creates no row views, and texts would
        // return nothing for it.
        Screens.layout(tree);
        assertEquals(List.of("Gujarat", "Maharashtra", "Suggest New Community"), Screens.texts(entries));
        Screens.tap(entries, "Gujarat");
        // Tapping a state opens another CommClassificationActivity for that state's communities,
        // built here from the intent the tree screen started.
        CommClassificationActivity page = Robolectric.buildActivity(CommClassificationActivity.class, shadowOf(tree).getNextStartedActivity()).setup().get();
        Screens.layout(page);
        Screens.tap(page.findViewById(R.id.recyclerView), "Sample Samaj");
        Screens.tap(Screens.dialog().getWindow().getDecorView(), "Join");
        // Joining stores the server's config URL and the community id, 101 for Sample Samaj.
        assertEquals(server.configUrl(), VVPollApp.getConfigUrl());
        assertEquals(101, VVPollApp.getInstance().getMyCid());
        assertEquals(InboxActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
