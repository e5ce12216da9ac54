/*
 * Wraps each subclass screen in a navigation drawer with a toolbar, a header showing the user's
 * name and photo, and a side menu. The menu switches between the main app links and the signed-in
 * user's family members. setContentView inflates the drawer, places the subclass layout inside it,
 * and then (for layouts other than the drawer itself) builds the header, menu, selection listener
 * and toggle. Pressing the header switcher shows a loading item and sends a family-members
 * request; the network callback made in onCreate sends each response to a handler by its request
 * name, and that handler rebuilds the menu or updates the name. Subclasses must call
 * setContentView after super.onCreate, because context and networkListener are set there and the
 * menu builders and requests use them.
 */
package com.miraren.vvpoll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.miraren.kdovp.imgpicker.ModifiedMessageActivity;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Profiles;
import com.miraren.vvpoll.profile.ListMembersActivity;
import com.miraren.vvpoll.profile.ViewProfileActivity;
import com.miraren.kdovp.tree.ViewTreeActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses pass their own layout id to setContentView, and that id also decides between the
 * hamburger and the back arrow, between the search field and the title, and whether the inbox fab
 * shows the profile photo.
 */
public class CTDrawerActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView usernameText;
    /**
     * Header photo view, found in initDrawer, so it stays null until setContentView has run with a
     * layout other than the drawer itself.
     */
    protected RoundedImageView profileImage;
    /**
     * Header button that switches menus; it is hidden until loadProfileHeader finds a logged-in,
     * approved profile with a non-zero id.
     */
    private ImageButton menuSwitcher;
    /**
     * Looked up only for the inbox layout; setHeaderImage and setProfileImageBytes touch it only
     * for that page type.
     */
    protected com.miraren.kdovp.widget.FloatingActionButton fab;

    /**
     * Last item checked by the selection listener, so it can be unchecked when another item is
     * picked.
     */
    MenuItem selectedMenuItem;
    Toolbar toolbar;
    ActionBarDrawerToggle drawerToggle;
    /**
     * Cached current profile; loadProfileHeader, openProfile, the family-tree item and Age Wise
     * List fill it, and the family request and response matching read its ProfileID.
     */
    Profiles profile =null;
    /**
     * -1 means no item is marked; setCheckedItem sets it, and picking that same id again only
     * closes the drawer.
     */
    int selectedMenuId = -1;

    /**
     * false while the main menu is shown, true while the loading or family menu is shown; each
     * click flips it and swaps the menu and the switcher icon.
     */
    private boolean menuSwitched = false;
    protected RoundedImageView avatarImage;
    /**
     * The switcher is only made visible after loadProfileHeader has set a non-null profile with a
     * non-zero id, so profile.ProfileID is available when this runs.
     */
    private View.OnClickListener menuSwitcherClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!menuSwitched) {
                menuSwitched = true;
                menuSwitcher.setImageResource(R.drawable.ic_menu_white);
                buildLoadingMenu(navigationView.getMenu());
                requestFamilyMembers(profile.ProfileID);
            } else {
                menuSwitcher.setImageResource(R.drawable.ic_tree_white);
                menuSwitched = false;
                buildMainMenu(navigationView.getMenu());
            }
        }
    };
    /**
     * One callback shared by the family and basic-profile requests; onCreate builds it, and it
     * tells the two apart by request name.
     */
    private com.miraren.kdovp.network.NetworkCallback networkListener;

    // Keep family relatives list
    private ArrayList<GetJSONResponseHelper.FamilyRelative> familyRelatives = new ArrayList<>();

    /**
     * Sends the first argument "Request family <id>" as the request name; networkListener rebuilds
     * the same string to route the reply. For id 42 both sides use "Request family 42", and
     * changing one string without the other makes the reply go unhandled.
     */
    private void requestFamilyMembers(long profileID) {
        Map<String, String> params = new HashMap<>();
        params.put("f", "GetFamilyMembers");
        params.put("ProfileID", String.valueOf(profileID));
        com.miraren.kdovp.network.ServerRequest req = new com.miraren.kdovp.network.ServerRequest(ConfigManager.shared().getV1ApiUrlPath(), params, networkListener);
        String key = "Request family " + String.valueOf(profileID);
        req.sendRequest(key, Request.Priority.HIGH, 24 * 60, true);
    }

    /**
     * Decodes the image bytes with Glide. For the inbox, it loads into the off-screen avatarImage
     * at 56 dp and copies the result into the fab; for the drawer, it loads into the header photo.
     * The cast assumes ctx is an Activity, and a destroyed activity is skipped because Glide
     * cannot start a load for it.
     */
    private void loadProfileImage(Context ctx, byte[] bytes, int activityType) {
        // Skip when the activity is already destroyed (API 17+)
        if (ctx == null || (android.os.Build.VERSION.SDK_INT >= 17 && ((Activity) ctx).isDestroyed())) {
            return;
        }
        // The header photo is the default target; only the inbox page type switches to the avatar
        // view, which is created on demand if onCreate's instance is missing.
        RoundedImageView targetImage = profileImage;
        // Fab Image
        if (activityType == R.layout.activity_inbox) {
            if (avatarImage == null) {
                avatarImage = createAvatarImage();
            }
            targetImage = avatarImage;
        }

        // build request with result listener
        BitmapRequestBuilder builder = Glide.with(ctx)
                .load(bytes)
                .asBitmap()
                .listener(new RequestListener<byte[], Bitmap>() {
                    // Returning true tells Glide the listener has handled the bitmap, so Glide
                    // does not set it on the target itself; the bitmap is set here instead, scaled
                    // for the header or routed to the fab.
                    @Override
                    public boolean onResourceReady(Bitmap resource, byte[] model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (activityType == R.layout.activity_inbox) {
                            // Load avatar image into fab
                            avatarImage.setImageBitmap(resource);
                            fab.setImageDrawable(avatarImage.getDrawable());
                        } else if (activityType == R.layout.activity_drawer) {
                            profileImage.setImageBitmap(AppUtils.scaleBitmapToWidth(resource, AppUtils.dpToPixels(56), AppUtils.dpToPixels(56)));
                        }
                        return true;
                    }

                    // Returning false leaves failure handling to Glide's default path for the
                    // target.
                    @Override
                    public boolean onException(Exception e, byte[] model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }
                });

        // load into Image and Resize if Fab
        if (activityType == R.layout.activity_inbox) {
            builder.override(AppUtils.dpToPixels(56), AppUtils.dpToPixels(56));
            builder.into(targetImage);
        } else if (activityType == R.layout.activity_drawer) {
            builder.into(targetImage);
        }
    }

    /**
     * The listener closes over the menu item, so each family icon request updates only its own row
     * when the bitmap arrives.
     */
    private Response.Listener<Bitmap> createIconListener(final MenuItem item) {

        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // Wrapping the bitmap with the activity's resources gives the drawable the screen
                // density for sizing.
                Drawable drawable = new BitmapDrawable(getResources(), response);
                item.setIcon(drawable);
            }
        };
    }

    /**
     * Clears the menu and rebuilds it from scratch. Group 1001 holds the app links and group 1002
     * holds Settings and Contact Us; refreshMenu uses these group ids to recognise the main menu,
     * and the item ids must match the cases in onMainMenuItemSelected.
     */
    private void buildMainMenu(Menu menu) {
        menu.clear();

        // Id 1 opens the inbox in onMainMenuItemSelected.
        MenuItem item = menu.add(1001, 1, 0, "");
        item.setIcon(R.drawable.ic_message);
        item.setTitle(AppUtils.buildTextForLanguage(context,  VVPollApp.getInstance().translate("Messages"), "\\s+"));

        // Directory VastiPatrak only
        menu.add(1001, 2, 0, "").setIcon(R.drawable.ic_search_menu).setTitle(AppUtils.buildTextForLanguage(context,  VVPollApp.getInstance().translate("Directory"), "\\s+"))
                .setVisible(ConfigManager.shared().IsVastiPatrakMenu());

        item = menu.add(1001, 11, 0, "");
        item.setIcon(R.drawable.ic_edit_menu);
        item.setTitle(AppUtils.buildTextForLanguage(context,  VVPollApp.getInstance().translate("Change Request"), "\\s+"));

        item = menu.add(1001, 3, 0, "");
        item.setIcon(R.drawable.ic_matrimony);
        item.setTitle(AppUtils.buildTextForLanguage(context,  VVPollApp.getInstance().translate("Age Wise List"), "\\s+"));

        // Premium Matrimony
        SharedPreferences prefs = context.getSharedPreferences("SplashPref", Context.MODE_PRIVATE);
        String premiumMatrimony = prefs.getString("PremiumMatrimonyUrl", "");
        // The Premium item (id 13) appears only when a URL is stored, and case 13 reads the same
        // preference again when the item is tapped.
        if (premiumMatrimony.length() > 0) {
            item = menu.add(1001, 13, 0, "");
            item.setIcon(R.drawable.ic_favorite);
            // Tinting happens after setIcon, because tintMenuIcon reads the icon already on the
            // item.
            tintMenuIcon(item, R.color.colorAccent);
            // For a stored URL like "...?Command=market&MainCategoryID=3&CategoryID=7", the title
            // is the sub-category name for 7 under 3; any other URL gives null and the title falls
            // back to "Premium Matrimony".
            String breakingDot = resolveMarketCategory(premiumMatrimony);
            item.setTitle(AppUtils.buildTextForLanguage(context,  VVPollApp.getInstance().translate(breakingDot == null ? "Premium Matrimony" : breakingDot), "\\s+"));
        }

        // Show Job menu if a Jobs URL is set
        String jobsUrl = prefs.getString("JobsUrl", "");
        // Id 9 exists only when JobsUrl is set, so case 9 builds its page from a non-empty base
        // URL.
        if (jobsUrl.length() != 0) {
            item = menu.add(1001, 9, 0, "");
            item.setIcon(R.drawable.ic_job);
            item.setTitle(AppUtils.buildTextForLanguage(context,  VVPollApp.getInstance().translate("Jobs"), "\\s+"));
        }

        // Organizations
        item = menu.add(1001, 5, 0, "");
        item.setIcon(R.drawable.ic_org);
        item.setTitle(AppUtils.buildTextForLanguage(context,  VVPollApp.getInstance().translate("Organizations"), "\\s+"));

        item = menu.add(1001, 6, 0, "");
        item.setIcon(R.drawable.ic_group);
        item.setTitle(AppUtils.buildTextForLanguage(context,  VVPollApp.getInstance().translate("Groups"), "\\s+"));
        // Groups is always added but hidden unless the config enables it.
        item.setVisible(ConfigManager.shared().IsGroupMenu());

        item = menu.add(1001, 8, 0, "");
        item.setIcon(R.drawable.ic_share_menu);
        item.setTitle(AppUtils.buildTextForLanguage(context,  VVPollApp.getInstance().translate("Invite"), "\\s+"));

        // Settings
        item = menu.add(1002, 21, 0, "");
        item.setIcon(R.drawable.ic_settings);
        item.setTitle(AppUtils.buildTextForLanguage(context,  VVPollApp.getInstance().translate("Settings"), "\\s+"));

        // Contact Us
        item = menu.add(1002, 22, 0, "");
        item.setIcon(R.drawable.ic_help_grey);
        item.setTitle(AppUtils.buildTextForLanguage(context,  VVPollApp.getInstance().translate("Contact Us"), "\\s+"));

    }

    /**
     * Copies the relatives into the field before adding rows, so menu id 100 + i and field index i
     * stay in step; for example, the third relative gets id 102. A null list throws from addAll,
     * and the caller's catch then drops the cached response.
     */
    private void buildFamilyMenu(Menu menu, ArrayList<GetJSONResponseHelper.FamilyRelative> familyRelatives) {
        menu.clear();
        this.familyRelatives.clear();
        this.familyRelatives.addAll(familyRelatives);

        // Rows use group 1004, which the selection listener sends to onFamilyItemSelected and
        // refreshMenu treats as family mode.
        for (int i = 0; i < this.familyRelatives.size(); i++) {
            MenuItem item = menu.add(1004, 100 + i, 0, AppUtils.buildTextForLanguage(context,  this.familyRelatives.get(i).Name, "\\s+"));
            loadMenuIcon(this.familyRelatives.get(i).Photo, item);
        }

    }

    /**
     * mutate() gives this item its own drawable state, so the colour filter does not tint other
     * users of the same icon resource. SRC_IN keeps the icon's shape and alpha but paints it in
     * the given colour. The item must already have an icon.
     */
    private void tintMenuIcon(MenuItem item, int color) {
        Drawable normalDrawable = item.getIcon();
        normalDrawable.mutate().setColorFilter(ContextCompat.getColor(this, color), PorterDuff.Mode.SRC_IN);
        item.setIcon(normalDrawable);
    }

    /**
     * Runs the task once, just before the next frame is drawn, when layout sizes are known.
     */
    private void runAfterPreDraw(final View view, final Runnable runnable) {
        final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                runnable.run();
                // Removing the listener inside the callback stops the task from repeating on every
                // later frame; returning true lets that frame draw.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /**
     * Shows the locally stored name at once, then asks the server for the full name at IMMEDIATE
     * priority. The request name "Request Basic Profile <id>" must match the string rebuilt in
     * networkListener. The name is read from the field, which is the same object loadProfileHeader
     * passes in.
     */
    private void requestBasicProfile(Profiles profile) {
        Map<String, String> params = new HashMap<>();
        params.put("f", "GetBasicProfile");
        params.put("ProfileID", String.valueOf(profile.ProfileID));
        usernameText.setText(AppUtils.buildTextForLanguage(context,  this.profile.Name, "\\s+"));
        com.miraren.kdovp.network.ServerRequest req = new com.miraren.kdovp.network.ServerRequest(ConfigManager.shared().getV1ApiUrlPath(), params, networkListener);
        String key = "Request Basic Profile " + String.valueOf(profile.ProfileID);
        req.sendRequest(key, Request.Priority.IMMEDIATE, 1 * 24 * 60, true);
    }

    /**
     * An empty URL leaves the row without an icon. On a Volley cache hit, the stored bytes are
     * decoded right away. On a miss, a placeholder is shown and the image is fetched only when a
     * network is available; offline, the placeholder stays.
     */
    private void loadMenuIcon(String imageUrl, MenuItem item) {
        if (imageUrl.length() == 0)
            return;

        Cache.Entry cache = RequestManager.getInstance().getRequestQueue().getCache().get(imageUrl);
        if (cache == null) {
            item.setIcon(R.drawable.loading_img);
            if (AppUtils.isNetworkConnected()) {
                com.miraren.kdovp.network.ResizableImageRequest imgReq = new com.miraren.kdovp.network.ResizableImageRequest(imageUrl, createIconListener(item),
                        0, 0, Bitmap.Config.ARGB_8888, null);
                // cache image
                imgReq.setShouldCache(true);
                // Each attempt waits 20 000 ms, with up to 2 retries; a backoff multiplier of 1.0
                // keeps the timeout at 20 s for every try.
                imgReq.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 2, 1.0f));
                imgReq.setPriority(Request.Priority.HIGH);
                RequestManager.getInstance().addToRequestQueue(imgReq, "Request Family Image");
            }

        } else {
            // The cache entry holds the raw image bytes, so decoding them here avoids a second
            // network trip.
            Bitmap bmp = BitmapFactory.decodeByteArray(cache.data, 0, cache.data.length);
            item.setIcon(new BitmapDrawable(getResources(), bmp));
        }
    }

    /**
     * Status 0 removes the cached response under key, so the next switch fetches fresh data.
     * Status 1 with Navigation equal to "KeepSame" (case ignored) rebuilds the family menu. Any
     * other outcome leaves the "Loading..." item in place. A parse error or a null result or field
     * throws, and the catch also clears the cache entry.
     */
    private void handleFamilyResponse(String response, String key) {
        try {
            Gson gson = new Gson();
            GetJSONResponseHelper.GetFamilyMembersResponse res = gson.fromJson(response, GetJSONResponseHelper.GetFamilyMembersResponse.class);
            // remove from cache on error status
            if (res.Status == 0) {
                RequestManager.getInstance().getRequestQueue().getCache().remove(key);
            } else if (res.Status == 1 && res.Navigation.equalsIgnoreCase("KeepSame")) {
                ArrayList<GetJSONResponseHelper.FamilyRelative> lstRels = res.FamilyMembers;
                buildFamilyMenu(navigationView.getMenu(), lstRels);
                // Add family tree
                addFamilyTreeItem(navigationView.getMenu());
            }

        } catch (Exception e) {
            // Remove from cache
            RequestManager.getInstance().getRequestQueue().getCache().remove(key);
        }



    }

    /**
     * Returns a category name only when Command is "market" (case ignored) and both category ids
     * are present; otherwise it returns null. Any exception, such as getQueryParameter throwing on
     * a URI that is not hierarchical, also gives null.
     */
    private String resolveMarketCategory(String url) {
        try {
            Uri uri = Uri.parse(url);
            if ("market".equalsIgnoreCase(uri.getQueryParameter("Command")) &&
                    uri.getQueryParameter("MainCategoryID") != null &&
                    uri.getQueryParameter("CategoryID") != null) {
                return AppUtils.getBussSubCategoryNameFromID(
                        context,
                        uri.getQueryParameter("CategoryID"),
                        uri.getQueryParameter("MainCategoryID")
                );
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * A single item in group 1003 (id 41); refreshMenu uses this group to tell that family mode is
     * active, and the selection listener has no case for it, so tapping it does nothing.
     */
    private void buildLoadingMenu(Menu menu) {
        menu.clear();

        MenuItem item = menu.add(1003, 41, 0, AppUtils.buildTextForLanguage(context,  VVPollApp.getInstance().translate("Loading..."), "\\s+"));
        item.setIcon(R.drawable.ic_group);

    }

    /**
     * A null result or a status other than 1 keeps the name that requestBasicProfile already
     * showed. A parse failure removes the cached response and logs the error.
     */
    private void handleBasicProfileResponse(String response, String key) {
        try {
            Gson gson = new Gson();
            GetJSONResponseHelper.GetBasicProfileResponse res = gson.fromJson(response, GetJSONResponseHelper.GetBasicProfileResponse.class);
            if (res != null && res.Status == 1) {
                usernameText.setText(AppUtils.buildTextForLanguage(context,  res.FullName, "\\s+"));
            }
        } catch (Exception e) {
            // Remove from cache
            RequestManager.getInstance().getRequestQueue().getCache().remove(key);
            AppUtils.logError(context, "JSON Error updateBasicProfile :" , e);
        }

    }

    /**
     * Linear scan from id back to index; for example, id 101 opens familyRelatives.get(1). Ids
     * outside 100..100+size-1 match nothing, and the method still returns true.
     */
    private boolean onFamilyItemSelected(MenuItem menuItem) {
        for (int i = 0; i < familyRelatives.size(); i++) {
            if (menuItem.getItemId() == 100 + i) {
                AppUtils.startViewProfileActivity(context, familyRelatives.get(i).ProfileID, 1, false);
                break;
            }
        }

        return true;
    }

    /**
     * Group 1005, id 51, which the selection listener sends to onFamilyTreeItemSelected.
     */
    private void addFamilyTreeItem(Menu menu) {
        MenuItem item = menu.add(1005, 51, 0, AppUtils.buildTextForLanguage(context,  VVPollApp.getInstance().translate("See Family Tree"), "\\s+"));
        item.setIcon(R.drawable.ic_tree_menu);

    }

    /**
     * Falls back to the shared profile when the field is empty, and opens the tree only for a
     * non-zero ProfileID; otherwise it does nothing.
     */
    private boolean onFamilyTreeItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == 51) {

            if (profile == null) {
                profile = Profiles.shared().getProfile();
            }

            if (profile != null && profile.ProfileID != 0) {
                AppUtils.startViewTreeActivity(context, profile.ProfileID, 0L, 1);
            }
        }

        return true;
    }

    private boolean onMainMenuItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 1: {
                AppUtils.startInboxActivity(context, 0);
                return true;
            }
            case 2: {
                AppUtils.startVPActivity(context, 0);
                return true;
            }
            // Builds the Age Wise List URL from the profile and session, and opens it only when
            // requireLogin allows it. profile is re-read here and may be null when logged out.
            case 3: {

                // Reassigning the field here can also change what the family switcher and the
                // request-name matching use later.
                profile = Profiles.shared().getProfile();
                Map<String, String> params = new HashMap<>();
                params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
                params.put("ClientID", profile == null ? "0" : String.valueOf(profile.ClientID));
                params.put("ProfileID", profile == null ? "0" : String.valueOf(profile.ProfileID));
                // Both the time-slot key and the login token go into the query string, so the URL
                // changes with the session and the slot.
                params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
                params.put("LoginToken", VVPollApp.getInstance().getSessionManager().getToken());
                params.put("Lang", VVPollApp.getInstance().getLanguage());
                params.put("ShortList", "1");

                // check if user is logged in or not
                Bundle bundle = new Bundle();
                // RedirectedActivity and the "Age Wise List" title together make requireLogin show
                // the Age Wise List dialog and carry this URL through login.
                bundle.putString("RedirectedActivity", AllCommunitiesActivity.class.getSimpleName());
                bundle.putString("siteUrl", ServerUrls.matrimonyUrl + "?" + AppUtils.buildQueryString(params));
                bundle.putString("title", "Age Wise List");

                // The same URL is built again for the direct launch; the bundle copy is used only
                // if login or registration comes first.
                if (requireLogin(bundle)) {
                    AppUtils.startAllCommunitiesActivity(context, ServerUrls.matrimonyUrl + "?" + AppUtils.buildQueryString(params), "Age Wise List", 0);
                }

                return true;
            }
            case 5: {
                // Organizations URL from splash prefs, else the category list
                SharedPreferences prefs = context.getSharedPreferences("SplashPref", Context.MODE_PRIVATE);
                // A stored Organizations URL is passed to UrlCommandHandler; with none stored, the
                // built-in category list opens instead.
                String url = prefs.getString("OrganizationsUrl", "");
                if (url.length() > 0) {
                    UrlCommandHandler handler = new UrlCommandHandler(context, url);
                    handler.handleUrl();

                } else {
                    AppUtils.startCategoryActivity(context, 1, "Organizations1", "Organizations");
                }
                return true;
            }
            case 6: {
                // tags
                AppUtils.startTagsActivity(context);
                return true;
            }
            case 8: {
                // Builds the invite text from the app name and community name, then records the
                // share through trackDailyOnce.
                String title = context.getResources().getString(R.string.app_name) + " App";
                String msg = "Inviting you to connect with\n\n" + VVPollApp.getCommName()
                        + " Family\n\non " + context.getResources().getString(R.string.app_name)
                        + ".\n\n1. Family Tree\n2. News\n3. Matrimony\n\nand much more !\n\nDownload Android App\n" +
                        "https://play.google.com/store/apps/details?id=com.miraren.kdovp\n\nDownload iPhone App\n" +
                        "https://itunes.apple.com/in/app/kdo-vastipatrak/id823563961";
                AppUtils.showAlertDialog(context, -1, title, msg, "Share with friend via", "");
                AppUtils.trackDailyOnce(context, "App Shared", false);
                return true;
            }
            case 9: {

                SharedPreferences prefs = context.getSharedPreferences("SplashPref", Context.MODE_PRIVATE);

                Map<String, String> params = new HashMap<>();
                params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
                params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));

                // The page address is "<JobsUrl>?" plus the two parameters; HashMap does not fix
                // their order in the query.
                String siteUrl = prefs.getString("JobsUrl", "");
                AppUtils.startAllCommunitiesActivity(context, siteUrl + "?" + AppUtils.buildQueryString(params),
                        "Jobs", 0);

                return true;
            }
            case 11: {
                // The item is visible even when logged out, so a missing profile goes to login.
                Profiles changeProfile = Profiles.shared().getProfile();
                if (changeProfile == null) {
                    requireLogin(new Bundle());
                } else {
                    AppUtils.startChangeRequestActivity(context, changeProfile.ProfileID, 0);
                }

                return true;
            }
            case 13: {
                // Open Premium Matrimony URL from splash prefs.
                String premiumMatrimony = context.getSharedPreferences("SplashPref", Context.MODE_PRIVATE)
                        .getString("PremiumMatrimonyUrl", "");
                if (premiumMatrimony.length() > 0) {
                    new UrlCommandHandler(context, premiumMatrimony).handleUrl();
                }
                return true;
            }
            case 21: {
                // Open Settings
                AppUtils.startSettingsActivity(context);
                return true;
            }
            case 22: {
                // Contact Us Web Page
                Map<String, String> params = new HashMap<>();
                params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
                AppUtils.startAllCommunitiesActivity(context, ServerUrls.resourceBaseUrl + "ContactUs" +
                                VVPollApp.getInstance().getLanguage() + ".html?" + AppUtils.buildQueryString(params),
                        "Contact Us", 0);
                return true;
            }
            // Ids with no case here, such as 2 and 11 reached by other means, are consumed without
            // any action.
            default: {
                return true;
            }
        }
    }

    /**
     * Links the drawer to the toolbar and sets the status-bar colour on open and close. The
     * layouts listed show the hamburger; every other layout shows a back arrow, whose click is
     * handled by onBackPressed. drawerLayout must already be set, which initDrawer does before
     * this runs.
     */
    private void setupDrawerToggle(int iPageType) {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Handle open and set color here
                hideKeyboard();
                // On API 21+, setStatusBarColor only takes effect with the translucent flag
                // cleared and system-bar background drawing turned on, so both flags are set
                // before the colour.
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    Window window = getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.transparent));
                }

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    Window window = getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                }

            }
        };
        // Registering the toggle as a listener lets it animate the indicator and receive the open
        // and close events above.
        drawerLayout.addDrawerListener(drawerToggle);

        switch (iPageType) {
            case R.layout.activity_inbox:
            case R.layout.activity_new_message:
            case R.layout.activity_vp:
            case R.layout.activity_settings:
            case R.layout.activity_tags:
                // enable hamburger
                drawerToggle.setDrawerIndicatorEnabled(true);
                break;

            default:
                // back icon
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.setHomeAsUpIndicator(R.drawable.btn_back);
                break;
        }

        // handle on Arrow click listener
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Matches the indicator to the drawer's current open or closed state after the settings
        // above.
        drawerToggle.syncState();
    }

    /**
     * setupToolbar runs first because it uses searchEditText, which setContentView found. The
     * header views are wired next, then the main menu is built. The switcher starts hidden and is
     * shown only by loadProfileHeader.
     */
    private void initDrawer() {

        setupToolbar();

        navigationView = findViewById(R.id.navigation_view);
        View header = navigationView.inflateHeaderView(R.layout.header);

        // username
        menuSwitcher = header.findViewById(R.id.menu_switcher);
        menuSwitcher.setOnClickListener(menuSwitcherClickListener);
        menuSwitcher.setVisibility(View.GONE);
        usernameText = header.findViewById(R.id.username);
        usernameText.setClickable(true);
        usernameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDrawerOpen()) {
                    closeDrawer();
                }
                // The name and the photo open the same profile flow, closing the drawer first if
                // it is open.
                openProfile(ViewProfileActivity.class.getSimpleName());
            }
        });

        // profile pic
        profileImage = header.findViewById(R.id.profile_image);
        profileImage.setClickable(true);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDrawerOpen()) {
                    closeDrawer();
                }
                openProfile(ViewProfileActivity.class.getSimpleName());
            }
        });

        buildMainMenu(navigationView.getMenu());
        // A null tint list keeps icons in their own colours, so relatives' photos and the
        // accent-tinted Premium icon are not recoloured grey.
        navigationView.setItemIconTintList(null);

        // Reads the drawer back from the content view by its id; setupDrawerToggle, onBackPressed
        // and the selection listener use this field.
        drawerLayout = findViewById(R.id.drawer);
    }

    /**
     * Does nothing when no view has focus or the input service is unavailable.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * When logged out, shows the default photo, "Please Login" and no switcher. When logged in but
     * the profile is null or its id is 0, the header is left as it is. An approved user gets their
     * photo, the switcher and a name refresh; any other status shows the registration text.
     */
    private void loadProfileHeader() {
        if (VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            profile = Profiles.shared().getProfile();
            if (profile != null && profile.ProfileID != 0) {

                // if Status is Approved
                if (VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) {

                    // get Profile photo from Cache
                    if (profile.ImageURL.length() != 0) {
                        // The photo URL is the cache key; a hit goes through Glide via
                        // setProfileImageBytes, while a miss fetches the image only when online,
                        // and the result arrives in createProfileImageListener.
                        Cache.Entry cache = RequestManager.getInstance().getRequestQueue().getCache().get(profile.ImageURL);
                        if (cache == null) {
                            if (AppUtils.isNetworkConnected()) {
                                com.miraren.kdovp.network.ResizableImageRequest imgReq = new com.miraren.kdovp.network.ResizableImageRequest(profile.ImageURL, createProfileImageListener(),
                                        0, 0, Bitmap.Config.ARGB_8888, createProfileErrorListener());
                                // cache image
                                imgReq.setShouldCache(true);
                                imgReq.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 2, 1.0f));
                                imgReq.setPriority(Request.Priority.HIGH);
                                RequestManager.getInstance().addToRequestQueue(imgReq, "Request Person Image");
                            }
                        } else {
                            setProfileImageBytes(cache.data, R.layout.activity_drawer);
                        }
                    }
                    menuSwitcher.setVisibility(View.VISIBLE);
                    requestBasicProfile(profile);
                } else {
                    // else if Status not Approved show Register or the status
                    showLoginOrRegister();
                }
            }
        } else {
            menuSwitcher.setVisibility(View.GONE);
            profileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_white));
            usernameText.setText(VVPollApp.getInstance().translate("Please Login"));
            AppUtils.applyNativeFace(context, usernameText);
        }
    }

    /**
     * With no registration request (id 0), the text is "Register"; otherwise it is the translated
     * request status.
     */
    private void showLoginOrRegister() {
        long regReqID = VVPollApp.getRegReqId();

        // if RegReqId is Zero show Register
        String text = VVPollApp.getInstance().translate("Register");
        if (regReqID != 0) {
            // otherwise show the request status
            text = VVPollApp.getInstance().translate(VVPollApp.getRegReqStatus());
        }

        usernameText.setText(text);
        AppUtils.applyNativeFace(context, usernameText);
    }

    private Response.Listener<Bitmap> createProfileImageListener() {

        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                setHeaderImage(R.layout.activity_drawer, response);
            }
        };
    }

    /**
     * A failed photo request puts the default white profile icon back.
     */
    private Response.ErrorListener createProfileErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // show default image
                setHeaderImage(R.layout.activity_drawer, null);
            }
        };
    }

    /**
     * Every tap closes the drawer first. Tapping the id given to setCheckedItem stops there.
     * Otherwise the previous item is unchecked, the new one is checked, and the item is routed by
     * its group id. Group 1003 and unknown groups fall through to return true.
     */
    private void setNavigationListener() {

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        drawerLayout.closeDrawers();
                        if (getSelectedMenuId() == menuItem.getItemId()) {
                            return true;
                        }

                        if (selectedMenuItem != null) {
                            selectedMenuItem.setChecked(false);
                        }

                        menuItem.setCheckable(true);
                        menuItem.setChecked(true);
                        selectedMenuItem = menuItem;

                        // handle item selection
                        switch (menuItem.getGroupId()) {
                            case 1001: //Main Menu  Group
                            case 1002: { // Main Second Menu Group
                                return onMainMenuItemSelected(menuItem);
                            }
                            case 1004: { // Family Menu Group
                                return onFamilyItemSelected(menuItem);
                            }
                            case 1005: { // Family Tree
                                return onFamilyTreeItemSelected(menuItem);
                            }
                        }

                        return true;
                    }
                });
    }

    /**
     * getSupportActionBar is non-null once setSupportActionBar has run, and the title is hidden
     * because the title container takes its place. The search field is made unfocusable but
     * clickable, so a tap opens the member list and the keyboard never opens here.
     */
    private void setupToolbar() {
        // Setup Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // set clickable listener on search text
        searchEditText.setFocusable(false);
        searchEditText.setClickable(true);
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open Fast Search View
                openListMembers();
            }
        });
    }

    private void openListMembers() {

        // The bundle serves as the intent extras and as the redirect target after login; its
        // ListMembersActivity name makes requireLogin show the Directory dialog.
        Bundle bundle = new Bundle();
        bundle.putBoolean("FastSearchView", true);
        bundle.putBoolean("focusable", true);
        bundle.putString("RedirectedActivity", ListMembersActivity.class.getSimpleName());
        if (requireLogin(bundle)) {
            Intent intent = new Intent(context, ListMembersActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
            AppUtils.overrideTransition(context, 0);
        }
    }

    /**
     * Stores the new view in the field as well as returning it. The view is not added to any
     * layout here; it only turns a bitmap into an oval, bordered drawable, which is then copied
     * into the fab.
     */
    private RoundedImageView createAvatarImage() {
        avatarImage = new RoundedImageView(context);
        avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarImage.setCornerRadius(10f);
        avatarImage.setBorderWidth(2f);
        avatarImage.setBorderColor(context.getResources().getColor(R.color.title_background));
        avatarImage.mutateBackground(true);
        avatarImage.setOval(true);
        avatarImage.setTileModeX(Shader.TileMode.REPEAT);
        avatarImage.setTileModeY(Shader.TileMode.REPEAT);

        return avatarImage;
    }

    // set image bitmap
    protected void setHeaderImage(int iPageType, Bitmap bmp) {
        // The inbox page type always shows the fab and uses the photo scaled to 56 dp or the
        // default icon. The drawer type does the same for the header photo. Other types change
        // nothing.
        if (iPageType == R.layout.activity_inbox) {
            fab.setVisibility(View.VISIBLE);
            if (bmp != null) {
                // scale bitmap to size
                if (avatarImage == null) {
                    avatarImage = createAvatarImage();
                }
                avatarImage.setImageBitmap(AppUtils.scaleBitmapToWidth(bmp, AppUtils.dpToPixels(56), AppUtils.dpToPixels(56)));
                fab.setImageDrawable(avatarImage.getDrawable());
            } else {
                fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile));
            }
        } else if (iPageType == R.layout.activity_drawer) {
            if (bmp != null) {
                profileImage.setImageBitmap(AppUtils.scaleBitmapToWidth(bmp, AppUtils.dpToPixels(56), AppUtils.dpToPixels(56)));
            } else {
                profileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_white));
            }
        }

    }

    // Open Profile Logic
    protected void openProfile(String callingActivity) {
        // A logged-in, approved user opens their own profile. A user with no registration request
        // starts a new registration. Any other user sees their request status. A logged-out user
        // goes to login, with callingActivity set as the redirect.
        if (VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            // if Status is Approved
            if (VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) {
                profile = Profiles.shared().getProfile();
                AppUtils.startViewProfileActivity(context, profile.ProfileID, 1, false);
            } else if (VVPollApp.getRegReqId() == 0) {
                AppUtils.startNewRegActivity(context, 1);
            } else {
                AppUtils.startRegRequestActivity(context, 1);
            }
        } else {
            // Display login activity
            Bundle bundle = new Bundle();
            bundle.putString("RedirectedActivity", callingActivity);
            // no profile id for own profile
            if (ViewProfileActivity.class.getSimpleName().equals(callingActivity)) {
                // ProfileID 0 together with setFlags false is passed as the redirect data when the
                // own-profile screen is the target.
                bundle.putLong("ProfileID", 0);
                bundle.putBoolean("setFlags", false);
            }
            AppUtils.startLoginActivity(context, 1, bundle);
        }

    }

    // Set search hint and show the title once the toolbar is laid out
    public void setSearchHint(final String text, final boolean showInTitle) {
        // The hint is set now, but the title waits until the next pre-draw, so the resizing text
        // view is built against a laid-out container.
        searchEditText.setHint(text);
        AppUtils.applyNativeFace(context, searchEditText);
        runAfterPreDraw(toolbarTitleContainer, new Runnable() {
            @Override
            public void run() {
                showTitle(text, showInTitle);
            }
        });
    }

    /**
     * A null byte array shows the default icon for the inbox or drawer page type. Page types other
     * than these two return at once. Only non-null bytes for those two types reach Glide.
     */
    protected void setProfileImageBytes(byte[] imgBytes, int iPageType) {
        if (iPageType == R.layout.activity_inbox) {
            fab.setVisibility(View.VISIBLE);
            if (imgBytes == null) {
                fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile));
                return;
            }
        } else if (iPageType == R.layout.activity_drawer) {
            if (imgBytes == null) {
                profileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_white));
                return;
            }
        } else {
            return;
        }

        loadProfileImage(context, imgBytes, iPageType);

    }

    // Returns true if the user is logged in and approved, else prompts for login or registration
    protected boolean requireLogin(final Bundle bundle) {
        // Returns true only for a logged-in user whose request status is approved. When logged
        // out, the four known redirect targets get a Login/Cancel dialog whose Login button
        // carries the bundle; any other redirect, including an empty bundle, goes straight to
        // login. Each of these paths returns false.
        if (!VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            DialogHelper dialogObj = new DialogHelper(context);
            dialogObj.setListener(new DialogHelper.DialogCallback() {
                @Override
                public void onDismiss() {

                }

                @Override
                public void onPrimaryAction() {
                    AppUtils.startLoginActivity(context, 1, bundle);
                }

                @Override
                public void onSecondaryAction() {

                }
            });

            String title = "";
            String msg = "";

            // From Age Wise List
            if (AllCommunitiesActivity.class.getSimpleName().equals(bundle.getString("RedirectedActivity")) && "Age Wise List".equals(bundle.getString("title"))) {
                title = "Age Wise List";
                msg = "Please Login to see Age Wise List";
            } else if (ViewTreeActivity.class.getSimpleName().equals(bundle.getString("RedirectedActivity"))) {
                title = "Family Tree";
                msg = "Please Login to see Family Tree";
            } else if (VPActivity.class.getSimpleName().equals(bundle.getString("RedirectedActivity")) ||
                    ListMembersActivity.class.getSimpleName().equals(bundle.getString("RedirectedActivity"))) {
                title = "Directory";
                msg = "Please Login to see Community Directory";
            } else if (ModifiedMessageActivity.class.getSimpleName().equals(bundle.getString("RedirectedActivity"))) {
                title = "New Message";
                msg = "Please Login to Send New Message";
            } else {
                AppUtils.startLoginActivity(context, 1, bundle);
                return false;
            }
            dialogObj.showErrorDialog(title, msg, "Login", "Cancel", true);

            return false;
        } else {
            // if Status is not Approved open registration
            if (!VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) {
                if (VVPollApp.getRegReqId() == 0) {
                    AppUtils.startNewRegActivity(context, 1);
                } else {
                    AppUtils.startRegRequestActivity(context, 1);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Clears the container first, so repeated calls replace the title rather than stacking views.
     * Sizes are converted from sp to pixels: at a scaled density of 2, 20 sp and 16 sp become 40
     * px and 32 px, the largest and smallest sizes the view may use. The text wraps to two lines
     * and is then ellipsized at the end.
     */
    protected void showTitle(String title, boolean showInTitle) {
        //clear other views if any
        toolbarTitleContainer.removeAllViews();
        com.miraren.kdovp.widget.AutoResizeTextView titleTextView = new com.miraren.kdovp.widget.AutoResizeTextView(context);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setMaxLines(2);
        titleTextView.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20.0f, getResources().getDisplayMetrics()));
        titleTextView.setMinTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16.0f, getResources().getDisplayMetrics()));
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setEnableSizeCache(false);
        titleTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        titleTextView.setText(title);
        titleTextView.setTextColor(getResources().getColor(R.color.white));
        AppUtils.applyNativeFace(context, titleTextView);

        toolbarTitleContainer.addView(titleTextView);
    }

    /**
     * The id is stored even before the menu exists, so the selection listener can ignore it. The
     * id has to be present in the menu currently shown, because findItem's result is used
     * directly.
     */
    protected void setCheckedItem(int menuId) {
        selectedMenuId = menuId;
        if (navigationView != null) {
            navigationView.getMenu().findItem(menuId).setChecked(true);
        }
    }

    /**
     * Does nothing on an empty menu. The group of the first item shows which mode is active: main
     * groups are rebuilt in place, while loading, family or tree groups show "Loading..." and
     * request the family again.
     */
    protected void refreshMenu(int iCurrentMenu) {
        Menu menu = navigationView.getMenu();
        if (menu.size() == 0)
            return;

        // If Group is Main Group
        if (menu.getItem(0).getGroupId() == 1001 || menu.getItem(0).getGroupId() == 1002) {
            menu.clear();
            buildMainMenu(menu);
        } else if (menu.getItem(0).getGroupId() == 1003 || menu.getItem(0).getGroupId() == 1004 || menu.getItem(0).getGroupId() == 1005) {
            menu.clear();
            buildLoadingMenu(menu);
            requestFamilyMembers(profile.ProfileID);
        }

    }

    // Reload the drawer header
    protected void refreshProfile() {
        // Reads the session and profile again and redraws the header; subclasses call it when the
        // login state may have changed.
        loadProfileHeader();
    }

    @Override
    public void onBackPressed() {

        // Closes an open drawer instead of leaving the screen; the toolbar back arrow also ends up
        // here.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context is set before any menu or request code runs, and avatarImage exists before any
        // fab image is loaded.
        super.onCreate(savedInstanceState);
        context = this;

        avatarImage = createAvatarImage();

        // Failed requests are ignored, so the family menu stays on "Loading..." after an error. A
        // reply is handled only if its name matches the current profile.ProfileID; a reply for an
        // earlier profile is dropped.
        networkListener = new com.miraren.kdovp.network.NetworkCallback() {
            @Override
            public void networkReqErrorListener(String tag, int errorCode) {

            }

            @Override
            public void networkReqSuccessListener(String key, String reqName, String response) {
                if (("Request family " + String.valueOf(profile.ProfileID)).equals(reqName)) {
                    handleFamilyResponse(response, key);
                } else if (("Request Basic Profile " + String.valueOf(profile.ProfileID)).equals(reqName)) {
                    handleBasicProfileResponse(response, key);
                }

            }
        };
    }

    protected int getSelectedMenuId() {
        return selectedMenuId;
    }

    protected boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    protected void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Holds the title text view; it is hidden on inbox and vp, where the search field takes its
     * place.
     */
    ViewGroup toolbarTitleContainer;
    private EditText searchEditText;
    /**
     * Set to this activity in onCreate and used wherever a Context is needed.
     */
    private Context context;

    /**
     * Inflates the drawer with no parent, puts the subclass layout inside its container, and makes
     * the drawer the real content view. The toolbar and search views can only be found after that.
     * The drawer layout id itself skips the drawer setup, since it has no subclass content.
     */
    @Override
    public void setContentView(int layoutResID) {

        // create drawer Layout with just FrameLayout i.e. the Container
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_drawer, null);
        FrameLayout container = drawerLayout.findViewById(R.id.container);
        getLayoutInflater().inflate(layoutResID, container, true);
        super.setContentView(drawerLayout);

        toolbarTitleContainer = findViewById(R.id.toolbar_title_container);
        searchEditText = findViewById(R.id.txtSearch);

        if (layoutResID != R.layout.activity_drawer) {

            // initialize and setup menu in separate fn's
            initDrawer();
            setNavigationListener();
            setupDrawerToggle(layoutResID);
        }

        // Inbox and vp show the search field; the inbox also wires its fab to the own-profile
        // flow.
        if (layoutResID == R.layout.activity_inbox || layoutResID == R.layout.activity_vp) {
            toolbarTitleContainer.setVisibility(View.GONE);
            searchEditText.setVisibility(View.VISIBLE);

            if (layoutResID == R.layout.activity_inbox) {
                fab = (com.miraren.kdovp.widget.FloatingActionButton) findViewById(R.id.fab);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openProfile(ViewProfileActivity.class.getSimpleName());
                    }
                });
            }
        } else {
            toolbarTitleContainer.setVisibility(View.VISIBLE);
            searchEditText.setVisibility(View.GONE);
        }

    }
}
