/*
 * Drives the community screens under Robolectric against the shared server from
 * StandInServer.startShared: joining a referred community, browsing, searching and switching in
 * the community tree, the tree's error dialogs, the suggestion form and the web page screen. Each
 * test builds a screen, acts on it by clicks, menu items or direct calls, and uses waitFor to run
 * the main looper until network replies arrive. It then checks what VVPollApp stored and which
 * screen was started next. AppTestBase clears the process-wide singletons after each test, so no
 * test depends on another's state.
 */
package com.miraren.vvpoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraren.kdovp.inbox.InboxActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import java.util.List;

/** A5: the community screens: a referred community, the community tree, a suggestion, the web page screen. */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")   // a phone's screen, the size Screens.layout lays out
public class CommunityTest extends AppTestBase {

    /**
     * The context for the explicit intents that carry each screen's extras.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the next activity started from the screen, so it can be called once per started
     * screen; if nothing was started, getNextStartedActivity gives null and the call fails with a
     * NullPointerException rather than an assertion.
     */
    private static String next(android.app.Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void referredCommunityIsJoined() {
        StandInServer server = StandInServer.startShared();
        VVPollApp.setSelectLang(true);
        VVPollApp.getInstance().setLanguage("ENG");
        // With a referrer id set, the selection screen shows that community. Joining must then
        // store its cid, 101, and clear the referrer to "".
        VVPollApp.getInstance().setReferrerCid("101");
        CommunitySelectionActivity screen = Robolectric.buildActivity(CommunitySelectionActivity.class).setup().get();
        TextView welcome = screen.findViewById(R.id.lblCommInfo);
        // The community info arrives as a network reply, so the label is empty until waitFor has
        // run the main looper long enough.
        waitFor("the referred community", 20, () -> welcome.getText().toString().contains("Sample Samaj"));
        screen.findViewById(R.id.btnJoin).performClick();
        assertEquals(server.configUrl(), VVPollApp.getConfigUrl());
        assertEquals("Sample Samaj", VVPollApp.getCommName());
        assertEquals(101, VVPollApp.getInstance().getMyCid());
        assertEquals("", VVPollApp.getInstance().getReferrerCid());
        assertEquals(InboxActivity.class.getName(), next(screen));
    }

    /**
     * Starts from the tree's root with IsChangeComm set on an already joined community, so joining
     * another one asks for a confirmation first.
     */
    @Test
    public void communityTreeSearchAndSwitch() throws Exception {
        StandInServer server = joinStandIn();
        VVPollApp.getInstance().setLanguage("ENG");
        CommClassificationActivity root = Robolectric.buildActivity(CommClassificationActivity.class,
                new Intent(app, CommClassificationActivity.class).putExtra("IsChangeComm", true)).setup().get();
        RecyclerView rootList = root.findViewById(R.id.recyclerView);
        // The adapter is set only once the classification reply has arrived.
        waitFor("the community tree", 20, () -> rootList.getAdapter() != null);
        // Lays the screen out at the configured phone size so the RecyclerView has bound its rows
        // before their texts are read.
        Screens.layout(root);
        assertEquals(List.of("Gujarat", "Maharashtra", "Suggest New Community"), Screens.texts(rootList));

        Screens.tap(rootList, "Gujarat");
        // Tapping a region starts another CommClassificationActivity; building it from that intent
        // gives the region's page.
        CommClassificationActivity page = Robolectric.buildActivity(CommClassificationActivity.class,
                shadowOf(root).getNextStartedActivity()).setup().get();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        Screens.layout(page);
        assertEquals(List.of("Sample Samaj", "Other Samaj", "Suggest New Community"), Screens.texts(list));
        // The query is lower case and matches "Mumbai Samaj", which is not among the page's rows.
        // The search is therefore case-insensitive and reaches past the shown page, and the
        // "Suggest New Community" row drops out of the results.
        page.onQueryTextChange("mumbai sa");
        Screens.layout(page);
        assertEquals(List.of("Mumbai Samaj"), Screens.texts(list));

        Screens.tap(list, "Mumbai Samaj");
        // Join opens the confirmation whose text is checked next; only Yes switches the community.
        Screens.tap(Screens.dialog().getWindow().getDecorView(), "Join");
        assertTrue(Screens.dialogText(), Screens.dialogText().contains("Change Community ?"));
        Screens.tap(Screens.dialog().getWindow().getDecorView(), "Yes");
        // The new config URL is the server's base with the community's folder, for example baseUrl
        // + "CTM/C201/Config.json" for cid 201.
        assertEquals(server.baseUrl() + "CTM/C201/Config.json", VVPollApp.getConfigUrl());
        assertEquals("Mumbai Samaj", VVPollApp.getCommName());
        assertEquals(201, VVPollApp.getInstance().getMyCid());
        assertEquals(InboxActivity.class.getName(), next(page));
    }

    @Test
    public void treeErrorShowsADialog() throws Exception {
        joinStandIn();
        CommClassificationActivity root = Robolectric.buildActivity(CommClassificationActivity.class,
                new Intent(app, CommClassificationActivity.class).putExtra("IsChangeComm", true)).setup().get();
        // Called directly, so no request is sent; only the code decides which dialog appears.
        root.networkReqErrorListener("Request Communities Classification", 11);   // a time-out
        assertTrue(Screens.dialogText(), Screens.dialogText().startsWith("Error"));
        root.networkReqErrorListener("Request Communities Classification", 1);    // no connection
        assertTrue(Screens.dialogText(), Screens.dialogText().contains("Try Again"));
    }

    /**
     * DefaultAPIUrl points the submission at the server's CTM/NewAPI.aspx so it can record the
     * suggestion; the ContactUs extra is what the contact menu item shows.
     */
    private CommSuggestionActivity suggestionScreen(StandInServer server) {
        return Robolectric.buildActivity(CommSuggestionActivity.class, new Intent(app, CommSuggestionActivity.class)
                .putExtra("DefaultAPIUrl", server.baseUrl() + "CTM/NewAPI.aspx")
                .putExtra("ContactUs", "info@mail.example")).setup().get();
    }

    /**
     * Only fills the four fields; the checks run when Submit is pressed.
     */
    private static void fill(CommSuggestionActivity s, String name, String details, String who, String mobile) {
        ((EditText) s.findViewById(R.id.txtCommName)).setText(name);
        ((EditText) s.findViewById(R.id.txtDetails)).setText(details);
        ((EditText) s.findViewById(R.id.txtFullName)).setText(who);
        ((EditText) s.findViewById(R.id.txtMobileNo)).setText(mobile);
    }

    @Test
    public void suggestionIsSentAndContactShown() {
        StandInServer server = StandInServer.startShared();
        CommSuggestionActivity s = suggestionScreen(server);
        shadowOf(s).clickMenuItem(R.id.contact);
        assertTrue(Screens.dialogText(), Screens.dialogText().contains("info@mail.example"));
        // Dismissed so that the dialog read after submitting is the server's reply, not this one.
        Screens.dialog().dismiss();

        fill(s, "Lake Samaj", "Families of the lake villages", "Kiran Shah", "+919879055555");
        s.findViewById(R.id.btnSubmit).performClick();
        // The thanks comes only after the server's reply, hence waitFor instead of a single check.
        waitFor("the server's thanks", 20, () -> Screens.dialogText().contains("Thank you"));
        assertTrue(server.suggestedCommunities().contains("Lake Samaj"));
        // The reply dialog's button finishes the suggestion screen.
        Screens.dialog().findViewById(R.id.btnActionError).performClick();
        assertTrue("the screen stayed after the suggestion", s.isFinishing());
    }

    @Test
    public void suggestionRefusesBlankFieldAndBadNumber() {
        StandInServer server = StandInServer.startShared();
        CommSuggestionActivity s = suggestionScreen(server);
        // Details of three spaces count as blank, so the form refuses them before anything is
        // sent.
        fill(s, "Hill Samaj", "   ", "Kiran Shah", "+919879055555");
        s.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Screens.dialogText(), Screens.dialogText().contains("Enter Your Community Details"));
        Screens.dialog().dismiss();
        // A mobile number with a slash fails the number check.
        fill(s, "Hill Samaj", "Hill villages", "Kiran Shah", "98790/5555");
        s.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Screens.dialogText(), Screens.dialogText().contains("Invalid Mobile Number"));
        // Lets a second of delayed main-looper work run before checking that the server recorded
        // nothing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(server.suggestedCommunities().contains("Hill Samaj"));
    }

    @Test
    public void webPageScreenWithItsMenu() throws Exception {
        StandInServer server = joinStandIn();
        // The page is loaded over the server's https address; the WebView's shadow records the
        // last URL it was asked to load.
        String url = server.httpsBaseUrl() + "Org/Index.aspx";
        AllCommunitiesActivity screen = Robolectric.buildActivity(AllCommunitiesActivity.class, new Intent(app, AllCommunitiesActivity.class)
                .putExtra("siteUrl", url).putExtra("title", "Organizations")).setup().get();
        assertEquals(url, shadowOf((WebView) screen.findViewById(R.id.browser)).getLastLoadedUrl());
        Screens.layout(screen);
        assertTrue(Screens.texts(screen.getWindow().getDecorView()).toString(), Screens.texts(screen.getWindow().getDecorView()).contains("Organizations"));
        shadowOf(screen).clickMenuItem(R.id.add);
        assertTrue(Screens.dialogText(), Screens.dialogText().contains("To add details of your organization"));
    }
}
