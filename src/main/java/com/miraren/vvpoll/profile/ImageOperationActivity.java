/*
 * Lets the user preview one chosen image, rotate it in 90-degree steps or pass it to a crop
 * editor, and then either hand it back to the caller or upload it to the server. The CTImageInfo
 * field is the shared state: each picker or editor result replaces or resets it, showImage renders
 * it, and the upload reads its path and rotation. The upload runs in UploadPhotoTask. Its reply
 * either shows an error dialog or leads to the profile screen: profile photos go through
 * SaveEditTask first, and logos first clear the cached profile. The progress dialog opened before
 * the upload is closed by whichever step ends the flow.
 */
package com.miraren.vvpoll.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.BitmapUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.imgpicker.CTImageInfo;
import com.miraren.kdovp.imgpicker.EditImageActivity;
import com.miraren.kdovp.models.CTFileUtils;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.UserEdit;
import com.miraren.kdovp.network.MultipartUploader;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.kdovp.view.TouchImageView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageOperationActivity extends AppCompatActivity {

    private TouchImageView imageView;
    Button uploadButton;
    Button cancelButton;
    Context context;
    /**
     * Current image state. A non-empty edited path takes precedence over the original path, and
     * rotate keeps rotation at 0, 90, 180 or 270. It is null until onCreate receives extras or a
     * picker result arrives.
     */
    private CTImageInfo imageInfo;

    /**
     * Compared against "Profile Photo" and "Business Logo"; any other value adds no Function field
     * and no file part to the upload.
     */
    String imgType;
    String backScreen;
    Bundle intentExtras;
    long profileId = 0;
    /**
     * When this is "Select", the upload button returns the image to the caller instead of
     * uploading it.
     */
    String operation;

    /**
     * Filled by the picker result; only its first entry is used.
     */
    ArrayList<String> selectedPaths = new ArrayList<String>();

    private TextView toolbarTitle;
    private ProgressDialog progressDialog;

    /**
     * Animates from the stored angle to that angle plus the step, then stores the new total. The
     * animation only affects the view, so the upload rotates the pixels itself. With 90-degree
     * steps the stored value runs 90, 180, 270, then 360, which is reset to 0.
     */
    private void rotate(float degree, float previousDegree) {
        imageView.startAnimation(AppUtils.createRotateAnimation(degree, degree + previousDegree, 200));
        imageInfo.rotation += previousDegree;
        if (imageInfo.rotation > 270) {
            imageInfo.rotation = 0F;
        }
    }

    /**
     * Builds the same GetFullProfile request a profile fetch would make, only to get its URL as
     * the cache key. Removing that entry means the profile screen opened next does not reuse the
     * cached response.
     */
    private void clearProfileCache(long profileId) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("f", "GetFullProfile");
        params.put("ProfileID", String.valueOf(profileId));

        ServerRequest request = new ServerRequest(context, ConfigManager.shared().getV1ApiUrlPath(), params);

        RequestManager.getInstance().getRequestQueue().getCache().remove(request.getUrl());
    }
    private void setToolbarTitle(String title){
        toolbarTitle.setText(title);
        AppUtils.applyNativeFace(context, toolbarTitle);
    }
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.text_view_toolbar_title);

        // The support action bar exists only after setSupportActionBar, so the calls below must
        // follow it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setToolbarTitle(VVPollApp.getInstance().translate("Upload Photo"));
    }
    private void bindViews(){
        imageView = findViewById(R.id.imgPerson);
        uploadButton = findViewById(R.id.btnUpload);
        cancelButton = findViewById(R.id.btnCancel);
    }
    /**
     * Depends on operation and context, so onCreate calls it after reading the extras.
     */
    private void updateButtons(){
        if ("Select".equals(this.operation)) {
            uploadButton.setText(VVPollApp.getInstance().translate("Select"));
        } else {
            uploadButton.setText(VVPollApp.getInstance().translate("Upload"));
        }
        cancelButton.setText(VVPollApp.getInstance().translate(context.getResources().getString(R.string.Cancel)));

        AppUtils.applyNativeFace(context, uploadButton);
        AppUtils.applyNativeFace(context, cancelButton);
    }
    /**
     * Decodes a downsampled bitmap bounded by 1500 in each dimension rather than the full file.
     * Because the bitmap itself is unrotated, the stored rotation is reapplied with a zero-length
     * animation. clearAnimation first drops any rotation left over from the previous image.
     */
    private void showImage() {

        imageView.clearAnimation();
        String path = imageInfo.editedPath.length() != 0 ? imageInfo.editedPath : imageInfo.originalPath;
        int sampleXDimension = 1500;
        int sampleYDimension = 1500;
        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(Bitmap.Config.ARGB_8888, path, sampleXDimension, sampleYDimension);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            if (imageInfo.rotation > 0) {
                imageView.startAnimation(AppUtils.createRotateAnimation(0, imageInfo.rotation, 0));
            }
        }
        else {
            // A file that cannot be decoded sends the user back to the picker instead of leaving a
            // blank preview.
            Toast.makeText(context, "Invalid Image,Please select other one.", Toast.LENGTH_SHORT).show();
            openImagePicker();
        }
    }
    private void openImagePicker(){
        // Cleared so the picker opens with no preselected paths.
        selectedPaths.clear();
        com.sangcomz.fishbun.FishBun.with(this)
                .setPickerCount(1)
                .setActionBarColor(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimaryDark))
                .setArrayPaths(selectedPaths)
                .setCamera(false)
                .startAlbum();
    }
    private void openCropEditor() {
        Gson gson = new Gson();
        Intent i = new Intent(context, EditImageActivity.class);
        // Sends the whole image state as JSON under the same key that the request-code-2 result is
        // read from.
        i.putExtra("CTImageInfo", gson.toJson(imageInfo));
        ((Activity) context).startActivityForResult(i, 2);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1: image chosen from the gallery, 2: edited image, 27: image picker
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // URIs flagged by isGooglePhotosUri are refused with a message, and the screen
                // closes instead of resolving a local path.
                if(!AppUtils.isGooglePhotosUri(data.getData())) {
                    String path = CTFileUtils.getPath(context, data.getData());
                    // An unresolved or empty path leaves the current image unchanged.
                    if (path != null && path.length() != 0) {
                        imageInfo = new CTImageInfo();
                        imageInfo.originalPath = path;
                        showImage();
                    } else {
                        return;
                    }
                } else{
                    Toast.makeText(context,"This photo is not available in your phone. Please select another photo", Toast.LENGTH_SHORT).show();
                    onBackPressed();
                }
            } else {
                onBackPressed();
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // The editor returns the full updated state as JSON, which replaces the local
                // copy.
                String info = data.getStringExtra("CTImageInfo");
                Gson gson = new Gson();
                imageInfo = gson.fromJson(info, CTImageInfo.class);
                showImage();

            } else if (resultCode == 1) {
                // Result code 1 discards the editor's changes, so the preview falls back to the
                // original path with no rotation.
                imageInfo.editedPath = "";
                imageInfo.rotation = 0;
                showImage();
            }
        } else if (requestCode == 27 && resultCode == Activity.RESULT_OK) {
            // Only the first picked path is used; a fresh CTImageInfo drops the earlier edits and
            // rotation.
            selectedPaths = data.getStringArrayListExtra(com.sangcomz.fishbun.define.Define.INTENT_PATH);
            imageInfo = new CTImageInfo();
            imageInfo.originalPath = selectedPaths.get(0);
            showImage();
        } else if (requestCode == 1 || requestCode == 27) {
            // Reached only when a gallery or picker request did not return OK, so cancelling the
            // pick leaves this screen.
            onBackPressed();
        }
    }
    /**
     * Cancel reopens the picker rather than closing the screen, so the user can choose another
     * image.
     */
    public void onClickCancel(View v) {
        openImagePicker();
    }
    /**
     * In Select mode the current state goes back to the caller as JSON and nothing is uploaded.
     */
    public void onClickUploadPhoto(View v) {
        if ("Select".equals(operation)) {
            Intent i = new Intent();
            i.putExtra("CTImageInfo", new Gson().toJson(imageInfo));
            setResult(Activity.RESULT_OK, i);
            finish();
        } else {
            new UploadPhotoTask().execute();
        }

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_operation);
        context = this;
        initToolbar();
        bindViews();
        // Without extras, imageInfo stays null and no image is shown; the buttons still get
        // labels, and a null operation gives the Upload label.
        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            imageInfo = new CTImageInfo();
            imageInfo.originalPath = intentExtras.getString("imgPath");
            imgType = intentExtras.getString("imgType");
            backScreen = intentExtras.getString("backScreen");
            // getLong returns 0 when ProfileID is absent.
            profileId = intentExtras.getLong("ProfileID");
            operation =  intentExtras.getString("operation");
            showImage();
        }
        updateButtons();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_image_operation, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    protected void onDestroy() {
        // Closing the dialog here keeps a showing dialog from outliving the activity's window.
        dismissProgress();
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_rotate:
                // Turns one 90-degree step from the stored angle.
                rotate(imageInfo.rotation, 90);
                break;
            case R.id.action_crop:
                openCropEditor();
                break;
        }
        return true;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Records a once-daily event for the image type when the upload starts, before the server has
     * replied.
     */
    private void showSavedMessage() {
        if (imgType.equals("Profile Photo")) {
            AppUtils.trackDailyOnce(this.context, "Profile Photo Saved", true);
        } else if (imgType.equals("Business Logo")) {
            AppUtils.trackDailyOnce(this.context, "Business Logo Saved", true);
        }
    }
    /**
     * The reference is cleared only when the dialog was showing; a dialog that exists but is
     * hidden keeps its reference.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    /**
     * Runs the multipart upload off the main thread and routes the server reply. result keeps the
     * raw reply so the error report in onPostExecute can include it.
     */
    class UploadPhotoTask extends AsyncTask<String, Void, String> {
        String result = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(AppUtils.getTextAsCharSequence(context, "Uploading Photo..."));
            // The dialog cannot be dismissed with back or an outside tap while the upload runs.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            showSavedMessage();
        }
        @Override
        protected String doInBackground(String ... strings) {
            try {

                MultipartUploader uploader = new MultipartUploader(ConfigManager.shared().getV1ApiUrlPath(), "UTF-8", true);
                if (imgType.equals("Profile Photo")) {
                    uploader.addFormField("Function", "UploadProfilePhoto");
                } else if (imgType.equals("Business Logo")) {
                    uploader.addFormField("Function", "UploadBusinessLogo");
                }
                uploader.addFormField("Lang", VVPollApp.getInstance().getLanguage());
                uploader.addFormField("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
                uploader.addFormField("LoginToken", VVPollApp.getInstance().getSessionManager().getToken());
                uploader.addFormField("ProfileID", String.valueOf(profileId));
                // Uses the same path choice and 1500 bound as showImage, so the uploaded image
                // matches the preview.
                String path = imageInfo.editedPath.length() != 0 ? imageInfo.editedPath : imageInfo.originalPath;
                int sampleXDimension = 1500;
                int sampleYDimension = 1500;
                Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(Bitmap.Config.ARGB_8888, path, sampleXDimension, sampleYDimension);
                // Applies the preview rotation to the pixels here, because rotate and showImage
                // only animated the view. For example, a stored 90 turns a 1500x1000 bitmap into
                // 1000x1500.
                if(imageInfo.rotation > 0 && bitmap != null) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(imageInfo.rotation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                if (imgType.equals("Profile Photo")) {
                    uploader.addFilePart("ProfilePhoto.jpg", "ProfilePhoto", bitmap);
                } else if (imgType.equals("Business Logo")) {
                    uploader.addFilePart("businessLogo.jpg", "businessLogo", bitmap);
                }
                result = uploader.finish();
            }catch (Exception ex) {
                // Any failure, including decoding or building a field, reaches onPostExecute as
                // InternetDown and shows the no-internet dialog.
                result = "InternetDown";
                AppUtils.logError(context, imgType + " upload error :", ex);
            }
            return result;
        }
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The reply is dropped if the activity is already finishing, so no dialog or activity
            // start targets a closing window.
            if(((Activity)context).isFinishing()) { return; }
            // InternetDown is set by doInBackground on any exception; both strings are handled
            // before any JSON parsing is tried.
            if("InternetDown".equals(response)){
                dismissProgress();
                AppUtils.showActionDialog(context,
                        context.getResources().getString(R.string.no_internet),
                        context.getResources().getString(R.string.check_internet),
                        context.getResources().getString(R.string.ok),
                        context.getResources().getString(R.string.Cancel), 11, false);
            }
            else if ("CaptivePortalNetwork".equals(response)) {
                dismissProgress();
                AppUtils.showActionDialog(context,
                        context.getResources().getString(R.string.no_internet),
                        context.getResources().getString(R.string.check_internet_settings),
                        context.getResources().getString(R.string.ok),
                        context.getResources().getString(R.string.Cancel), 11, false);

            }
            else{
                // The reply is parsed by image type: Status 0 shows an error dialog chosen by
                // Navigation, and Status 1 with KeepSame is success.
                try {
                    if (imgType.equals("Profile Photo")) {
                        Gson gson = new Gson();
                        GetJSONResponseHelper.RemoveProfilePhotoResponse responseHelper =
                                gson.fromJson(response,
                                GetJSONResponseHelper.RemoveProfilePhotoResponse.class);
                        if (responseHelper.Status == 0) {
                            // The dialog is dismissed here only for errors; on success it stays up
                            // until SaveEditTask finishes.
                            dismissProgress();
                            if (responseHelper.Navigation.equalsIgnoreCase(context.getResources().
                                    getString(R.string.logoutAndLogin))) {
                                AppUtils.showActionDialog(context,
                                        "Change Photo Error",
                                        responseHelper.Message,
                                        context.getResources().getString(R.string.ok),
                                        context.getResources().getString(R.string.Cancel),
                                        2, false);
                            }
                            else if (responseHelper.Navigation.equalsIgnoreCase("Inbox")) {
                                AppUtils.showActionDialog(context,
                                        "Change Photo Error",
                                        responseHelper.Message,
                                        context.getResources().getString(R.string.ok),
                                        context.getResources().getString(R.string.Cancel),
                                        15, false);
                            }
                            else if (responseHelper.Navigation.equalsIgnoreCase("KeepSame")) {
                                AppUtils.showActionDialog(context,
                                        "Change Photo Error",
                                        responseHelper.Message,
                                        context.getResources().getString(R.string.ok),
                                        context.getResources().getString(R.string.Cancel),
                                        11, false);
                            }
                        } else if (responseHelper.Status == 1) {
                            if (responseHelper.Navigation.equalsIgnoreCase("KeepSame")) {
                                // Success for a profile photo continues in SaveEditTask, which
                                // cleans up and navigates.
                                new SaveEditTask().execute();
                            }
                        }
                    } else if (imgType.equals("Business Logo")) {
                        // Logo replies close the dialog right away, because the success path below
                        // runs on the main thread.
                        dismissProgress();
                        Gson gson = new Gson();
                        GetJSONResponseHelper.UploadBusinessLogoResponse responseHelper =
                                gson.fromJson(response,
                                GetJSONResponseHelper.UploadBusinessLogoResponse.class);
                        if (responseHelper.Status == 0) {
                            if (responseHelper.Navigation.equalsIgnoreCase(context.getResources().
                                    getString(R.string.logoutAndLogin))) {
                                AppUtils.showActionDialog(context,
                                        "Change logo Error",
                                        responseHelper.Message,
                                        context.getResources().getString(R.string.ok),
                                        context.getResources().getString(R.string.Cancel),
                                        2, false);
                            }
                            else if (responseHelper.Navigation.equalsIgnoreCase("Inbox")) {

                                AppUtils.showActionDialog(context,
                                        "Change logo Error",
                                        responseHelper.Message,
                                        context.getResources().getString(R.string.ok),
                                        context.getResources().getString(R.string.Cancel),
                                        15, false);
                            }
                        } else if (responseHelper.Status == 1) {
                            if (responseHelper.Navigation.equalsIgnoreCase("KeepSame")) {
                                // Deletes the temporary edited file, evicts the cached profile,
                                // and opens the profile screen before closing this one.
                                AppUtils.deleteFileAtPath(imageInfo.editedPath);
                                clearProfileCache(profileId);
                                AppUtils.startViewProfileActivity(context, profileId, 1, true);
                                finish();
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A parse failure, such as a reply that is not the expected JSON, closes the
                    // dialog and reports the raw result with the expected response type.
                    dismissProgress();
                    AppUtils.reportRequestError(context, result, (imgType.equals("Profile Photo")) ? "RemoveProfilePhotoResponse" : "UploadBusinessLogoResponse", ex);
                }
            }
        }
    }
    /**
     * Completes a successful profile-photo upload. It deletes the edited copy, records a UserEdit
     * stamped with the profile and the current time, then opens the profile and closes this
     * screen.
     */
    private class SaveEditTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(String... params) {
            try {
                AppUtils.deleteFileAtPath(imageInfo.editedPath);
                UserEdit edit = new UserEdit();
                edit.saveData(profileId, System.currentTimeMillis());
                AppUtils.saveUserEdit(edit);
            } catch (Exception ex) {
                // Failures here are only logged, and onPostExecute still navigates to the profile.
                AppUtils.logError(context, "ImageOperationActivity processUploadPhotoResponseTask Error:", ex);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void input) {
            super.onPostExecute(input);
            // On the profile-photo success path, this is where the dialog opened by
            // UploadPhotoTask is closed.
            dismissProgress();
            AppUtils.startViewProfileActivity(context, profileId, 1, true);
            finish();
        }
    }
}
