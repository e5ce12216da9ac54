/*
 * Shows a settings screen inside the drawer activity. A radio group switches the app language
 * between English and the configured default language. One row logs the user out or sends them to
 * login, and other rows open the terms page or the change-password screen. A language change
 * writes the new code into the stored profile, pushes it into the app instance, clears the config
 * and glyph maps, and rebuilds menu, labels and search hint. Logout goes through a confirmation
 * dialog, a POST request tagged "Request Logout" and the success callback, which routes by the
 * response's Status and Navigation fields. The progressDialog field is shared by the language and
 * logout paths, and each of their exit paths dismisses it and sets it to null.
 */
package com.miraren.vvpoll;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.models.CTFileUtils;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.nativeface.IndicTransliterator;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends CTDrawerActivity implements NetworkCallback {
    Context context;
    TextView languageLabel;
    TextView termsLabel;
    TextView changePasswordLabel;
    TextView logoutLabel;
    RadioButton englishRadio;
    RadioButton commLangRadio;
    RelativeLayout logoutLayout;
    RelativeLayout revokeLayout;
    RelativeLayout changePasswordLayout;

    private RadioGroup languageRadioGroup;
    private ProgressDialog progressDialog;
    boolean updating = false;

    /**
     * Filled in onCreate; the language and logout paths reload it from Profiles only if it is
     * still null.
     */
    Profiles profile = null;


    RelativeLayout termsLayout;


    /**
     * Maps the checked radio id to a language code: the English button gives "ENG", and any other
     * id gives the configured default language. The code is saved to the profile before the app
     * instance takes it. The config and glyph maps are cleared after the language is set, and then
     * the menu and profile header are refreshed.
     */
    private void setupDrawerToggle(final int checkedId) {

        if (profile == null) {
            profile = Profiles.shared().getProfile();
        }
        if (checkedId == R.id.radioEnglish) {
            profile.VPLanguage = "ENG";
        } else {
            profile.VPLanguage = ConfigManager.shared().getDefaultLanguage();
        }

        Profiles.shared().UpdateProfile(profile);

        VVPollApp.getInstance().setLanguage(profile.VPLanguage);
        VVPollApp.getInstance().setConfigMap(null);
        VVPollApp.getInstance().setGlyphMap(null);
        refreshMenu(R.layout.activity_settings);
        refreshProfile();
    }


    /**
     * Sets label texts through the app's translate call, so it has to run again after a language
     * change to show the new wording; onCreate and the radio listener both call it. The logout
     * row's label depends on the login state at call time. The native face is applied last, over
     * the whole content view, so it covers the labels set above.
     */
    private void initDrawer() {
        AppUtils.setTextFromResource(context, R.id.title_text, VVPollApp.getCommName(), false);

        languageLabel.setText(VVPollApp.getInstance().translate("Select Language"));

        logoutLayout=findViewById(R.id.layoutLogout);
        revokeLayout=findViewById(R.id.layoutRevoke);

        if(VVPollApp.getInstance().getSessionManager().isLoggedIn()){
            logoutLabel.setText(VVPollApp.getInstance().translate("Logout"));
        }else {
            logoutLabel.setText(VVPollApp.getInstance().translate("Login"));
        }

        // The click reads the login state again instead of relying on the label chosen above:
        // logged in shows the logout confirmation, logged out opens login.
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
                    hideKeyboard();
                }else{
                    loadProfileHeader();
                }
            }
        });
        changePasswordLabel.setText(VVPollApp.getInstance().translate("Change Password"));
        termsLabel.setText(VVPollApp.getInstance().translate("Terms of Service"));


        AppUtils.applyNativeFace(context, findViewById(android.R.id.content));
    }

    /**
     * Shows a Yes/No confirmation dialog, or nothing at all when AppUtils.checkAppUnavailable
     * returns true. Only the primary action sends the logout request; dismissal and the secondary
     * action do nothing.
     */
    private void hideKeyboard() {
        if (AppUtils.checkAppUnavailable(context)) {
            return;
        }
        DialogHelper dh = new DialogHelper(context);
        dh.setAnimationType(0);
        dh.setListener(new DialogHelper.DialogCallback() {

            @Override
            public void onDismiss() {
            }

            @Override
            public void onSecondaryAction() {
            }

            @Override
            public void onPrimaryAction() {
                if (profile == null) {
                    profile = Profiles.shared().getProfile();
                }

                Map<String, String> params = new HashMap<>();
                // The logout request carries only this Function parameter, posted to the v1 API
                // path.
                params.put("Function", "LogOut");

                sendLogoutRequest(ConfigManager.shared().getV1ApiUrlPath(), params);
            }
        });
        dh.showErrorDialog("Logout", "This will expire your session,press yes to confirm", "Yes", "No", true);
    }


    private void loadProfileHeader() {
        // Opens login with the inbox activity named as the redirect target, then finishes this
        // screen so it does not stay on the back stack.
        Bundle bundle = new Bundle();
        bundle.putString("RedirectedActivity", InboxActivity.class.getSimpleName());
        AppUtils.startLoginActivity(context, 1, bundle);
        finish();
    }

    // Location of the cached response for the given request
    private String cacheFilePath(String request) {
        // Builds <data dir>/<app name>/files/.dr_srh/<name>, where the file name comes from
        // AppUtils.hashedFileName applied to the full request string.
        return CTFileUtils.getDataDirectory(context,
                context.getResources().getString(R.string.app_name) + File.separator + "files" +
                        File.separator + ".dr_srh") +
                File.separator + AppUtils.hashedFileName(request);
    }
    /**
     * Creates and shows a non-cancelable progress dialog only when none exists, then posts the
     * parameters with retry count 0. The result comes back through networkReqSuccessListener or
     * networkReqErrorListener, and the success side matches it by the tag "Request Logout".
     */
    public void sendLogoutRequest(String url, Map<String, String> params) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(AppUtils.getTextAsCharSequence(context,
                    "Logging out,please wait..."));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        ServerRequest serverRequest = new ServerRequest(context, Request.Method.POST, url, params);
        serverRequest.setRetryCount(0);
        serverRequest.sendRequest("Request Logout", Request.Priority.HIGH, 0, false);
    }

    /**
     * Parses the logout response with Gson and branches on Status. Status 0 shows a dialog chosen
     * by Navigation (login, inbox or keep-same), each with its own action code: 2, 15 or 11.
     * Status 1 with Navigation "Inbox" clears local session data and opens the inbox. Any other
     * Status shows the generic error dialog. A Status 0 or 1 response whose Navigation matches no
     * branch only dismisses the progress dialog. Any exception, such as a malformed body or a null
     * Navigation, dismisses the dialog and reports the raw response.
     */
    public void resolveMarketCategory(String response) {
        try {
            GetJSONResponseHelper.LogOutResponse logOutResponse =
                    new Gson().fromJson(response, GetJSONResponseHelper.LogOutResponse.class);

            if (logOutResponse.Status == 0) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (logOutResponse.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(context, "Login", logOutResponse.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 2, false);
                } else if (logOutResponse.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "Logout", logOutResponse.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 15, false);
                } else if (logOutResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "Logout", logOutResponse.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if (logOutResponse.Status == 1) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (logOutResponse.Navigation.equalsIgnoreCase("Inbox")) {

                    Map<String, String> params = new HashMap<>();
                    params.put("f", "GetFastSearchResult");
                    params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
                    params.put("Lang", VVPollApp.getInstance().getLanguage());
                    // The cache path is derived from this whole URL string. Changing any
                    // parameter, its value or the way the query is built gives a different file
                    // and leaves the old cached result in place.
                    String requestString = ConfigManager.shared().getV1ApiUrlPath() + "?" + AppUtils.buildQueryString(params);


                    // Overwrite the cached inbox search result with an empty list
                    ArrayList<Object> emptyResults = new ArrayList<>();
                    // An empty ArrayList serializes to "[]".
                    String emptyInboxResponse = new Gson().toJson(emptyResults);
                    AppUtils.saveStringToFile(context, cacheFilePath(requestString), emptyInboxResponse);
                    String reqStatus = "";
                    // Resets the registration request id and status, clears the newRegPref
                    // preferences and the user session, and only then starts the inbox, so the
                    // inbox opens with no session.
                    VVPollApp.setRegReqId(0);
                    VVPollApp.setRegReqStatus(reqStatus);
                    AppUtils.clearSharedPrefs(context, "newRegPref");
                    VVPollApp.getInstance().getSessionManager().clearUserSession();
                    AppUtils.startInboxActivity(context, 0);

                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                AppUtils.showActionDialog(context, "Error", context.getResources().getString(R.string.err_msg),
                        context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            }
        } catch (Exception e) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                AppUtils.reportRequestError(context, response, "LogOutResponse", e);
            } catch (Exception e1) {
                // IGNORE
            }
        }
    }

    @Override
    public void networkReqErrorListener(String tag, int errorcode) {
        // Any request error dismisses the shared progress dialog. Error code 1 shows the
        // no-internet dialog with a "Connect" button, and every other code shows the generic error
        // dialog. The tag is not checked here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (errorcode == 1) {
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet), context.getResources().getString(R.string.check_internet),
                    context.getResources().getString(R.string.ok), "Connect", 11, false);
        } else {
            AppUtils.showActionDialog(context, "Error", context.getResources().getString(R.string.err_msg),
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
        }
    }

    @Override
    public void networkReqSuccessListener(String url, String tag, String response) {
        // Responses with any other tag are ignored.
        if ("Request Logout".equals(tag)) {
            resolveMarketCategory(response);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClickBack(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        context = this;
        setCheckedItem(21);
        //Labels
        languageLabel = findViewById(R.id.txtLanguage);
        changePasswordLabel = findViewById(R.id.txtChangePassword);
        logoutLabel = findViewById(R.id.txtLogout);
        termsLabel = findViewById(R.id.txtTerms);
        changePasswordLayout=findViewById(R.id.layoutChangePassword);
        //Radio buttons
        languageRadioGroup = findViewById(R.id.radioLangGroup);
        englishRadio = findViewById(R.id.radioEnglish);
        commLangRadio = findViewById(R.id.radioCommLang);

        // The profile is loaded before the radio listener is attached, so setupDrawerToggle
        // normally finds it already set.
        profile = Profiles.shared().getProfile();

        // The initial checks are set before the listener is registered below, so they do not
        // trigger a language update.
        if (VVPollApp.getInstance().getLanguage().equals("ENG")) {
            englishRadio.setChecked(true);
            commLangRadio.setChecked(false);
        } else {
            commLangRadio.setChecked(true);
            englishRadio.setChecked(false);
        }

        initDrawer();
        setSearchHint(VVPollApp.getInstance().translate("Settings"), false);

        // Shows the "Updating Language..." dialog, applies the language, rebuilds labels and
        // search hint, and dismisses the dialog, all inside this one callback on the UI thread.
        languageRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioId = languageRadioGroup.getCheckedRadioButtonId();
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(AppUtils.getTextAsCharSequence(context, "Updating Language..."));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                setupDrawerToggle(radioId);
                initDrawer();
                setSearchHint(VVPollApp.getInstance().translate("Settings"), false);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

        });
        // For HIN, GUJ or MAR the community-language button gets a font from assets and a
        // transliterated label. For any other default language it keeps the text and font from the
        // layout.
        if (ConfigManager.shared().getDefaultLanguage().equalsIgnoreCase("HIN")) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/CTHin1.ttf");
            commLangRadio.setText(IndicTransliterator.getInstance(context).convertDevanagari("हिंदी"));
            commLangRadio.setTypeface(tf);
        } else if (ConfigManager.shared().getDefaultLanguage().equalsIgnoreCase("GUJ")) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/CTGuj1.ttf");
            commLangRadio.setText(IndicTransliterator.getInstance(context).convertGujarati("ગુજરાતી"));
            commLangRadio.setTypeface(tf);

        } else if (ConfigManager.shared().getDefaultLanguage().equalsIgnoreCase("MAR")) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/CTHin1.ttf");
            commLangRadio.setText(IndicTransliterator.getInstance(context).convertDevanagari("मराठी"));
            commLangRadio.setTypeface(tf);
        }
        termsLayout = findViewById(R.id.layoutTerms);

        // The terms row is always made visible and opens the terms page inside the app.
        termsLayout.setVisibility(View.VISIBLE);

        termsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openLinkInApp(context, "https://app.example/Terms.htm");
            }
        });
        // Change password is offered only to a logged-in user whose login process equals 1.
        // Otherwise the row keeps its layout visibility and gets no click listener.
        if(VVPollApp.getInstance().getSessionManager().isLoggedIn()&&VVPollApp.getInstance().getSessionManager().getLoginProcess()==1) {
            changePasswordLayout.setVisibility(View.VISIBLE);
            changePasswordLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.startChangePasswordActivity(context, false, 1);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a dialog that is still showing from outliving the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Menu and profile header are refreshed on every resume, not just at creation.
        refreshMenu(R.layout.activity_settings);
        refreshProfile();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
