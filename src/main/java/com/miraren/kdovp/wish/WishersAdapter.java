/*
 * Feeds a RecyclerView with a mixed list of rows. Each MultipleRowModel's type picks a wisher row
 * (2), a sort-section header (1) or a progress-bar row (anything else), and onBindViewHolder sends
 * each holder class to its own bind method. Wisher rows show a name, a place, a relative wish time
 * and a photo, taken from the Volley cache or fetched through RequestManager. When built with a
 * RecyclerView that uses a LinearLayoutManager, a scroll listener calls OnLoadMoreListener near
 * the end of the list and sets isLoading. That flag blocks further calls until resetLoading runs.
 */
package com.miraren.kdovp.wish;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.kdovp.models.MultipleRowModel;
import com.miraren.kdovp.models.Wisher;
import com.miraren.kdovp.network.ResizableImageRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the raw Adapter type so one adapter can return three holder classes; binding tells them
 * apart with instanceof.
 */
public class WishersAdapter extends
        RecyclerView.Adapter {

    /**
     * The very list passed to the three-argument constructor, not a copy, so replaceItems also
     * changes the caller's list.
     */
    private List<MultipleRowModel> items;
    /**
     * Sets how close to the end a load starts: with 20 rows and the last visible position at 17,
     * 20 <= 17 + 3, so onLoadMore fires.
     */
    private int visibleThreshold = 3;
    private OnLoadMoreListener loadMoreListener;
    /**
     * Set when onLoadMore is called and cleared only by resetLoading, so each further scroll event
     * does not request another page.
     */
    private boolean isLoading;
    /**
     * Null unless the Context implements OnItemClickListener; see attachListener.
     */
    private OnItemClickListener itemClickListener;
    private Context context;

    /**
     * Written by the scroll listener; firstVisibleItem holds the layout manager's total item
     * count, not a position.
     */
    private int firstVisibleItem, lastVisibleItem;

    public WishersAdapter(Context context) {
        this(context, new ArrayList<MultipleRowModel>());
    }

    /**
     * Pages only if a LinearLayoutManager is already set on recyclerView; with any other or no
     * manager, no scroll listener is added and loadMoreListener is never called.
     */
    public WishersAdapter(final Context context, RecyclerView recyclerView) {

        this(context, new ArrayList<MultipleRowModel>());

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView,
                                       int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    firstVisibleItem = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // Fires on the first scroll that brings the last visible row within
                    // visibleThreshold of the end while no load is running; with no listener set,
                    // nothing is marked as loading.
                    if (!isLoading
                            && (firstVisibleItem <= (lastVisibleItem + visibleThreshold))) {
                        if (loadMoreListener != null) {
                            isLoading = true;
                            loadMoreListener.onLoadMore();
                        }
                    }
                }
            });
        }
    }

    /**
     * Keeps nItems by reference and, if context implements OnItemClickListener, uses it for
     * section clicks.
     */
    public WishersAdapter(Context context, List<MultipleRowModel> nItems) {
        items = nItems;
        this.context = context;
        attachListener(context);
    }

    private Response.ErrorListener createErrorListener(ImageView imageView) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (items != null && items.size() > 0) ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {

        // A null row falls back to the default view type 0, which onCreateViewHolder turns into a
        // progress row; the progress binder never reads items.
        MultipleRowModel rowData = items.get(position);
        if (rowData != null) {
            return rowData.type;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType) {

        RecyclerView.ViewHolder viewHolder;
        // Type 2 is a wisher row and type 1 a section header; every other type, including a null
        // row's 0, gets the progress-bar layout.
        if (viewType == 2) {
            View view = LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.wish_list_item,
                    parent, false);
            viewHolder = new PersonViewHolder(view);
        } else if (viewType == 1) {
            viewHolder = createSectionViewHolder(parent, viewType);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_progressbar, parent, false);
            viewHolder = new ProgressViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position) {
        if (holder instanceof PersonViewHolder) {
            PersonViewHolder personViewHolder = (PersonViewHolder) holder;
            bindPersonViewHolder(personViewHolder, position);
        } else if (holder instanceof SectionViewHolder) {
            SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
            bindSectionViewHolder(sectionViewHolder, position);
        } else {
            ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
            bindProgressViewHolder(progressViewHolder);
        }
    }

    private void bindProgressViewHolder(ProgressViewHolder holder) {
        holder.progressBar.setIndeterminate(true);
    }

    private void bindSectionViewHolder(
            SectionViewHolder holder, int position) {

        // Header rows must carry a WishersActivity.SortHeader in content, or this cast throws
        // ClassCastException.
        WishersActivity.SortHeader section =
                (WishersActivity.SortHeader) items.get(position).content;

        holder.titleText.setText(section.title);
        AppUtils.applyNativeFace(context, holder.titleText);

        // Both branches set visibility so a recycled holder drops an earlier row's icon; GONE
        // leaves no space for an unselected header.
        if (section.selected) {
            holder.sectionImage.setVisibility(View.VISIBLE);
            holder.sectionImage.setBackgroundDrawable(context.getResources()
                    .getDrawable(section.iconRes));
        } else {
            holder.sectionImage.setVisibility(View.GONE);
        }
    }

    private void attachListener(Context context) {
        try {
            // The cast fails for a Context that does not implement the interface, so
            // itemClickListener stays null and section clicks are ignored.
            itemClickListener = (OnItemClickListener) context;
        } catch (ClassCastException e) {
            // The context does not handle item clicks.
        }
    }

    private void bindPersonViewHolder(PersonViewHolder holder, int position) {

        final Wisher wisher = (Wisher) items.get(position).content;

        // The three name parts are joined with single spaces, so an empty MiddleName leaves two
        // spaces between the other two.
        holder.nameText.setText(wisher.FirstName + " " + wisher.MiddleName + " " + wisher.LastName);
        AppUtils.applyNativeFace(context, holder.nameText);

        // The comma goes in only when both parts are non-empty: Village "X" and Area "Y" give "X,
        // Y", while Village "" and Area "Y" give just "Y".
        String location = wisher.Village + (wisher.Village.length() != 0 && wisher.Area.length() != 0 ? ", " : "") + wisher.Area;
        // The pattern matches a comma or any run of whitespace.
        holder.locationText.setText(AppUtils.buildTextForLanguage(context, location, ",|\\s+"));

        // WhenWished is read as a GMT time in yyyy-MM-dd HH:mm:ss form; DateUtils shows it as
        // elapsed time to the minute for up to a week, then as a date, each followed by the time
        // of day.
        CharSequence wishTime = DateUtils.getRelativeDateTimeString(context,
                AppUtils.parseDateToMillis(wisher.WhenWished, "yyyy-MM-dd HH:mm:ss", "GMT"),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                0);

        holder.timeText.setText(wishTime);
        AppUtils.applyNativeFace(context, holder.timeText);

        loadImage(holder, position, wisher.ImageUrl);

        // Set on every bind so the listener captures this row's wisher, replacing the one from a
        // recycled row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startViewProfileActivity(context, wisher.ProfileID, 1, false);
            }
        });
    }

    private void loadImage(PersonViewHolder holder, int position, String imageUrl) {

        // A cached response for the URL is drawn at once, so scrolling back to a row needs no
        // network request.
        Cache.Entry entry = RequestManager.getInstance()
                .getRequestQueue().getCache().get(imageUrl);

        // On a cache miss the placeholder goes in first, so a recycled holder does not keep the
        // previous row's photo; when offline, the placeholder stays.
        if (entry == null) {
            AppUtils.loadImageInto(context,
                    R.drawable.loading_img,
                    holder.imageView,
                    50,
                    50);

            if (AppUtils.isNetworkConnected()) {

                ResizableImageRequest imageRequest = new ResizableImageRequest(imageUrl,
                        createImageResponseListener(holder, position),
                        0, 0,
                        Bitmap.Config.ARGB_8888,
                        createErrorListener(holder.imageView));

                // Caching lets the next bind of this URL take the cache branch.
                imageRequest.setShouldCache(true);

                // 20 second timeout, retried twice before failing.
                imageRequest.setRetryPolicy(new DefaultRetryPolicy(
                        20000,
                        2,
                        1.0f));

                // HIGH lets these requests run before NORMAL ones in the same queue.
                imageRequest.setPriority(Request.Priority.HIGH);
                RequestManager.getInstance().addToRequestQueue(imageRequest,
                        "Request Wisher Image");
            }
        } else {
            // A cache hit is decoded from the cached bytes on the calling thread.
            holder.imageView.setImageBitmap(BitmapFactory.decodeByteArray(
                    entry.data, 0, entry.data.length));
        }
    }

    /**
     * position is the row index at bind time; the holder's current position is checked against it
     * when the bitmap arrives.
     */
    private Response.Listener<Bitmap> createImageResponseListener(final PersonViewHolder holder, final int position) {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onBitmapLoaded(response);
            }

            // getAdapterPosition also gives NO_POSITION after notifyDataSetChanged until the next
            // layout, so a bitmap arriving then is dropped as well.
            public void onBitmapLoaded(Bitmap response) {
                // Skip the bitmap if the holder was recycled for another row.
                if (holder.getAdapterPosition() == position) {
                    holder.imageView.setImageBitmap(response);
                }
            }
        };
    }

    /**
     * The click listener is attached once per holder, so it looks up the holder's current position
     * at click time instead of capturing one.
     */
    private RecyclerView.ViewHolder createSectionViewHolder(final ViewGroup parent,
                                                            int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_section, parent, false);
        final WishersAdapter.SectionViewHolder holder = new WishersAdapter.SectionViewHolder(view);

        holder.sectionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //handle the click here
                int position = holder.getAdapterPosition();
                // NO_POSITION means the row was removed or the data changed since the last layout.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                WishersActivity.SortHeader sHeader = (WishersActivity.SortHeader) (items.get(position).content);
                // Only the header titled exactly "All" is reported; clicks on other headers do
                // nothing.
                if (sHeader.title.equals("All")) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(items.get(position), position);
                    }
                }
            }
        });

        return holder;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Replaces the contents in place, keeping the same list object, and rebinds every row.
     */
    public void replaceItems(List<MultipleRowModel> nItems) {
        items.clear();
        items.addAll(nItems);
        notifyDataSetChanged();
    }

    /**
     * Must be called once each page has arrived; until then the scroll listener asks for no more
     * pages.
     */
    public void resetLoading() {
        isLoading = false;
    }

    /**
     * Keeps the four view lookups of a wisher row so binding does not search the layout again.
     */
    public static class PersonViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView nameText;
        TextView locationText;
        TextView timeText;

        public PersonViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imgPerson);
            nameText = view.findViewById(R.id.personName);
            locationText = view.findViewById(R.id.lblLocation);
            timeText = view.findViewById(R.id.lblWishTime);
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public ImageView sectionImage;

        public SectionViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.section_text);
            sectionImage = view.findViewById(R.id.img_section);
            // Lets the icon take clicks on its own; createSectionViewHolder attaches the listener.
            sectionImage.setClickable(true);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Implemented by the Context to hear clicks on the "All" header's icon; it receives the row
     * and its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(MultipleRowModel item, int position);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
