/*
 * Supplies the rows of a swipeable inbox list. Each bind picks one of three forms by message type:
 * the single pending ad view, a horizontal strip of vendor banners, or a swipe card with
 * thumbnail, date, share and wish controls. Images come from Volley's cache, the network or a
 * local file, and are decoded by Glide or by BitmapFactory depending on an API-level list kept in
 * preferences. Every async result is applied only if the holder still sits at the position it was
 * requested for. The scrollStates map, keyed by adapter position, keeps each strip's scroll spot
 * and vendors, so setMessages clears it and removeMessage re-keys it first.
 */
package com.miraren.kdovp.inbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSmoothScroller;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.BitmapUtils;
import com.miraren.vvpoll.DialogHelper;
import com.miraren.vvpoll.GetWishTask;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.CTWish;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.Messages;
import com.miraren.kdovp.models.WishType;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.daimajia.swipe.SwipeLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter providing views for the inbox message list.
 */
public class PushMessageAdapter extends com.daimajia.swipe.adapters.RecyclerSwipeAdapter<RecyclerView.ViewHolder> implements CTWish.CTWishListener {
    /**
     * The backing list; the three-argument constructor keeps the caller's list object, and
     * setMessages refills this same object in place instead of replacing it.
     */
    private List<Messages> messages;
    /**
     * Set in onAttachedToRecyclerView; notifyWishView reads its layout manager to find the visible
     * rows.
     */
    private RecyclerView recyclerView;
    /**
     * Inflated for every row whatever its type, so this one layout must hold the swipe card, the
     * ad container and the horizontal RecyclerView together.
     */
    int layoutResId;
    private Context context;
    /**
     * Stays null when the context does not implement MessageListener, because attachListener
     * ignores the cast failure.
     */
    private MessageListener listener;
    /**
     * The one ad view shown by type-3 rows; addAdView moves it out of its previous parent into
     * whichever holder binds it.
     */
    private View pendingView;
    /**
     * Non-null only while a dialog is showing: hideProgress nulls it after dismissing, so
     * showProgress builds a fresh dialog next time.
     */
    private ProgressDialog progressDialog;

    // store current scroll state for each recyclerViews of Ad Messages
    Map<Integer, ScrollState> scrollStates = new HashMap<>();
    /**
     * Index at which insertPendingMessage places the ad row; -1 means none, and any index outside
     * the list makes the insertion a no-op.
     */
    private int pendingPosition = -1;
    /**
     * Card content width in pixels, computed once in the constructor and used as the thumbnail
     * width for banner types 2 and 4.
     */
    private int itemWidth = 0;

    /**
     * Starts from an empty ArrayList so setMessages has a mutable list to clear and fill.
     */
    public PushMessageAdapter(Context context, @LayoutRes int layoutResId) {
        this(context, layoutResId, new ArrayList<>());
    }

    PushMessageAdapter(Context context, @LayoutRes int layoutResId,
                       List<Messages> messages) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.messages = messages;
        attachListener(context);
        // Created here because the field is declared further down with no initializer, and every
        // full bind reads it.
        selectedItems = new SparseBooleanArray();
        int hMargin = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int cardHMargin = context.getResources().getDimensionPixelSize(R.dimen.card_margin_horizontal);
        // Screen width minus both activity margins and both card margins. Example: a 1080 px
        // screen with 48 px and 24 px margins gives 1080 - 96 - 48 = 936 px.
        itemWidth = AppUtils.getScreenWidth() - (2 * hMargin) - (2 * cardHMargin);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the parent's layout params without
        // adding the view; the RecyclerView adds it itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);
        return new MessageViewHolder(v);
    }

    /**
     * Stores the ad view, then inserts a type-3 placeholder row at pendingPosition, so
     * setPendingPosition must be called first. A null view changes nothing.
     */
    public void addPendingAd(View adView) {
        if (adView == null) {
            return;
        }

        setPendingView(adView);
        insertPendingMessage();
    }

    /**
     * The swipe library looks up this id in every row to find its SwipeLayout.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseViewHolder, int position) {
        // A null entry returns before anything is reset, so the recycled holder keeps whatever the
        // previous row drew.
        Messages msg = messages.get(position);
        if (msg == null) {
            return;
        }

        MessageViewHolder holder = (MessageViewHolder) baseViewHolder;
        // Runs first so that later image loads, which size their decode from the thumbnail's
        // layout params, see this row's final size.
        sizeThumbnail(msg, holder);
        // Reset on every bind because holders are recycled; only the strip path turns the hint on
        // again.
        holder.scrollHint.setVisibility(View.GONE);

        // Type 3 is the ad row. Type 4 goes to the horizontal strip only when ShowScroll is set;
        // otherwise it falls through to bindMessage as a single banner card.
        if (msg.messageType == 3) {
            showAdLayout(holder);
        } else if (msg.messageType == 4 && msg.ShowScroll) {
            bindHorizontalScroll(holder, msg, position);
        } else {
            bindMessage(holder, msg, position);
        }
        // Click handlers are attached for every type and capture this position.
        bindActions(holder, position);

        // Selected rows get a solid colour; the rest get the default drawable, through
        // setBackground on API 16 and above and the older setBackgroundDrawable below it.
        if (selectedItems.get(position, false)) {
            holder.surfaceLayout.setBackgroundColor(context.getResources().getColor(R.color.actionModeItemBackground));
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                holder.surfaceLayout.setBackground(context.getResources().getDrawable(R.drawable.button_rect_list_normal));
            } else {
                holder.surfaceLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_rect_list_normal));
            }
        }

        // Lets the swipe library restore this row's open or closed state after the holder is
        // reused.
        mItemManger.bindView(baseViewHolder.itemView, position);
    }

    /**
     * Partial bind: a Boolean payload only refreshes the wish area through updateSelection and
     * skips the full rebind. Payloads of any other type are ignored, and an empty payload list
     * falls back to the full two-argument bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List<Object> payloads) {
        if (!payloads.isEmpty()) {
            for (Object message : payloads) {
                if (message instanceof Boolean) {
                    updateSelection(viewHolder, position, (Boolean) message);
                }
            }
        } else {
            super.onBindViewHolder(viewHolder, position, payloads);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so notifyWishView can query the visible range later.
        this.recyclerView = recyclerView;
    }

    public void setMessages(List<Messages> messages) {
        // Scroll states are keyed by position, so they are dropped before the content changes; the
        // strips then load their vendors again on their next bind.
        scrollStates.clear();

        // The argument must be a different list object from the backing list, because clear runs
        // before addAll.
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    /**
     * Flips one position; notifyItemChanged with no payload forces a full rebind, which redraws
     * the background.
     */
    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    /**
     * A full refresh, because any number of rows may have been selected.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Deselection deletes the key instead of storing false, so the map size equals the number of
     * selected rows.
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Out-of-range positions are ignored. The scroll states are re-keyed before the list shrinks
     * so that each strip keeps its state at its new index.
     */
    public void removeMessage(int position) {
        if (position < 0 || position >= messages.size()) {
            return;
        }

        shiftScrollStates(position);

        messages.remove(position);
        // ListView refresh bug on API Level < 16
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            this.notifyDataSetChanged();
        } else {
            // After the removal notice, the range-changed call rebinds the rows from position
            // onward, because their click handlers captured the old indexes. Example: removing
            // index 2 of 6 rebinds from index 2 with a count of 5.
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, messages.size());
        }
    }

    /**
     * Unlike removeMessage, this does not check the range, so a bad position throws
     * IndexOutOfBoundsException.
     */
    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so the positions come back in ascending order.
     * removeMessage and insertPendingMessage do not adjust these positions.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(
                selectedItems.size());

        for (int i = 0; i < selectedItems.size(); i++) {
            positions.add(selectedItems.keyAt(i));
        }

        return positions;
    }

    /**
     * Read only by insertPendingMessage, so it must be set before addPendingAd is called.
     */
    public void setPendingPosition(int position) {
        this.pendingPosition = position;
    }

    /**
     * Holds every view of the shared row layout; the bind methods toggle visibility to show one of
     * the three row forms.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        RelativeLayout surfaceLayout;
        CardView cardContainer;
        RoundedImageView msgImage;
        TextView titleView;
        TextView dateView;
        ImageView featureIcon;
        LinearLayout deleteLayout;
        TextView deleteText;
        Button okButton;
        // for Native ad
        LinearLayout adContainer;
        // for recyclerView scroll
        RecyclerView adRecyclerView;
        ImageView scrollHint,shareIcon,wishIcon,wishSeparator,wisherImage,responderImage;
        TextView wishCountView,wishLabel;
        RelativeLayout wishCountLayout,giveWishLayout;

        public MessageViewHolder(View itemView) {
            super(itemView);

            // Must match the id returned by getSwipeLayoutResourceId.
            swipeLayout = itemView.findViewById(R.id.swipe);

            // container view
            cardContainer = itemView.findViewById(R.id.item_layout_container);
            msgImage = itemView.findViewById(R.id.msg_img);
            titleView = itemView.findViewById(R.id.title);
            dateView = itemView.findViewById(R.id.date_sent);
            featureIcon = itemView.findViewById(R.id.img_feature);
            shareIcon = itemView.findViewById(R.id.img_share);
            wishLabel = itemView.findViewById(R.id.lblWish);
            wishIcon = itemView.findViewById(R.id.ic_wish);
            wishSeparator = itemView.findViewById(R.id.wishSeparator);
            wisherImage = itemView.findViewById(R.id.imgWisher);
            responderImage = itemView.findViewById(R.id.imgResponder);
            wishCountView = itemView.findViewById(R.id.wish_cnt);
            wishCountLayout = itemView.findViewById(R.id.wishCntLayout);
            giveWishLayout = itemView.findViewById(R.id.giveWishLayout);

            // action view
            deleteLayout = itemView.findViewById(R.id.delete);
            deleteText = itemView.findViewById(R.id.txtDelete);
            okButton = itemView.findViewById(R.id.btnOk);
            surfaceLayout = itemView.findViewById(R.id.surfaceLayout);

            // for Native ad
            adContainer = itemView.findViewById(R.id.nativeAdContainer);
            adRecyclerView = itemView.findViewById(R.id.recyclerView_ads);
            scrollHint = itemView.findViewById(R.id.img_hr_scroll);
        }
    }

    /**
     * Loads the vendor list for one strip off the main thread, then stores it in that position's
     * ScrollState on the main thread. It keeps the holder and position given at start, so it
     * checks the holder's current position before touching the views.
     */
    private class VendorLoadTask extends AsyncTask<Void, Void, Void> {
        Messages message;
        MessageViewHolder holder;
        int position;
        /**
         * Starts empty so onPostExecute has a list even if doInBackground throws before assigning
         * it.
         */
        List<Messages> result = new ArrayList<>();

        public VendorLoadTask(MessageViewHolder holder, Messages message, int position) {
            this.message = message;
            this.holder = holder;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Called on the background thread, before the vendor list is read.
            AppUtils.setVendorAtTop(context, message.getMessageId(),message.CategoryID,message.MainCategoryID);

            // getVendors catches its own errors; on a JSON failure it returns a list holding only
            // the original message.
            result = getVendors(message);
            return null;
        }

        /**
         * If setMessages cleared the states while this task ran, no entry exists for the position
         * and the result is discarded.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            // set messages in holder's recyclerView
            if (scrollStates.containsKey(position)) {
                // retrieve scrollstate
                ScrollState state = scrollStates.get(position);
                // The items are replaced inside the existing ScrollState, so the scroll position
                // and offset recorded in the meantime are kept.
                state.items.clear();
                state.items.addAll(result);
                scrollStates.put(position, state);

                // The holder may have been rebound to another row while loading.
                if (holder.getAdapterPosition() == position) {
                    // The cast relies on bindAds having installed a MessageAdapter on this strip.
                    MessageAdapter adapter = ((MessageAdapter) holder.adRecyclerView.getAdapter());
                    adapter.setMessages(result);
                }
                // show arrow if current category visible
                if (result.size() > 1 && holder.getAdapterPosition() == position) {
                    holder.scrollHint.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds one type-4 message per vendor of msg's category, read from a JSON array stored in
     * SharedPreferences for the message's main category. An empty preference yields an empty list.
     * Any parse error, including a missing ID, Title, Vendors or LinkURL key, yields a list
     * holding only msg, so the strip still shows the original banner.
     */
    private List<Messages> getVendors(Messages msg) {
        List<Messages> vendors = new ArrayList<>();
        String catJson;
        try {
            // The preferences file name is the main category ID followed by "CategoryPref".
            catJson = context.getSharedPreferences(msg.MainCategoryID + "CategoryPref", Context.MODE_PRIVATE).getString("Categories", "");
            // An empty list here makes onPostExecute store no items, so the next bind of this row
            // starts another load.
            if (catJson.length() == 0) {
                return vendors;
            }

            JSONArray catArray = new JSONArray(catJson);
            JSONObject mainCategory = AppUtils.getMainCategoryFromID(context, msg.MainCategoryID);
            // A main category that cannot be found counts as not open market.
            boolean openMarket = mainCategory != null && mainCategory.optBoolean("OpenMarket");
            for (int i = 0; i < catArray.length(); i++) {
                JSONObject jsonObject = catArray.getJSONObject(i);
                // Only the first category whose ID matches is used; the break below stops the scan
                // there.
                if (jsonObject.getString("ID").equals(msg.CategoryID)) {
                    JSONArray jsonArray = jsonObject.getJSONArray("Vendors");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonVendor = jsonArray.getJSONObject(j);

                        Messages msgVendor = new Messages();
                        msgVendor.MessageID = jsonVendor.getString("ID");
                        msgVendor.AnalyticsID = jsonVendor.optString("AnalyticsID");
                        msgVendor.Title = jsonVendor.getString("Title");
                        // Each vendor copies the parent's category IDs below and is marked type 4
                        // like the parent.
                        msgVendor.messageType = 4;

                        // generate link in case of OpenMarket
                        if (openMarket) {
                            // Open-market vendors get a link built from the main category,
                            // category and vendor IDs instead of their own LinkURL.
                            msgVendor.ContentFile = "https://www.vendor-hub.example?Command=Market&MainCategoryID=" + msg.MainCategoryID + "&CategoryID=" + msg.CategoryID + "&VendorID=" + msgVendor.MessageID;
                        } else {
                            msgVendor.ContentFile = jsonVendor.getString("LinkURL");
                        }
                        msgVendor.CategoryID = msg.CategoryID;
                        msgVendor.MainCategoryID = msg.MainCategoryID;
                        vendors.add(msgVendor);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Vendors parsed before the error are discarded, so the caller gets the single
            // original message rather than a partial list.
            vendors.clear();
            vendors.add(msg);
            AppUtils.logError(context, "inbox getAllVendorsForHView JSON error :", e);
        }
        return vendors;
    }

    /**
     * Fills the wish area from a fetched CTWish: the count and latest wisher photo, then the icon,
     * label and tap action chosen by status. A null wish or an unknown wish type returns early,
     * leaving the area as bindMessage reset it. Exceptions are logged.
     */
    private void bindWishView(Messages msg, MessageViewHolder holder, CTWish wish, int position) {
        if (wish == null) {
            return;
        }
        try {
            // The type lookup supplies the icon URL, prompt and response label used below.
            WishType wishType = WishType.shared().getWishInfo(wish.getType());
            if (wishType == null) {
                return;
            }

            holder.wishSeparator.setVisibility(View.VISIBLE);
            // Example: a count of 5 that is not hidden shows "(5)" through translateDigits. A
            // count of 0 makes the layout INVISIBLE, which keeps its space, rather than GONE.
            if (wish.getCount() > 0 && !wish.isCountHidden()) {
                // wisher list not hidden
                if (!wish.isWisherHidden()) {
                    // latest wisher photo
                    holder.wisherImage.setImageResource(R.drawable.ic_profile);
                    // The placeholder set just before keeps a reused holder from showing the
                    // previous row's photo while this one loads.
                    loadWisherIcon(wish.getLatestWisherPhotoUrl(), msg, holder, position);
                }
                holder.wishCountLayout.setVisibility(View.VISIBLE);
                holder.wishCountView.setText("(" + AppUtils.translateDigits(wish.getCount()) + ")");
                AppUtils.applyNativeFace(context, holder.wishCountView);

                // The click handler checks the wisher-hidden flag again at tap time and requires
                // login before opening the wisher list.
                holder.wishCountLayout.setClickable(true);
                holder.wishCountLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (wish.isWisherHidden()) {
                            return;
                        }

                        if (checkLogin("Get Wishers")) {
                            AppUtils.startWishersActivity(context, wish);
                        }
                    }
                });

            } else {
                // Hidden counts and zero counts have no click action bound here.
                holder.wishCountLayout.setVisibility(View.INVISIBLE);
            }

            // show wish status
            holder.giveWishLayout.setClickable(true);
            holder.wishIcon.setVisibility(View.VISIBLE);
            // Unknown and NotWished both show the type's icon and prompt, and a tap gives a wish.
            if (wish.getStatus() == CTWish.WishStatusEnum.Unknown.getValue() || wish.getStatus() == CTWish.WishStatusEnum.NotWished.getValue()) {
                loadWishIcon(wishType.getIconUrl(), msg, holder, position);
                holder.wishLabel.setText(wishType.getPrompt());
                holder.wishLabel.setVisibility(View.VISIBLE);
                AppUtils.applyNativeFace(context, holder.wishLabel);
            } else if (wish.getStatus() == CTWish.WishStatusEnum.WishedAndGotResponse.getValue()) {

                // responder photo
                loadResponderIcon(wish.getLatestResponderPhotoUrl(), msg, holder, position);

                // Wished-and-answered shows a double check, the response label and the responder
                // photo; a tap opens the responders.
                holder.wishIcon.setImageResource(R.drawable.ic_check_all);
                holder.wishLabel.setText(wishType.getResponse());
                holder.wishLabel.setVisibility(View.VISIBLE);
                AppUtils.applyNativeFace(context, holder.wishLabel);
            } else if (wish.getStatus() == CTWish.WishStatusEnum.Closed.getValue()) {
                // hide wish icon
                holder.wishLabel.setVisibility(View.GONE);
                // Closed wishes hide both the label and the icon.
                holder.wishIcon.setVisibility(View.GONE);
            } else {
                // Any other status shows a grey check with no label, and a tap does nothing.
                holder.wishIcon.setImageResource(R.drawable.ic_check_grey);
                holder.wishLabel.setVisibility(View.GONE);
            }

            // The status is read at tap time, so a status updated by handleGiveWishResponse takes
            // effect even before the row is rebound.
            holder.giveWishLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (wish.getStatus() == CTWish.WishStatusEnum.Unknown.getValue() || wish.getStatus() == CTWish.WishStatusEnum.NotWished.getValue()) {
                        // give Wish
                        giveWish(wish);
                    } else if (wish.getStatus() == CTWish.WishStatusEnum.WishedAndGotResponse.getValue()) {
                        // show responders
                        AppUtils.startRespondersActivity(context, wish);
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.logError(context, "inbox loadWishView error :", e);
        }
    }

    /**
     * Returns true only when the user is logged in and the registration status equals the approved
     * status. When logged out, the two known actions get a dialog whose primary button opens
     * login, and any other name opens login at once. When logged in but not approved, it opens new
     * registration if the request id is 0, otherwise the pending-request screen.
     */
    private boolean checkLogin(String actionName) {
        if (!VVPollApp.getInstance().getSessionManager().isLoggedIn()) {

            // show login dialog
            DialogHelper diagHelper = new DialogHelper(context);
            diagHelper.setListener(new DialogHelper.DialogCallback() {
                @Override
                public void onPrimaryAction() {
                    // Goto Login Screen
                    AppUtils.startLoginActivity(context, 1, null);
                }

                @Override
                public void onSecondaryAction() {
                    // Do Nothing
                }

                @Override
                public void onDismiss() {
                    // Do Nothing
                }
            });
            // Only "Give Wish" and "Get Wishers" are passed in from this adapter.
            String title = "";
            String msg = "";
            if ("Give Wish".equals(actionName)) {
                title = "Wish";
                msg = "Please Login to Give Wish";
            } else if ("Get Wishers".equals(actionName)) {
                title = "Wisher List";
                msg = "Please Login to see Wishers";
            } else {
                // login
                AppUtils.startLoginActivity(context, 1, null);
                return false;
            }
            diagHelper.showErrorDialog(title, msg, "Login", "Cancel", true);

            return false;
        }
        // The approval comparison ignores case.
        if (!VVPollApp.getRegReqStatus().equalsIgnoreCase(ServerUrls.approvedStatus)) {
            if (VVPollApp.getRegReqId() == 0) {// not submitted registration
                AppUtils.startNewRegActivity(context, 1);
            } else {
                AppUtils.startRegRequestActivity(context, 1);// submitted for registration
            }

            return false;
        }
        // ok for action
        return true;
    }

    /**
     * The adapter registers as the wish's listener before the request starts. The give-wish
     * response handler and the error callback both dismiss the progress dialog shown here.
     */
    private void giveWish(CTWish wishClicked) {
        if (!checkLogin("Give Wish")) {
            return;
        }
        // Shown only after the login check passes, so a login prompt never sits under a progress
        // dialog.
        showProgress();

        wishClicked.setWishListener(PushMessageAdapter.this);
        wishClicked.giveWish();

    }

    /**
     * Hides the swipe card and the strip so only the ad container shows; when no pending view
     * exists, the container keeps whatever it already held.
     */
    private void showAdLayout(MessageViewHolder holder) {
        holder.adContainer.setVisibility(View.VISIBLE);
        holder.swipeLayout.setVisibility(View.GONE);
        holder.adRecyclerView.setVisibility(View.GONE);
        holder.scrollHint.setVisibility(View.GONE);
        // The same pendingView is used for every ad row, so binding a second ad row takes it away
        // from the first.
        addAdView(holder, pendingView);
    }

    /**
     * The default is a 125 dp square. Types 2 and 4 use the full card width by 137 dp, and legacy
     * messages that have a thumbnail shrink to 50 dp. New params are built on every bind so a
     * reused holder never keeps another type's size.
     */
    private void sizeThumbnail(Messages msg, MessageViewHolder holder) {
        RelativeLayout.LayoutParams imgViewParams = new RelativeLayout.LayoutParams(AppUtils.dpToPixels(125), AppUtils.dpToPixels(125));
        if (msg.messageType == 2 || msg.messageType == 4) {

            imgViewParams.width = itemWidth;
            imgViewParams.height = AppUtils.dpToPixels(137);
        } else if (msg.getThumbnailFile().length() > 0 && isLegacyMessage(msg)) {
            imgViewParams.width = AppUtils.dpToPixels(50);
            imgViewParams.height = AppUtils.dpToPixels(50);
        }
        holder.msgImage.setLayoutParams(imgViewParams);
    }

    /**
     * Shows a local thumbnail file, either through a two-pass BitmapFactory decode or through
     * Glide sized to the image's layout params. Returning true from both Glide callbacks means
     * Glide does not set the view itself, so only the position-checked bindThumbnail call does. A
     * file that fails to load is deleted, and any error from the delete is ignored.
     */
    private void loadImageFile(final Messages msg, final MessageViewHolder holder, final File file, final int position) {
        try {
            // The same preference switch is used by loadImageBytes for cached network bytes.
            String glideOffSdk = context.getSharedPreferences("SplashPref", Context.MODE_PRIVATE).getString("GlideOffSDK", "");
            // GlideOffSDK holds a comma-separated list of API levels. The running level matches
            // only when it equals one whole entry, so with "19,21" both 19 and 21 take the plain
            // decode path, and a single entry such as "21" matches level 21.
            if (Arrays.asList(glideOffSdk.split(",")).contains(String.valueOf(Build.VERSION.SDK_INT))) {
                // fallback
                decodeFile(msg, holder, file, position);
            } else {
                // The signature ties Glide's cache entry to the file's modification time, so a
                // rewritten file is decoded again instead of coming from an older cached bitmap.
                Glide
                        .with(context)
                        .load(file.getPath())
                        .asBitmap()
                        .listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                if (holder.getAdapterPosition() == position) {
                                    bindThumbnail(msg.messageType, holder, resource);
                                }
                                return true;
                            }

                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                // delete the file when it fails to load
                                try {
                                    AppUtils.deleteFileAtPath(file.getPath());
                                } catch (Exception excp) {
                                }
                                return true;
                            }
                        })
                        .override(holder.msgImage.getLayoutParams().width, holder.msgImage.getLayoutParams().height)
                        .dontAnimate()
                        .signature(new MediaStoreSignature("", file.lastModified(), 0))// signature = last modified date
                        .into(holder.msgImage);
            }
        } catch (Exception e) {
            AppUtils.logError(context, "inbox setImageWithGlide file error :", e);
        }
    }

    /**
     * Chooses an image source by type. Type 4 builds a banner URL from the message id and column
     * count. Type 2 reads a local file and leaves the URL empty, so loadImage returns at once. All
     * others show the launcher icon first, then fetch by the thumbnail value. The image view stays
     * hidden until a bitmap binds.
     */
    private void loadThumbnail(final MessageViewHolder holder, final Messages msg, final int position) {
        String imgUrl = "";
        Bitmap loadingIcon = null;
        // different type for Ads
        holder.msgImage.setVisibility(View.GONE);
        if (msg.messageType == 4) {
            imgUrl = ServerUrls.splashAdsUrl + "/" + msg.getMessageId() + "/FullBanner" + AppUtils.getColumnCount() + ".jpg";
        } else if (msg.messageType == 2) {
            // A missing local file leaves the thumbnail hidden and draws nothing for this row.
            File imgFile = AppUtils.getDataFileInDir(context, msg.MessageID, "DDSplashThumbs");
            if (imgFile != null) {
                loadImageFile(msg, holder, imgFile, position);
            }
        } else {
            loadingIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_125);
            if (msg.getThumbnailFile().length() > 0) {
                // A value with a host is used as a full URL. Otherwise it is a file name under the
                // index path, in the legacy or the 125 folder. Example: a new message's "a.jpg"
                // becomes the index path plus "Thumbnails125/a.jpg".
                if (Uri.parse(msg.getThumbnailFile()).getHost() != null) {
                    imgUrl = msg.getThumbnailFile();
                } else {
                    boolean legacyThumb = isLegacyMessage(msg);
                    String thumbfolder = legacyThumb ? "Thumbnails/" : "Thumbnails125/";
                    // getFullImagePath
                    imgUrl = ConfigManager.shared().getIndexPath() + thumbfolder + msg.getThumbnailFile();
                }
            }
        }
        // set loading Bitmap
        if (loadingIcon != null) {
            bindThumbnail(msg.messageType, holder, loadingIcon);
        }
        // The tag built here is the same string that applyImage compares to route the bitmap back
        // to the thumbnail.
        loadImage(imgUrl, msg, holder, holder.msgImage, position, "Request Message Image " + msg.getThumbnailFile());
    }

    /**
     * The three icon loaders differ only in the target view and the tag prefix, which applyImage
     * uses to pick the setter.
     */
    private void loadWishIcon(String imgUrl, Messages msg, final MessageViewHolder holder, int position) {
        loadImage(imgUrl, msg, holder, holder.wishIcon, position, "Request Wish Icon " + msg.MessageID);
    }

    private void loadWisherIcon(String imgUrl, Messages msg, final MessageViewHolder holder, int position) {
        loadImage(imgUrl, msg, holder, holder.wisherImage, position, "Request Wisher Icon " + msg.MessageID);
    }

    private void loadResponderIcon(String imgUrl, Messages msg, final MessageViewHolder holder, int position) {
        loadImage(imgUrl, msg, holder, holder.responderImage, position, "Request Responder Icon " + msg.MessageID);
    }

    /**
     * An empty URL is a no-op. A Volley cache hit decodes the stored bytes directly, without a
     * network round trip. A miss queues a ResizableImageRequest tagged with the given tag and
     * marked for caching, so the next bind of the same URL takes the cache path.
     */
    private void loadImage(String imgUrl, Messages msg, final MessageViewHolder holder, final ImageView imageView, int position, String tag) {
        if (imgUrl.length() == 0) {
            return;
        }

        // Volley keys cache entries for GET requests by URL, so the lookup uses imgUrl directly.
        Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(imgUrl);
        try {
            if (entry != null) {
                loadImageBytes(msg, holder, imageView, entry.data, position, tag);
            } else {
                // Create a new request
                ResizableImageRequest imgRequest = new ResizableImageRequest(imgUrl,
                        createImageListener(msg, holder, position, tag),
                        0, 0, Bitmap.Config.ARGB_8888, createErrorListener());
                imgRequest.setShouldCache(true);

                // increase retry timeout
                imgRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0F));
                // Retries use a 20 s initial timeout, two retries and a backoff multiplier of 1.0,
                // at high priority.
                imgRequest.setPriority(Request.Priority.HIGH);
                RequestManager.getInstance().addToRequestQueue(imgRequest, tag);
            }
        } catch (Exception e) {
            AppUtils.logError(context, "inbox loadImage error :" + msg.Title + ":" + imgUrl, e);
        }
    }

    /**
     * Shows the image and hides the title for banner types 2 and 4, where the picture replaces the
     * text.
     */
    private void bindThumbnail(int msgType, MessageViewHolder holder, Bitmap bitmap) {
        // show Image layout
        holder.msgImage.setVisibility(View.VISIBLE);
        holder.msgImage.setImageBitmap(bitmap);
        // Hide Title for Ads
        if (msgType == 2 || msgType == 4) {
            holder.titleView.setVisibility(View.GONE);
        } else {
            holder.titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A message counts as legacy when it was sent before a fixed cutoff date parsed in GMT, unless
     * its Summary is "MsgAutoStartHelp". The cutoff is parsed again on every call.
     */
    private boolean isLegacyMessage(Messages msg) {
        return msg.DateTimeSent < AppUtils.parseDateToMillis("20170224", "yyyyMMdd", "GMT") &&
                !msg.Summary.equalsIgnoreCase("MsgAutoStartHelp");
    }

    /**
     * Shows only the strip; the swipe card and the ad container are hidden.
     */
    private void bindHorizontalScroll(MessageViewHolder holder, Messages msg, int position) {
        holder.adContainer.setVisibility(View.GONE);
        holder.swipeLayout.setVisibility(View.GONE);
        holder.adRecyclerView.setVisibility(View.VISIBLE);

        bindAds(holder, msg, position);
    }

    /**
     * Gives the strip a new layout manager and adapter on every bind, starting with the parent
     * message alone. On the first bind for a position, it creates an empty ScrollState and starts
     * a VendorLoadTask. Later binds reuse the stored vendors, or start another load while the list
     * is still empty. Then it restores the saved first item and offset.
     */
    private void bindAds(final MessageViewHolder holder, Messages msg, final int position) {
        // Layout Manager
        MyCustomLayoutManager layoutManager = new MyCustomLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        holder.adRecyclerView.setLayoutManager(layoutManager);
        holder.adRecyclerView.setHasFixedSize(true);
        try {
            // The strip is fixed at 137 dp high, matching the banner thumbnail height set in
            // sizeThumbnail.
            FrameLayout.LayoutParams rvLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPixels(137));
            holder.adRecyclerView.setLayoutParams(rvLayoutParams);
        } catch (Exception e) {

        }
        // The position passed here and to setCategoryId ties the inner adapter to this row.
        MessageAdapter adapter = new MessageAdapter(context, R.layout.inbox_message_ad, position);
        holder.adRecyclerView.setAdapter(adapter);

        List<Messages> userMessages = new ArrayList<>();
        userMessages.add(msg);
        // Always true here, because bindHorizontalScroll is reached only for type 4 with
        // ShowScroll set.
        if (msg.messageType == 4 && msg.ShowScroll) {
            // first time this view is being loaded
            if (!scrollStates.containsKey(position)) {
                scrollStates.put(position, new ScrollState());
                // load more items
                new VendorLoadTask(holder, msg, position).execute();
            } else {
                // retrieve scrollstate
                ScrollState state = scrollStates.get(position);
                // Empty items mean an earlier load found nothing or has not finished, so another
                // task starts; the last task to finish sets the items.
                if (state.items.size() == 0) {
                    // load more items
                    new VendorLoadTask(holder, msg, position).execute();
                } else {
                    // Stored vendors replace the single parent message, so a rebound row shows the
                    // full strip immediately.
                    userMessages.clear();
                    userMessages.addAll(state.items);
                }
            }

        }

        adapter.setMessages(userMessages);
        adapter.setCategoryId(position);
        // After the block above, a state exists for this position, so a first bind scrolls to item
        // 0 with offset 0.
        if (scrollStates.containsKey(position)) {
            // retrieve scrollstate
            ScrollState state = scrollStates.get(position);
            ((LinearLayoutManager) holder.adRecyclerView.getLayoutManager()).scrollToPositionWithOffset(state.position, state.offset);
        }

        // show arrow if current category visible
        if (userMessages.size() > 1 && holder.getAdapterPosition() == position) {
            // The arrow shows when the strip already has more than one item; for a first load,
            // onPostExecute shows it once the vendors arrive.
            holder.scrollHint.setVisibility(View.VISIBLE);
        } else {
            holder.scrollHint.setVisibility(View.GONE);
        }

        // A tap scrolls one item past the saved first item, using the slower scroller in
        // MyCustomLayoutManager, and hides the arrow.
        holder.scrollHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scrollStates.containsKey(position)) {
                    ScrollState state = scrollStates.get(position);
                    holder.adRecyclerView.smoothScrollToPosition(state.position + 1);
                    holder.scrollHint.setVisibility(View.GONE);
                }
            }
        });
        // setOnScrollListener replaces the single listener rather than adding one, so a reused
        // strip does not keep the previous row's listener. Example: first visible item 2 with its
        // left edge at -120 px and no padding saves (2, -120), which the next bind restores
        // through scrollToPositionWithOffset.
        holder.adRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                ScrollState state;
                if (scrollStates.containsKey(position)) {
                    // retrieve scrollstate
                    state = scrollStates.get(position);
                } else {
                    state = new ScrollState();
                }
                // Creates the state when missing, so scrolling a strip whose state was dropped
                // records a fresh one.
                state.position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // hide arrow
                if (dx > 0 || state.position > 0) {
                    // Reached when the user scrolls forward or is already past the first item.
                    holder.scrollHint.setVisibility(View.GONE);
                }
                // NO_POSITION means an empty strip, and nothing is saved then.
                if (state.position != RecyclerView.NO_POSITION) {
                    View v = recyclerView.getLayoutManager().findViewByPosition(state.position);
                    // The offset is measured from the padding edge, which is what
                    // scrollToPositionWithOffset expects; an unfound view counts as 0.
                    state.offset = (v == null) ? 0 : (v.getLeft() - recyclerView.getLayoutManager().getPaddingLeft());
                    scrollStates.put(position, state);
                }
            }
        });
    }

    /**
     * Per-strip memory that survives holder reuse: the first visible item, its left offset in
     * pixels and the loaded vendors. The outer adapter reads the private fields directly.
     */
    public class ScrollState {
        private int position = 0;
        private int offset = 0;
        private List<Messages> items = new ArrayList<>();
    }

    /**
     * Horizontal manager whose smooth scroll runs at 100 / densityDpi ms per pixel. Example: at
     * densityDpi 320, that is 0.3125 ms per pixel, so a 320 px scroll takes 100 ms.
     */
    public class MyCustomLayoutManager extends LinearLayoutManager {
        private Context context;

        public MyCustomLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
            this.context = context;
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(context) {

                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    // The direction comes from the manager itself, which handles the horizontal
                    // orientation.
                    return MyCustomLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // scroll speed in milliseconds per pixel
                    return (float) 100 / displayMetrics.densityDpi;
                }
            };

            // Both the arrow tap and any other smooth scroll on the strip go through this
            // scroller.
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        @Override
        public int findFirstVisibleItemPosition() {
            return super.findFirstVisibleItemPosition();
        }
    }

    /**
     * Shows the swipe card and sets its delete panel: type 0 rows can be deleted, others show a
     * notice with an OK button. It resets every optional element to GONE, then enables them by
     * type: type 1 shows the feature icon, and types other than 1, 2 and 4 show the share icon,
     * the relative date and the wish area. The thumbnail loads last.
     */
    private void bindMessage(MessageViewHolder holder, Messages msg, int position) {
        holder.adContainer.setVisibility(View.GONE);
        holder.swipeLayout.setVisibility(View.VISIBLE);
        holder.adRecyclerView.setVisibility(View.GONE);

        // LayDown keeps the delete panel fixed underneath while the surface slides over it.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        holder.swipeLayout.addSwipeListener(new com.daimajia.swipe.SimpleSwipeListener() {

            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {
            }
        });
        // Only type 0 is deletable; the delete handler in bindActions applies the same rule.
        if (msg.messageType == 0) {
            holder.deleteText.setText(VVPollApp.getInstance().translate("Delete"));
            holder.okButton.setVisibility((View.GONE));
        } else {
            holder.deleteText.setText(VVPollApp.getInstance().translate("You cannot delete featured message"));
            holder.okButton.setVisibility((View.VISIBLE));
            holder.okButton.setText(VVPollApp.getInstance().translate(context.getResources().getString(R.string.ok)));
            // do not convert to CAPS
            holder.okButton.setTransformationMethod(null);
            AppUtils.applyNativeFace(context, holder.okButton);
        }
        AppUtils.applyNativeFace(context, holder.deleteText);
        // set title text here : for all types of messages now
        if (!VVPollApp.getInstance().getLanguage().equals("ENG") && msg.NativeTitle.length() != 0) {
            // The native title is used when the app language is not "ENG" and the message has a
            // native title; otherwise the plain title is used.
            holder.titleView.setText(msg.NativeTitle);
            AppUtils.applyNativeFace(context, holder.titleView);
        } else {
            holder.titleView.setText(msg.getTitle());
        }

        // title colour by importance and read state
        if (msg.IsImportant()) {
            // Importance overrides read state: red, else grey when IsRead equals 1, else the
            // normal text colour.
            holder.titleView.setTextColor(Color.RED);
        } else {
            holder.titleView.setTextColor((msg.IsRead == 1) ? Color.GRAY : context.getResources().getColor(R.color.text_color));
        }

        // Every optional element is reset before the type branches, because holders are reused
        // across rows of different types.
        holder.dateView.setVisibility(View.GONE);
        holder.featureIcon.setVisibility(View.GONE);
        holder.wishCountLayout.setVisibility(View.GONE);

        holder.wishLabel.setVisibility(View.GONE);
        holder.wishSeparator.setVisibility(View.GONE);
        holder.wishIcon.setVisibility(View.GONE);
        holder.responderImage.setVisibility(View.GONE);

        holder.shareIcon.setVisibility(View.GONE);
        holder.shareIcon.setClickable(true);
        // The listener is set even while the icon is hidden. A tap checks ShareUrl again, then
        // shows it in an alert and records the share through trackDailyOnce.
        holder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msg.ShareUrl.length() > 0) {
                    AppUtils.showSimpleAlert(context, msg.getTitle(), msg.ShareUrl, "Share message", "");
                    AppUtils.trackDailyOnce(context, "Message Shared", false);
                }
            }
        });

        // for DDSplash
        if (msg.messageType == 2 || msg.messageType == 4) {

            // No padding for DDSPlash
            holder.surfaceLayout.setPadding(0, 0, 0, 0);
        } else {
            // circular icon - add padding
            holder.surfaceLayout.setPadding(AppUtils.dpToPixels(6), AppUtils.dpToPixels(6), AppUtils.dpToPixels(6), AppUtils.dpToPixels(6));
            // for Boost
            if (msg.messageType == 1) {

                // Type 1 rows get the feature icon and no date, share icon or wish area.
                holder.featureIcon.setVisibility(View.VISIBLE);
            } else {

                // show share layout
                if (msg.ShareUrl.length() > 0) {
                    // The share icon appears only when the message has a share URL.
                    holder.shareIcon.setVisibility(View.VISIBLE);
                }
                // show date sent text
                holder.dateView.setVisibility(View.VISIBLE);
                // The remaining non-banner types show the sent date in relative form and start the
                // wish fetch.
                holder.dateView.setText(AppUtils.formatRelativeDate(msg.getSentDate()));

                // Wish Logic here
                bindWishUi(msg, holder, msg.WishID, position);
            }
        }
        // Runs after the title setup because bindThumbnail changes the title's visibility when an
        // image arrives.
        loadThumbnail(holder, msg, position);
    }


    /**
     * All three handlers capture the bind-time position and read messages.get(position) on tap, so
     * rows must be rebound after any shift; the range notifications in removeMessage and
     * insertPendingMessage do that. A long press closes the swipes and reports the message, a tap
     * closes an open swipe or opens the message, and delete removes only type 0 rows.
     */
    private void bindActions(final MessageViewHolder holder, final int position) {
        holder.surfaceLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // disable all swipes and go into selection mode
                mItemManger.closeAllItems();

                // listener is called without a null check here.
                listener.onMessageClick(messages.get(position), position);
                return true;
            }
        });
        holder.surfaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on an open row only closes the swipe, so the row is not opened by accident
                // while its delete panel shows.
                if (mItemManger.isOpen(position)) {
                    // break swipe mode so that view can be restored back if selected
                    mItemManger.closeAllItems();
                } else {
                    listener.onMessageOpen(messages.get(position), position, false);
                }
            }
        });

        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Messages msg = messages.get(position);
                if (msg.messageType == 0) {
                    // The listener hears about the deletion first, while position still refers to
                    // this message; then the swipe layout is released and the row is removed.
                    listener.onMessageOpen(msg, position, true);
                    mItemManger.removeShownLayouts(holder.swipeLayout);
                    removeMessage(position);
                }
                // break swipe mode so that view can be restored back if selected
                mItemManger.closeAllItems();
            }
        });

    }

    /**
     * Maps position to selected; only true values are stored.
     */
    private SparseBooleanArray selectedItems;


    /**
     * Only a true payload does any work: it fetches the row's wish again and redraws the wish
     * area. A false payload does nothing. Errors such as a stale position are logged.
     */
    private void updateSelection(RecyclerView.ViewHolder baseViewHolder, int position, boolean isSelected) {

        if (!isSelected) {
            return;
        }
        try {
            Messages msg = messages.get(position);
            if (msg != null && baseViewHolder instanceof MessageViewHolder) {
                MessageViewHolder holder = (MessageViewHolder) baseViewHolder;
                bindWishUi(msg, holder, msg.WishID, position);
            }
        } catch (Exception e) {
            AppUtils.logError(context, "PushMessageAdapter onBindWishView error :", e);
        }

    }

    /**
     * A context that does not implement MessageListener leaves listener null, and the
     * ClassCastException is ignored.
     */
    private void attachListener(Context context) {
        try {
            listener = (MessageListener) context;
        } catch (final ClassCastException e) {
        }
    }

    private void setWishIcon(Bitmap wishIcon, MessageViewHolder holder) {
        holder.wishIcon.setImageBitmap(wishIcon);
    }

    private void setWisherIcon(Bitmap wisherIcon, MessageViewHolder holder) {
        holder.wisherImage.setImageBitmap(wisherIcon);
    }

    /**
     * The responder image starts hidden in bindMessage and appears only once a photo has loaded.
     */
    private void setResponderIcon(Bitmap responderIcon, MessageViewHolder holder) {
        // show Image layout
        holder.responderImage.setVisibility(View.VISIBLE);
        holder.responderImage.setImageBitmap(responderIcon);
    }

    /**
     * Volley delivers responses on the main thread, so applyImage can touch views directly.
     */
    private Response.Listener<Bitmap> createImageListener(final Messages message, final MessageViewHolder holder, final int position, final String logTag) {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                applyImage(response, message, holder, position, logTag);
            }
        };
    }

    // Generic Error Listener for all requests
    private Response.ErrorListener createErrorListener() {
        // Failures are dropped, so a row keeps its placeholder or stays blank when an image
        // request fails.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    /**
     * Ignores null bitmaps and holders that now show another row, then chooses the target view by
     * comparing the tag with the strings built in loadThumbnail and the three icon loaders.
     * Example: the tag "Request Wish Icon 42" with MessageID "42" goes to setWishIcon. A tag
     * matching none of these is ignored.
     */
    private void applyImage(Bitmap response, Messages message, MessageViewHolder holder, int position, String logTag) {

        if (response == null) {
            return;
        }
        // set Icon
        if (holder.getAdapterPosition() == position) {
            if (logTag.equals("Request Message Image " + message.getThumbnailFile())) {
                bindThumbnail(message.messageType, holder, response);
            } else if (logTag.equals("Request Wish Icon " + message.MessageID)) {
                setWishIcon(response, holder);
            } else if (logTag.equals("Request Wisher Icon " + message.MessageID)) {
                setWisherIcon(response, holder);
            } else if (logTag.equals("Request Responder Icon " + message.MessageID)) {
                setResponderIcon(response, holder);
            }
        }
    }

    /**
     * Uses the same preference switch as loadImageFile, but for cached bytes. Glide decodes off
     * the main thread, and both callbacks return true, so only applyImage, with its position
     * check, sets the image. Decode failures are ignored.
     */
    private void loadImageBytes(Messages msg, MessageViewHolder holder, ImageView imageView, byte[] imageData, int position, String logTag) {
        try {
            String glideOffSdk = context.getSharedPreferences("SplashPref", Context.MODE_PRIVATE).getString("GlideOffSDK", "");
            if (Arrays.asList(glideOffSdk.split(",")).contains(String.valueOf(Build.VERSION.SDK_INT))) {
                // fallback
                decodeBytes(msg, holder, imageView, imageData, position, logTag);
            } else {
                // to decode image on separate thread
                Glide
                        .with(context)
                        .load(imageData)
                        .asBitmap()
                        .listener(new RequestListener<byte[], Bitmap>() {
                            @Override
                            public boolean onResourceReady(Bitmap resource, byte[] model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                applyImage(resource, msg, holder, position, logTag);
                                return true;
                            }

                            @Override
                            public boolean onException(Exception e, byte[] model, Target<Bitmap> target, boolean isFirstResource) {
                                return true;
                            }
                        })
                        .override(imageView.getLayoutParams().width, imageView.getLayoutParams().height)
                        .into(imageView);
            }
        } catch (Exception e) {
            AppUtils.logError(context, "inbox setImageWithGlide data error :", e);
        }
    }

    /**
     * A two-pass decode on the calling thread: first the bounds only, then an inSampleSize from
     * BitmapUtils for the view's layout size, then the real decode. A failed decode returns null,
     * which applyImage ignores.
     */
    private void decodeBytes(Messages msg, MessageViewHolder holder, ImageView imageView, byte[] imageData, int position, String logTag) {
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

            // Calculate inSampleSize
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, imageView.getLayoutParams().width, imageView.getLayoutParams().height);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            // Decoding with the computed sample size keeps a large banner from being decoded at
            // full resolution into a small view.
            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            applyImage(decodedBitmap, msg, holder, position, logTag);
        } catch (Exception ex) {
            AppUtils.logError(context, "inbox setImageFromBytes error :", ex);
        }
    }

    /**
     * The same two-pass decode for a local file, sized to the thumbnail's layout params; the
     * result binds only if the holder still shows this position.
     */
    private void decodeFile(Messages msg, MessageViewHolder holder, File file, int position) {
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            // Calculate inSampleSize
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, holder.msgImage.getLayoutParams().width, holder.msgImage.getLayoutParams().height);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            Bitmap decodedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (holder.getAdapterPosition() == position) {
                bindThumbnail(msg.messageType, holder, decodedBitmap);
            }
        } catch (Exception ex) {
            AppUtils.logError(context, "inbox setImageFromFile error :", ex);
        }
    }

    /**
     * Fetches the wish on a GetWishTask when the id is non-zero and wishes are enabled, then hands
     * the result to bindWishCallback. An id of 0 leaves the wish area hidden as bindMessage set
     * it.
     */
    private void bindWishUi(Messages msg, MessageViewHolder holder, long wishId, int position) {
        try {
            // calling wish here
            if (wishId != 0 && CTWish.shared().IsWishEnabled()) {
                new GetWishTask(wishId, wish -> bindWishCallback(msg, holder, position, wish)).execute();
            }
        } catch (Exception e) {
            AppUtils.logError(context, "inbox bindWishUIView error :", e);
        }
    }
    /**
     * The result arrives as Object; anything that is not a CTWish is ignored.
     */
    private void bindWishCallback(Messages msg, MessageViewHolder holder, int position, Object wish) {
        // A holder recycled to another row while the fetch ran is left alone.
        if (wish instanceof CTWish && holder.getAdapterPosition() == position) {
            bindWishView(msg,holder,(CTWish)wish,position);
        }
    }


    /**
     * A new dialog is created only when none is showing, so repeated taps do not stack dialogs.
     * Cancel and outside touch are disabled, so only hideProgress closes it.
     */
    private void showProgress() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(AppUtils.getTextAsCharSequence(context, "Loading.Please wait..."));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Handles only the give-wish request for this wish, matched by "Request Give Wish " plus the
     * wish id; other requests are ignored.
     */
    @Override
    public void wishReqSuccessListener(CTWish wish, String tag, String request, String response) {
        if (request.equals("Request Give Wish " + String.valueOf(wish.getID()))) {
            handleGiveWishResponse(wish, response);
        }
    }

    /**
     * Parses the reply with Gson. Status 0 shows a login dialog when Navigation matches the
     * logout-and-login string, the server message for "KeepSame", or a generic toast. Status 1
     * with "KeepSame" copies the returned item into the clicked wish and redraws its row. Any
     * exception, including a missing field, ends in the generic toast.
     */
    private void handleGiveWishResponse(CTWish wishClicked, String jsonString) {

        try {
            GetJSONResponseHelper.GetWishStatusSingleResponse response;
            // Dismissed before parsing, so the dialog closes even when the parse fails.
            hideProgress();

            response = new com.google.gson.Gson().fromJson(jsonString, GetJSONResponseHelper.GetWishStatusSingleResponse.class);

            if (response.Status == 0) {
                if (response.Navigation.equalsIgnoreCase(context.getResources().getString(R.string.logoutAndLogin))) {

                    // logout
                    AppUtils.showActionDialog(context, "Login", response.Message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.Cancel), 2, false);
                } else {
                    if (response.Navigation.equalsIgnoreCase("KeepSame")) {
                        Toast.makeText(context, response.Message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Unable to give " + wishClicked.getType(), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (response.Status == 1) {
                if (response.Navigation.equalsIgnoreCase("KeepSame")) {

                    GetJSONResponseHelper.WishStatusResponseItem item = response.WishStatusItem;

                    // The wish is updated in place, so the tap handler, which reads its status on
                    // each click, sees the new status at once.
                    wishClicked.setID(item.WishID);
                    wishClicked.setWhenWished(item.MyWishTimeUtc);
                    wishClicked.setStatus(item.WishStatus);
                    wishClicked.setCount(item.Count);
                    wishClicked.setCountHidden(item.IsCountHidden);
                    wishClicked.setWisherHidden(item.IsWisherHidden);
                    wishClicked.setType(item.Type);
                    wishClicked.setLatestWisherPhotoUrl(item.LatestWisherPhotoUrl);
                    wishClicked.setLatestResponderPhotoUrl(item.LatestResponderPhotoUrl);

                    // Uses the id just set from the reply, so only a row whose WishID equals the
                    // returned WishID is refreshed.
                    notifyWishView(wishClicked.getID());
                }
            }
            // Checked for every status, so a failed request can still turn the wish feature off
            // for the whole app.
            if (!response.IsWishEnabled) {
                CTWish.shared().setWishDisabled();
            }
        } catch (Exception e) {
            AppUtils.logError(context, "inbox parseGiveWishResponse error :", e);
            Toast.makeText(context, "Unable to give " + wishClicked.getType(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Scans only the visible rows and sends a full change for the first one whose WishID matches,
     * then stops; that rebind fetches the wish again through bindWishUi. Any exception falls back
     * to refreshing every row.
     */
    private void notifyWishView(long wishId) {
        try {
            if (recyclerView.getLayoutManager() == null) {
                return;
            }
            LinearLayoutManager layoutMan = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisibleIndex = layoutMan.findFirstVisibleItemPosition();
            int lastVisibleIndex = layoutMan.findLastVisibleItemPosition();

            // With no visible rows, the first index is -1, so get throws and the catch refreshes
            // everything.
            for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {

                // set wish view
                Messages msg = messages.get(i);
                // update only requested items
                if (msg != null && msg.WishID == wishId) {
                    notifyItemChanged(i);
                    break;
                }
            }
        } catch (Exception e) {
            notifyDataSetChanged();
            AppUtils.logGlobalError("inbox notifyWishView error :", e);
        }
    }

    /**
     * Always hides the progress dialog, but reacts only to the give-wish tag: type 1 shows the
     * no-internet dialog, and any other type shows a toast.
     */
    @Override
    public void wishReqErrorListener(CTWish wish, String tag, int type) {
        hideProgress();
        if (tag.equals("Request Give Wish " + String.valueOf(wish.getID()))) {
            if (type == 1) {
                AppUtils.showActionDialog(context, context.getResources().getString(R.string.no_internet), context.getResources().getString(R.string.check_internet), context.getResources().getString(R.string.ok), "Connect", 11, false);
            } else {
                Toast.makeText(context, "Unable to give " + wish.getType(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs before a removal: keys greater than the removed position drop by one, and keys at or
     * below it stay. Example: keys {1, 5} with position 3 become {1, 4}. Errors are logged and
     * leave the map as it was.
     */
    private void shiftScrollStates(int position) {
        try {
            Map<Integer, ScrollState> tmpMap = new HashMap<>();
            for (Map.Entry<Integer, ScrollState> entry : scrollStates.entrySet()) {
                ScrollState state = scrollStates.get(entry.getKey());
                tmpMap.put(position < entry.getKey() ? entry.getKey() - 1 : entry.getKey(), state);
            }
            // The map is rebuilt into tmpMap rather than edited in place, because changing keys
            // during entrySet iteration is not allowed.
            scrollStates.clear();
            scrollStates.putAll(tmpMap);
            tmpMap.clear();
        } catch (Exception e) {
            AppUtils.logError(context, "inbox resetHRecyclerViewVisiblePositions error :", e);
        }
    }

    /**
     * Type 3 is the ad placeholder created by insertPendingMessage.
     */
    private boolean isAdMessage(int position) {
        return messages.get(position).messageType == 3;
    }

    private void insertPendingMessage() {
        // Skips the insertion when pendingPosition is outside the list, including at the list's
        // end, or when an ad already sits there, so repeated calls do not add duplicate ad rows.
        if (pendingPosition >= 0 && pendingPosition < messages.size() && !isAdMessage(pendingPosition)) {
            Messages msg = new Messages();
            msg.messageType = 3;
            msg.customView = new View(context);
            // The placeholder's own customView is a blank View; the row's content comes from
            // pendingView through showAdLayout.
            messages.add(pendingPosition, msg);
            notifyItemInserted(pendingPosition);
            // Rebinds the rows after the insertion so their click handlers capture the shifted
            // positions; scroll states are not shifted here.
            notifyItemRangeChanged(pendingPosition, messages.size());
        }
    }

    private void setPendingView(View view) {
        pendingView = view;
    }

    /**
     * Empties the container first because the holder may be reused from another ad row. The view
     * is detached from its old parent, because a View can have only one parent and addView throws
     * otherwise.
     */
    private void addAdView(MessageViewHolder holder, View view) {
        if (view == null) {
            return;
        }
        // remove all ads if any, since it is recycler view
        holder.adContainer.removeAllViews();

        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        holder.adContainer.addView(view, 0);
        // A colour value of 0 makes the container background transparent.
        holder.adContainer.setBackgroundColor(0);
    }


}
