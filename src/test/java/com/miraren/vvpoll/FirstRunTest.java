package com.miraren.vvpoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.models.ConfigManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import java.security.Permission;

/** A4 the language choice, A6 the chosen community's config on first run, A7 the crash screen. */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")   // a phone's screen, the size Screens.layout lays out
public class FirstRunTest extends AppTestBase {

    @Test
    public void languageIsChosenThenTheCommunityList() {
        SelectLangActivity lang = Robolectric.buildActivity(SelectLangActivity.class).setup().get();
        Screens.tap(lang.getWindow().getDecorView(), "Continue");          // nothing chosen yet: asked again
        assertTrue(Screens.dialogText(), Screens.dialogText().contains("Select Directory language."));
        Screens.dialog().dismiss();

        Screens.layout(lang);
        Screens.tap(lang.getWindow().getDecorView(), "English");
        Screens.tap(lang.getWindow().getDecorView(), "Continue");
        assertTrue(VVPollApp.getSelectLang());
        assertEquals("ENG", VVPollApp.getInstance().getLanguage());
        Intent inbox = shadowOf(lang).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());

        // no community chosen yet: the inbox hands over to the community list
        InboxActivity empty = Robolectric.buildActivity(InboxActivity.class, inbox).setup().get();
        nextScreen(empty, CommClassificationActivity.class);
    }

    @Test
    public void chosenCommunityConfigIsLoadedAndApplied() {
        StandInServer server = StandInServer.startShared();
        // what joining the community stores (CommunitySelection/CommClassification)
        VVPollApp.setSelectLang(true);
        VVPollApp.getInstance().setMyCid(101);
        VVPollApp.setCommName("Sample Samaj");
        VVPollApp.setConfigUrl(server.configUrl());

        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        waitFor("the welcome message", 30, () -> DbManager.getInstance().doesMessageExist("Welcome to Sample Samaj"));
        assertEquals(101, DbManager.getInstance().getConfig().CommunityID);
        assertEquals(server.baseUrl() + "Comm/", ConfigManager.shared().getIndexPath());
        nextScreen(inbox, LoginActivity.class);
    }

    @Test
    public void uncaughtExceptionOpensTheCrashScreen() {
        VVPollApp app = (VVPollApp) RuntimeEnvironment.getApplication();
        // the app's handler ends the process after starting the crash screen: here that exit is refused
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // what the app's handler (VVPollApp.onCreate's ExceptionReporter with CrashExceptionParser) runs;
            // AppTestBase keeps that handler out of tests, so it is called here
            app.reportCrash(Thread.currentThread().getName(), new IllegalStateException("boom in a test"));
        } finally {
            System.setSecurityManager(null);
        }
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertNotNull("no crash screen", crash);
        assertEquals(ForceCloseExceptionHandlingActivity.class.getName(), crash.getComponent().getClassName());
        assertTrue(crash.getStringExtra("error").contains("boom in a test"));

        ForceCloseExceptionHandlingActivity screen = Robolectric.buildActivity(ForceCloseExceptionHandlingActivity.class, crash).setup().get();
        assertTrue(Screens.dialogText(), Screens.dialogText().contains("Error occurred.Try again later."));
        Screens.dialog().findViewById(R.id.btnActionError).performClick();
        assertNotNull("OK led nowhere", shadowOf(screen).getNextStartedActivity());
    }
}
