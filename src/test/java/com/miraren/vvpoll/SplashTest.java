/*
 * Robolectric tests of the splash screen's timing and launch paths, and of how a campaign is
 * recorded. The ad tests first store one house ad in SharedPreferences and its image in internal
 * storage. They then build the splash so it finds them, and advance the main looper's clock by
 * hand to fire the splash's delayed steps. The referrer and app-link tests hand the app a campaign
 * source, then poll the shared StandInServer until it lists that source, and also check the value
 * VVPollApp keeps.
 */
package com.miraren.vvpoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.receiver.ReferrerReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** A2 the splash house ad; A3 campaign recording from an install referrer and from an app link. */
public class SplashTest extends AppTestBase {

    /** The splash with a house ad saved as the background sync saves it (SplashPref/SplashAds, DDSplashImgs/<ID>). */
    private SplashScreen splashWithAd(String link) {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes the preferences synchronously, so they are stored before the activity is
        // built below. The ad's ID "701" is also the name its image is saved under on the next
        // line.
        app.getSharedPreferences("SplashPref", Context.MODE_PRIVATE).edit()
                .putString("SplashAds", "[{\"ID\":\"701\",\"LinkURL\":\"" + link + "\",\"AnalyticsID\":\"SplashSweets\"}]")
                .putBoolean("DefaultClose", true).commit();
        AppUtils.saveFileToInternalStorage(app, "701", "DDSplashImgs", null, Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));
        // setup() takes the activity through create, start and resume, so the splash reads the
        // stored ad during this call.
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    @Test
    public void splashLeftWithinItsSecondOpensNothingLater() {
        // The splash is left with back and then taken through pause, stop and destroy. Two seconds
        // of looper time then run, so any launch the splash had posted would fire, and none may.
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("a screen opened after the splash was left", shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void houseAdShowsThenTimesOutToHome() {
        SplashScreen splash = splashWithAd("https://www.example.org/offer");
        Dialog ad = Screens.dialog();
        assertNotNull("no ad dialog", ad);
        assertNotNull(ad.findViewById(R.id.imgAd));
        // Nothing has started after 29 seconds of looper time, and after 31 the dialog is closed
        // and the language screen started. The ad's timeout therefore falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull("the ad closed before its time", shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ad.isShowing());
        assertEquals(SelectLangActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clickedAdOpensItsLinkThenHome() {
        SplashScreen splash = splashWithAd("https://www.example.org/offer");
        // Clicking the image starts the link for a result, so the splash stays open until that
        // page comes back.
        Screens.dialog().findViewById(R.id.imgAd).performClick();
        Intent tab = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://www.example.org/offer", tab.getDataString());
        assertFalse("the splash closed before the page came back", splash.isFinishing());
        // Returning RESULT_CANCELED, as after a back press, still leads to the inbox and finishes
        // the splash.
        shadowOf(splash).receiveResult(tab, Activity.RESULT_CANCELED, null);
        assertEquals(InboxActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void installReferrerStoresCommunityAndRecordsCampaign() {
        StandInServer server = StandInServer.startShared();
        Application app = RuntimeEnvironment.getApplication();
        // The referrer is URL-encoded once, so the receiver gets
        // "c%3D101%26P%3DGujarat%26utm_source%3Dreferrer-test" and must decode it before reading
        // c, P and utm_source.
        String referrer = URLEncoder.encode("c=101&P=Gujarat&utm_source=referrer-test", StandardCharsets.UTF_8);
        new ReferrerReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        assertEquals("101", VVPollApp.getInstance().getReferrerCid());
        assertEquals("Gujarat", VVPollApp.getInstance().getReferrerPath());
        // The receiver starts the splash from the application context, so the started intent is
        // read from the application's shadow, not from an activity's.
        assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Polls for up to 20 seconds until the server has received the utm_source value.
        waitFor("the campaign at the server", 20, () -> server.campaignIds().contains("referrer-test"));
        assertEquals("referrer-test", VVPollApp.getCTCampaign().first);
    }

    @Test
    public void appLinkCampaignIsRecordedOnlyOnce() {
        StandInServer server = StandInServer.startShared();
        Bundle link = new Bundle();
        link.putString("target_url", "https://www.site.example/join?utm_source=applink-test");
        // The app link arrives as the al_applink_data Bundle, whose target_url carries utm_source.
        Robolectric.buildActivity(SplashScreen.class, new Intent().putExtra("al_applink_data", link)).setup();
        waitFor("the campaign at the server", 20, () -> server.campaignIds().contains("applink-test"));

        // The same Bundle is changed and reused, so the second splash differs from the first only
        // in its campaign source.
        link.putString("target_url", "https://www.site.example/join?utm_source=applink-later");
        Robolectric.buildActivity(SplashScreen.class, new Intent().putExtra("al_applink_data", link)).setup();
        // Two seconds of looper time give the second splash its chance to report. The checks then
        // show the first campaign is kept and the second never reached the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("applink-test", VVPollApp.getCTCampaign().first);
        assertFalse(server.campaignIds().contains("applink-later"));
    }
}
