/*
 * Tests the family tree screen opened from the inbox drawer. Before each test, a member logs in,
 * the drawer's family switcher is tapped and menu item 51 is triggered once it appears. The
 * ViewTreeActivity is then built from the intent the inbox started. lines() waits until the tree
 * has loaded and reads each row's name through the list adapter. openSonForm() taps the member's
 * row and walks AddFamilyActivity through basic profile, add family and add son. The tests check
 * the first rows, a son added and shown both in a new tree and in the resumed original, and a name
 * with digits refused before anything is sent.
 */
package com.miraren.kdovp.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.vvpoll.AppTestBase;
import com.miraren.vvpoll.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** E7: the member's family tree from the drawer, and a member added to it through AddFamilyActivity. */
public class FamilyTreeTest extends AppTestBase {

    /**
     * The controller is kept rather than just the activity, so a test can pause and resume the
     * original tree.
     */
    private ActivityController<ViewTreeActivity> tree;

    /** The drawer's family switcher, then its "See Family Tree" item (added once the member's family has loaded). */
    @Before
    public void openTreeFromDrawer() throws Exception {
        joinStandIn();
        loginAs("ramesh@example.com", "secret1");
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        NavigationView drawer = inbox.findViewById(R.id.navigation_view);
        View switcher = drawer.getHeaderView(0).findViewById(R.id.menu_switcher);
        waitFor("the drawer's family switcher", 20, () -> switcher.getVisibility() == View.VISIBLE);
        switcher.performClick();
        waitFor("the drawer's tree item", 20, () -> drawer.getMenu().findItem(51) != null);
        drawer.getMenu().performIdentifierAction(51, 0);
        // The intent the drawer action started is the one the tree screen is built from, so the
        // tree gets whatever extras the inbox put on it.
        tree = Robolectric.buildActivity(ViewTreeActivity.class, next(inbox, ViewTreeActivity.class)).setup();
    }

    private static Intent next(android.app.Activity from, Class<?> cls) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
        // next screen opened.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The tree's lines as shown, once loaded. */
    private static List<String> lines(ViewTreeActivity screen) {
        // The progress bar turning GONE is the sign that the tree's rows have arrived.
        waitFor("the tree", 20, () -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return shown(screen);
    }

    private static List<String> shown(ViewTreeActivity screen) {
        ListView list = screen.findViewById(R.id.listTree);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtPersonName)).getText().toString());
        return out;
    }

    /** Taps the member's own line and opens the son form of AddFamilyActivity. */
    private AddFamilyActivity openSonForm() {
        ListView list = tree.get().findViewById(R.id.listTree);
        // The row position is the index of the member's own name among the loaded lines.
        list.performItemClick(null, lines(tree.get()).indexOf("Ramesh Patel"), 0);
        AddFamilyActivity add = Robolectric.buildActivity(AddFamilyActivity.class, next(tree.get(), AddFamilyActivity.class)).setup().get();
        waitFor("the basic profile", 20, () -> add.findViewById(R.id.layoutBasicProfile).getVisibility() == View.VISIBLE);
        // The add-family button must be tapped first; only then does the son choice open the son
        // form.
        add.findViewById(R.id.btnAddFamily).performClick();
        add.findViewById(R.id.layoutAddSon).performClick();
        waitFor("the son form", 20, () -> add.findViewById(R.id.scrlSonDetails).getVisibility() == View.VISIBLE);
        return add;
    }

    @Test
    public void showsTheMembersFamily() {
        // Expected order: the member, the spouse on a line marked with "+", then two children.
        assertEquals(List.of("Ramesh Patel", "+ Sita Patel", "Amit Patel", "Nita Patel"), lines(tree.get()).subList(0, 4));
    }

    @Test
    public void aSonAddedIsStoredAndShownOnReturn() {
        AddFamilyActivity add = openSonForm();
        ((EditText) add.findViewById(R.id.txtSonName)).setText("Kunal");
        add.findViewById(R.id.btnAddSon).performClick();
        // The form finishes once the server has replied to the add.
        waitFor("the add reply", 20, add::isFinishing);
        // After adding, the form opens a new tree screen, which must already list the son.
        ViewTreeActivity added = Robolectric.buildActivity(ViewTreeActivity.class, next(add, ViewTreeActivity.class)).setup().get();
        assertTrue(lines(added).contains("Kunal Patel"));
        // The original screen shows the son only after it reloads, which pausing and resuming it
        // brings about.
        tree.pause().resume();
        waitFor("the tree asked again", 20, () -> shown(tree.get()).contains("Kunal Patel"));
    }

    @Test
    public void aNameWithDigitsIsRefusedBeforeSending() {
        AddFamilyActivity add = openSonForm();
        EditText name = add.findViewById(R.id.txtSonName);
        name.setText("Kun4l");
        add.findViewById(R.id.btnAddSon).performClick();
        // Validation runs on the tap itself: the field shows the error, the form stays open and no
        // dialog is showing.
        assertEquals("Invalid Son Name. Only A-z allowed", String.valueOf(name.getError()));
        assertFalse(add.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
