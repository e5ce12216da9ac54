/*
 * Greets the user with a community looked up from the stored referrer community ID and lets them
 * join it or pick another. On resume, if nothing is loaded and no request is pending, it posts a
 * "GetCommunityInfo" request tagged "Request Community Information". Only a Status 1 reply with
 * Navigation "Inbox" fills the welcome screen. Every other reply or error, except the no-internet
 * case, clears the referrer and hands off to community classification, then finishes. onStop
 * cancels the tagged request and hides the progress dialog, so a later resume asks again.
 */
package com.miraren.vvpoll;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class CommunitySelectionActivity extends androidx.appcompat.app.AppCompatActivity implements NetworkCallback {
    Context context;
    private ProgressDialog progressDialog;
    private int communityId;
    private String communityName;
    private String basePath;
    private String nativeName;
    ScrollView scrollView;
    private TextView toolbarTitle;
    private TextView welcomeLabel;
    private TextView changeCommLink;
    Button joinButton;

    /**
     * Copies the community fields used later by onClickJoin. The Join button is looked up here
     * rather than in onCreate, so it is only bound once a community has been shown.
     */
    private void showCommunityInfo(GetJSONResponseHelper.GetCommunityInfoResponse jsonResponse) {
        scrollView.setVisibility(View.VISIBLE);
        joinButton = findViewById(R.id.btnJoin);
        joinButton.setText(VVPollApp.getInstance().translate("Join"));
        changeCommLink.setText(VVPollApp.getInstance().translate("Change Community"));
        communityId = jsonResponse.ID;
        communityName = jsonResponse.Name;
        nativeName = jsonResponse.NativeName;
        basePath = jsonResponse.BasePath;

        String welcomeLabelText = null;

        // For a non-English language with nativeName "X", the label reads "X", a newline, then
        // translated "Welcome to". In English it reads "Welcome to", a newline, then the community
        // name. In both cases only the bare name goes to the toolbar.
        if (!VVPollApp.getInstance().getLanguage().equals("ENG")) { // native language, get the native name
            welcomeLabelText = nativeName + "\n" + VVPollApp.getInstance().translate("Welcome to");
            welcomeLabel.setText(welcomeLabelText);
            welcomeLabelText = nativeName;
        } else {
            welcomeLabelText = "Welcome to" + "\n" + communityName;  //eng
            welcomeLabel.setText(welcomeLabelText);
            welcomeLabelText = communityName;
        }
        showWelcome(welcomeLabelText);

        AppUtils.applyNativeFace(context, joinButton);
        AppUtils.applyNativeFace(context, changeCommLink);
        AppUtils.applyNativeFace(context, welcomeLabel);
    }

    private void handleResponse(String responseString) {
        hideProgress();
        try {
            Gson gson = new Gson();
            GetJSONResponseHelper.GetCommunityInfoResponse jsonResponse = gson.fromJson(responseString, GetJSONResponseHelper.GetCommunityInfoResponse.class);

            // Both Status 0 branches do the same thing. Together with the final else, only Status
            // 1 with Navigation "Inbox" keeps the user on this screen.
            if (jsonResponse.Status == 0) {
                if (jsonResponse.Navigation.equalsIgnoreCase("Inbox")) {
                    openInbox();
                } else {
                    openInbox();
                }
            } else if (jsonResponse.Status == 1) {
                if (jsonResponse.Navigation.equalsIgnoreCase("Inbox"))
                    showCommunityInfo(jsonResponse);
                else
                    openInbox();
            } else {
                openInbox();
            }
        } catch (Exception ex) {
            // A reply that cannot be parsed never stays on this screen. It is logged only when it
            // lacks a generic error message, and then the flow moves on to classification.
            try {
                Gson gson = new Gson();
                GetJSONResponseHelper.GenericErrorResponse jsonResponse = gson.fromJson(responseString, GetJSONResponseHelper.GenericErrorResponse.class);
                if (jsonResponse.GenericErrorMessage == null) {
                    AppUtils.logError(context, "CommunitySelectionActivity GetCommunityInfoResponse Error:", ex);
                }
                openInbox();
            } catch (Exception ex2) {
                AppUtils.logError(context, "CommunitySelectionActivity GetCommunityInfoResponse Error:", ex);
                openInbox();
            }
        }
    }

    private void fetchCommunityInfo(String url, Map<String, String> params) {
        // The progress dialog is created before sending. Its non-null reference is what keeps
        // onResume from issuing a second request while this one is pending.
        showProgress();
        ServerRequest req = new ServerRequest(context, url, params);
        req.sendRequest("Request Community Information", Request.Priority.HIGH, 0L, false);
    }

    private void showWelcome(String text) {
        toolbarTitle.setText(text);
        AppUtils.applyNativeFace(context, toolbarTitle);
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(AppUtils.getTextAsCharSequence(context, "Loading.Please wait..."));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Nulling the reference matters. onResume only fetches again when progressDialog is null.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void openInbox() {
        // Clears the referrer so this lookup is not repeated for the same ID. The finish call
        // removes this screen from the back stack.
        VVPollApp.getInstance().setReferrerCid("");
        AppUtils.launchCommClassification(context, null, 1);
        finish();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        // Unlike the suggestion screen, no up or back arrow is shown. The user leaves only through
        // Join, Change Community or the error paths.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    public void cancelRequests() {
        try {
            // Cancels by the same tag used in fetchCommunityInfo. Failures are logged instead of
            // thrown, so onStop still goes on to hide the progress dialog.
            VVPollApp.getInstance().cancelRequests((Object) "Request Community Information");
        } catch (Exception e) {
            AppUtils.logError(context, "CommunitySelectionActivity cancelPendingRequests error:", e);
        }
    }

    @Override
    public void networkReqErrorListener(String reqTag, int errorType) {
        // The progress dialog is hidden before either the retry dialog or the hand-off.
        hideProgress();
        if (errorType == 1) {
            // errorType 1 offers a retry. Any other error skips straight to classification.
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet), "Connect Internet to receive community Messages", VVPollApp.getInstance().translate("Try Again"), VVPollApp.getInstance().translate("Connect"), 12, true);
        } else {
            openInbox();
        }
    }

    @Override
    public void networkReqSuccessListener(String strURL, String reqTag, String response) {
        if ("Request Community Information".equals(reqTag))
            handleResponse(response);
    }

    public void onClickJoin(View view) {
        // Stores the selection as the user's community and clears the referrer before the inbox
        // starts. This screen is not finished here.
        VVPollApp.getInstance().setMyCid(communityId);
        VVPollApp.getInstance().setReferrerCid("");
        VVPollApp.setCommName(communityName);
        // The translation is stored only when a native name exists. A null nativeName is skipped
        // here.
        if (nativeName != null && nativeName.length() != 0)
            DbManager.getInstance().insertTransValue(communityName, nativeName, nativeName, nativeName);
        VVPollApp.setConfigUrl(basePath + "Config.json");
        AppUtils.startInboxActivity(context, 1);
    }

    public void onClickSelectOtherComm(View view) {
        // Unlike openInbox, this leaves the referrer ID set and does not finish this screen.
        AppUtils.launchCommClassification(context, null, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_selection);
        context = this;
        setupToolbar();
        scrollView = findViewById(R.id.ScrlView);

        welcomeLabel = findViewById(R.id.lblCommInfo);
        changeCommLink = findViewById(R.id.linkChnageComm);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the fetch while a request is in flight or once a community has been shown, so
        // returning to this screen does not reload it.
        if (progressDialog == null) {
            if (communityName == null) {
                final Map<String, String> params = new HashMap<>();
                params.put("f", "GetCommunityInfo");
                // The ID comes from the stored referrer value, which openInbox and onClickJoin
                // both clear.
                params.put("CommunityID", VVPollApp.getInstance().getReferrerCid());
                fetchCommunityInfo("https://www.server.example/NewAPI.aspx", params);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelRequests();
        hideProgress();
    }
}
