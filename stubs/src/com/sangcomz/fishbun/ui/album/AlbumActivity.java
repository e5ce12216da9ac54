/*
 * Stand-in for FishBun's album screen (com.sangcomz.fishbun.ui.album.AlbumActivity), FishBun (an
 * image picker library) not being served here. Started by the stand-in FishBun.startAlbum().
 * It opens the system's image picker (ACTION_GET_CONTENT for images, several at once when more
 * than one may be picked; ACTION_PICK from the gallery when no app answers that; with setCamera
 * true a camera capture is offered too) and returns the file paths of the chosen images, after the
 * paths that were already chosen, under Define.INTENT_PATH with RESULT_OK. When more than the
 * picker count result, the oldest ones are dropped. An image the app cannot read by path (a
 * content:// document) is copied into the app's files, folder "fishbun", and that copy's path is
 * returned. Cancelling returns RESULT_CANCELED with the already chosen paths unchanged under the
 * same key (ModifiedMessageActivity reads the list whatever the result code).
 * Needs in the manifest: <activity android:name="com.sangcomz.fishbun.ui.album.AlbumActivity" />
 */
package com.sangcomz.fishbun.ui.album;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sangcomz.fishbun.define.Define;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends AppCompatActivity {

    private static final String TAG = "FishBunAlbum";
    private static final int REQUEST_PICK = 1;
    private static final String STATE_PICKER_OPEN = "pickerOpen";
    private static final String COPY_FOLDER = "fishbun";

    private int pickerCount;
    private ArrayList<String> chosenPaths;
    private boolean pickerOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        pickerCount = Math.max(1, intent.getIntExtra(Define.EXTRA_PICKER_COUNT, 1));
        chosenPaths = intent.getStringArrayListExtra(Define.INTENT_PATH);
        if (chosenPaths == null) {
            chosenPaths = new ArrayList<String>();
        }
        setTitle(pickerCount == 1 ? "Select a photo" : "Select up to " + pickerCount + " photos");
        applyColors(intent);
        pickerOpen = savedInstanceState != null && savedInstanceState.getBoolean(STATE_PICKER_OPEN);
        if (!pickerOpen) {
            openPicker(intent.getBooleanExtra(Define.EXTRA_CAMERA, false));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PICKER_OPEN, pickerOpen);
    }

    private void applyColors(Intent intent) {
        if (!intent.hasExtra(Define.EXTRA_ACTION_BAR_COLOR)) {
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(intent.getIntExtra(Define.EXTRA_ACTION_BAR_COLOR, 0)));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(intent.getIntExtra(Define.EXTRA_STATUS_BAR_COLOR, 0));
        }
    }

    private void openPicker(boolean camera) {
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
        getContent.setType("image/*");
        getContent.addCategory(Intent.CATEGORY_OPENABLE);
        if (pickerCount > 1) {
            getContent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent[] choices = camera
                ? new Intent[]{withCamera(getContent), withCamera(pick)}
                : new Intent[]{getContent, pick};
        for (Intent choice : choices) {
            try {
                startActivityForResult(choice, REQUEST_PICK);
                pickerOpen = true;
                return;
            } catch (ActivityNotFoundException noApp) {
                Log.w(TAG, "No app for " + choice.getAction());
            }
        }
        Toast.makeText(this, "No app to pick photos", Toast.LENGTH_SHORT).show();
        finishCancelled();
    }

    /** A chooser offering the picker and a camera capture (which returns a small bitmap). */
    private Intent withCamera(Intent picker) {
        Intent chooser = Intent.createChooser(picker, getTitle());
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        return chooser;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        pickerOpen = false;
        List<String> picked = resultCode == RESULT_OK && data != null ? pickedPaths(data) : new ArrayList<String>();
        if (picked.isEmpty()) {
            finishCancelled();
            return;
        }
        ArrayList<String> result = new ArrayList<String>(chosenPaths);
        for (String path : picked) {
            if (!result.contains(path)) {
                result.add(path);
            }
        }
        while (result.size() > pickerCount) {
            result.remove(0);
        }
        Intent resultIntent = new Intent();
        resultIntent.putStringArrayListExtra(Define.INTENT_PATH, result);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void finishCancelled() {
        Intent resultIntent = new Intent();
        resultIntent.putStringArrayListExtra(Define.INTENT_PATH, new ArrayList<String>(chosenPaths));
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    /** File paths of the images in a picker's (or the camera's) result. */
    private List<String> pickedPaths(Intent data) {
        List<String> paths = new ArrayList<String>();
        List<Uri> uris = new ArrayList<Uri>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            }
        }
        if (uris.isEmpty() && data.getData() != null) {
            uris.add(data.getData());
        }
        for (Uri uri : uris) {
            String path = toFilePath(uri);
            if (path != null) {
                paths.add(path);
            }
        }
        Object cameraBitmap = data.getExtras() == null ? null : data.getExtras().get("data");
        if (uris.isEmpty() && cameraBitmap instanceof Bitmap) {
            String path = saveBitmap((Bitmap) cameraBitmap);
            if (path != null) {
                paths.add(path);
            }
        }
        return paths;
    }

    /** The path of a file:// image, the gallery's own file when readable, else a copy's path. */
    private String toFilePath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String galleryPath = queryString(uri, MediaStore.MediaColumns.DATA);
        if (galleryPath != null && new File(galleryPath).canRead()) {
            return galleryPath;
        }
        String name = queryString(uri, OpenableColumns.DISPLAY_NAME);
        File copy = newCopyFile(name == null ? "photo.jpg" : name);
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return copy.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Cannot read " + uri, e);
            copy.delete();
            return null;
        }
    }

    private String saveBitmap(Bitmap bitmap) {
        File file = newCopyFile("camera.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.w(TAG, "Cannot save the camera photo", e);
            return null;
        }
    }

    private File newCopyFile(String name) {
        File folder = new File(getFilesDir(), COPY_FOLDER);
        folder.mkdirs();
        return new File(folder, System.currentTimeMillis() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /** One column of a content Uri's row, or null when the provider has no such column. */
    private String queryString(Uri uri, String column) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0 && !cursor.isNull(index)) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "No " + column + " for " + uri);
        }
        return null;
    }
}
