/*
 * Stand-in for FishBun's com.sangcomz.fishbun.define.Define, FishBun (an image picker library)
 * not being served here. Written from the callers: they read the picked paths from the result
 * Intent with getStringArrayListExtra(Define.INTENT_PATH) under request code 27
 * (ALBUM_REQUEST_CODE), and ModifiedMessageActivity puts a path list under the same key.
 * The other keys carry the builder's settings from FishBun to its AlbumActivity.
 */
package com.sangcomz.fishbun.define;

public final class Define {

    private Define() {
    }

    /** Request code of the album: the callers' onActivityResult handles case 27. */
    public static final int ALBUM_REQUEST_CODE = 27;
    /** Result extra: ArrayList<String> of the picked images' file paths. */
    public static final String INTENT_PATH = "intent_path";

    /** Extras of the album's starting Intent. */
    public static final String EXTRA_PICKER_COUNT = "fishbun_picker_count";
    public static final String EXTRA_ACTION_BAR_COLOR = "fishbun_action_bar_color";
    public static final String EXTRA_STATUS_BAR_COLOR = "fishbun_status_bar_color";
    public static final String EXTRA_CAMERA = "fishbun_camera";
}
