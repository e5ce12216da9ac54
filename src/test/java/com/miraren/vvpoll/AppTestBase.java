package com.miraren.vvpoll;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.bumptech.glide.request.target.ViewTarget;
import com.miraren.kdovp.models.Config;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.network.MessageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests. Robolectric starts the app (VVPollApp.onCreate) anew for every test in one
 * class loader, while the app keeps its singletons in statics that live as long as the process:
 * they are cleared after each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Exceptions thrown on background threads during the test (the app's own handler would end the JVM). */
    protected final java.util.List<Throwable> backgroundErrors = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Before
    public void catchBackgroundErrors() {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> backgroundErrors.add(error));
    }

    @After
    public void clearProcessState() throws Exception {
        setStatic(ViewTarget.class, "tagId", null);
        setStatic(ViewTarget.class, "isTagUsedAtLeastOnce", false);
        setStatic(DbManager.class, "instance", null);
        setStatic(DbManager.class, "dbHelper", null);
        Field requests = RequestManager.class.getDeclaredField("instance");
        requests.setAccessible(true);
        if (requests.get(null) != null) {
            // a reply still on its way would be delivered on the main looper of the next test
            RequestManager.getInstance().getRequestQueue().cancelAll(request -> true);
            RequestManager.getInstance().getRequestQueue().stop();
        }
        setStatic(RequestManager.class, "instance", null);
        ConfigManager.instance = null;
        Profiles.instance = null;
        setStatic(com.karumi.dexter.Dexter.class, "instance", null);   // a permission request that no system dialog answered
    }

    /**
     * The settings a member has once the stand-in's community is chosen (its Config.json URL and name, a
     * language) and its config as the background sync stores it (MessageLoader.parseConfig, DbManager).
     */
    protected static StandInServer joinStandIn() throws Exception {
        StandInServer server = StandInServer.startShared();
        VVPollApp.setConfigUrl(server.configUrl());
        VVPollApp.setSelectLang(true);
        String json;
        try (InputStream in = new URL(server.configUrl()).openStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Config config = new MessageLoader().parseConfig(json);
        DbManager.getInstance().insertConfig(config);
        ConfigManager.instance = new ConfigManager();
        VVPollApp.setCommName("Stand-in community " + config.CommunityID);
        return server;
    }

    /**
     * Logs a seed member in through the app's own LoginActivity: the e-mail and password typed, its login
     * button pressed; a device the server does not know yet is registered on the way (the reply
     * "ReRegister" makes the screen register and send the login again). Returns once the app holds the
     * session token and the member's ProfileID; RegRequestStatus and RegRequestID are the server's.
     * Joins the stand-in first unless the test already did.
     */
    protected static void loginAs(String email, String password) throws Exception {
        if (VVPollApp.getConfigUrl().isEmpty()) joinStandIn();
        // The profile row the language choice stores (SelectLangActivity), which the login screen reads.
        if (Profiles.shared().getProfile() == null) AppUtils.setVpLanguage(VVPollApp.getInstance().getLanguage());
        assertTrue("loginAs: a member is logged in already (the login screen would go straight to the inbox)",
                !VVPollApp.getInstance().getSessionManager().isLoggedIn());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        Dialog before = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("the login of " + email, 20, () -> VVPollApp.getInstance().getSessionManager().isLoggedIn()
                && Profiles.shared().getProfile().ProfileID != 0
                || ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                        && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertTrue("the login of " + email + " was refused", VVPollApp.getInstance().getSessionManager().isLoggedIn());
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper (where Volley delivers) until the condition holds, for at most the given seconds. */
    protected static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * A finger's tap on a view that is on screen with a size (inside its window and its scrolled parents): a down and
     * an up through its window at the centre of its visible part; what the window's views do with them follows.
     */
    protected static void tap(View view) {
        press(view, 0);
    }

    /** A finger's long press: as a tap, with the finger held down past the long-press timeout before it lifts. */
    protected static void longPress(View view) {
        press(view, ViewConfiguration.getLongPressTimeout() * 2L);
    }

    private static void press(View view, long heldMillis) {
        Rect shown = new Rect();
        assertTrue(view + " is not on screen", view.isShown() && view.getGlobalVisibleRect(shown) && !shown.isEmpty());
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY());
        if (heldMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMillis));
        touch(view, down, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One touch event of a finger that went down at downTime, sent now through the view's window at (x, y) on screen. */
    protected static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Lets the given time pass on the main looper while the view's window is drawn every 16 ms, as a phone's screen
     * is. Robolectric draws nothing by itself, so what moves only as it is drawn (a swiped row settling) stays put.
     */
    protected static void drawFrames(View view, int millis) {
        View window = view.getRootView();
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int passed = 0; passed < millis; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(screen);
        }
    }

    /** The next screen of that class started from the given one (others may be started on the way). */
    protected static Intent nextScreen(Activity from, Class<?> screen) {
        Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName(), 20, () -> {
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(from).getNextStartedActivity())
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }
}
