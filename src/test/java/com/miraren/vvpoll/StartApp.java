package com.miraren.vvpoll;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/**
 * README's start command, `mvn -B -Pstart test` (its own Maven profile; the name does not end in Test, so
 * `mvn test` leaves it out). Starts the stand-in server (stubs/server) and the app under Robolectric, the
 * app's host here: the install referrer that Play hands the app when it is installed from the stand-in
 * community's invite link, then the launcher activity of the manifest's MAIN/LAUNCHER intent. It lets the
 * app's own flow run, doing what a person would on each screen (choose English, join the community the
 * invite named), and prints what each screen shows: activity, title, the texts on it, an open dialog.
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")   // a phone's screen, the size Screens.layout lays out
public class StartApp extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private int screens;

    @Test
    public void start() {
        StandInServer server = StandInServer.startShared();
        System.out.println("Stand-in server: " + server.baseUrl() + " (https " + server.httpsBaseUrl() + ")");

        String referrer = URLEncoder.encode("c=101&utm_source=standin-invite", StandardCharsets.UTF_8);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
        System.out.println("Install referrer received: community " + VVPollApp.getInstance().getReferrerCid());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app.getPackageName(), found.get(0).activityInfo.name);

        Activity splash = show(main);
        Activity lang = show(next(splash, 20));
        Screens.layout(lang);
        Screens.tap(lang.getWindow().getDecorView(), "English");
        Screens.tap(lang.getWindow().getDecorView(), "Continue");

        Activity community = open(next(lang, 20));
        TextView welcome = community.findViewById(R.id.lblCommInfo);
        waitFor("the invited community", 30, () -> welcome.getText().length() > 0
                || Screens.dialog() != null && !(Screens.dialog() instanceof android.app.ProgressDialog));
        print(community);
        Screens.tap(community.getWindow().getDecorView(), "Join");

        Activity inbox = open(next(community, 20));
        Intent login = next(inbox, 60);    // the community's config is loaded first, then the login is offered
        print(inbox);
        Activity loginScreen = show(login);
        loginScreen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("(back from the login screen to the inbox)");
        print(inbox);
    }

    /** Opens the screen an intent names, as Android would, and prints it. */
    private Activity show(Intent intent) {
        Activity a = open(intent);
        print(a);
        return a;
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next screen the given one starts, waiting for the app's own timers and server replies. */
    private Intent next(Activity from, int seconds) {
        Intent[] holder = new Intent[1];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("the screen after " + from.getClass().getSimpleName(), seconds, () -> {
            if (holder[0] != null) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            holder[0] = shadowOf(from).getNextStartedActivity();
            if (holder[0] == null) holder[0] = shadowOf(app).getNextStartedActivity();
            return holder[0] != null;
        });
        return holder[0];
    }

    private void print(Activity a) {
        Screens.layout(a);
        TextView title = a.findViewById(R.id.text_view_toolbar_title);
        System.out.println();
        System.out.println("== Screen " + (++screens) + ": " + a.getClass().getName());
        System.out.println("   title: " + (title != null && title.getText().length() > 0 ? title.getText() : a.getTitle()));
        for (String t : Screens.texts(a.getWindow().getDecorView())) System.out.println("   | " + t.replace("\n", " / "));
        if (Screens.dialog() != null) System.out.println("   dialog: " + Screens.dialogText().replace("\n", " / "));
    }
}
