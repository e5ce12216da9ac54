/*
 * Stand-in for the FishBun image picker library's com.sangcomz.fishbun.FishBun builder, FishBun
 * not being served here. Written from its callers (imgpicker MainActivity and
 * ModifiedMessageActivity, NewMessageActivity, SendMessageActivity, NewChangeRequestActivity,
 * ImageOperationActivity), which all call
 *   FishBun.with(activity).setPickerCount(n).setActionBarColor(primary, primaryDark)
 *          .setArrayPaths(alreadyChosenPaths).setCamera(false).startAlbum();
 * and read the result in onActivityResult under request code 27 as
 * data.getStringArrayListExtra(Define.INTENT_PATH).
 * startAlbum opens this stand-in's AlbumActivity (ui.album), which lets the user pick images with
 * the system's picker and returns their file paths.
 */
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.Intent;

import com.sangcomz.fishbun.define.Define;
import com.sangcomz.fishbun.ui.album.AlbumActivity;

import java.util.ArrayList;

public class FishBun {

    private final Activity activity;
    private int pickerCount = 1;
    private Integer actionBarColor;
    private Integer statusBarColor;
    private ArrayList<String> arrayPaths = new ArrayList<String>();
    private boolean camera;

    private FishBun(Activity activity) {
        this.activity = activity;
    }

    public static FishBun with(Activity activity) {
        return new FishBun(activity);
    }

    /** Most images the result may hold, the already chosen ones included. */
    public FishBun setPickerCount(int count) {
        this.pickerCount = count;
        return this;
    }

    /** Colours of the album's action bar and status bar. */
    public FishBun setActionBarColor(int actionBarColor, int statusBarColor) {
        this.actionBarColor = actionBarColor;
        this.statusBarColor = statusBarColor;
        return this;
    }

    /** Paths already chosen: they stay chosen, and new picks are added after them. */
    public FishBun setArrayPaths(ArrayList<String> arrayPaths) {
        this.arrayPaths = arrayPaths == null ? new ArrayList<String>() : new ArrayList<String>(arrayPaths);
        return this;
    }

    /** Whether the album also offers taking a photo with the camera. */
    public FishBun setCamera(boolean camera) {
        this.camera = camera;
        return this;
    }

    /** Opens the album; its result reaches the activity's onActivityResult with request code 27. */
    public void startAlbum() {
        Intent intent = new Intent(activity, AlbumActivity.class);
        intent.putExtra(Define.EXTRA_PICKER_COUNT, pickerCount);
        if (actionBarColor != null) {
            intent.putExtra(Define.EXTRA_ACTION_BAR_COLOR, actionBarColor.intValue());
            intent.putExtra(Define.EXTRA_STATUS_BAR_COLOR, statusBarColor.intValue());
        }
        intent.putStringArrayListExtra(Define.INTENT_PATH, arrayPaths);
        intent.putExtra(Define.EXTRA_CAMERA, camera);
        activity.startActivityForResult(intent, Define.ALBUM_REQUEST_CODE);
    }
}
