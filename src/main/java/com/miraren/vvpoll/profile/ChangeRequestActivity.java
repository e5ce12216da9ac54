/*
 * Shows the signed-in user's change requests in a list and lets them start a new one. onCreate
 * builds the toolbar and an empty list, then stores the intent extras and redirects to login or
 * registration when needed. It reads ProfileID next, and binds the progress views and the
 * new-request click only when that id is non-zero. Each onResume with a non-zero id asks the
 * server for the list again. The success callback routes only the reply whose event tag carries
 * this profile id into handleResponse, which parses it with Gson and either shows a dialog or
 * fills the adapter.
 */
package com.miraren.vvpoll.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * Displays the list of the user's change requests
 */

public class ChangeRequestActivity extends AppCompatActivity
        implements NetworkCallback, View.OnClickListener, ChangeRequestAdapter.ChangeRequestListener {

    private ProgressBar progressBar;
    private TextView progressText, toolbarTitle;
    private TextView newRequestText;
    private Context context;
    Bundle extras;
    RelativeLayout newRequestLayout;
    RecyclerView recyclerView;
    ChangeRequestAdapter adapter;
    /**
     * Zero means no profile, and then the list is never requested and the progress views are never
     * bound.
     */
    long profileId = 0;

    private void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
        AppUtils.applyNativeFace(context, toolbarTitle);
    }

    private void setRequests(List<GetJSONResponseHelper.ChangeRequestListItem> items) {
        adapter.setItems(items);
    }


    private void openProfileDetails(long requestID) {
        AppUtils.startNewChangeRequestActivity(context, requestID, 1);
    }

    /**
     * Reached only after a request, which needs a non-zero profileId, so progressBar and
     * progressText are already bound here.
     */
    private void handleResponse(String response) {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        // Any exception, including a null reply or a null Navigation field, goes to
        // reportRequestError instead of crashing.
        try {
            GetJSONResponseHelper.GetMyChangeRequestsResponse resp =
                    new com.google.gson.Gson().fromJson(response, GetJSONResponseHelper.GetMyChangeRequestsResponse.class);
            // Status 0 shows the server message with an action code chosen by Navigation; a
            // Navigation value not listed here shows nothing.
            if (resp.Status == 0) {
                if (resp.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    // Please login
                    AppUtils.showActionDialog(context, "Change Request",
                            resp.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel),
                            2, false);
                } else if (resp.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "Change Request",
                            resp.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel),
                            15, false);
                } else if (resp.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "Change Request",
                            resp.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel),
                            11, false);
                }
            } else if (resp.Status == 1) {
                if (resp.Navigation.equalsIgnoreCase("KeepSame")) {
                    // An empty CRList leaves the adapter's earlier items in place.
                    if (resp.CRList.size() > 0)
                        setRequests(resp.CRList);
                }
            }
        } catch (Exception e) {
            AppUtils.reportRequestError(context, response, "parseGetMyChangeRequestsResponse", e);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbarTitle = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);


        // The title is shown in the custom toolbarTitle view, so the action bar's own title is
        // turned off.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // back arrow in toolbar
        toolbar.setNavigationIcon(R.drawable.btn_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setToolbarTitle(VVPollApp.getInstance().translate("My Change Requests"));
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recyclerview_change_request);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Starts empty; setRequests later swaps in the server list, so this must run before any
        // response can arrive.
        adapter = new ChangeRequestAdapter(context, new ArrayList<>());
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);
    }

    /**
     * A signed-out user is sent to login with the current extras and this class's simple name. An
     * approved registration continues here. Any other status goes to new registration when the
     * request id is 0 and to the request screen otherwise, and this activity is finished.
     */
    private void redirectIfNotLoggedIn() {
        if (!VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            Bundle bundle = new Bundle();
            bundle.putString("RedirectedActivity", this.getClass().getSimpleName());
            bundle.putAll(extras);
            AppUtils.startLoginActivity(context, 1, bundle);
            finish();
        } else if (VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) {
            // proceed with profile data fetching
        } else {
            if (VVPollApp.getRegReqId() == 0)
                AppUtils.startNewRegActivity(context, 1);
            else
                AppUtils.startRegRequestActivity(context, 1);
            finish();
        }
    }


    /**
     * The event tag ends with profileId, for example "Request Get MyChange Requests57" for id 57,
     * and networkReqSuccessListener must build exactly the same string.
     */
    private void requestChangeRequests() {
        Map<String, String> params = new HashMap<>();
        params.put("f", "GetMyChangeRequests");
        ServerRequest request = new ServerRequest(context, ConfigManager.shared().getV1ApiUrlPath(), params);
        request.setRetryCount(1);
        request.sendRequest("Request Get MyChange Requests" + String.valueOf(profileId), Request.Priority.IMMEDIATE, 0L, false);
    }

    @Override
    public void onRequestClick(long profileID) {
        AppUtils.startNewChangeRequestActivity(context, profileID, 1);
    }

    @Override
    public void networkReqErrorListener(String eventTag, int errorCode) {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        if (errorCode == 1) {
            AppUtils.showActionDialog(context,
                    context.getResources().getString(R.string.no_internet),
                    context.getResources().getString(R.string.check_internet),
                    context.getResources().getString(R.string.ok), "Connect", 11, false);
        } else // Network Error
        {
            AppUtils.showActionDialog(context, "Error", context.getResources().getString(R.string.err_msg),
                    context.getResources().getString(R.string.ok),
                    context.getResources().getString(R.string.Cancel),
                    11, false);
        }
    }

    @Override
    public void networkReqSuccessListener(String requestServerUrl, String eventTag, String response) {
        // Replies with any other tag are ignored.
        if (("Request Get MyChange Requests" + String.valueOf(profileId)).equals(eventTag))
            handleResponse(response);
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after super, so it applies to the close that super has
        // started.
        super.onBackPressed();

        AppUtils.overrideTransition(context, 2);
    }

    @Override
    public void onClick(View v) {
        // Zero as the request id opens the screen for a new request.
        if (v.getId() == R.id.newReqLayout) {
            // new request
            openProfileDetails(0);

        }
    }

    /**
     * Behaves the same as the toolbar back arrow.
     */
    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_request);
        context = this;
        setupToolbar();

        newRequestLayout = findViewById(R.id.newReqLayout);
        newRequestText = findViewById(R.id.textview_new_req);
        newRequestText.setText(VVPollApp.getInstance().translate("Submit A New Request"));

        AppUtils.applyNativeFace(context, newRequestText);
        setupRecyclerView();

        // Must be read before redirectIfNotLoggedIn, which copies these extras into the login
        // bundle.
        extras = getIntent().getExtras();
        redirectIfNotLoggedIn();

        profileId = extras.getLong("ProfileID");
        if (profileId != 0) {
            progressBar = findViewById(R.id.progressBar);
            AppUtils.tintProgressBar(context, progressBar);
            progressText = findViewById(R.id.progressText);
            progressText.setText(VVPollApp.getInstance().translate("Loading.Please wait..."));
            AppUtils.applyNativeFace(context, progressText);
            // The new-request row becomes clickable only when there is a profile.
            newRequestLayout.setClickable(true);
            newRequestLayout.setOnClickListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, so the list refreshes after coming back from a
        // change-request screen.
        if (profileId != 0)
            requestChangeRequests();
    }

}
