/*
 * Lets the user write a message, attach optional photos and post it to the server, keeping an
 * unsent draft in the "newMsgPref" preferences. onCreate binds the views and restores the draft.
 * When no approved registration is stored, onCreate also prepares a GetRegStatus request, and
 * onStart sends it while the loading dialog is up; the reply can reveal the mobile-number field or
 * send the user elsewhere. Photos pass from the picker through buildImageInfos into the viewer,
 * then back into imageInfos and the grid adapter. Save validates, asks for confirmation and posts
 * the text; only after the server accepts it are the photos queued for a background service and a
 * confirmation page shown in the WebView.
 */
package com.miraren.vvpoll;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.miraren.kdovp.imgpicker.CTImageInfo;
import com.miraren.kdovp.imgpicker.GalleryAdapter;
import com.miraren.kdovp.imgpicker.MainActivity;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.MessageImageUpload;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class NewMessageActivity extends CTDrawerActivity
    implements NetworkCallback, GalleryAdapter.ItemSelectionListener {
    private EditText messageInput;
    private EditText mobileNoInput;
    private TextView mobileNoLabel;
    GalleryAdapter imageAdapter;
    ExpandableHeightGridView imageGrid;
    private ImageView selectedImageView;
    RelativeLayout mobileNoLayout;
    private WebView browser;
    private ProgressBar progressBar;
    private TextView progressText;
    private ScrollView scrollView;
    /**
     * Set once the server accepts the message; from then on showLoginOrRegister stops writing the
     * draft, so the cleared preferences stay empty.
     */
    private boolean submitted = false;

    /**
     * Paths handed to the picker as its preselection. setNavigationListener rebuilds this list
     * from imageInfos, and the picker's result replaces it whole.
     */
    ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * The current photo list in display order, shared by the viewer, the grid adapter and the
     * draft. The draft restore and the picker and viewer results replace it, and a cancelled
     * viewer empties it.
     */
    ArrayList<CTImageInfo> imageInfos = new ArrayList<>();
    /**
     * Maps an original path to its last known info. setNavigationListener snapshots it so that
     * buildImageInfos can keep captions, edits and rotation when the user picks again.
     */
    HashMap<String, CTImageInfo> imageInfoByPath = new HashMap<>();

    private DbManager uploader;
    private Context context;
    /**
     * At most one dialog is kept here, and every path that dismisses it also sets it to null,
     * which is why creators test for null before building a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Non-null while a GetRegStatus request is wanted. onStart sends it only when this holds
     * f=GetRegStatus and the loading dialog is showing; the reply or a status network error resets
     * it to null.
     */
    private HashMap<String, String> pendingRequestParams = null;

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
    }

    /**
     * Called when the views are bound and again when the WebView finishes or fails loading, so the
     * progress views show only while the confirmation page loads.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }

    /**
     * Builds a fresh list in picker order, carrying over caption, editedPath and rotation from any
     * entry already known for the same path so re-picking keeps earlier edits; paths new to the map
     * get default fields.
     */
    private ArrayList<CTImageInfo> buildImageInfos(ArrayList<String> selectedPaths) {
        ArrayList<CTImageInfo> updatedList = new ArrayList<>();
        for (String path : selectedPaths) {
            CTImageInfo imageInfo = new CTImageInfo();
            imageInfo.originalPath = path;
            // Example: if the map holds a.jpg with a caption and the picker returns [b.jpg,
            // a.jpg], the result is b.jpg with default fields first, then a.jpg with its caption,
            // edited path and rotation kept.
            if (imageInfoByPath.containsKey(path)) {
                CTImageInfo previousInfo = imageInfoByPath.get(path);
                imageInfo.caption = previousInfo.caption;
                imageInfo.editedPath = previousInfo.editedPath;
                imageInfo.rotation = previousInfo.rotation;
            }
            updatedList.add(imageInfo);
        }
        return updatedList;
    }

    /**
     * Clears the pending request first so onStart will not resend it, then closes the loading
     * dialog. Status 0 shows the server's message with an action chosen by Navigation. Status 1
     * with KeepSame stores the registration id and status, then switches community, asks the user
     * to register, or reveals the mobile-number field. Any other Status or Navigation value does
     * nothing.
     */
    private void handleRegStatusResponse(String response) {
        pendingRequestParams = null;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        try {
            GetJSONResponseHelper.GetRegStatusResponse regStatusResponse =
                    new Gson().fromJson(
                            response, GetJSONResponseHelper.GetRegStatusResponse.class);
            if (regStatusResponse.Status == 0) {
                if (regStatusResponse.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(context, "New Message", regStatusResponse.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 2, false);
                } else if (regStatusResponse.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "New Message", regStatusResponse.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
                } else if (regStatusResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "New Message", regStatusResponse.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if (regStatusResponse.Status == 1) {
                if (regStatusResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    VVPollApp.setRegReqId(regStatusResponse.RegRequestID);
                    VVPollApp.setRegReqStatus(regStatusResponse.RegStatus);
                    // Zero and the current community ID both skip the switch; any other ID
                    // switches community and skips the checks below.
                    if (regStatusResponse.TransferToCommunityID != 0 && regStatusResponse.TransferToCommunityID != ConfigManager.shared().getCommunityID()) {
                        AppUtils.changeCommunity(context, regStatusResponse.TransferToCommunityID);
                    } else {
                        if (!regStatusResponse.CanSubmitNewMessage) {
                            AppUtils.showActionDialog(context, "New Message", "Please submit registration form if you want to send new message", "Register", context.getResources().getString(R.string.Cancel), 3, true);
                        } else {
                            if (regStatusResponse.RegRequestID == 0) {
                                // Making this layout visible is what turns on mobile-number
                                // validation in setupToolbar.
                                mobileNoLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        } catch (Exception Ex) {
            AppUtils.reportRequestError(context, response, "getRegRequestStatus", Ex);
        }
    }

    /**
     * Drops the pending status request so a later onStart does not resend it. Error code 1 gets
     * the no-internet dialog with a Connect button; any other code gets the generic error.
     */
    private void showNetworkError(int NetworkErrorCode) {
        pendingRequestParams = null;
        if (NetworkErrorCode == 1) {
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet), context.getResources().getString(R.string.check_internet), context.getResources().getString(R.string.ok), "Connect", 15, false);
        } else {
            AppUtils.showActionDialog(context, "Error", context.getResources().getString(R.string.err_msg), context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
        }
    }

    /**
     * Snapshots imageInfos into the path map and list before launching, so a later picker call
     * preselects the same photos. The list goes to the viewer as JSON and comes back through
     * onActivityResult under request code 1.
     */
    private void openImageViewer(int selectedPosition) {
        setNavigationListener();
        Gson gson = new Gson();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("listImageInfo", gson.toJson(imageInfos));
        intent.putExtra("selectedPosition", selectedPosition);
        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * Sends GetRegStatus with pendingRequestParams as its parameters, tagged so that replies and
     * errors route back through the network listeners and hideKeyboard can cancel it. When offline
     * it closes the loading dialog and shows the no-internet message, leaving pendingRequestParams
     * set.
     */
    private void loadProfileHeader() {
        if (AppUtils.isNetworkConnected()) {
            ServerRequest req = new ServerRequest(context, ConfigManager.shared().getV1ApiUrlPath(), pendingRequestParams);
            req.setRetryCount(1);
            req.sendRequest("Request GetRegStatus", Request.Priority.IMMEDIATE, 0L, false);
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet), context.getResources().getString(R.string.check_internet), context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
        }
    }

    // Saves the unsent message as a draft
    private void showLoginOrRegister() {
        // The draft was cleared after a successful send, and writing here would bring it back.
        if (submitted) return;
        SharedPreferences pref = context.getSharedPreferences("newMsgPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new GsonBuilder().create();
        // Stores the adapter's images rather than imageInfos, so the draft matches what the grid
        // holds.
        String json = gson.toJson(imageAdapter.getImages());
        editor.putString("list", json);
        editor.putString("MobileNo",mobileNoInput.getText().toString());
        editor.putString("MsgBody",messageInput.getText().toString());
        // apply writes asynchronously, which keeps onPause from blocking on disk.
        editor.apply();
    }

    // Restores the saved draft
    private void createProfileImageListener() {
        SharedPreferences pref = context.getSharedPreferences("newMsgPref", MODE_PRIVATE);

        messageInput.setText(pref.getString("MsgBody", ""));
        mobileNoInput.setText(pref.getString("MobileNo", ""));

        // With no saved list this is null, and Gson returns null for null input, so the grid stays
        // hidden and imageInfos keeps its empty list.
        String json = pref.getString("list", null);
        Gson gson = new GsonBuilder().create();
        CTImageInfo[] arr = gson.fromJson(json, CTImageInfo[].class);
        if (arr != null) {
            // Copied into a new ArrayList because Arrays.asList is fixed-size, and imageInfos is
            // later cleared in place when the viewer is cancelled.
            imageInfos = new ArrayList<>(Arrays.asList(arr));
            imageAdapter.replaceImages(imageInfos);
            imageGrid.setVisibility(View.VISIBLE);
        }
    }

    // Opens the image picker
    private void createProfileErrorListener() {
        // Rebuilds imagePaths from imageInfos first, so the picker opens with the current photos
        // already selected, a limit of 15 and no camera option.
        setNavigationListener();
        com.sangcomz.fishbun.FishBun.with(this)
                .setPickerCount(15)
                .setActionBarColor(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimaryDark))
                .setArrayPaths(imagePaths)
                .setCamera(false)
                .startAlbum();
    }

    private void setNavigationListener() {
        // Both collections are cleared before refilling so that photos removed in the viewer leave
        // no stale entries. A duplicate original path keeps only its last info in the map but
        // appears twice in imagePaths.
        imageInfoByPath.clear();
        imagePaths.clear();
        for (CTImageInfo info : imageInfos) {
            imageInfoByPath.put(info.originalPath, info);
            imagePaths.add(info.originalPath);
        }
    }

    // Validates the message body and, when shown, the mobile number
    private boolean setupToolbar() {

        // Text made only of whitespace counts as empty.
        if (messageInput.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context,
                    "Message Content",
                    "Please enter message content",
                    context.getResources().getString(R.string.ok),
                    context.getResources().getString(R.string.Cancel), 11, false);
            messageInput.requestFocus();
            return false;
        } else if (mobileNoLayout.getVisibility() == View.VISIBLE) {
            String mobileNo = mobileNoInput.getText().toString().trim();
            String errMsg = "";
            if (mobileNo.length() == 0) {
                errMsg = "Enter Your Mobile Number";
            } else if (!Pattern.matches("^[+\\-0123456789]{10,15}$", mobileNoInput.getText().toString().trim())) {
                errMsg = "Invalid Mobile Number";
            }
            if (!errMsg.isEmpty()) {
                AppUtils.showActionDialog(context,
                        "Mobile Number",
                        errMsg,
                        context.getResources().getString(R.string.ok),
                        context.getResources().getString(R.string.Cancel), 11, false);
                mobileNoInput.requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Binds the views, attaches the grid adapter and configures the WebView. It must run before
     * setLabels and the draft restore in onCreate, because both use these fields.
     */
    private void openListMembers() {
        scrollView = findViewById(R.id.ScrlView);
        imageGrid = findViewById(R.id.gridGallery);
        imageGrid.setExpanded(true);
        imageAdapter = new GalleryAdapter(context);
        imageGrid.setAdapter(imageAdapter);
        selectedImageView = findViewById(R.id.select_msg_img);
        messageInput = findViewById(R.id.txtMsgBody);
        mobileNoLayout = findViewById(R.id.layoutMobileNo);
        mobileNoInput = findViewById(R.id.txtMobileNo);
        mobileNoLabel = findViewById(R.id.lblMobileNo);
        AppUtils.makeEditTextsMultiline(findViewById(android.R.id.content));
        browser = findViewById(R.id.browser);
        createAvatarImage();
        AppUtils.enableWebViewZoom(browser);
        progressBar = findViewById(R.id.progressBar);
        AppUtils.tintProgressBar(context, progressBar);
        progressText = findViewById(R.id.progressText);
        hideProgress();
        messageInput.setHint(VVPollApp.getInstance().translate("Enter Message Content"));
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createAvatarImage() {
        WebSettings webSettings = browser.getSettings();
        // DOM storage is enabled only from API level 7 up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            webSettings.setDomStorageEnabled(true);
        }
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        browser.setWebViewClient(new NewMessageActivity.MessagePageClient());
    }

    private void setLabels() {
        mobileNoLabel.setText(VVPollApp.getInstance().translate("Mobile Number"));
        progressText.setText(VVPollApp.getInstance().translate("Loading.Please wait..."));
        AppUtils.applyNativeFace(context, findViewById(android.R.id.content));
    }

    /**
     * Posts only the text fields and the photo count in PhotosCount; the photos themselves are
     * queued after the server returns a MessageRequestID. If a dialog still exists it is reused
     * rather than replaced.
     */
    private void sendMessage() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(AppUtils.getTextAsCharSequence(context,"Posting Message..."));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        AppUtils.trackDailyOnce(context, "Message Submitted", true);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Function", "MessageRequest");
        params.put("Category", "");
        params.put("MessageType", "");
        params.put("Body", messageInput.getText().toString().trim());
        params.put("SubmitterName", "");
        params.put("SubmitterVillage", "");
        params.put("SubmitterArea", "");
        params.put("SubmitterCellNumber", mobileNoInput.getText().toString().trim());
        params.put("PhotosCount", String.valueOf(imageAdapter.getImages().size()));
        ServerRequest req = new ServerRequest(context, 1, ConfigManager.shared().getV1ApiUrlPath(), params);
        req.setRetryCount(0);
        req.sendRequest("Request Send New Message", Request.Priority.HIGH, 0L, false);
    }

    @Override
    public void onImageSelected(CTImageInfo selectedImage) {
        // indexOf depends on how CTImageInfo defines equality; an item not found in imageInfos
        // passes -1 to the viewer.
        openImageViewer(imageInfos.indexOf(selectedImage));
    }

    /**
     * Handles the reply to the send request. Status 0 shows the server's message. Status 1 with
     * Inbox clears the draft, queues each adapter image under the returned MessageRequestID,
     * starts the upload service and swaps the form for the confirmation page. Any other
     * combination leaves the form as it is.
     */
    public void resolveMarketCategory(String response) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        try {
            GetJSONResponseHelper.MessageRequestResponse messageRequestResponse =
                    new Gson().fromJson(
                            response, GetJSONResponseHelper.MessageRequestResponse.class);
            if (messageRequestResponse.Status == 0) {
                if (messageRequestResponse.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "New Message", messageRequestResponse.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
                } else if (messageRequestResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "New Message", messageRequestResponse.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if (messageRequestResponse.Status == 1) {
                if (messageRequestResponse.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.clearSharedPrefs(context, "newMsgPref");
                    // Set together with clearing the preferences, so the pause that follows does
                    // not save the sent message again.
                    submitted = true;
                    if (!imageAdapter.getImages().isEmpty()) {
                        List<CTImageInfo> imagesList = imageAdapter.getImages();
                        List<MessageImageUpload> imagesToUploadList = new ArrayList<>();
                        for (int i = 0; i < imagesList.size(); i++) {
                            MessageImageUpload imageToUpload = new MessageImageUpload();
                            imageToUpload.MessageRequestID = messageRequestResponse.MessageRequestID;
                            imageToUpload.ctImageInfo = imagesList.get(i);
                            imageToUpload.ImageUrl = imageToUpload.ctImageInfo.originalPath; //set image path
                            imagesToUploadList.add(imageToUpload);
                        }
                        uploader.insertAllMessageImagesToUpload(imagesToUploadList);
                        // The queued photos are uploaded in the background by MsgUploadService.
                        context.startService(new Intent(context, com.miraren.kdovp.service.MsgUploadService.class));
                    }
                    showProgress();
                    HashMap<String, String> params = new HashMap<>();
                    // The page name is NewMessageConfirmation plus the language code plus .html.
                    // If getLanguage returns ENG, that gives NewMessageConfirmationENG.html,
                    // followed by the RightNow query built from the time-slot key.
                    params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
                    browser.loadUrl(ServerUrls.resourceBaseUrl + "NewMessageConfirmation"
                            + VVPollApp.getInstance().getLanguage() + ".html?" + AppUtils.buildQueryString(params));
                    browser.setVisibility(View.VISIBLE);
                    // The form's scroll view is hidden so that only the confirmation page remains
                    // on screen.
                    scrollView.setVisibility(View.GONE);
                }
            }
        } catch (Exception Ex) {
            AppUtils.reportRequestError(context, response, "MessageRequestResponse", Ex);
        }
    }

    /**
     * Both drawer hooks are empty, so this screen adds no drawer behaviour of its own.
     */
    @Override
    public void setupDrawerToggle(int currentTab) {
    }

    @Override
    public void initDrawer() {
    }

    // Cancels the pending registration status request
    public void hideKeyboard() {
        try {
            // Called from onStop and onDestroy; a failure to cancel is only logged.
            // pendingRequestParams survives the cancel, so the next onStart can resend while the
            // loading dialog is still up.
            VVPollApp.getInstance().cancelRequests("Request GetRegStatus");
        } catch (Exception Ex) {
            AppUtils.logError(context, "NewMessageActivity cancelPendingRequests error:", Ex);
        }
    }

    @Override
    public void networkReqErrorListener(String reqName, int NetworkErrorCode) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if ("Request GetRegStatus".equals(reqName)) {
            showNetworkError(NetworkErrorCode);
        } else {
            if (NetworkErrorCode == 1) {
                AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet), context.getResources().getString(R.string.check_internet), context.getResources().getString(R.string.ok), "", 11, false);
            } else {
                AppUtils.showActionDialog(context, "Error", context.getResources().getString(R.string.err_msg), context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            }
        }
    }

    @Override
    public void networkReqSuccessListener(String apiURL, String reqName, String response) {
        if ("Request GetRegStatus".equals(reqName)) {
            handleRegStatusResponse(response);
        } else if ("Request Send New Message".equals(reqName)) {
            resolveMarketCategory(response);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 27:
                if (resultCode == RESULT_OK) {
                    imagePaths = data.getStringArrayListExtra(com.sangcomz.fishbun.define.Define.INTENT_PATH);
                    imageInfos = buildImageInfos(imagePaths);
                    openImageViewer(0);
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<CTImageInfo>>() {}.getType();
                    String json = data.getStringExtra("listImageInfo");
                    if (json != null) {
                        imageInfos = gson.fromJson(json, type);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    imageInfos.clear();
                } else {
                    break;
                }
                // Both the OK and the Cancel paths reach here, so the grid mirrors imageInfos
                // after the viewer closes.
                imageAdapter.setImagesWithSelection(imageInfos, -1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Below API 21 a custom exit transition is applied after the default back handling.
        if (Build.VERSION.SDK_INT < 21) {
            AppUtils.overrideTransition(context, 2);
        }
    }

    public void onClickBack(View view) {
        this.onBackPressed();
    }

    /**
     * Cancel behaves exactly like Back.
     */
    public void onClickCancel(View view) {
        onClickBack(view);
    }

    /**
     * Validation runs first, then the connection check. Only the confirmation dialog's primary
     * button calls sendMessage; the secondary and dismiss callbacks do nothing, so declining
     * leaves the form as it is.
     */
    public void onClickSave(View view) {
        if (!setupToolbar()) return;

        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet), context.getResources().getString(R.string.check_internet), context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 1, false);
        } else {
            DialogHelper permissionDialog = new DialogHelper(context);
            permissionDialog.setListener(new DialogHelper.DialogCallback() {
                @Override
                public void onSecondaryAction() {
                }

                @Override
                public void onDismiss() {
                }

                @Override
                public void onPrimaryAction() {
                    sendMessage();
                }
            });
            permissionDialog.showPermissionRationale("New Message", "Send Message?", "Send", "Cancel", true, false);
        }
    }

    public void onClickSelectPhoto(View v) {
        // With photos already chosen, the viewer opens at the first one; with none, the picker
        // opens directly.
        if (imageInfos.size() > 0) {
            openImageViewer(0);
        } else {
            createProfileErrorListener();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);
        context = this;
        refreshProfile();
        setSearchHint(VVPollApp.getInstance().translate("New Message"), false);
        uploader = DbManager.getInstance();

        openListMembers();
        setLabels();
        createProfileImageListener();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            boolean isFocusable = bundle.getBoolean("focusable");
            if (isFocusable) {
                messageInput.requestFocus();
            }
        }
        // The status check is needed only when the stored registration status is not approved and
        // no registration request id is stored.
        if (!VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus) && VVPollApp.getRegReqId() == 0) {
            pendingRequestParams = new HashMap<>();
            pendingRequestParams.put("f", "GetRegStatus");
            // onStart looks for this dialog: while it shows and the GetRegStatus parameters are
            // set, onStart calls loadProfileHeader.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(AppUtils.getTextAsCharSequence(context,"Loading status..."));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        hideKeyboard();
        showLoginOrRegister();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps the draft current even if the process ends before onDestroy
        // runs.
        super.onPause();
        showLoginOrRegister();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (uploader.getMessageImageUploadCount(0) > 0) {
            uploader.getMessageImageUploadCount(1);
            uploader.getMessageImageUploadCount(-1);
        }
    }

    @Override
    public void onStart() {
        // Runs on every start, including returns from the picker and the viewer. A logged-out user
        // gets a login prompt and the loading dialog is dropped. A logged-in user with the loading
        // dialog up and the status request pending triggers the request. Any other dialog still
        // showing is closed.
        super.onStart();
        if (!VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            AppUtils.showActionDialog(context, "New Message", "Please Login to Send New Message", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 2, true);
        } else if (progressDialog != null && progressDialog.isShowing() && pendingRequestParams != null && pendingRequestParams.get("f").equals("GetRegStatus")) {
            loadProfileHeader();
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the status request while the screen is not visible; onStart can send it again
        // because the pending parameters survive.
        hideKeyboard();
    }

    /**
     * Keeps the progress views in step with page loads. On a load error it hides them and opens
     * the inbox instead of leaving the failed page on screen.
     */
    private class MessagePageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideProgress();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgress();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hideProgress();
            AppUtils.startInboxActivity(context, 2);
        }
    }
}
