/*
 * Drives the two password screens reached from LoginActivity against the StandInServer. The
 * forgot-password test fills the e-mail and sets a birth date by turning the DatePickerHelper's
 * wheel views. It then submits and checks that the server holds a temporary password for that
 * address. The change-password test logs in with a temporary password and is sent to
 * ChangePasswordActivity. It changes the password across a pause and resume of the screen, and
 * checks that the server cleared the temporary one. Both read the server's reply through
 * waitForMessageDialog.
 */
package com.miraren.vvpoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.miraren.kdovp.inbox.InboxActivity;
import com.wheel.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import java.util.ArrayList;
import java.util.List;

/** C2 forgot password (with the date picker) and C3 change password, both reached from the login screen. */
public class PasswordTest extends AppTestBase {

    /**
     * Collects wheels depth-first in view order and does not look inside a WheelView; the index
     * order here is what the test below relies on.
     */
    private static void wheels(View view, List<WheelView> out) {
        if (view instanceof WheelView) out.add((WheelView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) wheels(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * A latest dialog that is already dismissed or has no txtMsg view is not accepted, so the wait
     * ends only on a message dialog that is showing.
     */
    private static Dialog waitForMessageDialog() {
        waitFor("the server's answer", 20, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.txtMsg) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void forgotPasswordSendsATemporaryPassword() throws Exception {
        StandInServer server = joinStandIn();
        AppUtils.setVpLanguage("ENG");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txtForgotPwd).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();

        ((EditText) forgot.findViewById(R.id.txtEmailID)).setText("hema@example.com");
        forgot.findViewById(R.id.txtBirthDate).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof DatePickerHelper);
        List<WheelView> w = new ArrayList<>();
        wheels(picker.getWindow().getDecorView(), w);
        // The year wheel counts from 1800, so index 1990 - 1800 = 190 picks 1990.
        w.get(2).setCurrentItem(1990 - 1800);   // day, month, year wheels; years from 1800
        // Month indexes count from zero, so 10 shows as 11 (November) in the field.
        w.get(1).setCurrentItem(10);
        // Day index 19 shows as day 20, giving "20/11/1990" below.
        w.get(0).setCurrentItem(19);
        picker.findViewById(R.id.btnSelect).performClick();
        // Pressing select must both close the picker and write the date in day/month/year order.
        assertFalse(picker.isShowing());
        assertEquals("20/11/1990", ((EditText) forgot.findViewById(R.id.txtBirthDate)).getText().toString());

        forgot.findViewById(R.id.btnReset).performClick();
        Dialog answer = waitForMessageDialog();
        assertEquals("A temporary password has been sent to hema@example.com.", LoginTest.dialogText(answer));
        // The server must now hold a non-empty temporary password for that address.
        assertFalse(server.tempPassword("hema@example.com").isEmpty());
        // btnActionError is the message dialog's only button; pressing it here finishes the
        // screen.
        answer.findViewById(R.id.btnActionError).performClick();
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void aTemporaryPasswordMustBeChangedAfterLogin() throws Exception {
        StandInServer server = joinStandIn();
        AppUtils.setVpLanguage("ENG");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText("jay@example.com");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("T654321");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("the screen after login", 20, () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        // The isTempPassword extra tells the change screen the old password was temporary; it also
        // decides where back leads.
        assertTrue(next.getBooleanExtra("isTempPassword", false));

        ActivityController<ChangePasswordActivity> screen = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup();
        ChangePasswordActivity change = screen.get();
        ((EditText) change.findViewById(R.id.txtOldPassword)).setText("T654321");
        ((EditText) change.findViewById(R.id.txtNewPassword)).setText("newpass92");
        ((EditText) change.findViewById(R.id.txtReNewPassword)).setText("newpass92");
        change.findViewById(R.id.btnSubmit).performClick();
        // The user switches away while the change is pending and comes back: the reply still closes the progress.
        screen.pause().stop().restart().start().resume();
        assertEquals("Password changed.", LoginTest.dialogText(waitForMessageDialog()));
        // An empty string from the server means no temporary password is left for the account.
        assertEquals("", server.tempPassword("jay@example.com"));
        // With a temporary password, back leads to the inbox.
        change.onBackPressed();
        assertEquals(InboxActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
    }
}
