/*
 * Lets a signed-in user write a text message, attach up to 15 photos from a picker, edit, rotate,
 * caption or delete them, and post the message to the server. On create it binds the views,
 * restores a draft from the "newMsgPref" preferences and, when registration is not yet approved,
 * stores a pending GetRegStatus request that onStart sends. Picker and editor results come back
 * through onActivityResult and rebuild the shared imageInfos list, the path list and the
 * path-keyed map, which the GalleryAdapter displays. Network replies return through the
 * NetworkCallback methods, matched by request name. A successful post queues image uploads in the
 * DbManager or opens the web view.
 */
package com.miraren.kdovp.imgpicker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.CTDrawerActivity;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.DialogHelper;
import com.miraren.vvpoll.ExpandableHeightGridView;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.MessageImageUpload;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds the whole compose flow. The three image collections (imagePaths, imageInfos, imageInfoMap)
 * describe the same selection and are rebuilt from each other, so any change to one must be
 * followed by a resync before the picker is relaunched or the list is saved.
 */
public class ModifiedMessageActivity extends CTDrawerActivity  implements NetworkCallback,
GalleryAdapter.ItemSelectionListener
{

    /* private datamembers */
    private ImageView selectMsgImage;
    /**
     * Message text. validateInputs requires it to be non-blank, and it is saved into and restored
     * from the draft preferences.
     */
    private EditText bodyEdit;
    /**
     * Hidden at first. handleRegStatusResponse shows it only when the server reports no
     * registration request, and validateInputs checks the mobile number only while it is visible.
     */
    RelativeLayout mobileNoLayout;
    private EditText mobileNoEdit;
    private TextView mobileNoLabel;
    /**
     * A single shared dialog, used both for the registration-status check and for posting. Every
     * dismiss path sets it back to null, so the null checks elsewhere can tell whether one is
     * still open.
     */
    private ProgressDialog progressDialog;
    private ScrollView scrollView;
    /**
     * Set to this activity in onCreate before any other setup, because every helper below builds
     * dialogs, toasts and preferences from it.
     */
    private Context activityContext;
    private ProgressBar progressBar;
    private TextView progressText;
    ExpandableHeightGridView galleryGrid;
    ImageView mainImage;
    EditText captionEdit;
    LinearLayout buttonLayout;
    RelativeLayout msgTypeLayout;
    GalleryAdapter imageAdapter;
    /**
     * Picker limit. The same count appears as a literal 15 in updateImageList, so change both
     * together.
     */
    private final int maxImageCount = 15;
    /**
     * Plain file paths of the current selection. They are handed to the picker so it reopens with
     * the same images checked.
     */
    ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Working list shown by the gallery. It may end with one extra entry of imageType 1, which is
     * an "add image" placeholder and not a photo.
     */
    ArrayList<CTImageInfo> imageInfos = new ArrayList<CTImageInfo>();
    /**
     * Keyed by path, so per-image edits (caption, edited path, rotation, type) survive when
     * toImageInfos rebuilds the list from a fresh path list. With duplicate paths, the last entry
     * wins.
     */
    HashMap<String, CTImageInfo> imageInfoMap = new HashMap<String, CTImageInfo>();
    /**
     * True while images are being managed. It controls whether the picker menu is inflated and
     * whether menu items respond.
     */
    boolean pickerMode = false;
    private DbManager imageUploadManager = DbManager.getInstance() ;
    /**
     * Set only after the server accepts the message. It stops onPause/onDestroy from writing the
     * sent message back as a draft after the preferences were cleared.
     */
    private boolean submitted = false; // used in saveDraft
    /**
     * Non-null means a GetRegStatus call is pending. onStart sends it, and both the success and
     * error handlers reset it to null so it is not sent again.
     */
    private HashMap<String, String> requestParams = null;

   //method to show progress
    private void showProgressDialog()
    {
        // Reuses a dialog that is already showing rather than stacking a second one. A dialog that
        // exists but is hidden gets replaced.
        if (progressDialog == null || !progressDialog.isShowing())
        {
            progressDialog = new ProgressDialog(activityContext);
            progressDialog.setMessage(AppUtils.getTextAsCharSequence(activityContext, "Loading status...")); // message to be shown on progress loading
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    //method to hide progress dialog
    private void dismissProgressDialog()
    {
        // Clearing the reference after dismiss lets showProgressDialog and postMessage create a
        // fresh dialog next time.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void requestRegStatus()
    {
        // When offline, no request is made. The pending dialog is closed here because no network
        // callback will ever arrive to close it.
        if (AppUtils.isNetworkConnected())
        {
            // Uses the constructor without a method argument, with requestParams as the payload.
            // requestParams must therefore be non-null when this runs, which onStart checks.
            ServerRequest request = new ServerRequest(activityContext, ConfigManager.shared().getV1ApiUrlPath(), requestParams);
            request.setRetryCount(1);
            // This name is the key that networkReqSuccessListener, networkReqErrorListener and
            // loadProfileHeader use to route or cancel the reply, so all four strings must match.
            final String requestName = "Send Message GetRegStatus Request";
            request.sendRequest(requestName, Request.Priority.IMMEDIATE, 0L, false);
        }
        else
        {
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
            AppUtils.showActionDialog(activityContext, activityContext.getResources().getString(R.string.no_internet), activityContext.getResources()
                    .getString(R.string.check_internet), activityContext.getResources().getString(R.string.ok), activityContext.getResources().getString(
                    R.string.Cancel), 15, false);
        }
    }

    // save App state
    private void saveDraft()
    {
        // Once the message has been posted there is nothing to keep, and writing here would bring
        // back a draft that resolveMarketCategory just cleared.
        if (submitted)
        {
            return;
        }
        SharedPreferences preferences = activityContext.getSharedPreferences("newMsgPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new GsonBuilder().create();
        // Stores the adapter's current images as a JSON array. setupToolbar reads this back as
        // CTImageInfo[], so the saved shape must stay compatible with that class.
        if (imageAdapter != null)
            editor.putString("list", gson.toJson(imageAdapter.getImages()));
        editor.putString("MobileNo", mobileNoEdit.getText().toString());
        editor.putString("MsgBody", bodyEdit.getText().toString());
        // apply() writes in the background, which is enough here because the next read happens in
        // a later onCreate.
        editor.apply();
    }

    private void confirmAndSend()
    {
        // Validation dialogs are shown inside validateInputs, so a false result only needs to stop
        // here.
        if (!validateInputs())
            return;

        if (AppUtils.isNetworkConnected())
        {
            DialogHelper alertDialog = new DialogHelper(activityContext);
            alertDialog.setListener(new DialogHelper.DialogCallback() {
                @Override
                public void onPrimaryAction() {
                    // Remove the Add Image icon if it is there in the list before sending the images
                    if(imageInfos != null && imageInfos.size() > 1) {
                        if (imageInfos.get(imageInfos.size() - 1).imageType == 1) {
                        createProfileErrorListener();
                     }
                    }

                    if(imageAdapter != null) {
                        // Pushes the trimmed list into the adapter first, because postMessage and
                        // resolveMarketCategory read the images from the adapter, not from
                        // imageInfos.
                        imageAdapter.updateImages(imageInfos);
                        // If user agrees, call the network api to post the message
                        postMessage();
                    }
                    else{
                        Toast.makeText(activityContext,"Some Problem Occurred! Try Later!!!",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSecondaryAction() {
                    // On Cancel do nothing !!!
                }

                @Override
                public void onDismiss() {

                }
            });

            alertDialog.showErrorDialog("New Message", "Send Message?", "Send", "Cancel", true);
        }
        else
        {
            AppUtils.showActionDialog(activityContext, activityContext.getResources().getString(R.string.no_internet), activityContext.getResources().getString(
                    R.string.check_internet), activityContext.getResources().getString(R.string.ok), activityContext.getResources().getString(
                    R.string.Cancel), 1, false);
        }

    }
    // validate whether text field or phone number field are proper or not. If not, a dialog is shown.
    private boolean validateInputs()
    {
        // The first invalid field found is recorded here. A non-null value means validation failed
        // and tells which field gets focus.
        EditText focusObj = null;

        if (bodyEdit.getText().toString().trim().length() == 0)
        {
            AppUtils.showActionDialog(activityContext, "Message Content", "Please enter message content", activityContext.getResources().getString(
                    R.string.ok), activityContext.getResources().getString(R.string.Cancel), 11, false);
            focusObj = bodyEdit;
        }
        else if (mobileNoLayout.getVisibility() == View.VISIBLE)
        {
            // Runs only when the mobile field is visible. A hidden field is never checked even if
            // it holds text.
            if (mobileNoEdit.getText().toString().trim().length() == 0)
            {
                AppUtils.showActionDialog(activityContext, "Mobile Number", "Enter Your Mobile Number", activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel), 11, false);
                focusObj = mobileNoEdit;
            }
            else if (!Pattern.matches("^[+\\-0123456789]{10,15}$", mobileNoEdit.getText().toString().trim()))
            {
                AppUtils.showActionDialog(activityContext, "Mobile Number", "Invalid Mobile Number", activityContext.getResources().getString(R.string.ok),
                        activityContext.getResources().getString(R.string.Cancel), 11, false);
                focusObj = mobileNoEdit;
            }
        }

        boolean inputsValid = focusObj == null;
        if (focusObj != null)
        {
            focusObj.requestFocus();
        }
        return inputsValid;
    }
    //posts the message to the server
    private void postMessage()
    {
        // An existing dialog is kept as is, even when it is not showing. In that case no new
        // "Posting Message..." dialog appears for this post.
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(activityContext);
            progressDialog.setMessage(AppUtils.getTextAsCharSequence(activityContext, "Posting Message...")); // message to be shown on progress loading
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        AppUtils.trackDailyOnce(activityContext, "Message Submitted", true);
        Map<String, String> data = new HashMap<>();
        data.put("Function", "MessageRequest");
        data.put("Category", "");
        data.put("MessageType", "");
        data.put("Body", bodyEdit.getText().toString().trim());
        data.put("SubmitterName", "");
        data.put("SubmitterVillage", "");
        data.put("SubmitterArea", "");
        data.put("SubmitterCellNumber", mobileNoEdit.getText().toString().trim());
        // Counts the adapter's images, which confirmAndSend has already stripped of the
        // placeholder. The images themselves are not part of this request and are uploaded after
        // the server returns a MessageRequestID.
        data.put("PhotosCount", String.valueOf(imageAdapter.getImages().size()));

        ServerRequest loginRequest = new ServerRequest(activityContext, Request.Method.POST, ConfigManager.shared().getV1ApiUrlPath(), data);
        // No retries, so a timed-out post is not submitted twice. Failures go to
        // networkReqErrorListener under this request name.
        loginRequest.setRetryCount(0);
        final String requestName = "Request Send New Message";
        loginRequest.sendRequest(requestName, Request.Priority.HIGH, 0L, false);
    }

    /**
     * Opens WebVIewActivity and finishes, so Back from there does not return to the submitted
     * form.
     */
    private void openWebView()
    {
        Intent contIntent = new Intent(this, WebVIewActivity.class);
        startActivity(contIntent);
        AppUtils.overrideTransition(activityContext, 1);
        //User is redirected to inbox, then this page is discarded
        finish();
    }

    private void hideProgressViews()
    {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }

    /**
     * Keeps the placeholder rule. Above 15 entries the last one is removed; below 15, a
     * placeholder is appended if the last entry is not already one; at exactly 15, nothing
     * changes. For example, four photos become five entries with the placeholder last.
     */
    private void updateImageList(){

        if(imageAdapter != null && imageInfos != null && imageInfos.size() > 0){

            // Removes only the last entry, so this assumes the overflow entry is the trailing
            // placeholder.
            if(imageInfos.size() > 15){
                createProfileErrorListener();
            }
            else if(imageInfos.size() < 15){
                if(imageInfos.get(imageInfos.size()-1).imageType != 1){
                    createProfileImageListener();
                }
            }
            setSearchHint(VVPollApp.getInstance().translate(""), false);
        }
    }

    @Override
    public void initDrawer() {

        hideKeyboard();

    }

    /**
     * Syncs the path list from the working list first, so the picker opens with the current
     * selection pre-checked and limited to maxImageCount. The chosen paths come back to
     * onActivityResult under request code 27.
     */
    public void hideKeyboard() {
        syncImageLists();
        com.sangcomz.fishbun.FishBun.with(this).setPickerCount(maxImageCount).setActionBarColor(
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorPrimaryDark)).setArrayPaths(imagePaths).setCamera(false).startAlbum();
    }

    /**
     * Cancels any in-flight registration-status request by its name tag, so a reply does not reach
     * an activity that is stopping. Failures are only logged.
     */
    public void loadProfileHeader() {
        try {
            VVPollApp.getInstance().cancelRequests((Object) "Send Message GetRegStatus Request");
        }catch (Exception e){
            AppUtils.logError(activityContext, "NewMessageActivity cancelPendingRequests error:", e);
        }
    }

    /**
     * Builds a fresh CTImageInfo for each path, in picker order. Known paths copy caption,
     * editedPath, rotation and imageType from imageInfoMap; new paths keep the defaults. For
     * example, if "a.jpg" was rotated to 90 and is picked again, its new entry starts at rotation
     * 90.
     */
    private ArrayList<CTImageInfo> toImageInfos(ArrayList<String > imagePaths)
    {

        ArrayList<CTImageInfo> imageInfos = new ArrayList<CTImageInfo>();
        for (String imagePath : imagePaths)
        {
            CTImageInfo imageInfo = new CTImageInfo();
            imageInfo.originalPath = imagePath;
            if (imageInfoMap.containsKey(imagePath))
            {
                CTImageInfo info = imageInfoMap.get(imagePath);
                imageInfo.caption = info.caption;
                imageInfo.editedPath = info.editedPath;
                imageInfo.rotation = info.rotation;
                imageInfo.imageType = info.imageType;
            }
            imageInfos.add(imageInfo);
        }
        return imageInfos;
    }


    /**
     * Rotation is kept in steps of degrees and wrapped back to 0 once it passes 270. For example,
     * three calls with 90 give 90, 180 and 270, and the fourth gives 360, which is stored as 0.
     */
    private void rotateImage(float degrees)
    {
        // Edits the adapter's item at the selected position and then writes it back into
        // imageInfos at the same index. The two lists must therefore line up by position.
        CTImageInfo imageInfo = (CTImageInfo) imageAdapter.getItem(imageAdapter.getSelectedPosition());
        mainImage.startAnimation(AppUtils.createRotateAnimation(imageInfo.rotation, imageInfo.rotation + degrees, 100L));
        // The rotation before this step is passed to the adapter so it can animate the thumbnail
        // from the old angle.
        final float curRotation = imageInfo.rotation;
        imageInfo.rotation = imageInfo.rotation + degrees;
        if(imageInfo.rotation>270){
            imageInfo.rotation=0;
        }
        imageInfos.set(imageAdapter.getSelectedPosition(), imageInfo);
        imageAdapter.updateImages(imageInfos);
        imageAdapter.setAnimatingWithRotation(true, curRotation);
    }

    private void showImage(CTImageInfo imageInfo, ImageView mainImage)
    {
        mainImage.clearAnimation();
        // Prefers the edited file when one exists. An empty editedPath means the image has not
        // been edited, so the original path is shown.
        String imageUrl = (imageInfo.editedPath.length() == 0) ? imageInfo.originalPath : imageInfo.editedPath;
        loadImage(imageInfo, mainImage, imageUrl);
    }

    /**
     * Rebuilds imageInfoMap and imagePaths from imageInfos so toImageInfos can restore per-image
     * data after the picker returns. Entries without a path go into the map but not into the path
     * list.
     */
    private void syncImageLists(){

        if(imageInfoMap != null) {
            imageInfoMap.clear();
        }
        if(imagePaths != null) {
            imagePaths.clear();
        }
        if(imageInfos != null){

            // remove Add image icon
            if(imageInfos.size() > 1 && imageInfos.get(imageInfos.size()-1).imageType == 1){
                createProfileErrorListener();
            }

            for(CTImageInfo imageInfo : imageInfos){
                if(imageInfo != null) {
                    imageInfoMap.put(imageInfo.originalPath, imageInfo);
                    if (imageInfo.originalPath != null && imagePaths != null) {
                        imagePaths.add(imageInfo.originalPath);
                    }
                }
            }
        }
    }


    /**
     * Passes the upload list as JSON under "listImageInfo" and finishes, so Back after uploading
     * does not return to the already-sent form.
     */
    private void startUploadActivity(ArrayList<MessageImageUpload> images)
    {
        Intent contIntent = new Intent(activityContext, UploadImageInfoProgress.class);
        Gson gson = new Gson();
        String json = gson.toJson(images);

        contIntent.putExtra("listImageInfo", json);
        contIntent.putExtra("AlbumTitle", "Test");
        startActivity(contIntent);
        finish();
    }

    private void handleRegStatusResponse(String rspString)
    {
        // The pending check is finished either way, so it is cleared to keep onStart from sending
        // it again.
        requestParams = null;
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        GetJSONResponseHelper.GetRegStatusResponse serverRsp;

        try
        {
            // Create Gson object
            Gson gson = new Gson();
            // Any parsing problem, or a null Navigation string, throws and is reported through the
            // catch below rather than crashing.
            serverRsp = gson.fromJson(rspString, GetJSONResponseHelper.GetRegStatusResponse.class);

            if (serverRsp.Status == 0)
            {
                // error, Message is the desired text for dialog

                // Now show alert dialog
                if (serverRsp.Navigation.equalsIgnoreCase(activityContext.getResources().getString(R.string.logoutAndLogin)))
                {
                    AppUtils.showActionDialog(activityContext, "New Message", serverRsp.Message, activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel), 2, false);
                }
                else if (serverRsp.Navigation.equalsIgnoreCase("Inbox"))
                {
                    AppUtils.showActionDialog(activityContext, "New Message", serverRsp.Message, activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel), 15, false);
                }
                else if (serverRsp.Navigation.equalsIgnoreCase("KeepSame"))
                {
                    AppUtils.showActionDialog(activityContext, "New Message", serverRsp.Message, activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel), 11, false);
                }
            }
            else if (serverRsp.Status == 1)
            {
                // success
                if (serverRsp.Navigation.equalsIgnoreCase("KeepSame"))
                {
                    // Only the KeepSame success branch stores the registration id and status.
                    // These are the values onCreate checks the next time it decides whether to run
                    // the check again.
                    VVPollApp.setRegReqId(serverRsp.RegRequestID);
                    VVPollApp.setRegReqStatus(serverRsp.RegStatus);

                    // check if need to shift to another community and take user there directly
                    if ((serverRsp.TransferToCommunityID != 0)
                            && (serverRsp.TransferToCommunityID != ConfigManager.shared().getCommunityID()))
                    {
                        AppUtils.changeCommunity(activityContext, serverRsp.TransferToCommunityID);
                    }
                    else if (!serverRsp.CanSubmitNewMessage)
                    {
                        AppUtils.showActionDialog(activityContext, "New Message",
                                "Please submit registration form if you want to send new message", "Register", activityContext.getResources()
                                        .getString(R.string.Cancel), 3, true);
                    }
                    else
                    {
                        // otherwise nothing, this is enough then
                        if (serverRsp.RegRequestID == 0)
                            mobileNoLayout.setVisibility(View.VISIBLE);
                    }
                } // end keepSame

            }
        }
        catch (Exception e)
        {
            AppUtils.reportRequestError(activityContext, rspString, "getRegRequestStatus", e);
        }
    }

    /**
     * Error code 1 is treated as a connectivity failure. Every other code gets the generic error
     * message.
     */
    private void handleRegStatusError(int errorType)
    {
        requestParams = null;
        if (errorType == 1)
        { // connectivity issue
            AppUtils.showActionDialog(activityContext, activityContext.getResources().getString(R.string.no_internet), activityContext.getResources().getString(
                    R.string.check_internet), activityContext.getResources().getString(R.string.ok), "Connect", 15,
                    false);
        }
        else
        {// invalid error type returned
            AppUtils.showActionDialog(activityContext, "Error", activityContext.getResources().getString(R.string.err_msg), activityContext.getResources()
                    .getString(R.string.ok), activityContext.getResources().getString(R.string.Cancel), 15,
                    false);
        }
    }

    // restores the saved draft (body, mobile number and selected images)
    private void setupToolbar()
    {
        SharedPreferences preferences = activityContext.getSharedPreferences("newMsgPref", Context.MODE_PRIVATE);
        bodyEdit.setText(preferences.getString("MsgBody", ""));
        mobileNoEdit.setText(preferences.getString("MobileNo", ""));

        // retrieving the values from the saved state
        String jsonString = preferences.getString("list", null);
        Gson gson = new GsonBuilder().create();
        CTImageInfo[] list = null;
        if(jsonString != null && jsonString.length() > 0) {
            list = gson.fromJson(jsonString, CTImageInfo[].class);
            if (list != null && list.length > 0) {
                // Wraps the array in a new ArrayList because Arrays.asList gives a fixed-size
                // list, and later code adds and removes placeholder entries.
                imageInfos = new ArrayList<CTImageInfo>(Arrays.asList(list));

                if(imageInfos.size() > 0) {
                    imageAdapter.replaceImages(imageInfos);
                    galleryGrid.setVisibility(View.VISIBLE);
                    for (CTImageInfo imageInfo : imageInfos) {
                        // The map and path list are filled before the synthetic result below, so
                        // toImageInfos can copy captions and edits back onto the rebuilt entries.
                        imageInfoMap.put(imageInfo.originalPath, imageInfo);
                        imagePaths.add(imageInfo.originalPath);
                    }
                    if(imagePaths != null && imagePaths.size() > 0){
                        // Feeds the restored paths through the same request-27 path as a real
                        // picker result, which rebuilds the list and switches on picker mode.
                        Intent data = new Intent();
                        data.putStringArrayListExtra(com.sangcomz.fishbun.define.Define.INTENT_PATH, imagePaths);
                        onActivityResult(27, RESULT_OK, data);
                    }
                }
            }
        }
    }

    //binds the views and sets up the image gallery
    private void openListMembers()
    {
        scrollView = findViewById(R.id.ScrlView);
        galleryGrid = findViewById(R.id.gridGallery);
        galleryGrid.setExpanded(true);
        selectMsgImage = findViewById(R.id.select_msg_img);
        bodyEdit = findViewById(R.id.txtMsgBody);
        mobileNoLayout = findViewById(R.id.layoutMobileNo);
        mobileNoEdit = findViewById(R.id.txtMobileNo);
        mobileNoLabel = findViewById(R.id.lblMobileNo);
        AppUtils.makeEditTextsMultiline((View) findViewById(android.R.id.content));
        progressBar = findViewById(R.id.progressBar);
        AppUtils.tintProgressBar(activityContext, progressBar);
        progressText = findViewById(R.id.progressText);
        hideProgressViews();

        bodyEdit.setHint(VVPollApp.getInstance().translate("Enter Message Content"));
        mainImage = findViewById(R.id.img_main);
        captionEdit = findViewById(R.id.txtCaption);
        buttonLayout = findViewById(R.id.layoutButton);
        AppUtils.makeEditTextsMultiline(captionEdit);
        msgTypeLayout = findViewById(R.id.newlayoutMsgType);
        Gson gson = new Gson();
        // An anonymous TypeToken subclass keeps the generic element type, so Gson can build
        // CTImageInfo objects instead of maps.
        Type type = new TypeToken<List<CTImageInfo>>()
        {
        }.getType();
        String listImageInfo = getIntent().getStringExtra("listImageInfo");
        if(listImageInfo != null)
            imageInfos = gson.fromJson(listImageInfo, type);
        imageAdapter = new GalleryAdapter(this, imageInfos);
        galleryGrid.setAdapter(imageAdapter);
        // With no list in the intent, imageInfos keeps its initial empty list and no selection is
        // made.
        if (imageInfos.size() > 0)
            imageAdapter.setImagesWithSelection(imageInfos, getIntent().getIntExtra("selectedPosition", 0));

        // Every keystroke writes the caption into the item at the adapter's selected position.
        // Switching images therefore has to change the selection before the caption box is
        // refilled.
        captionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                CTImageInfo imageInfo = (CTImageInfo)imageAdapter.getItem(imageAdapter.getSelectedPosition());
                imageInfo.caption = String.valueOf(s);
                imageInfos.set(imageAdapter.getSelectedPosition(), imageInfo);
            }
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
    }
    //setting translated label texts
    private void createAvatarImage()
    {
        // Fills the mobile-number label and loading text with translated strings, then applies the
        // app font to the whole content view.
        mobileNoLabel.setText(VVPollApp.getInstance().translate("Mobile Number"));
        progressText.setText(VVPollApp.getInstance().translate("Loading.Please wait..."));
        AppUtils.applyNativeFace(activityContext, (View) findViewById(android.R.id.content));
    }
    //method for start the edit activity
    private void editImage()
    {
        Gson gson = new Gson();
        Intent intent = new Intent(activityContext, EditImageActivity.class);
        // Sends the selected item to the editor as JSON with request code 1. onActivityResult case
        // 1 either takes the edited copy back or resets the edits.
        intent.putExtra("CTImageInfo", gson.toJson((CTImageInfo) imageAdapter.getItem(imageAdapter.getSelectedPosition())));
        ((Activity) (activityContext)).startActivityForResult(intent, 1);
    }

    @Override
    public void onImageSelected(CTImageInfo imageInfo) {
        showImage(imageInfo, mainImage);
        // setText fires the caption watcher, which writes the same caption back into the newly
        // selected item, so no change is lost.
        captionEdit.setText(imageInfo.caption);
    }


    //loads the image into the view, falling back to the original when the edited file is missing
    public void loadImage(final CTImageInfo imageInfo, final ImageView imageView, final String photoUrl)
    {
        // Uses Glide's bitmap request with a listener to reapply saved rotation on load and to
        // fall back when an edited file is missing.
        Glide.with(activityContext).load(photoUrl).asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap model, String s, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // A zero-length rotate animation from the stored angle to the same angle
                        // leaves the view turned to that angle without any visible motion.
                        if (imageInfo.rotation > 0.0f){
                            imageView.startAnimation(AppUtils.createRotateAnimation(imageInfo.rotation, imageInfo.rotation, 0L));
                        }

                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String s, Target<Bitmap> target, boolean isFirstResource){
                        //If image not found in edited folder show the original image from the SDCard
                        if (photoUrl.equals(imageInfo.editedPath) && e instanceof FileNotFoundException){
                            imageInfo.editedPath = "";
                            loadImage(imageInfo, imageView, imageInfo.originalPath);
                        }
                        return true;
                    }

                }).signature(new MediaStoreSignature("", new File(photoUrl).lastModified(), 0)).into(imageView);
    }


    /**
     * Changing the mode adjusts the placeholder and rebuilds the options menu, so the picker
     * actions appear or disappear right away.
     */
    public void setPickerMode(boolean pickerMode){
        this.pickerMode = pickerMode;
        updateImageList();
        invalidateOptionsMenu();
    }

    /**
     * Returns only the picker-mode flag. The menu code uses it to decide whether image actions are
     * available.
     */
    public boolean showLoginOrRegister(){
        return (pickerMode);
    }

    //handle all errors in network callback
    @Override
    public void networkReqErrorListener(String requestName, int errorCode)
    {
        // Any failure ends the current operation, so the shared dialog is closed before the error
        // is routed by request name.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if ("Send Message GetRegStatus Request".equals(requestName))
        {
            handleRegStatusError(errorCode);
        }
        else
        {
            // Covers the message post. Connectivity failures (code 1) show a dialog with an empty
            // second button label.
            if (errorCode == 1)
            { // connectivity issue
                AppUtils.showActionDialog(activityContext, activityContext.getResources().getString(R.string.no_internet), activityContext.getResources()
                        .getString(R.string.check_internet), activityContext.getResources().getString(R.string.ok), "",
                        11, false);
            }
            else
            {// invalid error type returned
                AppUtils.showActionDialog(activityContext, "Error", activityContext.getResources().getString(R.string.err_msg), activityContext.getResources()
                        .getString(R.string.ok), activityContext.getResources().getString(R.string.Cancel), 11,
                        false);
            }
        }
    }

    //response in success call back
    @Override
    public void networkReqSuccessListener(String url, String requestName, String rspString)
    {

        // Routes by the names given in requestRegStatus and postMessage. Replies with any other
        // name are ignored.
        if ("Send Message GetRegStatus Request".equals(requestName))
        {
            handleRegStatusResponse(rspString);
        }
        else if ("Request Send New Message".equals(requestName))
        {
            resolveMarketCategory(rspString);
        }
    }
    //handles the server response for the posted message
    public void resolveMarketCategory(String rspString){

        // success for actual server request, remove existing alerts/dialogs
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }

        GetJSONResponseHelper.MessageRequestResponse serverRsp;
        try
        {
            // Create Gson object
            Gson gson = new Gson();
            serverRsp = gson.fromJson(rspString, GetJSONResponseHelper.MessageRequestResponse.class);
            if (serverRsp.Status == 0)
            {
                // display server error to user

                if (serverRsp.Navigation.equalsIgnoreCase("Inbox")) {
                    // Now show alert dialog
                    AppUtils.showActionDialog(activityContext, "New Message", serverRsp.Message, activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel), 15, false);
                }
                else if (serverRsp.Navigation.equalsIgnoreCase("KeepSame"))
                {
                    AppUtils.showActionDialog(activityContext, "New Message", serverRsp.Message, activityContext.getResources().getString(R.string.ok),
                            activityContext.getResources().getString(R.string.Cancel), 11, false);
                }
            }
            else if (serverRsp.Status == 1)
            {
                if (serverRsp.Navigation.equalsIgnoreCase("Inbox")) {
                    // Clear the saved state of the activity (because message gets posted)
                    AppUtils.clearSharedPrefs(activityContext, "newMsgPref");
                    // Set after clearing the preferences so that the coming onPause/onDestroy do
                    // not write the draft back.
                    submitted = true;

                    // Photos also need to be uploaded now
                    if(!imageAdapter.getImages().isEmpty()) {
                        List<CTImageInfo> imagesList = imageAdapter.getImages();
                        ArrayList<MessageImageUpload> imagesToUpload = new ArrayList<MessageImageUpload>();
                        MessageImageUpload imageUpload;
                        // Builds one upload record per adapter image, all tagged with the server's
                        // MessageRequestID and pointing at the image's original path.
                        for (int i = 0; i < imagesList.size(); i++) {
                            imageUpload = new MessageImageUpload();

                            imageUpload.MessageRequestID = serverRsp.MessageRequestID;
                            imageUpload.ctImageInfo = imagesList.get(i);
                            imageUpload.ImageUrl = imageUpload.ctImageInfo.originalPath;
                            imagesToUpload.add(imageUpload);
                        }
                        //Upload Images from here
                        imageUploadManager.insertAllMessageImagesToUpload(imagesToUpload);
                        startUploadActivity(imagesToUpload);
                    }
                    else{
                        openWebView(); //If no images go to inbox
                    }
                }

            }
        }
        catch (Exception e)
        {
            AppUtils.reportRequestError(activityContext, rspString, "MessageRequestResponse", e);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 27:

                // Paths chosen in the picker, read from the result under the picker's key. A
                // non-null list shows the message-type area whatever the result code.
                imagePaths = data.getStringArrayListExtra(com.sangcomz.fishbun.define.Define.INTENT_PATH);
                if(imagePaths != null){
                    msgTypeLayout.setVisibility(View.VISIBLE);
                }
                if(resultCode == RESULT_OK) {
                    // On RESULT_OK the list is rebuilt from the returned paths, keeping per-image
                    // edits through imageInfoMap, and the first image is selected.
                    imageInfos = toImageInfos(imagePaths = data.getStringArrayListExtra(com.sangcomz.fishbun.define.Define.INTENT_PATH));
                    imageAdapter.setImagesWithSelection(imageInfos, 0);
                    if(imageInfos.size() > 0) {
                        msgTypeLayout.setVisibility(View.VISIBLE);
                        setPickerMode(true);
                    }
                }
                else if(resultCode == 0){
                    if(imagePaths != null && imageInfos != null && imageInfos.size() >= 1){

                        imageInfos = toImageInfos(imagePaths);
                        if(imageInfos !=null)
                            imageAdapter.setImagesWithSelection(imageInfos, 0);
                        if(imageInfos.size() > 0) {
                            msgTypeLayout.setVisibility(View.VISIBLE);
                            setPickerMode(true);
                        }
                    }
                    else{
                        setNavigationListener();
                        msgTypeLayout.setVisibility(View.GONE);
                        setPickerMode(false);
                    }
                }
                else{
                    // Any other result code with an empty path list returns the current images to
                    // the caller as "listImageInfo", in the same format onClickSelect uses, and
                    // closes this screen.
                    if(imagePaths.size() == 0){
                        Gson gson = new Gson();
                        Intent intent = new Intent();
                        intent.putExtra("listImageInfo", gson.toJson(imageInfos));
                        setResult(RESULT_OK, intent);
                        finish();
                        setPickerMode(false);
                    }
                    else{
                        return;
                    }
                }
                break;
            case 1:
                // RESULT_OK from the editor replaces the selected entry with the edited copy,
                // which may carry a new editedPath and rotation.
                if (resultCode == RESULT_OK) {
                    String jsonImageInfo = data.getStringExtra("CTImageInfo");
                    Gson gson = new Gson();
                    CTImageInfo imageInfo = gson.fromJson(jsonImageInfo, CTImageInfo.class);
                    showImage(imageInfo, mainImage);
                    imageInfos.set(imageAdapter.getSelectedPosition(), imageInfo);
                    imageAdapter.updateImages(imageInfos);
                    msgTypeLayout.setVisibility(View.VISIBLE);

                } else if (resultCode == 1) {
                    CTImageInfo imageInfo = (CTImageInfo) imageAdapter.getItem(imageAdapter.getSelectedPosition());
                    imageInfo.editedPath = "";
                    imageInfo.rotation = 0;
                    showImage(imageInfo, mainImage);
                    imageInfos.set(imageAdapter.getSelectedPosition(), imageInfo);
                    imageAdapter.updateImages(imageInfos);
                }
                break;


        }
    }

    /**
     * Appends the "add image" placeholder (imageType 1), which points at a drawable resource URI.
     * The edit, rotate and delete actions refuse to work on it.
     */
    public void createProfileImageListener(){
        CTImageInfo imageInfo = new CTImageInfo();
        Uri profileUri = Uri.parse("android.resource://com.miraren/drawable/ic_launcher_125.png");
        imageInfo.originalPath = profileUri.toString();
        imageInfo.uri = profileUri.toString();
        imageInfo.imageType = 1;
        imageInfos.add(imageInfo);
        imageAdapter.notifyDataSetInvalidated();
    }

    /**
     * Removes the last entry. Callers check first that it is the placeholder, except
     * updateImageList when there are more than 15 entries.
     */
    public void createProfileErrorListener(){

        imageInfos.remove(imageInfos.size()-1);
        imageAdapter.notifyDataSetInvalidated();
    }

    /**
     * Empties the working list and sets the title back to "New Message". Callers also hide the
     * message-type area and turn off picker mode.
     */
    public void setNavigationListener(){

        if(imageInfos != null) {
            imageInfos.clear();
        }
        setSearchHint(VVPollApp.getInstance().translate("New Message"), false);
    }

    @Override
    public void setupDrawerToggle(int emptyImageIndex) {
        try {
            imageInfos.remove(emptyImageIndex);
            Toast.makeText(activityContext, "Invalid Image,Please select other one.", Toast.LENGTH_SHORT).show();
            if (imageInfos != null) {
                // A list holding only the placeholder counts as empty.
                if ((imageInfos.size() == 0) || (imageInfos.size() == 1 && (imageInfos.get(0).imageType == 1))) {
                    msgTypeLayout.setVisibility(View.GONE);
                    setNavigationListener();
                    setPickerMode(false);
                } else {
                    imageAdapter.setImagesWithSelection(imageInfos, 0);
                }
            }
        }catch (Exception e){

        }
    }
    @SuppressWarnings("unused")
    public void onClickCancel(View v)
    {
        onClickBack(v);
    }
    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first. Removing the trailing placeholder afterwards keeps it
        // out of the list that later lifecycle steps use.
        super.onBackPressed();
        if(imageInfos != null && imageInfos.size() > 0) {
            if (imageInfos.get(imageInfos.size() - 1).imageType == 1) {
                createProfileErrorListener();
            }
        }
        // The custom exit transition is applied only below API 21.
        if (Build.VERSION.SDK_INT < 21)
        {
            AppUtils.overrideTransition(activityContext, 2);
        }
    }

    /**
     * Re-checks connectivity and closes any open dialog before warning, just like the send menu
     * action.
     */
    public void onClickSave(View v)
    {
        if (AppUtils.isNetworkConnected())
        {
            confirmAndSend();
        }
        else
        {
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }

            AppUtils.showActionDialog(activityContext, activityContext.getResources().getString(R.string.no_internet), activityContext.getResources()
                    .getString(R.string.check_internet), activityContext.getResources().getString(R.string.ok), activityContext.getResources().getString(
                    R.string.Cancel), 1, false);
        }
    }

    /**
     * Returns the current list, placeholder included, as JSON under "listImageInfo" and finishes.
     * This is the same key openListMembers reads when the activity is started.
     */
    public void onClickSelect(View v){
        Gson gson = new Gson();
        Intent intent = new Intent();
        intent.putExtra("listImageInfo", gson.toJson(imageInfos));
        setResult(RESULT_OK, intent);
        finish();
    }

    @SuppressWarnings("unused")
    public void onClickSelectPhoto(View v)
    {
        hideKeyboard();
    }

    //overrriding this method to perform actions
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modified_message_activity_layout);
        activityContext = this;
        // The setup order matters: views and the adapter must exist (openListMembers) before
        // labels are translated and the draft is restored.
        refreshProfile();
        setSearchHint(VVPollApp.getInstance().translate("New Message"), false);

        openListMembers();
        createAvatarImage();
        setupToolbar();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            if (bundle.getBoolean("focusable"))
                bodyEdit.requestFocus();
        }

        // if registration status is not approved, kick off with ajax call to check fresh status from server
        if (!VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus) && VVPollApp.getRegReqId() == 0)
        {
            requestParams = new HashMap<String, String>();
            requestParams.put("f", "GetRegStatus");
            showProgressDialog();
        }
    }
    //oncreateyoption menu inflating menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The picker menu is inflated only in picker mode. setPickerMode calls
        // invalidateOptionsMenu to run this again.
        if(showLoginOrRegister())
            inflater.inflate(R.menu.menu_picker_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
    //on destroy: dismiss progress, cancel pending requests and save the draft
    @Override
    protected void onDestroy()
    {
        // Closes the dialog so it does not outlive the window, cancels the pending status request,
        // then saves the draft unless the message was already sent.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        loadProfileHeader();

        saveDraft();
        super.onDestroy();
    }

    //handle items selection of menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Outside picker mode no item is handled, and false lets the system process the selection.
        if(!showLoginOrRegister())
            return false;

        Context context;
        String message;
        switch(item.getItemId()) {
            case R.id.action_edit:
                // Uses the adapter's static selectedPosition to stop edit, rotate and delete on
                // the placeholder entry.
                if(imageAdapter != null && imageInfos != null && imageInfos.size() > 0 && imageInfos.get(GalleryAdapter.selectedPosition).imageType ==1){
                    context = activityContext;
                    message = "You can not Edit Featured Image !!!";
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
                else {
                    editImage();
                }
                return true;
            case R.id.action_rotate:
                if(imageAdapter != null && imageInfos != null && imageInfos.size() > 0 && imageInfos.get(GalleryAdapter.selectedPosition).imageType ==1){
                    context = activityContext;
                    message = "You can not Rotate Featured Image !!!";
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
                else {
                    rotateImage(90.0f);
                }
                return true;
            case R.id.action_delete:
                if(imageAdapter != null && imageInfos != null && imageInfos.size() > 0 && imageInfos.get(GalleryAdapter.selectedPosition).imageType ==1){
                    context = activityContext;
                    message = "You can not delete Featured Image !!!";
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
                else {
                    if(imageAdapter != null){
                        imageAdapter.removeSelectedImage();
                    }
                    // After a deletion, an empty list or one holding only the placeholder ends
                    // picker mode. Otherwise updateImageList re-adds the placeholder if it is
                    // missing.
                    if(imageInfos != null && ((imageInfos.size() ==0) || (imageInfos.size() == 1 && imageInfos.get(0).imageType ==1))){
                        msgTypeLayout.setVisibility(View.GONE);
                        setNavigationListener();
                        setPickerMode(false);
                    }
                    else{
                        updateImageList();
                    }
                }
                return true;
            case R.id.action_send_1:
                if (AppUtils.isNetworkConnected())
                {
                    confirmAndSend();
                }
                else
                {
                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    AppUtils.showActionDialog(activityContext, activityContext.getResources().getString(R.string.no_internet), activityContext.getResources()
                            .getString(R.string.check_internet), activityContext.getResources().getString(R.string.ok), activityContext.getResources().getString(
                            R.string.Cancel), 1, false);
                }
                return true;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Saves the draft on every pause, so text and images survive if the process is killed.
        // saveDraft skips this once the message has been posted.
        saveDraft();
    }
    //onresume fn callback
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // If there is an ajax call pending in the variable, show loading dialog and call ajax to check registration status fresh from server
        if (VVPollApp.getInstance().getSessionManager().isLoggedIn())
        {
            // Sends the pending registration check only when onCreate left a dialog showing and
            // the stored function is GetRegStatus. Any other open dialog is closed.
            if (progressDialog != null && progressDialog.isShowing())
            {
                if (requestParams != null && requestParams.get("f").equals("GetRegStatus"))
                {
                    requestRegStatus();
                }
                else
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
        else
        {
            // if not logged in, there could be a pending progress dialog from when user clicked send button, dismiss that if so
            dismissProgressDialog();
            // Users who are not logged in are told to log in, and no status request is sent.
            AppUtils.showActionDialog(activityContext, "New Message", "Please Login to Send New Message", activityContext.getResources().getString(
                    R.string.ok), activityContext.getResources().getString(R.string.Cancel), 2, true);

        }

    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Cancels the status request when the screen stops. The pending-request state is left as
        // is.
        loadProfileHeader();
    }

}
