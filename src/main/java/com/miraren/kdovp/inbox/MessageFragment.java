/*
 * Shows one inbox message in a web view, with a wish bar below it and an offline error panel. The
 * fragment is built from arguments set in newInstance, then onViewCreated binds the views and
 * onActivityCreated resolves the message and starts the wish flow. A saved wish is read on a
 * background task and drawn by showWish, and its live status is then fetched through CTWish, whose
 * callbacks come back to the two wishReq listeners. Icons are fetched or read from the Volley
 * cache and routed to the right image view by a request tag that holds the message id.
 */
package com.miraren.kdovp.inbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.UiHelper;
import com.miraren.vvpoll.BitmapUtils;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.DialogHelper;
import com.miraren.vvpoll.GetWishTask;
import com.miraren.vvpoll.OnDoneListener;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.vvpoll.WishWebInterface;
import com.miraren.kdovp.ads.AdMessageCache;
import com.miraren.kdovp.models.CTWish;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Messages;
import com.miraren.kdovp.models.WishType;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.miraren.kdovp.widget.MessageWebView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Acts as the click handler for the error panel buttons, the listener for wish requests and the
 * web view's page-load listener.
 */
public class MessageFragment extends Fragment implements View.OnClickListener, CTWish.CTWishListener, MessageWebView.OnPageLoadListener {

    /**
     * Set in onViewCreated, so it is null before the view exists; the public helpers check for
     * that.
     */
    MessageWebView webView;
    /**
     * Exposed to the page as the JavaScript object "Android"; wish changes are pushed to the page
     * through it.
     */
    WishWebInterface jsBridge;
    ImageView wishIcon, wisherIcon, responderIcon, wishSeparator;
    TextView wishCount, wishLabel;
    private RelativeLayout errorLayout, wishCountLayout;
    private LinearLayout wishLayout;
    /**
     * Resolved in onActivityCreated from the arguments; it stays null if no source has the id.
     */
    private Messages message;
    private ProgressBar progressBar;

    public MessageFragment() {
    }

    //this method creates a listener that shows a downloaded bitmap in the wish view
    private Response.Listener<Bitmap> createBitmapListener(final Messages message, final String tag) {
        // The message and tag are captured here, so the bitmap is later routed by tag and not by
        // the image view that asked for it.
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                applyBitmap(bitmap, message, tag);
            }
        };
    }

    public static MessageFragment newInstance(Messages message, String tag,
                                              int messageType, boolean loadAdvt) {
        MessageFragment mf = new MessageFragment();
        Bundle args = new Bundle();
        if (message.messageType == 4) {
            String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(message);
            args.putString("com.miraren.EXTRA_MESSAGE", json);
        }

        args.putString("com.miraren.URL_KEY", tag);
        args.putInt("com.miraren.EXTRA_MESSAGE_TYPE", messageType);
        args.putBoolean("com.miraren.loadMessageAdvt", loadAdvt);
        mf.setArguments(args);

        return mf;
    }

    /**
     * Passes the wish id to the page's bridge; it does nothing if onViewCreated has not run yet.
     */
    private void notifyWishChanged(long wishId) {
        if (jsBridge != null) {
            jsBridge.loadWishView(wishId);
        }
    }

    //if required data is already present in wish just show it
    private void loadWishView(final Context context, final long wishId,
                              final boolean fetchInfo) {
        // A wish id of 0 means the message has no wish, and the whole bar stays hidden when wishes
        // are turned off app-wide.
        try {
            if (wishId != 0 && CTWish.shared().IsWishEnabled()) {

                // GetWishTask reads the saved wish off the UI thread and hands the result to
                // onDone.
                GetWishTask savedWishTask = new GetWishTask(wishId, new OnDoneListener() {
                    @Override
                    public void onDone(Object data) {
                        try {
                            CTWish getWishItem;
                            // With no saved wish, a bare wish holding only the id is made so its
                            // status can still be fetched; nothing is drawn for it yet.
                            if (!(data instanceof CTWish)) {
                                getWishItem = new CTWish();
                                getWishItem.setID(wishId);
                            } else {
                                getWishItem = (CTWish) data;
                                showWish(context, getWishItem);
                            }
                            // onActivityCreated passes true, which asks the server for status;
                            // success for that request calls back with false, which redraws from
                            // saved data without asking again, so the two calls cannot loop.
                            if (fetchInfo) {
                                fetchWishStatus(getWishItem);
                            }
                        } catch (Exception e) {
                            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),
                                    "MessageFragment loadWishView onDone error :", e);
                        }
                    }
                });
                savedWishTask.execute();
            }
        } catch (Exception e) {
            AppUtils.logError(context,
                    "message fragment loadWishView error :", e);
        }
    }


    private void showWish(final Context context, final CTWish wish) {
        // A wish type unknown to WishType leaves the whole bar hidden, as bindViews left it.
        final WishType wType = WishType.shared().getWishInfo(wish.getType());
        if (wType != null) {
            wishLayout.setVisibility(View.VISIBLE);
            wishSeparator.setVisibility(View.VISIBLE);

            // The count and wisher photo show only when at least one wish exists and the count is
            // not hidden; for example a count of 3 is shown as "(3)" in native digits.
            if (wish.getCount() > 0 && !wish.isCountHidden()) {
                if (!wish.isWisherHidden()) {
                    // The profile drawable stays in place until the wisher photo arrives or when
                    // it fails.
                    wisherIcon.setImageResource(R.drawable.ic_profile);
                    loadWisherIcon(wish.getLatestWisherPhotoUrl(),
                            message, wisherIcon);
                }

                wishCountLayout.setVisibility(View.VISIBLE);
                wishCount.setText("(" + AppUtils.translateDigits(wish.getCount()) + ")");
                AppUtils.applyNativeFace(context, wishCount);

                wishCountLayout.setClickable(true);
                wishCountLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The wisher list opens only when wishers are visible and the user passes
                        // the login and registration checks.
                        if (!wish.isWisherHidden()) {
                            if (checkLoggedIn("Get Wishers")) {
                                AppUtils.startWishersActivity(context, wish);
                            }
                        }
                    }
                });
            } else {
                wishCountLayout.setVisibility(View.INVISIBLE);
            }

            wishIcon.setVisibility(View.VISIBLE);
            // Unknown and NotWished draw the type's icon and prompt; WishedAndGotResponse draws
            // the responder photo and a double check; Closed hides the icon and label; any other
            // status draws a grey check with no label.
            if (wish.getStatus() == CTWish.WishStatusEnum.Unknown.getValue()
                    || wish.getStatus() == CTWish.WishStatusEnum.NotWished.getValue()) {
                loadWishIcon(wType.getIconUrl(),
                        message, wishIcon);
                wishLabel.setText(wType.getPrompt());
                wishLabel.setVisibility(View.VISIBLE);
                AppUtils.applyNativeFace(context, wishLabel);
            } else if (wish.getStatus() == CTWish.WishStatusEnum.WishedAndGotResponse.getValue()) {

                loadResponderIcon(wish.getLatestResponderPhotoUrl(),
                        message, responderIcon);

                wishIcon.setImageResource(R.drawable.ic_check_all);
                wishLabel.setText(wType.getResponse());
                wishLabel.setVisibility(View.VISIBLE);
                AppUtils.applyNativeFace(context, wishLabel);
            } else if (wish.getStatus() == CTWish.WishStatusEnum.Closed.getValue()) {
                wishLabel.setVisibility(View.GONE);
                wishIcon.setVisibility(View.GONE);
            } else {
                wishIcon.setImageResource(R.drawable.ic_check_grey);
                wishLabel.setVisibility(View.GONE);
            }

            wishLabel.setClickable(true);
            // The listener reads the status when tapped, not when bound, so after a redraw it acts
            // on the updated wish.
            wishLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (wish.getStatus() == CTWish.WishStatusEnum.Unknown.getValue()
                            || wish.getStatus() == CTWish.WishStatusEnum.NotWished.getValue()) {
                        giveWish(context, wish);
                    } else if (wish.getStatus() == CTWish.WishStatusEnum.WishedAndGotResponse.getValue()) {
                        AppUtils.startRespondersActivity(context, wish);
                    }
                }
            });

            wishIcon.setClickable(true);
            wishIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (wish.getStatus() == CTWish.WishStatusEnum.Unknown.getValue()
                            || wish.getStatus() == CTWish.WishStatusEnum.NotWished.getValue()) {
                        giveWish(context, wish);
                    } else if (wish.getStatus() == CTWish.WishStatusEnum.WishedAndGotResponse.getValue()) {
                        AppUtils.startRespondersActivity(context, wish);
                    }
                }
            });
        }
    }

    //Show wish Icon
    private void setWishIcon(Bitmap bitmap) {
        wishIcon.setImageBitmap(bitmap);
    }

    //Show loaded icon in the wish view matching the request tag
    private void applyBitmap(Bitmap bitmap, Messages msg, String tag) {
        if (bitmap != null) {
            //if request for wish icon
            if (tag.equals("Request Wish Icon " + msg.MessageID)) {
                setWishIcon(bitmap);
            } else {
                //if request for wisher icon
                if (tag.equals("Request Wisher Icon " + msg.MessageID)) {
                    setWisherIcon(bitmap);
                } else {
                    if (tag.equals("Request Responder Icon " + msg.MessageID)) {
                        setResponderIcon(bitmap);
                    }
                }
            }
        }
    }

    /**
     * Hides each part of the wish bar so nothing shows until showWish decides which parts apply.
     */
    private void bindViews(View root) {
        wishLayout = root.findViewById(R.id.wishLayout);
        wishLayout.setVisibility(View.GONE);
        wishIcon = root.findViewById(R.id.ic_wish);
        wisherIcon = root.findViewById(R.id.imgWisher);
        wishCount = root.findViewById(R.id.wish_cnt);
        wishLabel = root.findViewById(R.id.lblWish);
        wishCountLayout = root.findViewById(R.id.wishCntLayout);
        wishSeparator = root.findViewById(R.id.wishSeparator);
        responderIcon = root.findViewById(R.id.imgResponder);
        responderIcon.setVisibility(View.GONE);
        wishCountLayout.setVisibility(View.GONE);
        wishLabel.setVisibility(View.GONE);
        wishIcon.setVisibility(View.GONE);
        wishSeparator.setVisibility(View.GONE);
    }

    //Fetch wish status
    private void fetchWishStatus(CTWish wish) {
        wish.setWishListener(this);
        wish.getWishStatus();
    }

    //parse give wish response message
    private void parseGiveWishResponse(CTWish wish, String response) {
        try {
            ((MessageActivity) getActivity()).hideProgressDialog();
            Gson gson = new Gson();
            GetJSONResponseHelper.GetWishStatusSingleResponse user = gson.
                    fromJson(response, GetJSONResponseHelper.GetWishStatusSingleResponse.class);
            // Status 0 is a refusal; Navigation tells how to react. A value equal to the
            // logoutAndLogin string opens a login dialog, "KeepSame" shows the server's message,
            // and any other value shows a generic failure toast.
            if (user.Status == 0) {
                if (user.Navigation.equalsIgnoreCase(getActivity().getResources().
                        getString(R.string.logoutAndLogin))) {
                    String positiveText = getActivity().getResources().
                            getString(R.string.ok);
                    String negativeText = getActivity().getResources().
                            getString(R.string.Cancel);
                    AppUtils.showActionDialog(getActivity(), "Login", user.Message,
                            positiveText, negativeText, 2, false);
                } else {
                    Toast t;
                    if (user.Navigation.equalsIgnoreCase("KeepSame")) {
                        t = Toast.makeText(getActivity(), user.Message,
                                Toast.LENGTH_SHORT);
                    } else {
                        t = Toast.makeText(getActivity(), "Unable to give "
                                + wish.getType(), Toast.LENGTH_SHORT);
                    }
                    t.show();
                }
            } else if (user.Status == 1) {
                if (user.Navigation.equalsIgnoreCase("KeepSame")) {
                    GetJSONResponseHelper.WishStatusResponseItem apiWish = user.WishStatusItem;
                    wish.setID(apiWish.WishID);
                    wish.setWhenWished(apiWish.MyWishTimeUtc);
                    wish.setStatus(apiWish.WishStatus);
                    wish.setCount(apiWish.Count);
                    wish.setCountHidden(apiWish.IsCountHidden);
                    wish.setWisherHidden(apiWish.IsWisherHidden);
                    wish.setType(apiWish.Type);
                    wish.setLatestWisherPhotoUrl(apiWish.LatestWisherPhotoUrl);
                    wish.setLatestResponderPhotoUrl(apiWish.LatestResponderPhotoUrl);
                    loadWishView(getActivity(), wish.getID(), false);
                }
            }

            // The server can switch wishes off for the whole app; after this, loadWishView skips
            // every message.
            if (!user.IsWishEnabled) {
                CTWish.shared().setWishDisabled();
            }
        } catch (Exception e) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),
                    "messageFragment parseGiveWishResponse error :", e);
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Unable to give " + wish.getType(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Load image bytes into the view using Glide
    private void loadImageWithGlide(final Messages details, final ImageView iv,
                                    final byte[] bytes, final String tag) {
        try {
            // Glide needs a live activity, so loading stops once the activity is gone.
            if (UiHelper.isActivityDestroyed(getActivity())) {
                return;
            }
            SharedPreferences appPref = getActivity()
                    .getSharedPreferences("SplashPref", Context.MODE_PRIVATE);
            String name = "GlideOffSDK";
            String disabledSDKs = appPref.getString(name, "");
            //Glide is skipped on SDK versions listed as disabled
            if (java.util.Arrays.asList(disabledSDKs.split(",")).contains(String.valueOf(android.os.Build
                    .VERSION.SDK_INT))) {

                setImageFromBytes(details, iv, bytes, tag);
            } else {
                RequestListener<byte[], Bitmap> rListener = new RequestListener<byte[], Bitmap>() {
                    @Override
                    public boolean onException(Exception e, byte[] model, Target<Bitmap>
                            target, boolean isFirstResource) {
                        // Returning true tells Glide the event is handled, so Glide does not set
                        // the bitmap on the view itself; a failure leaves the placeholder.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, byte[] model, Target<Bitmap> target,
                                     boolean isFromMemoryCache, boolean isFirstResource) {
                        // The bitmap is routed by tag through applyBitmap, the same path used by
                        // network downloads.
                        applyBitmap(resource, details, tag);
                        return true;
                    }
                };

                Glide.with(getActivity())
                        .load(bytes)
                        .asBitmap()
                        .listener(rListener)
                        .placeholder(R.drawable.ic_launcher_125)
                        .override(iv.getLayoutParams().width, iv.getLayoutParams().height)
                        .into(iv);
            }
        } catch (Exception e) {
            AppUtils.logError(getActivity(),
                    "message fragment setImageWithGlide data error :", e);
        }
    }

    //load image from cache or server request
    private void loadImage(String url, ImageView iv, String requestTag) {
        // An empty URL loads nothing, so the view keeps its default image.
        if (url.length() != 0) {
            Cache cache = RequestManager.getInstance().getRequestQueue()
                    .getCache();
            // Volley's cache is keyed by URL; on a hit the stored bytes are decoded locally and no
            // request is sent.
            Cache.Entry entry = cache.get(url);
            if (entry == null) {

                // Retrieves an image specified by the URL, displays it in the UI.
                ResizableImageRequest request = new ResizableImageRequest(url,
                        createBitmapListener(message, requestTag),
                        0, 0, Bitmap.Config.ARGB_8888, createErrorListener());
                request.setShouldCache(true);
                // Each attempt waits up to 20 seconds, with up to 2 retries.
                request.setRetryPolicy(new DefaultRetryPolicy(20000,
                        2, 1f));
                request.setPriority(Request.Priority.HIGH);
                // The tag names the request in the queue and, through the listener, picks the
                // target view when the bitmap arrives.
                RequestManager.getInstance().addToRequestQueue(request, requestTag);
            } else {
                //set image
                loadImageWithGlide(message, iv, entry.data, requestTag);
            }
        }
    }

    //load wish Icon from url
    private void loadWishIcon(String url, Messages details, ImageView iv) {
        loadImage(url, iv, "Request Wish Icon " + details.MessageID);
    }

    private void giveWish(final Context context, CTWish wish) {
        // The progress dialog opens only after the login and registration checks pass; the reply
        // or error callback closes it.
        if (checkLoggedIn("Give Wish")) {
            ((MessageActivity) getActivity()).showProgressDialog();
            wish.setWishListener(this);
            wish.giveWish();
        }
    }

    private void setWisherIcon(Bitmap bitmap) {
        wisherIcon.setImageBitmap(bitmap);
    }

    /**
     * Buttons and text are translated and set in the native font; both buttons route to onClick.
     */
    private void bindErrorViews(View root) {
        errorLayout = root.findViewById(R.id.layoutError);
        errorLayout.setVisibility(View.GONE);
        TextView noInternet = root.findViewById(R.id.progressText);
        noInternet.setText(VVPollApp.getInstance().translate
                (getResources().getString(R.string.check_internet_settings)));
        AppUtils.applyNativeFace(getActivity(), noInternet);

        Button tryAgain = root.findViewById(R.id.btnTryAgain);

        Button settings = root.findViewById(R.id.btnConnect);
        tryAgain.setText(VVPollApp.getInstance().translate("Try Again"));
        AppUtils.applyNativeFace(getActivity(), tryAgain);
        settings.setText(VVPollApp.getInstance().translate("Connect"));
        AppUtils.applyNativeFace(getActivity(), settings);

        tryAgain.setOnClickListener(this);
        settings.setOnClickListener(this);
    }

    private void setImageFromBytes(Messages details, ImageView iv, byte[] bytes, String tag) {
        try {
            // The first decode, with inJustDecodeBounds set, only fills in the image size without
            // allocating pixels; that size and the view's layout size give the sample factor for
            // the real decode.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
                    options);
            // Calculate inSampleSize
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options,
                    iv.getLayoutParams().width, iv.getLayoutParams().height);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
                    options);
            applyBitmap(source, details, tag);
        } catch (Exception e) {
            AppUtils.logError(getActivity(),
                    "message fragment setImageFromBytes error :", e);
        }
    }

    //load wisher Icon from url
    private void loadWisherIcon(String url, Messages details, ImageView iv) {
        loadImage(url, iv, "Request Wisher Icon " + details.MessageID);
    }

    /**
     * Returns true only for a logged-in user whose registration is approved. A logged-out user
     * sees a login prompt for the two known actions, and any other action goes straight to the
     * login screen. A logged-in user who is not approved is sent to new registration when no
     * request id exists, or to the pending request screen otherwise.
     */
    private boolean checkLoggedIn(String action) {
        boolean result = true;
        if (!VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            result = false;
            DialogHelper.DialogCallback callback = new DialogHelper.DialogCallback() {
                @Override
                public void onDismiss() {
                }

                @Override
                public void onPrimaryAction() {
                    AppUtils.startLoginActivity(getActivity(),
                            1, null);
                }

                @Override
                public void onSecondaryAction() {
                }
            };

            DialogHelper dialog = new DialogHelper(getActivity());
            dialog.setListener(callback);

            String title;
            String content;
            if ("Give Wish".equals(action)) {
                title = "Wish";
                content = "Please Login to Give Wish";
            } else if ("Get Wishers".equals(action)) {
                title = "Wisher List";
                content = "Please Login to see Wishers";
            } else {
                AppUtils.startLoginActivity(getActivity(),
                        1, null);
                return false;
            }

            dialog.showErrorDialog(title, content, "Login", "Cancel", true);
        } else {
            String regRequest = VVPollApp.getRegReqStatus();
            if (!regRequest.equalsIgnoreCase(ServerUrls.approvedStatus)) {
                if (VVPollApp.getRegReqId() == 0) {
                    AppUtils.startNewRegActivity(getActivity(), 1);
                } else {
                    AppUtils.startRegRequestActivity
                            (getActivity(), 1);
                }
                result = false;
            }
        }
        return result;
    }

    private void setResponderIcon(Bitmap bitmap) {
        // The responder view starts hidden in bindViews and appears only once its photo is ready.
        responderIcon.setVisibility(View.VISIBLE);
        responderIcon.setImageBitmap(bitmap);
    }

    //load responder Icon from url
    private void loadResponderIcon(String url, Messages details, ImageView iv) {
        loadImage(url, iv, "Request Responder Icon " + details.MessageID);
    }

    private void reloadPage() {
        if (AppUtils.isNetworkConnected()) {
            webView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            // Reloads the current page only when a network is available; otherwise the error view
            // stays up. When the first load failed nothing was loaded yet, so the message is
            // shown again.
            if (webView.getUrl() == null && message != null) {
                webView.showMessage(message);
            } else {
                webView.loadUrl(webView.getUrl());
            }
        }
    }

    private void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        getActivity().startActivity(intent);
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    //clear web cache
    public void clearWebCache() {
        if (webView != null) {
            // Passing true also clears cached files on disk, not just memory.
            webView.clearCache(true);
        }
    }

    public void runScript(String script) {
        if (webView != null) {
            webView.loadCachedUrl(script);
        }
    }

    //Change matrimony entry for message fragment
    public void updateMatrimonyEntry(String action, long id) {
        // A wish change is sent to the page's bridge; any other action calls a page script, where
        // "Add" calls AddMatrimony and every other action calls RemoveMatrimony, with the id
        // quoted, as in AddMatrimony("7").
        if (action.equals("Give Wish")) {
            notifyWishChanged(id);
        } else {
            // evaluateJavascript exists from KitKat on; older systems run the script as a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (action.equals("Add")) {
                    webView.evaluateJavascript("AddMatrimony(\"" + String.valueOf(id)
                            + "\")", null);
                } else {
                    webView.evaluateJavascript("RemoveMatrimony(\"" + String.valueOf(id)
                            + "\")", null);
                }
            } else {
                if (action.equals("Add")) {
                    webView.loadUrl("javascript:AddMatrimony(\"" + String.valueOf(id)
                            + "\")");
                } else {
                    webView.loadUrl("javascript:RemoveMatrimony(\"" + String.valueOf(id)
                            + "\")");
                }
            }
        }
    }

    public String getUrl() {
        String result = "";
        if (webView != null) {
            result = webView.getCurrentUrl();
        }

        // Before the page reports a URL, the message's content file is returned.
        if (result.length() == 0) {
            if (message != null) {
                result = message.ContentFile;
            }
        }
        return result;
    }

    public String getShareUrl() {
        String result = "";

        if (message != null) {
            result = message.ShareUrl;
        }
        return result;
    }

    /**
     * Falls back to the message title while the page has no title yet.
     */
    public String getPageTitle3() {
        String result = "";

        if (webView != null) {
            result = webView.getPageTitle();
        }

        if (result.length() == 0) {
            if (message != null) {
                result = message.getTitle();
            }
        }
        return result;
    }

    public void goBack() {
        // Going back also clears the error panel, so a page that failed does not stay covered
        // after navigation.
        webView.goBack();
        webView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    public boolean canGoBack() {
        return (webView != null) && (webView.canGoBack());
    }

    @Override
    public void onPageLoadFinished() {
        progressBar.setVisibility(View.GONE);
        // The activity's dialog is closed only while the fragment is attached.
        if (getActivity() != null) {
            ((MessageActivity) getActivity()).hideProgressDialog();
        }
    }

    @Override
    public void onPageLoadFailed() {
        // The error panel replaces the page until Try Again reloads it or a back navigation
        // succeeds.
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This key holds the message id; the adapter passes the message's id as the tag.
        String url = getArguments().getString("com.miraren.URL_KEY");

        int type = getArguments().getInt("com.miraren.EXTRA_MESSAGE_TYPE");

        // Types 1 and 2 come from the ad message cache, 5 from the splash ad store, 4 from the
        // JSON packed by newInstance, and any other type from the database by MessageID.
        if (type == 1 || type == 2) {
            message = AdMessageCache.getInstance().getMessageById(getActivity(), url);
        } else if (type == 5) {
            message = AppUtils.getSplashAdMessageByID(getActivity(), url);
        } else if (type == 4) {
            //Message from String
            String json = getArguments().getString("com.miraren.EXTRA_MESSAGE");
            message = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, Messages.class);
        } else {
            message = DbManager.getInstance().getMessageByColumn("MessageID", url);
        }

        // The views used here exist because onViewCreated runs before onActivityCreated.
        AppUtils.tintProgressBar(getActivity(), progressBar);
        if (message != null) {
            webView.showMessage(message);
            //load wish if message is loaded
            loadWishView(getActivity(), message.WishID, true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnTryAgain:
                reloadPage();
                break;
            case R.id.btnConnect:
                openWifiSettings();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        webView.hideProgressDialog();

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.browser);
        // The ad flag must be set before any message is shown, which happens later in
        // onActivityCreated.
        webView.setLoadAdvt(getArguments().getBoolean("com.miraren.loadMessageAdvt"));

        jsBridge = new WishWebInterface(view.getContext(), webView);
        webView.addJavascriptInterface(jsBridge, "Android");

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        bindViews(view);
        bindErrorViews(view);
        // The listener is set last, after the progress bar and error panel are bound, because both
        // load callbacks use them.
        webView.setOnPageLoadListener(this);
    }

    @Override
    public void wishReqErrorListener(CTWish wishItem, String requestTag, int errorType) {
        // The dialog is closed for any failed wish request, but a message is shown only when a
        // give-wish request failed.
        if (getActivity() != null) {
            ((MessageActivity) getActivity()).hideProgressDialog();
        }
        //if error in give wish
        if (getActivity() != null
                && requestTag.equals("Request Give Wish " + String.valueOf(wishItem.getID()))) {
            // Error type 1 opens a no-internet dialog with a Connect action; any other error shows
            // a short failure toast.
            if (errorType == 1) {
                AppUtils.showActionDialog(getActivity(), getActivity().getResources().
                                getString(R.string.no_internet),
                        getActivity().getResources().
                                getString(R.string.check_internet),
                        getActivity().getResources().
                                getString(R.string.ok),
                        "Connect", 11,
                        false);
            } else {
                Toast.makeText(getActivity(), "Unable to give " +
                        wishItem.getType(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void wishReqSuccessListener(CTWish wishItem, String
            url, String requestTag, String response) {

        //parse wish status response
        if (requestTag.equals("Request Give Wish " + String.valueOf(wishItem.getID()))) {
            parseGiveWishResponse(wishItem, response);
        } else {
            if (requestTag.equals("Request GetWishStatusSingle " + String.valueOf(wishItem.getID()))) {
                loadWishView(getActivity(), wishItem.getID(), false);
            }
        }
    }


}
