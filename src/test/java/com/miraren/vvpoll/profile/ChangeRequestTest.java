/*
 * Robolectric tests that drive a logged-in member's change requests end to end: the list, the
 * request form, and the server behind both. Every test opens the list first, which sets the shared
 * controller field, so the row, refresh and form helpers depend on that call. A form is reached
 * from the list, either as a new request or through a row's EDIT button. It is filled by selecting
 * spinner entries and typing into fields, and then submitted. A submission counts as done once the
 * form is finishing, after which the list is resumed and polled until the server's count of
 * requests matches. A system property switches spinners to Android's own selection timing; it is
 * set before each test and cleared after it.
 */
package com.miraren.vvpoll.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.models.Profiles;
import com.miraren.vvpoll.AppTestBase;
import com.miraren.vvpoll.R;
import com.sangcomz.fishbun.define.Define;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** E6: a member's change requests, from the drawer's "Change Request" item to the list and the request form. */
public class ChangeRequestTest extends AppTestBase {

    /**
     * The list screen's controller. It is null until openList runs, so rows, refreshList,
     * newRequest and openRow must only be called after it.
     */
    private ActivityController<ChangeRequestActivity> list;

    /**
     * The property is set before any activity is built so that every spinner in the test sees it.
     * The member joins the community before logging in, the order the base class's helpers are
     * called in.
     */
    @Before
    public void logIn() throws Exception {
        // A spinner tells its listener of a selection at its next layout, as Android does, not
        // within setSelection (Robolectric's default), which would run ahead of the code after it.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        joinStandIn();
        loginAs("ramesh@example.com", "secret1");
    }

    /** The app's way in: the inbox's drawer item "Change Request" opens the member's list. */
    private void openListFromDrawer() {
        // Building the inbox with setup() gives it a live drawer; the drawer item's action then
        // starts the list, and nextScreen returns that intent.
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        ((NavigationView) inbox.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(11, 0);
        openList(nextScreen(inbox, ChangeRequestActivity.class));
    }

    /**
     * The list counts as loaded once its progress bar is GONE. This polls for up to 20 seconds, so
     * a server that never answers fails here rather than in a later row count.
     */
    private void openList(Intent intent) {
        assertEquals(ChangeRequestActivity.class.getName(), intent.getComponent().getClassName());
        list = Robolectric.buildActivity(ChangeRequestActivity.class, intent).setup();
        waitFor("the list", 20, () -> list.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /** The list as the drawer opens it, started directly. */
    private void openList() {
        // The intent carries the logged-in profile's ProfileID, the one extra this direct start
        // supplies.
        openList(new Intent(RuntimeEnvironment.getApplication(), ChangeRequestActivity.class)
                .putExtra("ProfileID", Profiles.shared().getProfile().ProfileID));
    }

    @After
    public void spinnersAsBefore() {
        // Clearing the property keeps the real spinner timing from carrying over into other tests
        // run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The list's rows, as shown: "type|status". */
    private ArrayList<String> rows() {
        RecyclerView rv = list.get().findViewById(R.id.recyclerview_change_request);
        // measure(0, 0) passes an UNSPECIFIED spec. The layout that follows, 1000 by 10000 pixels,
        // makes the RecyclerView bind child views, and only bound children are read. Rows beyond
        // that height would therefore be missing from the result, even though the adapter counts
        // them.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 10000);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            rows.add(((TextView) rv.getChildAt(i).findViewById(R.id.text_req_type)).getText() + "|"
                    + ((TextView) rv.getChildAt(i).findViewById(R.id.textview_status)).getText());
        return rows;
    }

    /** Back on the list (it asks the server again), until it shows the given number of requests. */
    private void refreshList(int count) {
        // Pausing and resuming runs the list's onResume again. The wait is on the adapter's count,
        // not on laid-out rows, so it sees the server's reply however tall the list is.
        list.pause().resume();
        RecyclerView rv = list.get().findViewById(R.id.recyclerview_change_request);
        waitFor(count + " requests listed", 20, () -> rv.getAdapter().getItemCount() == count);
    }

    /** The texts the form's message strip (a Crouton in its anchor) shows. */
    private static String messages(Activity form) {
        // The main looper is idled first so that a message posted to it is attached before the
        // texts are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder();
        collect(form.findViewById(R.id.fl_crouton_anchor), out);
        return out.toString();
    }

    /**
     * Walks the tree depth first and appends each TextView's text on its own line. EditTexts are
     * TextViews, so their text is included too.
     */
    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    private NewChangeRequestActivity start(Intent intent) {
        assertEquals(NewChangeRequestActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NewChangeRequestActivity.class, intent).setup().get();
    }

    private NewChangeRequestActivity newRequest() {
        // getNextStartedActivity removes the intent from the shadow's queue, so each new request
        // reads the form the click just started.
        list.get().findViewById(R.id.newReqLayout).performClick();
        return start(shadowOf(list.get()).getNextStartedActivity());
    }

    /** Opens the list's row of the given type with its EDIT button and waits until the form is filled. */
    private NewChangeRequestActivity openRow(String type) {
        RecyclerView rv = list.get().findViewById(R.id.recyclerview_change_request);
        // Only a row still "Submitted" matches, and the first such row is taken. Its index also
        // addresses rv.getChildAt, which holds because rows() lays out the children in the same
        // order.
        int row = rows().indexOf(type + "|Status : Submitted");
        assertTrue(type + " is listed: " + rows(), row >= 0);
        rv.getChildAt(row).findViewById(R.id.btnSubmit).performClick();
        NewChangeRequestActivity form = start(shadowOf(list.get()).getNextStartedActivity());
        // The filled form disables its person spinner; the test takes that as the sign that the
        // request has loaded.
        waitFor("the request", 20, () -> !form.findViewById(R.id.spinnerPersonName).isEnabled());
        return form;
    }

    /** Selects the first entry that starts with the text. */
    private static void select(Spinner spinner, String text) {
        // Takes the first entry whose text starts with the given one, so "Amit" also matches a
        // longer name. After setSelection, 100 ms of looper time let the listener run at the
        // spinner's next layout. If nothing matches, the assertion lists every entry that was
        // offered.
        Adapter a = spinner.getAdapter();
        ArrayList<String> offered = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            offered.add(a.getItem(i).toString());
            if (offered.get(i).startsWith(text)) {
                spinner.setSelection(i);
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError(text + " is not offered: " + offered);
    }

    /** Chooses the type and, once the family's names arrive, the person, and waits for the server's prefill. */
    private void choose(Activity form, String type, String person) {
        // The type is chosen first, because the names only arrive afterwards. The wait is for more
        // than one entry in the person spinner, and then for the mobile field to be prefilled.
        // That prefill is then replaced with a number the form accepts.
        select(form.findViewById(R.id.spinnerReqType), type);
        Spinner persons = form.findViewById(R.id.spinnerPersonName);
        waitFor("the names", 20, () -> persons.getAdapter().getCount() > 1);
        select(persons, person);
        EditText cell = form.findViewById(R.id.txtCellPhone);
        waitFor("the prefill", 20, () -> cell.getText().length() > 0);
        assertTrue("the submitter's mobile row is shown", cell.isShown());
        cell.setText("+919820011111");
    }

    /**
     * Sets a field's text, while the overload below reads one back as a String.
     */
    private static void text(Activity form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    private static String text(Activity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /** Taps the date field and picks the date the picker offers (today). */
    private static void pickDate(Activity form, int id) {
        // The latest dialog is the date picker; its select button confirms the date it offers, and
        // the picker must then be closed.
        form.findViewById(id).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.btnSelect).performClick();
        assertFalse(picker.isShowing());
    }

    private static void submit(Activity form) {
        // The form finishing is read as the server having accepted the submission. A refused form
        // stays open, so the wait fails after 20 seconds.
        form.findViewById(R.id.btnSave).performClick();
        waitFor("the submission", 20, form::isFinishing);
    }

    @Test
    public void newRequestsOfSeveralTypesAreSubmittedAndListed() {
        openListFromDrawer();
        // The count is taken first because the server keeps requests from earlier runs or tests,
        // so only the difference is checked.
        int before = rows().size();

        NewChangeRequestActivity form = newRequest();
        choose(form, "Other information", "Amit");
        assertTrue(form.findViewById(R.id.txtOtherChanges).isShown());
        // The save is tapped directly, not through submit(), because a refused form never finishes
        // and submit() would wait out its limit.
        form.findViewById(R.id.btnSave).performClick();
        assertFalse("an empty required field is refused", form.isFinishing());
        assertTrue(messages(form), messages(form).contains("Other information can not be blank."));
        text(form, R.id.txtOtherChanges, "Amit now lives in Pune.");
        text(form, R.id.txtCellPhone, "98200/11111");
        form.findViewById(R.id.btnSave).performClick();
        assertFalse("a mobile number with a slash is refused", form.isFinishing());
        assertTrue("the refused mobile number is focused", form.findViewById(R.id.txtCellPhone).hasFocus());
        text(form, R.id.txtCellPhone, "+919820011111");
        submit(form);

        form = newRequest();
        choose(form, "Change Marriage Date", "Ramesh");
        assertTrue(form.findViewById(R.id.txtNewMrgDate).isShown());
        pickDate(form, R.id.txtNewMrgDate);
        // The picker's default is today, formatted as dd/MM/yyyy in the default locale.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(form, R.id.txtNewMrgDate));
        assertEquals(View.VISIBLE, form.findViewById(R.id.clearNewMrgDate).getVisibility());
        // The clear handler is called directly with its button, as the layout's onClick would call
        // it; this empties the date and hides the button.
        form.onClickClearDates(form.findViewById(R.id.clearNewMrgDate));
        assertEquals("", text(form, R.id.txtNewMrgDate));
        assertEquals(View.GONE, form.findViewById(R.id.clearNewMrgDate).getVisibility());
        form.findViewById(R.id.btnSave).performClick();
        assertFalse("a cleared date is refused", form.isFinishing());
        pickDate(form, R.id.txtNewMrgDate);
        submit(form);

        refreshList(before + 2);
        ArrayList<String> rows = rows();
        assertEquals(before + 2, rows.size());
        // The newer request is listed first, so the marriage date, submitted second, is at index
        // 0.
        assertEquals("Change Marriage Date|Status : Submitted", rows.get(0));
        assertEquals("Other information|Status : Submitted", rows.get(1));
    }

    @Test
    public void existingRequestIsOpenedEditedAndResubmitted() {
        openList();
        NewChangeRequestActivity form = newRequest();
        choose(form, "Hobby", "Ramesh");
        text(form, R.id.txtHobby, "Chess");
        // The expected count is taken before submitting: one more than the rows shown now.
        int count = rows().size() + 1;
        submit(form);
        refreshList(count);

        form = openRow("Hobby");
        assertTrue(form.findViewById(R.id.txtHobby).isShown());
        assertEquals("Chess", text(form, R.id.txtHobby));
        assertFalse(form.findViewById(R.id.spinnerReqType).isEnabled());
        text(form, R.id.txtHobby, "Chess, cricket");
        submit(form);

        // Reopening the same row after the resubmission shows the edited text, so the edit
        // replaced the old value rather than adding a request.
        assertEquals("Chess, cricket", text(openRow("Hobby"), R.id.txtHobby));
    }

    @Test
    public void pdfAndPhotoAreAttached() throws Exception {
        openList();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File pdf = new File(dir, "divorce.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            // A few bytes that begin with a PDF header are enough for the file to be picked and
            // attached.
            out.write("%PDF-1.4 stand-in certificate".getBytes());
        }
        int count = rows().size();
        NewChangeRequestActivity form = newRequest();
        choose(form, "Divorce", "Ramesh");
        pickDate(form, R.id.txtDivDate);
        form.findViewById(R.id.imgAddDivCertFile).performClick();
        // The picker's intent is taken from the queue and answered with the file's Uri, as a file
        // chooser would answer it.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(pdf)));
        submit(form);

        // Reopened, the saved PDF is offered as a link and the request goes again without a new file.
        refreshList(count + 1);
        form = openRow("Divorce");
        assertEquals(View.VISIBLE, form.findViewById(R.id.lblDivCertFileName).getVisibility());
        submit(form);

        // The photo: the picker (FishBun) returns its path, the review screen hands it back as chosen.
        File jpg = new File(dir, "face.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        form = newRequest();
        choose(form, "Change Profile Photo", "Ramesh");
        form.findViewById(R.id.imgPerson).performClick();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(jpg.getPath());
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Define.INTENT_PATH, picked));
        Intent crop = shadowOf(form).getNextStartedActivity();
        ImageOperationActivity review = Robolectric.buildActivity(ImageOperationActivity.class, crop).setup().get();
        // The review screen's upload handler sets its result. That result is then delivered to the
        // form against the same crop intent, as Android would pair them.
        review.onClickUploadPhoto(null);
        shadowOf(form).receiveResult(crop, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        submit(form);

        refreshList(count + 2);
        // The newest request, the photo change, heads the list.
        assertEquals("Change Profile Photo|Status : Submitted", rows().get(0));
    }
}
