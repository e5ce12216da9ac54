package com.miraren.kdovp.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebViewClient;

import com.miraren.kdovp.models.Messages;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.widget.MessageWebView;
import com.miraren.vvpoll.AllCommunitiesActivity;
import com.miraren.vvpoll.AppTestBase;
import com.miraren.vvpoll.VPActivity;
import com.miraren.vvpoll.VVPollApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Links inside a message page (B6, MessageWebView + UrlCommandHandler), the inbox's delete refusal (B3) and shortcuts (B4). */
public class MessageLinksTest extends AppTestBase {

    private Activity screen;
    private MessageWebView page;

    /** A logged-in member's message page; returns what the page does with a tapped link. */
    private boolean tap(String url) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        return client.shouldOverrideUrlLoading(page, url);
    }

    private void openPage() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        page = new MessageWebView(screen);
    }

    @Test
    public void commandLinksOpenTheirScreens() throws Exception {
        openPage();
        String site = "https://www.site.example/";
        assertTrue(tap(site + "?Command=Directory"));
        assertEquals(VPActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        String token = VVPollApp.getInstance().getSessionManager().getToken();
        for (String command : new String[]{"Organizations", "Business", "Matrimony"}) {
            assertTrue(command, tap(site + "?Command=" + command));
            Intent web = shadowOf(screen).getNextStartedActivity();
            assertNotNull(command + " opened nothing", web);
            assertEquals(command, AllCommunitiesActivity.class.getName(), web.getComponent().getClassName());
            assertTrue(command + " page lost the session: " + web.getExtras(), String.valueOf(web.getExtras()).contains("LoginToken=" + token));
        }
    }

    @Test
    public void appendedParametersLoadOnceWithSessionAndClient() throws Exception {
        openPage();
        String url = "https://www.site.example/CTM/Notice.html?AddLoginToken=1&AddClientID=1";
        assertTrue("the link was left to the web view, which loads it a second time without the parameters", tap(url));
        String loaded = shadowOf(page).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(url) && loaded.contains("&ClientID=" + Profiles.shared().getProfile().ClientID)
                && loaded.contains("&LoginToken=" + VVPollApp.getInstance().getSessionManager().getToken()));
    }

    @Test
    public void featuredRowCannotBeDeleted() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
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
        inbox.findViewById(com.miraren.vvpoll.R.id.layoutRevealMenu).performClick();
        inbox.findViewById(com.miraren.vvpoll.R.id.ib_directory).performClick();
        assertEquals(VPActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        inbox.findViewById(com.miraren.vvpoll.R.id.ib_settings).performClick();
        assertEquals(com.miraren.vvpoll.SettingsActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
        inbox.findViewById(com.miraren.vvpoll.R.id.ib_org).performClick();   // no OrganizationsUrl: the static page
        assertEquals(com.miraren.kdovp.Business.CategoryActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
    }

    /** B5: a member whose registration is still being checked sees its status in the inbox header (requestRegStatus). */
    @Test
    public void pendingRegistrationShowsItsStatus() throws Exception {
        loginAs("amit@example.com", "secret3");
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        android.widget.TextView banner = inbox.findViewById(com.miraren.vvpoll.R.id.txtCrouton);
        waitFor("the registration status", 30, () -> banner.getText().toString().contains("In Process"));
    }
}
