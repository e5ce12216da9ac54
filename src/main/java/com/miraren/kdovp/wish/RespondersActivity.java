/*
 * Shows the people who responded to one wish, which arrives as JSON in the "wish" intent extra.
 * onCreate decodes the wish and sets the toolbar title and icon, taking the icon from the Volley
 * cache or the network. It then builds the list and sends a GetResponders request. The network
 * callbacks match replies by request name: a success goes to parseResponders, which either opens a
 * dialog or fills the adapter, and a connection error (type 1) swaps the list for an error layout
 * whose Try Again button re-sends the request. setupToolbar must run before loadWishIcon, and
 * setupRecyclerView before fetchResponders, because later steps read the views and adapter that
 * earlier steps assign.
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
import android.provider.Settings;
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
import com.miraren.kdovp.models.CTWish;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.MultipleRowModel;
import com.miraren.kdovp.models.WishType;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.ServerRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RespondersActivity extends AppCompatActivity implements View.OnClickListener, NetworkCallback {
    private ImageView wishIcon;
    private TextView titleView;
    private RecyclerView recyclerView;
    /**
     * Rows build up here across responses and are never cleared; each successful reply appends its
     * responders and then hands the whole list to the adapter.
     */
    private List<MultipleRowModel> responderRows = new ArrayList<>();
    private WishersAdapter adapter;
    LinearLayoutManager layoutManager;
    private TextView progressText;
    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private Context appContext;
    /**
     * Stays null when the extra is absent or not a string; in that case only the toolbar views are
     * set up, and every other view field stays null.
     */
    private CTWish wish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_responders);

        // The activity itself is used as the context, so the dialogs and startActivity calls that
        // receive it get an Activity rather than the application context.
        appContext = this;

        // Must come first, because it assigns titleView and wishIcon, which loadWishIcon uses
        // below.
        setupToolbar();

        Bundle parameters = getIntent().getExtras();
        if (parameters != null) {

            String wishInfo = parameters.getString("wish");
            if (wishInfo != null) {
                wish = new Gson().fromJson(wishInfo, CTWish.class);
            }
        }

        // Without a wish, only a toast is shown: no progress views, list or request are set up.
        if (wish != null) {
            progressBar = findViewById(R.id.progressBar);
            AppUtils.tintProgressBar(appContext, progressBar);

            progressText = findViewById(R.id.progressText);
            progressText.setText(VVPollApp.getInstance().translate("Loading.Please wait..."));
            AppUtils.applyNativeFace(appContext, progressText);
            setupErrorView();

            loadWishIcon(wishIcon);
            // The adapter has to exist before fetchResponders runs, because the reply handler
            // calls adapter.replaceItems.
            setupRecyclerView();
            fetchResponders();
        } else {
            Toast.makeText(this, "Invalid Wish Info", Toast.LENGTH_LONG).show();
        }
    }

    private void showImage(Bitmap wishIconBitmap) {
        wishIcon.setImageBitmap(wishIconBitmap);
    }

    /**
     * Sets the title to the response text of the wish's type when that type is known. For the
     * image, cached bytes for the icon URL are shown at once through loadImageWithGlide; on a
     * cache miss a network request is queued, and its listener calls showImage when the bitmap
     * arrives.
     */
    private void loadWishIcon(ImageView view) {
        try {
            if (wish != null) {
                WishType wishInfo = WishType.shared().getWishInfo(wish.getType());
                if (wishInfo != null) {
                    setToolbarTitle(wishInfo.getResponse());
                }

                Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
                // The Volley cache is keyed by URL, so a hit here skips the network entirely.
                Cache.Entry entry = cache.get("https://cdn.example/Images/Wish/DoubleTick.jpg");
                if (entry == null) {
                    ResizableImageRequest request = new ResizableImageRequest("https://cdn.example/Images/Wish/DoubleTick.jpg",
                            createImageListener(),
                            0, 0, Bitmap.Config.ARGB_8888,
                            createErrorListener());
                    request.setShouldCache(true);

                    // With a 20000 ms timeout, 2 retries and a backoff multiplier of 1.0, Volley
                    // doubles the timeout on each retry: about 20 s, then 40 s, then 80 s, across
                    // at most three attempts.
                    int socketTimeout = 20000;
                    DefaultRetryPolicy policy = new DefaultRetryPolicy(
                            socketTimeout,
                            2,
                            1.0F);
                    request.setRetryPolicy(policy);
                    request.setPriority(com.android.volley.Request.Priority.HIGH);
                    RequestManager.getInstance().addToRequestQueue(request, "Request Wish Icon");
                } else {
                    loadImageWithGlide(view, entry.data);
                }
            }
        } catch (Exception ex) {
            // Any failure is only logged; the icon then stays empty.
            AppUtils.logError(appContext, "WishersActivity setWishIcon error :", ex);
        }
    }

    private void loadImageWithGlide(ImageView view, byte[] data) {
        try {
            // GlideOffSDK is a comma-separated list of SDK levels. On a listed level the bytes are
            // decoded by hand instead of through Glide. The level must equal one whole entry: for
            // SDK 23, "23" or "21,23" matches, but "123" does not.
            final String glideOffSDK = appContext.getSharedPreferences("SplashPref", Context.MODE_PRIVATE).getString("GlideOffSDK", "");
            if (Arrays.asList(glideOffSDK.split(",")).contains(String.valueOf(Build.VERSION.SDK_INT))) {
                decodeAndSetImage(view, data);
            } else {
                // Both listener callbacks return true, so Glide does not set the target itself: on
                // success showImage places the bitmap, and on failure nothing is shown.
                Glide.with(appContext).load(data).asBitmap().listener(new RequestListener<byte[], Bitmap>() {
                    @Override
                    public boolean onException(Exception e, byte[] model, Target<Bitmap> target, boolean isFirstResource) {
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, byte[] model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // showImage always writes to the wishIcon field, not to the view argument;
                        // in the only call the two are the same view.
                        showImage(resource);
                        return true;
                    }


                }).override(view.getLayoutParams().width, view.getLayoutParams().height).into(view);
            }
        } catch (Exception ex) {
            AppUtils.logError(appContext, "RespondersActivity setImageWithGlide data error :", ex);

        }
    }

    private void setToolbarTitle(String title) {
        titleView.setText(title);
        AppUtils.applyNativeFace(appContext, titleView);
    }

    //Decode image per the size of the imageview.
    private void decodeAndSetImage(ImageView view, byte[] data) {
        try {
            // Read the image bounds only
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call allocates no pixels and only fills outWidth
            // and outHeight, which the sample-size calculation reads.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // BitmapFactory shrinks each side by inSampleSize; for example, a 1600x1200 image
            // decoded with a value of 4 comes out at 400x300.
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, view.getLayoutParams().width, view.getLayoutParams().height);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            showImage(bitmap);
        } catch (Exception ex) {
            AppUtils.logError(appContext, "WishersActivity setImageFromBytes error :", ex);
        }
    }

    /**
     * Progress is hidden first, so the spinner goes away whatever the reply holds. Status 0 opens
     * a dialog chosen by Navigation, and Status 1 with KeepSame fills the list. Any other status
     * or navigation does nothing, and a null Navigation or list throws inside the try, so it is
     * only logged.
     */
    private void parseResponders(String responders) {

        try {
            hideProgress();

            GetJSONResponseHelper.GetRespondersResponse getRespondersResponse = new Gson().fromJson(responders, GetJSONResponseHelper.GetRespondersResponse.class);
            if (getRespondersResponse.Status == 0) {
                if (getRespondersResponse.Navigation.equalsIgnoreCase(appContext.getResources().getString(R.string.logoutAndLogin))) {
                    AppUtils.showActionDialog(appContext,
                            "Login",
                            getRespondersResponse.Message,
                            appContext.getResources().getString(R.string.ok),
                            appContext.getResources().getString(R.string.Cancel),
                            2, false);
                } else if (getRespondersResponse.Navigation.equalsIgnoreCase("Inbox")) {
                    AppUtils.showActionDialog(appContext,
                            "Error",
                            getRespondersResponse.Message,
                            appContext.getResources().getString(R.string.ok),
                            appContext.getResources().getString(R.string.Cancel),
                            15, false);
                } else if (getRespondersResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    AppUtils.showActionDialog(appContext,
                            "Error",
                            getRespondersResponse.Message,
                            appContext.getResources().getString(R.string.ok),
                            appContext.getResources().getString(R.string.Cancel),
                            11, false);
                }

            } else if (getRespondersResponse.Status == 1) {
                if (getRespondersResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    for (int i = 0; i < getRespondersResponse.RespondersList.size(); i++) {
                        // Each responder is wrapped with row type 2, the value the adapter is
                        // given for these rows.
                        responderRows.add(new MultipleRowModel(2, getRespondersResponse.RespondersList.get(i)));
                    }
                    // The full accumulated list is passed, not just this reply's rows.
                    adapter.replaceItems(responderRows);
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(appContext, "RespondersActivity parseGetRespondersResponse error :", ex);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.text_view_toolbar_title);
        wishIcon = findViewById(R.id.ic_wish);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // mutate gives this drawable its own state, so the black tint does not change other users
        // of the same resource.
        Drawable drawable = appContext.getResources().getDrawable(R.drawable.btn_back);
        drawable.mutate().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setupErrorView() {
        errorLayout = findViewById(R.id.layoutError);
        // Hidden at start and made visible only by networkReqErrorListener on a connection error.
        errorLayout.setVisibility(View.GONE);

        // The error layout's own R.id.progressText, so the loading text keeps its words.
        TextView networkProgressText = errorLayout.findViewById(R.id.progressText);
        networkProgressText.setText(VVPollApp.getInstance().translate(getResources().getString(R.string.check_internet_settings)));
        AppUtils.applyNativeFace(appContext, networkProgressText);

        Button btnTryAgain = findViewById(R.id.btnTryAgain);
        Button btnConnect = findViewById(R.id.btnConnect);

        btnTryAgain.setText(VVPollApp.getInstance().translate("Try Again"));
        AppUtils.applyNativeFace(appContext, btnTryAgain);

        btnConnect.setText(VVPollApp.getInstance().translate("Connect"));
        AppUtils.applyNativeFace(appContext, btnConnect);


        // Both buttons go through this activity's onClick, which switches on the view id.
        btnTryAgain.setOnClickListener(this);
        btnConnect.setOnClickListener(this);
    }

    private Response.Listener<Bitmap> createImageListener() {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                showImage(response);
            }
        };
    }

    // Error handling.
    private Response.ErrorListener createErrorListener() {
        // The body is empty, so a failed icon download leaves the icon blank and is not logged.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    /**
     * Nothing happens when there is still no connection, and the error layout stays up. When
     * connected, the list is shown again and the request is re-sent; the progress views stay
     * hidden because hideProgress already ran.
     */
    private void retryConnection() {

        boolean isConnected = AppUtils.isNetworkConnected();

        if (isConnected) {
            errorLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            fetchResponders();
        }
    }

    private void openWifiSettings() {
        Intent intent;
        intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        appContext.startActivity(intent);
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        adapter = new WishersAdapter(appContext);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }
        });
    }

    /**
     * The request is only sent when an API URL is set and wishes are enabled; otherwise no reply
     * ever comes, and the loading text stays on screen. The request name ends with the wish ID,
     * for example "Request Wish Responders42" for ID 42, and both network callbacks compare
     * against that exact string.
     */
    private void fetchResponders() {
        String url = CTWish.shared().getWishAPIUrl();
        if (!url.isEmpty() && CTWish.shared().IsWishEnabled()) {
            Map<String, String> params = new HashMap<>();
            params.put("f", "GetResponders");
            // WishID and MyWishTimeUtc identify the wish on the server alongside the
            // f=GetResponders function name.
            params.put("WishID", String.valueOf(wish.getID()));
            params.put("MyWishTimeUtc", wish.getWhenWished());
            ServerRequest request = new ServerRequest(appContext, url, params);
            request.sendRequest("Request Wish Responders" + String.valueOf(wish.getID()), com.android.volley.Request.Priority.HIGH, 0L, false);
        }

    }

    /**
     * Needs the views from onCreate's wish branch; it is reached only through callbacks to
     * requests sent in that branch.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }

    public void onClickBack(View view) {
        this.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The transition is applied after super.onBackPressed, which starts the activity
        // finishing.
        AppUtils.overrideTransition(appContext, 4);
    }

    @Override
    public void onClick(View view) {
        // Ids other than the two buttons fall through with no action.
        switch (view.getId()) {
            case R.id.btnConnect:
                openWifiSettings();
                break;
            case R.id.btnTryAgain:
                retryConnection();
                break;
        }
    }

    @Override
    public void networkReqErrorListener(String name, int errorType) {
        // Progress is hidden for any failed request name, even before the name is checked.
        hideProgress();

        // Only a type 1 error on this activity's responders request swaps the list for the error
        // layout; other errors leave the screen empty without a message.
        if (name.equals("Request Wish Responders" + String.valueOf(wish.getID())) && errorType == 1) {
            errorLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void networkReqSuccessListener(String url, String name, String response) {
        // Replies to other requests, such as the icon download, are ignored here.
        if (name.equals("Request Wish Responders" + String.valueOf(wish.getID()))) {
            parseResponders(response);
        }
    }
}
