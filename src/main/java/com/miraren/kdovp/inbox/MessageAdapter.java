/*
 * Binds message items to recycled cards for a RecyclerView. For each row it shows the native or
 * default title, sizes the image by message type, and, for type 4 only, shows a banner from the
 * Volley cache or fetches it over the network. Images arrive asynchronously and are shown only if
 * the holder still sits at the position it was bound for. A tap calls the host's onMessageOpen
 * when the constructing Context implements MessageListener.
 */
package com.miraren.kdovp.inbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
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
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.ServerUrls;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.Messages;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    private int selectedPosition = 0;

    private List<Messages> messages;
    int layoutId;
    private Context context;
    private MessageListener listener;
    private int categoryId;

    /**
     * Full-width banner width in pixels, computed once in the constructor and used for types 2 and
     * 4.
     */
    private int cardWidth = 0;


    static class MessageViewHolder extends RecyclerView.ViewHolder {

        CardView cardContainer;
        RoundedImageView messageImage;
        TextView titleView;
        TextView dateView;
        ImageView featureImage;

        RelativeLayout surfaceLayout;

        public MessageViewHolder(View itemView) {
            super(itemView);

            cardContainer = itemView.findViewById(R.id.item_layout_container);
            messageImage =  itemView.findViewById(R.id.msg_img);
            titleView = itemView.findViewById(R.id.title);

            dateView = itemView.findViewById(R.id.date_sent);
            featureImage = itemView.findViewById(R.id.img_feature);

            surfaceLayout = itemView.findViewById(R.id.surfaceLayout);
        }
    }


    public MessageAdapter(Context context, int layoutId, int categoryId) {
        this(context, layoutId, new ArrayList<Messages>(), categoryId);
    }

    /**
     * The list is stored as given, not copied, and setMessages clears and refills this same list.
     */
    MessageAdapter(Context context, int layoutId, List<Messages> messages, int categoryId) {
        this.context = context;
        this.layoutId = layoutId;
        this.messages = messages;
        this.categoryId = categoryId;
        attachListener(context);

        // Two horizontal activity margins plus two card margins; for example, 16px and 8px give a
        // 48px gutter, so a 1080px screen yields a 1032px card width.
        int gutter = (context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2) +
                (context.getResources().getDimensionPixelSize(R.dimen.card_margin_horizontal) * 2);

        cardWidth = AppUtils.getScreenWidth() - gutter;
    }


    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        populate(holder, position);
    }


    /**
     * Replaces the whole contents, and notifyDataSetChanged then rebinds every visible row.
     */
    public void setMessages(List<Messages> messages) {

        this.messages.clear();

        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    public MessageViewHolder inflateHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new MessageViewHolder(view);
    }


    /**
     * Builds fresh params on every bind, so a recycled holder never keeps the previous item's
     * size: 125dp square by default, or cardWidth by 137dp for types 2 and 4. showCachedImage
     * reads these params for its decode size, so this must run before loadBanner.
     */
    private void sizeImage(int msgType, MessageViewHolder holder) {
        RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(AppUtils.dpToPixels(125), AppUtils.dpToPixels(125));

        if (msgType == 2 || msgType == 4) {
            r.width = cardWidth;
            r.height = AppUtils.dpToPixels(137);
        }

        holder.messageImage.setLayoutParams(r);
    }

    public void populate(final MessageViewHolder holder, final int position) {

        final Messages item = messages.get(position);

        // The position is captured at bind time, while categoryId is read from the field at click
        // time, so setCategoryId affects rows that are already bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMessageOpen(messages.get(position), categoryId, false);
            }
        });


        // The default title is used when the app language is "ENG" or the native title is empty;
        // otherwise the native title is shown with the native typeface.
        if (VVPollApp.getInstance().getLanguage().equals("ENG") || item.NativeTitle.length() == 0) {
            holder.titleView.setText(item.getTitle());
        } else {
            holder.titleView.setText(item.NativeTitle);
            AppUtils.applyNativeFace(context, holder.titleView);
        }


        // Resets visibility left over from a recycled holder; the title stays visible until
        // showBitmap swaps it for an image.
        holder.dateView.setVisibility(View.GONE);
        holder.featureImage.setVisibility(View.GONE);

        holder.titleView.setVisibility(View.VISIBLE);

        sizeImage(item.messageType, holder);

        loadBanner(holder, item, position);


    }


    /**
     * A null bitmap leaves the title showing; a real one replaces the title with the image.
     */
    private void showBitmap(MessageViewHolder holder, Bitmap bitmap) {

        if (bitmap == null) {
            return;
        }

        holder.messageImage.setVisibility(View.VISIBLE);
        holder.messageImage.setImageBitmap(bitmap);
        holder.titleView.setVisibility(View.GONE);
    }

    /**
     * The image is hidden first, so every type other than 4 shows only its title.
     */
    private void loadBanner(final MessageViewHolder holder, final Messages msg, final int position) {

        holder.messageImage.setVisibility(View.GONE);

        if (msg.messageType == 4) {

            // Both URLs share one pattern, differing only by id; with a column count of 2 each
            // ends in "/<id>/FullBanner2.jpg". The category URL is used only as a placeholder
            // lookup.
            String categoryImageUrl = ServerUrls.splashAdsUrl + "/" + msg.MainCategoryID + "/" + "FullBanner" + String.valueOf(AppUtils.getColumnCount()) + ".jpg";
            String msgImageUrl = ServerUrls.splashAdsUrl + "/" + msg.getMessageId() + "/" + "FullBanner" + String.valueOf(AppUtils.getColumnCount()) + ".jpg";

            if (msgImageUrl.length() != 0) {

                // Volley's cache is keyed by URL; a hit skips the network and decodes the stored
                // bytes directly.
                Cache.Entry entry = RequestManager.getInstance().getRequestQueue().getCache().get(msgImageUrl);

                if (entry == null) {

                    //bound position, so that a result arriving after the holder was recycled is ignored
                    final int adapterPosition = position;
                    com.miraren.kdovp.network.ResizableImageRequest request;

                    // show the cached category banner while the message banner loads
                    entry = RequestManager.getInstance().getRequestQueue().getCache().get(categoryImageUrl);
                    // On a miss, a cached category banner is shown as a placeholder; the message
                    // banner replaces it when it arrives.
                    if (entry != null) {
                        showCachedImage(holder, entry.data, position);
                    }

                    request = new com.miraren.kdovp.network.ResizableImageRequest(msgImageUrl,
                            createImageListener(holder, adapterPosition),
                            0,
                            0,
                            Bitmap.Config.ARGB_8888,
                            createErrorListener());

                    request.setShouldCache(true);
                    // With a backoff multiplier of 1, Volley adds the current timeout to itself on
                    // each of the two retries: 20s, then 40s, then 80s.
                    request.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1f)); //increase time-out (default is 2.5 secs)
                    request.setPriority(Request.Priority.NORMAL);
                    RequestManager.getInstance().addToRequestQueue(request, "Request Message Image " + msg.getThumbnailFile());

                } else {
                    showCachedImage(holder, entry.data, position);
                }
            }
        }

    }


    /**
     * Decodes raw cached bytes with Glide at the size set by sizeImage, for example cardWidth by
     * 137dp for type 4. The listener returns true, so Glide does not set the image itself;
     * showBitmap does, and only while the holder still shows the same position. Decode failures
     * are swallowed and the title stays visible.
     */
    private void showCachedImage(final MessageViewHolder holder, byte[] data, final int position) {
        Glide.with(context)
                .load(data)
                .asBitmap()
                .listener(new RequestListener<byte[], Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, byte[] model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (holder.getAdapterPosition() == position) {
                            showBitmap(holder, resource);
                        }
                        return true;
                    }

                    @Override
                    public boolean onException(Exception e, byte[] model, Target<Bitmap> target, boolean isFirstResource) {
                        return true;
                    }
                })
                .override(holder.messageImage.getLayoutParams().width, holder.messageImage.getLayoutParams().height)
                .into(holder.messageImage);
    }

    /**
     * Volley success callback with the same stale-holder check, so a late banner is not drawn onto
     * a row that now shows another item.
     */
    private Response.Listener<Bitmap> createImageListener(final MessageViewHolder holder, final int position) {

        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(final Bitmap bitmap) {
                if (holder.getAdapterPosition() == position) {
                    showBitmap(holder, bitmap);
                }
            }
        };
    }

    /**
     * Errors are ignored; the row keeps its title or any category placeholder already shown.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }


    /**
     * The listener is set only when the context implements MessageListener; otherwise it stays
     * null.
     */
    private void attachListener(Context h) {
        try {
            listener = (MessageListener) h;
        } catch (ClassCastException e) {
            //Nothing
        }
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }
}
