/*
 * Runs the screen for writing a new message: the user picks a category and message type, enters
 * the body and their own details, and may attach photos; the form is validated and posted to the
 * v1 API. On a successful post, the photos are queued in DbManager for background upload and the
 * inbox is opened. The form is saved as a draft in the "newMsgPref" preferences on pause and
 * destroy, and restored in onCreate. onCreate only prepares the registration-status check by
 * showing the progress dialog and setting pendingRequestParams; onStart sends the request, and its
 * listeners clear both. Photo selection runs through two screens in turn: the gallery picker
 * returns paths, and the MainActivity editing screen returns the edited image list.
 */
package com.miraren.vvpoll;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.kdovp.network.ApiStringRequest;
import com.miraren.kdovp.network.NetworkErrors;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.kdovp.imgpicker.CTImageInfo;
import com.miraren.kdovp.imgpicker.MainActivity;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.MessageImageUpload;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Acts as the gallery adapter's selection listener, so tapping a thumbnail reopens the editing
 * screen at that image.
 */
public class SendMessageActivity extends CTDrawerActivity implements com.miraren.kdovp.imgpicker.GalleryAdapter.ItemSelectionListener {
    /**
     * Set to this in onCreate and used everywhere as the Context for dialogs, resources and
     * requests, so nothing here may run before onCreate assigns it.
     */
    private Context context;
    /**
     * The images shown in the grid; submitMessage and saveDraft read from this adapter rather than
     * from selectedImages.
     */
    com.miraren.kdovp.imgpicker.GalleryAdapter imageAdapter;
    ExpandableHeightGridView imageGrid;
    ArrayList<String> photoPaths = new ArrayList<>();       // image paths for the fishbun picker
    /**
     * The working image list sent to the editing screen; it is replaced wholesale by each picker
     * result or restored draft.
     */
    ArrayList<CTImageInfo> selectedImages = new ArrayList<>();

    /**
     * Keyed by originalPath and rebuilt by syncSelectedImages before a picker opens, so
     * toImageInfos can carry captions over to photos that are picked again.
     */
    HashMap<String, CTImageInfo> imageInfoByPath = new HashMap<>();
    private RadioButton selectedCategory;
    private RadioGroup categoryGroup;
    private Button cancelButton;
    private Button saveButton;
    private Button selectPhotoButton;
    private EditText fullNameField;
    private EditText villageField;
    private EditText mobileField;
    private EditText areaField;
    private TextView sampleMessageLabel;
    private DbManager imageUploader;
    private Spinner msgTypeSpinner;
    private EditText msgBodyField;
    private TextView lblFullName;
    private TextView lblVillage;
    private TextView lblArea;
    private TextView lblMobileNo;
    private TextView messageDetailsLabel;
    private TextView txtSelectCat;
    private RadioButton socialRadio;
    private RadioButton commercialRadio;
    private TextView msgTypeLabel;
    private TextView msgBodyLabel;
    private TextView basicDetailsLabel;
    private TextView photoLabel;
    /**
     * Set after a successful post so that the onPause and onDestroy calls to saveDraft do not
     * write the just-cleared draft back.
     */
    private boolean isSubmitted = false;
    /**
     * The single progress dialog shared by posting and the status check; every handler nulls it
     * after dismissing, and submitMessage only creates one when it is null.
     */
    private ProgressDialog dialogRef = null;
    /**
     * Non-null while the sample dialog is open; onClickSampleMessage opens a new one only when
     * this is null.
     */
    private SampleMessageDialog sampleDialog;
    // Pending GetRegStatus request parameters
    private HashMap<String, String> pendingRequestParams = null;

    /**
     * Cancel behaves exactly like Back, including the exit transition.
     */
    public void onClickCancel(View view) {
        onClickBack(view);
    }

    public void onClickBack(View v) {
        onBackPressed();
    }

    /**
     * With photos already chosen, this goes straight to the editing screen at the first photo;
     * otherwise it opens the gallery picker first.
     */
    public void onClickSelectPhoto(View view) {
        if (selectedImages.size() > 0) {
            openImagePicker(0);

        }
        else {
            openPhotoPicker();
        }
    }


    /**
     * Shows the posting dialog, builds the form parameters and queues a POST whose two listeners
     * dismiss the dialog and handle the reply.
     */
    private void submitMessage() {
        if(dialogRef == null) {
            dialogRef = new ProgressDialog(context);
            dialogRef.setMessage(AppUtils.getTextAsCharSequence(context, "Posting Message..."));
            dialogRef.setCancelable(false);
            dialogRef.setCanceledOnTouchOutside(false);
            dialogRef.show();
        }

        AppUtils.trackDailyOnce(context, "Message Submitted", true);


        // The Category value is the checked button's label text, which applyLabels set to a
        // translated string.
        int selectedCatId = categoryGroup.getCheckedRadioButtonId();
        selectedCategory = findViewById(selectedCatId);

        final Map<String, String> params = new HashMap<>();
        params.put("Function", "MessageRequest");
        params.put("Category", selectedCategory.getText().toString().trim());
        // Positions after 0 hold literal English type names, so the type is sent in English;
        // position 0 is the prompt, which validateInput already rejects.
        params.put("MessageType", msgTypeSpinner.getSelectedItem().toString());
        params.put("Body", msgBodyField.getText().toString().trim());
        params.put("SubmitterName", fullNameField.getText().toString().trim());
        params.put("SubmitterVillage", villageField.getText().toString().trim());
        params.put("SubmitterArea", areaField.getText().toString().trim());
        params.put("SubmitterCellNumber", mobileField.getText().toString().trim());
        // Counted from the adapter. For example, two photos in the grid give PhotosCount "2".
        params.put("PhotosCount", String.valueOf(imageAdapter.getImages().size()));
        // The session parameters ServerRequest sends with every call (CommunityID, LoginToken, ...)
        params.putAll(new ServerRequest(context, ConfigManager.shared().getV1ApiUrlPath()).getCommonParams());

        // Use ApiStringRequest with direct v1 API URL
        ApiStringRequest jsonRequest = new ApiStringRequest(
                Request.Method.POST,
                ConfigManager.shared().getV1ApiUrlPath(),
                createSubmitListener(),
                createSubmitErrorListener()
        );
        // The common parameters were added last, so on a key clash they replaced the form's own
        // value.
        jsonRequest.setParams(params);
        jsonRequest.setShouldCache(false);
        // A 20-second timeout with zero retries, so Volley does not re-send a post that timed out.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        RequestManager.getInstance().addToRequestQueue(jsonRequest, "Request Send New Message");
    }

    /**
     * Status 0 shows the server's message with action code 15 for Inbox or 11 for KeepSame. Status
     * 1 with Inbox completes the post; any other combination shows nothing.
     */
    private Response.Listener<String> createSubmitListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(dialogRef !=null && dialogRef.isShowing()) {
                    dialogRef.dismiss();
                    dialogRef = null;
                }

                try {
                    // Any parse failure, or a missing Navigation value throwing on
                    // equalsIgnoreCase, falls to the catch and is reported with the raw response.
                    GetJSONResponseHelper.MessageRequestResponse applyNewMessage = new Gson().fromJson(response, GetJSONResponseHelper.MessageRequestResponse.class);
                    if (applyNewMessage.Status == 0) {
                        if (applyNewMessage.Navigation.equalsIgnoreCase("Inbox")) {
                            AppUtils.showActionDialog(context, "New Message", applyNewMessage.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
                        } else if (applyNewMessage.Navigation.equalsIgnoreCase("KeepSame")) {
                            AppUtils.showActionDialog(context, "New Message", applyNewMessage.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                        }
                    } else if (applyNewMessage.Status == 1) {
                        if (applyNewMessage.Navigation.equalsIgnoreCase("Inbox")) {
                            // Clean up new message temp variables in preference
                            AppUtils.clearSharedPrefs(context, "newMsgPref");
                            // Must be set before the activity pauses so that saveDraft skips
                            // writing the cleared draft again.
                            isSubmitted = true;

                            if (!imageAdapter.getImages().isEmpty()) {
                                // Copy Message ID after saving successfully to server
                                List<CTImageInfo> listImages = imageAdapter.getImages();
                                List<MessageImageUpload> listUploads = new ArrayList<>();

                                // Makes one upload row per grid image, all sharing the server's
                                // MessageRequestID. For example, three photos give three rows with
                                // the same ID, each with its originalPath as ImageUrl.
                                for (int i = 0; i < listImages.size(); i++) {
                                    MessageImageUpload image = new MessageImageUpload();
                                    image.MessageRequestID = applyNewMessage.MessageRequestID;
                                    image.ctImageInfo = listImages.get(i);
                                    image.ImageUrl = image.ctImageInfo.originalPath;
                                    listUploads.add(image);
                                }

                                // Save all images to the database for upload
                                imageUploader.insertAllMessageImagesToUpload(listUploads);
                                // The queued photos are uploaded in the background by MsgUploadService.
                                context.startService(new Intent(context, com.miraren.kdovp.service.MsgUploadService.class));

                                // Move to inbox
                                AppUtils.startInboxActivity(context, 2);
                            } else {
                                // With no photos there is nothing to queue, so only a success
                                // dialog is shown, with action code 15.
                                AppUtils.showActionDialog(context, "New Message", "Message Posted Successfully.", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
                            }
                        }
                    }

                } catch (Exception e) {
                    AppUtils.reportRequestError(context, response, "MessageRequestResponse", e);
                }
            }
        };
    }

    /**
     * Shows a generic error by default; when NetworkErrors returns code 1 it shows the no-internet
     * text with an empty second button, always using action code 11.
     */
    private Response.ErrorListener createSubmitErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(dialogRef !=null && dialogRef.isShowing()) {
                    dialogRef.dismiss();
                    dialogRef = null;
                }
                String msgTitle = "Error";
                String msg = context.getResources().getString(R.string.err_msg);
                String yesText = context.getResources().getString(R.string.ok);
                String noText = context.getResources().getString(R.string.Cancel);
                int errorType = NetworkErrors.getErrorCode(error);
                if (errorType == 1) {
                    msgTitle = context.getResources().getString(R.string.no_internet);
                    msg = context.getResources().getString(R.string.check_internet);
                    yesText = context.getResources().getString(R.string.ok);
                    noText = "";
                }
                AppUtils.showActionDialog(context, msgTitle, msg, yesText, noText, 11, false);
            }
        };
    }

    /**
     * Any id other than radioCommercial, including the 0 passed from onCreate, gives the social
     * list. Item 0 is always the translated prompt, which hides the sample link and fails
     * validation. Replacing the adapter discards the current selection, so switching category
     * means picking a type again.
     */
    private void populateMessageTypes(int selectedCatId) {
        ArrayList<String> items = new ArrayList<>();
        if (selectedCatId == R.id.radioCommercial) {
            items.add(VVPollApp.getInstance().translate("Select type of message"));
            items.add("Buy-Sell");
            items.add("Jobs");
            items.add("Property");
            items.add("Professional Service");
            items.add("Travel");
            items.add("Other");
            TextView prompt = new TextView(context);
            prompt.setText(VVPollApp.getInstance().translate("Commercial"));
            AppUtils.applyNativeFace(context, prompt);
            msgTypeSpinner.setPrompt(prompt.getText());
        }
        else {
            items.add(VVPollApp.getInstance().translate("Select type of message"));
            items.add("Death");
            items.add("Prayer");
            items.add("New Born");
            items.add("New Engagement");
            items.add("New Marriage");
            items.add("Academic");
            items.add("Religious");
            items.add("Social");
            items.add("Matrimony");
            items.add("Personal");
            items.add("Competition");
            items.add("Other");
            TextView prompt = new TextView(context);
            prompt.setText(VVPollApp.getInstance().translate("Social"));
            AppUtils.applyNativeFace(context, prompt);
            msgTypeSpinner.setPrompt(prompt.getText());
        }
        StringSpinnerAdapter adapter = new StringSpinnerAdapter(context, items);
        msgTypeSpinner.setAdapter(adapter);
    }

    /**
     * Left empty so this screen sets up no drawer toggle.
     */
    @Override
    public void setupDrawerToggle(int selectID) {
        // Do nothing
    }

    @Override
    public void initDrawer() {
        // Override to do nothing
    }

    /**
     * Called from onStop and onDestroy; failures are logged rather than thrown so that lifecycle
     * teardown continues.
     */
    public void cancelPendingRequests() {
        try {
            VVPollApp.getInstance().cancelRequests("Request GetRegStatus");
        }
        catch (Exception e) {
            AppUtils.logError(context, "SendMessageActivity cancelPendingRequests error:", e);
        }
    }

    /**
     * indexOf uses equals on the list, so an image not found in selectedImages is passed on as
     * position -1.
     */
    @Override
    public void onImageSelected(CTImageInfo image) {
        openImagePicker(selectedImages.indexOf(image));
    }


    /**
     * A dialog with a WebView showing the sample page for the type currently selected in the outer
     * spinner; its close button resets the outer sampleDialog field.
     */
    private class SampleMessageDialog extends Dialog {
        WebView webView = null;
        ProgressBar loadingBar = null;

        public SampleMessageDialog(Context context) {
            // Not cancelable by Back or outside touch, so the close button is the only way to
            // dismiss it.
            super(context, R.style.TransparentProgressDialog);
            setContentView(R.layout.new_msg_sample);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            setOnCancelListener(null);

            // Size the dialog relative to the screen
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.gravity = Gravity.CENTER;

            DisplayMetrics metrics = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Takes 80% of the screen height and 90% of the width; for example, a 1080x1920
            // display gives 972 wide by 1536 high.
            lp.height = Math.round(metrics.heightPixels * 0.8f);
            lp.width = Math.round(metrics.widthPixels * 0.9f);
            getWindow().setAttributes(lp);

            // LOAD WEB VIEW
            webView = findViewById(R.id.webView);
            // Page scripts can reach WishWebInterface under the name "Android".
            webView.addJavascriptInterface(new WishWebInterface(context), "Android");
            loadingBar = findViewById(R.id.progressBar);
            AppUtils.tintProgressBar(context, loadingBar);
            TextView tv = findViewById(R.id.load_text);
            tv.setText(msgTypeSpinner.getSelectedItem().toString() + " sample message");

            configureWebView();

            try {
                // Encodes the type with URLEncoder, which turns spaces into '+'. For example, "New
                // Born" loads SampleMessages/<language>/New+Born.html under resourceBaseUrl. UTF-8
                // must be supported on every Java platform, so the empty catch is not expected to
                // run.
                webView.loadUrl(ServerUrls.resourceBaseUrl + "SampleMessages/" + ConfigManager.shared().getDefaultLanguage() + "/" + URLEncoder.encode(msgTypeSpinner.getSelectedItem().toString(),"UTF-8" )+".html");
            } catch (UnsupportedEncodingException e) {
            }

            Button btn = findViewById(R.id.btnRemoveAd);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nulling the outer field lets the next tap on the sample link build a fresh
                    // dialog for the type chosen then.
                    if (sampleDialog != null && sampleDialog.isShowing()) {
                        sampleDialog.dismiss();
                        sampleDialog = null;
                        webView.stopLoading();
                    }
                }
            });
        }

        /**
         * Enables JavaScript and DOM storage for the sample pages; LOAD_CACHE_ELSE_NETWORK serves
         * any cached copy, even an expired one, before going to the network.
         */
        protected void configureWebView() {
            WebSettings webSettings = webView.getSettings();
            webSettings.setDomStorageEnabled(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setAllowFileAccess(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            // setMixedContentMode exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= 21) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            webView.setWebChromeClient(new WebChromeClient());

            webView.setWebViewClient(new SampleWebViewClient());;
        }
        @Override
        public void show() {
            super.show();;
        }
        /**
         * Hides the loading bar once a page finishes, replaces failed pages with generated HTML,
         * and decides which links stay inside the dialog.
         */
        private class SampleWebViewClient extends WebViewClient {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                    loadingBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap facIcon) {
                super.onPageStarted(webView, url, facIcon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Swaps the failed page for HTML built by AppUtils for the failing URL and the
                // current language, and shows the error description in a toast.
                webView.loadDataWithBaseURL("http://", AppUtils.buildHtmlMessage(context, failingUrl, ConfigManager.shared().getDefaultLanguage()), "text/html", "UTF-8", "");
                Toast.makeText(context, "Loading error: " + description, Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Returning false keeps the load in this WebView, for any URL containing "/CTM/"
                // or with IsWv=1 in its query. For example, a URL ending in "?IsWv=1" stays here,
                // while one with "IsWv=0" or no IsWv goes to the app's link handler.
                if (url.contains("/CTM/") || (uri.getQueryParameter("IsWv") != null && uri.getQueryParameter("IsWv").equals("1"))) {
                    return false;
                }

                // Other links are handed to the app's link handler
                AppUtils.openLinkInApp(context, url);
                // true tells the WebView not to load the URL itself.
                return true;
            }
        }
    }

    /**
     * Builds a fresh info for each path, in picker order. For example, if A was earlier captioned
     * "hi" and the picker returns [A, B], A keeps "hi" with its language and font, and B starts
     * blank. This relies on imageInfoByPath having been filled by syncSelectedImages before the
     * picker opened.
     */
    private ArrayList<CTImageInfo> toImageInfos(ArrayList<String> selectedPaths) {
        ArrayList<CTImageInfo> result = new ArrayList<CTImageInfo>();
        for (String filePath : selectedPaths) {
            CTImageInfo info = new CTImageInfo();
            info.originalPath = filePath;
            // If the file was already selected before, keep its earlier details
            if (imageInfoByPath.containsKey(filePath)) {
                CTImageInfo pinfo = imageInfoByPath.get(filePath);
                info.caption = pinfo.caption;
                info.captionLanguage = pinfo.captionLanguage;
                info.captionFont = pinfo.captionFont;
            }
            result.add(info);
        }
        return result;
    }


    // Opens the selected images in the picker screen
    private void openImagePicker(int selectedImage) {
        // Refreshes photoPaths and the path map from the current list, so both match what the
        // editing screen receives.
        syncSelectedImages();

        Gson gson = new Gson();

        Intent intent = new Intent(context, MainActivity.class);
        // The whole list travels as Gson JSON under "listImageInfo"; the screen returns the edited
        // list under the same key to request code 1.
        intent.putExtra("listImageInfo", gson.toJson(selectedImages));
        intent.putExtra("selectedPosition", selectedImage);
        ((Activity)context).startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the editing screen and 27 is the gallery picker; any other code is
        // ignored.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<CTImageInfo>>() {
                    }.getType();
                    String listJson = data.getStringExtra("listImageInfo");
                    if (listJson != null) {
                        // RESULT_OK with no list extra keeps the current list, but the adapter is
                        // still refreshed below.
                        selectedImages = gson.fromJson(listJson, type);
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling the editing screen drops every selected image, not just the
                    // edits.
                    selectedImages.clear();
                }
                else {
                    // Any other result code leaves both the list and the grid untouched.
                    break;
                }
                imageAdapter.setImagesWithSelection(selectedImages, -1);
                break;

            case 27:
                // when select photo in fishbun photo picker screen
                if (resultCode == RESULT_OK) {
                    // get selected images from photo picker screen and update view
                    photoPaths = data.getStringArrayListExtra(com.sangcomz.fishbun.define.Define.INTENT_PATH);
                    // The returned paths replace photoPaths, and the new infos go straight to the
                    // editing screen at the first photo; on a non-OK result nothing changes.
                    selectedImages = toImageInfos(photoPaths);
                    openImagePicker(0);
                }
                break;
        }
    }

    /**
     * Offline, this only dismisses the progress dialog and shows the no-internet prompt;
     * pendingRequestParams stays set, but because the dialog is gone, onStart will not resend the
     * request.
     */
    private void fetchRegStatus() {
        if (AppUtils.isNetworkConnected()) {
            // If pending request params exist, add them and the session parameters to the URL
            String url = ConfigManager.shared().getV1ApiUrlPath();
            if (pendingRequestParams != null) {
                // Without pending parameters the bare v1 path is used.
                url = new ServerRequest(ConfigManager.shared().getV1ApiUrlPath(), pendingRequestParams, null).getUrl();
            }

            ApiStringRequest request = new ApiStringRequest(
                    url,
                    createRegStatusListener(),
                    createRegStatusErrorListener()
            );

            request.setShouldCache(false);
            // A 20-second timeout with one retry, and IMMEDIATE priority ahead of other queued
            // requests.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            request.setPriority(Request.Priority.IMMEDIATE);

            // The tag matches the one cancelPendingRequests cancels, so leaving the screen in
            // onStop cancels this request.
            RequestManager.getInstance().addToRequestQueue(request, "Request GetRegStatus");
        }
        else {
            // Ask user to connect
            if(dialogRef !=null && dialogRef.isShowing()) {
                dialogRef.dismiss();
                dialogRef = null;
            }
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet), context.getResources().getString(R.string.check_internet),context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
        }
    }

    /**
     * Clears pendingRequestParams before anything else, so a later onStart will not resend the
     * request. Status 0 shows the server message with action code 2 for the logout-and-login
     * navigation, 15 for Inbox or 11 for KeepSame. Status 1 with KeepSame records the registration
     * state and may switch community or ask for registration.
     */
    private Response.Listener<String> createRegStatusListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Clear pending request params
                pendingRequestParams = null;

                if(dialogRef !=null && dialogRef.isShowing()) {
                    dialogRef.dismiss();
                    dialogRef = null;
                }
                try {
                    GetJSONResponseHelper.GetRegStatusResponse regStatus = new Gson().fromJson(response, GetJSONResponseHelper.GetRegStatusResponse.class);
                    if (regStatus.Status == 0) {
                        if (regStatus.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                            AppUtils.showActionDialog(context, "New Message", regStatus.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 2, false);
                        } else if (regStatus.Navigation.equalsIgnoreCase("Inbox")) {
                            AppUtils.showActionDialog(context, "New Message", regStatus.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 15, false);
                        } else if (regStatus.Navigation.equalsIgnoreCase("KeepSame")) {
                            AppUtils.showActionDialog(context, "New Message", regStatus.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
                        }
                    } else if (regStatus.Status == 1) {
                        if (regStatus.Navigation.equalsIgnoreCase("KeepSame")) {
                            // Stored in VVPollApp; onCreate reads these values to skip the status
                            // check on later visits.
                            VVPollApp.setRegReqId(regStatus.RegRequestID);
                            VVPollApp.setRegReqStatus(regStatus.RegStatus);
                            // A TransferToCommunityID of 0, or one equal to the current community,
                            // means no switch; for example, 0 falls through to the
                            // CanSubmitNewMessage check.
                            if (regStatus.TransferToCommunityID != 0 && regStatus.TransferToCommunityID != (ConfigManager.shared().getCommunityID())) {
                                AppUtils.changeCommunity(context, regStatus.TransferToCommunityID);
                            }
                            else if (regStatus.CanSubmitNewMessage == false) {
                                // The dialog's positive button reads "Register" and uses action
                                // code 3.
                                AppUtils.showActionDialog(context, "New Message", "Please submit registration form if you want to send new message", "Register", context.getResources().getString(R.string.Cancel), 3,true);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    AppUtils.reportRequestError(context, response,"getRegRequestStatus", e);
                }
            }
        };
    }

    /**
     * Works like the submit error handler, but also clears pendingRequestParams; in the
     * no-internet case the second button reads "Connect", and the action code is always 15.
     */
    private Response.ErrorListener createRegStatusErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Clear pending request params on error as well
                pendingRequestParams = null;

                if(dialogRef !=null && dialogRef.isShowing()) {
                    dialogRef.dismiss();
                    dialogRef = null;
                }
                String msgTitle = "Error";
                String msg = context.getResources().getString(R.string.err_msg);
                String yesText = context.getResources().getString(R.string.ok);
                String noText = context.getResources().getString(R.string.Cancel);
                int errorType = NetworkErrors.getErrorCode(error);
                if (errorType == 1) {
                    msgTitle = context.getResources().getString(R.string.no_internet);
                    msg = context.getResources().getString(R.string.check_internet);
                    yesText = context.getResources().getString(R.string.ok);
                    noText = "Connect";
                }
                AppUtils.showActionDialog(context, msgTitle, msg, yesText, noText, 15, false);

            }
        };
    }

    /**
     * Saves every field so that restoreDraft can rebuild the form; text is stored untrimmed,
     * exactly as typed.
     */
    private void saveDraft() {
        if (isSubmitted)
            return;

        SharedPreferences sp = context.getSharedPreferences("newMsgPref", MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();

        int selectedCatId = categoryGroup.getCheckedRadioButtonId();
        selectedCategory = findViewById(selectedCatId);
        // Stores a fixed key rather than the translated label; any checked id other than
        // radioSocial is saved as "Commercial".
        String cat = (selectedCategory.getId() == R.id.radioSocial) ? "Social" : "Commercial";
        e.putString("Category", cat);

        // A position, which is only meaningful within the same category's list; restoreDraft
        // refills that list before applying it.
        int msgIndex = msgTypeSpinner.getSelectedItemPosition();
        e.putInt("MsgType", msgIndex);

        Gson gson = new GsonBuilder().create();
        // Images are taken from the adapter, so captions edited in the picker are kept in the
        // draft.
        e.putString("list", gson.toJson(imageAdapter.getImages()));

        String name = fullNameField.getText().toString();
        e.putString("FullName", name);

        String village = villageField.getText().toString();
        e.putString("Village", village);

        String mobileNo = mobileField.getText().toString();
        e.putString("MobileNo", mobileNo);

        String area = areaField.getText().toString();
        e.putString("Area", area);

        String body = msgBodyField.getText().toString();
        e.putString("MsgBody", body);

        // apply writes in the background and does not report failure.
        e.apply();
    }

    /**
     * Does nothing unless a draft with a Category key exists. setChecked also fires the group
     * listener, which fills the spinner; the explicit populate call fills it again with the same
     * list, and only then is the saved index selected.
     */
    private void restoreDraft() {
        SharedPreferences sp = context.getSharedPreferences("newMsgPref", MODE_PRIVATE);

        if(sp.contains("Category")) {
            String cat = sp.getString("Category", "Social");

            int rad = 0;
            if(cat.equals("Social")) {
                rad = R.id.radioSocial;
                selectedCategory = findViewById(rad);
            }
            else if(cat.equals("Commercial")) {
                rad = R.id.radioCommercial;
                selectedCategory = findViewById(rad);
            }
            selectedCategory.setChecked(true);
            populateMessageTypes(selectedCategory.getId());

            int msgIndex = sp.getInt("MsgType", 0);
            msgTypeSpinner.setSelection(msgIndex);
            msgBodyField.setText(sp.getString("MsgBody", ""));
            fullNameField.setText(sp.getString("FullName",""));
            villageField.setText(sp.getString("Village",""));
            mobileField.setText(sp.getString("MobileNo",""));
            areaField.setText(sp.getString("Area",""));

            String listJson = sp.getString("list", null);
            if (listJson != null) {
                Gson gson = new GsonBuilder().create();
                CTImageInfo[] items = gson.fromJson(listJson, CTImageInfo[].class);
                if (items != null) {
                    // Rebuilt as a mutable ArrayList so that later picker results and clear calls
                    // can modify it; photoPaths is left alone until syncSelectedImages runs at the
                    // next picker launch.
                    selectedImages = new ArrayList<>(Arrays.asList(items));
                    imageAdapter.replaceImages(selectedImages);
                    imageGrid.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void onClickSampleMessage(View view)
    {
        // The dialog reads the spinner's current item when it is built, so each opening reflects
        // the type selected at that moment.
        if (sampleDialog == null) {
            sampleDialog = new SampleMessageDialog(this);
            sampleDialog.show();
        }
    }

    private void openPhotoPicker() {
        syncSelectedImages();
        // Allows up to 15 photos with no camera, and pre-selects the current photoPaths; the case
        // 27 branch of onActivityResult reads the returned paths.
        com.sangcomz.fishbun.FishBun.with(this).setPickerCount(15)
                .setActionBarColor(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimaryDark))
                .setArrayPaths(photoPaths)
                .setCamera(false)
                .startAlbum();
    }

    /**
     * Rebuilds both collections from selectedImages in order. If two infos share a path, both
     * appear in photoPaths, but the map keeps the later one.
     */
    private void syncSelectedImages() {
        imageInfoByPath.clear();
        photoPaths.clear();
        for (CTImageInfo selectedImage : selectedImages) {
            imageInfoByPath.put(selectedImage.originalPath, selectedImage);
            photoPaths.add(selectedImage.originalPath);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the draft current even if the process is later killed
        // without onDestroy.
        saveDraft();
    }

    @Override
    protected void onResume() {
        super.onResume();

        int uploadingPhotoSize = imageUploader.getMessageImageUploadCount(0);
        if (uploadingPhotoSize > 0) {
            imageUploader.getMessageImageUploadCount(1);
            imageUploader.getMessageImageUploadCount(-1);
        }
    }

    // Validate inputs on Submit
    private boolean validateInput() {
        if(msgTypeSpinner.getSelectedItem() == null || msgTypeSpinner.getSelectedItemPosition() == 0) {
            AppUtils.showActionDialog(context, "Message Type", "Select type of message", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            msgTypeSpinner.requestFocus();
            return false;
        }
        if(msgBodyField.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Message Content", "Please enter message content", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            msgBodyField.requestFocus();
            return false;
        }
        if(fullNameField.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Full Name", "Enter Your Full Name", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            fullNameField.requestFocus();
            return false;
        }
        if(villageField.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Native Place / Village", "Enter Your Native Place / Village", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            villageField.requestFocus();
            return false;
        }
        if(areaField.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Current Area", "Enter Your Current Area", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            areaField.requestFocus();
            return false;
        }
        if(mobileField.getText().toString().trim().length() == 0) {
            AppUtils.showActionDialog(context, "Mobile Number", "Enter Your Mobile Number", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            mobileField.requestFocus();
            return false;
        }
        // Accepts 10 to 15 characters, each a digit, '+' or '-'. For example, "+1234567890" (11
        // characters) passes, while "12345" is too short and "123 456 7890" fails because of the
        // spaces.
        String validMobile = "^[-+0123456789]{10,15}$";
        if (!Pattern.matches(validMobile, mobileField.getText().toString().trim())) {
            AppUtils.showActionDialog(context, "Mobile Number", "Invalid Mobile Number", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 11, false);
            mobileField.requestFocus();
            return false;
        }
        return true;
    }


    /**
     * Nothing is posted unless every check passes; offline, the prompt uses action code 1 instead
     * of posting.
     */
    public void onClickSave(View view) {
        if (!validateInput()) return;

        // Submit the message when a network connection is available
        if (AppUtils.isNetworkConnected()) {
            submitMessage();
        }
        else {
            // Ask user to connect
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet), context.getResources().getString(R.string.check_internet),context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 1, false);
        }
    }


    @Override
    protected void onDestroy()
    {
        // Both dialogs are dismissed here so that no dialog window outlives the activity.
        if (dialogRef != null && dialogRef.isShowing()) {
            dialogRef.dismiss();
            dialogRef = null;
        }

        if (sampleDialog != null && sampleDialog.isShowing()) {
            sampleDialog.dismiss();
            sampleDialog = null;
        }

        cancelPendingRequests();
        // Keep the unsent message as a draft
        saveDraft();
        super.onDestroy();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Any status request in flight is dropped here; onStart resends it only while the loading
        // dialog is still showing.
        cancelPendingRequests();
    }


    @Override
    public void onStart()
    {
        // On the first start this sends the status request that onCreate prepared. A showing
        // dialog without pending status parameters, such as a posting dialog, is simply dismissed.
        // A logged-out user gets a login prompt with action code 2.
        super.onStart();
        if (VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            if(dialogRef !=null && dialogRef.isShowing()) {
                // Resume the pending GetRegStatus request
                if (pendingRequestParams != null && pendingRequestParams.get("f").equals("GetRegStatus")) {
                    fetchRegStatus();
                    // dialogRef will be dismissed by the response listener
                } else {
                    dialogRef.dismiss();
                    dialogRef = null;
                }
            }
        }
        else {
            if(dialogRef !=null && dialogRef.isShowing()) {
                dialogRef.dismiss();
                dialogRef = null;
            }
            AppUtils.showActionDialog(context, "New Message", "Please Login to Send New Message", context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 2,true);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Applies transition style 2 after the default back handling.
        AppUtils.overrideTransition(context, 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: views are bound before labels and listeners, the category listener
        // is in place before restoreDraft triggers it, and the status check is only prepared at
        // the end.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);
        context = this;

        setSearchHint(VVPollApp.getInstance().translate("New Message"), false);
        imageUploader = DbManager.getInstance();

        bindViews();

        applyLabels();

        categoryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find which radio button is selected
                int selectedCatId = categoryGroup.getCheckedRadioButtonId();
                populateMessageTypes(selectedCatId);
            }
        });
        // 0 matches no radio id, so the social list is shown until a category is chosen or a draft
        // is restored.
        populateMessageTypes(0);

        msgTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Position 0 is the prompt, so the sample link only shows once a real type is
                // chosen.
                sampleMessageLabel.setVisibility(arg2==0 ? View.GONE: View.VISIBLE );
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        restoreDraft();

        // Only check the registration status if not already approved
        if(!VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)
                && VVPollApp.getRegReqId() == 0) {
            // Set up pending request params first
            pendingRequestParams = new HashMap<>();
            pendingRequestParams.put("f", "GetRegStatus");
            // Show progress dialog once before any network call
            if(dialogRef == null || !dialogRef.isShowing()) {
                dialogRef = new ProgressDialog(context);
                dialogRef.setMessage(AppUtils.getTextAsCharSequence(context, "Loading status..."));
                dialogRef.setCancelable(false);
                dialogRef.setCanceledOnTouchOutside(false);
                dialogRef.show();
            }
        }
    }

    private void bindViews() {
        imageGrid = findViewById(R.id.gridGallery);
        // The grid is expanded and given its adapter before restoreDraft or a picker result can
        // fill it.
        imageGrid.setExpanded(true);
        imageAdapter = new com.miraren.kdovp.imgpicker.GalleryAdapter(context);
        imageGrid.setAdapter(imageAdapter);

        categoryGroup = findViewById(R.id.radioCategoryGroup);
        msgTypeSpinner = findViewById(R.id.spinnerMsgType);
        selectPhotoButton = findViewById(R.id.btnSelectPhoto);
        saveButton = findViewById(R.id.btnSave);
        cancelButton = findViewById(R.id.btnCancel);
        msgBodyField = findViewById(R.id.txtMsgBody);
        fullNameField = findViewById(R.id.txtFullName);
        villageField = findViewById(R.id.txtVillage);
        mobileField = findViewById(R.id.txtMobileNo);
        areaField = findViewById(R.id.txtArea);
        lblFullName = findViewById(R.id.lblFullName);
        lblVillage = findViewById(R.id.lblVillage);
        lblArea = findViewById(R.id.lblArea);
        lblMobileNo = findViewById(R.id.lblMobileNo);
        sampleMessageLabel =findViewById(R.id.lblSampleMessage);
        messageDetailsLabel = findViewById(R.id.layoutLblMsgDetails);
        txtSelectCat = findViewById(R.id.txtSelectCat);
        socialRadio = findViewById(R.id.radioSocial);
        commercialRadio = findViewById(R.id.radioCommercial);
        msgTypeLabel = findViewById(R.id.lblMsgType);
        msgBodyLabel = findViewById(R.id.lblMsgBody);
        basicDetailsLabel = findViewById(R.id.layoutLblBasic);
        photoLabel = findViewById(R.id.lblUpLoadPhoto);

        // Applied to the whole content view rather than to each field one by one.
        AppUtils.makeEditTextsMultiline((View)findViewById(android.R.id.content));
    }

    // Apply regional language labels to views
    private void applyLabels() {
        selectPhotoButton.setText(VVPollApp.getInstance().translate("Select"));
        saveButton.setText(VVPollApp.getInstance().translate("Submit"));
        cancelButton.setText(VVPollApp.getInstance().translate(context.getResources().getString(R.string.Cancel)));
        sampleMessageLabel.setText(VVPollApp.getInstance().translate("See Sample Message"));
        lblFullName.setText(VVPollApp.getInstance().translate("Full Name"));
        lblVillage.setText(VVPollApp.getInstance().translate("Native Place"));
        lblArea.setText(VVPollApp.getInstance().translate("Current Area") + (VVPollApp.getInstance().getLanguage().equals("ENG")?"":(" / " + VVPollApp.getInstance().translate("Area"))));
        lblMobileNo.setText(VVPollApp.getInstance().translate("Mobile Number"));
        messageDetailsLabel.setText(VVPollApp.getInstance().translate("Message Details"));
        txtSelectCat.setText(VVPollApp.getInstance().translate("Select Category"));
        socialRadio.setText(VVPollApp.getInstance().translate("Social"));
        commercialRadio.setText(VVPollApp.getInstance().translate("Commercial"));
        msgTypeLabel.setText(VVPollApp.getInstance().translate("Select type of message"));
        msgBodyLabel.setText(VVPollApp.getInstance().translate("Enter Message Content"));
        basicDetailsLabel.setText(VVPollApp.getInstance().translate("Your Details"));
        photoLabel.setText(VVPollApp.getInstance().translate("Attach Photos") + " (" + VVPollApp.getInstance().translate("Optional") + ")");
        // Runs last, once every label holds its translated text.
        AppUtils.applyNativeFace(context, (View) findViewById(android.R.id.content));
    }

}
