/*
 * Lets a logged-in user change their password. onCreate sends a user with no session to login;
 * otherwise it sets translated labels and a submit handler that checks the three fields on the
 * device before posting a ChangePassword call to the v1 API path. The progress dialog opened
 * before sending is shared state: whichever of the reply handler, the error listener or onDestroy
 * runs first dismisses it and nulls it. Replies are matched by the "Request Change Password" tag,
 * which is also the key used to cancel pending requests. The isTempPassword extra makes back
 * navigation open the inbox instead of the previous screen.
 */
package com.miraren.vvpoll;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordActivity extends AppCompatActivity implements NetworkCallback {

    private TextView oldPasswordLabel;
    private TextView newPasswordLabel;
    private TextView reNewPasswordLabel;

    EditText oldPasswordField;
    EditText newPasswordField;
    EditText reNewPasswordField;
    Button submitButton;
    Button skipButton;

    private TextView toolbarTitle;
    /**
     * Set to this in onCreate; every method that reads it runs after that assignment.
     */
    Context context;
    /**
     * Read from the "isTempPassword" extra and false when there are no extras; it is also passed
     * on when redirecting to login so the flag survives that detour.
     */
    private boolean isTempPassword = false;
    /**
     * Non-null only while a request is in flight; each place that dismisses it also nulls it, so a
     * later dismissal is skipped.
     */
    private ProgressDialog progressDialog;

    private void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so the user waits for the reply or
     * error that closes it. The tag given to sendRequest must match the one checked in
     * networkReqSuccessListener and cancelled in cancelPendingRequests.
     */
    private void sendChangePasswordRequest(String changePasswordURL, final Map<String, String> params) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(AppUtils.getTextAsCharSequence(context, "Changing Password..."));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        ServerRequest request = new ServerRequest(context, Request.Method.POST, changePasswordURL, params);
        String tag_json_obj = "Request Change Password";
        // Retry count 0 posts the change once and does not resend it after a failure.
        request.setRetryCount(0);
        request.sendRequest(tag_json_obj, Request.Priority.HIGH, 0, false);
    }

    /**
     * Parses the reply with Gson and picks a dialog from Status and Navigation, compared ignoring
     * case. Status 0 with the logoutAndLogin string or "KeepSame", and Status 1 with "Inbox", each
     * show the server Message. Any other pair only closes the progress dialog. For example,
     * {"Status":1,"Navigation":"inbox"} matches "Inbox".
     */
    private void handleChangePasswordResponse(String changePasswordResponse) {
        // Dismissed before parsing, so the dialog closes even when the reply cannot be read.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        try {
            Gson gson = new Gson();
            GetJSONResponseHelper.ChangePasswordResponse changePasswordResponseObj = gson.fromJson(changePasswordResponse, GetJSONResponseHelper.ChangePasswordResponse.class);
            if (changePasswordResponseObj.Status == 0) {
                if (changePasswordResponseObj.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(context, "Change Password",
                            changePasswordResponseObj.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 2, false);
                } else if (changePasswordResponseObj.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "Change Password",
                            changePasswordResponseObj.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if (changePasswordResponseObj.Status == 1) {
                if (changePasswordResponseObj.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "Change Password",
                            changePasswordResponseObj.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 15, false);
                }
            }
        } catch (Exception e) {
            // Any exception from parsing or reading fields is passed on with the raw reply and is
            // not rethrown.
            AppUtils.reportRequestError(context, changePasswordResponse, "ChangePasswordResponse", e);
        }
    }

    /**
     * The built-in title is hidden, so the text_view_toolbar_title view shows the translated
     * title. toolbarTitle is assigned before setToolbarTitle uses it.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbarTitle = findViewById(R.id.text_view_toolbar_title);

        setSupportActionBar(toolbar);

        // configure the action bar's display options
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setNavigationIcon(R.drawable.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so the toolbar arrow follows the same
                // temporary-password rule as the back key.
                onBackPressed();
            }
        });

        setToolbarTitle(VVPollApp.getInstance().translate("Change Password"));
    }

    /**
     * Needs the label and button fields already found; onCreate assigns them just before calling
     * this. The font is applied to the whole content root.
     */
    private void setupLabels() {
        oldPasswordLabel.setText(VVPollApp.getInstance().translate("Old Password"));
        newPasswordLabel.setText(VVPollApp.getInstance().translate("New Password"));
        reNewPasswordLabel.setText(VVPollApp.getInstance().translate("ReType New Password"));

        submitButton.setText(VVPollApp.getInstance().translate("Submit"));
        skipButton.setText(VVPollApp.getInstance().translate("Skip"));
        AppUtils.applyNativeFace(context, (View) findViewById(android.R.id.content));
    }

    /**
     * Exceptions are logged and not rethrown, so onStop and onDestroy carry on after a failed
     * cancel.
     */
    public void cancelPendingRequests() {
        try {
            VVPollApp.getInstance().cancelRequests((Object) "Request Change Password");
        } catch (Exception e) {
            AppUtils.logError(context, "ChangePasswordActivity cancelPendingRequests error:", e);
        }
    }


    /**
     * requestName is not checked, so every error reaches these dialogs. The dialog is dismissed
     * first so it does not stay over the error message.
     */
    @Override
    public void networkReqErrorListener(String requestName, int errorCode) {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Error code 1 gets the no-internet dialog with a "Connect" button; any other code gets
        // the generic error text.
        if (errorCode == 1) {
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet),
                    context.getResources().getString(R.string.check_internet),
                    context.getResources().getString(R.string.ok),
                    "Connect",
                    11, false);
        } else {
            AppUtils.showActionDialog(context, "Error",
                    context.getResources().getString(R.string.err_msg),
                    context.getResources().getString(R.string.ok),
                    context.getResources().getString(R.string.Cancel),
                    11, false);
        }
    }

    @Override
    public void networkReqSuccessListener(String url, String requestName, String response) {
        // Only the change-password reply is handled here; the tag is matched against requestName,
        // not url, and must equal the tag used in sendChangePasswordRequest and
        // cancelPendingRequests.
        if ("Request Change Password".equals(requestName)) {
            handleChangePasswordResponse(response);
        }
    }

    @Override
    public void onBackPressed() {
        // The inbox is started instead of calling super.onBackPressed, so the default back
        // behaviour does not run for a temporary password.
        if (isTempPassword) {
            AppUtils.startInboxActivity(context, 2);
        } else {
            super.onBackPressed();
            AppUtils.overrideTransition(context, 1);
        }
    }

    /**
     * Calls onBackPressed so this entry point follows the same rule.
     */
    public void onClickBack(View v) {
        onBackPressed();
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        context = this;
        // getExtras can be null when the activity starts with no extras, which leaves
        // isTempPassword false.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isTempPassword = bundle.getBoolean("isTempPassword");
        }

        // Runs before any view lookup and returns early, so after finish the view fields stay
        // null. onDestroy still works then because progressDialog is null and cancelling an unused
        // tag is harmless.
        if (!VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            Bundle params = new Bundle();
            params.putString("RedirectedActivity", ChangePasswordActivity.class.getSimpleName());
            params.putBoolean("isTempPassword", isTempPassword);
            AppUtils.startLoginActivity(context, 1, params);
            finish();
            return;
        }

        setupToolbar();
        oldPasswordLabel = findViewById(R.id.lblOldPassword);
        newPasswordLabel = findViewById(R.id.lblNewPassword);
        reNewPasswordLabel = findViewById(R.id.lblReNewPassword);

        oldPasswordField = findViewById(R.id.txtOldPassword);
        newPasswordField = findViewById(R.id.txtNewPassword);
        reNewPasswordField = findViewById(R.id.txtReNewPassword);
        submitButton = findViewById(R.id.btnSubmit);
        skipButton = findViewById(R.id.btnCancel);
        setupLabels();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are trimmed, so whitespace-only input counts as empty and the trimmed
                // text is what gets sent. For example, old "abc " and new "abc" count as equal.
                String oldPasswordString = oldPasswordField.getText().toString().trim();
                String newPasswordString = newPasswordField.getText().toString().trim();
                String reNewPasswordString = reNewPasswordField.getText().toString().trim();

                // The checks run in order: all three fields filled, new differs from old, then new
                // matches the retyped value. Only when all three pass is a request sent.
                if (oldPasswordString.length() > 0 && newPasswordString.length() > 0 && reNewPasswordString.length() > 0) {
                    if (oldPasswordString.equals(newPasswordString)) {
                        AppUtils.showActionDialog(context, "Password Error",
                                "New Password should different from old Password.",
                                context.getResources().getString(R.string.ok),
                                context.getResources().getString(R.string.Cancel), 11, false);
                    } else {
                        if (newPasswordString.equals(reNewPasswordString)) {
                            String initURL = ConfigManager.shared().getV1ApiUrlPath();
                            Map<String, String> params = new HashMap<>();
                            params.put("Function", "ChangePassword");
                            // String.valueOf on a String returns the same text.
                            params.put("CurrentPassword", String.valueOf(oldPasswordString));
                            params.put("NewPassword", String.valueOf(newPasswordString));
                            sendChangePasswordRequest(initURL, params);
                        } else {
                            AppUtils.showActionDialog(context, "Password Error",
                                    "New Password and ReNew Password should be same.",
                                    context.getResources().getString(R.string.ok),
                                    context.getResources().getString(R.string.Cancel), 11, false);
                        }
                    }
                } else {
                    AppUtils.showActionDialog(context, "Password Error",
                            "Please enter Old Password,New Password and ReType NewPassword.",
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 11, false);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog is not left attached to the window of a destroyed activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Cancels after the dialog is gone, so a cancelled request leaves no dialog waiting for a
        // reply.
        cancelPendingRequests();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending requests are cancelled on stop only when the screen is finishing. Otherwise the
        // reply still arrives and closes the progress dialog; onDestroy cancels any that remain.
        if (isFinishing()) cancelPendingRequests();
    }

}
