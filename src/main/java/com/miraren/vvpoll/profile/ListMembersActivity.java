/*
 * Shows profile search results in one of two modes, chosen by the "FastSearchView" intent extra.
 * Fast-search mode turns the toolbar into a text field that sends a query on every change and
 * lists recently opened profiles from a local JSON file. Member-list mode builds a title from name
 * and gender extras and sends one search request. Requests carry the tags "Request
 * GetFastSearchResult" or "Request Load Members", and the NetworkCallback methods route each reply
 * by tag to a handler that parses it with Gson and fills the shared profiles list and
 * RecyclerView. A row click reads from that same list, saves fast-search picks to history and
 * opens the profile; list mode may also show a banner ad.
 */
package com.miraren.vvpoll.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.DialogHelper;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.HeaderViewCallbacks;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.NetworkErrors;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.kdovp.widget.CommunityItemAnimator;
import com.miraren.kdovp.models.CTAds;
import com.miraren.kdovp.models.CTFileUtils;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListMembersActivity extends AppCompatActivity implements NetworkCallback, SearchResultsAdapter.ItemClickListener {
    /**
     * Holds whichever list the current adapter shows: FastSearchProfile items from history or fast
     * search, or items from the member search. onItemClick indexes into it, so it must be replaced
     * whenever the adapter changes.
     */
    List<?> profiles = null;
    /**
     * Upper bound on stored recent searches, enforced when a pick is appended in
     * updateSearchHistory.
     */
    private final int maxHistorySize = 25;
    LinearLayout adContainer;
    private AdView adView;
    /**
     * Read from the "FastSearchView" extra in onCreate; it picks the screen mode and whether
     * onBackPressed plays the right-slide transition.
     */
    private boolean fastSearchView = false;
    private RelativeLayout searchLayout;
    EditText searchInput;
    private TextView clearSearchButton;
    /**
     * Filled in onCreate from the "Smart Banner" record; loadBannerAd reads AdID and
     * DirectoryPosition from it, so it is only called after a non-null check.
     */
    private CTAds adConfig = null;
    Toolbar toolbar;
    private TextView toolbarTitle;

    RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView progressText;
    Context context;
    Bundle extras;
    /**
     * Name fields come from intent extras in list mode; firstName and middleName may later be
     * swapped for glyph-map values before the request is sent.
     */
    String lastName;
    String firstName;
    String middleName;
    String gender;
    String lastNameTitle;

    /**
     * Fills the "Recently Searched" header row with translated labels and wires its Clear button
     * to the confirmation dialog. The caller checks that the holder is a HeaderHolder before
     * calling, so the cast holds.
     */
    private void bindHeader(RecyclerView.ViewHolder holder) {
        final HeaderHolder headerHolder = (HeaderHolder) holder;

        headerHolder.recentLabel.setText(VVPollApp.getInstance().translate("Recently Searched"));
        headerHolder.clearButton.setText(VVPollApp.getInstance().translate("Clear"));
        AppUtils.applyNativeFace(context, headerHolder.recentLabel);
        AppUtils.applyNativeFace(context, headerHolder.clearButton);
        headerHolder.clearButton.setClickable(true);
        headerHolder.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmClearHistory();
            }
        });
    }

    /**
     * Saves a tapped fast-search profile as the newest history entry. It builds the same query URL
     * as loadSearchHistory and confirmClearHistory, so all three resolve to the same file, and
     * CommunityID and Lang in that key give each community and language its own history.
     */
    private void updateSearchHistory(GetJSONResponseHelper.FastSearchProfile fastSearchProfile) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("f", "GetFastSearchResult");
            params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
            params.put("Lang", VVPollApp.getInstance().getLanguage());
            String url = ConfigManager.shared().getV1ApiUrlPath() + "?" + AppUtils.buildQueryString(params);
            String historyFilePath = getSearchHistoryPath(url);
            ArrayList<GetJSONResponseHelper.FastSearchProfile> history = loadSearchHistory();
            boolean isExisting = false;
            int existingIndex = -1;
            // Matching is by ProfileID, so a profile picked again is removed from its old slot and
            // appended at the end rather than stored twice.
            for (int i = 0; i < history.size(); i++) {
                if (history.get(i).ProfileID == fastSearchProfile.ProfileID) {
                    isExisting = true;
                    existingIndex = i;
                    break;
                }
            }
            if (isExisting) history.remove(existingIndex);
            history.add(fastSearchProfile);
            // Example: with 25 stored entries, the append makes 26, so 26 − 25 = 1 and the loop
            // removes index 0, the oldest entry.
            int sizeToDeleteFromHistory = history.size() - maxHistorySize;
            for (int i = 0; i < sizeToDeleteFromHistory; i++) {
                history.remove(i);
            }
            // The whole list is rewritten as JSON each time; any exception is only logged, and the
            // file stays as it was.
            AppUtils.saveStringToFile(context, historyFilePath, new Gson().toJson(history));
        } catch (Exception e) {
            AppUtils.logError(context, "ListMembersActivity updateSearchHistory error:", e);
        }
        return;
    }

    private void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
        AppUtils.applyNativeFace(context, toolbarTitle);
    }

    /**
     * Runs on every non-empty text change, with no delay between keystrokes, and replaces the list
     * with a loading message.
     */
    private void searchFastProfiles(String searchText) {
        if (profiles != null && profiles.size() > 0) {
            recyclerView.setVisibility(View.GONE);
            // Clears the list in place while the adapter that shows it is hidden; this list may be
            // the loaded history.
            profiles.clear();
        }
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(VVPollApp.getInstance().translate("Loading Profiles..."));
        AppUtils.applyNativeFace(context, progressText);
        Map<String, String> params = new HashMap<>();
        params.put("f", "GetFastSearchResult");
        params.put("SearchText", searchText);
        // Pending requests with the same tag are cancelled first, so the latest query is the one
        // expected to answer.
        VVPollApp.getInstance().cancelRequests("Request GetFastSearchResult");
        ServerRequest request = new ServerRequest(context, ConfigManager.shared().getV1ApiUrlPath(), params);
        // The tag is what both network callbacks match on to send the reply to
        // handleFastSearchResponse or showFastSearchError.
        request.sendRequest("Request GetFastSearchResult", Request.Priority.IMMEDIATE, 5L, true);
        return;
    }

    /**
     * Handles a fast-search reply. Status 0 opens a dialog chosen by Navigation, with request
     * codes passed through unchanged. Status 1 with "KeepSame" shows the results. Any other
     * combination leaves the loading text on screen.
     */
    private void handleFastSearchResponse(final String responseString, final String reqCacheKey) {
        try {
            progressBar.setVisibility(View.GONE);
            Gson gson = new Gson();
            GetJSONResponseHelper.GetFastSearchResultResponse response =
                    gson.fromJson(responseString, GetJSONResponseHelper.GetFastSearchResultResponse.class);
            // A parse failure, or a null Navigation field, throws here and falls into the catch
            // below, which shows "Error".
            if (response.Status == 0) {
                if (response.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(context,
                            "Login",
                            response.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 2, false);
                } else if (response.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context,
                            "View Relation",
                            response.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 15, false);
                } else if (response.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context,
                            "View Relation",
                            response.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if (response.Status == 1) {
                if (response.Navigation.equalsIgnoreCase("KeepSame")) {
                    progressText.setVisibility(View.GONE);
                    profiles = response.Profiles;
                    if (profiles != null && profiles.size() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        recyclerView.setPadding(0, 0, 0, 0);
                        // Fast results use the fast_search_item row and zero padding, the same
                        // look as the history list built in onCreate.
                        recyclerView.setAdapter(new SearchResultsAdapter(context, profiles, R.layout.fast_search_item));
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        progressText.setVisibility(View.VISIBLE);
                        progressText.setText(VVPollApp.getInstance().translate("No Result"));
                        AppUtils.applyNativeFace(context, progressText);
                    }
                }
            }
        } catch (Exception e) {
            recyclerView.setVisibility(View.GONE);
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(VVPollApp.getInstance().translate("Error"));
            AppUtils.applyNativeFace(context, progressText);
            // Drops the cached copy of this response so a later identical request is not answered
            // again from the same stored body.
            RequestManager.getInstance().getRequestQueue().getCache().remove(reqCacheKey);
            AppUtils.reportRequestError(context, responseString, "GetRelationPathResponse", e);
        }
        return;
    }

    // Recent searches are kept in a file named after the hashed request URL.
    private String getSearchHistoryPath(String url) {
        String directory = CTFileUtils.getDataDirectory(context,
                context.getResources().getString(R.string.app_name) +
                        File.separator + "files" +
                        File.separator + ".dr_srh");
        return directory + File.separator + AppUtils.hashedFileName(url);
    }

    /**
     * Handles the member-list reply. Progress views are hidden before parsing, so every outcome
     * leaves them off.
     */
    private void handleSearchResponse(final String responseString) {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        try {
            Gson gson = new Gson();
            GetJSONResponseHelper.SearchResponse searchResponse =
                    gson.fromJson(responseString, GetJSONResponseHelper.SearchResponse.class);
            if (searchResponse.Status == 0) {
                if (searchResponse.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "Search Profiles",
                            searchResponse.Message,
                            context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel),
                            15, false);
                } else if (searchResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "Search Profiles",
                            searchResponse.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel),
                            11, false);
                }
            } else if (searchResponse.Status == 1) {
                if (searchResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    profiles = searchResponse.Profiles;
                    // A null list leaves the screen empty with no message; otherwise the list gets
                    // margin padding on all sides and the full member row layout.
                    if (profiles != null) {
                        int padding = getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin);
                        recyclerView.setPadding(padding, padding, padding, padding);
                        recyclerView.setAdapter(new SearchResultsAdapter(context, profiles, R.layout.activity_members_list_item));
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only reported; nothing is shown on screen here.
            AppUtils.reportRequestError(context, responseString, "SearchResponse", e);
        }
        return;
    }

    /**
     * Gets the raw reason from networkReqErrorListener, unlike showLoadError, which receives a
     * mapped type. Reason 1 shows the check-internet text inline; any other value opens a generic
     * error dialog.
     */
    private void showFastSearchError(int reason) {
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        if (reason == 1) {
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(VVPollApp.getInstance().translate(context.getResources().getString(R.string.check_internet)));
            AppUtils.applyNativeFace(context, progressText);
        } else {
            AppUtils.showActionDialog(context, "Error",
                    context.getResources().getString(R.string.err_msg),
                    context.getResources().getString(R.string.ok),
                    context.getResources().getString(R.string.Cancel), 11, false);
        }
    }

    /**
     * Maps an error type to dialog settings. Type 1 gives request code 12 with "Try Again" and
     * "Connect" and a cancelable dialog. Type 18 gives code 19 with ok and cancel labels. Any
     * other type returns after hiding progress, so no dialog appears.
     */
    private void showLoadError(int reason) {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        int requestType = 0;
        String title = "";
        String message = "";
        String okLabel = "";
        String cancelLabel = "";
        boolean cancelable = false;

        switch (reason) {
            case 1:
                requestType = 12;
                title = context.getResources().getString(R.string.no_internet);
                message = context.getResources().getString(R.string.check_internet);
                okLabel = "Try Again";
                cancelLabel = "Connect";
                cancelable = true;
                break;
            case 18:
                requestType = 19;
                title = "Error";
                message = context.getResources().getString(R.string.err_msg);
                okLabel = context.getResources().getString(R.string.ok);
                cancelLabel = context.getResources().getString(R.string.Cancel);
                break;
            default:
                return;
        }

        AppUtils.showActionDialog(context, title, message, okLabel, cancelLabel, requestType, cancelable);
    }

    /**
     * Asks before clearing the recent searches. Only the primary ("Yes") action acts: it builds
     * the same history path, writes an empty list and hides the RecyclerView.
     */
    private void confirmClearHistory() {
        hideKeyboard();
        final DialogHelper errorDialog = new DialogHelper(context);
        errorDialog.setListener(new DialogHelper.DialogCallback() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onPrimaryAction() {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("f", "GetFastSearchResult");
                    params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
                    params.put("Lang", VVPollApp.getInstance().getLanguage());
                    String url = ConfigManager.shared().getV1ApiUrlPath() + "?" + AppUtils.buildQueryString(params);
                    String historyFilePath = getSearchHistoryPath(url);
                    ArrayList<GetJSONResponseHelper.FastSearchProfile> history = loadSearchHistory();
                    history.clear();
                    // Gson writes an empty list as "[]", which loadSearchHistory later parses back
                    // into an empty list.
                    AppUtils.saveStringToFile(context, historyFilePath, new Gson().toJson(history));
                    recyclerView.setVisibility(View.GONE);
                } catch (Exception e) {
                    AppUtils.logError(context, "ListMembersActivity clearSearchHistory error:", e);
                }
            }

            @Override
            public void onSecondaryAction() {
            }
        });

        errorDialog.showErrorDialog("Clear History", "Do you want to clear search history.", "Yes", "No", true);
        return;
    }

    /**
     * The action bar's own title is turned off because the screen uses the custom toolbarTitle
     * view. The navigation icon routes through onBackPressed, so the mode-dependent transition
     * still applies.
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
        return;
    }

    /**
     * Acts on whatever view has focus and does nothing if none does, which is why callers request
     * focus first.
     */
    private void showKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (inputMethodManager != null && currentFocus != null) {
            inputMethodManager.showSoftInput(currentFocus, 0);
        }
        return;
    }

    /**
     * Hides the soft keyboard for the focused view's window and does nothing when nothing is
     * focused.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (inputMethodManager != null && currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        return;
    }

    /**
     * Replaces the toolbar title with the search field. It expects searchLayout to be assigned
     * already, which onCreate does before calling it.
     */
    private void setupSearchField() {
        searchInput = findViewById(R.id.txtSearch);
        clearSearchButton = findViewById(R.id.clearSearch);
        searchLayout.setVisibility(View.VISIBLE);
        toolbarTitle.setVisibility(View.GONE);
        searchInput.setHint(VVPollApp.getInstance().translate("Search Profiles"));
        AppUtils.applyNativeFace(context, searchInput);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text sends a query. Emptying the field only hides the list and
                // does not bring the history back.
                if (editable.length() > 0) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                    String searchText = editable.toString();
                    searchFastProfiles(searchText);
                } else {
                    clearSearchButton.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text triggers afterTextChanged, which hides the list and this
                // button. Focus is then requested so showKeyboard has a target.
                searchInput.setText("");
                searchInput.requestFocus();
                showKeyboard();
            }
        });
        return;
    }

    /**
     * Reads the history file for the current community and language. It returns an empty list when
     * the file is empty or when any step throws, so callers always get a list to work with.
     */
    private ArrayList<GetJSONResponseHelper.FastSearchProfile> loadSearchHistory() {
        ArrayList<GetJSONResponseHelper.FastSearchProfile> history = new ArrayList<>();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("f", "GetFastSearchResult");
            params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
            params.put("Lang", VVPollApp.getInstance().getLanguage());
            String url = ConfigManager.shared().getV1ApiUrlPath() + "?" + AppUtils.buildQueryString(params);
            String historyFilePath = getSearchHistoryPath(url);
            String historyJson = AppUtils.readFileAsString(historyFilePath);
            // Empty file content skips parsing and keeps the empty list.
            if (historyJson.length() > 0) {
                Gson gson = new Gson();
                Type profilesType = new TypeToken<List<GetJSONResponseHelper.FastSearchProfile>>() {
                }.getType();
                history = gson.fromJson(historyJson, profilesType);
            }
        } catch (Exception e) {
            AppUtils.logError(context, "ListMembersActivity getRecentSearchHistory error:", e);
        }
        return history;
    }

    /**
     * Passes the fast-search reply on to its parser.
     */
    public void onFastSearchResult(String intent, String reqCacheKey) {
        handleFastSearchResponse(intent, reqCacheKey);
    }

    /**
     * Shows the loading message and sends the member search. The "Request Load Members" tag is
     * what cancelPendingRequests cancels and what the callbacks route on.
     */
    public void loadMembers(String url, Map<String, String> params) {
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(VVPollApp.getInstance().translate("Loading Profiles..."));
        AppUtils.applyNativeFace(context, progressText);
        ServerRequest serverRequest = new ServerRequest(context, url, params);
        serverRequest.sendRequest("Request Load Members", Request.Priority.IMMEDIATE, 0L, false);
        return;
    }

    /**
     * The element's type decides the ID. SearchProfile comes from the member list, while
     * FastSearchProfile comes from fast search or history, and only the latter is saved to history
     * before the profile opens.
     */
    @Override
    public void onItemClick(int position) {
        long memberID = 0L;
        Object obj = profiles.get(position);
        if (obj instanceof GetJSONResponseHelper.SearchProfile) {
            memberID = ((GetJSONResponseHelper.SearchProfile) obj).ProfileID;
        } else if (obj instanceof GetJSONResponseHelper.FastSearchProfile) {
            GetJSONResponseHelper.FastSearchProfile selectedProfile = (GetJSONResponseHelper.FastSearchProfile) obj;
            updateSearchHistory(selectedProfile);
            memberID = selectedProfile.ProfileID;
        }
        AppUtils.startViewProfileActivity(context, memberID, 1, false);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        return;
    }

    /**
     * The banner goes in the top container when DirectoryPosition equals "Top" exactly, and in the
     * bottom one otherwise. The container stays hidden until onAdLoaded and is hidden again on
     * failure, so no empty slot is shown.
     */
    protected void loadBannerAd() {
        adView = new AdView(context);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(adConfig.AdID);
        adContainer = findViewById(adConfig.DirectoryPosition.equals("Top") ? R.id.ad_top_layout : R.id.ad_bottom_layout);
        adContainer.setVisibility(View.GONE);
        adContainer.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int count) {
                adContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.VISIBLE);
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        return;
    }

    /**
     * Cancels only member-list requests; fast-search requests are cancelled in searchFastProfiles
     * before each new query.
     */
    public void cancelPendingRequests() {
        try {
            VVPollApp.getInstance().cancelRequests("Request Load Members");
        } catch (Exception e) {
            AppUtils.logError(context, "ListMembersActivity cancelPendingRequests error:", e);
        }
        return;
    }

    /**
     * The member-list reason goes through NetworkErrors.getErrorType before showLoadError, which
     * acts only on types 1 and 18.
     */
    @Override
    public void networkReqErrorListener(String reqTag, int reason) {
        if ("Request GetFastSearchResult".equals(reqTag)) {
            showFastSearchError(reason);
        } else if ("Request Load Members".equals(reqTag)) {
            showLoadError(NetworkErrors.getErrorType(reason));
        }
        return;
    }

    /**
     * Replies are routed by tag; the cache key is passed only to the fast-search path, which may
     * evict it.
     */
    @Override
    public void networkReqSuccessListener(String reqCacheKey, String reqTag, String response) {
        if ("Request GetFastSearchResult".equals(reqTag)) {
            onFastSearchResult(response, reqCacheKey);
        } else if ("Request Load Members".equals(reqTag)) {
            handleSearchResponse(response);
        }
        return;
    }

    /**
     * Only member-list mode plays the right-slide exit transition; fast-search mode uses the
     * default one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!fastSearchView)
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        return;
    }

    /**
     * Behaves the same as the toolbar back button.
     */
    public void onClickBack(View v) {
        onBackPressed();
        return;
    }

    /**
     * Sets up the shared views, then branches on the extras. With no extras, only the toolbar and
     * progress views are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_members);
        context = this;
        setupToolbar();
        searchLayout = findViewById(R.id.layoutSearch);
        progressBar = findViewById(R.id.progressBar);
        AppUtils.applyNativeFace(context, progressBar);
        progressText = findViewById(R.id.progressText);
        progressBar.setVisibility(View.GONE);
        extras = getIntent().getExtras();
        if (extras != null) {
            fastSearchView = extras.getBoolean("FastSearchView");
            recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setItemAnimator(new CommunityItemAnimator());
            // Any scroll state change while rows are present hides the keyboard.
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (recyclerView.getChildCount() > 0) hideKeyboard();
                }
            });
            if (fastSearchView) {
                setupSearchField();
                // The "focusable" extra opens the keyboard on the search field at once.
                if (extras.getBoolean("focusable")) {
                    searchInput.requestFocus();
                    showKeyboard();
                }
                String searchText = AppUtils.getBundleString(extras, "SearchText", "");
                if (searchText.length() > 0) {
                    // Clearing and then appending fires afterTextChanged, so a passed search text
                    // starts a query right away and leaves the cursor at the end.
                    searchInput.setText("");
                    searchInput.append(searchText);
                }
                // History is stored oldest first and reversed here so the newest pick shows on
                // top. If a query was started above, its reply later replaces both this list and
                // the adapter.
                profiles = loadSearchHistory();
                if (profiles != null && profiles.size() > 0) {
                    Collections.reverse(profiles);
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.setPadding(0, 0, 0, 0);
                    List<SectionedAdapter.Section> sections = new ArrayList<>();
                    // The history is wrapped in a sectioned adapter with a single header section
                    // built from layout_src_header, which holds the label and the Clear button.
                    SectionedAdapter.Section headerSection = new SectionedAdapter.Section(0, R.layout.layout_src_header);
                    sections.add(headerSection);
                    // Sized array given to toArray so the sections come back as a Section[].
                    SectionedAdapter.Section[] dummy = new SectionedAdapter.Section[sections.size()];
                    final SectionedAdapter sectionedAdapter = new SectionedAdapter(context, new SearchResultsAdapter(context, profiles, R.layout.fast_search_item));
                    sectionedAdapter.setItemFactory(new HeaderViewCallbacks() {
                        @Override
                        public RecyclerView.ViewHolder onCreateViewHolder(View view, int viewType) {
                            if (viewType == R.layout.layout_src_header) {
                                return new HeaderHolder(view);
                            }
                            // Only the header layout is built here. Profile rows come from the
                            // wrapped SearchResultsAdapter.
                            throw new RuntimeException("there is no type that matches the type " +
                                    viewType + " + make sure your using types correctly");
                        }

                        @Override
                        public void onBindViewHolder(RecyclerView.ViewHolder holder, int posn) {
                            if (holder instanceof HeaderHolder) {
                                bindHeader(holder);
                            }
                        }
                    });
                    // Sections are set before the adapter is attached to the RecyclerView.
                    sectionedAdapter.setSections(sections.toArray(dummy));
                    recyclerView.setAdapter(sectionedAdapter);
                }
                return;
            }
            lastName = extras.getString("LastName");
            lastNameTitle = extras.getString("LastNameTitle");
            firstName = extras.getString("FirstName");
            middleName = extras.getString("MiddleName");
            gender = extras.getString("Gender");
            // The title uses the names as received, before any glyph substitution. Example:
            // translated gender G, lastNameTitle "L", first "F", middle "" gives "G > L > F".
            String strTitle = VVPollApp.getInstance().translate(gender) + " > " + lastNameTitle +
                    " > " + firstName + (middleName.length() == 0 ? "" : " > ") + middleName;
            setToolbarTitle(strTitle);
            DbManager dbManager = DbManager.getInstance();
            // Offline, a dialog is shown and no request is sent, but the ad check below still
            // runs.
            if (AppUtils.isNetworkConnected()) {
                Map<String, String> params = new HashMap<>();
                params.put("f", "Search");
                params.put("Gender", gender);
                // Any language other than "ENG" overwrites "f" with "SearchGuj" and replaces first
                // and middle names that have a glyph-map entry; the surname is sent unchanged.
                if (!VVPollApp.getInstance().getLanguage().equals("ENG")) {
                    params.put("f", "SearchGuj");
                    if (VVPollApp.getInstance().getGlyphMap().get(firstName) != null)
                        firstName = (String) VVPollApp.getInstance().getGlyphMap().get(firstName);
                    if (VVPollApp.getInstance().getGlyphMap().get(middleName) != null)
                        middleName = (String) VVPollApp.getInstance().getGlyphMap().get(middleName);
                }
                params.put("FirstName", firstName);
                params.put("MiddleName", middleName);
                params.put("Surname", lastName);
                loadMembers(ConfigManager.shared().getV1ApiUrlPath(), params);
            } else {
                AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet),
                        context.getResources().getString(R.string.check_internet),
                        context.getResources().getString(R.string.ok),
                        context.getResources().getString(R.string.Cancel), 1, false);
            }
            adConfig = dbManager.getAdvtByType("Smart Banner");
            // The saved ad-free reply defaults to an empty string, for which Gson returns null, so
            // by default the banner is allowed.
            SharedPreferences preferences = context.getSharedPreferences("AdPref", Context.MODE_PRIVATE);
            String adFreeJsonResponse = preferences.getString("IsAdFreeResponse", "");
            Gson gson = new Gson();
            GetJSONResponseHelper.IsAdFreeResponse response =
                    gson.fromJson(adFreeJsonResponse, GetJSONResponseHelper.IsAdFreeResponse.class);
            // A banner loads only when a config exists with a non-empty AdID and showAd of 1, and
            // the saved reply is absent or has ShowBannerAdvt set.
            if ((adConfig != null) && (adConfig.AdID.length() != 0) && (adConfig.showAd == 1)
                    && (Build.VERSION.SDK_INT > 8))
                if (response == null || response.ShowBannerAdvt) {
                    loadBannerAd();
                }
        }
        return;
    }

    /**
     * Cancels member-list requests so no reply reaches this screen after it is gone, and releases
     * the ad view.
     */
    @Override
    public void onDestroy() {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        cancelPendingRequests();
        if (adView != null) adView.destroy();
        super.onDestroy();
        return;
    }

    /**
     * The ad pauses before the activity does, and the keyboard is hidden as the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
        hideKeyboard();
        return;
    }

    @Override
    protected void onResume() {
        // The ad resumes only after the activity itself has resumed.
        super.onResume();
        if (adView != null) adView.resume();
        return;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Requests are cancelled on stop only when the screen is finishing, so a load still
        // fills the list when the user returns; onDestroy cancels any that remain.
        if (isFinishing()) cancelPendingRequests();
        return;
    }

    /**
     * Holds the recent-searches header row: lblSearch is the label and txtEdit is the Clear
     * button, both filled by bindHeader.
     */
    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView clearButton;
        public TextView recentLabel;

        public HeaderHolder(View itemView) {
            super(itemView);
            this.recentLabel = itemView.findViewById(R.id.lblSearch);
            this.clearButton = itemView.findViewById(R.id.txtEdit);
        }
    }
}
