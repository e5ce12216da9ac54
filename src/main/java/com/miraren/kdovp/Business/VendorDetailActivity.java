/*
 * Shows one or more business vendor pages in a swipeable pager of web fragments. Around the pager
 * sit a toolbar title, theme colours and an options menu with refresh, content-language toggle and
 * share. The vendor list arrives in the intent extras as Gson JSON, together with the start
 * position and the main category id. A refresh drops the cached page and downloads it again,
 * parses it with Jsoup and re-fetches every stylesheet, script and CTFont source it links to; when
 * the last of those requests ends, or an earlier step fails, finishRefresh reloads the page and
 * hides the progress dialog. Back first steps back within the current page's history before
 * leaving the screen.
 */
package com.miraren.kdovp.Business;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.vvpoll.RequestManager;
import com.miraren.kdovp.network.ApiStringRequest;
import com.miraren.kdovp.network.MessageLoader;
import com.miraren.vvpoll.AppUtils;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.widget.ActivityCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Show business vendor detail pages with title, refresh, language and share menu actions
 */
public class VendorDetailActivity extends AppCompatActivity implements ActivityCallback {

    /**
     * The vendor whose title is shown; updated by the page-change listener and set at start-up in
     * onCreate.
     */
    Vendor currentVendor;
    /**
     * Stored in onCreateOptionsMenu and null until then, which updateMenuTitles and showMainMenu
     * check for.
     */
    private Menu menu;
    Toolbar toolbar;
    TextView titleView;
    Context context;

    private List<Vendor> vendors;
    private ViewPager pager;
    VendorPagerAdapter pagerAdapter;

    /**
     * True when the refresh targets a page the fragment navigated to rather than the vendor's own
     * link. finishRefresh then reloads that page instead of the pager and clears the flag.
     */
    private boolean refreshPending = false;
    /**
     * Not null from the time showProgressDialog creates a dialog until hideProgressDialog
     * dismisses it; this prevents a second dialog from being created.
     */
    private ProgressDialog progressDialog;
    private String mainCategoryId;


    /**
     * Create a response listener for a given vendor id
     * @param vendorID  -  id of vendor
     * @return listener that pre-loads the resources of the response
     */
    private Response.Listener<String> createResponseListener(final String vendorID) {
        // The vendor id is captured so that the preload tags name the vendor. The tag prefix is
        // always this class's simple name, which the queue listeners use to tell when every
        // preload request has finished.
        return new Response.Listener<String>() {
            public void handleResponse(String arg0) {
                String requestID = VendorDetailActivity.class.getSimpleName();
                preloadResources(vendorID, requestID, arg0);
                // A page that links no CSS, JS or fonts queues no preload, so no listener would end the refresh.
                if (RequestManager.getInstance().getRequestQueue().isQueueEmpty(requestID))
                    finishRefresh();
            }

            public void onResponse(String arg0) {
                // Volley calls onResponse, which hands the work to handleResponse.
                this.handleResponse(arg0);
            }
        };
    }

    // set language
    private void updateLangMenuTitle(int langMenuID, String langMenuTitle) {
        // In any app language other than English, the given title is replaced by a fixed label for
        // the other content language and formatted with the font chosen for its first character.
        // In English the given title is used as it is.
        String newMenuTitle = langMenuTitle;
        MenuItem mainMenuItem = menu.findItem(R.id.mainmenu);
        SubMenu subMenu = mainMenuItem.getSubMenu();
        MenuItem langItem = subMenu.findItem(langMenuID);
        CharSequence cs = "";
        // Only the language item is retitled; an item with any other id is left alone.
        if (langItem.getItemId() == R.id.menu_lang) {
            if (!VVPollApp.getInstance().getLanguage().equalsIgnoreCase("ENG")) {
                if (VVPollApp.getMsgLang().equalsIgnoreCase("HIN"))
                    newMenuTitle = "ગુજરાતીમાં જુઓ";
                else if (VVPollApp.getMsgLang().equalsIgnoreCase("GUJ"))
                    newMenuTitle = "हिंदी में देखें";
                else
                    newMenuTitle = "";
                cs = AppUtils.buildFormattedText(context, newMenuTitle, "\\s+", AppUtils.getFontTypeForCharacter(newMenuTitle.toCharArray()[0]));
            } else
                cs = newMenuTitle;
            langItem.setTitle(cs);
        }
    }

    private void updateMenuTitles(Menu menu) {
        if (menu == null) return;

        CharSequence cs = "";
        // Each top-level item's submenu is walked and its entries are retitled by id, with the
        // share and refresh labels translated and built for the current language.
        for (int i = 0; i < menu.size(); i++) {
            SubMenu subMenu = menu.getItem(i).getSubMenu();
            for (int j = 0; j < subMenu.size(); j++) {
                MenuItem subItem = subMenu.getItem(j);
                if (subItem.getItemId() == R.id.menu_share) { // share
                    cs = AppUtils.buildTextForLanguage(context, VVPollApp.getInstance().translate("Share"), "\\s+");
                    subItem.setTitle(cs);
                } else if (subItem.getItemId() == R.id.menu_lang) {
                    // The language item's label names the other content language. With any other
                    // content language the item keeps its current title.
                    if (VVPollApp.getMsgLang().equalsIgnoreCase("HIN"))
                        updateLangMenuTitle(R.id.menu_lang, "See in Gujarati");
                    else if (VVPollApp.getMsgLang().equalsIgnoreCase("GUJ"))
                        updateLangMenuTitle(R.id.menu_lang, "See in Hindi");
                } else if (subItem.getItemId() == R.id.menu_refresh) { // refresh
                    cs = AppUtils.buildTextForLanguage(context, VVPollApp.getInstance().translate("Refresh"), "\\s+");
                    subItem.setTitle(cs);
                }
            }
        }
    }

    private void refreshVendor(final Vendor currentVendor) {
        // The vendor's own link is the default. If the current fragment has page history, its
        // current page is refreshed instead, and refreshPending records that case for
        // finishRefresh.
        String refreshUrl = currentVendor.linkUrl;
        PagerAdapter fpa = this.pager.getAdapter();
        // instantiateItem returns the fragment already at the current position, giving access to
        // the page being shown.
        VendorWebFragment frag = (VendorWebFragment) fpa.instantiateItem(pager, pager.getCurrentItem());
        if (frag != null && frag.canGoBack()) {
            refreshUrl = frag.getCurrentUrl2();
            refreshPending = true;
        }

        final String remoteLink = refreshUrl;
        Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
        // The cached copy is fully expired so that the request below goes to the network instead
        // of returning the stored response.
        Cache.Entry entry = cache.get(remoteLink);
        if (entry != null)
            RequestManager.getInstance().getRequestQueue().getCache().invalidate(remoteLink, true);

        if (AppUtils.isNetworkConnected()) {
            ApiStringRequest getRequest = new ApiStringRequest(remoteLink, createResponseListener(currentVendor.id), createErrorListener(), false);
            getRequest.setShouldCache(true);
            // Timeout of 20000 ms with up to 2 retries. Volley adds the timeout times the
            // multiplier of 1.0 on each retry, so the attempts wait 20 s, 40 s and 80 s.
            getRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
            getRequest.setPriority(Request.Priority.IMMEDIATE);

            // The response is cached and, on success, passed to preloadResources. A network error
            // calls finishRefresh directly.
            RequestManager.getInstance().addToRequestQueue(getRequest, "Request Refresh Message " + currentVendor.id);
        } else
            finishRefresh();


    }

    /**
     * Pre-load the CSS, JS and font resources referenced by the page.
     *
     * @param vendorId id of the vendor
     * @param requestTag prefix of the request tags
     * @param response  page source
     */
    private void preloadResources(String vendorId, String requestTag, String response) {
        // Each link found in the parsed page is dropped from the cache and requested again with
        // caching on. Tags look like "VendorDetailActivity Request 7 CSS 0" for the first
        // stylesheet of vendor 7.
        Document jsoupDoc = Jsoup.parse(response);
        MessageLoader messageLoader = new MessageLoader();

        ArrayList<String> cssLinks = messageLoader.extractAttributes(jsoupDoc, "link", "href");
        for (int i = 0; i < cssLinks.size(); i++) {
            RequestManager.getInstance().getRequestQueue().getCache().invalidate(cssLinks.get(i), true);
            enqueueRequest(requestTag + " Request " + vendorId + " CSS " + i, cssLinks.get(i), true);
        }

        ArrayList<String> jsLinks = messageLoader.extractAttributes(jsoupDoc, "script", "src");
        for (int i = 0; i < jsLinks.size(); i++) {
            RequestManager.getInstance().getRequestQueue().getCache().invalidate(jsLinks.get(i), true);
            enqueueRequest(requestTag + " Request " + vendorId + " JS " + i, jsLinks.get(i), true);
        }

        // Font sources are read from the src attribute of the page's CTFont elements.
        ArrayList<String> fontLinks = messageLoader.extractAttributes(jsoupDoc, "CTFont", "src");
        for (int i = 0; i < fontLinks.size(); i++) {
            RequestManager.getInstance().getRequestQueue().getCache().invalidate(fontLinks.get(i), true);
            enqueueRequest(requestTag + " Request " + vendorId + " TTF " + i, fontLinks.get(i), true);
        }
    }

    /**
     * Update titleView with current vendor's title
     *
     * @param currentVendor  vendor
     */
    private void showVendorTitle(Vendor currentVendor) {
        titleView.setText(currentVendor.title);
    }

    /**
     * Find the sub menu item and set it visible
     *
     * @param menuItemId  id of the sub menu item
     */
    private void showMenuItem(int menuItemId) {
        // Requires onCreateOptionsMenu to have run; both menu helpers look inside the submenu of
        // the mainmenu item.
        MenuItem mainMenuItem = menu.findItem(R.id.mainmenu);
        SubMenu subMenu = mainMenuItem.getSubMenu();
        MenuItem langMenu = subMenu.findItem(menuItemId);
        langMenu.setVisible(true);
    }

    /**
     * Find the sub menu item and set it invisible
     *
     * @param menuItemId  id of the sub menu item
     */
    private void hideMenuItem(int menuItemId) {
        MenuItem langMenu = this.menu.findItem(R.id.mainmenu).getSubMenu().findItem(menuItemId);
        langMenu.setVisible(false);
    }

    /**
     * Get mainCategory color components for this.mainCategoryId
     * and apply them
     */
    private void applyStatusColors() {
        JSONObject maincategoryJSON = null;

        try {
            // When no main category matches, the colours are left as they are. A missing colour
            // key skips applying any of the three.
            maincategoryJSON = AppUtils.getMainCategoryFromID(context, this.mainCategoryId);

            if (maincategoryJSON == null) return;

            String colorComponents = maincategoryJSON.getString("StatusColor");
            String titleComponents = maincategoryJSON.getString("TitleColor");
            String canvasComponents = maincategoryJSON.getString("CanvasColor");

            AppUtils.applyThemeColors(context, colorComponents, titleComponents, canvasComponents);
        } catch (JSONException ignored) {
        }
    }

    /**
     * setup Toolbar, assign toolbar, titleView and listener
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.text_view_toolbar_title);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toolbar back closes the screen directly, without the page-history step that the
                // system back button takes.
                exitWithTransition();
            }
        });
    }

    private void showMainMenu() {
        // The menu is stored only in onCreateOptionsMenu; until that has run this call does
        // nothing.
        if (menu == null)
            return;

        MenuItem item = menu.findItem(R.id.mainmenu);
        item.setVisible(true);
    }

    /**
     * show progress dialog
     */
    private void showProgressDialog() {
        // Only one dialog exists at a time, and it is created only on the main thread; a call from
        // any other thread shows nothing. A splash broadcast is sent before the dialog is built.
        if (progressDialog == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                AppUtils.sendSplashBroadcast(true, "com.miraren.ShowAdmobAction");
                progressDialog = new android.app.ProgressDialog(context);
                progressDialog.setMessage(AppUtils.getTextAsCharSequence(context, "Loading.Please wait..."));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                // A finishing activity cannot host a new dialog, so showing it is skipped then.
                if (!((Activity) context).isFinishing())
                    progressDialog.show();
            }
        }
    }

    /**
     * Toggle language and refresh vendor titles and menu titles
     */
    private void toggleLanguage() {
        // Swaps Hindi and Gujarati content. Any other content language is left unchanged, but the
        // title, pages and menu titles are refreshed either way.
        if (VVPollApp.getMsgLang().equalsIgnoreCase("HIN"))
            VVPollApp.setMsgLang("GUJ");
        else if (VVPollApp.getMsgLang().equalsIgnoreCase("GUJ"))
            VVPollApp.setMsgLang("HIN");

        if (currentVendor != null)
            showVendorTitle(currentVendor);

        pager.getAdapter().notifyDataSetChanged();
        updateMenuTitles(menu);
    }

    /**
     * finish the refresh on error
     *
     * @return error listener
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                finishRefresh();
            }
        };
    }

    /**
     * Used by every preload request. On each failure it passes this class's simple name, the
     * prefix of every preload tag, to isQueueEmpty, and the refresh ends only when that reports
     * true.
     */
    private Response.ErrorListener createQueueErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String reqestID = VendorDetailActivity.class.getSimpleName();
                if (RequestManager.getInstance().getRequestQueue().isQueueEmpty(reqestID))
                    finishRefresh();
            }
        };
    }

    private Response.Listener<String> createSuccessListener() {
        return new Response.Listener<String>() {
            // Same check as the queue error listener, so a success or a failure can be the event
            // that ends the refresh.
            public void handleSuccess(String arg0) {
                String reqestID = VendorDetailActivity.class.getSimpleName();
                if (RequestManager.getInstance().getRequestQueue().isQueueEmpty(reqestID))
                    finishRefresh();
            }

            public void onResponse(String arg0) {
                this.handleSuccess(arg0);
            }
        };
    }


    /**
     * Hide progress, set refreshPending false and update web view
     */
    private void finishRefresh() {
        // If the refresh followed in-page navigation, the fragment steps back once and then loads
        // the URL it is on. Otherwise the pager adapter is refreshed as a whole.
        PagerAdapter fpa = this.pager.getAdapter();
        VendorWebFragment frag = (VendorWebFragment) fpa.instantiateItem(pager, pager.getCurrentItem());
        if (refreshPending && frag != null && frag.canGoBack()) {
            frag.goBack();
            frag.loadUrl2(frag.getCurrentUrl2());
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
        // Cleared on every path, so the next refresh starts again from the vendor's link unless
        // the user has navigated since.
        refreshPending = false;

        hideProgressDialog();
    }

    /**
     * go back with transition
     */
    private void exitWithTransition() {
        // Calls the superclass back handling directly, skipping this class's onBackPressed and its
        // page-history step.
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    // ---- ACTIVITY CALLBACK IMPLEMENTATION METHODS -----------

    @Override
    public void onActionCompleted(String pageUrl, long animElapsed) {
        // Passes the action and profile id from UrlCommandHandler to the fragment being shown. Any exception, for example
        // when onCreate set up no pager, is ignored.
        try {
            PagerAdapter pagerAdapter = this.pager.getAdapter();
            VendorWebFragment currentFragment = (VendorWebFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
            currentFragment.updateMatrimony(pageUrl, animElapsed);
        } catch(Exception ignored) {}
    }

    /**
     * Enqueue this request string url with Volley
     *
     * @param requestID tag of the request
     * @param remoteURLString url to load
     * @param shouldCahce whether the response is cached
     */
    public void enqueueRequest(String requestID, String remoteURLString, boolean shouldCahce) {
        String getURL = remoteURLString;
        // Each preload request gets its own success and error listeners, and both end the refresh
        // once no tagged request remains.
        ApiStringRequest getRequest = new ApiStringRequest(getURL, createSuccessListener(), createQueueErrorListener(), false);
        getRequest.setShouldCache(shouldCahce);
        getRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
        getRequest.setPriority(Request.Priority.IMMEDIATE);
        RequestManager.getInstance().addToRequestQueue(getRequest, String.valueOf(requestID));
    }

    /**
     * Dismiss progress
     */
    public void hideProgressDialog() {

        // The reference is cleared only after dismissing, so the next showProgressDialog creates a
        // fresh dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * go back if pager's page can go back.
     * else go to Exit with transition.
     */
    @Override
    public void onBackPressed() {
        if (this.pager == null) {
            exitWithTransition();
            return;
        }
        PagerAdapter pagerAdapter = this.pager.getAdapter();
        // If the current web fragment has page history, back steps back within it; only when it
        // has none does the screen close.
        if (pagerAdapter.instantiateItem(pager, pager.getCurrentItem()) instanceof VendorWebFragment) {
            PagerAdapter fpa = this.pager.getAdapter();
            VendorWebFragment frag = (VendorWebFragment) fpa.instantiateItem(pager, pager.getCurrentItem());
            if (frag != null && frag.canGoBack()) {
                frag.goBack();
                return;
            }
        }

        exitWithTransition();
    }

    public void onClickShare(View view) {
        PagerAdapter fpa = this.pager.getAdapter();
        VendorWebFragment currentFragment = (VendorWebFragment) fpa.instantiateItem(pager, pager.getCurrentItem());
        // The message is the page title, a blank line, then the current URL. The share is then
        // reported through AppUtils.trackDailyOnce.
        String message = currentFragment.getPageTitle2() + "\n\n" + currentFragment.getCurrentUrl2();
        AppUtils.showAlertDialog(context, R.id.msgLayout, currentFragment.getPageTitle2(), message, "Share message", "");

        AppUtils.trackDailyOnce(context, "Message Shared", false);
    }


    /**
     * setup toolbar
     * show all vendors and set the selected vendor title
     *
     * @param savedInstanceState saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendor_detail);
        this.context = this;

        setupToolbar();
        showMainMenu();

        if (getIntent().getExtras() != null) {
            this.mainCategoryId = getIntent().getExtras().getString("MainCategoryID");
            applyStatusColors();

            String vendorAsJSON = getIntent().getExtras().getString("vendors");
            // The extra holds the vendor list serialised by Gson, as MainActivity builds it; the
            // TypeToken keeps the List<Vendor> element type for parsing.
            Type listType = new TypeToken<List<Vendor>>() {}.getType();
            Gson gson = new Gson();
            vendors = gson.fromJson(vendorAsJSON, listType);
            int vendorPosition = getIntent().getIntExtra("vendorPosition", 0);
            pager = findViewById(R.id.vendor_pager);
            pagerAdapter = new VendorPagerAdapter(getSupportFragmentManager(), context);

            // Registered before the adapter and start item are set, so the title follows every
            // page the user swipes to.
            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    currentVendor = vendors.get(position);
                    showVendorTitle(currentVendor);
                }
            });

            pagerAdapter.setVendors(vendors);
            pager.setAdapter(pagerAdapter);
            // vendorPosition must be a valid index into the list; MainActivity passes 0 with a
            // one-item list.
            currentVendor = vendors.get(vendorPosition);
            showVendorTitle(currentVendor);
            // The title was already set just above, so it is correct even if selecting the start
            // page fires no page-change event.
            pager.setCurrentItem(vendorPosition);
        } else {
            Toast.makeText(this, "Invalid Vendor Detail.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * MARK: ============ OVERRIDE METHODS ==============
     **/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that the language and title helpers can reach the menu later.
        this.menu = menu;
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.vendor_menu, menu);
        return true;
    }

    /**
     * handle menu items actions
     * refresh page: reload
     * changeLanguage: update title and language
     * share: share the current page
     *
     * @param item selected item
     * @return result of the super call
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (this.pager == null) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.menu_refresh: // refresh
                // On API 11 and above, the vendor at the current page is refreshed over the
                // network. Below that, the pager adapter is refreshed and the current fragment's
                // cache is cleared locally.
                showProgressDialog();
                if (Build.VERSION.SDK_INT >= 11)
                    refreshVendor((Vendor) pagerAdapter.getVendor(pager.getCurrentItem()));
                else {
                    PagerAdapter pagerAdapter = this.pager.getAdapter();
                    VendorWebFragment currentFragment = (VendorWebFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());

                    this.pagerAdapter.notifyDataSetChanged();
                    if (currentFragment != null)
                        currentFragment.clearCache();
                }
                break;
            case R.id.menu_lang: // change language
                toggleLanguage();

                break;
            case R.id.menu_share: // share
                onClickShare(null);
                break;

        }

        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Update menu titles and the language item's visibility.
     *
     * @param menu options menu
     * @return true
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the titles follow the current content language.
        updateMenuTitles(menu);

        // The language toggle is shown only when the configured default language is Gujarati.
        if (ConfigManager.shared().getDefaultLanguage().equalsIgnoreCase("GUJ"))
            showMenuItem(R.id.menu_lang);
        else
            hideMenuItem(R.id.menu_lang);

        return true;
    }

}
