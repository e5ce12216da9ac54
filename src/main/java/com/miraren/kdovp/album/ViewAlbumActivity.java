/*
 * Shows a swipeable full-screen album. onCreate reads the image URL list, the title and a
 * preferred image name from the launching intent, and fills an AlbumPagerAdapter with the list. It
 * then moves the pager to a restored position, to the intent's position, or to the first URL
 * ending with the preferred name. Each page change rewrites the toolbar title with the 1-based
 * page number and total, and resets zoom on the current page. The Save menu item decodes the
 * current image from the shared Volley cache, keyed by its URL, and writes it into the app's
 * images folder.
 */
package com.miraren.kdovp.album;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Cache;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.CTFileUtils;
import com.miraren.kdovp.view.TouchImageView;

import java.io.File;
import java.util.ArrayList;

public class ViewAlbumActivity extends AppCompatActivity {

    //internal variables
    private ViewPager pager;
    private String albumTitle = "";
    private String selectedImage = "";
    /**
     * Image URLs, one per page; they are also the cache keys that saveCurrentImage looks up. Null
     * when the intent had no extras, which leaves the pager with zero pages.
     */
    private ArrayList<String> albumImages;
    /**
     * Assigned only in onCreateOptionsMenu; setMenuItemTitle depends on that having run first.
     */
    private Menu menu;
    /**
     * Package-visible so AlbumImageFragment can slide it away on tap and show it again after a
     * load error; assigned in setupToolbar.
     */
    Toolbar toolbar;
    TextView titleView;
    Context context;


    /**
     * Looks the item up inside the submenu of R.id.mainmenu, so the menu resource must nest the
     * item there; the title is the translation of titleKey passed through
     * AppUtils.buildTextForLanguage with a whitespace pattern.
     */
    private void setMenuItemTitle(int itemId, String titleKey) {
        menu.findItem(R.id.mainmenu).getSubMenu().findItem(itemId).setTitle(AppUtils.buildTextForLanguage(this.context, VVPollApp.getInstance().translate(titleKey), "\\s+"));
    }

    private void setTitleText(String text) {
        this.titleView.setText(text);
        AppUtils.applyNativeFace(this.context, titleView);
    }

    private String getImageFilePath(String imageName) {
        String albumDir = CTFileUtils.getDataDirectory(this.context, this.context.getResources().getString(R.string.app_name) + File.separator + "Media" + File.separator + this.context.getResources().getString(R.string.app_name) + " Images");
        return albumDir + File.separator + "IMG-" + AppUtils.hashedFileName(imageName) + ".jpeg";

    }

    /**
     * Case-insensitive suffix match, so a selectedImage of b.jpg picks the first URL ending in
     * /B.JPG; returns 0 when selectedImage is empty or nothing matches.
     */
    private int findSelectedIndex() {
        int imgIndex = 0;
        if (selectedImage.length() > 0) {
            for (int index = 0; index < albumImages.size(); index++) {
                if (albumImages.get(index).toLowerCase().endsWith(selectedImage.toLowerCase())) {
                    imgIndex = index;
                    break;
                }
            }
        }
        return imgIndex;
    }

    /**
     * Needs toolbar already assigned, so onCreate calls it after setupToolbar; the status bar
     * colour is set only on API 21 and later, where Window.setStatusBarColor exists.
     */
    private void applyToolbarStyle() {
        //apply status bat styling
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            int statusBarColor = Color.parseColor("#000000");
            window.setStatusBarColor(statusBarColor);
        }
        //apply tool styling
        toolbar.setBackgroundColor(Color.parseColor("#64000000"));
    }

    /**
     * Binds the toolbar and title views that the title and style helpers use; the navigation icon
     * simply routes to onBackPressed.
     */
    private void setupToolbar() {
        // toolbar
        this.toolbar = findViewById(R.id.toolbar);
        this.titleView = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void saveCurrentImage() {
        Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
        // The current page's URL is the cache key, so saving works only once that page's image has
        // been fetched and cached; otherwise the Toast shows the error text.
        Cache.Entry entry = cache.get(this.albumImages.get(this.pager.getCurrentItem()));
        String msg = "Save Image Error";
        if (entry != null) {
            // The cached bytes are decoded back to a bitmap and re-encoded through
            // AppUtils.saveBitmapAsPng; a failed decode gives null and falls through to the error
            // message.
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
            String imageFilePath = getImageFilePath(this.albumImages.get(this.pager.getCurrentItem()));
            if (imageBitmap != null && AppUtils.saveBitmapAsPng(imageBitmap, imageFilePath)) {
                // The file is registered with the media store only after a successful write.
                AppUtils.addImageToMediaStore(imageFilePath, this.context);
                msg = "Saved";
            }
        }
        Toast.makeText(this.context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //ui formatting
        setContentView(R.layout.activity_album);

        this.context = this;

        //received data
        Bundle paramsIn = getIntent().getExtras();
        // Without extras every field keeps its default, albumImages stays null and the adapter
        // reports zero pages.
        if (paramsIn != null) {
            this.albumImages = paramsIn.getStringArrayList("albumImages");
            this.albumTitle = paramsIn.getString("AlbumTitle");
            this.selectedImage = paramsIn.getString("SelectedImg", "");
        }

        //init UI, actionbar
        int iCurrentSelection;
        // A saved state carries the position that onSaveInstanceState wrote under the same key, so
        // a recreated activity returns to the same page; a fresh launch falls back to -1 when the
        // intent lacks the extra.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            iCurrentSelection = intent.getIntExtra("com.miraren.ALBUM_IMAGE_POSITION", -1);
        } else {
            iCurrentSelection = savedInstanceState.getInt("com.miraren.ALBUM_IMAGE_POSITION");
        }

        //setup action bar
        setupToolbar();
        // Must follow setupToolbar, which assigns the toolbar field this method styles.
        applyToolbarStyle();

        //setup ui view pager
        this.pager = findViewById(R.id.album_pager);
        AlbumPagerAdapter adapterVw = new AlbumPagerAdapter(getSupportFragmentManager());
        this.pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Example: title Trip at position 2 with 10 images gives Trip, a line break, then
                // (Photos : 3 of 10).
                setTitleText(albumTitle + "\n(Photos : " + String.valueOf(position + 1) + " of " + String.valueOf(pager.getAdapter().getCount()) + ")");
                //make image zoom to default
                AlbumImageFragment fragment = (AlbumImageFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                // The page fragment or its view can be absent, in which case the zoom reset is
                // skipped.
                if (fragment != null && fragment.getView() != null) {
                    TouchImageView imageView = fragment.getView().findViewById(R.id.image);
                    imageView.resetZoom();
                }
            }
        });
        // The images are set before the adapter is attached, so the count read for the title below
        // already reflects the list.
        adapterVw.setImages(this.albumImages);
        this.pager.setAdapter(adapterVw);
        // The initial title always names page 1 and is written before the pager moves to the start
        // index.
        setTitleText(this.albumTitle + "\n(Photos : " + String.valueOf(1) + " of " + String.valueOf(this.pager.getAdapter().getCount()) + ")");

        //set pager index based on user's selection or based on name
        int startIndex = (iCurrentSelection == -1) ? findSelectedIndex() : iCurrentSelection;
        // -1 means neither a saved state nor the intent gave a position, so the name match decides
        // the page.
        this.pager.setCurrentItem(startIndex);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_album_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_save:
                saveCurrentImage();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the Save label is translated again on every
        // showing.
        setMenuItemTitle(R.id.menu_save, "Save");
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current page under the key that onCreate reads back from the restored bundle.
        outState.putInt("com.miraren.ALBUM_IMAGE_POSITION", this.pager.getCurrentItem());
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
