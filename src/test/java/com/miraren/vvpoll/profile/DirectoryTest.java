/*
 * Robolectric tests of the member directory and where it leads. Building VPActivity either
 * redirects at once, when the user is logged out or unapproved, or shows the surname groups. A
 * letter and a gender chosen in a group open the member list, whose row opens a profile by
 * ProfileID. Search from the directory opens the same member list screen, and these tests check
 * that a query with no matches says so. The two static helpers, one building the directory and one
 * building the screen an intent names, carry each step forward.
 */
package com.miraren.vvpoll.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraren.kdovp.registration.RegRequestActivity;
import com.miraren.vvpoll.AppTestBase;
import com.miraren.vvpoll.LoginActivity;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.VPActivity;
import com.miraren.vvpoll.VVPollApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** E1: the directory (surname list) to the member list, and the fast search, to a member's profile. */
public class DirectoryTest extends AppTestBase {

    /** The drawer's directory item (AppUtils.startVPActivity) and what the screen opens next. */
    static Intent openDirectory() {
        // setup() runs the directory's startup. Any screen it starts there is returned, and null
        // when it starts none.
        VPActivity vp = Robolectric.buildActivity(VPActivity.class).setup().get();
        return shadowOf(vp).getNextStartedActivity();
    }

    /**
     * Fails with a clear message when no screen was started or the intent names another class, and
     * otherwise builds and resumes that screen.
     */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertNotNull("no screen was opened", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void loggedOutAndUnapprovedMembersAreSentAway() throws Exception {
        joinStandIn();
        // With no one logged in, the directory sends the user to login with a bundle naming
        // VPActivity under "RedirectedActivity".
        Intent next = openDirectory();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("VPActivity", next.getBundleExtra("RedirectedActivityBundle").getString("RedirectedActivity"));
        loginAs("amit@example.com", "secret3");
        // This member logs in but is sent to RegRequestActivity instead of the directory.
        assertEquals(RegRequestActivity.class.getName(), openDirectory().getComponent().getClassName());
    }

    @Test
    public void surnameLettersAndGenderListMembersThatOpenAProfile() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        // The language is set before the directory is built, so the first group reads "Patel" in
        // English.
        VVPollApp.getInstance().setLanguage("ENG");
        VPActivity vp = Robolectric.buildActivity(VPActivity.class).setup().get();
        ExpandableListView list = vp.findViewById(R.id.lvExp);
        waitFor("the surname list", 20, () -> list.getExpandableListAdapter() != null);
        assertEquals("Patel", list.getExpandableListAdapter().getGroup(0));
        list.expandGroup(0);
        // Passing null as convertView inflates a new row. The letter, gender and submit clicks
        // below all go to this group-0 row held in child.
        View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        // A second surname is open too, so its row is the last one bound.
        list.expandGroup(1);
        list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        child.findViewById(R.id.btnSelectFN).performClick();
        Dialog letters = ShadowDialog.getLatestDialog();
        GridView grid = letters.findViewById(R.id.gvSurname);
        // The position is that of 'R' in the alphabet string, index 17, so the grid is taken to
        // list the letters A to Z in order.
        grid.performItemClick(null, "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('R'), 0);
        ((RadioButton) child.findViewById(R.id.radioMale)).setChecked(true);
        child.findViewById(R.id.btnSubmit).performClick();

        ListMembersActivity members = open(ListMembersActivity.class, shadowOf(vp).getNextStartedActivity());
        RecyclerView rows = members.findViewById(R.id.recyclerView);
        waitFor("the members", 20, () -> rows.getAdapter() != null);
        // Patel, letter R and male together match exactly one member, whose profile ID is 1001.
        assertEquals(1, rows.getAdapter().getItemCount());
        // The item handler is called directly with position 0, the only row.
        members.onItemClick(0);
        Intent profile = shadowOf(members).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1001L, profile.getLongExtra("ProfileID", 0));
    }

    @Test
    public void fastSearchThatFindsNobodySaysNoResult() throws Exception {
        loginAs("ramesh@example.com", "secret1");
        VPActivity vp = Robolectric.buildActivity(VPActivity.class).setup().get();
        vp.findViewById(R.id.txtSearch).performClick();
        ListMembersActivity search = open(ListMembersActivity.class, shadowOf(vp).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.txtSearch)).setText("Nobodyhere");
        TextView text = search.findViewById(R.id.progressText);
        waitFor("the search reply", 20, () -> "No Result".contentEquals(text.getText()));
        assertTrue(text.getVisibility() == View.VISIBLE);
    }
}
