/*
 * Shows inbox messages in a swipeable pager, one MessageFragment per page, with the toolbar,
 * overflow menu, banner ad and native ad around it. onCreate builds the message list from
 * DbManager, plus one injected message that depends on the type extra, then selects the requested
 * message, marks it read and starts ad loading. Page changes go through onPageSelected into
 * openMessage, which updates the title, menu visibility and read state, and splices a loaded
 * native ad into the list once as a promotion page. Refresh expires cached copies, fetches the
 * page again, prefetches its CSS, JS and font files, and reloads the pager when the tagged request
 * queue drains. The menu helpers depend on optionsMenu, which onCreateOptionsMenu sets.
 */
package com.miraren.kdovp.inbox;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.SplashScreen;
import com.miraren.vvpoll.SwipeTouchListener;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.CTAds;
import com.miraren.kdovp.models.CTFileUtils;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Messages;
import com.miraren.kdovp.widget.ActivityCallback;
import com.miraren.kdovp.ads.AdMessageCache;
import com.miraren.kdovp.ads.NativeAdListener;
import com.miraren.kdovp.ads.NativeAdManager;
import com.miraren.kdovp.network.ApiStringRequest;
import com.miraren.kdovp.network.MessageLoader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements NativeAdListener so native ad results arrive in onNativeAdLoaded and onAdFailed, and
 * ActivityCallback, whose onActionCompleted forwards page progress to the visible fragment.
 */
public class MessageActivity extends AppCompatActivity implements NativeAdListener, ActivityCallback {
    Context context;
    private ViewPager messagePager;
    MessagePagerAdapter pagerAdapter;
    private ProgressDialog progressDialog;
    private DbManager messageStore;
    Messages currentMessage;
    /**
     * Holds Messages objects, plus at most one bare View at promotionPosition once a native ad
     * page is inserted; every place that casts elements to Messages must skip that index.
     */
    private List<Object> messages;
    /**
     * Last page index passed to openMessage or set in onCreate; onPageSelected compares new
     * positions against it to place the promotion page, and the help overlay steps one page from
     * it.
     */
    private int currentPosition;
    LinearLayout adLayout;
    private AdView adView;
    private Menu optionsMenu;
    /**
     * Set to false in onCreate before the first page shows and again at the start of openMessage,
     * so setLoadAdvt receives false from both paths.
     */
    private boolean initialLoad = true;
    /**
     * Listens for the same ShowAdmobAction that showProgressDialog sends. A missing extra counts
     * as active. While the splash is active the banner container is hidden. Otherwise the
     * container is shown again only if the AdView had already become VISIBLE through onAdLoaded.
     */
    private final BroadcastReceiver splashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSplashActive = intent.getBooleanExtra("IsSplashActive", true);

            if (isSplashActive) {
                if (adView != null && adLayout != null) {
                    adLayout.setVisibility(View.GONE);
                }
            } else {
                if (adView != null && adView.getVisibility() == View.VISIBLE && adLayout != null) {
                    adLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * The Smart Banner row from the database; when it is null no AdView is created, and adView
     * stays null, which the lifecycle methods check before use.
     */
    private CTAds bannerAd = null;
    Toolbar toolbar;
    /**
     * Stays -1 until a native ad page is inserted; onPageSelected inserts only while it is -1, so
     * at most one promotion page is ever added.
     */
    private int promotionPosition = -1;
    /**
     * Set by onNativeAdLoaded and reset by the next onPageSelected, which performs the insertion.
     */
    private boolean nativeAdLoaded = false;
    private NativeAdManager nativeAdController;
    TextView toolbarTitle;
    /**
     * True when refresh targets the fragment's navigated URL instead of the message's ContentFile;
     * reloadPage then steps the fragment back and reruns its script, and always clears the flag.
     */
    private boolean usesCustomContent = false;

    /**
     * Linear search by MessageID that casts every element to Messages, so it is only called from
     * onCreate, before the promotion View can be in the list; returns null when nothing matches.
     */
    private Messages findMessage(String messageID) {
        for (Object msgObj : this.messages) {
            Messages m = (Messages) msgObj;
            if (m.MessageID.equals(messageID)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Builds the relative path "<app_name>/files/.<name>", resolves it through
     * CTFileUtils.getDataDirectory and appends the file name; for example, name "cache" and file
     * "abc" give "<that directory>/abc".
     */
    private String getCachePath(Context context, String name, String imageName) {
        String appPackageName = context.getResources().getString(R.string.app_name);
        String mPath = appPackageName + File.separator + "files" + File.separator + "." + name;
        String path = new StringBuilder(CTFileUtils.getDataDirectory(context, mPath)).append(File.separator).append(imageName).toString();
        return path;
    }

    /**
     * Walks the submenu of every top-level item and gives the share, language and refresh entries
     * titles in the current app language; returns at once before the menu exists.
     */
    private void updateMenuTitles(Menu menu) {
        if (menu == null) {
            return;
        }

        for (int i = 0; i < menu.size(); i++) {
            MenuItem menu1 = menu.getItem(i);
            SubMenu subMenu1 = menu1.getSubMenu();
            for (int j = 0; j < subMenu1.size(); j++) {
                MenuItem subMenu2 = subMenu1.getItem(j);
                if (subMenu2.getItemId() == R.id.menu_share) {
                    subMenu2.setTitle(AppUtils.buildTextForLanguage(context, VVPollApp.getInstance().translate("Share"), "\\s+"));
                } else if (subMenu2.getItemId() == R.id.menu_lang) {
                    // The language entry always offers the other of the two content languages;
                    // setLanguageMenuTitle finds the item through optionsMenu rather than the menu
                    // passed in, and any other content language leaves the title unchanged.
                    if (VVPollApp.getMsgLang().equalsIgnoreCase("HIN")) {
                        setLanguageMenuTitle(R.id.menu_lang, "See in Gujarati");
                    } else if (VVPollApp.getMsgLang().equalsIgnoreCase("GUJ")) {
                        setLanguageMenuTitle(R.id.menu_lang, "See in Hindi");
                    }
                } else if (subMenu2.getItemId() == R.id.menu_refresh) {
                    subMenu2.setTitle(AppUtils.buildTextForLanguage(context, VVPollApp.getInstance().translate("Refresh"), "\\s+"));
                }
            }
        }
    }

    /**
     * Picks the URL to refresh, drops its cached copies, then either fetches it again or, when
     * offline, only reloads the page. If the visible fragment has navigated (canGoBack), its
     * current URL is refreshed and usesCustomContent is set, so reloadPage returns the fragment to
     * that page afterwards.
     */
    private void refreshMessage(final Messages msg) {
        androidx.viewpager.widget.PagerAdapter adapter = messagePager.getAdapter();
        // The cast needs the current page to be a MessageFragment; refresh is only reachable from
        // the main menu, which openMessage hides on the promotion page.
        final MessageFragment fragment = (MessageFragment) adapter.instantiateItem(messagePager, messagePager.getCurrentItem());
        String url;
        if (fragment != null && fragment.canGoBack()) {
            url = fragment.getUrl();
            usesCustomContent = true;
        } else {
            url = msg.ContentFile;
        }

        clearCachedFile(msg.messageType, url);

        // Offline, no request is made, and reloadPage redraws the page and dismisses the progress
        // dialog that onOptionsItemSelected opened.
        if (AppUtils.isNetworkConnected()) {
            String reqTag = "Request Refresh Message " + msg.getMessageId();
            // On success createHtmlListener parses the HTML and queues its subresources; on
            // failure createRefreshErrorListener reloads the page at once. The tag carries the
            // message id.
            ApiStringRequest refreshRequest = new ApiStringRequest(url, createHtmlListener(msg.getMessageId()), createRefreshErrorListener(), false);
            refreshRequest.setShouldCache(true);
            // 20,000 ms timeout, up to 2 retries, Volley's default backoff multiplier;
            // queueHtmlRequest uses the same policy.
            refreshRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    2,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            refreshRequest.setPriority(Request.Priority.IMMEDIATE);
            RequestManager.getInstance().addToRequestQueue(refreshRequest, reqTag);
        } else {
            reloadPage();
        }

    }

    /**
     * Rebuilds messages from scratch. For type 5 the list holds only the message from
     * getSplashAdMessageByID, and since the new list is empty the clamp turns any position into 0.
     * Other types load the stored messages first, and types 1, 2 and 4 then insert one more
     * message at the clamped position; for example, position 9 with 6 stored messages inserts at
     * index 6, the end.
     */
    private void loadMessages(String messageID, int msgType, int position) {

        messages = new ArrayList<>();
        if (msgType == 5) {
            if (position > messages.size()) {
                position = messages.size();
            }
            messages.add(position, AppUtils.getSplashAdMessageByID(context, messageID));
        } else {
            boolean unReadMode = (this.getIntent().getBooleanExtra("com.miraren.MESSAGE_UNREAD_MODE", false));
            // In unread mode sinceTime is now minus 86,400,000 ms (24 × 60 × 60 × 1000, one day);
            // otherwise it is 0. Both values go to getAllMessages.
            long sinceTime = unReadMode ? System.currentTimeMillis() - 24 * 60 * 60 * 1000 : 0;

            messages.addAll(messageStore.getAllMessages(unReadMode, sinceTime));
            if (msgType == 1 || msgType == 2 || msgType == 4) {
                if (position > messages.size()) {
                    position = messages.size();
                }
                if (msgType == 1 || msgType == 2) {
                    // Types 1 and 2 take the injected message from AdMessageCache by its id.
                    messages.add(position, AdMessageCache.getInstance().getMessageById(context, messageID));

                } else {
                    // Type 4 builds the injected message from the JSON in the EXTRA_MESSAGE intent
                    // extra instead of looking it up by id.
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    messages.add(position, gson.fromJson(this.getIntent().getStringExtra("com.miraren.EXTRA_MESSAGE"), Messages.class));

                }
            }
        }

    }

    /**
     * Parses the fetched HTML into a jsoup Document and collects stylesheet hrefs, script srcs and
     * CTFont srcs. Each URL has its Volley cache entry expired and a fresh cached request queued.
     * Tags look like "MessageActivity Request 42 CSS 0", so they begin with the same class name
     * that the queue listeners pass to isQueueEmpty.
     */
    private void prefetchResources(final String reqTag, final String className, String result) {

        org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(result);
        MessageLoader loader = new MessageLoader();
        ArrayList<String> renderCssUrls = loader.extractAttributes(doc, "link", "href");
        String baseTag = className + " Request " + reqTag + " CSS ";
        for (int i = 0; i < renderCssUrls.size(); i++) {
            // Fully expiring the entry stops the new request from being served the old cached
            // copy.
            RequestManager.getInstance().getRequestQueue().getCache().invalidate(renderCssUrls.get(i), true);
            queueHtmlRequest(baseTag + i, renderCssUrls.get(i), true);
        }
        ArrayList<String> renderJsUrls = loader.extractAttributes(doc, "script", "src");
        baseTag = className + " Request " + reqTag + " JS ";
        for (int i = 0; i < renderJsUrls.size(); i++) {
            RequestManager.getInstance().getRequestQueue().getCache().invalidate(renderJsUrls.get(i), true);
            queueHtmlRequest(baseTag + i, renderJsUrls.get(i), true);
        }
        ArrayList<String> renderFontUrls = loader.extractAttributes(doc, "CTFont", "src");
        baseTag = className + " Request " + reqTag + " TTF ";
        for (int i = 0; i < renderFontUrls.size(); i++) {
            RequestManager.getInstance().getRequestQueue().getCache().invalidate(renderFontUrls.get(i), true);
            queueHtmlRequest(baseTag + i, renderFontUrls.get(i), true);
        }
        // With nothing queued, no queue listener reloads the page, so it is reloaded here.
        if (renderCssUrls.isEmpty() && renderJsUrls.isEmpty() && renderFontUrls.isEmpty()) {
            reloadPage();
        }
    }

    /**
     * Success listener for a refreshed page; reqTag is the message id, which becomes part of every
     * resource request tag.
     */
    private Response.Listener<String> createHtmlListener(final String reqTag) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                prefetchResources(reqTag, MessageActivity.class.getSimpleName(), result);
            }
        };
    }

    /**
     * Sets the language item's title. In the English app language the English text passed in is
     * used as is. Otherwise a fixed native-script string is chosen by the content language and
     * formatted with a font type picked from its first character. optionsMenu must already exist.
     */
    private void setLanguageMenuTitle(int menuId, String title) {
        MenuItem item = this.optionsMenu.findItem(R.id.mainmenu);
        SubMenu subMenu = item.getSubMenu();
        item = subMenu.findItem(menuId);
        if (item.getItemId() == R.id.menu_lang) {
            CharSequence langText;
            String title1 = title;

            if (VVPollApp.getInstance().getLanguage().equalsIgnoreCase("ENG")) {
                langText = title1;
            } else {
                if (VVPollApp.getMsgLang().equalsIgnoreCase("HIN")) {
                    title1 = "\u0A97\u0AC1\u0A9C\u0AB0\u0ABE\u0AA4\u0AC0\u0AAE\u0abe\u0a82 \u0a9c\u0AC1\u0a93";
                } else if (VVPollApp.getMsgLang().equalsIgnoreCase("GUJ")) {
                    title1 = "\u0939\u093f\u0902\u0926\u0940 \u092e\u0947\u0902 \u0926\u0947\u0916\u0947\u0902";
                } else {
                    title1 = "";
                }
                langText = AppUtils.buildFormattedText(
                        this.context,
                        title1,
                        "\\s+", AppUtils.getFontTypeForCharacter(title1.toCharArray()[0]));
            }

            item.setTitle(langText);
        }

    }

    /**
     * Uses NativeTitle instead of getTitle() when the app language is not exactly "ENG"
     * (case-sensitive here) and NativeTitle is not empty.
     */
    private void setTitleFor(Messages msg) {

        String title = msg.getTitle();
        if (!VVPollApp.getInstance().getLanguage().equals("ENG")) {
            if (msg.NativeTitle.length() != 0) {
                title = msg.NativeTitle;
            }
        }
        setToolbarTitle(title);
    }

    /**
     * Removes the Volley cache entry for the path. For types 1, 2 and 4 it also deletes the file
     * stored under the hashed name in the ".cache" data folder. Errors from hashing or deleting
     * are ignored, so the refresh still goes ahead.
     */
    private void clearCachedFile(int msgType, String messagePath) {
        Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
        if (cache.get(messagePath) != null) {
            cache.invalidate(messagePath, true);
        }
        if (msgType == 2 || msgType == 1 || msgType == 4) {
            try {
                String hashedName = AppUtils.hashedFileName(messagePath);
                File msgFile = new File(getCachePath(VVPollApp.getInstance().getApplicationContext(), "cache", hashedName));
                if (msgFile.exists()) {
                    msgFile.delete();
                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * With default language GUJ and content language HIN, the title is built by buildFormattedText
     * with font type 1; otherwise it is set as plain text and then given the native face.
     */
    private void setToolbarTitle(String title) {
        if (ConfigManager.shared().getDefaultLanguage().equalsIgnoreCase("GUJ") && VVPollApp.getMsgLang().equals("HIN")) {
            toolbarTitle.setText(AppUtils.buildFormattedText(context, title, "\\s+", 1));
        } else {
            toolbarTitle.setText(title);
            AppUtils.applyNativeFace(context, toolbarTitle);
        }
    }

    /**
     * Runs for each selected page. On the promotion page it shows the translated "Promotion" title
     * and hides the main menu. For a message page it shows the menu and updates the title. It
     * hides refresh for locally saved messages. An unread message is marked read and saved, with a
     * once-daily "Message Open" event.
     */
    private void openMessage(int position) {
        long currentTime = System.currentTimeMillis();
        long daysBetween = AppUtils.daysBetween(VVPollApp.getInstance().getLastAppShare(), currentTime);

        // Because of this, setLoadAdvt below always receives false.
        this.initialLoad = false;
        if (this.isPromotionPosition(position)) {
            setToolbarTitle(VVPollApp.getInstance().translate("Promotion"));
            hideMainMenu();
        } else {
            showMainMenu();
            currentMessage = (Messages) this.messages.get(position);
            setTitleFor(currentMessage);
            // optionsMenu can still be null on early selections; onPrepareOptionsMenu applies the
            // same refresh rule once the menu exists.
            if (optionsMenu != null) {
                if (((Messages) this.messages.get(position)).getSaveLocal()) {
                    hideMenuItem(R.id.menu_refresh);
                } else {
                    showMenuItem(R.id.menu_refresh);
                }
            }

            if (!((Messages) this.messages.get(position)).IsRead()) {
                AppUtils.trackDailyOnce(context, "Message Open", false);
                ((Messages) this.messages.get(position)).markRead();
                messageStore.updateMessage((Messages) this.messages.get(position));
            }
        }
        this.pagerAdapter.setLoadAdvt(initialLoad);
        // Selecting the page that is already current does not count as a swipe; this timestamp
        // feeds the 15-day help overlay check in onCreate.
        if (currentPosition != position) {
            VVPollApp.getInstance().setMsgSwipeTime(System.currentTimeMillis());
        }
        currentPosition = position;
    }

    /**
     * Finds the item inside the mainmenu submenu; optionsMenu must already be set.
     */
    private void showMenuItem(int itemID) {
        MenuItem item = this.optionsMenu.findItem(R.id.mainmenu);
        SubMenu subMenu = item.getSubMenu();
        item = subMenu.findItem(itemID);
        item.setVisible(true);
    }

    /**
     * Same lookup as showMenuItem, and also requires optionsMenu to be set.
     */
    private void hideMenuItem(int itemID) {
        MenuItem item = this.optionsMenu.findItem(R.id.mainmenu);
        SubMenu subMenu = item.getSubMenu();
        item = subMenu.findItem(itemID);
        item.setVisible(false);
    }

    /**
     * Records the time first, so the 15-day check in onCreate keeps the overlay away for the next
     * 15 days. The dialog cannot be cancelled, so only Ok or a swipe closes it. A swipe also moves
     * the pager one page: right goes back and left goes forward, within 0 and messages.size() - 1.
     */
    private void showHelpOverlay() {
        VVPollApp.getInstance().setMsgSwipeHelpShown(System.currentTimeMillis());
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.overlay_view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        RelativeLayout spLayout = dialog.findViewById(R.id.overlayLayout);
        // The empty listener makes the layout clickable; the taps themselves do nothing.
        spLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });
        spLayout.setOnTouchListener(new SwipeTouchListener(context) {
            @Override
            public void onSwipeRight() {
                dialog.dismiss();
                if (currentPosition > 0) {
                    messagePager.setCurrentItem(currentPosition - 1);
                }
            }

            @Override
            public void onSwipeLeft() {
                dialog.dismiss();
                if (currentPosition < messages.size() - 1) {
                    messagePager.setCurrentItem(currentPosition + 1);
                }
            }

        });
        TextView txtHelp = dialog.findViewById(R.id.lbl_help);
        txtHelp.setText(VVPollApp.getInstance().translate("Swipe your screen to read new messages !"));
        TextView linkOk = dialog.findViewById(R.id.linkOk);
        linkOk.setText(VVPollApp.getInstance().translate("Ok"));
        AppUtils.applyNativeFace(context, spLayout);
        linkOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Uses the toolbar as the action bar. The navigation icon calls onBackPressed, so it follows
     * the same back logic as the hardware button: web history first, then leaving.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.text_view_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Does nothing until the menu has been created.
     */
    private void hideMainMenu() {
        if (this.optionsMenu == null) {
            return;
        }
        MenuItem item = this.optionsMenu.findItem(R.id.mainmenu);
        item.setVisible(false);

    }

    /**
     * Does nothing until the menu has been created.
     */
    private void showMainMenu() {
        if (this.optionsMenu == null) {
            return;
        }
        MenuItem item = this.optionsMenu.findItem(R.id.mainmenu);
        item.setVisible(true);
    }

    /**
     * A failed page refresh reloads at once, whatever other requests are still pending.
     */
    private Response.ErrorListener createRefreshErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                reloadPage();
            }
        };
    }

    /**
     * A failed resource counts the same as a success: the page reloads once no requests tagged
     * with this class remain.
     */
    private Response.ErrorListener createQueueErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (RequestManager.getInstance().getRequestQueue().isQueueEmpty(MessageActivity.class.getSimpleName())) {

                    reloadPage();
                }

            }
        };
    }

    /**
     * Every resource completion checks the queue, so the request that finishes last triggers the
     * reload.
     */
    private Response.Listener<String> createQueueListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                if (RequestManager.getInstance().getRequestQueue().isQueueEmpty(MessageActivity.class.getSimpleName())) {
                    reloadPage();
                }
            }
        };
    }

    /**
     * If refresh targeted a navigated URL, the fragment steps back and reruns its script with its
     * URL; otherwise notifyDataSetChanged redraws the pages. Both branches clear the flag and
     * dismiss the progress dialog.
     */
    private void reloadPage() {
        androidx.viewpager.widget.PagerAdapter adapter = messagePager.getAdapter();
        MessageFragment fragment = (MessageFragment) adapter.instantiateItem(messagePager, messagePager.getCurrentItem());
        if (usesCustomContent && fragment != null && fragment.canGoBack()) {
            fragment.goBack();
            fragment.runScript(fragment.getUrl());
        } else {
            this.pagerAdapter.notifyDataSetChanged();
        }
        usesCustomContent = false;
        hideProgressDialog();
    }

    /**
     * Switches between HIN and GUJ. Other content languages stay unchanged, but the pages are
     * still redrawn, with advert loading turned off, and the titles are refreshed.
     */
    private void toggleLanguage() {
        if (VVPollApp.getMsgLang().equalsIgnoreCase("HIN")) {
            VVPollApp.setMsgLang("GUJ");
        } else if (VVPollApp.getMsgLang().equalsIgnoreCase("GUJ")) {
            VVPollApp.setMsgLang("HIN");
        }

        if (currentMessage != null) {
            setTitleFor(currentMessage);
        }
        ((MessagePagerAdapter) this.messagePager.getAdapter()).setLoadAdvt(false);
        this.messagePager.getAdapter().notifyDataSetChanged();
        updateMenuTitles(this.optionsMenu);
    }

    /**
     * When the RedirectedActivity extra names SplashScreen, back starts the inbox activity instead
     * of the default back action; otherwise it does the default back with transition 2.
     */
    private void handleBack() {
        if (SplashScreen.class.getSimpleName().equals(this.getIntent().getStringExtra("RedirectedActivity"))) {
            AppUtils.startInboxActivity(this.context, 2);
        } else {
            super.onBackPressed();
            AppUtils.overrideTransition(this.context, 2);
        }
    }

    /**
     * A native ad failure leaves the list unchanged, so no promotion page is ever inserted.
     */
    @Override
    public void onAdFailed(int adType, String message) {

    }

    /**
     * Forwards page progress to the visible fragment. Any exception is swallowed, including the
     * ClassCastException raised when the current page is the promotion page.
     */
    @Override
    public void onActionCompleted(String url, long charCount) {
        try {
            androidx.viewpager.widget.PagerAdapter adapter = messagePager.getAdapter();
            MessageFragment fragment = (MessageFragment) adapter.instantiateItem(messagePager, messagePager.getCurrentItem());
            fragment.updateMatrimonyEntry(url, charCount);
        } catch (Exception e) {
            // IGNORE EXCPETION
        }
    }

    /**
     * Queues one resource request with the refresh retry policy; both success and failure go to
     * the listeners that reload once the queue drains.
     */
    public void queueHtmlRequest(String reqTag, String url, boolean shouldCache) {
        ApiStringRequest htmlRequest = new ApiStringRequest(url, createQueueListener(), createQueueErrorListener(), false);
        htmlRequest.setShouldCache(shouldCache);
        htmlRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        htmlRequest.setPriority(Request.Priority.IMMEDIATE);

        RequestManager.getInstance().addToRequestQueue(htmlRequest, String.valueOf(reqTag));
    }

    /**
     * Uses the fragment's share URL in a simple alert when it is not empty. Otherwise it builds
     * "title\n\nurl" for a dialog. The view argument is unused, so the menu passes null. Tracks
     * "Message Shared" once a day.
     */
    public void onClickShare(View view) {
        androidx.viewpager.widget.PagerAdapter adapter = messagePager.getAdapter();
        MessageFragment fragment = (MessageFragment) adapter.instantiateItem(messagePager, messagePager.getCurrentItem());
        if (fragment.getShareUrl().length() != 0) {
            String shareUrl = fragment.getShareUrl();
            AppUtils.showSimpleAlert(this.context, fragment.getPageTitle3(), shareUrl, "Share message", "");
        } else {
            String shareText = fragment.getPageTitle3() + "\n\n" + fragment.getUrl();
            AppUtils.showAlertDialog(this.context, R.id.msgLayout, fragment.getPageTitle3(), shareText, "Share message", "");
        }
        AppUtils.trackDailyOnce(context, "Message Shared", false);
    }

    /**
     * Always false while promotionPosition is -1, because pager indices are never negative.
     */
    public boolean isPromotionPosition(int position) {
        return position == this.promotionPosition;
    }

    /**
     * Only one dialog at a time, and only on the main thread; later calls return while one is
     * held. The broadcast goes to splashReceiver. A finishing activity gets the dialog created but
     * never shown.
     */
    public void showProgressDialog() {
        if (this.progressDialog != null || Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        AppUtils.sendSplashBroadcast(true, "com.miraren.ShowAdmobAction");
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage(AppUtils.getTextAsCharSequence(this.context, "Loading.Please wait..."));
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        if (!((Activity) context).isFinishing()) {
            this.progressDialog.show();
        }
    }

    /**
     * The field is cleared only when the dialog was showing.
     */
    public void hideProgressDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Creates a SMART_BANNER AdView with the stored ad unit id and adds it to the top container
     * when MessagePosition is "Top", otherwise to the bottom one. The container starts GONE;
     * onAdLoaded only makes the AdView visible, and only splashReceiver shows the container.
     */
    protected void loadBannerAd() {
        this.adView = new AdView(this.context);
        this.adView.setAdSize(AdSize.SMART_BANNER);
        this.adView.setAdUnitId(this.bannerAd.AdID);
        this.adLayout = findViewById(this.bannerAd.MessagePosition.equals("Top") ? R.id.ad_top_layout : R.id.ad_bottom_layout);
        this.adLayout.setVisibility(View.GONE);
        this.adLayout.addView(this.adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // Hiding both views means splashReceiver's VISIBLE check fails, so the container
                // stays hidden.
                adLayout.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    /**
     * Back first moves through the web history of the current MessageFragment. It leaves through
     * handleBack only when there is no history, or when the page is not a MessageFragment, as with
     * the promotion page.
     */
    @Override
    public void onBackPressed() {

        androidx.viewpager.widget.PagerAdapter adapter = messagePager.getAdapter();
        Object frag = adapter.instantiateItem(messagePager, messagePager.getCurrentItem());
        if (frag instanceof MessageFragment) {
            adapter = messagePager.getAdapter();
            MessageFragment fragment = (MessageFragment) adapter.instantiateItem(messagePager, messagePager.getCurrentItem());
            if (fragment != null && fragment.canGoBack()) {
                fragment.goBack();
            } else {
                handleBack();
            }

        } else {
            handleBack();
        }
    }

    /**
     * Restored state overrides the message id and type, but the position always comes from the
     * intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        String messageID = null;
        if (savedInstanceState == null) {
            messageID = this.getIntent().getStringExtra("com.miraren.EXTRA_MESSAGE_ID_KEY");
        } else {
            messageID = savedInstanceState.getString("com.miraren.EXTRA_MESSAGE_ID_KEY");
        }
        int msgType = savedInstanceState == null ? this.getIntent().getIntExtra("com.miraren.EXTRA_MESSAGE_TYPE", 0) : savedInstanceState.getInt("com.miraren.EXTRA_MESSAGE_TYPE");
        int msgPosition = this.getIntent().getIntExtra("com.miraren.EXTRA_MESSAGE_POSITION", 0);
        // Must be set before loadMessages, which passes it to the message lookups.
        context = this;
        setupToolbar();
        messageStore = DbManager.getInstance();
        loadMessages(messageID, msgType, msgPosition);

        // Registered here and unregistered in onDestroy.
        this.registerReceiver(this.splashReceiver, new IntentFilter("com.miraren.ShowAdmobAction"));


        this.messagePager = findViewById(R.id.message_pager);
        this.pagerAdapter = new MessagePagerAdapter(getSupportFragmentManager(), context);
        // The first page change after a native ad has loaded inserts the ad page. Going backward
        // from 5 to 4 puts the promotion at 5. Going forward from 5 to 6 opens message 6 and then
        // inserts the promotion at 6, which moves that message to 7. The pager then jumps to the
        // promotion.
        messagePager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (nativeAdLoaded && promotionPosition == -1) {
                    // Insert the loaded native ad as an extra page at the selected position
                    nativeAdLoaded = false;
                    promotionPosition = position;
                    if (position < currentPosition) {
                        promotionPosition = promotionPosition + 1;
                    } else {
                        openMessage(position);
                    }
                    pagerAdapter.setSelectedPosition(promotionPosition);
                    // The list entry is only a placeholder View; the ad view itself was given to
                    // the adapter in onNativeAdLoaded.
                    messages.add(promotionPosition, new View(context));
                    messagePager.setCurrentItem(promotionPosition);
                    pagerAdapter.setItems(messages);
                } else {
                    openMessage(position);
                }
                // On any page change, more than 30 days since the last share prompt opens the
                // share screen; the timer is reset first, so it fires once.
                if (AppUtils.daysBetween(VVPollApp.getInstance().getLastAppShare(), System.currentTimeMillis()) > 30) {
                    VVPollApp.getInstance().setLastAppShare(System.currentTimeMillis());
                    AppUtils.startShareAppActivity(context, 0);
                }
            }
        });


        this.pagerAdapter.setItems(this.messages);
        this.initialLoad = false;
        this.pagerAdapter.setLoadAdvt(false);
        // A native ad is only requested when there is more than one message, since it is inserted
        // on a page change.
        if (this.messages.size() > 1) {
            nativeAdController = new NativeAdManager(context);
            nativeAdController.requestNativeAd();

        }
        this.messagePager.setAdapter(pagerAdapter);

        // A missing or null id leaves idx at 0, the first page.
        this.currentMessage = findMessage(messageID);
        int idx = 0;
        if (this.currentMessage != null) {

            setTitleFor(currentMessage);

            idx = this.messages.indexOf(this.currentMessage);
            if (idx == -1) {
                idx = 0;
            }
        }

        // The empty check prevents the get(0) from failing; the starting page is marked read here
        // directly rather than through openMessage.
        if (!this.messages.isEmpty() && !((Messages) this.messages.get(idx)).IsRead()) {
            AppUtils.trackDailyOnce(context, "Message Open", false);
            ((Messages) this.messages.get(idx)).markRead();
            messageStore.updateMessage((Messages) this.messages.get(idx));
        }
        this.currentPosition = idx;
        this.messagePager.setCurrentItem(idx);


        // The banner loads only if the stored ad exists, its AdID is not empty, showAd is 1 and
        // SDK_INT is above 8. The saved ad-free response must also be missing or allow banners. An
        // empty preference makes Gson return null, which allows it.
        this.bannerAd = messageStore.getAdvtByType("Smart Banner");

        SharedPreferences adPref = this.context.getSharedPreferences("AdPref", Context.MODE_PRIVATE);
        String adFreeResponse = adPref.getString("IsAdFreeResponse", "");
        GetJSONResponseHelper.IsAdFreeResponse isAdFreeResponse = new Gson().fromJson(adFreeResponse, GetJSONResponseHelper.IsAdFreeResponse.class);

        if (bannerAd != null) {
            if (bannerAd.AdID.length() != 0 && bannerAd.showAd == 1) {
                if (Build.VERSION.SDK_INT > 8) {
                    if (isAdFreeResponse == null || isAdFreeResponse.ShowBannerAdvt) {
                        loadBannerAd();
                    }
                }
            }
        }
        VVPollApp.setLastMsgRead(System.currentTimeMillis());

        // The help overlay needs more than 15 days since it was last shown and since the last
        // swipe, and a starting page with neighbours on both sides, for example idx 3 of 10.
        if (AppUtils.daysBetween(VVPollApp.getInstance().getMsgSwipeHelpShown(), System.currentTimeMillis()) > 15
                && AppUtils.daysBetween(VVPollApp.getInstance().getMsgSwipeTime(), System.currentTimeMillis()) > 15
                && idx > 0 && idx < messages.size() - 1) {
            showHelpOverlay();
        }

    }

    /**
     * Stores the menu for the show, hide and title helpers; until this runs, openMessage skips the
     * menu updates.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.message_menu, menu);
        return true;
    }

    /**
     * Errors from unregistering are logged, not thrown. The dialog is dismissed and both ad types
     * are destroyed before super.
     */
    @Override
    protected void onDestroy() {
        try {
            this.unregisterReceiver(this.splashReceiver);
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "MessageActivity onDestroy error:", e);
        }
        hideProgressDialog();
        if (this.adView != null) {
            this.adView.destroy();
        }
        if (nativeAdController != null) {
            nativeAdController.destroyAds();
        }
        super.onDestroy();
    }

    /**
     * Only flags the ad and hands over its view; the insertion waits for the next onPageSelected.
     */
    @Override
    public void onNativeAdLoaded(View nativeAd) {
        nativeAdLoaded = true;

        pagerAdapter.setView(nativeAd);
    }

    /**
     * Every branch falls through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_lang:
                toggleLanguage();
                break;

            case R.id.menu_refresh:
                showProgressDialog();
                // From SDK 11, refresh goes through refreshMessage with the adapter's current
                // item; older versions redraw the pages and clear the fragment's web cache.
                if (Build.VERSION.SDK_INT >= 11) {
                    Messages msg = (Messages) this.pagerAdapter.getItemAt(this.messagePager.getCurrentItem());
                    refreshMessage(msg);
                } else {
                    androidx.viewpager.widget.PagerAdapter adapter = messagePager.getAdapter();
                    MessageFragment fragment = (MessageFragment) adapter.instantiateItem(messagePager, messagePager.getCurrentItem());
                    this.pagerAdapter.notifyDataSetChanged();
                    if (fragment != null) {
                        fragment.clearWebCache();

                    }
                }
                break;

            case R.id.menu_share:
                onClickShare(null);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        if (this.adView != null) {
            this.adView.pause();
        }
        if (nativeAdController != null) {
            nativeAdController.pauseAds();
        }
        super.onPause();
    }

    /**
     * Errors are logged instead of thrown; a null currentMessage, as with an empty list, throws at
     * getSaveLocal and lands here. The language item is shown only when the default language is
     * GUJ.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            updateMenuTitles(menu);

            if (ConfigManager.shared().getDefaultLanguage().equalsIgnoreCase("GUJ")) {
                showMenuItem(R.id.menu_lang);
            } else {
                hideMenuItem(R.id.menu_lang);
            }
            if (currentMessage.getSaveLocal()) {
                hideMenuItem(R.id.menu_refresh);
            } else {
                showMenuItem(R.id.menu_refresh);
            }
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(), "MessageActivity onPrepareOptionsMenu error:", e);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.adView != null) {
            this.adView.resume();
        }
        if (nativeAdController != null) {
            nativeAdController.resumeAds();
        }

    }

    /**
     * Nothing is saved on the promotion page, so a recreated activity falls back to the intent
     * extras. Otherwise it saves the current message's id and type, which onCreate reads back; the
     * pager index equals the list index.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (isPromotionPosition(messagePager.getCurrentItem())) {
            return;
        }
        if (messages.size() > 0) {
            outState.putString("com.miraren.EXTRA_MESSAGE_ID_KEY", ((Messages) this.messages.get(this.messagePager.getCurrentItem())).getMessageId());
            outState.putInt("com.miraren.EXTRA_MESSAGE_TYPE", ((Messages) this.messages.get(this.messagePager.getCurrentItem())).messageType);

        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

}
