/*
 * Shows the chosen photos before sending: a grid of thumbnails through GalleryAdapter, a large
 * preview of the selected one and a caption field. The list arrives as JSON under "listImageInfo"
 * with the start index under "selectedPosition", and imageInfos is the shared state that captions,
 * 90 degree rotations, crops from EditImageActivity and new picks from FishBun all rewrite before
 * each change is handed back to the adapter. onActivityResult routes request code 27 to the album
 * picker and 1 to the editor. Select returns the list as JSON with RESULT_OK, Cancel sends
 * RESULT_CANCELED and Back RESULT_FIRST_USER.
 */
package com.miraren.kdovp.imgpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.ExpandableHeightGridView;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.VVPollApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sangcomz.fishbun.FishBun;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements GalleryAdapter.ItemSelectionListener {

    ExpandableHeightGridView gridGallery;
    Button selectButton,cancelButton;
    EditText captionText;

    LinearLayout buttonLayout;
    ImageView previewImage;

    GalleryAdapter adapter;
    /**
     * Paths handed to the picker and replaced by its result; empty after the last image is
     * deleted, which makes a cancelled pick close the screen.
     */
    ArrayList<String> selectedPaths = new ArrayList<>();
    ArrayList<CTImageInfo> imageInfos = new ArrayList<>();
    /**
     * Snapshot keyed by path, rebuilt by syncInfos before the picker opens and read by
     * buildImageInfos to carry over each image's data.
     */
    HashMap<String,CTImageInfo> infoByPath = new HashMap<>();

    private Context context;

    private TextView toolbarTitle;

    private void refreshGrid(){

    }

    /**
     * Rebuilds both lookups from imageInfos in list order; a path listed twice appears twice in
     * selectedPaths while the map keeps the later entry.
     */
    private void syncInfos(){

        infoByPath.clear();
        selectedPaths.clear();
        for(CTImageInfo info : imageInfos) {
            infoByPath.put(info.originalPath,info);
            selectedPaths.add(info.originalPath);
        }
    }

    /**
     * Adds the angle to rotation and wraps past 270 to 0: from 270, adding 90 gives 360, which becomes 0,
     * while 180 becomes 270. The preview animation runs from the old angle to the unwrapped one,
     * 270 to 360, so it turns forward before rotation resets. The adapter then gets the changed list and
     * the start angle for its own animation.
     */
    private void rotateCurrent(float angle){

        CTImageInfo info = (CTImageInfo) adapter.getItem(adapter.getSelectedPosition());
        previewImage.startAnimation(AppUtils.createRotateAnimation(info.rotation,info.rotation+angle, 100));

        float start = info.rotation;

        info.rotation += angle;
        if(info.rotation > 270) info.rotation = 0;
        imageInfos.set(adapter.getSelectedPosition(),info);

        adapter.updateImages(imageInfos);
        adapter.setAnimatingWithRotation(true,start);

    }

    private void loadPreview(CTImageInfo info, ImageView imgView) {

        // Clearing the old animation keeps a previous rotation off the new image; an edited copy
        // in editedPath, when set, takes priority over the original in originalPath.
        imgView.clearAnimation();
        loadImage(info, imgView, (info.editedPath.length() !=0 ) ? info.editedPath : info.originalPath);
    }

    private void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
        AppUtils.applyNativeFace(context,toolbarTitle);
    }

    private void setupToolbar(){

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.text_view_toolbar_title);

        setSupportActionBar((Toolbar) toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        setToolbarTitle(VVPollApp.getInstance().translate("Send Photo"));
    }

    private void bindViews(){

        previewImage = findViewById(R.id.img_main);
        captionText = findViewById(R.id.txtCaption);
        gridGallery = findViewById(R.id.gridGallery);
        buttonLayout = findViewById(R.id.layoutButton);
        selectButton = findViewById(R.id.btnSelect);
        cancelButton = findViewById(R.id.btnCancel);

        AppUtils.makeEditTextsMultiline(captionText);
    }

    private void setupButtons(){
        selectButton.setText(VVPollApp.getInstance().translate("Select"));
        cancelButton.setText(VVPollApp.getInstance().translate(context.getResources().getString(R.string.Cancel)));
        AppUtils.applyNativeFace(context,(View) findViewById(android.R.id.content));
    }

    /**
     * The selected entry goes to the editor as JSON; request code 1 matches the editor branch of
     * onActivityResult.
     */
    private void openEditor(){

        Gson gson = new Gson();

        Intent editIntent = new Intent(context, EditImageActivity.class);

        editIntent.putExtra("CTImageInfo",gson.toJson(
                (CTImageInfo) adapter.getItem(adapter.getSelectedPosition())));
        ((Activity) context).startActivityForResult(editIntent, 1);

    }


    /**
     * syncInfos runs first so that buildImageInfos, after the pick, can restore caption, editedPath and rotation for
     * each image kept; the result arrives under request code 27.
     */
    private void openPicker(){

        syncInfos();
        FishBun.with(this)
                .setPickerCount(15)
                .setActionBarColor(getResources().getColor(R.color.colorPrimary),
                        getResources().getColor(R.color.colorPrimaryDark))
                .setArrayPaths(selectedPaths)
                .setCamera(false)
                .startAlbum();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_picker_main);
        context = this;

        setupToolbar();
        bindViews();
        setupButtons();

        gridGallery.setExpanded(true);
        Gson gson = new Gson();

        Type listType = new TypeToken<List<CTImageInfo>>() {}.getType();

        String mediaListStr = this.getIntent().getStringExtra("listImageInfo");

        // Without the extra the list stays empty and the grid starts blank.
        if (mediaListStr != null) {
            imageInfos = gson.fromJson(mediaListStr, listType);
        }

        adapter = new GalleryAdapter(this,imageInfos);
        gridGallery.setAdapter(adapter);

        if(imageInfos.size()>0) {

            // The index defaults to 0 when the extra is absent.
            adapter.setImagesWithSelection(imageInfos,this.getIntent().getIntExtra("selectedPosition",0));
            refreshGrid();

        }

        // Each keystroke writes the whole caption into the selected entry's caption, so the text
        // survives switching images and is returned by Select.
        captionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                CTImageInfo info = (CTImageInfo) adapter.getItem(adapter.getSelectedPosition());
                info.caption = String.valueOf(s);
                imageInfos.set(adapter.getSelectedPosition(),info);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_picker_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_delete) {
            adapter.removeSelectedImage();

            // Deleting the last image reopens the picker instead of leaving an empty screen.
            if(imageInfos.size()==0) {
                openPicker();
            }

        } else if (id == R.id.action_edit) {
            openEditor();
        } else if (id == R.id.action_rotate) {
            // Each tap adds a quarter turn; four taps bring rotation back to 0.
            rotateCurrent(90);
        }

        return true;
    }

    /**
     * Called by the adapter when an entry is selected, so the preview and caption always follow
     * the selection.
     */
    @Override
    public void onImageSelected(CTImageInfo info) {

        loadPreview(info, previewImage);
        captionText.setText(info.caption);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // album picker result
            case 27:

                if (resultCode == RESULT_OK) {
                    // The pick replaces the whole list in the picker's order; paths already chosen
                    // keep their data through infoByPath, new ones start fresh, and selection
                    // returns to the first image.
                    selectedPaths = data.getStringArrayListExtra(com.sangcomz.fishbun.define.Define.INTENT_PATH);
                    imageInfos = buildImageInfos(selectedPaths);
                    adapter.setImagesWithSelection(imageInfos, 0);
                    refreshGrid();
                } else {

                    // A cancelled pick closes the screen only when nothing was selected, returning
                    // the current list as a successful result.
                    if(selectedPaths.size() == 0){

                        Gson gson = new Gson();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("listImageInfo", gson.toJson(imageInfos));
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                }
                break;

            // image editor result
            case 1:

                CTImageInfo info;

                // RESULT_OK takes the editor's entry; RESULT_FIRST_USER drops the edited copy and
                // rotation of the selected entry; any other code, such as the editor's cancel,
                // leaves the entry as it was.
                if (resultCode == RESULT_OK) {
                    String infoData = data.getStringExtra("CTImageInfo");
                    info = new Gson().fromJson(infoData, CTImageInfo.class);
                } else if (resultCode == RESULT_FIRST_USER) {
                    info = (CTImageInfo) adapter.getItem(adapter.getSelectedPosition());
                    info.editedPath = "";
                    info.rotation = 0f;
                } else {
                    break;
                }

                loadPreview(info,previewImage);
                // Written back at the selected index so the grid and the later Select result see
                // the change.
                imageInfos.set(adapter.getSelectedPosition(), info);

                adapter.updateImages(imageInfos);

                break;
        }
    }

    /**
     * Loads path into imgView with Glide and reapplies the entry's rotation once the bitmap
     * arrives. The signature uses the file's modification time, so a file rewritten at the same
     * path is not served from Glide's cache; a missing file gives 0.
     */
    public void loadImage(final CTImageInfo info, final ImageView imgView, final String path){

        Glide.with(context).load(path)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {


                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {

                        // an edited copy that is gone falls back to the original image
                        if(path.equals(info.editedPath) && e instanceof FileNotFoundException){

                            // Clearing editedPath first makes the retry with originalPath take the other branch, so a
                            // failing load of originalPath ends there rather than retrying again.
                            info.editedPath = "";
                            loadImage(info,imgView,info.originalPath);
                        }

                        // Returning true tells Glide the failure is handled, so it is not passed
                        // on to the target.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Rotation lives only in rotation, not in the pixels, so the preview is turned by
                        // an animation with equal start and end angles; an angle of 0 needs none.
                        if(info.rotation > 0.0f)
                            imgView.startAnimation(AppUtils.createRotateAnimation(info.rotation,info.rotation, 0));
                        // False lets Glide put the bitmap into imgView as usual.
                        return false;
                    }
                })
                .signature(new MediaStoreSignature("", new File(path).lastModified(), 0))
                .into(imgView);
    }

    /**
     * Keeps the picker's order; for a path already in infoByPath it copies caption, editedPath and rotation,
     * otherwise only originalPath is set.
     */
    private ArrayList<CTImageInfo> buildImageInfos(ArrayList<String> selectedPaths) {

        ArrayList<CTImageInfo> infos = new ArrayList<>();

        for(String path : selectedPaths){
            CTImageInfo info = new CTImageInfo();
            info.originalPath = path;
            if(infoByPath.containsKey(path)){
                CTImageInfo exInfo = infoByPath.get(path);
                info.caption = exInfo.caption;
                info.editedPath = exInfo.editedPath;
                info.rotation = exInfo.rotation;
            }
            infos.add(info);
        }

        return infos;

    }

    /**
     * RESULT_FIRST_USER lets the caller tell Back apart from Cancel's RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent();
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    @Override
    public void initDrawer() {

    }
    @Override
    public void setupDrawerToggle(int pageTitle) {

    }
    @Override
    public void onResume(){
        super.onResume();

    }

    public void onClickCancel(View view) {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Returns the full list, including captions and edits, as JSON under "listImageInfo".
     */
    public void onClickSelect(View view) {
        Gson gson = new Gson();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("listImageInfo", gson.toJson(imageInfos));
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
