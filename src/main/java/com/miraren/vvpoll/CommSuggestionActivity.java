/*
 * Lets a user suggest a new community by entering the community's name and details plus their own
 * name and mobile number, then posts them to the server. On create, the screen binds its views,
 * translates the labels and reads the API URL and contact text from the launching intent. Save
 * validates the fields, checks connectivity and sends a POST tagged "Request New Community
 * Suggestion". It shows a blocking progress dialog that either network callback dismisses before a
 * result dialog is shown. The options menu shows a contact item only when contact text was
 * supplied.
 */
package com.miraren.vvpoll;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class CommSuggestionActivity extends androidx.appcompat.app.AppCompatActivity implements NetworkCallback {
    private Context context;
    private ProgressDialog progressDialog;
    private EditText commNameInput;
    private EditText detailsInput;
    private EditText fullNameInput;
    private EditText mobileInput;
    Button submitButton;
    Button cancelButton;
    TextView commNameLabel;
    TextView detailsLabel;
    TextView fullNameLabel;
    TextView mobileLabel;
    TextView toolbarTitle;
    Toolbar toolbar;
    /**
     * Replaced in onCreate by the "ContactUs" extra, which may be null. onPrepareOptionsMenu
     * treats null and empty the same way.
     */
    private String contactUs = "";

    /**
     * Maps the server reply to a result dialog. Status 0 with Navigation "KeepSame" shows the
     * server message with action id 11. Status 1 with Navigation "Menu" shows it with action id
     * 20. Any other status and navigation pair shows nothing after the progress dialog closes.
     */
    private void handleResponse(String responseString) {
        // The progress dialog is closed first, so it is gone on every path below, including the
        // parse failures.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        try {
            Gson gson = new Gson();
            GetJSONResponseHelper.NewCommunitySuggestionResponse jsonResponse = gson.fromJson(responseString, GetJSONResponseHelper.NewCommunitySuggestionResponse.class);

            // A body Gson cannot map, or a null Navigation, throws here or on the next check and
            // falls into the catch.
            if (jsonResponse.Status == 0) {
                if (jsonResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "Community Suggestion", jsonResponse.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if (jsonResponse.Status == 1) {
                if (jsonResponse.Navigation.equalsIgnoreCase("Menu"))
                    AppUtils.showActionDialog(context, "Community Suggestion", jsonResponse.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 20, false);
            }
        } catch (Exception e) {
            // Retries the body as a generic error shape. Either way the user sees the generic
            // error dialog with action id 20.
            try {
                Gson gson = new Gson();
                GetJSONResponseHelper.GenericErrorResponse errorResponse = gson.fromJson(responseString, GetJSONResponseHelper.GenericErrorResponse.class);
                // Logs only when the body carries no generic error message, so server-reported
                // errors are not logged.
                if (errorResponse.GenericErrorMessage == null)
                    AppUtils.logError(context, "Community Suggestion error :", e);
                AppUtils.showActionDialog(context, "Community Suggestion", context.getResources().getString(R.string.err_msg), context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 20, false);
            } catch (Exception ex) {
                AppUtils.logError(context, "NewCommActivity NewCommunitySuggestionResponse Error:", e);
                AppUtils.showActionDialog(context, "Community Suggestion", context.getResources().getString(R.string.err_msg), context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 20, false);
            }
        }
    }

    /**
     * Replaces the default action bar with the layout's toolbar and hides its built-in title. The
     * translated title goes in a separate text view instead.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.btn_back);
//Navigation Listener
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbarTitle.setText(VVPollApp.getInstance().translate("Community Details"));
    }

    private void bindViews() {
        commNameLabel = findViewById(R.id.lblCommName);
        detailsLabel = findViewById(R.id.lblDetails);
        fullNameLabel = findViewById(R.id.lblFullName);
        mobileLabel = findViewById(R.id.lblMobileNo);
        commNameInput = findViewById(R.id.txtCommName);
        detailsInput = findViewById(R.id.txtDetails);
        fullNameInput = findViewById(R.id.txtFullName);
        mobileInput = findViewById(R.id.txtMobileNo);
        submitButton = findViewById(R.id.btnSubmit);
        cancelButton = findViewById(R.id.btnCancel);

        // Runs over the whole content view, so every EditText in the layout is affected, not just
        // the four bound above.
        AppUtils.makeEditTextsMultiline((View) findViewById(android.R.id.content));
    }

    /**
     * Must run after bindViews and after context is set, because it writes into the bound views
     * through context resources.
     */
    private void populateLabels() {
        commNameLabel.setText(VVPollApp.getInstance().translate(context.getResources().getString(R.string.comm_full_name)));
        detailsLabel.setText(VVPollApp.getInstance().translate(context.getResources().getString(R.string.comm_detail)));
        fullNameLabel.setText(VVPollApp.getInstance().translate(context.getResources().getString(R.string.your_full_name)));
        mobileLabel.setText(VVPollApp.getInstance().translate(context.getResources().getString(R.string.your_cell_number)));
        submitButton.setText(VVPollApp.getInstance().translate(context.getResources().getString(R.string.txtSubmit)));
        cancelButton.setText(VVPollApp.getInstance().translate(context.getResources().getString(R.string.Cancel)));
        AppUtils.applyNativeFace(context, (View) findViewById(android.R.id.content));
    }

    /**
     * Checks run in form order and stop at the first failure, so only one dialog appears and focus
     * moves to that field. Every value is trimmed first, so a field of spaces counts as empty.
     */
    private boolean validateInputs() {
        View focusView = null;
        if (commNameInput.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Community Name", "Please enter Full Name of community", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            focusView = commNameInput;
        } else if (detailsInput.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Community Details", "Enter Your Community Details", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            focusView = detailsInput;
        } else if (fullNameInput.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Full Name", "Enter Your Full Name", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            focusView = fullNameInput;
        } else if (mobileInput.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Mobile Number", "Enter Your Mobile Number", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            focusView = mobileInput;
        } else if ((!Pattern.matches("^[+\\-0123456789]{10,15}$", mobileInput.getText().toString().trim()))) {
            AppUtils.showActionDialog(context, "Mobile Number", "Invalid Mobile Number", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            focusView = mobileInput;
        }
        if (focusView != null) {
// There was an error; focus the first form field with an error.
            focusView.requestFocus();
            return false;
        }
        return true;
    }

    private void submitSuggestion() {
        // A new dialog is built for each submit. It cannot be cancelled by back or an outside
        // touch, so it stays until a network callback or onDestroy closes it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(AppUtils.getTextAsCharSequence(context, "Posting Community Details..."));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The values are trimmed the same way as in validateInputs, so the server gets exactly
        // what passed validation.
        Map<String, String> params = new HashMap<>();
        params.put("Function", "NewCommunitySuggestion");
        params.put("CommunityName", commNameInput.getText().toString().trim());
        params.put("CommunityDescription", detailsInput.getText().toString().trim());
        params.put("SubmitterName", fullNameInput.getText().toString().trim());
        params.put("SubmitterCellNumber", mobileInput.getText().toString().trim());

        // The endpoint comes from the "DefaultAPIUrl" intent extra rather than a constant in this
        // class.
        ServerRequest req = new ServerRequest(context, Request.Method.POST, getIntent().getStringExtra("DefaultAPIUrl"), params);
        // With zero retries, a failed post reaches networkReqErrorListener at once instead of
        // being sent twice.
        req.setRetryCount(0);
        // This tag must match the string checked in networkReqSuccessListener, or replies are
        // ignored and the progress dialog stays open.
        req.sendRequest("Request New Community Suggestion", Request.Priority.HIGH, 0L, false);
    }

    @Override
    public void networkReqErrorListener(String reqTag, int errorType) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // errorType 1 gets the no-internet dialog, and every other id gets the generic error.
        if (errorType == 1) {
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet), context.getResources().getString(R.string.check_internet), context.getResources().getString(R.string.ok), "", 11, false);
        } else {
            AppUtils.showActionDialog(context, "Error", context.getResources().getString(R.string.err_msg), context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
        }
    }

    @Override
    public void networkReqSuccessListener(String strURL, String reqTag, String response) {
        // Responses carrying other tags are dropped, so the progress dialog stays open for them.
        if ("Request New Community Suggestion".equals(reqTag))
            handleResponse(response);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the exit animation after the default back handling has started finishing the
        // activity.
        AppUtils.overrideTransition(context, 2);
    }

    public void onClickBack(View view) {
        onBackPressed();
        // The explicit finish follows the back handling.
        finish();
    }

    public void onClickCancel(View view) {
        onClickBack(view);
    }

    /**
     * Validation runs before the connectivity check, so field errors are reported even when
     * offline. The offline dialog here uses action id 1, while networkReqErrorListener uses 11.
     */
    public void onClickSave(View view) {
        if (!validateInputs())
            return;
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet), context.getResources().getString(R.string.check_internet), context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 1, false);
            return;
        }
        submitSuggestion();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_suggest);
        // Set before populateLabels and the dialogs, which all read resources and show UI through
        // this field.
        context = this;
        setupToolbar();
        bindViews();
        populateLabels();
        // Read after the views are set up. onPrepareOptionsMenu uses this value to decide whether
        // the contact item is shown.
        contactUs = getIntent().getStringExtra("ContactUs");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.comm_suggest_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Closes a dialog still on screen when the activity is destroyed, since leaving it open
        // would leak its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.contact) {
            // All three callbacks are empty, so any button only closes the dialog. Auto-linking
            // makes phone numbers or addresses in the contact text tappable.
            DialogHelper dialogHelper = new DialogHelper(context);
            dialogHelper.setListener(new DialogHelper.DialogCallback() {
                @Override
                public void onPrimaryAction() {

                }

                @Override
                public void onSecondaryAction() {

                }

                @Override
                public void onDismiss() {

                }
            });
            dialogHelper.setAutoLinkEnabled(true);
            dialogHelper.showErrorDialog("Contact Us", contactUs, "Ok", "Cancel",false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem contactItem = menu.findItem(R.id.contact);

        // Apply white color to icon
        Drawable icon = contactItem.getIcon();
        // mutate() gives this item its own drawable state, so the white tint does not spread to
        // other users of the same icon resource.
        icon.mutate().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        contactItem.setIcon(icon);

        // Show or hide based on contactUs availability
        contactItem.setVisible(contactUs != null && contactUs.length() > 0);

        return true;
    }

}
