/*
 * Runs the registration flows in Robolectric: an unregistered member's login prompt, the full
 * request form with its photo, draft and submit, a refused mobile number, a pending member sent to
 * the request status, and the simple sign-up from the login screen. Screens are chained by hand:
 * next() takes the intent an activity started and asserts its target, and the test builds the next
 * activity from that intent. Forms are filled through their views with type and pick, and dialog
 * messages are checked through dialogText. Replies are awaited with waitFor, and their results are
 * read from the request id and status that VVPollApp keeps.
 */
package com.miraren.kdovp.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.vvpoll.AppTestBase;
import com.miraren.vvpoll.LoginActivity;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.VPActivity;
import com.miraren.vvpoll.VVPollApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** D1-D5: registration, from the login screen and the member's login to the request's status. */
public class RegistrationTest extends AppTestBase {

    private static Intent next(Activity from, Class<?> cls) {
        // Intents are removed as they are read, so each call checks the next screen started after
        // the previous one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The texts of the latest dialog's views, joined. */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        StringBuilder b = new StringBuilder();
        // Walks the whole window from its decor view, so titles and button texts are included
        // along with the message.
        collect(dialog.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        // Each text is followed by '|', so a dialog showing "OK" and then "Cancel" gives
        // "OK|Cancel|".
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void pick(Activity a, int id, String item) {
        Spinner s = a.findViewById(id);
        // Items are matched by their String.valueOf form, and the first match is selected.
        for (int i = 0; i < s.getAdapter().getCount(); i++)
            if (item.equals(String.valueOf(s.getAdapter().getItem(i)))) {
                s.setSelection(i);
                return;
            }
        // Reached only when no item in the adapter matched.
        throw new AssertionError(item + " is not in the list");
    }

    /** A member with no registration request logs in: the login screen shows the registration prompt (D1). */
    private NewRegInfoActivity loginUnregistered(String email, String password) throws Exception {
        loginAs(email, password);
        // The prompt is read from the application's shadow rather than from an activity's, since
        // the login is not done through a built activity.
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewRegInfoActivity.class.getName(), prompt.getComponent().getClassName());
        return Robolectric.buildActivity(NewRegInfoActivity.class, prompt).setup().get();
    }

    /** D2 from D1's Register button: the full form, once its lists have loaded, filled with a photo. */
    private ActivityController<NewRegActivity> fillNewReg(NewRegInfoActivity prompt, String first, String mobile) throws Exception {
        // On this prompt the btnActionError view is the Register button.
        prompt.findViewById(R.id.btnActionError).performClick();
        ActivityController<NewRegActivity> form = Robolectric.buildActivity(NewRegActivity.class, next(prompt, NewRegActivity.class)).setup();
        NewRegActivity a = form.get();
        // The form is filled only after the surname list holds more than two items, which the test
        // takes as the sign that its lists have loaded.
        waitFor("the surname list", 30, () -> ((Spinner) a.findViewById(R.id.spinnerLastName)).getAdapter() != null
                && ((Spinner) a.findViewById(R.id.spinnerLastName)).getAdapter().getCount() > 2);
        ((RadioButton) a.findViewById(R.id.radioMale)).setChecked(true);
        pick(a, R.id.spinnerMS, "Unmarried");
        // the photo picker, then the image editor, as the app chains them
        a.findViewById(R.id.imgPerson).performClick();
        // The click starts the photo chooser, and the result below must answer this intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 40 PNG written to the cache directory serves as the chosen photo, returned
            // to the form as a file URI.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        // Choosing a photo starts the image editor with operation "Select".
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals("Select", editor.getStringExtra("operation"));
        // The editor's reply is JSON under CTImageInfo, holding the original path and an empty
        // edited path.
        shadowOf(a).receiveResult(editor, Activity.RESULT_OK,
                new Intent().putExtra("CTImageInfo", "{\"originalPath\":\"" + photo.getPath() + "\",\"editedPath\":\"\"}"));
        type(a, R.id.txtFirstName, first);
        pick(a, R.id.spinnerLastName, "Shah");
        type(a, R.id.txtBirth, "01/01/1996");
        // The spinnerSC list is picked only when the form shows it.
        if (a.findViewById(R.id.spinnerSC).getVisibility() == View.VISIBLE) pick(a, R.id.spinnerSC, "Kadva");
        type(a, R.id.txtVillage, "Surat");
        type(a, R.id.txtMobileNo, mobile);
        type(a, R.id.txtCity, "Mumbai");
        type(a, R.id.txtArea, "Andheri");
        pick(a, R.id.spinnerEduLevel, "Graduate");
        pick(a, R.id.spinnerOccupation, "Service");
        type(a, R.id.txtFatherName, "Jayant");
        type(a, R.id.txtMotherName, "Rekha");
        type(a, R.id.txtFFName, "Mohan");
        type(a, R.id.txtFMName, "Gauri");
        type(a, R.id.txtMFName, "Nilesh");
        type(a, R.id.txtMMName, "Usha");
        pick(a, R.id.spinnerMFLastName, "Patel");
        type(a, R.id.txtMFVillage, "Vadnagar");
        return form;
    }

    @Test
    public void unregisteredMemberIsPromptedToRegister() throws Exception {
        NewRegInfoActivity prompt = loginUnregistered("meena@example.com", "secret6");
        assertEquals("Do Register to see family tree.", ((TextView) prompt.findViewById(R.id.txtMsg)).getText().toString());
        prompt.findViewById(R.id.btnActionError).performClick();
        next(prompt, NewRegActivity.class);
        // The prompt closes itself after opening the form.
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void fullFormWithPhotoIsKeptAsDraftAndSubmitted() throws Exception {
        ActivityController<NewRegActivity> form = fillNewReg(loginUnregistered("dev@example.com", "secret7"), "Dev", "+91-9876543210");
        // the form left half-way is kept as a draft and filled in again when opened later
        form.pause().stop();
        NewRegActivity again = Robolectric.buildActivity(NewRegActivity.class, form.get().getIntent()).setup().get();
        // The father's name is one of the fields typed in fillNewReg, so seeing it again shows the
        // draft was read back.
        waitFor("the stored draft", 30, () -> "Jayant".contentEquals(((EditText) again.findViewById(R.id.txtFatherName)).getText()));
        again.findViewById(R.id.btnSave).performClick();
        // A nonzero request id marks the submit reply. After it, the dialog must say the request
        // was submitted and the status must be "In Process".
        waitFor("the submit reply", 30, () -> VVPollApp.getRegReqId() != 0);
        assertTrue(dialogText(), dialogText().contains("has been submitted"));
        assertEquals("In Process", VVPollApp.getRegReqStatus());
    }

    @Test
    public void mobileNumberWithPunctuationIsRefused() throws Exception {
        // The number "98/76.54,321" has slashes, dots and a comma. The save is refused with a
        // dialog, and the request id stays 0.
        ActivityController<NewRegActivity> form = fillNewReg(loginUnregistered("meena@example.com", "secret6"), "Meena", "98/76.54,321");
        form.get().findViewById(R.id.btnSave).performClick();
        assertTrue(dialogText(), dialogText().contains("Invalid Mobile Number"));
        assertEquals(0, VVPollApp.getRegReqId());
    }

    /** D5: a screen that needs an approved member (the directory) sends a pending one to the request's status. */
    @Test
    public void pendingRequestShowsItsStatus() throws Exception {
        loginAs("amit@example.com", "secret3");
        // Opening VPActivity as a pending member starts RegRequestActivity, which is then built
        // from that intent.
        RegRequestActivity status = Robolectric.buildActivity(RegRequestActivity.class,
                next(Robolectric.buildActivity(VPActivity.class).setup().get(), RegRequestActivity.class)).setup().get();
        waitFor("the request's status", 20, () -> "In Process".contentEquals(((TextView) status.findViewById(R.id.btnStatus)).getText()));
        assertEquals("Amit Ramesh Patel", ((TextView) status.findViewById(R.id.person_name)).getText().toString());
    }

    /** D3 and D4: the login screen's Register button, the simple sign-up form, and the mail-sent screen. */
    @Test
    public void signUpFromLoginScreenShowsTheMailSentScreen() throws Exception {
        // As in the send-button test, no loginAs call comes before the login screen.
        joinStandIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnRegister).performClick();
        KCTNewRegActivity a = Robolectric.buildActivity(KCTNewRegActivity.class, next(login, KCTNewRegActivity.class)).setup().get();
        ((RadioButton) a.findViewById(R.id.radioFemale)).setChecked(true);
        pick(a, R.id.spinnerMS, "Unmarried");
        type(a, R.id.txtFirstName, "Priya");
        type(a, R.id.txtLastName, "Patel");
        type(a, R.id.txtEmailAddress, "priya@example.com");
        type(a, R.id.txtVillage, "Mehsana");
        type(a, R.id.txtMobileNo, "+91-9876500000");
        type(a, R.id.txtFatherName, "Suresh");
        type(a, R.id.txtMotherName, "Kokila");
        type(a, R.id.txtFFName, "Ambalal");
        type(a, R.id.txtFMName, "Shanta");
        ((CheckBox) a.findViewById(R.id.chkTerms)).setChecked(true);
        a.findViewById(R.id.btnSave).performClick();
        // peekNextStartedActivity leaves the intent in place, so next() below can still take and
        // check it.
        waitFor("the sign-up reply", 20, () -> shadowOf(a).peekNextStartedActivity() != null);
        RegSuccessActivity done = Robolectric.buildActivity(RegSuccessActivity.class, next(a, RegSuccessActivity.class)).setup().get();
        assertEquals("priya@example.com", ((TextView) done.findViewById(R.id.txtMessage)).getText().toString());
        // Passes when no dialog was shown or when the latest one is no longer showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // The click handler is called directly with a null view, and it must start InboxActivity.
        done.onClickGoInbox(null);
        next(done, InboxActivity.class);
    }
}
