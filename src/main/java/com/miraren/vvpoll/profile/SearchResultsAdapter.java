/*
 * Binds search results of two kinds, held in an untyped list, into rows inflated from a layout the
 * caller chooses. SearchProfile items show only name, village and area text; FastSearchProfile
 * items also show an alive/active icon and a person image taken from the Volley cache or fetched
 * into it. A row tap goes to the hosting context when it implements ItemClickListener, passing the
 * position the row was bound at. Image fetches check, before setting the image, that the holder
 * still shows the row it was bound for.
 */
package com.miraren.vvpoll.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.network.ResizableImageRequest;

import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter {
    /**
     * Set from the context in the constructor; it stays null when the context does not implement
     * ItemClickListener.
     */
    private ItemClickListener clickListener;
    /**
     * May mix SearchProfile and FastSearchProfile items; an element of any other type gets only
     * the typeface and the tap handler.
     */
    private List<?> items;
    private Context context;
    /**
     * Layout ID inflated for every row, whatever the item kind.
     */
    private int itemLayout;

    public SearchResultsAdapter(Context context, List<?> newItems, int layout) {
        items = newItems;
        this.context = context;
        attachListener(context);
        itemLayout = layout;
    }

    /**
     * A failed cast is swallowed and leaves clickListener null.
     */
    private void attachListener(Context context) {
        try {
            clickListener = (ItemClickListener) context;
        } catch (ClassCastException e) {
        }
    }

    /**
     * Listener to handle click events
     */
    public interface ItemClickListener {
        void onItemClick(int pos);
    }

    /**
     * Shows the image view, then either decodes the cached bytes at once or loads a placeholder
     * and, when online, queues a fetch; when offline the placeholder stays.
     */
    private void loadImage(final SearchViewHolder vh, final int position, String imgPath) {
        vh.personImage.setVisibility(View.VISIBLE);

        //Image Cache
        final RequestQueue requestQueue = RequestManager.getInstance().getRequestQueue();
        final Cache cache = requestQueue.getCache();
        Cache.Entry imageEntry = cache.get(imgPath);
        if (imageEntry == null) {
            //Not in Cache
            AppUtils.loadImageInto(context, R.drawable.loading_img, vh.personImage, 50, 50);

            if (AppUtils.isNetworkConnected()) {
                ResizableImageRequest imageRequest = new ResizableImageRequest(imgPath,
                        createImageListener(vh, position), 0, 0, Bitmap.Config.ARGB_8888, createImageErrorListener());
                imageRequest.setShouldCache(true);
                imageRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                imageRequest.setPriority(Request.Priority.HIGH);
                RequestManager.getInstance().addToRequestQueue(imageRequest, "Request Family Image");
            }
        } else {
            vh.personImage.setImageBitmap(BitmapFactory.decodeByteArray(imageEntry.data, 0, imageEntry.data.length));
        }
    }

    /**
     * Captures the holder and the position it was bound for, because holders are reused while
     * scrolling. For example, a holder bound at 5 that is reused for 12 before the reply arrives
     * reports position 12, so the image is not set.
     */
    private Response.Listener<Bitmap> createImageListener(final SearchViewHolder vh, final int position) {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // Only show the image if the holder still shows the same item
                if (vh.getAdapterPosition() == position) {
                    vh.personImage.setImageBitmap(response);
                }
            }
        };
    }

    /**
     * Failures do nothing, so the placeholder stays in place.
     */
    private Response.ErrorListener createImageErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSearchHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SearchViewHolder) holder, position);
    }

    /**
     * Binds by item class; the tap handler captures cachePos, the position at bind time.
     */
    public void bindItem(SearchViewHolder vh, final int cachePos) {
        Object object = items.get(cachePos);
        if (object instanceof GetJSONResponseHelper.SearchProfile) {
            GetJSONResponseHelper.SearchProfile p = (GetJSONResponseHelper.SearchProfile) object;
            vh.personName.setText(p.Name);
            vh.village.setText(p.Village);
            // The comma appears only when both parts are non-empty: village A and area B give the
            // area text ",B", and an empty village gives just "B".
            vh.area.setText((((p.Village.length() != 0) && (p.Area.length() != 0)) ? "," : "") + p.Area);
        } else if (object instanceof GetJSONResponseHelper.FastSearchProfile) {
            GetJSONResponseHelper.FastSearchProfile p = (GetJSONResponseHelper.FastSearchProfile) object;

            // Not alive shows the non-alive icon whatever IsActive is; alive but inactive hides
            // the icon; alive and active shows the active icon.
            if (!p.IsAlive) {
                vh.aliveActiveImage.setVisibility(View.VISIBLE);
                // setBackground exists only from API 16 on, so older versions use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < 16) {
                    vh.aliveActiveImage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_non_alive));
                } else {
                    vh.aliveActiveImage.setBackground(context.getResources().getDrawable(R.drawable.ic_non_alive));
                }
            } else if (!p.IsActive) {
                vh.aliveActiveImage.setVisibility(View.GONE);
            } else {
                vh.aliveActiveImage.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT < 16) {
                    vh.aliveActiveImage.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_active));
                } else {
                    vh.aliveActiveImage.setBackground(context.getResources().getDrawable(R.drawable.ic_active));
                }
            }

            vh.personName.setText(p.PersonName);
            vh.village.setText(p.SecondLine);

            loadImage(vh, cachePos, p.ImageUrl);
        }

        AppUtils.applyNativeFace(context, vh.personName);
        AppUtils.applyNativeFace(context, vh.village);
        AppUtils.applyNativeFace(context, vh.area);

        /**
         * Attaching click listeners
         */
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(cachePos);
            }
        });
    }

    /**
     * Inflates the caller's layout for every row, so viewType is not used.
     */
    public SearchViewHolder createSearchHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(itemLayout,
                        parent, false);

        return new SearchViewHolder(v);
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        ImageView personImage;
        TextView personName;
        TextView village;
        TextView area;
        ImageView aliveActiveImage;

        public SearchViewHolder(View v) {
            super(v);
            personImage = v.findViewById(R.id.imgPerson);
            personName = v.findViewById(R.id.txtPersonName);
            village = v.findViewById(R.id.txtVillage);
            area = v.findViewById(R.id.txtArea);
            aliveActiveImage = v.findViewById(R.id.imgAliveActive);
        }
    }
}
