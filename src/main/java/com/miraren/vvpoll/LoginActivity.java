/*
 * Signs a user in with email and password and then routes them to the next screen. If a session
 * already exists, onCreate goes straight to the inbox; otherwise it binds translated labels. The
 * login button validates the form, fills the shared params map and posts it. The server's reply
 * returns through networkReqSuccessListener, which dispatches by request tag to parseLoginResult.
 * A "ReRegister" answer registers the device first; that reply stores a new ServerID and resubmits
 * the login. A successful login saves the session and profile, then opens change-password, the
 * pending-registration screen, or the screen named in the "RedirectedActivityBundle" extra, while
 * one progress dialog stays up across the whole request chain.
 */
package com.miraren.vvpoll;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.miraren.nativeface.FontHelper;
import com.miraren.kdovp.imgpicker.ModifiedMessageActivity;
import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.models.ServerRequestCallback;
import com.miraren.kdovp.network.MessageLoader;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.vvpoll.profile.ChangeRequestActivity;
import com.miraren.vvpoll.profile.EditProfileActivity;
import com.miraren.vvpoll.profile.NewChangeRequestActivity;
import com.miraren.vvpoll.profile.ViewImageActivity;
import com.miraren.vvpoll.profile.ViewProfileActivity;
import com.miraren.vvpoll.profile.ViewRelationActivity;
import com.miraren.kdovp.registration.NewRegActivity;
import com.miraren.kdovp.registration.RegRequestActivity;
import com.miraren.kdovp.tree.AddFamilyActivity;
import com.miraren.kdovp.tree.ViewTreeActivity;
import com.google.gson.Gson;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Implements NetworkCallback so tagged ServerRequest replies arrive in networkReqSuccessListener
 * and failures in networkReqErrorListener, both defined at the end of the class.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, NetworkCallback {
    Context context;

    /**
     * Local profile record whose ServerID is sent with every login. It stays null when onCreate
     * exits early for a logged-in user, so handleLoginResponse and parseRegisterResult re-read it
     * from Profiles before use.
     */
    Profiles profile;

    EditText txtEmail;
    EditText txtPassword;
    Button btnLogin;
    Button btnRegister;

    Toolbar toolbar;
    TextView txtToolbarTitle;

    /**
     * At most one dialog is kept: showProgress reuses a showing one, and dismissProgress sets this
     * back to null so the next request builds a fresh dialog.
     */
    private ProgressDialog pd;
    String lastError = "";

    String lastMessage = "";

    TextView txtForgotPassword;

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Requests are cancelled by tag before the activity goes away, so no login reply is parsed
        // against this finished screen; pending croutons are cleared afterwards.
        cancelPendingRequests();
        super.onDestroy();
        Crouton.cancelAllCroutons();
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    /**
     * Cancel behaves exactly like back, which finishes this screen.
     */
    public void onClickCancel(View view) {
        onClickBack(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = this;
        setupToolbar();

        // An existing session skips the form entirely; the return also means no view fields or
        // profile are bound in this case.
        if (VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            AppUtils.startInboxActivity(context, 1);
            return;
        }

        profile = Profiles.shared().getProfile();

        txtEmail = findViewById(R.id.txtEmail);
        txtEmail.setHint(VVPollApp.getInstance().translate("Login Email ID"));
        txtPassword = findViewById(R.id.txtPassword);
        txtPassword.setHint(
                VVPollApp.getInstance().translate(getString(R.string.password)));
        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);

        txtForgotPassword = findViewById(R.id.txtForgotPwd);
        txtForgotPassword.setClickable(true);
        txtForgotPassword.setOnClickListener(this);

        btnRegister = findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(this);
        bindLabels();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen loses the foreground, using whichever view
        // currently holds focus.
        hideKeyboard();
    }

    /**
     * Copies the owner's ID, name and image URL into the local profile and blanks Village and
     * RelativeProfileIDs, then persists it with both InsertProfile and UpdateBasicProfile. Next it
     * fires the targeting-info request, closes the progress dialog and picks the next screen.
     */
    private void handleLoginResponse(GetJSONResponseHelper.LoginResponse loginResponse) {

        if (profile == null) {
            profile = Profiles.shared().getProfile();
        }

        profile.ProfileID = loginResponse.OwnProfileID;
        profile.Name = loginResponse.Name;
        profile.Village = "";
        profile.RelativeProfileIDs = "";
        profile.ImageURL = loginResponse.ImageURL;
        Profiles.shared().InsertProfile(profile);
        Profiles.shared().UpdateBasicProfile(profile);

        fetchTargetingInfo();
        dismissProgress();
        // Checks run in this order: a temporary password always wins, so a user with
        // IsTempPassword true reaches change-password even when the registration is pending.
        // Otherwise status "Pending" with RegRequestID 0 goes to the pending screen, and
        // everything else goes to redirectAfterLogin.
        if (loginResponse.IsTempPassword) {
            AppUtils.startChangePasswordActivity(context, true, 1);
            finish();
        } else if (!loginResponse.RegRequestStatus.equals("Approved")
                && loginResponse.RegRequestID == 0L) {
            showPendingApproval();
        } else {
            redirectAfterLogin(profile);
        }
    }

    /**
     * Picks the destination by comparing the bundle's "RedirectedActivity" string with activity
     * simple names; with no bundle the user lands in the inbox. Most matches finish this screen,
     * but both inbox branches and the final fallback return without finishing it.
     */
    private void redirectAfterLogin(Profiles profile) {
        Bundle intentIn = getIntent().getBundleExtra("RedirectedActivityBundle");
        if (intentIn != null) {
            if (ChangePasswordActivity.class.getSimpleName().equals(
                    intentIn.getString("RedirectedActivity"))) {
                AppUtils.startChangePasswordActivity(context,
                        intentIn.getBoolean("isTempPassword"), 1);
                finish();
                return;
            }

            // Rebuilds the community URL from the original siteUrl's query. For title "Business"
            // and siteUrl "…?LoginToken=old&x=1", the result is businessUrl + "?" + a query
            // carrying the current token and x=1. For any other title the base stays empty and
            // only the "?query" part is passed on.
            if (AllCommunitiesActivity.class.getSimpleName().equals(
                    intentIn.getString("RedirectedActivity"))) {
                String url = "";

                Uri uri = Uri.parse(intentIn.getString("siteUrl"));
                Map<String, String> queryParams = AppUtils.parseQueryParams(uri);

                // The token is swapped in only when the original URL already had a LoginToken key;
                // no token is added otherwise.
                if (queryParams.get("LoginToken") != null) {
                    queryParams.put("LoginToken",
                            VVPollApp.getInstance().getSessionManager().getToken());
                }
                if ("Age Wise List".equals(intentIn.getString("title"))) {
                    url = ServerUrls.matrimonyUrl;
                } else if ("Business".equals(intentIn.getString("title"))) {
                    url = ServerUrls.businessUrl;
                } else if ("Organizations".equals(intentIn.getString("title"))) {
                    url = ServerUrls.orgIndexUrl;
                }
                url += "?" + AppUtils.buildQueryString(queryParams);

                AppUtils.startAllCommunitiesActivity(context, url,
                        intentIn.getString("title"), 1);
                finish();
                return;
            }

            if (InboxActivity.class.getSimpleName().equals(
                    intentIn.getString("RedirectedActivity"))) {
                AppUtils.startInboxActivity(context, 1);
                return;
            }

            if (VPActivity.class.getSimpleName().equals(
                    intentIn.getString("RedirectedActivity"))) {
                AppUtils.startVPActivity(context, 1);
                finish();
                return;
            } else if (ViewProfileActivity.class.getSimpleName().equals(
                    intentIn.getString("RedirectedActivity"))) {
                // Bundle.getLong returns 0 for a missing key, so an absent or zero ProfileID falls
                // back to the signed-in user's own ProfileID. The other profile branches below use
                // the same rule.
                AppUtils.startViewProfileActivity(context,
                        (intentIn.getLong("ProfileID") == 0) ? profile.ProfileID
                                : intentIn.getLong("ProfileID"), 1, intentIn.getBoolean("setFlags"));
                finish();
                return;
            } else if (EditProfileActivity.class.getSimpleName().equals(
                    intentIn.getString("RedirectedActivity"))) {
                AppUtils.startEditProfileActivity(context,
                        (intentIn.getLong("ProfileID") == 0) ? profile.ProfileID
                                : intentIn.getLong("ProfileID"),
                        intentIn.getString("person_name"),
                        intentIn.getString("ImageURL"), 1);
                finish();
                return;
            } else if (ViewImageActivity.class.getSimpleName().equals(
                    intentIn.getString("RedirectedActivity"))) {
                AppUtils.startViewImageActivity(context,
                        (intentIn.getLong("ProfileID") == 0) ? profile.ProfileID
                                : intentIn.getLong("ProfileID"),
                        intentIn.getString("imgType"), intentIn.getString("imgUrl"));
            } else if (ViewRelationActivity.class.getSimpleName().equals(
                    intentIn.getString("RedirectedActivity"))) {
                AppUtils.startViewRelationActivity(context,
                        (intentIn.getLong("FromProfileID") == 0) ? profile.ProfileID
                                : intentIn.getLong("FromProfileID"),
                        intentIn.getLong("ToProfileID"), intentIn.getString("ToName"),
                        intentIn.getInt("TotalPaths"));
            } else if (NewRegActivity.class.getSimpleName().equals(
                    intentIn.getString("RedirectedActivity"))) {
                AppUtils.startNewRegActivity(context, 1);
            } else if (RegRequestActivity.class.getSimpleName().equals(
                    intentIn.getString("RedirectedActivity"))) {
                AppUtils.startRegRequestActivity(context, 1);
            } else if (AddFamilyActivity.class.getSimpleName().equals(
                    intentIn.getString("RedirectedActivity"))) {
                // AddFamilyActivity is started directly with the bundle values, and ProfileID is
                // passed through without the own-profile fallback.
                Intent intent = new Intent(context, AddFamilyActivity.class);
                intent.putExtra("ProfileID", intentIn.getLong("ProfileID"));
                intent.putExtra("SpouseProfileID", intentIn.getLong("SpouseProfileID"));
                intent.putExtra("mapAddOptionsJSON", intentIn.getString("mapAddOptionsJSON"));
                intent.putExtra("showAddOptions", intentIn.getBoolean("showAddOptions"));
                context.startActivity(intent);
            } else if (ViewTreeActivity.class.getSimpleName().equals(
                    intentIn.getString("RedirectedActivity"))) {
                AppUtils.startViewTreeActivity(context,
                        intentIn.getLong("ProfileID") == 0L ? profile.ProfileID
                                : intentIn.getLong("ProfileID"),
                        intentIn.getLong("SpouseProfileID"), 1);
            } else if (ModifiedMessageActivity.class.getSimpleName().equals(
                    intentIn.getString("RedirectedActivity"))) {
                AppUtils.startModifiedMessageActivity(context, 1);
            } else if (ChangeRequestActivity.class.getSimpleName().equals(
                    intentIn.getString("RedirectedActivity"))) {
                AppUtils.startChangeRequestActivity(context,
                        (intentIn.getLong("ProfileID") == 0) ? profile.ProfileID
                                : intentIn.getLong("ProfileID"), 1);
            } else if (NewChangeRequestActivity.class.getSimpleName().equals(
                    intentIn.getString("RedirectedActivity"))) {
                AppUtils.startNewChangeRequestActivity(context,
                        intentIn.getLong("RequestID"), 1);
            } else {
                AppUtils.startInboxActivity(context, 1);
                return;
            }
            // Shared exit for the branches above that did not return early: it finishes the login
            // screen once the target screen is started.
            finish();
            return;
        }
        AppUtils.startInboxActivity(context, 1);
    }

    /**
     * Applies the current language's font to the translated text and shows it as an alert crouton
     * inside the fl_crouton_anchor container.
     */
    private void showMessage(CharSequence message) {
        FontHelper customViewOptions =
                FontHelper.getInstance(context);
        customViewOptions.setFont(VVPollApp.getInstance().getLanguage(),
                VVPollApp.getInstance().getFontForLanguage());
        Crouton.makeText(this,
                customViewOptions.formatText(VVPollApp.getInstance().translate(message.toString()), " "),
                Style.ALERT, R.id.fl_crouton_anchor).show();
    }

    /**
     * Always returns false, so validateForm can return its result directly as a failed check after
     * focusing the field and showing the message.
     */
    private boolean focusWithError(View view, CharSequence message) {
        view.requestFocus();
        showMessage(message);
        if (view.isFocusable()) {
            showKeyboard();
        }
        return false;
    }

    /**
     * Input made only of spaces counts as blank because the text is trimmed first.
     */
    private boolean isBlank(EditText eText) {
        String text = eText.getText().toString().trim();
        return text.length() == 0;
    }

    private boolean isMalformed(EditText eText, Pattern pattern) {
        if (!isBlank(eText)) {
            String text = eText.getText().toString().trim();

            if (!pattern.matcher(text).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing while the activity is finishing, and does not replace a dialog that is already
     * showing, so the message of the first call stays visible. The dialog cannot be cancelled by
     * back or an outside touch, so it closes only through dismissProgress.
     */
    private void showProgress(String message) {
        if (!isFinishing()) {
            if (pd == null || !pd.isShowing()) {
                pd = new ProgressDialog(context);
                pd.setMessage(AppUtils.getTextAsCharSequence(context, message));
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }
        }
    }

    /**
     * Status 0 answers branch on Navigation, and status 1 answers carry the registration state and
     * the success flag. Any exception, including one from null fields in the parsed object, closes
     * the dialog and reports the raw response.
     */
    private void parseLoginResult(String response) {
        try {
            GetJSONResponseHelper.LoginResponse loginResponse =
                    new Gson().fromJson(response, GetJSONResponseHelper.LoginResponse.class);
            if (loginResponse.Status == 0) {
                if (loginResponse.Navigation.equalsIgnoreCase("Inbox")) {
                    dismissProgress();
                    AppUtils.showActionDialog(context, "Login", loginResponse.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel),
                            15, false);
                } else if (loginResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    dismissProgress();
                    AppUtils.showActionDialog(context, "Login", loginResponse.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel),
                            11, false);
                } else if (loginResponse.Navigation.equalsIgnoreCase("ReRegister")) {

                    // The progress dialog is left up on purpose because registerDevice and the
                    // login it triggers reuse it.
                    registerDevice(ConfigManager.shared().getV1ApiUrlPath());
                }
            } else if (loginResponse.Status == 1) {

                // The registration request ID and status are stored app-wide on every status-1
                // reply, even when the login itself failed.
                VVPollApp.setRegReqId(loginResponse.RegRequestID);
                VVPollApp.setRegReqStatus(loginResponse.RegRequestStatus);

                if (loginResponse.IsSuccess) {
                    // The session token is stored before handleLoginResponse so that any screen it
                    // opens already sees a logged-in user.
                    VVPollApp.getInstance().getSessionManager().createLoginSession(
                            loginResponse.AuthenticationToken, 1);
                    handleLoginResponse(loginResponse);
                } else {
                    dismissProgress();
                    AppUtils.showActionDialog(context, "Login failed", loginResponse.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel),
                            11, false);
                }
            }
        } catch (Exception ex) {
            try {
                dismissProgress();
                AppUtils.reportRequestError(context, response, "LoginResponse", ex);
            } catch (Exception exp) {
            }
        }
    }

    private void parseRegisterResult(String response) {
        try {
            GetJSONResponseHelper.RegisterResponse registerResponse = new Gson().fromJson(
                    response, GetJSONResponseHelper.RegisterResponse.class);

            // A status of 1 keeps the progress dialog up: it stores the new ServerID and sends the
            // login again with it.
            if (registerResponse.Status == 0) {
                dismissProgress();
                AppUtils.showActionDialog(context, "Login", registerResponse.Message,
                        context.getResources().getString(R.string.ok),
                        context.getResources().getString(R.string.Cancel),
                        11, false);

            } else if (registerResponse.Status == 1) {
                AppUtils.syncFcmRegistrationId();

                if (profile == null) {
                    profile = Profiles.shared().getProfile();
                }
                // The new ServerID must be persisted before submitLogin, because submitLogin reads
                // profile.ServerID into the request parameters.
                profile.ServerID = Long.valueOf(registerResponse.ServerID);
                Profiles.shared().InsertProfile(profile);
                submitLogin();
            }
        } catch (Exception ex) {
            try {
                dismissProgress();
                AppUtils.reportRequestError(context, response, "RegisterResponse", ex);
            } catch (Exception exp) {
            }
        }
    }

    /**
     * The built-in title is hidden and a translated title is written into the custom toolbar
     * TextView; the navigation icon calls the same back handling as the device button.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        txtToolbarTitle = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        txtToolbarTitle.setText(VVPollApp.getInstance().translate("Login"));
    }

    /**
     * Sets translated texts first, then applies the language font to the whole content view so the
     * new labels are covered.
     */
    private void bindLabels() {
        txtForgotPassword.setText(
                VVPollApp.getInstance().translate("Forgot Password") + "?");
        btnLogin.setText(
                VVPollApp.getInstance().translate("Login"));
        btnRegister.setText(
                VVPollApp.getInstance().translate("Register"));
        AppUtils.applyNativeFace(context,
                findViewById(android.R.id.content));
    }

    /**
     * Both keyboard helpers act only when an input manager and a focused view exist; otherwise
     * they do nothing.
     */
    private void showKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (imm != null && view != null)
            imm.showSoftInput(view, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (imm != null && view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {

        // Only the three views given this listener in onCreate reach here; any other ID is
        // ignored.
        switch (v.getId()) {
            case R.id.btnLogin:
                submitLogin();
                break;
            case R.id.btnRegister:
                openRegistration();
                break;

            case R.id.txtForgotPwd:
                openForgotPassword();
                break;
        }
    }

    private void openForgotPassword() {
        AppUtils.startForgotPasswordActivity(context, "", 1);
    }

    /**
     * Stops at the first failure in this order: blank email, malformed email, blank password. For
     * example, an email of "abc" shows "Invalid Login Email ID" and the password is not checked.
     * The password gets no format check.
     */
    private boolean validateForm() {
        if (isBlank(txtEmail))
            return focusWithError(txtEmail,
                    "Please enter Login Email ID");
        if (isMalformed(txtEmail, Patterns.EMAIL_ADDRESS))
            return focusWithError(txtEmail,
                    "Invalid Login Email ID");
        if (isBlank(txtPassword))
            return focusWithError(txtPassword,
                    "Please enter Password");

        return true;
    }

    /**
     * Rebuilt by each submitLogin call and read by sendLoginRequest, so submitLogin must run
     * before a login is sent.
     */
    private Map<String, String> params = null;

    private void submitLogin() {
        if (!validateForm()) return;

        params = new HashMap<>();

        params.put("Function", "Login");
        params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
        params.put("Lang", VVPollApp.getInstance().getLanguage());
        params.put("EmailID", String.valueOf(txtEmail.getText().toString().trim()));
        params.put("Password", String.valueOf(txtPassword.getText().toString().trim()));
        // Sends the device's ServerID held on the profile; after a "ReRegister" reply this is the
        // value just stored by parseRegisterResult.
        params.put("ServerID", String.valueOf(profile.ServerID));

        sendLoginRequest(ConfigManager.shared().getV1ApiUrlPath());
    }

    private void dismissProgress() {
        // Touching the dialog after the activity is destroyed is skipped. Setting pd to null after
        // dismissing lets showProgress build a new dialog next time.
        if (UiHelper.isActivityDestroyed(context)) return;
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
            pd = null;
        }
    }

    private void fetchTargetingInfo() {

        Map<String, String> targetingInfoParams = new HashMap<String, String>();

        targetingInfoParams.put("f", "GetAdvtTargetingInfo");

        // Skipped entirely when native mode is stopped. The Volley cache entry for this request's
        // URL is removed first, so the request is not answered from a cached reply.
        if (!VVPollApp.isStopNative()) {
            ServerRequest sRequest = new ServerRequest(context,
                    ConfigManager.shared().getV1ApiUrlPath(),
                    targetingInfoParams);

            RequestManager.getInstance().getRequestQueue().getCache().remove(sRequest.getUrl());

            sRequest.sendRequest("Request AdvtTargetingInfo", Request.Priority.IMMEDIATE,
                    1440, true);
        }
    }

    private void showPendingApproval() {
        AppUtils.startNewRegInfoActivity(context, 1);
        finish();
    }

    /**
     * Posts the params built by submitLogin with no retries, so a failed login goes straight to
     * the error handler instead of being resent. The "Request Login" tag is what
     * networkReqSuccessListener dispatches on and what cancelPendingRequests cancels.
     */
    public void sendLoginRequest(String url) {
        showProgress("Signing,please wait...");

        ServerRequest sRequest = new ServerRequest(context, Request.Method.POST, url, params);
        sRequest.setRetryCount(0);
        sRequest.sendRequest("Request Login", Request.Priority.HIGH, 0L, false);
    }

    /**
     * Uses MessageLoader with its own callback instead of the activity listener: success feeds
     * parseRegisterResult directly, and failure reuses the shared error dialog under the tag
     * "Request register device".
     */
    public void registerDevice(String url) {
        showProgress("Signing,please wait...");

        MessageLoader loader = new MessageLoader();
        loader.setCallback(new ServerRequestCallback() {
            @Override
            public void ServerRequestFailureCallback(int errorType) {
                networkReqErrorListener("Request register device", errorType);
            }

            @Override
            public void ServerRequestSuccessCallback(String response) {
                parseRegisterResult(response);
            }
        });

        loader.registerDevice(url);
    }

    /**
     * Runs from onDestroy, so errors while cancelling are logged and not rethrown.
     */
    public void cancelPendingRequests() {
        try {
            VVPollApp.getInstance().cancelRequests("Request Login");
            VVPollApp.getInstance().cancelRequests("Request Pin");
            VVPollApp.getInstance().cancelRequests("Request GetPin");
        } catch (Exception ex) {
            AppUtils.logError(context, "LoginActivity cancelPendingRequests error:", ex);
        }
    }

    public void openRegistration() {
        AppUtils.startKCTNewRegActivity(context, 1);
    }

    @Override
    public void networkReqErrorListener(String requestTag, int error) {
        dismissProgress();
        if (error == 1) {
            AppUtils.showActionDialog(context,
                    context.getResources().getString(R.string.no_internet),
                    context.getResources().getString(R.string.check_internet),
                    context.getResources().getString(R.string.ok), "Connect",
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
    public void networkReqSuccessListener(String url, String requestTag, String response) {
        // Only the login and device-registration tags are parsed; any other reply, such as the
        // targeting-info request, is ignored here.
        if ("Request Login".equals(requestTag)) parseLoginResult(response);
        else if ("Request register device".equals(requestTag)) parseRegisterResult(response);
    }

    @Override
    public void onBackPressed() {
        // Finishes before calling super, then applies exit transition style 2 for the screen
        // change.
        finish();
        super.onBackPressed();
        AppUtils.overrideTransition(context, 2);
    }
}
