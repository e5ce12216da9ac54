package com.miraren.kdovp.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.miraren.kdovp.models.CTWish;
import com.miraren.kdovp.receiver.USBDetectReceiver;
import com.miraren.kdovp.widget.MessageWebView;
import com.miraren.kdovp.service.MessageService;
import com.miraren.vvpoll.AppTestBase;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.Screens;
import com.miraren.vvpoll.VVPollApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Inbox and message pager after a background download (F7 refresh): B2 open, swipe, error view and retry; B7 wish. */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class InboxMessagesTest extends AppTestBase {

    /**
     * What USBDetectReceiver's MessageLoadTask does in the background: fetch the messages into the
     * database, mark them for the inbox, and tell the open inbox.
     */
    static void downloadInBackground() {
        MessageService service = new MessageService(RuntimeEnvironment.getApplication(), "MessageLoadTask");
        Thread worker = new Thread(() -> service.process(false, false));
        worker.start();
        waitFor("the message download", 120, () -> !worker.isAlive());
        waitFor("the new messages marked for the inbox", 30,
                () -> service.notifyNewMessages(true) || DbManager.getInstance().getAllMessages(false, 0).size() >= 3);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.miraren.updateInboxMessagesAction"));
    }

    private static MessageWebView currentPage(ViewPager pager) {
        MessageWebView page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View browser = pager.getChildAt(i).findViewById(R.id.browser);
            if (browser != null && pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                page = (MessageWebView) browser;
            }
        }
        return page;
    }

    private static String pageOf(ViewPager pager) {
        MessageWebView page = currentPage(pager);
        return page == null ? null : shadowOf(page).getLastLoadDataWithBaseURL() != null
                ? shadowOf(page).getLastLoadDataWithBaseURL().data : shadowOf(page).getLastLoadedUrl();
    }

    /** The logged-in member's inbox once a background download has told it about new messages. */
    /** The daily ad config, loaded off the main thread as the background download loads it. */
    static void loadAdConfig() throws Exception {
        java.lang.reflect.Method fetchAds = USBDetectReceiver.class.getDeclaredMethod("fetchAds");
        fetchAds.setAccessible(true);
        Thread worker = new Thread(() -> { try { fetchAds.invoke(new USBDetectReceiver()); } catch (Exception e) { throw new RuntimeException(e); } });
        worker.start();
        waitFor("the ad config", 60, () -> !worker.isAlive());
    }

    static RecyclerView openInboxAfterDownload(InboxActivity inbox) {
        RecyclerView list = inbox.findViewById(R.id.inbox);
        downloadInBackground();
        waitFor("the open inbox to show the new messages", 30, () -> list.getAdapter().getItemCount() >= 3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list;
    }

    private static MessageActivity openRow(InboxActivity inbox, RecyclerView list, String title) {
        tap(Screens.row(list, title));
        Intent open = shadowOf(inbox).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(MessageActivity.class, open).setup().get();
    }

    @Test
    public void downloadedMessagesShowOpenSwipeAndRetry() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        RecyclerView list = openInboxAfterDownload(inbox);
        MessageActivity message = openRow(inbox, list, "Congratulations Nita");
        ViewPager pager = message.findViewById(R.id.message_pager);
        assertTrue(pager.getAdapter().getCount() >= 3);
        waitFor("the tapped message's page", 30, () -> pageOf(pager) != null && pageOf(pager).contains("Congratulations Nita"));
        pager.setCurrentItem(pager.getCurrentItem() == 0 ? 1 : 0);
        waitFor("the next message's page", 30, () -> pageOf(pager) != null && !pageOf(pager).contains("Congratulations Nita"));

        // the page fails to load: the error view replaces it; "Try Again" brings the page back
        MessageWebView page = currentPage(pager);
        View fragment = (View) page.getParent();
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, fragment.findViewById(R.id.layoutError).getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        fragment.findViewById(R.id.btnTryAgain).performClick();
        assertEquals(View.GONE, fragment.findViewById(R.id.layoutError).getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    /** B7: a wish link in a message page gives the wish; the result reaches the page (ActivityCallback, WishWebInterface, GetWishTask). */
    @Test
    public void wishGivenFromMessagePageShowsInIt() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        // the daily ad config (WishAPIUrl, WishDelayInSec), loaded as the background download loads it
        loadAdConfig();
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        RecyclerView list = openInboxAfterDownload(inbox);
        // the row's wish prompt is on screen and gives the wish
        View row = Screens.row(list, "Congratulations Nita");
        TextView prompt = row.findViewById(R.id.lblWish);
        waitFor("the wish prompt", 30, () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));  // the inbox's delay before it asks for the wishes of the rows on screen
            return "Congratulate".equals(prompt.getText().toString());
        });
        tap(row.findViewById(R.id.giveWishLayout));
        waitFor("the wish given from the inbox", 30, () -> CTWish.shared().getWish(9001).getStatus() >= CTWish.WishStatusEnum.WishedResponseAwaited.getValue());
        MessageActivity message = openRow(inbox, list, "Congratulations Nita");
        ViewPager pager = message.findViewById(R.id.message_pager);
        waitFor("the page", 30, () -> pageOf(pager) != null && pageOf(pager).contains("Congratulations"));
        MessageWebView page = currentPage(pager);
        waitFor("the wish of the message", 30, () -> CTWish.shared().getWish(9001) != null);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.site.example/?Command=GiveWish&WishID=9001"));
        waitFor("the given wish in the page", 30, () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("SingleTick"));
        // the wish's wishers and responders screens say that they are loading: their error views write into texts of their own
        for (Class<? extends android.app.Activity> screen : java.util.Arrays.asList(com.miraren.kdovp.wish.WishersActivity.class, com.miraren.kdovp.wish.RespondersActivity.class)) {
            android.app.Activity shown = Robolectric.buildActivity(screen, new Intent().putExtra("wish", new com.google.gson.Gson().toJson(CTWish.shared().getWish(9001)))).setup().get();
            assertEquals(screen.getName(), VVPollApp.getInstance().translate("Loading.Please wait..."), ((TextView) shown.findViewById(R.id.progressText)).getText().toString());
        }
    }
}
