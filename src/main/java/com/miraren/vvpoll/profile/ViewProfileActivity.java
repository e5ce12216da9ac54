/*
 * Shows one community member's profile: a header with photo, name, address, alive/active badge,
 * matrimony short-list control and premium link, above a three-tab pager, with an optional banner
 * ad. The profile id comes either from a view link's ProfileID query parameter or from a long
 * intent extra. onResume asks the server for the basic profile, and the NetworkCallback success
 * method routes the matching response through onProfileLoaded into parseProfileResponse, which
 * fills the profile object and the views and builds the pager once the header has been laid out.
 * The fields reloading, cachedResponse and lastTab carry state from a refresh request to its
 * response and to the rebuilt tabs. Every request is tagged with the profile id, so onStop and
 * onDestroy can cancel them together.
 */
package com.miraren.vvpoll.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Cache.Entry;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.astuetz.PagerSlidingTabStrip;
import com.miraren.vvpoll.AllCommunitiesActivity;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.DialogHelper;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.SelectLangActivity;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.CTAds;
import com.miraren.kdovp.models.CTFileUtils;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper.AddRemoveMatrimonyListResponse;
import com.miraren.kdovp.models.GetJSONResponseHelper.GenericErrorResponse;
import com.miraren.kdovp.models.GetJSONResponseHelper.GetBasicProfileResponse;
import com.miraren.kdovp.models.GetJSONResponseHelper.IsAdFreeResponse;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.models.ServerRequestCallback;
import com.miraren.kdovp.models.UserEdit;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.network.MessageLoader;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.kdovp.widget.FloatingActionButton;
import com.miraren.nativeface.FontHelper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.makeramen.roundedimageview.RoundedImageView;

import github.chenupt.multiplemodel.viewpager.ModelPagerAdapter;
import github.chenupt.multiplemodel.viewpager.PagerModelManager;
import github.chenupt.dragtoplayout.DragTopLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ViewProfileActivity extends AppCompatActivity implements NetworkCallback {

    /**
     * Anonymous listener whose onPageSelected override passes the position on to updateFabForTab after the
     * superclass call, so the floating button's icon and visibility follow the current tab; it is
     * attached to tabStrip only after the pager has been built in parseProfileResponse.
     */
    ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {
            super.onPageSelected(arg0);
            updateFabForTab(arg0);
        }
    };
    /**
     * These header views are looked up in onCreate only when profileId is nonzero, so any path
     * that runs with profileId 0 finds them still null.
     */
    CardView shortListCard;
    RelativeLayout topView;
    RelativeLayout premiumLayout;
    RelativeLayout shortListLayout;
    LinearLayout adContainer;
    LinearLayout dragContentView;
    /**
     * Zero means no profile was supplied; in that case onCreate only shows a toast and onResume
     * skips the request.
     */
    long profileId = 0;
    /**
     * Created in onCreate and overwritten field by field on each successful response; the share
     * menu and the photo click read it, so before the first response its fields hold whatever a
     * new Profiles starts with.
     */
    Profiles profile = null;
    /**
     * Collects the untranslated submenu titles in onPrepareOptionsMenu, so updateMenuTitles can
     * translate them again by position after a language switch.
     */
    ArrayList<String> menuTitles = new ArrayList<>();
    private Context context;
    /**
     * Non-null only between showProgress and hideProgress; because showProgress checks it for null
     * first, at most one progress dialog exists at a time.
     */
    private ProgressDialog progressDialog;
    private RoundedImageView profileImage;
    private TextView toolbarTitle;
    private TextView nameText;
    private TextView addressText;
    private ImageView statusImage;
    private ImageView shortListImage;
    private TextView shortListText;
    private DragTopLayout dragLayout;
    private FloatingActionButton fab;
    private ViewPager viewPager;
    /**
     * Replaced with a new adapter every time a successful response rebuilds the pager.
     */
    private ModelPagerAdapter pagerAdapter;
    /**
     * Set in onCreateOptionsMenu; the image paths check it for null because the profile or image
     * response can arrive before the options menu exists.
     */
    private Menu menu;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Read from DbManager in onCreate; loadAd is called only after this has been checked to be
     * non-null with a non-empty AdID.
     */
    private CTAds adConfig = null;
    private AdView adView;
    /**
     * Taken from the response; it decides whether the edit and upload menu items show and whether
     * the floating button appears on tabs 1 and 2.
     */
    private boolean canEdit = false;
    private PagerSlidingTabStrip tabStrip;
    /**
     * Name of the tab showing when the activity last paused; an empty value lets the server's
     * ShowTab choose the tab instead.
     */
    private String lastTab = "";
    /**
     * English full name from the response, used as the first line of the shared text.
     */
    private String englishName = "";
    /**
     * True only when the activity was opened from a view link that carried ProfileID; a failed
     * load then sends the user to the inbox once and clears the flag.
     */
    private boolean fromLink = false;
    private TextView premiumText;


    /**
     * Body of the previously cached profile response, captured by requestBasicProfile during a
     * reload; empty at all other times, and onProfileLoaded clears it after comparing.
     */
    private String cachedResponse = "";
    /**
     * Set by refreshProfile, handed to the three tab fragments when they are created, then cleared
     * in the layout listener that creates them.
     */
    private boolean reloading = false;

    /*sets the localized title of the language and share menu items*/
    private void updateMenuItem(int menuId, String key) {
        // The item is reached through the mainmenu submenu, so this runs only after
        // onCreateOptionsMenu has stored the menu.
        String keyTitle = "";
        CharSequence mytitle = "";
        MenuItem mainMenu = menu.findItem(com.miraren.vvpoll.R.id.mainmenu);
        Menu subMenu = mainMenu.getSubMenu();
        MenuItem menuItem = subMenu.findItem(menuId);

        switch (menuItem.getItemId()) {

            case com.miraren.vvpoll.R.id.lang:
                // In English mode the language item gets a fixed string picked by the community's
                // default language, styled by AppUtils; in any other mode the key passed in
                // becomes the title as is.
                if (VVPollApp.getInstance().getLanguage().equalsIgnoreCase("ENG"))
                {
                    if (ConfigManager.shared().getDefaultLanguage().equalsIgnoreCase("GUJ"))
                        keyTitle = "\u0aad\u0abe\u0ab7\u0abe \u0aac\u0aa6\u0ab2\u0acb";
                    else if (ConfigManager.shared().getDefaultLanguage().equalsIgnoreCase("HIN"))
                        keyTitle = "\u092d\u093e\u0937\u093e \u092c\u0926\u0932\u0947\u0902";
                    else if (ConfigManager.shared().getDefaultLanguage().equalsIgnoreCase("MAR"))
                        keyTitle = "\u092d\u093e\u0937\u093e \u092c\u0926\u0932\u093e";
                    else
                        keyTitle = key;
                    // The font type is chosen from the first character of keyTitle, so this line
                    // needs a string with at least one character (the key for other languages).
                    mytitle = AppUtils.buildFormattedText(context, keyTitle, "\\s+", AppUtils.getFontTypeForCharacter(keyTitle.toCharArray()[0]));
                }
                else
                    mytitle = key;

                menuItem.setTitle(mytitle);
                break;
            // The share item is fetched again through the menu, which gives the same item as
            // menuItem above.
            case com.miraren.vvpoll.R.id.menu_share:
                MenuItem item = menu.findItem(com.miraren.vvpoll.R.id.mainmenu).getSubMenu()
                        .findItem(com.miraren.vvpoll.R.id.menu_share);

                //If whatsapp is installed then title="Share on Whatsapp" and icon=whatsapp icon
                if (AppUtils.isPackageInstalled(context, "com.whatsapp")) {
                    item.setIcon(context.getResources().getDrawable(com.miraren.vvpoll.R.drawable.ic_wp));
                    mytitle = AppUtils.buildTextForLanguage(context, VVPollApp.getInstance().translate("Share On WhatsApp"), "\\s+");
                } else {
                    mytitle = AppUtils.buildTextForLanguage(context, VVPollApp.getInstance().translate("Share"), "\\s+");
                }
                item.setTitle(mytitle);
                break;
        }
    }

    /**
     * Reloads the profile after a short-list change. The first two requests are built only so
     * their URLs can serve as cache keys: one while Lang is "ENG", one while it is the default
     * language, and both cached entries are removed. The same map is then set to the current
     * language and sent through requestBasicProfile. Because the map is changed between steps, the
     * order of the put calls decides which URL each request carries. reloading is not set here, so
     * no cached copy is kept for the edit-time comparison.
     */
    private void requestProfile(long profileID) {
        Map<String, String> requestData = new HashMap<>();
        requestData.put("f", "GetBasicProfile");
        requestData.put("ProfileID", String.valueOf(profileID));
        requestData.put("Lang", "ENG");
        ServerRequest request1 = new ServerRequest(this.context, ConfigManager.shared().getV1ApiUrlPath(), requestData);
        RequestManager.getInstance().getRequestQueue().getCache().remove(request1.getUrl());
        requestData.put("Lang", ConfigManager.shared().getDefaultLanguage());
        ServerRequest request2 = new ServerRequest(ConfigManager.shared().getV1ApiUrlPath(), requestData, (NetworkCallback) this);
        RequestManager.getInstance().getRequestQueue().getCache().remove(request2.getUrl());
        requestData.put("Lang", VVPollApp.getInstance().getLanguage());
        requestBasicProfile(ConfigManager.shared().getV1ApiUrlPath(), requestData);
    }

    /**
     * Reveals the premium bar and makes it open the server's PremiumPageLink, titled with the full
     * name; the label is translated and styled on every call.
     */
    private void showPremium(final GetBasicProfileResponse profile) {
        premiumLayout.setVisibility(View.VISIBLE);
        premiumLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AppUtils.startAllCommunitiesActivity(context, profile.PremiumPageLink, profile.FullName, 1);
            }
        });
        premiumText = findViewById(com.miraren.vvpoll.R.id.txtPremium);
        premiumText.setText(VVPollApp.getInstance().translate("See Premium Profile"));
        AppUtils.applyNativeFace(context,premiumText);
    }

    private void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
        AppUtils.applyNativeFace(this.context, toolbarTitle);
    }

    /**
     * Result code 1 is treated as no connectivity and gets a dialog with a Connect action; any
     * other code gets a generic dialog built from apiName, so "Add" yields the title "Add Error".
     */
    private void showErrorDialog(String apiName, int errorCode) {
        if (errorCode == 1)
            AppUtils.showActionDialog(this.context,
                    getResources().getString(com.miraren.vvpoll.R.string.no_internet),
                    getResources().getString(com.miraren.vvpoll.R.string.check_internet),
                    getResources().getString(com.miraren.vvpoll.R.string.ok), "Connect", 11,false);
        else
            AppUtils.showActionDialog(
                    this.context,
                    apiName + " Error",
                    apiName + " error.Try again after some time.",
                    getResources().getString(com.miraren.vvpoll.R.string.ok), "", 11,false);
    }

    /**
     * action is always the literal "Add" or "Remove" from the short-list dialog; the server reply
     * goes to handleMatrimonyResponse, which may refresh the profile through requestProfile.
     */
    private void fetchMatrimonyStatus(final String action, final long profileId) {
        /*Check internet connectivity
            Make request:success->check the response status (i)If status=0(error) then
            Check the navigation case and display dialog respectively(ii)status=1 then refresh profile
            failure in processing->display error dialog
            failure in request->display error dialog respectively */
        if (AppUtils.isNetworkConnected()) {
            MessageLoader loader = new MessageLoader();
            // Both callbacks hide the progress dialog first, so it never stays on screen after the
            // loader answers.
            loader.setCallback(new ServerRequestCallback() {
                @Override
                public void ServerRequestFailureCallback(int result)
                {
                    hideProgress();
                    showErrorDialog(action, result);
                }

                @Override
                public void ServerRequestSuccessCallback(String data)
                {
                    hideProgress();
                    handleMatrimonyResponse(action, profileId, data);
                }
            });

            // Progress is shown before the call starts so that either callback can dismiss it.
            showProgress();
            loader.addRemoveMatrimonyList(action, profileId);
        } else {
            // When offline, no request is made; the user gets a dialog offering Try Again and
            // Connect instead.
            AppUtils.showActionDialog(
                    this.context,
                    getResources().getString(com.miraren.vvpoll.R.string.no_internet),
                    getResources().getString(com.miraren.vvpoll.R.string.check_internet),
                    "Try Again", "Connect", 12,true);
        }
    }

    /*Handles the add or remove response*/
    private void handleMatrimonyResponse(String action, long profileId, String responseData) {
        // The reply is parsed as AddRemoveMatrimonyListResponse. Status 0 chooses a dialog by
        // Navigation: KeepSame shows the server's message, the logoutAndLogin string shows a login
        // dialog, and anything else shows the generic error. Status 1 with KeepSame reloads the
        // profile; any other Status or Navigation value does nothing.
        try {
            AddRemoveMatrimonyListResponse response = new Gson().fromJson(responseData,
                    AddRemoveMatrimonyListResponse.class);

            //response failed status
            if (response.Status == 0) {
                if (response.Navigation.equalsIgnoreCase("KeepSame"))
                    AppUtils.showActionDialog(
                            this.context,
                            "Error",
                            response.Message,
                            getResources().getString(com.miraren.vvpoll.R.string.ok),
                            getResources().getString(com.miraren.vvpoll.R.string.Cancel), 11,false);
                else if (response.Navigation.equalsIgnoreCase(getResources().getString(
                        com.miraren.vvpoll.R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(
                            this.context,
                            "Login",
                            response.Message,
                            getResources().getString(com.miraren.vvpoll.R.string.ok),
                            getResources().getString(com.miraren.vvpoll.R.string.Cancel), 2, false);
                } else
                    AppUtils.showActionDialog(this.context,
                            "Error",
                            getResources().getString(com.miraren.vvpoll.R.string.err_msg),
                            getResources().getString(com.miraren.vvpoll.R.string.ok),
                            getResources().getString(com.miraren.vvpoll.R.string.Cancel), 15, false);
            }
            //response success status
            else if (response.Status == 1) {
                if (response.Navigation.equalsIgnoreCase("KeepSame")) {
                    /*the profile is either added or removed successfully
                    so refresh the page*/
                    requestProfile(profileId);
                }
            }

        } catch (Exception e1) {
            // When the body does not parse into the expected shape, it is parsed again as a
            // GenericErrorResponse; the original exception is logged only when that message is
            // absent. Both paths end with the same generic error dialog.
            try {
                GenericErrorResponse genericResponse = new Gson().fromJson(responseData,
                        GenericErrorResponse.class);
                /*log the error only when the response is not a generic error message*/
                if (genericResponse.GenericErrorMessage == null) {
                    AppUtils.logError(this.context, "AddRemoveMatrimonyList Error:", e1);
                }
                AppUtils.showActionDialog(
                        this.context,
                        "Error",
                        getResources().getString(com.miraren.vvpoll.R.string.err_msg),
                        getResources().getString(com.miraren.vvpoll.R.string.ok),
                        getResources().getString(com.miraren.vvpoll.R.string.Cancel), 15,false);
            } catch (Exception e2) {
                // If even the second parse fails, the first exception is logged, not the second,
                // so the log shows why the expected shape was rejected.
                AppUtils.logError(this.context, "AddRemoveMatrimonyList Error:", e1);
                AppUtils.showActionDialog(
                        this.context,
                        "Error",
                        getResources().getString(com.miraren.vvpoll.R.string.err_msg),
                        getResources().getString(com.miraren.vvpoll.R.string.ok),
                        getResources().getString(com.miraren.vvpoll.R.string.Cancel), 15, false);
                
            }
        }
    }

    /*checks if the cached profile and fresh profile are same..if they are different then save the last edited time*/
    private void onProfileLoaded(String response, String requestUrl) {
        // A comparison happens only after requestBasicProfile stored a cached body during a
        // reload. Both bodies are parsed with JsonParser and compared with JsonElement.equals,
        // which compares structure, so differences only in whitespace do not count as an edit.
        // When they differ, the current time is saved against profileId as a UserEdit.
        // cachedResponse is emptied before comparing, so a later response is never compared with
        // this stale copy.
        if (cachedResponse.length() != 0) {
            JsonParser parser = new JsonParser();
            String cached = cachedResponse;

            cachedResponse = "";

            try {
                JsonElement cachedProfileJson = parser.parse(response);
                JsonElement freshProfileJson = parser.parse(cached);

                if (!cachedProfileJson.equals(freshProfileJson)) {
                    UserEdit toSave = new UserEdit();
                    toSave.saveData(profileId, System.currentTimeMillis());
                    AppUtils.saveUserEdit(toSave);
                }
            } catch (JsonParseException e) {
                // a body that does not parse is handled by parseProfileResponse below
            }
        }

        // The response is always parsed, whether or not a comparison took place.
        parseProfileResponse(response, requestUrl);
    }

    /*tells whether the given two view intersect each other*/
    private boolean viewsIntersect(View view1, View view2) {

        // getLeft, getTop, getRight and getBottom are relative to each view's parent, so both
        // rectangles are compared in parent coordinates.
        Rect firstView = new Rect(view1.getLeft(), view1.getTop(), view1.getRight(), view1.getBottom());

        Rect secondView = new Rect(view2.getLeft(), view2.getTop(), view2.getRight(), view2.getBottom());

        // Rect.intersect is true only for a non-empty overlap: views spanning x 0 to 100 and 100
        // to 200 only touch and give false. It also shrinks firstView to the overlap, which
        // matters nowhere since the rectangle is local.
        return firstView.intersect(secondView);
    }

    /*Load cached response if exists for the given request url*/
    private void loadCachedResponse(String requestUrl) {
        // The Volley cache is keyed by request URL; a miss leaves cachedResponse as it was, so
        // onProfileLoaded then skips its comparison.
        Entry cached = RequestManager.getInstance().getRequestQueue().getCache().get(requestUrl);

        if (cached != null) {
            // The cached bytes are turned into a string with the platform default charset.
            cachedResponse = new String(cached.data);
        }
    }

    /*method to handle the profile response and update respctively*/
    private void parseProfileResponse(String responseData, String requestUrl) {
        // Progress is hidden before anything else, so every outcome, including an exception,
        // removes the dialog.
        hideProgress();
        try {
            // The layout listener is registered before dragLayout becomes visible, so it runs on
            // the layout pass that this visibility change brings about.
            adjustImageLayout();
            dragLayout.setVisibility(View.VISIBLE);
            GetBasicProfileResponse response = new Gson().fromJson(responseData,
                    GetBasicProfileResponse.class);

            //response failed case
            if (response.Status == 0) {
                //remove the cache only in case of failed response
                RequestManager.getInstance().getRequestQueue().getCache().remove(requestUrl);

                // A failed load from a link shows a toast and opens the inbox, and the flag is
                // reset so later failures do not redirect again.
                if (fromLink) {
                    fromLink = false;

                    Toast.makeText(this, "Invalid Profile", Toast.LENGTH_LONG).show();
                    AppUtils.startInboxActivity(this.context, 2);
                }


                // Navigation picks the dialog: the logoutAndLogin string leads to a login dialog,
                // "Inbox" and "KeepSame" show the server message under the title Profile with
                // different dialog codes; any other value shows nothing.
                if (response.Navigation
                        .equalsIgnoreCase(context.getResources().getString(com.miraren.vvpoll.R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(
                            this.context,
                            "Login",
                            response.Message,
                            this.context.getResources().getString(com.miraren.vvpoll.R.string.ok),
                            this.context.getResources().getString(com.miraren.vvpoll.R.string.Cancel), 2, false);
                } else if (response.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(
                            this.context,
                            "Profile",
                            response.Message,
                            this.context.getResources().getString(com.miraren.vvpoll.R.string.ok),
                            this.context.getResources().getString(com.miraren.vvpoll.R.string.Cancel), 15, false);
                } else if (response.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(this.context,
                            "Profile",
                            response.Message,
                            this.context.getResources().getString(com.miraren.vvpoll.R.string.ok),
                            this.context.getResources().getString(com.miraren.vvpoll.R.string.Cancel), 11, false);
                }
            }
            //response success case
            else if (response.Status == 1) {
                // Only KeepSame fills the screen; a successful response with any other Navigation
                // leaves the views as they were.
                if (response.Navigation.equalsIgnoreCase("KeepSame")) {
                    //set the data to profile object
                    profile.ProfileID = response.ProfileID;
                    canEdit = response.CanEdit;
                    profile.Gender = response.Gender;
                    profile.ImageURL = response.ImageURL140;
                    profile.OriginalImageURL = response.OriginalImageURL;
                    profile.Name = response.FullName;
                    englishName = response.FullNameEnglish;
                    profile.MaritalStatus = response.MaritalStatus;
                    // IsAlive and IsActive arrive as numbers and only the value 1 counts as true,
                    // so 0, 2 or -1 all mean false.
                    profile.IsAlive = response.IsAlive == 1;
                    profile.IsActive = response.IsActive == 1;
                    profile.Village = response.Native;
                    profile.Suburb = response.Area;
                    //set the textviews and image views respectively
                    setToolbarTitle(profile.Name);
                    nameText.setText(profile.Name);
                    AppUtils.applyNativeFace(context, nameText);

                    // checks if Is Alive is False then it is considered as Not alive
                    if (!profile.IsAlive) {
                        // Outcomes: not alive shows the non-alive icon whatever IsActive says;
                        // alive but inactive hides the badge; alive and active shows the active
                        // icon. The SDK test uses setBackgroundDrawable below Jelly Bean because
                        // setBackground exists only from API 16.
                        statusImage.setVisibility(View.VISIBLE);
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            statusImage.setBackgroundDrawable(context.getResources().getDrawable(com.miraren.vvpoll.R.drawable.ic_non_alive));
                        else
                            statusImage.setBackground(context.getResources().getDrawable(com.miraren.vvpoll.R.drawable.ic_non_alive));
                    } else {
                        if (!profile.IsActive) {
                            statusImage.setVisibility(View.GONE);
                        } else {
                            statusImage.setVisibility(View.VISIBLE);
                            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                statusImage.setBackgroundDrawable(context.getResources().getDrawable(com.miraren.vvpoll.R.drawable.ic_active));
                            else
                                statusImage.setBackground(context.getResources().getDrawable(com.miraren.vvpoll.R.drawable.ic_active));
                        }
                    }

                    //the short list option is shown only for another user's matrimony profile
                    Profiles matri_profile = Profiles.shared().getProfile();
                    // A missing signed-in profile hides the card too, since the null check comes
                    // first.
                    if (matri_profile != null
                            && (response.ProfileID != matri_profile.ProfileID) && response.IsMatrimony) {
                        shortListCard.setVisibility(View.VISIBLE);

                        // An already selected profile shows only the check image; an unselected
                        // one shows only the translated "Select" label, sized and padded
                        // differently for English and for other languages.
                        if (response.IsSelected) {
                            shortListImage.setVisibility(View.VISIBLE);
                            shortListText.setVisibility(View.GONE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                shortListImage.setBackground(context.getResources().getDrawable(com.miraren.vvpoll.R.drawable.ic_checkbox_green_circle));
                            } else {
                                shortListImage.setBackgroundDrawable(context.getResources().getDrawable(com.miraren.vvpoll.R.drawable.ic_checkbox_green_circle));
                            }
                        } else {
                            shortListImage.setVisibility(View.GONE);
                            shortListText.setVisibility(View.VISIBLE);
                            /*otherlanguage case*/

                            if (!VVPollApp.getInstance().getLanguage().equals("ENG")) {
                                shortListText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_SP, 9, getResources().getDisplayMetrics()));
                                shortListText.setPadding(AppUtils.dpToPixels(3),
                                        AppUtils.dpToPixels(6), 0, 0);
                            } else {
                                /*english case*/
                                shortListText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                                shortListText.setPadding(AppUtils.dpToPixels(3), 0, 0, 0);
                            }
                            shortListText.setText(VVPollApp.getInstance().translate("Select"));
                            AppUtils.applyNativeFace(context, shortListText);
                        }
                    } else {
                        shortListCard.setVisibility(View.GONE);
                    }

                    // The premium bar is shown with its link only for premium profiles and hidden
                    // otherwise, so a refresh that loses premium status hides it again.
                    if (response.IsPremium) {
                        showPremium(response);
                    } else premiumLayout.setVisibility(View.GONE);


                    // Each successful load replaces this listener, and the new one captures that
                    // load's response, so the dialog always reflects the IsSelected value of the
                    // latest reply.
                    shortListLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0)
                        {

                            DialogHelper dialog = new DialogHelper(context);

                            dialog.setListener(new DialogHelper.DialogCallback() {
                                @Override
                                public void onPrimaryAction()
                                {
                                    // For a selected profile the primary action opens the full
                                    // short list page: the query string carries the community, the
                                    // signed-in client and profile ids, a time slot key, the login
                                    // token, the language and the ShortList type, and the page is
                                    // titled "Age Wise List".
                                    if (response.IsSelected) {
                                        Profiles currentProfile = Profiles.shared().getProfile();

                                        Map<String, String> queryParams = new HashMap<>();
                                        queryParams.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
                                        queryParams.put("ClientID", String.valueOf(currentProfile.ClientID));
                                        queryParams.put("ProfileID", String.valueOf(currentProfile.ProfileID));
                                        queryParams.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
                                        queryParams.put("LoginToken", VVPollApp.getInstance().getSessionManager().getToken());
                                        queryParams.put("Lang", VVPollApp.getInstance().getLanguage());
                                        queryParams.put("ShortList", "1");
                                        queryParams.put("Type", "ShortList");
                                        Bundle data = new Bundle();
                                        data.putString("RedirectedActivity", AllCommunitiesActivity.class.getSimpleName());
                                        data.putString("siteUrl", ServerUrls.matrimonyUrl + "?" + AppUtils.buildQueryString(queryParams));
                                        data.putString("title", "Age Wise List");
                                        AppUtils.startAllCommunitiesActivity(context, ServerUrls.matrimonyUrl + "?" + AppUtils.buildQueryString(queryParams), "Age Wise List", 1);
                                    } else {
                                        // For an unselected profile the primary action is "Add",
                                        // which goes to the server through fetchMatrimonyStatus.
                                        fetchMatrimonyStatus("Add", response.ProfileID);
                                    }
                                }

                                @Override
                                public void onSecondaryAction()
                                {
                                    // The secondary button reads "Remove" only when the profile is
                                    // selected; for an unselected profile it reads "Cancel" and
                                    // this method does nothing.
                                    if (response.IsSelected) {
                                        fetchMatrimonyStatus("Remove", response.ProfileID);
                                    }
                                }

                                @Override
                                public void onDismiss()
                                {

                                }
                            });
                            String pMessage = "";
                            String pPos = "";
                            String pNeg = "";
                            // Labels follow the same IsSelected test as the actions: selected
                            // gives "See Full List" and "Remove", unselected gives "Add" and
                            // "Cancel".
                            if (response.IsSelected) {
                                dialog.setMenuItem(true, 1);
                                pMessage = "You have selected this profile in your Personal Matrimony Short List";
                                pPos = "See Full List";
                                pNeg = "Remove";

                            } else {
                                pMessage = "If you like this profile, you can add this to your Personal Matrimony Short List";
                                pPos = "Add";
                                pNeg = "Cancel";
                            }
                            dialog.showErrorDialog("Matrimony Short List", pMessage, pPos, pNeg, true);


                        }
                    });


                    // The inline loading indicator and its text are hidden once a valid profile
                    // has arrived.
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    //check if image exists in cache and show accordingly
                    Entry entry = RequestManager.getInstance().getRequestQueue().getCache().get(profile.ImageURL);
                    if (entry == null) {
                        AppUtils.loadImageInto(this.context,
                                com.miraren.vvpoll.R.drawable.loading_img, profileImage,
                                140, 140);
                        //if image is not available then fetch the same
                        if (AppUtils.isNetworkConnected()) {
                            // On success dragContentViewListener sets the bitmap and the edit menu
                            // items; on failure imageErrorListener puts the placeholder back.
                            ResizableImageRequest imgReq = new ResizableImageRequest(
                                    profile.ImageURL, dragContentViewListener(), 0, 0,
                                    Bitmap.Config.ARGB_8888, imageErrorListener());

                            imgReq.setShouldCache(true);
                            // Volley's DefaultRetryPolicy here means a 20000 ms initial timeout,
                            // two retries, and a multiplier of 1.0, so the timeout does not grow
                            // between attempts.
                            imgReq.setRetryPolicy(new DefaultRetryPolicy(20000,
                                    2,
                                    1.0F));
                            imgReq.setPriority(Request.Priority.HIGH);

                            // The tag "Request Image " plus the id matches the one cancelled by
                            // the photo click and by cancelPendingRequests.
                            RequestManager.getInstance().addToRequestQueue(
                                    imgReq, "Request Image " + String.valueOf(profileId));
                        }
                    } else {
                        //image exists in cache so set accordingly
                        profileImage.setImageBitmap(BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length));
                        // On a cache hit no image listener will run, so the edit and upload items
                        // are updated here instead; if the menu is not built yet,
                        // onPrepareOptionsMenu applies canEdit later.
                        if (canEdit) {
                            if (menu != null) {
                                showMenuItem(com.miraren.vvpoll.R.id.edit_profile);
                                showMenuItem(com.miraren.vvpoll.R.id.upload_photo);
                            }
                        } else {
                            if (menu != null) {
                                hideMenuItem(com.miraren.vvpoll.R.id.edit_profile);
                                hideMenuItem(com.miraren.vvpoll.R.id.upload_photo);
                            }
                        }
                    }
                    profileImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // A click first cancels any image request still pending for this
                            // profile, then opens the image viewer only when the server gave a
                            // non-empty original image URL.
                            VVPollApp.getInstance().cancelRequests("Request Image " + String.valueOf(profileId));
                            //open show image activity only if original image URL is not empty
                            if (profile.OriginalImageURL.length() != 0)
                                AppUtils.startViewImageActivity(context,
                                        profileId, "Profile Photo", "");
                        }

                    });
                    //set address text according to the village and suburb status
                    String address = profile.Village
                            + ((profile.Village.length() == 0 || profile.Suburb.length() == 0) ? ""
                            : ",") + profile.Suburb;

                    // The split pattern breaks the text on commas or whitespace for the language
                    // styling.
                    addressText.setText(AppUtils.buildTextForLanguage(context, address, ",|\\s+"));

                    //if the fetched profile is the user's own profile then update its stored image url
                    if (profile != null) {
                        // When the viewed profile is the signed-in user's own, its stored image
                        // URL is replaced with the fresh one and saved.
                        Profiles mprofile = Profiles.shared().getProfile();
                        if (mprofile != null && mprofile.ProfileID == profile.ProfileID) {
                            mprofile.ImageURL = profile.ImageURL;
                            Profiles.shared().UpdateBasicProfile(mprofile);
                        }
                    }

                    //activate pager sliding tab strip and dragpagerAdapater when whole view is loaded on screen
                    topView.getViewTreeObserver()
                            .addOnGlobalLayoutListener(
                                    new OnGlobalLayoutListener() {

                                        @Override
                                        public void onGlobalLayout()
                                        {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                                                    ) {
                                                // removeOnGlobalLayoutListener exists from API 16;
                                                // older versions use removeGlobalOnLayoutListener.
                                                topView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            } else {
                                                topView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            }

                                            // Setup ViewPager

                                            final PagerModelManager pages = new PagerModelManager();
                                            // The order Family, Profile, Contact fixes the
                                            // positions 0, 1 and 2 that selectTab, tabName and
                                            // updateFabForTab rely on.
                                            pages.addFragment(FamilyTreeFragment.newInstance(profileId, reloading), VVPollApp.getInstance().translate("Family"));
                                            pages.addFragment(ProfileFragment.newInstance(profileId, reloading), VVPollApp.getInstance().translate("Profile"));
                                            pages.addFragment(ContactNumbersFragment.newInstance(profileId, reloading), VVPollApp.getInstance().translate("Contact"));
                                            pagerAdapter = new ModelPagerAdapter(getSupportFragmentManager(), pages);
                                            viewPager.setAdapter(pagerAdapter);

                                            // reloading is cleared only after all three fragments
                                            // have received it, so a refresh reaches each tab
                                            // exactly once.
                                            reloading = false;
                                            //selects the last shown tab, else the tab given by the server
                                            selectTab((lastTab.length() != 0 ? lastTab : response.ShowTab));
                                            com.miraren.nativeface.FontHelper helper = FontHelper
                                                    .getInstance(context);
                                            helper.setFont(VVPollApp.getInstance().getLanguage(), VVPollApp.getInstance()
                                                    .getFontForLanguage());

                                            tabStrip.setViewPager(viewPager);
                                            tabStrip.setTypeface(helper.getTypeface(), android.graphics.Typeface.NORMAL);

                                            tabStrip.setOnPageChangeListener(pageChangeListener);
                                            // The drag content becomes visible only now, after the
                                            // pager and the tab strip are in place.
                                            dragContentView.setVisibility(View.VISIBLE);
                                        }
                                    });
                }
            }
        } catch (Exception e) {
            // For any exception except IllegalStateException the cached entry for this URL is
            // removed and the body is logged; any failure inside this handling is ignored, and no
            // dialog is shown.
            if(!(e instanceof IllegalStateException))
            try {
                //remove the cache
                RequestManager.getInstance().getRequestQueue().getCache()
                        .remove(requestUrl);
                AppUtils.reportRequestError(this.context, responseData, "GetBasicProfileResponse", e);
            } catch (Exception e1) {

            }
        }
    }

    /*selects the user prefered tab by using viewPager*/
    private void selectTab(String tabName) {
        // Names are matched without regard to case; an empty or unknown name falls back to Family
        // at position 0. The floating button is updated explicitly in each branch.
        if (tabName.equalsIgnoreCase("Family")) {
            viewPager.setCurrentItem(0);
            updateFabForTab(0);
        } else if (tabName.equalsIgnoreCase("Profile")) {
            viewPager.setCurrentItem(1);
            updateFabForTab(1);
        } else if (tabName.equalsIgnoreCase("Contact")) {
            viewPager.setCurrentItem(2);
            updateFabForTab(2);
        } else {
            viewPager.setCurrentItem(0);
            updateFabForTab(0);
        }
    }

    /*returns the whichever tab is being displayed for a given position*/
    private String tabName(int pos) {
        // The inverse of selectTab; a position outside 0 to 2 gives an empty string, which lets
        // the next load fall back to the server's ShowTab.
        if (pos == 0)
            return "Family";
        else if (pos == 1)
            return "Profile";
        else if (pos == 2)
            return "Contact";
        else
            return "";
    }

    /**
     * The icon's drawable id is also stored as the button's tag, and the click handler in onCreate
     * reads that tag to choose the action. Position 0 always shows the tree icon, positions 1 and
     * 2 show the edit icon only when canEdit is true, and any other position hides the button.
     */
    private void updateFabForTab(int pos) {
        switch (pos) {
            case 0:

                fab.setVisibility(View.VISIBLE);
                int icon_res_id = com.miraren.vvpoll.R.drawable.ic_tree_white;
                fab.setImageResource(icon_res_id);
                fab.setTag(Integer.valueOf(icon_res_id));

                break;
            case 1:
            case 2:
                if (canEdit) {
                    fab.setVisibility(View.VISIBLE);
                    icon_res_id = com.miraren.vvpoll.R.drawable.ic_edit_white;
                    fab.setImageResource(icon_res_id);
                    fab.setTag(Integer.valueOf(icon_res_id));
                } else
                    fab.setVisibility(View.GONE);
                break;
            default:
                fab.setVisibility(View.GONE);
                break;
        }
    }

    /*displays the particular menu item*/
    private void showMenuItem(int menuId) {
        // Assumes menu is already set and that the item lives in the mainmenu submenu.
        MenuItem device = menu.findItem(com.miraren.vvpoll.R.id.mainmenu);
        Menu subMenu = device.getSubMenu();
        MenuItem menuItem = subMenu.findItem(menuId);
        menuItem.setVisible(true);
    }

    /*hides the particular menu item*/
    private void hideMenuItem(int menuId) {
        // Same lookup as showMenuItem, with the same precondition, but hides the item.
        MenuItem device = menu.findItem(com.miraren.vvpoll.R.id.mainmenu);
        Menu subMenu = device.getSubMenu();
        MenuItem menuItem = subMenu.findItem(menuId);
        menuItem.setVisible(false);
    }

    /**
     * Registers a one-shot layout listener that decides where the profile image sits. The LEFT_OF
     * rule is cleared first, so an image that no longer overlaps the short-list card loses the old
     * rule, and it is set to the card's id only when the two views overlap. Any exception while
     * registering is ignored.
     */
    private void adjustImageLayout() {
        try {
            profileImage.getViewTreeObserver().addOnGlobalLayoutListener(
                    new OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout()
                        {
                            LayoutParams params = (LayoutParams) profileImage
                                    .getLayoutParams();

                            params.addRule(RelativeLayout.LEFT_OF, 0);

                            if (viewsIntersect(profileImage, shortListCard)) {
                                params.addRule(RelativeLayout.LEFT_OF, shortListCard.getId());
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                                    ) {
                                profileImage.getViewTreeObserver().removeOnGlobalLayoutListener(
                                        this);
                            } else {
                                profileImage.getViewTreeObserver().removeGlobalOnLayoutListener(
                                        this);
                            }
                        }
                    });
        } catch (Exception e) {
        }
    }

    private void setupToolbar() {
        // The title view is looked up before setToolbarTitle is called, since that method writes
        // to it.
        final Toolbar toolbar = findViewById(com.miraren.vvpoll.R.id.toolbar);

        toolbarTitle = findViewById(com.miraren.vvpoll.R.id.text_view_toolbar_title);

        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // The navigation icon goes through onBackPressed so the custom exit transition also runs.
        toolbar.setNavigationIcon(com.miraren.vvpoll.R.drawable.btn_back);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // The initial title is the translated word "Profile"; a successful load replaces it with
        // the person's name.
        setToolbarTitle(VVPollApp.getInstance().translate("Profile"));
    }

    /**
     * Does nothing if a dialog already exists; the dialog cannot be cancelled by the back key or
     * by touching outside it, so it stays until hideProgress runs.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(AppUtils.getTextAsCharSequence(this.context, "Loading.Please wait..."));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * Only a showing dialog is dismissed and released; the field is set back to null so the next
     * showProgress creates a fresh one.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Runs when the fetched image arrives; by then canEdit has been set from the same response, so
     * the edit and upload items can be shown or hidden here.
     */
    private Listener<Bitmap> dragContentViewListener() {

        return new Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap)
            {
                profileImage.setImageBitmap(bitmap);
                if (canEdit) {
                    if (menu != null) {
                        showMenuItem(com.miraren.vvpoll.R.id.edit_profile);
                        showMenuItem(com.miraren.vvpoll.R.id.upload_photo);
                    }
                } else {
                    if (menu != null) {
                        hideMenuItem(com.miraren.vvpoll.R.id.edit_profile);
                        hideMenuItem(com.miraren.vvpoll.R.id.upload_photo);
                    }
                }

            }
        };
    }

    /**
     * On any image error the 140 by 140 loading placeholder is shown again; no retry is made
     * beyond the request's own retry policy.
     */
    private ErrorListener imageErrorListener() {
        return new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                AppUtils.loadImageInto(context,
                        com.miraren.vvpoll.R.drawable.loading_img, profileImage,
                        140, 140);
            }
        };
    }

    /**
     * Hides the header and the premium bar until the response arrives, and sets reloading so
     * requestBasicProfile stores the cached body and clears the cache, which forces a fresh fetch
     * and the edit-time comparison in onProfileLoaded.
     */
    private void refreshProfile() {
        if (profileId == 0)
            return;
        dragLayout.setVisibility(View.GONE);
        premiumLayout.setVisibility(View.GONE);
        reloading = true;

        showProgress();
        Map<String, String> requestData = new HashMap<>();
        requestData.put("f", "GetBasicProfile");
        requestData.put("ProfileID", String.valueOf(profileId));
        requestBasicProfile(ConfigManager.shared().getV1ApiUrlPath(), requestData);
    }

    private void updateMenuTitles() {
        // Before the options menu exists there is nothing to retitle.
        if (menu == null) return;
        for (int i = 0; i < menu.size(); i++) {
            Menu subMenu = menu.getItem(i).getSubMenu();
            for (int j = 0; j < subMenu.size(); j++) {
                MenuItem menuItem = subMenu.getItem(j);
                // Each item's English title is looked up by its position j within its submenu and
                // translated into the newly selected language.
                menuItem.setTitle(AppUtils.buildTextForLanguage(context,
                        VVPollApp.getInstance().translate(menuTitles.get(j)), "\\s+"));
            }
        }

        // The language and share items need their own titles and icons, so they are set again
        // after the general pass.
        updateMenuItem(com.miraren.vvpoll.R.id.lang, "Change Language");
        updateMenuItem(com.miraren.vvpoll.R.id.menu_share, "");
    }

    /*check if the user has already logged in or not..if not login then show login activity*/
    private void checkLoginAndExit() {
        // Three outcomes: not logged in opens login with this profile id so the user can return,
        // and the activity finishes; logged in without approved registration opens either a new
        // registration when the request id is 0 or the existing request otherwise, and finishes;
        // logged in and approved returns without finishing.
        if (!VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            Bundle pData = new Bundle();
            pData.putString("RedirectedActivity", ViewProfileActivity.class.getSimpleName());
            pData.putLong("ProfileID", profileId);
            pData.putBoolean("setFlags", false);
            AppUtils.startLoginActivity(this.context, 1, pData);
        } else {
            //if user login but does't complete his registration then open the registration form
            if (!VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) {
                if (VVPollApp.getRegReqId() == 0) {
                    AppUtils.startNewRegActivity(this.context, 1);
                } else {
                    AppUtils.startRegRequestActivity(this.context, 1);
                }
            } else
                return;
        }
        finish();

    }

    /*initiate the server request object and post the request by 'volley'; when reloading, keep the cached response and clear the cache*/
    public void requestBasicProfile(String url, Map<String, String> requestPairs) {
        // The request is built first so its URL can serve as the cache key.
        ServerRequest request = new ServerRequest(this.context, url, requestPairs);

        if (reloading) {
            // The cached body must be read before the entry is removed; the other way round,
            // loadCachedResponse would find nothing and no edit would be recorded.
            loadCachedResponse(request.getUrl());
            //remove the cache of API URL
            RequestManager.getInstance().getRequestQueue().getCache().remove(request.getUrl());
        }

        // This tag must match the one checked in networkReqSuccessListener and the one cancelled
        // in cancelPendingRequests, or responses would be ignored and cancellations would miss.
        request.sendRequest("Request Basic Profile " + String.valueOf(profileId), Request.Priority.IMMEDIATE,
                1440L, true);
    }

    /**
     * Switches between English and the community's default language: from "ENG" with a default of
     * "GUJ" it moves to "GUJ", and from any other language it moves to "ENG". The choice is saved
     * on the signed-in profile, the cached config and glyph maps are cleared, the profile is
     * requested again, and the menu titles are translated again.
     */
    public void toggleLanguage() {

        Profiles pro = Profiles.shared().getProfile();
        if(VVPollApp.getInstance().getLanguage().equals("ENG"))
            pro.VPLanguage = ConfigManager.shared().getDefaultLanguage();
        else
            pro.VPLanguage = "ENG";
        Profiles.shared().UpdateProfile(pro);
        VVPollApp.getInstance().setLanguage(pro.VPLanguage);
        VVPollApp.getInstance().setConfigMap(null);
        VVPollApp.getInstance().setGlyphMap(null);
        showProgress();
        // The title text is reset to the resource-based "Profile" while the new language loads.
        AppUtils.setTextFromResource(this.context,
                com.miraren.vvpoll.R.id.title_text, "Profile", true);
        Map <String, String> requestPairs = new HashMap<>();
        requestPairs.put("f", "GetBasicProfile");
        requestPairs.put("ProfileID", String.valueOf(profileId));
        requestBasicProfile(ConfigManager.shared().getV1ApiUrlPath(), requestPairs);
        updateMenuTitles();
    }

    /*creates the banner ad view in the configured position and loads an ad into it*/
    protected void loadAd() {
        // Builds a smart banner with the configured ad unit id and places it in the top or bottom
        // container chosen by the configuration.
        adView = new AdView(context);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(adConfig.AdID);
        int layoutId = 0;
        // Only the exact, case-sensitive value "Top" selects the top container; every other value,
        // including an empty one, uses the bottom container.
        if (adConfig.ProfilePosition.equals("Top"))
            layoutId = com.miraren.vvpoll.R.id.ad_top_layout;
        else
            layoutId = com.miraren.vvpoll.R.id.ad_bottom_layout;
        adContainer = findViewById(layoutId);
        // The container stays hidden until onAdLoaded runs, so a failed ad leaves no empty space.
        adContainer.setVisibility(View.GONE);
        adContainer.addView(adView);
        // A final copy of the layout id is needed because the anonymous listener below can only
        // capture final locals.
        final int tempLayoutId = layoutId;
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed()
            {
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                // On failure the container is hidden; for the bottom position the floating button
                // is also moved back to the bottom of its parent, with the ABOVE rule cleared by
                // passing 0 as its anchor.
                adContainer.setVisibility(View.GONE);
                if (tempLayoutId != com.miraren.vvpoll.R.id.ad_bottom_layout)
                    return;

                if (fab != null && fab.getLayoutParams() != null) {
                    LayoutParams fabLayoutParams = (LayoutParams) fab.getLayoutParams();
                    fabLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    fabLayoutParams.addRule(RelativeLayout.ABOVE, 0);
                    fab.setLayoutParams(fabLayoutParams);
                }
            }

            @Override
            public void onAdLeftApplication()
            {
            }

            @Override
            public void onAdLoaded()
            {
                final int tempLayout2 = tempLayoutId;
                // For the bottom position the button is placed above the ad container and its
                // parent-bottom alignment is cleared, so the banner does not cover it.
                if (tempLayout2 == com.miraren.vvpoll.R.id.ad_bottom_layout) {
                    if (fab != null && fab.getLayoutParams() != null) {
                        LayoutParams fabLayoutParams = (LayoutParams) fab.getLayoutParams();
                        fabLayoutParams.addRule(RelativeLayout.ABOVE, tempLayout2);
                        fabLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                        fab.setLayoutParams(fabLayoutParams);
                    }
                }
                adContainer.setVisibility(View.VISIBLE);
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened()
            {
            }

        });

        // A default AdRequest with no targeting is sent.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /*cancel all the request made for the particular profileid*/
    public void cancelPendingRequests() {
        try {
            // Every listed tag ends with the current profile id; of these, this class itself sends
            // only the basic profile and image requests. Any exception is logged and otherwise
            // ignored.
            VVPollApp.getInstance().cancelRequests(
                    "Request Basic Profile " + String.valueOf(profileId));
            VVPollApp.getInstance().cancelRequests(
                    "Request Image " + String.valueOf(profileId));
            VVPollApp.getInstance().cancelRequests(
                    "Request contact numbers " + String.valueOf(profileId));
            VVPollApp.getInstance().cancelRequests(
                    "Request relationLength " + String.valueOf(profileId));
            VVPollApp.getInstance().cancelRequests(
                    "Request family " + String.valueOf(profileId));
            VVPollApp.getInstance().cancelRequests(
                    "Request full profile " + String.valueOf(profileId));
            VVPollApp.getInstance().cancelRequests(
                    "Request Business Logo Image " + String.valueOf(profileId));
        } catch (Exception e) {
            AppUtils.logError(context, "View profile cancelPendingRequests error:", e);
        }
    }

    @Override
    public void networkReqErrorListener(String requestName, int errorCode)
    {
        // Progress is hidden for every request name. Result 1 shows a translated check-internet
        // message in place of the loading text; any other result hides that text and shows the
        // generic error dialog.
        hideProgress();
        progressBar.setVisibility(View.GONE);
        /*on a network error show the message in place of the progress text
        else show invalid response error dialog*/
        if (errorCode == 1) {
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(VVPollApp.getInstance().translate(context.getResources().getString(com.miraren.vvpoll.R.string.check_internet)));
            AppUtils.applyNativeFace(context, progressText);
        } else {
            progressText.setVisibility(View.GONE);
            AppUtils.showActionDialog(
                    this.context,
                    "Error",
                    getResources().getString(com.miraren.vvpoll.R.string.err_msg),
                    getResources().getString(com.miraren.vvpoll.R.string.ok),
                    getResources().getString(com.miraren.vvpoll.R.string.Cancel), 11, false);
        }
    }

    @Override
    public void networkReqSuccessListener(String requestName,
                                          String requestTag, String responseData)
    {
        // Only responses whose tag matches the current profile's basic profile tag are handled;
        // all other successful responses are ignored.
        if (("Request Basic Profile " + String.valueOf(profileId))
                .equals(requestTag)) {
            // requestName is passed on as the request URL, which parseProfileResponse then uses as
            // the cache key to remove on failure.
            onProfileLoaded(responseData, requestName);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        String path = "";
        // Request code 1 returns a profile photo and code 2 a business logo; both reject Google
        // Photos URIs with a dialog and open the image editor only when CTFileUtils resolves a
        // non-empty file path; a null or empty path is ignored without a message.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        if (AppUtils.isGooglePhotosUri(data.getData())) {
                            AppUtils.showActionDialog(this.context, "Select Photo", "This photo is not available in your phone. Please select another photo", getResources().getString(com.miraren.vvpoll.R.string.ok),
                                    getResources().getString(com.miraren.vvpoll.R.string.Cancel), 11, false);
                            return;
                        }
                        path = CTFileUtils.getPath(
                                getApplicationContext(), data.getData());

                        if (path != null && !path.isEmpty())
                            AppUtils.startImageOperationActivity(
                                    this.context, profileId, path,
                                    "Profile Photo", "ViewProfileActivity");
                    }
                }
                break;

            case 2:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        if (AppUtils.isGooglePhotosUri(data.getData())) {
                            AppUtils.showActionDialog(this.context, "Select Photo", "This photo is not available in your phone. Please select another photo", getResources().getString(com.miraren.vvpoll.R.string.ok),
                                    getResources().getString(com.miraren.vvpoll.R.string.Cancel), 11, false);
                            return;
                        }
                        path = CTFileUtils.getPath(
                                getApplicationContext(), data.getData());

                        if (path != null && !path.isEmpty())
                            AppUtils.startImageOperationActivity(
                                    this.context, profileId, path,
                                    "Business Logo", "ViewProfileActivity");
                    }
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onBackPressed()
    {
        // The transition is applied after the superclass handles the back press.
        super.onBackPressed();
        AppUtils.overrideTransition(context, 2);
    }

    /** Called when the user clicks the Back button */
    public void onClickBack(View view) {
        onBackPressed();
    }

    // Go back
    public void onClickCancel(View view) {
        // Cancel behaves exactly like Back, including the exit transition.
        onClickBack(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(com.miraren.vvpoll.R.layout.activity_view_profile);

        this.context = this;

        // Without a config URL the app is not set up: the user is sent to language selection if
        // none was chosen, or to the login check otherwise, and this activity finishes before any
        // views are looked up.
        if (VVPollApp.getConfigUrl().length() == 0) {
            if (!VVPollApp.getSelectLang())
                startActivity(new Intent(context, SelectLangActivity.class));
            else
                AppUtils.checkLoginAndRedirect(this, null, 1);
            finish();
            return;
        }

        /*set up the toolbar*/
        setupToolbar();
        // if coming profile id from intent also
        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {

            // For a view link the id comes from the ProfileID query parameter and is read with
            // Long.valueOf, so it must be a decimal number; without the parameter profileId stays
            // 0. Any other intent supplies it as a long extra, defaulting to 0.
            if (Intent.ACTION_VIEW.equals(receivedIntent.getAction())) {
                Uri uri = Uri.parse(getIntent().getDataString());
                String profIdStr = uri.getQueryParameter("ProfileID");
                if (profIdStr != null) {
                    try {
                        profileId = Long.valueOf(uri.getQueryParameter("ProfileID"));
                        fromLink = true;
                    } catch (NumberFormatException e) {
                        profileId = 0;
                    }
                }
            } else
                profileId = receivedIntent.getLongExtra("ProfileID", 0);
        }

        if (profileId != 0) {

            // The login check may start another activity and call finish, yet setup below still
            // runs for this instance.
            checkLoginAndExit();

            nameText = findViewById(com.miraren.vvpoll.R.id.person_name);
            fab = findViewById(com.miraren.vvpoll.R.id.fab);
            fab.setColor(context.getResources().getColor(com.miraren.vvpoll.R.color.fab_light));
            fab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The click reads the drawable id stored as the tag by updateFabForTab; a
                    // missing tag counts as the tree icon, so the button opens the tree view
                    // before any tab has set it.
                    Integer res_tag = (Integer) v.getTag();
                    int res_id = Integer.valueOf(res_tag == null ? com.miraren.vvpoll.R.drawable.ic_tree_white : res_tag);

                    switch (res_id) {
                        case com.miraren.vvpoll.R.drawable.ic_edit_white:
                            AppUtils.startChangeRequestActivity(context, profileId, 1);
                            break;
                        case com.miraren.vvpoll.R.drawable.ic_tree_white:
                            AppUtils.startViewTreeActivity(context, profileId, 0, 1);
                            break;
                        default:
                            break;
                    }
                }
            });
            profileImage = findViewById(com.miraren.vvpoll.R.id.imgPerson);
            addressText = findViewById(com.miraren.vvpoll.R.id.person_ms);
            statusImage = findViewById(com.miraren.vvpoll.R.id.imgAliveActive);
            shortListCard = findViewById(com.miraren.vvpoll.R.id.cardViewShortList);
            shortListLayout = findViewById(com.miraren.vvpoll.R.id.layoutShortList);
            shortListImage = findViewById(com.miraren.vvpoll.R.id.imgShortList);
            shortListText = findViewById(com.miraren.vvpoll.R.id.txtShortList);

            viewPager = findViewById(com.miraren.vvpoll.R.id.view_pager);
            dragLayout = findViewById(com.miraren.vvpoll.R.id.drag_layout);
            topView = findViewById(com.miraren.vvpoll.R.id.top_view);
            premiumLayout = findViewById(com.miraren.vvpoll.R.id.layoutPremium);

            dragContentView = findViewById(com.miraren.vvpoll.R.id.drag_content_view);
            tabStrip = findViewById(com.miraren.vvpoll.R.id.tabs);
            dragLayout.setOverDrag(false);

            //profile object that used for storing data
            profile = new Profiles();

            progressBar = findViewById(com.miraren.vvpoll.R.id.progressBar);
            AppUtils.tintProgressBar(context, progressBar);

            progressText = findViewById(com.miraren.vvpoll.R.id.progressText);
            progressText.setText(VVPollApp.getInstance().translate("Loading.Please wait..."));
            AppUtils.applyNativeFace(context, progressText);

            // The banner loads only when an ad configuration exists with a non-empty id, showAd
            // equals 1, the SDK is above 8, and the stored ad-free reply either is missing or
            // allows banner ads.
            adConfig = DbManager.getInstance().getAdvtByType(
                    "Smart Banner");
            SharedPreferences adPrefs = context.getSharedPreferences(
                    "AdPref", 0);
            String adFreeResponseData = adPrefs.getString(
                    "IsAdFreeResponse", "");
            Gson gson = new Gson();
            // Gson returns null for an empty string, so with no stored reply response is null and
            // the ad condition lets the ad through.
            IsAdFreeResponse response = gson.fromJson(adFreeResponseData,
                    IsAdFreeResponse.class);
            /*if ad is available*/
            if (adConfig != null && adConfig.AdID.length() != 0
                    && adConfig.showAd == 1 && Build.VERSION.SDK_INT > 8
                    && (response == null ||

                    response.ShowBannerAdvt
                    )) {
                loadAd();
            }
            // Daily usage is tracked once per profile open; a zero id instead gets only the toast
            // below.
            AppUtils.trackDailyOnce(context, "Profile Open", true);
        } else {
            // With no profile id the activity stays open with its views unset, and onResume skips
            // the request.
            Toast.makeText(this, "Profile Doesn't exist", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is stored so showMenuItem, hideMenuItem and updateMenuItem can reach its
        // submenu later.
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(com.miraren.vvpoll.R.menu.profile_menu, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        // The dialog is dismissed before the window goes away, pending tagged requests are
        // cancelled, and the ad view is destroyed if one was created.
        hideProgress();
        cancelPendingRequests();
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(Boolean isOpen)
    {
        // Each posted Boolean value is passed straight to the drag layout.
        dragLayout.setTouchMode(isOpen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            // Each item starts its screen or action and then falls through to the superclass, so
            // this method never consumes the selection itself.
            case com.miraren.vvpoll.R.id.inbox:
                AppUtils.startInboxActivity(this.context, 2);
                break;
            case com.miraren.vvpoll.R.id.menu_directory:
                AppUtils.startVPActivity(this.context, 1);
                break;
            case com.miraren.vvpoll.R.id.lang:
                toggleLanguage();
                break;
            case com.miraren.vvpoll.R.id.menu_share:
                // The shared text is the English name, a blank line, and a profile link built from
                // the app_goto_url resource and the loaded profile id.
                if (profile == null)
                    break;
                String textToShare = englishName +
                        "\n\nhttp://"
                        + getResources().getString(com.miraren.vvpoll.R.string.app_goto_url)
                        + "/Profile/ViewProfile.aspx?ProfileID="
                        + String.valueOf(profile.ProfileID);
                AppUtils.showAlertDialog(this.context,
                        com.miraren.vvpoll.R.id.layout_view_profile,
                        "View Profile : " + profile.Name, textToShare,
                        "Share Profile", "com.whatsapp");

                AppUtils.trackDailyOnce(this.context, "Profile Shared", false);
                break;
            case com.miraren.vvpoll.R.id.tree:
                AppUtils.startViewTreeActivity(this.context,
                        profileId, 0, 1);
                break;
            case com.miraren.vvpoll.R.id.edit_profile:
            case com.miraren.vvpoll.R.id.upload_photo:
                // Edit and upload both open the change request screen, so they behave the same
                // here.
                AppUtils.startChangeRequestActivity(this.context, profileId, 1);
                break;
            case com.miraren.vvpoll.R.id.menu_refresh:
                refreshProfile();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause()
    {
        // The current tab name is stored before the superclass pause, so a pager rebuilt by the
        // request in onResume reopens the same tab.
        if (adView != null)
            adView.pause();
        // viewPager is only set up for a nonzero profile id
        if (viewPager != null)
            lastTab = tabName(viewPager.getCurrentItem());
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu subMenu;
        // Each submenu title is stored untranslated, then replaced by its translated, styled form;
        // the language and share items are then given their special titles and the edit items
        // follow canEdit.
        for (int i = 0; i < menu.size(); i++) {
            subMenu = menu.getItem(i).getSubMenu();
            for (int j = 0; j < subMenu.size(); j++) {
                MenuItem subMenuItem = subMenu.getItem(j);
                menuTitles.add(subMenuItem.getTitle().toString());
                subMenuItem.setTitle(AppUtils.buildTextForLanguage(context,
                        VVPollApp.getInstance().translate(subMenuItem.getTitle().toString()), "\\s+"));
            }
        }

        updateMenuItem(com.miraren.vvpoll.R.id.lang, "Change Language");

        updateMenuItem(com.miraren.vvpoll.R.id.menu_share, "");

        if (canEdit) {
            showMenuItem(com.miraren.vvpoll.R.id.edit_profile);
            showMenuItem(com.miraren.vvpoll.R.id.upload_photo);
        } else {
            hideMenuItem(com.miraren.vvpoll.R.id.edit_profile);
            hideMenuItem(com.miraren.vvpoll.R.id.upload_photo);
        }
        return true;
    }

    @Override
    protected void onResume()
    {
        // The ad resumes, and the profile is requested again on every resume, so returning from
        // another screen shows current data.
        super.onResume();

        if (adView != null)
            adView.resume();
        EventBus.getDefault().register(this);

        // The LEFT_OF rule is cleared so the image starts unconstrained and the next
        // adjustImageLayout pass decides again whether it must sit left of the card.
        if (profileId != 0) {
            /*make request for the matching profileid*/
            Map<String, String> requestData = new HashMap<>();
            requestData.put("f", "GetBasicProfile");
            requestData.put("ProfileID", String.valueOf(profileId));
            requestBasicProfile(ConfigManager.shared().getV1ApiUrlPath(), requestData);
            /*clear the left-of rule of the profile image*/
            ((LayoutParams) profileImage.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, 0);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        /*cancel the pending requests*/
        cancelPendingRequests();
        // Pending requests are cancelled before the superclass stops, so no response arrives for a
        // screen that is no longer visible.
        super.onStop();
    }
}
