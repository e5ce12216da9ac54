/*
 * Binds a list of vendors to RecyclerView rows that show each vendor's banner image, or a text
 * placeholder. bindItem builds a banner URL from the vendor id and the column count, then checks
 * the Volley request queue's cache. A cached entry's bytes are decoded through Glide. Otherwise
 * the title is shown with a spinner and a network image request is queued. Both image paths
 * compare the holder's current adapter position with the bound position before showing a bitmap,
 * so a recycled row never shows another vendor's banner. Row clicks go to the hosting context,
 * which is cast to OnVendorClickListener at construction.
 */
package com.miraren.kdovp.Business;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.miraren.kdovp.network.ResizableImageRequest;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class VendorAdapter extends RecyclerView.Adapter {


    /**
     * Used for Glide, resources and fonts, and also the source of the click listener.
     */
    private Context context;
    private OnVendorClickListener listener;
    /**
     * The adapter owns this list, and setVendors clears and refills it in place; the
     * single-argument constructor starts it as a new empty ArrayList.
     */
    private List<Vendor> vendors;

    public VendorAdapter(Context context) {
        this(context, new ArrayList<Vendor>());
    }

    public VendorAdapter(Context context, List<Vendor> vendors) {
        this.vendors = vendors;
        this.context = context;
        // The context doubles as the click callback, so a hosting activity must implement
        // OnVendorClickListener to receive row clicks.
        attachListener(context);
    }

    public interface OnVendorClickListener {
        void onVendorClick(Vendor vendor, int position);
    }

    /**
     * A failed network request only hides the spinner, so the vendor title set by showMessage
     * stays visible as the row's content.
     */
    private Response.ErrorListener createErrorListener(final VendorViewHolder viewHolder) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                viewHolder.progressBar.setVisibility(View.GONE);
            }
        };
    }

    /**
     * A context that does not implement the interface leaves listener null, because the cast
     * failure is swallowed.
     */
    private void attachListener(Context context) {
        try {
            listener = (OnVendorClickListener) context;
        } catch (final ClassCastException e) {
        }
    }

    /**
     * Sets the bitmap first, then swaps the spinner and text for the image.
     */
    private void showBitmap(final VendorViewHolder viewHolder, final Bitmap bitmap) {
        viewHolder.imageView.setImageBitmap(bitmap);
        showImage(viewHolder);
    }

    /**
     * Loading state: the spinner and translated title are visible and the image is hidden until
     * showBitmap receives a bitmap.
     */
    private void showMessage(final VendorViewHolder viewHolder, final String title) {
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        viewHolder.progressText.setVisibility(View.VISIBLE);
        viewHolder.imageView.setVisibility(View.GONE);
        viewHolder.progressText.setText(VVPollApp.getInstance().translate(title));
        AppUtils.applyNativeFace(context, viewHolder.progressText);
    }

    // decodes the cached image bytes; the bitmap is only shown if the holder still shows this position
    private void loadImage(final VendorViewHolder holder, byte[] data, final int position) {
        Glide.with(context)
                .load(data)
                .asBitmap()
                .listener(new RequestListener<byte[], Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, byte[] model, Target<Bitmap> pTarget, boolean fromCache, boolean isFirstResouce) {
                        // Returning true from both callbacks stops Glide from setting the result
                        // on the target itself. The bitmap therefore reaches the view only through
                        // showBitmap, and only while the holder still shows this position.
                        if (holder.getAdapterPosition() != position) return true;
                        showBitmap(holder, resource);
                        return true;
                    }

                    @Override
                    public boolean onException(Exception e, byte[] model, Target<Bitmap> target, boolean isFirstResource) {
                        return true;
                    }
                })
                .override(holder.imageView.getLayoutParams().width, holder.imageView.getLayoutParams().height)
                .into(holder.imageView);
    }

    /**
     * Volley response path, with the same position check as loadImage, so bitmaps that arrive
     * after the holder was rebound to another row are dropped.
     */
    private Response.Listener<Bitmap> createImageListener(final VendorViewHolder viewHolder, final int position) {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                if (viewHolder.getAdapterPosition() != position) return;
                showBitmap(viewHolder, response);
            }
        };
    }

    /**
     * Width is the screen width less dpToPixels(48), and height is a fixed dpToPixels(137). The
     * view gets fresh RelativeLayout params, so any size from the layout file is replaced.
     */
    private void setImageSize(VendorViewHolder viewHolder) {
        int width = AppUtils.getScreenWidth() - AppUtils.dpToPixels(48);
        int height = AppUtils.dpToPixels(137);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        viewHolder.imageView.setLayoutParams(params);
    }

    private void showImage(VendorViewHolder viewHolder) {
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.progressText.setVisibility(View.GONE);
        viewHolder.imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return vendors.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return newViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((VendorViewHolder) holder, position);
    }

    /**
     * Chooses one of three row states: a cached banner, a loading row that may later get a network
     * banner, or the Coming Soon text for an entry with an empty id.
     */
    public void bindItem(final VendorViewHolder viewHolder, final int position) {
        final Vendor vendor = vendors.get(position);
        if (vendor.id.length() > 0) {
            setImageSize(viewHolder);

            // For example, id "12" with a column count of 2 yields splashAdsUrl +
            // "/12/FullBanner2.jpg", so each column count has its own image.
            String imageUrl = ServerUrls.splashAdsUrl + "/" + vendor.id + "/FullBanner" + String.valueOf(AppUtils.getColumnCount()) + ".jpg";

            // Looks up the URL in the Volley queue's cache, where the request below is allowed to
            // store its response.
            Cache cache = RequestManager.getInstance().getRequestQueue().getCache();
            Cache.Entry entry = cache.get(imageUrl);

            if (entry == null) {
                showMessage(viewHolder, vendor.title);

                // When offline, no request is queued and only the spinner is hidden, so the title
                // stays as the row's content.
                if (AppUtils.isNetworkConnected()) {
                    ResizableImageRequest request = new ResizableImageRequest(imageUrl, createImageListener(viewHolder, position), 0, 0, Bitmap.Config.ARGB_8888, createErrorListener(viewHolder));
                    request.setShouldCache(true);

                    // Volley's DefaultRetryPolicy takes a 20 s initial timeout, 2 retries and a
                    // backoff multiplier of 1. The timeout doubles on each retry: 20 s, then 40 s,
                    // then 80 s, for at most three attempts.
                    request.setRetryPolicy(new DefaultRetryPolicy(
                            20000,
                            2,
                            1f));

                    request.setPriority(Request.Priority.HIGH);
                    RequestManager.getInstance().addToRequestQueue(request, "Request Business Category Image");
                } else {
                    viewHolder.progressBar.setVisibility(View.GONE);
                }
            } else {
                loadImage(viewHolder, entry.data, position);
            }

            // The click callback reads the list at the position captured when the row was bound.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onVendorClick(vendors.get(position), position);
                }
            });
        } else {
            // Cancels any pending Glide load on this recycled view before it is reused as a
            // placeholder row.
            Glide.clear(viewHolder.imageView);
            viewHolder.itemView.setOnClickListener(null);
            viewHolder.imageView.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.progressText.setVisibility(View.VISIBLE);
            viewHolder.progressText.setText(VVPollApp.getInstance().translate("Coming Soon"));
            // Placeholder text is sized in raw pixels, because getDimensionPixelSize already
            // converts the dimension.
            viewHolder.progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.title_bar_text_size));
            AppUtils.applyNativeFace(context, viewHolder.progressText);
        }
    }

    /**
     * Copies into the owned list rather than keeping the caller's list, then redraws every row.
     */
    public void setVendors(List<Vendor> vendors) {
        this.vendors.clear();
        this.vendors.addAll(vendors);
        notifyDataSetChanged();
    }

    public VendorAdapter.VendorViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_business_item, parent, false);

        return new VendorAdapter.VendorViewHolder(view);
    }

    /**
     * Holds the row's image, spinner and text views, found by id in rv_business_item.
     */
    public static class VendorViewHolder extends RecyclerView.ViewHolder {

        RoundedImageView imageView;
        private ProgressBar progressBar;
        private TextView progressText;

        public VendorViewHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.imgItem);
            progressBar = view.findViewById(R.id.progressBar);
            progressText = view.findViewById(R.id.progressText);

            // Both progress views start hidden; bindItem decides which ones to show.
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
        }
    }
}
