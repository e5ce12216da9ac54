/*
 * Covers the settings screen, the share screen and the drawer. Settings must switch language, open
 * the terms page and the change-password screen, and log out after confirmation. After logout the
 * server must refuse the old token, and the same row must then log in. The share screen must
 * refuse back until the member has shared, show the rate card, open the store listing and send an
 * invite through a chooser. The drawer must show the member's name and photo, open a screen for
 * each item, list the family after the switcher is tapped, and open member search. text() and
 * opened() read what a screen shows or last started.
 */
package com.miraren.vvpoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.models.Profiles;
import com.miraren.vvpoll.profile.ChangeRequestActivity;
import com.miraren.vvpoll.profile.ListMembersActivity;
import com.miraren.vvpoll.profile.TagsActivity;
import com.miraren.vvpoll.profile.ViewProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** C4 settings, C5 share or rate the app, C6 the drawer. */
public class AccountScreensTest extends AppTestBase {

    /**
     * Reads the TextView's current text, so callers poll with it while data loads.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started intent off the queue and names it: "nothing" when there is none,
     * "chooser" for a chooser, the class name for an explicit intent, else the action, a space and
     * the data URI. An intent to view a page ending in Terms.htm gives a string that ends with
     * "/Terms.htm".
     */
    private static String opened(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next == null) return "nothing";
        if (Intent.ACTION_CHOOSER.equals(next.getAction())) return "chooser";
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getData();
    }

    @Test
    public void settingsSwitchLanguageOpenChangePasswordAndLogOut() throws Exception {
        StandInServer server = joinStandIn();
        loginAs("ramesh@example.com", "secret1");
        // The token is kept so the server can be asked about it after logout.
        String token = VVPollApp.getInstance().getSessionManager().getToken();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.radioCommLang).performClick();
        // The community-language choice is read back from the app, and the English choice from the
        // stored profile.
        assertEquals("GUJ", VVPollApp.getInstance().getLanguage());
        settings.findViewById(R.id.radioEnglish).performClick();
        assertEquals("ENG", DbManager.getInstance().getProfile().VPLanguage);

        settings.findViewById(R.id.layoutTerms).performClick();
        // The terms page opens through an implicit intent, so only the end of its data URI is
        // checked.
        assertTrue(opened(settings).endsWith("/Terms.htm"));
        settings.findViewById(R.id.layoutChangePassword).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), opened(settings));

        assertEquals("Logout", text(settings, R.id.txtLogout));
        settings.findViewById(R.id.layoutLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnActionError).performClick();   // "Yes"
        // Logout finishes asynchronously, so the test waits for the session to end.
        waitFor("the logout", 20, () -> !VVPollApp.getInstance().getSessionManager().isLoggedIn());
        Intent toInbox = shadowOf(settings).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), toInbox.getComponent().getClassName());
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, toInbox).setup().get();
        waitFor("the inbox logged out", 20, () -> text(inbox, R.id.username).equals("Please Login"));
        // A ProfileID of 0 shows the local profile was reset along with the session.
        assertEquals(0, Profiles.shared().getProfile().ProfileID);
        // The server ended the session too: the old token is refused.
        try (InputStream in = new URL(server.baseUrl() + "CTM/NewAPI.aspx?f=GetRegStatus&LoginToken=" + token).openStream()) {
            // A response containing "LogoutAndLogin" shows the server ended the session too.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("LogoutAndLogin"));
        }

        // Logged out, the drawer says so and the same row logs in.
        SettingsActivity after = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Please Login", text(after, R.id.username));
        assertEquals("Login", text(after, R.id.txtLogout));
        after.findViewById(R.id.layoutLogout).performClick();
        assertEquals(LoginActivity.class.getName(), opened(after));
    }

    @Test
    public void shareAppSharesTheInviteAndOpensTheStoreToRate() throws Exception {
        joinStandIn();
        // The splash keeps the server's wish for a rating in SplashPref.
        RuntimeEnvironment.getApplication().getSharedPreferences("SplashPref", Context.MODE_PRIVATE)
                .edit().putBoolean("AskForRating", true).commit();
        // commit() writes the flag synchronously, so it is in place before the screen reads it
        // during setup.
        ShareAppActivity share = Robolectric.buildActivity(ShareAppActivity.class).setup().get();

        share.onBackPressed();
        // The first back press is refused, so the screen stays open until the member has shared.
        assertFalse("back left before sharing", share.isFinishing());
        assertEquals(View.VISIBLE, share.findViewById(R.id.cardViewRateUs).getVisibility());
        ((ViewGroup) share.findViewById(R.id.cardViewRateUs)).getChildAt(0).performClick();
        Intent market = shadowOf(share).getNextStartedActivity();
        // The rate card opens the store page for this app's own package.
        assertEquals("market://details?id=" + share.getPackageName(), market.getDataString());

        share.findViewById(R.id.lblShareMsg).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT; its text must carry the community
        // name and the app's store link.
        String invite = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(invite, invite.contains(VVPollApp.getCommName()) && invite.contains("details?id=com.miraren.kdovp"));
        share.onBackPressed();
        // Once the invite has been shared, back closes the screen.
        assertTrue(share.isFinishing());
    }

    @Test
    public void drawerShowsTheMemberOpensEachScreenAndSwitchesToTheFamily() throws Exception {
        joinStandIn();
        loginAs("ramesh@example.com", "secret1");
        SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ImageView photo = host.findViewById(R.id.profile_image);
        // The member's photo is shown scaled to the header's 56 dp; the placeholder is smaller.
        waitFor("the header's name and photo", 20, () -> text(host, R.id.username).equals("Ramesh Mohan Patel")
                && ((RoundedDrawable) photo.getDrawable()).getSourceBitmap().getWidth() == AppUtils.dpToPixels(56));

        NavigationView nav = host.findViewById(R.id.navigation_view);
        Menu menu = nav.getMenu();
        // ids[i] is expected to open screens[i]; for example, item 8 opens a chooser, and items 3
        // and 22 both open AllCommunitiesActivity.
        int[] ids = {1, 2, 11, 3, 6, 8, 22};
        String[] screens = {InboxActivity.class.getName(), VPActivity.class.getName(), ChangeRequestActivity.class.getName(),
                AllCommunitiesActivity.class.getName(), TagsActivity.class.getName(), "chooser", AllCommunitiesActivity.class.getName()};
        for (int i = 0; i < ids.length; i++) {
            menu.performIdentifierAction(ids[i], 0);
            // opened() takes each intent off the queue, so every item is checked only against the
            // screen it started.
            assertEquals("menu item " + ids[i], screens[i], opened(host));
        }

        host.findViewById(R.id.menu_switcher).performClick();
        // Item 51 appearing signals that the family has loaded.
        waitFor("the family menu", 20, () -> menu.findItem(51) != null);
        assertEquals("Sita Ramesh Patel", menu.findItem(100).getTitle().toString().trim());
        menu.performIdentifierAction(100, 0);
        Intent relative = shadowOf(host).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), relative.getComponent().getClassName());
        // The relative's item must pass that relative's ID, 1002, under the "ProfileID" extra.
        assertEquals(1002L, relative.getLongExtra("ProfileID", 0));
        menu.performIdentifierAction(51, 0);
        assertEquals("com.miraren.kdovp.tree.ViewTreeActivity", opened(host));

        host.findViewById(R.id.txtSearch).performClick();
        Intent search = shadowOf(host).getNextStartedActivity();
        assertEquals(ListMembersActivity.class.getName(), search.getComponent().getClassName());
        // Search from the drawer opens the member list with FastSearchView set to true.
        assertTrue(search.getBooleanExtra("FastSearchView", false));
    }
}
