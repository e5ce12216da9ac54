/*
 * Shows the signed-in user's membership request. On create it redirects to login when there is no
 * session, or to the inbox when the stored status equals the approved status; otherwise it sends a
 * GetRegRequestSummary post and waits with a progress bar. The reply arrives through the
 * NetworkCallback methods and is parsed with Gson in handleResponse. That either fills the details
 * view, moves on to the profile screen or shows a dialog. The last details shown are kept in
 * lastRegRequest so onRestart can redraw them, and the status and photo requests are cancelled in
 * onStop, onDestroy and on back.
 */
package com.miraren.kdovp.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.NetworkErrors;
import com.miraren.kdovp.network.ServerRequest;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class RegRequestActivity extends AppCompatActivity implements NetworkCallback {

    private TextView toolbarTitle, progressText;
    private ProgressBar progressBar;
    ScrollView scrollView;

    Context context;
    Button inboxButton, editButton;
    /**
     * Set only when a Status 1, KeepSame reply is shown. onRestart redraws from it without a new
     * request, and it stays null while the first reply is pending.
     */
    private RegRequestDetails lastRegRequest;

    /**
     * Builds a Volley success listener bound to the given view, so the bitmap goes to that view
     * when the photo request completes.
     */
    private Response.Listener<Bitmap> createImageListener(final ImageView imageView) {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                showBitmap( response);
            }
            public void showBitmap (Bitmap imageBitmap) {
                imageView.setImageBitmap(imageBitmap);
            }
        };
    }

    /**
     * Fills the details layout from one parsed reply. It is called from handleResponse and again
     * from onRestart with the same object, so it sets every view again rather than relying on
     * earlier state.
     */
    private void showRegRequest(RegRequestDetails regRequestDetails) {

        scrollView.setVisibility(View.VISIBLE);

        TextView personName = findViewById(R.id.person_name);
        personName.setText(regRequestDetails.personName);

        TextView statTitle = findViewById(R.id.lblStatus);
        statTitle.setText(VVPollApp.getInstance().translate("Status")+" : ");

        Button statButton = findViewById(R.id.btnStatus);
        statButton.setText(regRequestDetails.regStatus);

        TextView statMsg = findViewById(R.id.txtMessage);
        // Only these two statuses, compared ignoring case, set a message; for any other status the
        // message view is left untouched.
        if (regRequestDetails.regStatus.equalsIgnoreCase("In Process")) {
            statMsg.setText(VVPollApp.getInstance().translate("We have received your registration form. We will approve your request after verification."));
        } else if (regRequestDetails.regStatus.equalsIgnoreCase("On Hold")) {
            statMsg.setText(VVPollApp.getInstance().translate("Your request is On Hold. Please check admin comments."));
        }

        TextView commTitle = findViewById(R.id.lblComments);
        commTitle.setText(VVPollApp.getInstance().translate("Admin Comments")+" : ");

        TextView commText = findViewById(R.id.txtComments);
        // A response without Comments shows an empty comment text.
        commText.setText(regRequestDetails.comments == null ? "" : regRequestDetails.comments.trim());

        // set contact us
        RelativeLayout layoutContactUs = findViewById(R.id.layoutContactUs);
        // The contact text comes from the SplashPref preferences under ContactUs. A missing key
        // yields the empty default, and length 0 hides the whole contact row.
        SharedPreferences prefs = context.getSharedPreferences("SplashPref", Context.MODE_PRIVATE);
        String strContactUs = prefs.getString("ContactUs", "");
        TextView lblContactUs = findViewById(R.id.lblContactUs);

        if (strContactUs.length() > 0) {
            layoutContactUs.setVisibility(View.VISIBLE);
            lblContactUs.setText(VVPollApp.getInstance().translate("Contact Us")+" : ");
            TextView txtContactUs = findViewById(R.id.txtContactUs);
            txtContactUs.setText(strContactUs);
        } else {
            layoutContactUs.setVisibility(View.GONE);
        }

        TextView dateSubTitle = findViewById(R.id.lblDateSubmitted);
        dateSubTitle.setText(VVPollApp.getInstance().translate("Date Submitted")+" : ");

        TextView dateSubText = findViewById(R.id.txtDateSubmitted);
        dateSubText.setText(regRequestDetails.dateSubmitted);

        // load image
        ImageView iamgeView = findViewById(R.id.imgPerson);

        ResizableImageRequest imageRequest = null;

        // The Volley cache is checked with the image name as key, the same string passed below as
        // the request URL, so a hit skips the network.
        Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(regRequestDetails.imageName);
        if (entry == null) {

            // show loading image
            AppUtils.loadImageInto (context, R.drawable.loading_img, iamgeView, 100, 100);

            // When offline with no cached entry, no request is made and the loading placeholder
            // stays.
            if (AppUtils.isNetworkConnected()) {
                // ImageRequest (URL, Response.Listener, MaxWidth, MaxHeight, DecodeConfig, Response.ErrorListener)
                // MaxWidth and MaxHeight are for resizing image
                imageRequest = new ResizableImageRequest(regRequestDetails.imageName, createImageListener( iamgeView ), 0, 0, Bitmap.Config.ARGB_8888, createErrorListener(iamgeView));
                // read image from cache if exists
                imageRequest.setShouldCache(true);
                // Volley's DefaultRetryPolicy uses a 20000 ms initial timeout, up to 2 retries and
                // backoff multiplier 1. So each of at most three attempts waits 20 s.
                imageRequest.setRetryPolicy( new DefaultRetryPolicy (20000, 2, 1f) );
                imageRequest.setPriority(Request.Priority.HIGH);
                // This tag must match the one cancelPendingRequests cancels.
                RequestManager.getInstance().addToRequestQueue(imageRequest, "Reg Request Image");
            }

        } else {

            // On a cache hit the stored bytes are decoded on the calling thread and set directly,
            // with no placeholder step.
            Bitmap bm = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
            iamgeView.setImageBitmap(bm);
        }

        CardView btnLayout = findViewById(R.id.layoutButton);

        inboxButton = findViewById(R.id.btnGoToInbox);
        editButton = findViewById(R.id.btnEdit);

        inboxButton.setText(VVPollApp.getInstance().translate("Inbox"));
        editButton.setText(VVPollApp.getInstance().translate("Edit"));

        // Level of details in which layers face should be applied
        // Layer 1
        AppUtils.applyNativeFace(context, personName);

        // Layer 2
        AppUtils.applyNativeFace(context, statTitle);
        AppUtils.applyNativeFace(context, statButton);

        // Layer 3
        AppUtils.applyNativeFace(context, statMsg);
        AppUtils.applyNativeFace(context, commTitle);
        AppUtils.applyNativeFace(context, commText);
        AppUtils.applyNativeFace(context, lblContactUs);
        AppUtils.applyNativeFace(context, dateSubTitle);
        AppUtils.applyNativeFace(context, dateSubText);
        AppUtils.applyNativeFace(context, inboxButton);
        AppUtils.applyNativeFace(context, editButton);
    }

    /**
     * The tag given here is the one networkReqSuccessListener checks and cancelPendingRequests
     * cancels; with a different string the reply would be ignored.
     */
    private void sendStatusRequest(String path, final Map<String, String> postParams) {

        ServerRequest request = new ServerRequest(context, path, postParams);
        request.sendRequest("Request Registration Status", Request.Priority.HIGH, 0L, false);

    }

    /**
     * On any image load failure the view shows the loading placeholder again.
     */
    private Response.ErrorListener  createErrorListener(final ImageView imageView){

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {

                // show loading image
                AppUtils.loadImageInto (context, R.drawable.loading_img, imageView, 100, 100);

            }
        };
    }


    /**
     * Uses context, so onCreate must assign context before setupToolbar runs.
     */
    private void setToolbarTitle(String title) {
        toolbarTitle.setText( title );
        AppUtils.applyNativeFace(context, toolbarTitle);
    }


    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        // This screen has no home or up arrow; the user leaves with back or the inbox button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        setToolbarTitle(VVPollApp.getInstance().translate("Membership Request"));
    }

    /**
     * Parses the summary reply and acts on Status and Navigation. The progress views are hidden
     * first, whatever the outcome, and onRestart reads that visibility to tell whether a reply has
     * come.
     */
    public void handleResponse(String response) {

        progressBar.setVisibility(View.GONE);
        progressText.setVisibility( View.GONE );

        GetJSONResponseHelper.GetRegRequestSummaryResponse res = null;

        try {

            Gson gson = new Gson();
            res = gson.fromJson(response, GetJSONResponseHelper.GetRegRequestSummaryResponse.class);

            // With Status 0, a Navigation of the logoutAndLogin string resource, Inbox or KeepSame
            // shows the server Message in a dialog, each with its own action code. Any other
            // Navigation, or a Status other than 0 or 1, shows nothing.
            if (res.Status == 0) {

                if (res.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {

                    AppUtils.showActionDialog(context, "Membership Request", res.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 2, false);

                } else if (res.Navigation.equalsIgnoreCase("Inbox")) {

                    AppUtils.showActionDialog(context, "Membership Request", res.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);

                } else if (res.Navigation.equalsIgnoreCase("KeepSame")) {

                    AppUtils.showActionDialog(context, "Membership Request", res.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                }

            } else if (res.Status == 1) {

                // With Status 1 and KeepSame, the reply is copied into a RegRequestDetails, kept
                // for onRestart and shown.
                if (res.Navigation.equalsIgnoreCase("KeepSame")) {

                    RegRequestDetails regRequestDetails = new RegRequestDetails();
                    regRequestDetails.id = res.ID;
                    regRequestDetails.personName = res.PersonName;
                    regRequestDetails.imageName = res.ImageName;
                    regRequestDetails.regStatus = res.RegStatus;
                    regRequestDetails.comments = res.Comments;
                    regRequestDetails.dateSubmitted = res.DateSubmitted;

                    lastRegRequest = regRequestDetails;
                    showRegRequest(regRequestDetails);

                } else if (res.Navigation.equalsIgnoreCase("ViewProfile")) {

                    // save details
                    VVPollApp.setRegReqId(res.ID);
                    // The ID and status are saved through VVPollApp before leaving. This screen
                    // then finishes, so back from the profile does not return here.
                    VVPollApp.setRegReqStatus(res.RegStatus);

                    // open view profile screen
                    AppUtils.startViewProfileActivity(context, res.ProfileID, 1, false);
                    finish();
                }
            }
        } catch (Exception ex) {
            // Any parse failure lands here and is reported with the raw response. That includes a
            // null result from an empty body and a missing Navigation field.
            AppUtils.reportRequestError(context, response, "GetRegRequestSummaryResponse", ex);
        }
    }

    /**
     * Cancels by the same two tag strings used when sending. Errors are logged and swallowed, so
     * onStop, onDestroy and back handling carry on.
     */
    public void cancelPendingRequests() {
        try {
            // cancel pending requests
            VVPollApp.getInstance().cancelRequests("Request Registration Status");
            VVPollApp.getInstance().cancelRequests("Reg Request Image");
        } catch (Exception e) {
            AppUtils.logError(context,"RegRequestActivity cancelPendingRequests error:", e);
        }
    }

    // network call back listeners
    @Override
    public void networkReqErrorListener(String reqTag, int errorCode) {

        progressBar.setVisibility(View.GONE);
        progressText.setVisibility( View.GONE );

        // NetworkErrors maps the code to a type. Type 1 gets the no-internet dialog with an empty
        // cancel label; every other type gets a generic error dialog.
        int errorType = NetworkErrors.getErrorType(errorCode);
        if (errorType == 1) {

            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet), context.getResources().getString(R.string.check_internet), context.getResources().getString(R.string.ok), "", 11, false);

        } else {

            AppUtils.showActionDialog(context, "Error", context.getResources().getString(R.string.err_msg) , context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
        }
    }

    @Override
    public void networkReqSuccessListener( String url, String reqTag, String response) {


        // Only the status request's tag is handled; any other tag is ignored.
        if ("Request Registration Status".equals(reqTag)) {

            handleResponse(response);
        }
    }

    @Override
    public void onBackPressed() {
        // Pending requests are cancelled before the default back handling closes the screen.
        cancelPendingRequests();
        super.onBackPressed();
        AppUtils.overrideTransition(context, 2);
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickCancel(View view) {
        // Goes down to onBackPressed, so cancel also cancels pending requests and plays the
        // transition.
        onClickBack(view);
    }

    public void onClickGoInbox(View view) {
        // Opens the inbox without finishing, so this screen stays on the back stack.
        AppUtils.startInboxActivity(context, 1);
    }

    public void onClickStartNewReg(View view) {
        AppUtils.startNewRegActivity(context, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_request);

        context = this;

        // Without a session, the login screen is opened with this class's simple name under
        // RedirectedActivity. This screen then finishes before any view setup.
        if( !VVPollApp.getInstance().getSessionManager().isLoggedIn() ) {

            Bundle bundle = new Bundle();
            bundle.putString("RedirectedActivity", RegRequestActivity.class.getSimpleName() );
            AppUtils.startLoginActivity( context, 1, bundle);
            finish();

        } else {

            // Check Reg status
            if (VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) {

                // navigate to Inbox
                AppUtils.startInboxActivity(context, 2);
                // An approved status skips the request entirely and finishes this screen after
                // opening the inbox.
                finish();

            } else {

                // Views are looked up only on this branch; on the two redirect branches
                // progressBar and scrollView stay null.
                setupToolbar();

                scrollView = findViewById(R.id.ScrlView);
                progressBar = findViewById(R.id.progressBar);

                AppUtils.tintProgressBar(context, progressBar);

                progressText = findViewById(R.id.progressText);
                progressText.setText(VVPollApp.getInstance().translate("Loading.Please wait..."));

                AppUtils.applyNativeFace(context, progressText);

                Map<String, String> postParams = new HashMap<String, String>();
                // The f parameter selects GetRegRequestSummary; onRestart builds the same map
                // again.
                postParams.put("f", "GetRegRequestSummary");

                // send request
                String servPath = ConfigManager.shared().getV1ApiUrlPath();
                sendStatusRequest(servPath, postParams);
            }

        }
    }


    // setting menu bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.regrequest_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        cancelPendingRequests();
        super.onDestroy();
    }

    // handle menu click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the edit item is handled: it opens the new-registration form without finishing.
        // Every item still reaches the superclass.
        switch(item.getItemId()) {

            case R.id.edit_menu:
                AppUtils.startNewRegActivity(context, 1);
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each top-level item's submenu titles are translated and passed to buildTextForLanguage
        // with a whitespace regex. This happens on every menu preparation.
        for (int i = 0; i < menu.size(); i++) {
            SubMenu subMenu = menu.getItem(i).getSubMenu();
            for (int j = 0; j < subMenu.size(); j++) {
                MenuItem subMenuItem = subMenu.getItem(j);

                CharSequence updatedTitle = AppUtils.buildTextForLanguage(context,
                        VVPollApp.getInstance().translate(subMenuItem.getTitle().toString()), "\\s+");

                subMenuItem.setTitle(updatedTitle);
            }
        }
        return true;

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Requests cancelled in onStop are sent again when the screen comes back.
        if (progressBar.getVisibility() == View.VISIBLE) {
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("f", "GetRegRequestSummary");
            sendStatusRequest(ConfigManager.shared().getV1ApiUrlPath(), postParams);
        } else if (lastRegRequest != null) {
            showRegRequest(lastRegRequest);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the status and photo requests while the screen is hidden; onRestart decides
        // whether to send again.
        cancelPendingRequests();
    }
}
