/*
 * Turns an in-app link whose query string has a Command parameter into an app action. handleUrl
 * parses the stored url, trims and lowercases the command, records it, and dispatches to one
 * private handler per command; its return value says whether the link was consumed. Most handlers
 * read more query parameters, pass a login and registration check in checkLoggedIn, and then
 * launch a screen through AppUtils. The album, short-list and wish commands go to the network, and
 * their replies come back through the NetworkCallback and CTWish listener overrides or an inline
 * callback. These reply paths share the progressDialog field and report completions to the host
 * activity through callback when that context implements ActivityCallback.
 */
package com.miraren.vvpoll;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.android.volley.Request;
import com.miraren.kdovp.imgpicker.ModifiedMessageActivity;
import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.models.CTWish;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Profiles;
import com.miraren.kdovp.models.ServerRequestCallback;
import com.miraren.kdovp.network.MessageLoader;
import com.miraren.kdovp.network.NetworkCallback;
import com.miraren.kdovp.network.NetworkErrors;
import com.miraren.kdovp.network.ServerRequest;
import com.miraren.vvpoll.profile.ViewProfileActivity;
import com.miraren.kdovp.registration.NewRegActivity;
import com.miraren.kdovp.tree.ViewTreeActivity;
import com.miraren.kdovp.widget.ActivityCallback;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance handles one URL. It keeps the context for dialogs, toasts and activity launches,
 * and registers itself as listener for the album request and for wishes, so those replies arrive
 * at the overrides at the end of the class.
 */
public class UrlCommandHandler implements NetworkCallback, CTWish.CTWishListener {
    /**
     * Set in the constructor and read again by handleUrl, the vote handlers and
     * networkReqSuccessListener. openPrivateUrl can rewrite it, so a caller that loads the link
     * itself should read it back through getUrl after handleUrl returns.
     */
    private String url;
    private Context context;
    /**
     * Stays null when the context does not implement ActivityCallback, which is why every use
     * below is null-checked.
     */
    private ActivityCallback callback;
    /**
     * Holds at most one dialog. showProgress creates it only when this is null, and hideProgress
     * sets it back to null after dismissing it.
     */
    private ProgressDialog progressDialog;
    /**
     * Empty until handleUrl finds a Command parameter, then holds the trimmed, lowercased command
     * name.
     */
    private String command = "";

    public UrlCommandHandler(Context context, String url) {
        this.context = context;
        this.url = url;
        // Casting here, once, lets the response parsers notify the host without repeating the type
        // check.
        bindContext(context);
    }

    /**
     * Sends nothing. It builds the GetBasicProfile request twice, first with Lang set to ENG and
     * then with the default language, and removes the Volley cache entry under each request's URL.
     * This makes the next request for this profile in either language go to the server instead of
     * returning the profile as it was before the short-list change.
     */
    private void refreshBasicProfile(long profileID) {
        // Refresh Basic Profile
        Map<String, String> params = new HashMap<>();
        params.put("f", "GetBasicProfile");
        params.put("ProfileID", String.valueOf(profileID));
        params.put("Lang", "ENG");

        ServerRequest request = new ServerRequest(ConfigManager.shared().getV1ApiUrlPath(), params, this);
        // Removal is keyed by the request URL, so the params must be fully set before the request
        // object is built.
        RequestManager.getInstance().getRequestQueue().getCache().remove(request.getUrl());

        // Overwriting the same map key reuses every other parameter, so the second URL differs
        // from the first only in Lang.
        params.put("Lang", ConfigManager.shared().getDefaultLanguage());
        ServerRequest normalRequest = new ServerRequest(ConfigManager.shared().getV1ApiUrlPath(), params, this);
        RequestManager.getInstance().getRequestQueue().getCache().remove(normalRequest.getUrl());
    }

    private void bindContext(Context context) {
        try {
            // A context that is not an ActivityCallback throws here; swallowing the exception
            // leaves callback null, so the handler still works with no host notification.
            callback = (ActivityCallback) context;
        } catch (ClassCastException ignored) {

        }
    }

    /**
     * The reqType value picks the "Please Login to Give Wish" dialog in checkLoggedIn. Only after
     * that check passes does it register this handler on the wish and send it, so the reply
     * reaches wishReqSuccessListener or wishReqErrorListener.
     */
    private void giveWish(Context context, CTWish wish) {
        Bundle extras = new Bundle();
        extras.putString("reqType", "Give Wish");
        // check logged in
        if (checkLoggedIn(extras)) {
            // The progress shown here is hidden either in parseGiveWishResponse or in
            // wishReqErrorListener.
            showProgress();
            wish.setWishListener(this);
            wish.giveWish();
        }
    }

    /**
     * The List parameter is itself a URL that returns the album's image list. The request is
     * tagged "Request Album URL", and networkReqSuccessListener acts on that tag alone.
     */
    private void openAlbum(Uri data) {
        if (data.getQueryParameter("List") != null) {
            showProgress();
            ServerRequest request;
            // Trimming removes spaces around the list URL before it is requested. Without a List
            // parameter the command silently does nothing.
            request = new ServerRequest(data.getQueryParameter("List").trim(), this);
            request.sendRequest("Request Album URL", Request.Priority.HIGH, 0, true);
        }
    }

    /**
     * Hides progress first, so the dialog also goes away when parsing fails. The wish-disabled
     * flag is applied whatever the status is. A status of 1 with KeepSame copies the server's view
     * of the wish into the same object, and any other combination under status 1 changes nothing.
     * Any exception, including a null Navigation, ends in a log entry and the generic toast.
     */
    private void parseGiveWishResponse(CTWish wish, String response) {

        try {
            hideProgress();
            Gson gson = new Gson();

            // Gson maps JSON keys straight onto the helper's public fields, so IsWishEnabled,
            // Status, Navigation and Message must match the server's field names exactly.
            GetJSONResponseHelper.GetWishStatusSingleResponse wishResponse = gson.fromJson(response, GetJSONResponseHelper.GetWishStatusSingleResponse.class);
            // Turning off the feature globally makes later viewwishers, viewresponders and
            // givewish links stop at their IsWishEnabled check.
            if (!wishResponse.IsWishEnabled) {
                // Disable Wish Feature
                CTWish.shared().setWishDisabled();
            }
            // Navigation decides how a refusal is shown: the logout-and-login resource string
            // opens a Login dialog with action id 2, KeepSame toasts the server's own message, and
            // anything else toasts a generic failure.
            if (wishResponse.Status == 0) {
                // didn't like my wish request response
                if (wishResponse.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {
                    // ask to logout and login
                    AppUtils.showActionDialog(context, "Login"
                            , wishResponse.Message, context.getResources().getString(R.string.ok)
                            , context.getResources().getString(R.string.Cancel), 2, false);
                } else if (wishResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    Toast.makeText(context, wishResponse.Message, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Unable to give " + wish.getType(), Toast
                            .LENGTH_SHORT).show();
                }

            } else if (wishResponse.Status == 1) {

                // Status is 1
                if (wishResponse.Navigation.equalsIgnoreCase("KeepSame")) {

                    // Success. Update the wish item
                    GetJSONResponseHelper.WishStatusResponseItem item = wishResponse.WishStatusItem;
                    // Each field is copied from the reply into the shared wish object, so screens
                    // holding the same object see the new count and status without a reload.
                    wish.setID(item.WishID);
                    wish.setWhenWished(item.MyWishTimeUtc);
                    wish.setStatus(item.WishStatus);
                    wish.setCount(item.Count);
                    wish.setCountHidden(item.IsCountHidden);
                    wish.setWisherHidden(item.IsWisherHidden);
                    wish.setType(item.Type);
                    wish.setLatestWisherPhotoUrl(item.LatestWisherPhotoUrl);
                    wish.setLatestResponderPhotoUrl(item.LatestResponderPhotoUrl);

                    if (callback != null) {
                        // The id passed is the one just copied from the reply, not the id that was
                        // in the link.
                        callback.onActionCompleted("Give Wish", wish.getID());
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logError(context, "inbox parseGiveWishResponse error :", e);
            Toast.makeText(context, "Unable to give " + wish.getType(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike networkReqErrorListener, this takes the raw code from the short-list loader, and 1
     * means no connection. For any other code the action name builds the text: for action "Add"
     * the title is "Add Error" and the message is "Add error.Try again after some time.".
     */
    private void showNetworkError(String action, int errorCode) {
        if (errorCode == 1) {
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet)
                    , context.getResources().getString(R.string.check_internet)
                    , context.getResources().getString(R.string.ok), "Connect"
                    , 11, false);
        } else {
            AppUtils.showActionDialog(context, action + " Error", action + " error" +
                            ".Try again after some time.", context.getResources().getString
                            (R.string.ok), "", 11, false);
        }
    }

    /**
     * Asks for confirmation before touching the short list. Confirming checks connectivity, shows
     * progress and calls addRemoveMatrimonyList with the same action string. The inline callback
     * hides progress and passes the reply to parseShortListResponse or the error code to
     * showNetworkError.
     */
    private void confirmShortList(final String action, final long profileID) {
        DialogHelper dialogHelper = new DialogHelper(context);
        dialogHelper.setListener(new DialogHelper.DialogCallback() {
            @Override
            public void onPrimaryAction() {
                // Checked when the user confirms, not when the dialog opens, so a connection lost
                // in between is still caught.
                if (AppUtils.isNetworkConnected()) {
                    // AddRemove List request
                    MessageLoader loader = new MessageLoader();
                    loader.setCallback(new ServerRequestCallback() {
                        @Override
                        public void ServerRequestSuccessCallback(String response) {
                            hideProgress();
                            parseShortListResponse(action, profileID, response);
                        }

                        @Override
                        public void ServerRequestFailureCallback(int errorCode) {
                            hideProgress();
                            showNetworkError(action, errorCode);
                        }
                    });
                    // Progress is shown before the request starts, so a very fast callback still
                    // finds a dialog to hide.
                    showProgress();
                    loader.addRemoveMatrimonyList(action, profileID);
                } else {
                    // Offline, the request is never sent. The dialog uses action id 12 and offers
                    // Try Again and Connect.
                    AppUtils.showActionDialog(context
                            , context.getResources().getString(R.string.no_internet)
                            , context.getResources().getString(R.string.check_internet)
                            , "Try Again", "Connect", 12, true);
                }
            }

            @Override
            public void onSecondaryAction() {

            }

            @Override
            public void onDismiss() {

            }
        });
        String message2 = "";
        String title2 = "";
        String buttonLabel = "";

        // Only "Add" and "Remove" produce text. Any other action returns before the dialog is
        // shown, so the listener set above never fires.
        if (action.equals("Add")) {
            message2 = "If you like this profile, you can add this " + "to your Personal Matrimony Short List";
            buttonLabel = "Add";
            title2 = "Matrimony Short List";
        } else if (action.equals("Remove")) {
            message2 = "Remove this name from Personal Matrimony Short List";
            buttonLabel = "Remove";
            title2 = "Matrimony Short List";
        } else {
            return;
        }
        dialogHelper.showErrorDialog(title2, message2, buttonLabel, "Cancel", true);
    }

    /**
     * Status 0 shows a dialog chosen by Navigation: KeepSame shows the server message, the logout
     * string asks for login with action id 2, and the rest get the generic error with id 15.
     * Status 1 with KeepSame tells the host which action and profile changed, then clears the
     * cached basic profile.
     */
    private void parseShortListResponse(final String action, final long profileID, String response) {
        try {
            Gson gson = new Gson();
            // Parse the AddRemoveMatrimonyList response
            GetJSONResponseHelper.AddRemoveMatrimonyListResponse matrixResponse = gson.fromJson
                    (response, GetJSONResponseHelper.AddRemoveMatrimonyListResponse.class);
            if (matrixResponse.Status == 0) {
                if (matrixResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                    // Show message only
                    AppUtils.showActionDialog(context, "Error", matrixResponse.Message, context
                            .getResources
                                    ().getString(R.string.ok), context.getResources()
                            .getString(R.string.Cancel), 11, false);

                } else if (matrixResponse.Navigation.equalsIgnoreCase(context.getResources()
                        .getString(R.string.logoutAndLogin))) {
                    // Ask to logout and Login
                    AppUtils.showActionDialog(context
                            , "Login", matrixResponse.Message, context.getResources().getString
                                    (R.string.ok)
                            , context.getResources().getString(R.string.Cancel)
                            , 2, false);
                } else {
                    AppUtils.showActionDialog(context
                            , "Error", context.getResources().getString(R.string.err_msg),
                            context.getResources().getString
                                    (R.string.ok)
                            , context.getResources().getString(R.string.Cancel)
                            , 15, false);
                }
            } else {
                // Statuses other than 0 and 1, and status 1 with any Navigation but KeepSame, fall
                // through with no message at all.
                if (matrixResponse.Status == 1) {
                    if (matrixResponse.Navigation.equalsIgnoreCase("KeepSame")) {
                        // Refresh the list to show new view
                        if (callback != null) {
                            callback.onActionCompleted(action, profileID);
                        }
                        // Refresh Basic Profile
                        refreshBasicProfile(profileID);
                    }
                }
            }
        } catch (Exception e) {
            // A reply that is not a short-list response is parsed again as a generic error. The
            // original exception is logged only when that reply has no GenericErrorMessage, and
            // the user sees the same generic dialog either way.
            try {
                Gson gson = new Gson();
                // Parse the generic error response
                GetJSONResponseHelper.GenericErrorResponse errorResponse = gson.fromJson
                        (response, GetJSONResponseHelper.GenericErrorResponse.class);
                if (errorResponse.GenericErrorMessage == null) {
                    AppUtils.logError(context, "AddRemoveMatrimonyList Error:", e);
                }

                AppUtils.showActionDialog(context
                        , "Error", context.getResources().getString(R.string.err_msg),
                        context.getResources().getString
                                (R.string.ok)
                        , context.getResources().getString(R.string.Cancel)
                        , 15, false);
            } catch (Exception ex) {
                // Reached when even the generic parse fails. It logs the first exception, not this
                // one, because that describes the real mismatch.
                AppUtils.logError(context, "AddRemoveMatrimonyList Error:", e);
                AppUtils.showActionDialog(context
                        , "Error", context.getResources().getString(R.string.err_msg),
                        context.getResources().getString
                                (R.string.ok)
                        , context.getResources().getString(R.string.Cancel)
                        , 15, false);
            }
        }
    }

    /**
     * The album reply is parsed into image URLs, and the title and Img values from the link are
     * passed on to the album screen unchanged.
     */
    private void showAlbum(String response, String title, String imgList) {

        hideProgress();
        ArrayList<String> images = new MessageLoader().parseImageList(response);
        AppUtils.startViewAlbumActivity(context, title, images, imgList);
    }

    /**
     * Returns true only for a logged-in user whose registration status equals
     * ServerUrls.approvedStatus, ignoring case. A logged-out user gets a login prompt and false. A
     * logged-in but unapproved user is sent to new registration when no request id exists (0) or
     * to the pending request otherwise, and also gets false. The branches that show dialogs pass
     * extras on to the login screen.
     */
    private boolean checkLoggedIn(Bundle extras) {
        if (!VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            // Ask the user to Login

            DialogHelper dialogHelper = new DialogHelper(context);
            // The lambda-style listener captures extras, so the same bundle built by the caller
            // reaches the login screen when the user taps Login.
            dialogHelper.setListener(new DialogHelper.DialogCallback() {
                @Override
                public void onPrimaryAction() {
                    AppUtils.startLoginActivity(context, 1, extras);
                }

                @Override
                public void onSecondaryAction() {

                }

                @Override
                public void onDismiss() {

                }
            });

            String title = "";
            String message = "";
            // Order matters: reqType is tested before RedirectedActivity, and PrivateUrl is tested
            // last. For example, openPrivateUrl sets RedirectedActivity to InboxActivity, which
            // matches none of the activity branches, so it reaches the PrivateUrl branch with an
            // empty title.
            if ("Give Wish".equals(extras.getString("reqType"))) {
                title = "Wish";
                message = "Please Login to Give Wish";
            } else if ("Get Wishers".equals(extras.getString("reqType"))) {
                title = "Wisher List";
                message = "Please Login to see Wishers";
            } else if (AllCommunitiesActivity.class.getSimpleName().equals(extras.getString("RedirectedActivity")) && "Age Wise List".equals(extras.getString("title"))) {
                title = "Age Wise List";
                message = "Please Login to see " + "Age Wise List";
            } else if (ViewTreeActivity.class.getSimpleName().equals(extras.getString("RedirectedActivity"))) {
                title = "Family Tree";
                message = "Please Login to see Family Tree";
            } else if (VPActivity.class.getSimpleName().equals(extras.getString("RedirectedActivity"))) {
                title = "Directory";
                message = "Please Login to see Community Directory";
            } else if (ModifiedMessageActivity.class.getSimpleName().equals(extras.getString("RedirectedActivity"))) {
                title = "New Message";
                message = "Please Login to Send New Message";
            }
            else if ("PrivateUrl".equals(extras.getString("reqType"))) {
                title = "";
                message = "Please Login to continue";
            } else {
                // Redirects without a prompt text, such as NewRegActivity from openRegister or
                // ViewProfileActivity from openSelfProfile, open the login screen at once instead
                // of asking first.
                AppUtils.startLoginActivity(context, 1, extras);
                return false;
            }
            dialogHelper.showErrorDialog(title, message, "Login", "Cancel", true);
            return false;
        } else {
            // Check if the registration is approved
            if (!VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) {
                // Start New Registration Activity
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
     * Only the v parameter is used, trimmed, as the video id. Without it nothing opens.
     */
    private void openVideo(Uri data) {
        if (data.getQueryParameter("v") != null) {
            AppUtils.openYoutubeVideo(context, data.getQueryParameter("v").trim());
        }
    }

    private void setCommand(String command) {
        this.command = command;
    }

    /**
     * ProfileID is trimmed before parsing. A value that is not a number throws
     * NumberFormatException, which handleUrl catches, so no dialog appears.
     */
    private void addToShortList(Uri data) {
        if (data.getQueryParameter("ProfileID") != null) {
            confirmShortList("Add", Long.parseLong(data.getQueryParameter("ProfileID").trim()));
        }
    }

    private void removeFromShortList(Uri data) {
        if (data.getQueryParameter("ProfileID") != null) {
            confirmShortList("Remove", Long.parseLong(data.getQueryParameter("ProfileID").trim
                    ()));
        }
    }

    /**
     * The VPActivity redirect picks the "Community Directory" login prompt.
     */
    private void openDirectory() {
        Bundle extras = new Bundle();
        extras.putString("RedirectedActivity", VPActivity.class.getSimpleName());
        if (checkLoggedIn(extras)) {
            AppUtils.startVPActivity(context, 1);
        }
    }

    /**
     * MainCategoryID alone opens that category by its cached name. Adding CategoryID opens the
     * vendors page, and VendorID also moves that vendor to the top first. For example,
     * MainCategoryID=4&CategoryID=1 opens the vendors of subcategory 1 under main category 4
     * without reordering. A link without MainCategoryID falls back to the main screen.
     */
    private void openMarket(Uri data) {
        // &MainCategoryID=4&CategoryID=1&VendorID=2
        if (data.getQueryParameter("MainCategoryID") != null) {
            if (data.getQueryParameter("CategoryID") != null) {
                // The vendor is promoted before the vendors screen starts, so the new order is in
                // place when that screen loads.
                if (data.getQueryParameter("VendorID") != null) {
                    // Set Vendor as Top product
                    AppUtils.setVendorAtTop(context, data.getQueryParameter("VendorID"),
                            data.getQueryParameter("CategoryID"), data.getQueryParameter
                                    ("MainCategoryID"));
                }
                // Go to vendor's page
                AppUtils.startVendorsActivity(context, 1, data
                        .getQueryParameter("CategoryID"), AppUtils.getBussSubCategoryNameFromID
                        (context, data.getQueryParameter("CategoryID"), data.getQueryParameter
                        ("MainCategoryID")), data.getQueryParameter("MainCategoryID"));
            } else {
                try {
                    // A main category missing from the cache sends the user to the main screen
                    // instead.
                    JSONObject cachedMainObj = AppUtils.getMainCategoryFromID(context,
                            data.getQueryParameter("MainCategoryID"));
                    if (cachedMainObj != null) {
                        AppUtils.startCategoryActivity(context, 1,
                                data.getQueryParameter("MainCategoryID"), cachedMainObj.getString
                                        ("Name"));
                    } else {
                        AppUtils.startMainActivity(context, 1);
                    }
                } catch (JSONException ignore) {
                }

            }
        } else {
            AppUtils.startMainActivity(context, 1);
        }
    }

    /**
     * Builds the signed list URL once for the login bundle under siteUrl and once more for the
     * launch. Both use the same map, so both query strings match. RightNow uses a time-slot key of
     * 1 here, while business and organizations use the configured schedule interval.
     */
    private void openMatrimony() {
        Profiles profile = Profiles.shared().getProfile();

        Map<String, String> params = new HashMap<>();
        params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
        params.put("ClientID", String.valueOf(profile.ClientID));
        params.put("ProfileID", String.valueOf(profile.ProfileID));
        params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
        params.put("LoginToken", VVPollApp.getInstance().getSessionManager().getToken());
        params.put("Lang", VVPollApp.getInstance().getLanguage());
        // ShortList=1 is the only parameter that sets this URL apart from the business and
        // organization ones.
        params.put("ShortList", "1");

        // Open Age Wise List after login check
        Bundle extras = new Bundle();
        extras.putString("RedirectedActivity", AllCommunitiesActivity.class.getSimpleName());
        extras.putString("siteUrl", ServerUrls.matrimonyUrl + "?" + AppUtils.buildQueryString(params));
        extras.putString("title", "Age Wise List");
        if (checkLoggedIn(extras)) {
            AppUtils.startAllCommunitiesActivity(context, ServerUrls.matrimonyUrl + "?" + AppUtils.buildQueryString(params), "Age Wise List", 1);
        }
    }

    /**
     * The Url value is opened inside the app as given, without trimming. Without it nothing
     * happens.
     */
    private void openExternalUrl(Uri data) {
        if (data.getQueryParameter("Url") != null) {
            AppUtils.openLinkInApp(context, data.getQueryParameter("Url"));
        }
    }

    /**
     * Unlike matrimony, no login check guards this; the current profile and session token are
     * added to the URL as they stand.
     */
    private void openBusiness() {
        Profiles profile = Profiles.shared().getProfile();

        Map<String, String> params = new HashMap<>();
        params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
        params.put("ClientID", String.valueOf(profile.ClientID));
        params.put("ProfileID", String.valueOf(profile.ProfileID));
        params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(ConfigManager.shared()
                .getScheduleInterval())));
        params.put("LoginToken", VVPollApp.getInstance().getSessionManager().getToken());
        params.put("Lang", VVPollApp.getInstance().getLanguage());

        String queryString = AppUtils.buildQueryString(params);
        // Open Business
        String businessUrl = ServerUrls.businessUrl + "?" + queryString;
        AppUtils.startAllCommunitiesActivity(context, businessUrl, "Business", 1);
    }

    /**
     * WishID is parsed without trimming, so surrounding spaces make parseLong throw, which
     * handleUrl catches. Nothing opens for id 0, when the wish feature is off, or when the shared
     * store has no wish with that id. Only then is login checked with the "see Wishers" prompt.
     */
    private void viewWishers(Uri data) {
        if (data.getQueryParameter("WishID") != null) {
            long wishID = Long.parseLong(data.getQueryParameter("WishID"));

            if (wishID != 0 && CTWish.shared().IsWishEnabled()) {
                // Check if the wish is present
                CTWish wish = CTWish.shared().getWish(wishID);

                if (wish != null) {
                    Bundle extras = new Bundle();
                    extras.putString("reqType", "Get Wishers");
                    // check logged in
                    if (checkLoggedIn(extras)) {
                        AppUtils.startWishersActivity(context, wish);
                    }
                }
            }
        }
    }

    /**
     * Builds the same parameter set as openBusiness but opens the organizations index, again with
     * no login check.
     */
    private void openOrganizations() {
        Profiles profile = Profiles.shared().getProfile();

        Map<String, String> params = new HashMap<>();
        params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
        params.put("ClientID", String.valueOf(profile.ClientID));
        params.put("ProfileID", String.valueOf(profile.ProfileID));
        params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(ConfigManager.shared()
                .getScheduleInterval())));
        params.put("LoginToken", VVPollApp.getInstance().getSessionManager().getToken());
        params.put("Lang", VVPollApp.getInstance().getLanguage());

        String queryString = AppUtils.buildQueryString(params);
        // Open Org
        String businessUrl = ServerUrls.orgIndexUrl + "?" + queryString;
        AppUtils.startAllCommunitiesActivity(context, businessUrl, "Organizations", 1);
    }

    /**
     * Passes the same wish checks as viewWishers but opens the responders screen without any login
     * check.
     */
    private void viewResponders(Uri data) {
        if (data.getQueryParameter("WishID") != null) {
            long wishID = Long.parseLong(data.getQueryParameter("WishID"));

            if (wishID != 0 && CTWish.shared().IsWishEnabled()) {
                // Check if the wish is present
                CTWish wish = CTWish.shared().getWish(wishID);

                if (wish != null) {
                    AppUtils.startRespondersActivity(context, wish);
                }
            }
        }
    }

    /**
     * The ModifiedMessageActivity redirect picks the "Send New Message" login prompt.
     */
    private void openNewMessage() {
        Bundle extras = new Bundle();
        extras.putString("RedirectedActivity", ModifiedMessageActivity.class.getSimpleName());
        if (checkLoggedIn(extras)) {
            AppUtils.startModifiedMessageActivity(context, 1);
        }
    }

    /**
     * Only a wish already in the shared store can be given from a link; giveWish then handles
     * login and the network call.
     */
    private void giveWishFromUrl(Uri data) {

        if (data.getQueryParameter("WishID") != null) {
            long wishID = Long.parseLong(data.getQueryParameter("WishID"));

            if (wishID != 0 && CTWish.shared().IsWishEnabled()) {
                // Check if the wish is present
                CTWish wish = CTWish.shared().getWish(wishID);

                if (wish != null) {
                    // Give Wish
                    giveWish(context, wish);
                }
            }
        }
    }

    /**
     * Needs no profile or token; only the language is sent to the communities index, and the app
     * name is used as the title.
     */
    private void openAllCommunities() {
        Map<String, String> params = new HashMap<>();
        params.put("Lang", VVPollApp.getInstance().getLanguage());
        String indexUrl = ServerUrls.ctmIndexUrl + "?" + AppUtils.buildQueryString(params);
        // Open All Communities Activity
        AppUtils.startAllCommunitiesActivity(context, indexUrl, context.getResources()
                        .getString(R.string.app_name)
                , 1);
    }

    /**
     * The invite text joins the app name, the community name and the download links.
     * trackDailyOnce records the share event, and its name suggests it is counted at most once a
     * day.
     */
    private void shareApp() {
        String linkedAppName = context.getResources().getString(R.string.app_name) + " App";
        String shareMessage = "Inviting you to connect with\n\n" + VVPollApp.getCommName() + " Family\n\n" +
                "on " + context.getResources().getString(R.string.app_name) + ".\n\n" + "1. Family Tree\n2. News\n" +
                "3. Business Directory\n\n" + "and much more !" + "\n\n" + "Download Android App\n" +
                "https://play.google.com/store/apps/details?id=com.miraren.kdovp" + "\n\n" + "Download iPhone App\n"
                + "https://itunes.apple.com/in/app/kdo-vastipatrak/id823563961";
        AppUtils.showAlertDialog(context, -1, linkedAppName, shareMessage, "Share with friend via", "");
        AppUtils.trackDailyOnce(context, "App Shared", false);
    }

    /**
     * The ViewProfileActivity redirect matches no prompt in checkLoggedIn, so a logged-out user
     * goes straight to login with the profile id and setFlag in extras.
     */
    private void openSelfProfile() {
        Profiles profile = Profiles.shared().getProfile();
        Bundle extras = new Bundle();
        extras.putString("RedirectedActivity", ViewProfileActivity.class.getSimpleName());
        extras.putLong("ProfileID", profile.ProfileID);
        extras.putBoolean("setFlag", false);
        if (checkLoggedIn(extras)) {
            AppUtils.startViewProfileActivity(context, profile.ProfileID, 1, false);
        }
    }

    /**
     * A spouse id of 0 in both the bundle and the launch opens the user's own tree with no spouse
     * chosen.
     */
    private void openSelfTree() {
        Profiles profile = Profiles.shared().getProfile();
        Bundle extras = new Bundle();
        extras.putString("RedirectedActivity", ViewTreeActivity.class.getSimpleName());
        extras.putLong("ProfileID", profile.ProfileID);
        extras.putLong("SpouseProfileID", 0L);
        if (checkLoggedIn(extras)) {
            AppUtils.startViewTreeActivity(context, profile.ProfileID, 0L, 1);
        }
    }

    /**
     * Repeats checkLoggedIn's registration routing, but a logged-in, approved user lands in the
     * inbox, and a logged-out user gets the login screen at once instead of a prompt.
     */
    private void openLogin() {
        if (VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            // Check if the registration is approved
            if (!VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) {
                // Start New Registration Activity
                if (VVPollApp.getRegReqId() == 0) {
                    AppUtils.startNewRegActivity(context, 1);
                } else {
                    AppUtils.startRegRequestActivity(context, 1);
                }
            } else {
                AppUtils.startInboxActivity(context, 1);
            }
        } else {
            Bundle extras = new Bundle();
            extras.putString("RedirectedActivity", InboxActivity.class.getSimpleName());
            AppUtils.startLoginActivity(context, 1, extras);
        }
    }

    private void openRegister() {
        Bundle extras = new Bundle();
        extras.putString("RedirectedActivity", NewRegActivity.class.getSimpleName());
        if (checkLoggedIn(extras)) {
            AppUtils.startNewRegActivity(context, 1);
        }
    }

    /**
     * The sms and vote1 commands hand the whole link and a mode string to the same vote dialog,
     * without a login check.
     */
    private void openSms() {
        AppUtils.showVoteDialog(context, url, "sms");
    }

    private void openVote() {
        AppUtils.showVoteDialog(context, url, "vote1");
    }

    /**
     * Only login is checked, not registration approval, before the member vote dialog opens.
     */
    private void openVoteMember() {
        if (VVPollApp.getInstance().getSessionManager().isLoggedIn()) {
            AppUtils.showVoteDialog(context, url, "votemember1");
        } else {
            Bundle extras = new Bundle();
            extras.putString("RedirectedActivity", InboxActivity.class.getSimpleName());
            AppUtils.startLoginActivity(context, 1, extras);
        }
    }

    /**
     * Returns the value handleUrl passes back. It is true when checkLoggedIn failed and a prompt
     * or registration screen took over, and false when the user may proceed, so the caller loads
     * getUrl itself. For an .aspx URL that passes the AppUtils URL check, the signed parameters
     * are added first. A URL ending "page.aspx?Command=PrivateUrl" already has "?", so the query
     * is joined with "&".
     */
    private boolean openPrivateUrl() {

        Bundle extras = new Bundle();
        extras.putString("RedirectedActivity", InboxActivity.class.getSimpleName());
        extras.putString("reqType", "PrivateUrl");
        if (checkLoggedIn(extras)) {

            if (url.contains(".aspx") && AppUtils.isMirarenUrl(url)) {
                Profiles profile = Profiles.shared().getProfile();
                // append with login token and client id
                Map<String, String> params = new HashMap<>();
                params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
                params.put("ClientID", String.valueOf(profile.ClientID));
                params.put("ProfileID", String.valueOf(profile.ProfileID));
                params.put("RightNow", String.valueOf(AppUtils.getTimeSlotKey(1)));
                params.put("LoginToken", VVPollApp.getInstance().getSessionManager().getToken());
                params.put("Lang", VVPollApp.getInstance().getLanguage());
                String queryString = AppUtils.buildQueryString(params);
                // Reading the URL through getUrl and writing it back through setUrl leaves the
                // rewritten link in the field for the caller.
                setUrl(getUrl() + (getUrl().contains("?") ? "&" : "?") + queryString);
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Creates the dialog only on the main thread and only when none exists, so repeated calls do
     * not stack dialogs. The context must be an Activity for the finishing check.
     */
    private void showProgress() {
        // Suppress if the activity is destroyed
        if (UiHelper.isActivityDestroyed(context)) {
            return;
        }

        // Progress requested from a background thread is dropped, not posted to the main thread.
        if (progressDialog == null && Looper.myLooper() == Looper.getMainLooper()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(AppUtils.getTextAsCharSequence(context, "Loading.Please wait..."));
            // Both flags keep the user from dismissing the dialog; it closes only through
            // hideProgress.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            if (!((Activity) context).isFinishing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Holds the trimmed, lowercased command from the last handleUrl call, or "" if none was found.
     */
    public String getCommand() {
        return this.command;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Returns true when the link was handled here, meaning a known command ran or a
     * non-hierarchical URI was opened in the app. It returns false when there is no Command
     * parameter, the command is unknown, or privateurl leaves loading to the caller.
     */
    public boolean handleUrl() {
        boolean isCommand = true;
        try {
            // Uri.getQueryParameter throws UnsupportedOperationException on opaque URIs such as
            // mailto:, which the catch below turns into an in-app link.
            Uri data = Uri.parse(url);
            if (data.getQueryParameter("Command") != null) {
                // Command Structure
                // Command=<name>&<parameters>
                String command = data.getQueryParameter("Command").trim().toLowerCase();
                setCommand(command);
                switch (command) {
                    case "directory":
                        // Open Directory
                        openDirectory();

                        break;
                    case "matrimony":
                        // Open Matrimony
                        openMatrimony();
                        break;
                    case "business":
                        openBusiness();
                        break;
                    case "organizations":
                        openOrganizations();
                        break;
                    case "newmessage":
                        openNewMessage();
                        break;
                    case "allcommunities":
                        openAllCommunities();
                        break;
                    case "invite":
                        shareApp();
                        break;
                    case "selfprofile":
                        openSelfProfile();
                        break;
                    case "selftree":
                        openSelfTree();
                        break;
                    case "login":
                        openLogin();
                        break;
                    case "register":
                        openRegister();
                        break;
                    case "sms":
                        openSms();
                        break;
                    case "vote1":
                        openVote();
                        break;
                    case "votemember1":
                        openVoteMember();
                        break;
                    case "gallery":
                        openAlbum(data);
                        break;
                    case "video":
                        openVideo(data);
                        break;
                    case "addmatrimonylist":
                        addToShortList(data);
                        break;
                    case "removematrimonylist":
                        removeFromShortList(data);
                        break;
                    case "market":
                        openMarket(data);
                        break;
                    case "externalurl":
                        openExternalUrl(data);
                        break;
                    case "viewwishers":
                        viewWishers(data);
                        break;
                    case "viewresponders":
                        viewResponders(data);
                        break;
                    case "givewish":
                        giveWishFromUrl(data);
                        break;
                    case "privateurl":
                        // This is the only case whose return value comes from its handler instead
                        // of staying true.
                        isCommand = openPrivateUrl();
                        break;
                    default:
                        // Unknown commands are left to the caller, as are links without a Command
                        // parameter.
                        isCommand = false;
                        break;
                }
            } else {
                isCommand = false;
            }
        } catch (UnsupportedOperationException ex) {
            AppUtils.openLinkInApp(context, url);
            isCommand = true;
        } catch (NumberFormatException ignored) {
            // Command parameter is not a valid number; ignore the command
        }
        return isCommand;
    }

    /**
     * Also called from the short-list and wish reply paths. Setting the field to null lets the
     * next showProgress build a new dialog.
     */
    public void hideProgress() {
        // Suppress if the activity is destroyed
        if (UiHelper.isActivityDestroyed(context)) {
            return;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void networkReqErrorListener(String requestTag, int errorCode) {
        hideProgress();
        if (NetworkErrors.getErrorType(errorCode) == 1) {
            // No Internet Connection
            AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet)
                    , context.getResources().getString(R.string.check_internet)
                    , context.getResources().getString(R.string.ok), context.getResources()
                            .getString(R.string.Cancel)
                    , 1, false);
        } else if (NetworkErrors.getErrorType(errorCode) == 18) {
            AppUtils.showActionDialog(context, "Error"
                    , context.getResources().getString(R.string.err_msg)
                    , context.getResources()
                            .getString(R.string.ok), context.getResources().getString(R.string
                            .Cancel)
                    , 11, false);
        }
    }

    @Override
    public void networkReqSuccessListener(String url, String requestTag, String response) {
        if ("Request Album URL".equals(requestTag)) {
            String title = "";
            String imgList = "";
            try {
                // Any parse failure is logged and the album still opens with an empty title or
                // image list.
                Uri data = Uri.parse(this.url);
                if (data.getQueryParameter("Title") != null) {
                    title = data.getQueryParameter("Title").trim();
                }
                if (data.getQueryParameter("Img") != null) {
                    imgList = data.getQueryParameter("Img").trim();
                }
            } catch (Exception e) {
                AppUtils.logError(context,
                        context.getClass().getSimpleName() + " UnsupportedEncodingException:", e);
            }

            showAlbum(response, title, imgList);
        }
    }

    @Override
    public void wishReqErrorListener(CTWish wish, String requestTag, int errorCode) {
        hideProgress();

        // Tags are built from the wish id: a wish with id 42 matches only "Request Give Wish 42",
        // so replies for other wishes sharing this listener are ignored.
        if (requestTag.equals("Request Give Wish " + String.valueOf(wish.getID()))) {
            if (errorCode == 1) {
                AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet)
                        , context.getResources().getString(R.string.check_internet)
                        , context.getResources().getString(R.string.ok), "Connect"
                        , 11, false);
            } else {
                Toast.makeText(context, "Unable to give " + wish.getType(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void wishReqSuccessListener(CTWish wish, String url, String requestTag, String response) {
        // Matching on the current wish id routes only this wish's reply to parseGiveWishResponse.
        if (requestTag.equals("Request Give Wish " + String.valueOf(wish.getID()))) {
            parseGiveWishResponse(wish, response);
        }
    }
}
