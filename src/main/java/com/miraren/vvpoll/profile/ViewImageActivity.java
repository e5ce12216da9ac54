/*
 * Shows one profile image full screen with zoom, asks the server whether the viewer may edit it,
 * and can show a banner ad. onCreate reads the profile id, image type and an optional image URL
 * from the intent extras, and sends users without a session to login. onResume sends the
 * basic-profile request and, when a URL was passed, loads that image at once. Server replies come
 * back through networkReqSuccessListener, which routes them by request tag to the profile handler
 * or the remove handler. Images are read from the shared Volley cache when present, otherwise
 * fetched by a resizable image request whose listeners swap the progress bar for the image or a
 * placeholder.
 */
package com.miraren.vvpoll.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.BitmapUtils;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.CTAds;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.UserEdit;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.kdovp.view.TouchImageView;
import com.miraren.kdovp.widget.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ViewImageActivity extends AppCompatActivity implements NetworkCallback {

    Context context;
    /**
     * Stays 0 until onCreate reads "ProfileID" from the extras; it is also part of the profile
     * request tag, so it must be set before onResume sends that request.
     */
    long profileId = 0;
    String imageType;
    /**
     * Starts empty but is replaced by the "imgUrl" extra, which can be null; null and empty both
     * mean no URL was passed and the image must come from the profile response.
     */
    String imageUrl = "";
    Bundle extras;
    /**
     * Null until onCreateOptionsMenu runs, which is why handleProfileResponse checks it before
     * showing or hiding the menu.
     */
    private Menu menu;
    private TextView titleView;
    private FloatingActionButton fab;
    /**
     * Changed only by a successful profile response; onPrepareOptionsMenu reads it so the menu
     * matches the last response.
     */
    private boolean canEdit = false;
    /**
     * Null means no dialog is tracked; requestProfile creates one only in that state, and the
     * dismiss paths reset it to null so the next request can show a new one.
     */
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    private TouchImageView imageView;

    //ad related
    private CTAds ads = null;
    private AdView adView;
    LinearLayout adLayout;

    /**
     * Looks the item up inside the submenu of R.id.mainmenu, so both ids must exist in the
     * inflated change_img_menu. The title is translated first, then formatted by
     * buildTextForLanguage using the whitespace regex "\\s+".
     */
    private void setMenuItemTitle(int stringId, String title) {
        menu.findItem(R.id.mainmenu).getSubMenu().findItem(stringId).setTitle(AppUtils.buildTextForLanguage(context, VVPollApp.getInstance().translate(title), "\\s+"));
    }

    /**
     * Builds a ServerRequest with the same "GetFullProfile" parameters the profile screen uses,
     * only to get its URL. It then removes the Volley cache entry stored under that URL.
     */
    private void clearProfileCache(long profileID) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("f", "GetFullProfile");
        params.put("ProfileID", String.valueOf(profileID));

        Cache mCache;
        final ServerRequest req = new ServerRequest(this.context, ConfigManager.shared().getV1ApiUrlPath(),params);

        mCache = RequestManager.getInstance().getRequestQueue().getCache();
        mCache.remove(req.getUrl());
    }

    /**
     * Zoom is reset to 1 so a new bitmap does not open at the zoom left by the previous one. A
     * null bitmap shows the loading drawable at 100 by 100 instead.
     */
    private void showImage(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setZoom(1f);
        } else {
            AppUtils.loadImageInto(context, R.drawable.loading_img, imageView,
                    100, 100);
        }
    }

    private void setTitleText(String titleString) {
        titleView.setText(titleString);
        AppUtils.applyNativeFace(context, titleView);
    }

    /**
     * The dialog is nulled as well as dismissed so that requestProfile, called again on the next
     * resume, builds a fresh one.
     */
    private void dismissAndHandleProfile(String response, String requestUrl) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        // handle response after clearing progress
        handleProfileResponse(response, requestUrl);
    }

    /**
     * There are three paths. On a cache hit the image is decoded and shown at once. On a miss with
     * network, a request is queued and the image view is hidden until a listener runs. On a miss
     * with no network, the placeholder is shown. The progress bar made visible here is hidden on
     * every path, in the network case by the listeners.
     */
    private void loadImage(String imageUrl) {
        progressBar.setVisibility(View.VISIBLE);

        Bitmap cachedImg;
        // retrieves the cached bitmap for the image URL and if that is available, it displays that Bitmap
        Cache mCache;
        Cache.Entry entry;

        mCache = RequestManager.getInstance().getRequestQueue().getCache();
        entry = mCache.get(imageUrl);
        // A null entry means Volley has never cached this URL, so the bytes must be fetched.
        if (entry == null) {
            if (AppUtils.isNetworkConnected()) {
                final ResizableImageRequest imgRequest = new ResizableImageRequest(imageUrl,
                        createImageListener(),
                        0, 0, Bitmap.Config.ARGB_8888, createErrorListener());
                imgRequest.setShouldCache(true);
                imgRequest.setShouldCache(true);
                // Gives a 20 s initial timeout (20 * 1000 = 20000 ms) with up to 2 retries and
                // Volley's default backoff multiplier.
                int timeOutInSec = 20;
                imgRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutInSec * 1000, 2,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                imgRequest.setPriority(Request.Priority.HIGH);

                RequestManager.getInstance().addToRequestQueue(imgRequest, "Request imgOriginal");

                imageView.setVisibility(View.GONE);

            } else {
                // Image not cached yet and no internet connectivity - show the default loading image
                showPlaceholder();
            }

        } else { // entry != null
            // These stay 0 if the bounds decode below runs out of memory, and 0 by 0 is then
            // passed to the sampled decode.
            int original_width = 0;
            int original_height = 0;

            try {
                // inJustDecodeBounds makes BitmapFactory read only the width and height, without
                // allocating pixels. Those values, converted by dpToPixels, become the target size
                // for the real decode.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length, options);
                original_width = AppUtils.dpToPixels(options.outWidth);
                original_height = AppUtils.dpToPixels(options.outHeight);
            } catch (OutOfMemoryError o) {
            }
            cachedImg = BitmapUtils.decodeSampledBitmapFromBytes(Bitmap.Config.ARGB_8888, entry.data, original_width, original_height);
            showImage(cachedImg);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Status 0 is a server-side refusal: the cached reply is dropped and a dialog is chosen by
     * Navigation. Status 1 with "KeepSame" applies CanEdit, sets the title and, if needed, loads
     * the image. Any exception, such as malformed JSON or a null Navigation, also drops the cached
     * reply and reports it.
     */
    private void handleProfileResponse(String response, String requestUrl) {
        try {
            Gson gson = new Gson();
            GetJSONResponseHelper.GetBasicProfileResponse responseContent = gson.fromJson(response,
                    GetJSONResponseHelper.GetBasicProfileResponse.class);
            if (responseContent.Status == 0) {
                // refresh the Result
                Cache mCache;
                mCache = RequestManager.getInstance().getRequestQueue().getCache();
                // Removing the cached reply makes the next request go back to the server instead
                // of replaying this refusal.
                mCache.remove(requestUrl);

                // Navigation is compared with a string resource here and with literals below. Any
                // Navigation value that matches none of the three branches shows nothing.
                if (responseContent.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(context, "Login", responseContent.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 2, false);
                } else if (responseContent.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "View Image", responseContent.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 15, false);
                } else if (responseContent.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "View Image", responseContent.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if (responseContent.Status == 1) {
                if (responseContent.Navigation.equalsIgnoreCase("KeepSame")) {
                    canEdit = responseContent.CanEdit;

                    // The edit menu and the floating button are switched together, so both
                    // controls always agree with CanEdit.
                    if (canEdit) {
                        // The reply can arrive before onCreateOptionsMenu; in that case
                        // onPrepareOptionsMenu applies canEdit once the menu exists.
                        if (menu != null) {
                            showMenuItem(R.id.mainmenu);
                        }
                        fab.setVisibility(View.VISIBLE);
                    } else {
                        if (menu != null) {
                            hideMenuItem(R.id.mainmenu);
                        }
                        fab.setVisibility(View.GONE);
                    }

                    // A "Business Logo" gets a translated fixed label as its title, and any other
                    // image type shows the profile's FullName.
                    String title = (imageType.equals("Business Logo")) ? VVPollApp.getInstance().translate("Business Logo")
                            : responseContent.FullName;
                    setTitleText(title);
                    //if loaded from URL, no need to load again
                    if(imageUrl == null || imageUrl.length()==0) {
                        loadImage(responseContent.OriginalImageURL);
                    }
                }
            }
        } catch (Exception e) {
            try {
                // clear the bad response
                Cache mCache;
                mCache = RequestManager.getInstance().getRequestQueue().getCache();
                // This drops the reply that failed to parse, so a retry cannot hit the same cached
                // body again.
                mCache.remove(requestUrl);

                AppUtils.reportRequestError(context, response, "GetBasicProfileResponse", e);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Handles the reply to the "Request remove photo" tag, branching on imageType. On success, a
     * profile photo gets its edit time recorded, while a business logo clears the cached full
     * profile. In both cases the profile screen is reopened and this one finishes. Any other
     * imageType does nothing.
     */
    private void handleRemoveResponse(String response) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        // handle response after clearing progress
        try {
            if(imageType.equals("Profile Photo")) {
                Gson gson = new Gson();
                GetJSONResponseHelper.RemoveProfilePhotoResponse responseContent = gson.fromJson(response, GetJSONResponseHelper.RemoveProfilePhotoResponse.class);

                if (responseContent.Status == 0) {
                    if (responseContent.Navigation.equalsIgnoreCase(this.context.getResources().getString(R.string.logoutAndLogin))) {
                        AppUtils.showActionDialog(this.context, "Login", responseContent.Message,
                                this.context.getResources().getString(R.string.ok),
                                this.context.getResources().getString(R.string.Cancel), 2, false);
                    } else if (responseContent.Navigation.equalsIgnoreCase("Inbox")) {
                        AppUtils.showActionDialog(this.context, "Remove photo Error", responseContent.Message,
                                this.context.getResources().getString(R.string.ok),
                                this.context.getResources().getString(R.string.Cancel), 15, false);
                    } else if (responseContent.Navigation.equalsIgnoreCase("KeepSame")) {
                        AppUtils.showActionDialog(this.context, "Remove photo Error", responseContent.Message,
                                this.context.getResources().getString(R.string.ok),
                                this.context.getResources().getString(R.string.Cancel), 11, false);
                    }
                } else if (responseContent.Status == 1) {
                    if (responseContent.Navigation.equalsIgnoreCase("KeepSame")) {
                        // update last profile change time
                        UserEdit userEdit = new UserEdit();
                        // Records this profile as edited now, in milliseconds since the epoch,
                        // before the profile screen is reopened.
                        userEdit.saveData(profileId, System.currentTimeMillis());
                        AppUtils.saveUserEdit(userEdit);
                        AppUtils.startViewProfileActivity(this.context, profileId, 1, true);
                        finish();
                    }
                }
            } else if(imageType.equals("Business Logo")) {
                Gson gson = new Gson();
                GetJSONResponseHelper.RemoveBusinessLogoResponse responseContent = gson.fromJson(response, GetJSONResponseHelper.RemoveBusinessLogoResponse.class);

                if (responseContent.Status == 0) {
                    if (responseContent.Navigation.equalsIgnoreCase(this.context.getResources().getString(R.string.logoutAndLogin))) {
                        AppUtils.showActionDialog(this.context, "Login", responseContent.Message,
                                this.context.getResources().getString(R.string.ok),
                                this.context.getResources().getString(R.string.Cancel), 2, false);
                    } else if (responseContent.Navigation.equalsIgnoreCase("Inbox")) {
                        AppUtils.showActionDialog(this.context, "Remove photo Error", responseContent.Message,
                                this.context.getResources().getString(R.string.ok),
                                this.context.getResources().getString(R.string.Cancel), 15, false);
                    } else if (responseContent.Navigation.equalsIgnoreCase("KeepSame")) {
                        AppUtils.showActionDialog(this.context, "Remove photo Error", responseContent.Message,
                                this.context.getResources().getString(R.string.ok),
                                this.context.getResources().getString(R.string.Cancel), 11, false);
                    }
                } else if (responseContent.Status == 1) {
                    if (responseContent.Navigation.equalsIgnoreCase("KeepSame")) {
                        // clear cache and reload
                        clearProfileCache(profileId);

                        AppUtils.startViewProfileActivity(this.context, profileId, 1, true);
                        finish();
                    }
                }
            }
        } catch (Exception e) {
            // The report name follows imageType: anything other than "Profile Photo" is reported
            // as a business logo response.
            AppUtils.reportRequestError(this.context, response,
                    (imageType.equals("Profile Photo")?"RemoveProfilePhotoResponse" : "RemoveBusinessLogoResponse"), e);
        }
    }

    private void hideMenuItem(int menuId) {
        menu.findItem(menuId).setVisible(false);
    }

    private void showMenuItem(int menuId) {
        menu.findItem(menuId).setVisible(true);
    }

    /**
     * This must run after setContentView because it looks up the toolbar views. It also sets
     * titleView, which setTitleText needs.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);
        toolbar.setNavigationIcon(R.drawable.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The toolbar back arrow behaves the same as the system back key.
                onBackPressed();
            }
        });

        setTitleText(VVPollApp.getInstance().translate("Profile"));
    }

    /**
     * The view is hidden, filled and then shown again, and the progress bar is removed in between.
     * This way the image appears only after the new bitmap and zoom are set.
     */
    private Response.Listener<Bitmap> createImageListener() {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                imageView.setVisibility(TouchImageView.GONE);
                showImage(bitmap);
                progressBar.setVisibility(ProgressBar.GONE);
                imageView.setVisibility(TouchImageView.VISIBLE);
            }
        };
    }

    /**
     * Any Volley error, including a timeout after all retries, falls back to the placeholder, so
     * the spinner never stays on.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showPlaceholder();
            }
        };
    }

    /**
     * Also used when the image is not cached and there is no network; it ends the loading state
     * exactly as a failed request does.
     */
    private void showPlaceholder() {
        AppUtils.loadImageInto(context, R.drawable.loading_img, imageView, 100, 100);
        progressBar.setVisibility(ProgressBar.GONE);
        imageView.setVisibility(TouchImageView.VISIBLE);
    }

    /**
     * Removing and uploading both open the same change-request screen with the same arguments,
     * profileId and 1.
     */
    private void removePhoto() {
        AppUtils.startChangeRequestActivity(context, profileId, 1);
    }

    private void uploadPhoto() {
        AppUtils.startChangeRequestActivity(context, profileId, 1);
    }

//------------------Live data related content--------------------------------------------------

    // show progress bar once - use dismiss progress to clear after response is received
    public void requestProfile(String url, Map<String, String> params) {
        // The dialog is built only when none is tracked, so repeated resumes while a reply is
        // pending do not stack dialogs. It cannot be cancelled by the user and closes only through
        // the response, error or destroy paths.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage(AppUtils.getTextAsCharSequence(context, "loading Profile ..."));
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.show();
        }

        // The tag "Request Basic Profile <id>" must match the one built in
        // networkReqSuccessListener and cancelPendingRequests. Otherwise replies are ignored and
        // cancels miss.
        final ServerRequest req = new ServerRequest(context, url, params);
        req.sendRequest("Request Basic Profile " + String.valueOf(profileId),
                Request.Priority.IMMEDIATE, 24 * 60L, true);
    }

    //====================Ad related======================================================

    protected void setupAdView() {
        // Expects ads to be non-null with an AdID; onCreate calls this only after checking both.
        adView = new AdView(context);
        adView.setAdSize(AdSize.SMART_BANNER);
        String adID = ads.AdID;
        adView.setAdUnitId(adID);
        // A PhotoPosition of exactly "Top" uses the top container; every other value falls to the
        // bottom one.
        int layoutId = (ads.PhotoPosition.equals("Top")) ? R.id.ad_top_layout:R.id.ad_bottom_layout;
        adLayout = findViewById(layoutId);
        // The container stays hidden until an ad actually loads, and it is hidden again on
        // failure, so no empty strip is shown.
        adLayout.setVisibility(View.GONE);
        adLayout.addView(adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLayout.setVisibility(View.VISIBLE);
                adView.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adLayout.setVisibility(View.GONE);
            }
            @Override
            public void onAdOpened() {
            }
            @Override
            public void onAdClosed() {
            }
            @Override
            public void onAdLeftApplication() {
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }


    public void cancelPendingRequests() {
        try {
            // Rebuilds the same tag that requestProfile sent with, so only the basic-profile
            // request for this profileId is cancelled. Failures are logged rather than thrown,
            // because this runs from onStop and onDestroy.
            final String page = "Request Basic Profile " + String.valueOf(profileId);
            final VVPollApp _finstance = VVPollApp.getInstance();
            _finstance.cancelRequests((Object) page);
        } catch (Exception e) {
            AppUtils.logError(context, "ViewImageActivity cancelPendingRequests error:", e);
        }
    }

    // required by interface
    @Override
    public void networkReqErrorListener(String requestId, int code) {

        // Dismissing here keeps the non-cancelable dialog from staying on screen when no reply
        // will arrive.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        // Code 1 is shown as a no-internet dialog with an empty cancel label. Every other code
        // gets the generic error message.
        if (code == 1) {
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet), context.getResources().getString(R.string.check_internet),
                    context.getResources().getString(R.string.ok), "",
                    11, false);
        } else {
            AppUtils.showActionDialog(context, "Error", context.getResources().getString(R.string.err_msg),
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel),
                    11, false);
        }
    }

    // required by interface
    @Override
    public void networkReqSuccessListener(String url, String requestId, String response) {
        // Replies whose tag matches neither the current profile tag nor the remove tag are dropped
        // without any action.
        final String page = "Request Basic Profile " + String.valueOf(profileId);
        final String removePageId = "Request remove photo";
        if (page.equals(requestId)) {
            dismissAndHandleProfile(response, url);
        } else if (removePageId.equals(requestId)) {
            handleRemoveResponse(response);
        }
    }

//------------------Override functions ---------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);

        // Assigned before setupToolbar, because setTitleText and the other helpers use this field.
        context = this;

        setupToolbar();

        extras = getIntent().getExtras();
        // Without extras the views and ids are not read, and profileId stays 0.
        if (extras != null) {
            fab= findViewById(R.id.fab);
            progressBar = findViewById(R.id.progressImg);
            AppUtils.tintProgressBar(context,progressBar);
            imageView = findViewById(R.id.imgPerson);

            profileId = extras.getLong("ProfileID");
            imageType = extras.getString("imgType");
            imageUrl = extras.getString("imgUrl");

            // Users without a session go to login, along with every original extra and this
            // activity's name. The return also skips the daily tracking call below.
            if (!VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
                Bundle bundle = new Bundle();
                bundle.putString("RedirectedActivity", ViewImageActivity.class.getSimpleName());
                bundle.putAll(extras);
                AppUtils.startLoginActivity(context, 1, bundle);
                return;
            } else {
                SharedPreferences bookmarkPrefs = context.getSharedPreferences("AdPref", Context.MODE_PRIVATE);
                String empty = "";
                Gson gson = new Gson();
                //==================ads related======================
                ads = DbManager.getInstance().getAdvtByType("Smart Banner");
                // A missing preference gives an empty string. Gson parses that to null, which the
                // check below treats as permission to show a banner.
                String isAdFreeJson = bookmarkPrefs.getString("IsAdFreeResponse", empty);
                GetJSONResponseHelper.IsAdFreeResponse isAdFreeResponse =
                        gson.fromJson(isAdFreeJson, GetJSONResponseHelper.IsAdFreeResponse.class);

                // An ad needs a record with a non-empty AdID and showAd equal to 1. The ad-free
                // flag from preferences can then still turn the banner off.
                if (ads != null && ads.AdID.length() != 0  && ads.showAd == 1
                        && Build.VERSION.SDK_INT > 8 ) {
                    if(isAdFreeResponse == null || isAdFreeResponse.ShowBannerAdvt)
                        setupAdView();
                }

                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        uploadPhoto();
                    }
                });
            }
        }
        // This runs on every create that does not redirect to login, including when there are no
        // extras.
        AppUtils.trackDailyOnce(context, "Large Photo Open", true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that the show and hide helpers and setMenuItemTitle can reach the menu after
        // creation.
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.change_img_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        this.cancelPendingRequests();

        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    // back button
    public void onClickBack(View view) {
        cancelPendingRequests();
        onBackPressed();
    }

    // cancel button in View profile page
    public void onClickCancel(View view) {
        onClickBack(view);
    }

    // menu button clicked (can start new activity from this action)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the upload and remove items are handled here; the home arrow is served by the
        // toolbar listener set in setupToolbar.
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_upload_photo:
                // upload photo
                uploadPhoto();
                return true;
            case R.id.menu_remove_photo:
                // remove photo
                removePhoto();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The ad is paused before super so it stops loading while the screen is not visible.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //=============================================
        setMenuItemTitle(R.id.menu_upload_photo, "Upload Photo");
        setMenuItemTitle(R.id.menu_remove_photo, "Remove Photo");

        //=============================================
        if (canEdit) {
            showMenuItem(R.id.mainmenu);
        } else {
            hideMenuItem(R.id.mainmenu);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The profile is requested on every resume, so coming back from the change-request screen
        // refreshes the edit permission. onStop cancels it when the screen leaves.
        Map<String, String> params = new HashMap<String, String>();
        params.put("f", "GetBasicProfile");
        params.put("ProfileID", String.valueOf(profileId));
        requestProfile(ConfigManager.shared().getV1ApiUrlPath(), params);

        // An image URL from the extras is shown at once, without waiting for the profile reply.
        if (imageUrl != null && imageUrl.length() !=0)
            loadImage(imageUrl);
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here means a reply never reaches a stopped screen; the next onResume sends
        // the request again.
        cancelPendingRequests();
    }
}
