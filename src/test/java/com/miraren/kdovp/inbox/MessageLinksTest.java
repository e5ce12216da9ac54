/*
 * Checks, under Robolectric, how a message page's web view answers tapped links, how the inbox
 * deletes rows and refuses a featured one, which screens the reveal menu and send button open, and
 * the registration status in the inbox header. The page tests share the screen and page fields
 * that openPage fills: a member logs in, a plain activity hosts a new MessageWebView, and
 * tap(String) hands a URL to that view's client the way a tapped link would. The inbox tests build
 * InboxActivity after a login and read started activities from its shadow one at a time, so each
 * assertion sees the intent caused by the step before it. Swipes are replayed as timed touch
 * events on the main looper.
 */
package com.miraren.kdovp.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;

import com.daimajia.swipe.SwipeLayout;
import com.miraren.kdovp.models.Messages;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.widget.MessageWebView;
import com.miraren.vvpoll.AllCommunitiesActivity;
import com.miraren.vvpoll.AppTestBase;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.Screens;
import com.miraren.vvpoll.VPActivity;
import com.miraren.vvpoll.VVPollApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Links inside a message page (B6, MessageWebView + UrlCommandHandler), the inbox's delete refusal (B3) and shortcuts (B4). */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MessageLinksTest extends AppTestBase {

    /**
     * Set only by openPage, so each page test must call it first. Its shadow records the screens
     * that the page's links start.
     */
    private Activity screen;
    private MessageWebView page;

    /** A logged-in member's message page; returns what the page does with a tapped link. */
    private boolean tap(String url) {
        // Returns true when the client handles the link itself rather than leaving it to the web
        // view. This overload takes a URL; tapping a view goes through the inherited tap.
        WebViewClient client = shadowOf(page).getWebViewClient();
        return client.shouldOverrideUrlLoading(page, url);
    }

    private void openPage() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        // A bare Activity is enough to host the page, and its shadow is where the intents started
        // by links are read.
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        page = new MessageWebView(screen);
    }

    @Test
    public void commandLinksOpenTheirScreens() throws Exception {
        openPage();
        String site = "https://www.site.example/";
        assertTrue(tap(site + "?Command=Directory"));
        // getNextStartedActivity removes the intent it returns, so each check sees only the screen
        // opened by the latest link.
        assertEquals(VPActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The token is read after the login so that the loop can look for it in each opened page's
        // extras.
        String token = VVPollApp.getInstance().getSessionManager().getToken();
        // Unlike Directory, each of these commands must open AllCommunitiesActivity and carry the
        // session along.
        for (String command : new String[]{"Organizations", "Business", "Matrimony"}) {
            assertTrue(command, tap(site + "?Command=" + command));
            Intent web = shadowOf(screen).getNextStartedActivity();
            assertNotNull(command + " opened nothing", web);
            assertEquals(command, AllCommunitiesActivity.class.getName(), web.getComponent().getClassName());
            // The extras are searched as one string, so the check passes wherever in the bundle
            // "LoginToken=<token>" appears.
            assertTrue(command + " page lost the session: " + web.getExtras(), String.valueOf(web.getExtras()).contains("LoginToken=" + token));
        }
        // Links whose ids are short or not numbers are taken by the page without a crash.
        for (String link : new String[]{"Site/ViewProfile.aspx?ProfileID=12", "?StartAtProfileID=7", "?Command=ViewWishers&WishID=9001x"}) {
            // Only acceptance is checked: each link must return true and must not throw.
            assertTrue(link, tap(site + link));
        }
    }

    @Test
    public void appendedParametersLoadOnceWithSessionAndClient() throws Exception {
        openPage();
        String url = "https://www.site.example/CTM/Notice.html?AddLoginToken=1&AddClientID=1";
        assertTrue("the link was left to the web view, which loads it a second time without the parameters", tap(url));
        // The loaded URL must begin with the tapped one and have both ClientID and LoginToken
        // appended, taken from the current profile and session.
        String loaded = shadowOf(page).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(url) && loaded.contains("&ClientID=" + Profiles.shared().getProfile().ClientID)
                && loaded.contains("&LoginToken=" + VVPollApp.getInstance().getSessionManager().getToken()));
    }

    /** A finger's swipe across the view from its right edge to its left, in moves a frame apart. */
    private static void swipeLeft(View view) {
        // The visible rect gives screen coordinates. The finger starts one pixel inside the right
        // edge and stays on the vertical center.
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, shown.right - 1, shown.exactCenterY());
        // Ten steps 16 ms apart, about one frame each at 60 frames a second, and the tenth step is
        // ACTION_UP. For a view spanning x 0..360, the finger starts at 359 and moves 35.8 px per
        // step to end at 1.
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            touch(view, down, step < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    shown.right - 1 - step * (shown.width() - 2) / 10f, shown.exactCenterY());
        }
        // Runs whatever the swipe left queued on the main looper before the caller reads the
        // layout's state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** B3: a row deletes from its swipe menu, several from the action mode (confirmed); a featured row refuses. */
    @Test
    public void rowsDeleteBySwipeAndActionModeButFeaturedRowsDoNot() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        RecyclerView list = InboxMessagesTest.openInboxAfterDownload(inbox);
        // The count before any delete. Three rows go below, one by swipe and two through the
        // action mode, so the end count is rows minus 3.
        int rows = list.getAdapter().getItemCount();
        SwipeLayout swiped = Screens.rowAtTop(list, "Annual Meet").findViewById(com.miraren.vvpoll.R.id.swipe);
        swipeLeft(swiped);
        // The list is drawn further before the swipe layout's open status is read.
        drawFrames(list, 1000);
        assertEquals("the swiped row's Delete area after the finger lifts", SwipeLayout.Status.Open, swiped.getOpenStatus());
        tap(swiped.findViewById(com.miraren.vvpoll.R.id.delete));
        // The long press starts the action mode with this row selected.
        longPress(Screens.rowAtTop(list, "Congratulations Nita"));
        tap(Screens.rowAtTop(list, "Note for Ramesh"));   // with a row selected, a tap selects another
        // actionModeCallback and actionMode are private, so reflection reaches them to click
        // Delete as the action mode's menu would.
        Field callback = InboxActivity.class.getDeclaredField("actionModeCallback");
        Field mode = InboxActivity.class.getDeclaredField("actionMode");
        callback.setAccessible(true);
        mode.setAccessible(true);
        ((ActionMode.Callback) callback.get(inbox)).onActionItemClicked((ActionMode) mode.get(inbox),
                new RoboMenuItem(com.miraren.vvpoll.R.id.menu_delete));
        // The delete asks for confirmation first; this button in the latest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(com.miraren.vvpoll.R.id.btnActionError).performClick();
        // None of the three deleted titles may remain among the stored messages.
        for (Messages left : DbManager.getInstance().getAllMessages(false, 0)) {
            assertTrue(left.Title, !left.Title.matches("Annual Meet|Congratulations Nita|Note for Ramesh"));
        }
        assertEquals(rows - 3, list.getAdapter().getItemCount());

        // A message with messageType 1 is featured. Clicking it at position 0 must show the
        // refusal toast.
        Messages featured = new Messages();
        featured.messageType = 1;
        inbox.onMessageClick(featured, 0);
        assertEquals("You cannot delete featured message", ShadowToast.getTextOfLatestToast());
    }

    /** B4: the reveal menu's shortcuts open their screens. */
    @Test
    public void revealMenuShortcutsOpenTheirScreens() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        // The reveal menu is opened first so that its shortcut buttons can be clicked.
        inbox.findViewById(com.miraren.vvpoll.R.id.layoutRevealMenu).performClick();
        inbox.findViewById(com.miraren.vvpoll.R.id.ib_directory).performClick();
        assertEquals(VPActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        inbox.findViewById(com.miraren.vvpoll.R.id.ib_settings).performClick();
        assertEquals(com.miraren.vvpoll.SettingsActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        inbox.findViewById(com.miraren.vvpoll.R.id.ib_org).performClick();   // no OrganizationsUrl: the static page
        assertEquals(com.miraren.kdovp.Business.CategoryActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        InboxMessagesTest.loadAdConfig();   // its OrganizationsUrl, a command link: the organizations page
        inbox.findViewById(com.miraren.vvpoll.R.id.ib_org).performClick();
        // Once the ad config is loaded, the same button opens AllCommunitiesActivity instead of
        // CategoryActivity.
        assertEquals(com.miraren.vvpoll.AllCommunitiesActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
    }

    /** B4: the send button's options ask a member who is not logged in to log in first, then open the chosen screen. */
    @Test
    public void sendButtonAsksForLoginFirst() throws Exception {
        // Starts from joinStandIn() with no loginAs call, so no member is logged in when the send
        // options are used.
        joinStandIn();
        com.miraren.vvpoll.AppUtils.setVpLanguage(VVPollApp.getInstance().getLanguage());   // the profile row the language choice stores
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        // Drains the intents the inbox started during setup; getNextStartedActivity returns null
        // once none are left, so the next read sees only what the send options open.
        while (shadowOf(inbox).getNextStartedActivity() != null) { }
        inbox.findViewById(com.miraren.vvpoll.R.id.fabSendMsg).performClick();
        // Picks the change-profile option in the dialog that the send button opened.
        ShadowDialog.getLatestDialog().findViewById(com.miraren.vvpoll.R.id.lblTypeChangeProfile).performClick();
        Intent login = shadowOf(inbox).getNextStartedActivity();
        assertEquals(com.miraren.vvpoll.LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen receives the screen to open after login, inside a bundle under
        // RedirectedActivityBundle.
        assertEquals("NewChangeRequestActivity", login.getBundleExtra("RedirectedActivityBundle").getString("RedirectedActivity"));
    }

    /** B5: a member whose registration is still being checked sees its status in the inbox header (requestRegStatus). */
    @Test
    public void pendingRegistrationShowsItsStatus() throws Exception {
        loginAs("amit@example.com", "secret3");
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        android.widget.TextView banner = inbox.findViewById(com.miraren.vvpoll.R.id.txtCrouton);
        // Polls the header text until it contains "In Process", failing after the 30 waitFor
        // allows.
        waitFor("the registration status", 30, () -> banner.getText().toString().contains("In Process"));
    }
}
