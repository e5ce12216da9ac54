/*
 * Crops one image for the photo picker: it reads a CTImageInfo as JSON from the "CTImageInfo"
 * extra, decodes the file named by its originalPath field and shows it in a CropImageView rotated by its rotation
 * field. On OK the crop rectangle is mapped back onto the unrotated source, cut out, saved as PNG
 * under the app's ".shared" data directory and its path stored in editedPath; every exit returns the info
 * as JSON under the same key. sourceBitmap is shared between onCreate and onClickOk so the crop is
 * taken from the unrotated pixels.
 */
package com.miraren.kdovp.imgpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.BitmapUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.CTFileUtils;
import com.edmodo.cropper.CropImageView;
import com.google.gson.Gson;

import java.io.File;

public class EditImageActivity extends AppCompatActivity {
    Button okButton,cancelButton;
    CropImageView cropView;

    private CTImageInfo imageInfo;
    private Context context;

    Bitmap sourceBitmap ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);

        context = this;
        bindViews();
        setupTexts();

        // The caller must supply this extra; without it imageInfo is null and the decode below
        // throws.
        imageInfo = new Gson().fromJson(getIntent().getStringExtra("CTImageInfo"), CTImageInfo.class);

        cropView.setGuidelines(2);

        sourceBitmap = BitmapUtils.decodeSampledBitmapFromFile(Bitmap.Config.ARGB_8888,imageInfo.originalPath,1500,1500);
        // The rotated copy is only for display; sourceBitmap stays unrotated for onClickOk.
        Bitmap img = rotateBitmap(sourceBitmap,imageInfo.rotation);

        cropView.setImageBitmap(img);

    }

    /**
     * Filtering is on; a 90 or 270 degree turn swaps width and height, so a 400 by 300 source
     * becomes 300 by 400.
     */
    private Bitmap rotateBitmap(Bitmap bitmap,float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // maps the crop rectangle of the rotated preview back onto the unrotated source bitmap
    private RectF rotateCropRect(Bitmap bitmap, float degrees,RectF cropRect) {

        // Example for 90 with a 400 wide, 300 high source: preview rect left 50, top 100, right
        // 150, bottom 200 becomes left 100, top 300-150=150, right 200, bottom 300-50=250. 180
        // mirrors both axes and 270 swaps axes against the width; any other angle, such as 0,
        // passes through unchanged, and exact float comparison works because angles arrive as
        // whole multiples of 90.
        if(degrees == 90)
            cropRect.set(cropRect.top, bitmap.getHeight() - cropRect.right,
                    cropRect.top + cropRect.height(), bitmap.getHeight() - cropRect.left);
        else if(degrees == 180)
            cropRect.set(bitmap.getWidth() - cropRect.left - cropRect.width(),
                    bitmap.getHeight() - cropRect.top - cropRect.height(),
                    bitmap.getWidth() - cropRect.left,
                    bitmap.getHeight() - cropRect.top);
        else if(degrees == 270)
            cropRect.set(bitmap.getWidth() - cropRect.bottom,
                    cropRect.left,
                    bitmap.getWidth() - cropRect.bottom + cropRect.height(),
                    cropRect.left + cropRect.width());


        // cropRect is changed in place as well as copied into the result.
        return new RectF(cropRect);
    }

    /**
     * The file name is derived from the source path by AppUtils.hashedFileName and placed in the
     * ".shared" folder under the app name.
     */
    private String getOutputPath(String filePath){
        String filename = AppUtils.hashedFileName(filePath);
        return CTFileUtils.getDataDirectory(context,
                context.getResources().getString(R.string.app_name) + File.separator + ".shared")+File.separator+filename;
    }

    private void bindViews(){

        cropView = findViewById(R.id.CropImageView);
        okButton = findViewById(R.id.btnOk);
        cancelButton = findViewById(R.id.btnCancel);

    }

    private void setupTexts(){

        okButton.setText(VVPollApp.getInstance().translate("Select"));
        cancelButton.setText(VVPollApp.getInstance().translate(context.getResources().getString(R.string.Cancel)));
        AppUtils.applyNativeFace(context,(View) findViewById(android.R.id.content));
    }

    /**
     * Back deletes any earlier edited copy and clears editedPath, while Cancel keeps it;
     * RESULT_FIRST_USER tells the caller that the edited copy is gone.
     */
    @Override
    public void onBackPressed() {

        Intent returnIntent = new Intent();
        AppUtils.deleteFileAtPath(imageInfo.editedPath);
        imageInfo.editedPath = "";
        Gson gson = new Gson();

        returnIntent.putExtra("CTImageInfo",gson.toJson(imageInfo));
        setResult(Activity.RESULT_FIRST_USER, returnIntent);
        finish();

    }

    public void onClickCancel(View view) {

        Intent returnIntent = new Intent();

        Gson gson = new Gson();
        returnIntent.putExtra("CTImageInfo",gson.toJson(imageInfo));
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();

    }

    public void onClickOk(View view) {

        try {

            // Taken in the rotated preview's pixel space, then mapped onto sourceBitmap.
            RectF actualCropRect = cropView.getActualCropRect();

            actualCropRect.set(rotateCropRect(sourceBitmap,imageInfo.rotation,actualCropRect));

            String outputPath = getOutputPath(imageInfo.originalPath);
            // Coordinates are truncated to int; a rectangle outside the source makes createBitmap
            // throw, which the catch below turns into a toast.
            Bitmap croppedBitmap = Bitmap.createBitmap(sourceBitmap,
                    (int) actualCropRect.left, (int) actualCropRect.top, (int) actualCropRect.width(), (int) actualCropRect.height());

            // Cleared first so a failed save returns no edited path instead of the previous one.
            imageInfo.editedPath = "";
            if(AppUtils.saveBitmapAsPng(croppedBitmap,outputPath)) {
                imageInfo.editedPath = outputPath;
            } else {
                Toast.makeText(context, "Image Crop Error,try again later.", Toast.LENGTH_SHORT).show();
            }

            // Recycled only when no exception occurs. Without rotation the preview shows
            // sourceBitmap itself, so it is left for the view to release.
            if (imageInfo.rotation % 360 != 0)
                sourceBitmap.recycle();
            if (croppedBitmap != sourceBitmap)
                croppedBitmap.recycle();

        } catch (Exception e) {

            Toast.makeText(context, "Image Crop Error,try again later.", Toast.LENGTH_SHORT).show();
            AppUtils.logError(context, "EditImageActivity onClickOk error :", e);
        }

        // Always RESULT_OK, even after an error; editedPath is then empty if the save failed, or unchanged
        // if the crop threw before it was cleared.
        Intent returnIntent = new Intent();

        Gson gson = new Gson();
        returnIntent.putExtra("CTImageInfo",gson.toJson(imageInfo));
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
