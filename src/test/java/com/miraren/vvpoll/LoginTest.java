/*
 * Exercises LoginActivity against the StandInServer. One test reaches it from the SettingsActivity
 * drawer header, logs in, and checks the session, profile, registration status and redirect to
 * ViewProfileActivity. Another checks that a pending member's status shows in settings. The third
 * walks the form's validation croutons and then a server refusal shown in a dialog. The static
 * helpers crouton and dialogText read what the screen shows and are reused by PasswordTest.
 */
package com.miraren.vvpoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.miraren.kdovp.models.Profiles;
import com.miraren.vvpoll.profile.ViewProfileActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** C1: the login screen, reached from the app, its checks, the session it stores and where it leads. */
public class LoginTest extends AppTestBase {

    /** The texts of the croutons shown in the screen's anchor. */
    static String crouton(Activity activity) {
        // Returns "" when the anchor holds no text views; two croutons yield "first|second|", so
        // callers match with contains rather than equals.
        StringBuilder out = new StringBuilder();
        collect(activity.findViewById(R.id.fl_crouton_anchor), out);
        return out.toString();
    }

    /**
     * Depth-first walk: each TextView's text is appended, then a ViewGroup's children are visited
     * in child order.
     */
    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Throws if the dialog has no txtMsg view, which is why the waits below check for that view
     * before calling this.
     */
    static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.txtMsg)).getText().toString();
    }

    @Test
    public void loginFromTheDrawerHeaderOpensTheProfileThatAskedForIt() throws Exception {
        // The English texts asserted in this test rely on the ENG language set just below.
        joinStandIn();
        AppUtils.setVpLanguage("ENG");
        // A logged-out member taps the drawer header: the login screen is asked to open the own profile.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The username view in settings is the drawer header that a logged-out member taps.
        settings.findViewById(R.id.username).performClick();
        Intent toLogin = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText("ramesh@example.com");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();
        // A device the server does not know is registered (reply ReRegister) and the login is sent again.
        waitFor("the redirect after login", 20, () -> shadowOf(login).peekNextStartedActivity() != null);

        // Logging in must leave a session, a profile with a server id and the Approved status, all
        // read back from app state.
        assertTrue(VVPollApp.getInstance().getSessionManager().isLoggedIn());
        assertTrue(Profiles.shared().getProfile().ServerID != 0);
        assertEquals("Approved", VVPollApp.getRegReqStatus());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), next.getComponent().getClassName());
        // 1001 is the id of the profile that was asked for, passed along as the ProfileID extra.
        assertEquals(1001L, next.getLongExtra("ProfileID", 0));
        // The login screen finishes itself once it has redirected.
        assertTrue(login.isFinishing());
        // Fails if any dialog shown during the test, such as the progress dialog, is still up.
        assertFalse("the progress dialog stayed up", ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
    }

    @Test
    public void aPendingMemberIsShownAsPending() throws Exception {
        loginAs("amit@example.com", "secret3");
        assertEquals(1003, Profiles.shared().getProfile().ProfileID);
        assertEquals("In Process", VVPollApp.getRegReqStatus());
        // A pending member also gets the id of the registration request, 502 for this account.
        assertEquals(502, VVPollApp.getRegReqId());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // For a pending member, settings shows the request status in place of a name.
        assertEquals("In Process", ((TextView) settings.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void theFormRefusesMistakesAndTheServerAWrongPassword() throws Exception {
        joinStandIn();
        AppUtils.setVpLanguage("ENG");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.txtEmail), password = login.findViewById(R.id.txtPassword);

        // The empty form comes first; each crouton is cancelled after it is matched, so the anchor
        // holds only the next message.
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("the empty e-mail message", 5, () -> crouton(login).contains("Please enter Login Email ID"));
        Crouton.cancelAllCroutons();
        email.setText("ramesh@example");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("the malformed e-mail message", 5, () -> crouton(login).contains("Invalid Login Email ID"));
        Crouton.cancelAllCroutons();
        email.setText("ramesh@example.com");
        // A password of spaces only counts as blank, so it gets the same message as an empty one.
        password.setText("   ");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("the blank password message", 5, () -> crouton(login).contains("Please enter Password"));
        Crouton.cancelAllCroutons();
        // None of the three mistakes may have shown a dialog, which is taken to mean no request
        // went out.
        assertNullDialog();

        password.setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // A server refusal comes as a message dialog, not a crouton, so the wait checks for its
        // txtMsg view.
        waitFor("the server's refusal", 20, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtMsg) != null);
        assertEquals("E-mail or password is wrong.", dialogText(ShadowDialog.getLatestDialog()));
        assertFalse(VVPollApp.getInstance().getSessionManager().isLoggedIn());
    }

    private static void assertNullDialog() {
        // getLatestDialog is null only if no dialog at all was shown so far in this test.
        assertEquals("a request was sent for a form with a mistake", null, ShadowDialog.getLatestDialog());
    }
}
