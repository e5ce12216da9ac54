package com.miraren.kdovp.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.miraren.kdovp.models.Groups;
import com.miraren.kdovp.network.MessageLoader;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import java.time.Duration;
import com.miraren.vvpoll.AppTestBase;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.Screens;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.vvpoll.profile.TagsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** B8 groups (TagsActivity and the inbox's filter), B9 ads through the stand-ins. */
public class InboxGroupsAdsTest extends AppTestBase {

    private static boolean showsRow(RecyclerView list, String title) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            if (text != null && text.getText().toString().contains(title)) return true;
        }
        return false;
    }

    /** B8: the groups come from Config.json; choosing YOUTH in TagsActivity lets the "(YOUTH)" message into the inbox. */
    @Test
    public void chosenGroupLetsItsMessageIntoTheInbox() throws Exception {
        // A message's Groups expression is evaluated once, when a download first processes it: a download still
        // running from an earlier test (the inbox's USBDetectReceiver task, on AsyncTask's serial executor) would
        // process it before YOUTH is chosen and store it hidden. Let such work end first.
        java.util.concurrent.CountDownLatch earlierTasksDone = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(earlierTasksDone::countDown);
        waitFor("background work of earlier tests", 120, () -> earlierTasksDone.getCount() == 0);
        loginAs("ramesh@example.com", "secret1");
        String json;
        try (java.io.InputStream in = new java.net.URL(VVPollApp.getConfigUrl()).openStream()) {
            json = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        new MessageLoader().updateTags(new MessageLoader().parseConfig(json));   // as the background sync stores them
        ActivityController<TagsActivity> tags = Robolectric.buildActivity(TagsActivity.class).setup();
        ListView groups = tags.get().findViewById(R.id.listview);
        for (int i = 0; i < groups.getCount(); i++) {
            if (groups.getItemAtPosition(i) instanceof Groups && "YOUTH".equals(((Groups) groups.getItemAtPosition(i)).Name)) {
                groups.performItemClick(null, i, i);
            }
        }
        tags.pause().stop();
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        RecyclerView list = InboxMessagesTest.openInboxAfterDownload(inbox);
        waitFor("the Youth Camp row", 30, () -> showsRow(list, "Youth Camp"));
    }

    /** B9: the ad config as the background sync stores it puts a banner under the inbox and a native ad (slot "AS") into its list. */
    @Test
    public void adConfigPutsBannerAndNativeAdIntoTheInbox() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        InboxMessagesTest.loadAdConfig();
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        View banner = inbox.findViewById(R.id.ad_bottom_layout);
        waitFor("the banner", 30, () -> banner.getVisibility() == View.VISIBLE);
        assertTrue(((ViewGroup) banner).getChildAt(0) instanceof AdView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the native ad is asked for 2 s after the start
        RecyclerView list = InboxMessagesTest.openInboxAfterDownload(inbox);
        waitFor("the native ad row", 30, () -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 5000);
            for (int i = 0; i < list.getChildCount(); i++) {
                ViewGroup ad = list.getChildAt(i).findViewById(R.id.nativeAdContainer);
                if (ad != null && ad.getVisibility() == View.VISIBLE && ad.getChildCount() > 0 && ad.getChildAt(0) instanceof NativeExpressAdView) return true;
            }
            return false;
        });
    }

    /** B9: with the ad config stored, the message pager's own native ad (slot "AS") comes in as a page on the next swipe. */
    @Test
    public void adConfigPutsNativeAdIntoTheMessagePager() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        InboxMessagesTest.loadAdConfig();
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        RecyclerView list = InboxMessagesTest.openInboxAfterDownload(inbox);
        tap(list.getChildAt(0));
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, shadowOf(inbox).getNextStartedActivity()).setup().get();
        ViewPager pager = message.findViewById(R.id.message_pager);
        shadowOf(Looper.getMainLooper()).idle();   // the stand-in ad view finishes its load on the main looper
        pager.setCurrentItem(pager.getCurrentItem() == 0 ? 1 : 0);
        waitFor("the native ad page", 30, () -> {
            pager.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            pager.layout(0, 0, 1000, 2000);
            for (int i = 0; i < pager.getChildCount(); i++) {
                ViewGroup ad = pager.getChildAt(i).findViewById(R.id.nativeAdContainer);
                if (ad != null && pager.getChildAt(i).getLeft() == pager.getScrollX()
                        && ad.getChildCount() > 0 && ad.getChildAt(0) instanceof NativeExpressAdView) return true;
            }
            return false;
        });
    }

    /** B9: the config's message ad ("Both", id 701) becomes an inbox row once the sync has its image, and opens in the pager (AdMessageCache). */
    @Test
    public void messageAdFromAdConfigOpensInThePager() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        InboxMessagesTest.loadAdConfig();
        com.miraren.kdovp.service.MessageService2 sync = new com.miraren.kdovp.service.MessageService2();
        java.lang.reflect.Field helper = sync.getClass().getDeclaredField("networkHelper");
        helper.setAccessible(true);
        helper.set(sync, new MessageLoader());
        java.lang.reflect.Method adImages = sync.getClass().getDeclaredMethod("loadMessageAdImages");
        adImages.setAccessible(true);
        Thread worker = new Thread(() -> { try { adImages.invoke(sync); } catch (Exception e) { throw new RuntimeException(e); } });
        worker.start();
        waitFor("the ad image", 60, () -> !worker.isAlive());
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        RecyclerView list = InboxMessagesTest.openInboxAfterDownload(inbox);
        android.content.Intent open = null;
        for (int i = 0; i < list.getAdapter().getItemCount() && open == null; i++) {
            tap(Screens.rowAtTop(list, i));
            android.content.Intent next = shadowOf(inbox).getNextStartedActivity();
            if (next != null && next.getIntExtra("com.miraren.EXTRA_MESSAGE_TYPE", 0) == 2) open = next;
        }
        assertTrue("no message ad row", open != null);
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        ViewPager pager = message.findViewById(R.id.message_pager);
        assertEquals("701", ((com.miraren.kdovp.models.Messages) message.pagerAdapter.getItemAt(pager.getCurrentItem())).MessageID);
    }
}
