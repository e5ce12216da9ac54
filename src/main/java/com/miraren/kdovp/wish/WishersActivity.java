/*
 * Shows the people who made one wish, which arrives as a JSON extra, as a paged list. Family
 * wishers sit on top and a sortable "All" section sits below them. onCreate parses the wish,
 * builds the toolbar, error views, icon and list, then sends one GetWishers request. Its reply
 * fills the family rows and the first batch of all wishers, and fixes the page count. Later pages
 * come from GetAllWishersPage requests, fired when the adapter asks for more or when the header is
 * tapped. Each reply is appended to the shared rows list, which is handed whole to the adapter,
 * and replies are routed by request tag.
 */
package com.miraren.kdovp.wish;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.BitmapUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.kdovp.models.CTWish;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.MultipleRowModel;
import com.miraren.kdovp.models.WishType;
import com.miraren.kdovp.models.Wisher;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own listener for the error-view buttons, for server replies from ServerRequest and
 * for taps on list rows.
 */
public class WishersActivity extends AppCompatActivity
        implements View.OnClickListener, NetworkCallback, WishersAdapter.OnItemClickListener {
    private WishersAdapter adapter;
    private LinearLayoutManager layoutManager;

    private RelativeLayout errorLayout;

    private TextView toolbarTitle;
    private ImageView wishIcon;

    /**
     * Set only from the "wish" extra; requests are started only from onCreate's non-null branch,
     * so every network path can read it without a null check.
     */
    private CTWish wish;

    private Context context;
    private ProgressBar progressBar;
    private TextView loadingText;
    /**
     * Single backing list for the adapter. Row type 1 holds a SortHeader and type 2 holds a
     * Wisher, and the list is passed whole to replaceItems after each change.
     */
    private List<MultipleRowModel> rows = new ArrayList<>();

    private RecyclerView recyclerView;
    /**
     * Last page number requested, or the start point before the first request. It is stepped down
     * for "Desc" and up for "Asc" before each page request.
     */
    private int currentPage = 0;
    /**
     * Page count from the GetWishers reply; isValidPage accepts only 1..totalPages.
     */
    private int totalPages;
    /**
     * Empty until the first GetWishers reply sets "Desc"; after that only "Asc" or "Desc". It is
     * sent as AscDesc and decides which way currentPage moves.
     */
    private String sortOrder = "";
    /**
     * Part of the page request tag; raising it makes replies to older page requests match neither
     * tag in the network listeners.
     */
    private int pageRequestGeneration = 0;

    /**
     * True once an "All" header row is in rows, so page replies add the header at most once.
     */
    private boolean _allRowAdded = false;

    /**
     * Kept after the first reply so a sort change can rebuild the family rows above a fresh header
     * without asking the server again.
     */
    List<Wisher> myFamilyWishers = new ArrayList<>();
    List<Wisher> subjectFamilyWishers= new ArrayList<>();

    /**
     * Content of a type 1 row; onItemClick acts only on headers whose title is "All", and iconRes
     * shows the current sort direction.
     */
    public class SortHeader {
        String title;
        boolean selected;
        int iconRes;

        SortHeader(String t, boolean s, int r) {
            title = t;
            selected = s;
            iconRes = r;
        }
    }

    //region Private Functions

    private void setIconBitmap(Bitmap bitmap) {
        wishIcon.setImageBitmap(bitmap);
    }

    /**
     * Looks up the icon URL for the wish's type. If the Volley cache already holds the bytes under
     * that URL they are decoded at once; otherwise the image is fetched and setIconBitmap is
     * called when it arrives. An empty URL or an unknown type leaves the icon as it is.
     */
    private void loadWishIcon(ImageView iconView) {
        try {
            if (wish!=null) {
                WishType wt = WishType.shared().getWishInfo(wish.getType());
                if (wt != null) {
                    String iconUrl = wt.getIconUrl();
                    if (iconUrl.length() == 0) {
                        return;
                    }

                    Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
                    Cache.Entry entry = cache.get(iconUrl);

                    // No cache entry: fetch with a 20 second timeout and two retries, and cache
                    // the result so a later visit takes the else branch.
                    if (entry == null) {
                        ResizableImageRequest request = new ResizableImageRequest(iconUrl,
                                createImageListener(),
                                0, 0, Bitmap.Config.ARGB_8888, createErrorListener());
                        request.setShouldCache(true);
                        request.setRetryPolicy(new DefaultRetryPolicy
                                (20000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        request.setPriority(com.android.volley.Request.Priority.HIGH);
                        RequestManager.getInstance().addToRequestQueue(request, "Request Wish Icon");
                    } else {
                        // Cached bytes are decoded locally, with no network request.
                        loadIconWithGlide(iconView, entry.data);
                    }
                }
            }
        }
        catch (Exception ex) {
            AppUtils.logError(context, "WishersActivity setWishIcon error :", ex);
        }
    }

    private void loadIconWithGlide(ImageView iconView, byte[] data) {
        try {
            // GlideOffSDK is a comma-separated list of SDK levels. The current level matches only
            // when it equals one whole entry. With "21,23", only levels 21 and 23 match, and a
            // single entry such as "21" matches level 21.
            String noGlideSDKList = context.getSharedPreferences(
                    "SplashPref", Context.MODE_PRIVATE).getString("GlideOffSDK", "");
            if (Arrays.asList(noGlideSDKList.split(",")).contains(String.valueOf(Build.VERSION.SDK_INT))) {
                setImageFromBytes(iconView, data);
            } else {
                // Both listener methods return true, so Glide does not handle the result on the
                // view itself. A loaded bitmap is set through setIconBitmap, and a failure leaves
                // the current image.
                Glide.
                        with(context).
                        load(data).asBitmap().
                        listener(new RequestListener<byte[], Bitmap>() {
                            @Override
                            public boolean onResourceReady(Bitmap resource, byte[] model, Target<Bitmap> target,
                                             boolean isFromMemoryCache, boolean isFirstResource) {
                                setIconBitmap(resource);
                                return true;
                            }

                            @Override
                            public boolean onException(Exception e, byte[] model, Target<Bitmap> target,
                                             boolean isFirstResource) {
                                return true;
                            }
                        }).
                        override(iconView.getLayoutParams().width,
                                iconView.getLayoutParams().height).
                        into(iconView);
            }
        }
        catch (Exception ex) {
            AppUtils.logError(context, "WishersActivity setImageWithGlide data error :", ex);
        }
    }

    /**
     * Rebuilds rows in this order: my-family wishers, subject-family wishers, then the "All"
     * header and the latest batch of all wishers. With 2 and 3 family wishers and 10 in the batch,
     * rows holds 5 + 1 + 10 = 16 entries.
     */
    private void showWishers(GetJSONResponseHelper.GetWishersResponse response) {
        rows.clear();

        myFamilyWishers = response.MyFamilyWishers;
        subjectFamilyWishers = response.SubjectFamilyWishers;
        rows.addAll(buildWisherRows());

        List<Wisher> allWishers = response.AllWishersLatestPage;

        if (allWishers.size() > 0) {
            rows.add(new MultipleRowModel(1,
                    new WishersActivity.SortHeader("All", true, R.drawable.ic_sort_desc)));
            setAllRowAdded(true);
            for (int i = 0; i < allWishers.size(); i++) {
                MultipleRowModel model = new MultipleRowModel(2, allWishers.get(i));
                rows.add(model);
            }
        }

        adapter.replaceItems(rows);

        // An empty batch adds no header, so the next page is requested at once; the header is
        // added by parseAllWishersPageResponse if that page has wishers.
        if (allWishers.size() == 0) {
            loadNextPage();
        }
    }

    private void showTitle(String title) {
        toolbarTitle.setText(title);
        AppUtils.applyNativeFace(context, toolbarTitle);
    }

    /**
     * The requestTag argument receives the cache key from networkReqSuccessListener, so the cache
     * removals below drop the stored copy of this reply.
     */
    private void parseWishersResponse(String requestTag, String result) {
        try {
            // Runs before parsing so the loading views are hidden on both success and failure.
            hideProgress();

            final Gson gson = new Gson();
            GetJSONResponseHelper.GetWishersResponse response =
                    gson.fromJson(result, GetJSONResponseHelper.GetWishersResponse.class);
            if (response.Status == 0) {
                // In case of error/exception do not use old cached data
                RequestManager.getInstance().getRequestQueue().getCache().remove(requestTag);
                // Each Navigation value opens its own dialog; Status 0 with any other value shows
                // nothing.
                if (response.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(context, "Login",
                            response.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 2, false);
                } else if (response.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "Error",
                            response.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 15, false);
                } else if (response.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "Error",
                            response.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if (response.Status == 1) {
                if (response.Navigation.equalsIgnoreCase("KeepSame")) {

                    // The shared wish cache is written only when the server's count differs from
                    // the one passed in.
                    if (!(wish.getCount() == response.Count)) {
                        wish.setCount(response.Count);
                        // keep the cached wish's count up to date
                        CTWish.shared().updateWishCache(wish);
                    }
                    // Both are set to the page count. With NumberOfPages 5 and "Desc", the first
                    // load-more asks for page 4, then 3, down to 1; page 0 fails isValidPage and
                    // stops paging.
                    currentPage = response.NumberOfPages;
                    totalPages = response.NumberOfPages;
                    sortOrder = "Desc";
                    // show the updated count in the toolbar title
                    showTitle(AppUtils.translateDigits(response.Count));
                    showWishers(response);
                }
            }
        }
        catch (Exception ex) {
            // A reply that cannot be parsed, or any exception while showing it, also drops the
            // cached copy, so the next request goes to the network.
            RequestManager.getInstance().getRequestQueue().getCache().remove(requestTag);
            AppUtils.logError(this, "WishersActivity parseGetWishersResponse error :", ex);
        }
    }

    private void setAllRowAdded(boolean allRowAdded) {
        _allRowAdded = allRowAdded;
    }

    /**
     * Two-pass decode: the first pass reads only the image bounds, the second decodes at a sample
     * size fitted to the view's layout size. This keeps large icons from being decoded at full
     * size.
     */
    private void setImageFromBytes(ImageView iconView, byte[] data) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = BitmapUtils.calculateInSampleSize
                    (options, iconView.getLayoutParams().width, iconView.getLayoutParams().height);
            options.inJustDecodeBounds = false;
            setIconBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options));
        }
        catch (Exception ex) {
            AppUtils.logError(context, "WishersActivity setImageFromBytes error :", ex);
        }
    }

    /**
     * Appends one page of all wishers to rows. Earlier pages stay in place, so with "Desc" the
     * list grows from the newest page toward page 1.
     */
    private void parseAllWishersPageResponse(String requestTag, String result) {
        // Called before parsing so the adapter accepts further load-more calls even when the reply
        // is an error or cannot be parsed.
        adapter.resetLoading();
        try {
            final Gson gson = new Gson();
            GetJSONResponseHelper.GetAllWishersPageResponse response =
                    gson.fromJson(result, GetJSONResponseHelper.GetAllWishersPageResponse.class);
            if (response.Status == 0) {
                // In case of error/exception do not use old cached data
                RequestManager.getInstance().getRequestQueue().getCache().remove(requestTag);
                if (response.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(context, "Login",
                            response.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 2, false);
                } else if (response.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(context, "Error",
                            response.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 15, false);
                } else if (response.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(context, "Error",
                            response.Message, context.getResources().getString(R.string.ok),
                            context.getResources().getString(R.string.Cancel), 11, false);
                }
            } else if (response.Status == 1) {
                if (response.Navigation.equalsIgnoreCase("KeepSame")) {
                    List<Wisher> allWishers = response.AllWishersPage;
                    for (int i = 0; i < allWishers.size(); i++) {
                        // The header is added inside the loop, so a page with no wishers never
                        // adds it.
                        if (!isAllRowAdded()) {
                            rows.add(new MultipleRowModel(1,
                                    new WishersActivity.SortHeader("All", true, R.drawable.ic_sort_desc)));
                            setAllRowAdded(true);
                        }
                        MultipleRowModel model = new MultipleRowModel(2, allWishers.get(i));
                        rows.add(model);
                    }
                    adapter.replaceItems(rows);
                }
            }
        }
        catch (Exception ex) {
            RequestManager.getInstance().getRequestQueue().getCache().remove(requestTag);
            AppUtils.logError(context, "WishersActivity parseGetAllWishersPageResponse error :", ex);
        }
    }

    /**
     * Accepts 1..totalPages. With totalPages 3, pages 0 and 4 are rejected, and with totalPages 0
     * every page is.
     */
    private boolean isValidPage(int pageNumber) {
        boolean validPage = true;
        if (pageNumber <= 0 || pageNumber > totalPages) {
            validPage = false;
        }
        return validPage;
    }

    /**
     * Sends nothing when the wish API URL is empty or wishes are disabled. In that case
     * currentPage has already moved, but no reply or error arrives to move it back.
     */
    private void requestWishersPage(int pageNumber) {
        String wishAPIUrl = CTWish.shared().getWishAPIUrl();
        if (!(wishAPIUrl.isEmpty())) {
            if (!CTWish.shared().IsWishEnabled()) return;
        }
        else {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("f", "GetAllWishersPage");
        params.put("WishID", String.valueOf(wish.getID()));
        params.put("PageNumber", String.valueOf(pageNumber));
        params.put("AscDesc", sortOrder);
        params.put("WishCount", String.valueOf(wish.getCount()));
        ServerRequest request = new ServerRequest(context, wishAPIUrl, params);
        request.sendRequest(pageRequestTag(), Request.Priority.HIGH,
                2880L, true);
    }

    /**
     * For wish 42 after one sort change this gives "Request Wishers Page 42 1", which differs from
     * the tag of any request sent before the change.
     */
    private String pageRequestTag() {
        return "Request Wishers Page " + String.valueOf(wish.getID()) + " " + pageRequestGeneration;
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.text_view_toolbar_title);
        wishIcon = findViewById(R.id.ic_wish);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // mutate gives this drawable its own state, so the black tint does not spread to other
        // users of btn_back.
        Drawable drawable = context.getResources().getDrawable(R.drawable.btn_back);
        drawable.mutate().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Placeholder title; onCreate and the GetWishers reply replace it with the wish count.
        showTitle(VVPollApp.getInstance().translate("Wishers"));
    }

    private void setupErrorViews() {
        errorLayout = findViewById(R.id.layoutError);
        errorLayout.setVisibility(View.GONE);
        TextView noInternetText = errorLayout.findViewById(R.id.progressText);
        noInternetText.setText(VVPollApp.getInstance().
                translate(getResources().getString(R.string.check_internet_settings)));
        AppUtils.applyNativeFace(context, noInternetText);
        Button btnTryAgain = findViewById(R.id.btnTryAgain);
        Button btnWifi = findViewById(R.id.btnConnect);
        btnTryAgain.setText(VVPollApp.getInstance().translate("Try Again"));
        AppUtils.applyNativeFace(context, btnTryAgain);
        btnWifi.setText(VVPollApp.getInstance().translate("Connect"));
        AppUtils.applyNativeFace(context, btnWifi);

        btnTryAgain.setOnClickListener(this);
        btnWifi.setOnClickListener(this);
    }

    /**
     * Used only for the network fetch in loadWishIcon; it sets the icon on wishIcon whatever view
     * was passed there.
     */
    private Response.Listener<Bitmap> createImageListener() {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                setIconBitmap(response);
            }
        };
    }

    /**
     * A failed icon fetch is ignored and the icon stays as it was.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    /**
     * Does nothing while offline; the error layout stays visible until a tap finds a connection.
     */
    private void onRetry() {
        if (AppUtils.isNetworkConnected()) {
            errorLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            requestWishers();
        }
    }

    private void openWifiSettings() {
        // Opens the system Wi-Fi settings screen through its intent action.
        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        context.startActivity(intent);
    }
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishers);
        // Kept for the helper calls below; the activity is its own context.
        context = this;

        setupToolbar();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String jsonString = extras.getString("wish");
            if (jsonString != null) {
                final Gson gson = new Gson();
                wish = gson.fromJson(jsonString, CTWish.class);
            }
        }

        // Without a wish only the toolbar is set up. No list, progress views or requests are
        // created, and a toast is shown.
        if (wish != null) {
            showTitle(AppUtils.translateDigits(wish.getCount()));

            progressBar = findViewById(R.id.progressBar);
            AppUtils.tintProgressBar(context, progressBar);
            loadingText = findViewById(R.id.progressText);
            loadingText.setText(VVPollApp.getInstance().translate("Loading.Please wait..."));
            AppUtils.applyNativeFace(context, loadingText);

            setupErrorViews();
            // setupErrorViews and the icon load come before the request, because an error reply
            // shows errorLayout.
            loadWishIcon(wishIcon);

            setupRecyclerView();
            // The list is built first, because the reply calls adapter.replaceItems.
            requestWishers();
        } else {
            Toast.makeText(this, "Invalid Wish Info", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppUtils.overrideTransition(context, 4);
    }

    @Override
    public void onClick(View v) {
        // Only the two error-view buttons are routed here; other ids fall through and do nothing.
        switch (v.getId()) {
            case R.id.btnTryAgain:
                onRetry();
                break;
            case R.id.btnConnect:
                openWifiSettings();
                break;
        }
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets the RecyclerView so it can fire onLoadMore; resetLoading is called
        // after each page reply or page error so it can fire again.
        adapter = new WishersAdapter(context, recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);

        adapter.setLoadMoreListener(new WishersAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });
    }

    /**
     * Moves currentPage and then checks the range. At the ends nothing is requested, so the list
     * simply stops growing.
     */
    private void loadNextPage() {
        int pageNumber = nextPageNumber();
        if (!isValidPage(pageNumber)) {
            return;
        }
        requestWishersPage(pageNumber);
    }

    /**
     * With "Desc" and currentPage 5 this returns 4; with "Asc" and currentPage 0 it returns 1.
     */
    private int nextPageNumber() {
        if (sortOrder.equals("Desc")) {
            currentPage--;
        } else {
            currentPage++;
        }
        return currentPage;
    }

    /**
     * Tag is "Request Wishers" plus the wish ID, with no space, which is the exact string both
     * network listeners compare against.
     */
    private void requestWishers() {
        String wishAPIUrl = CTWish.shared().getWishAPIUrl();
        if (!(wishAPIUrl.isEmpty())) {
            if (!CTWish.shared().IsWishEnabled()) return;
        }
        else {
            return;
        }
        final HashMap<String, String> params = new HashMap<>();
        params.put("f", "GetWishers");
        params.put("WishID", String.valueOf(wish.getID()));
        params.put("WishCount", String.valueOf(wish.getCount()));
        final ServerRequest request = new ServerRequest(context, wishAPIUrl, params);
        request.sendRequest("Request Wishers" + String.valueOf(wish.getID()), com.android.volley.Request.Priority.HIGH,
                2880L, true);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
    }

    private boolean isAllRowAdded() {
        return _allRowAdded;
    }

    /**
     * Returns a new list of type 2 rows, my-family wishers first, then subject-family wishers; it
     * is empty when both lists are empty.
     */
    private List<MultipleRowModel> buildWisherRows() {
        List<MultipleRowModel> rows = new ArrayList<>();

        if (myFamilyWishers.size() > 0) {
            for (int i=0; i < myFamilyWishers.size(); i++) {
                MultipleRowModel model = new MultipleRowModel(2, myFamilyWishers.get(i));
                rows.add(model);
            }
        }

        if (subjectFamilyWishers.size() > 0) {
            for (int i=0; i < subjectFamilyWishers.size(); i++) {
                MultipleRowModel model = new MultipleRowModel(2, subjectFamilyWishers.get(i));
                rows.add(model);
            }
        }

        return rows;
    }

    @Override
    public void onItemClick(MultipleRowModel model, int position) {
        // Only a tap on the "All" header changes anything; taps on wisher rows are ignored here.
        if (model.type == 1){
            SortHeader sortHeader = (SortHeader)model.content;
            if (sortHeader.title.equals("All")) {
                int iconId;
                // Any order other than "Asc" switches to "Asc". currentPage is set one step
                // outside the range, so nextPageNumber lands on the first page of the new order.
                // With totalPages 5, "Desc" starts at 6 and first asks for page 5, while "Asc"
                // starts at 0 and first asks for page 1.
                if (sortOrder.equals("Asc")) {
                    sortOrder = "Desc";
                    iconId = R.drawable.ic_sort_desc;
                    currentPage = totalPages + 1;
                } else {
                    sortOrder = "Asc";
                    iconId = R.drawable.ic_sort_asc;
                    currentPage = 0;
                }
                // The header is added directly here, and _allRowAdded is not changed. Page
                // responses then append wishers under this header.
                // Page responses for the previous order no longer match the page tag.
                pageRequestGeneration++;
                rows.clear();//Remove all rows
                rows.addAll(buildWisherRows());
                rows.add(new MultipleRowModel(1,
                        new SortHeader("All", true, iconId)));
                adapter.replaceItems(rows);
                // Fetches the first page in the new order; its wishers are appended under the
                // header just added.
                loadNextPage();
            }
        }
    }

    @Override
    public void networkReqErrorListener(String requestTag, int status) {
        // Hides the loading views for a failure of either request.
        hideProgress();

        // Only a failure with status 1 on the GetWishers request swaps the list for the error
        // layout; page failures keep the list on screen.
        if (requestTag.equals("Request Wishers" + String.valueOf(wish.getID()))) {
            if (status == 1) {
                errorLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
        else if (requestTag.equals(pageRequestTag())) {
            // Step back so the next load asks for the failed page again.
            if (sortOrder.equals("Desc")) {
                // With "Desc" and a failed page 4, currentPage goes back to 5, so the next
                // load-more asks for 4 again.
                currentPage++;
            } else {
                currentPage--;
            }
            // Lets the adapter fire onLoadMore again after a failed page.
            adapter.resetLoading();
        }
    }

    @Override
    public void networkReqSuccessListener(String cacheKey, String requestTag,
                                          String result) {
        // Replies are matched on requestTag, while cacheKey is passed on for cache removal. A page
        // reply sent before the last sort change no longer matches pageRequestTag() and is
        // dropped.
        if (requestTag.equals("Request Wishers" +  String.valueOf(wish.getID()))) {
            parseWishersResponse(cacheKey, result);
        }
        else if (requestTag.equals(pageRequestTag())) {
            parseAllWishersPageResponse(cacheKey, result);
        }
    }
}
