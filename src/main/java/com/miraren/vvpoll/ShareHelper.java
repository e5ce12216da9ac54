/*
 * Shares text, and optionally an image, through an ACTION_SEND intent. The constructor builds one
 * fixed path under the app's data directory, and an image is first written there as a PNG.
 * shareViewById and shareBitmap write the image and fall back to text only when there is no bitmap
 * or saving fails. shareContent sends to the package set with setPackageName when AppUtils reports
 * it installed, otherwise through a system chooser.
 */
package com.miraren.vvpoll;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import com.miraren.kdovp.models.CTFileUtils;

import java.io.File;

public class ShareHelper {
    private Context context;
    private String chooserTitle;
    private String subject;
    private String text;
    private String imagePath;
    View v;
    /**
     * Stays empty until setPackageName is called; shareContent reads it on every share.
     */
    private String packageName = "";
    public ShareHelper(Context context, String subject, String text, String chooserTitle) {
        this.context = context;
        this.chooserTitle = chooserTitle;
        this.subject = subject;
        this.text = text;
        imagePath = buildImagePath();
    }
    private Bitmap captureViewBitmap(View view) {
        Bitmap bitmap = null;
        try {
            if (view != null) {
                // Uses the measured size, so the view must have been laid out; a zero width or
                // height makes createBitmap throw, and the catch then returns null.
                bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                view.draw(canvas);
            }
        } catch (Exception e) {
            // the bitmap created so far is returned as it is
        }
        return bitmap;
    }
    private void shareContent(boolean includeImage) {
        String packageName = getPackageName();
        if (AppUtils.isPackageInstalled(context, packageName)) {
            shareToPackage(includeImage);
        } else {
            shareViaChooser(includeImage);
        }
    }
    private void shareViaChooser(boolean includeImage) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        File file = new File(imagePath);
        // The image is attached only when asked for and the file exists; otherwise the same intent
        // goes out as plain text.
        if (includeImage && file.exists()) {
            intent.setType("image/*");
            // getUriForFile needs a FileProvider declared with the authority "<application
            // id>.provider". The read grant lets the receiving app open that content URI.
            Uri photoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            intent.putExtra(Intent.EXTRA_STREAM, photoURI);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        Intent chooser = Intent.createChooser(intent, chooserTitle);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
    private void shareToPackage(boolean includeImage) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The intent is pinned to a package only for this one hard-coded name; any other installed
        // package still gets an unpinned send intent. No subject is added on this path.
        if ("com.whatsapp".equals(getPackageName())) {
            intent.setPackage("com.whatsapp");
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        File file = new File(imagePath);
        if (includeImage && file.exists()) {
            intent.setType("image/*");
            Uri photoURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            intent.putExtra(Intent.EXTRA_STREAM, photoURI);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // If nothing can handle the intent, the chooser is used instead.
            shareViaChooser(includeImage);
        }
    }
    private String buildImagePath() {
        String appName = context.getResources().getString(R.string.app_name);
        String directory = CTFileUtils.getDataDirectory(context, appName + File.separator + "ScreenShot");
        // The path is the same for every share, so each save overwrites the previous image.
        return directory + File.separator + "ImgShare.jpeg";
    }
    public String getPackageName() {
        return packageName;
    }
    public void shareViewById(int viewId) {
        // Requires an Activity context and a view id present in its layout.
        Activity activity = (Activity) context;
        v = activity.findViewById(viewId);
        // The capture is posted to the view's queue on the UI thread instead of running
        // immediately.
        v.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = captureViewBitmap(v);
                if (bitmap != null) {
                    if (AppUtils.saveBitmapAsPng(bitmap, imagePath)) {
                        shareContent(true);
                    } else {
                        shareText();
                    }
                } else {
                    shareText();
                }
            }
        });
    }
    public void shareBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // Save the bitmap to the local storage
            if (AppUtils.saveBitmapAsPng(bitmap, imagePath)) {
                shareContent(true);
                return;
            }
        }
        shareText();
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public void shareText() {
        shareContent(false);
    }
    public void shareLauncherIcon() {
        // decodeResource may yield null, in which case shareBitmap shares text only.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher_125);
        shareBitmap(bitmap);
    }
}
