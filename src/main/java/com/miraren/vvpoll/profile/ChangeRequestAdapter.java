/*
 * Shows a list of change requests in a RecyclerView, one row per item, with type, person name,
 * status, optional comments, submission time, an action button and the person's picture. Each bind
 * fills the row from its item, labels the button VIEW or EDIT by status, and calls
 * loadPersonImage. That method serves the picture from the Volley cache, or queues a network
 * request whose reply is applied only if the row still shows the same position. Button taps go to
 * a ChangeRequestListener taken from the Context, and setItems swaps the content and redraws every
 * row.
 */
package com.miraren.vvpoll.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.kdovp.models.GetJSONResponseHelper.ChangeRequestListItem;
import com.miraren.kdovp.network.ResizableImageRequest;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class ChangeRequestAdapter  extends RecyclerView.Adapter<ChangeRequestAdapter.ChangeRequestViewHolder>{

    /**
     * Held by reference, so setItems clears and refills the very list the caller passed to the
     * constructor.
     */
    private List<ChangeRequestListItem> items;
    private Context context;
    private ChangeRequestListener listener;

    public ChangeRequestAdapter(final Context context, final List<ChangeRequestListItem> items) {
        super();
        this.items = items;
        this.context = context;
        // The listener comes from the context, so a host that does not implement the interface
        // leaves it null and a button tap then does nothing.
        attachListener(context);
    }
    /**
     * Failures are ignored, so the image view keeps the loading placeholder that was set before
     * the request was queued.
     */
    private Response.ErrorListener errorListener(final ImageView img) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }
    private void attachListener(final Context context) {
        try {
            this.listener = (ChangeRequestListener) context;
        } catch (ClassCastException cause) {
            // listener stays null when the context does not implement it
        }
    }
    /**
     * Looks the URL up in the Volley cache first, and a hit is decoded on the calling thread and
     * shown at once. On a miss the placeholder goes in, and a request is queued only when the
     * device is online, so offline rows keep the placeholder.
     */
    private void loadPersonImage(final ChangeRequestViewHolder holder, final int position, final String personImageUrl) {
        Cache c = RequestManager.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = c.get(personImageUrl);
        if (entry == null) {
               AppUtils.loadImageInto(context, R.drawable.loading_img, holder.personImage, 50, 50);
            if (AppUtils.isNetworkConnected()) {

                ResizableImageRequest imageRequest = new ResizableImageRequest(personImageUrl, createImageListener(holder, position),
                        //not to do resize
                        0, 0, Bitmap.Config.ARGB_8888, errorListener(holder.personImage));

                imageRequest.setShouldCache(true);
                // 20 second timeout, two retries, backoff multiplier 1.
                imageRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 2, 1f));
                imageRequest.setPriority(com.android.volley.Request.Priority.HIGH);
                // With caching on, the reply is stored under this URL, so the cache lookup above
                // can hit on later binds of the same person.
                RequestManager.getInstance().addToRequestQueue(imageRequest, "Request Person Image");

            }
        }
        else {
            // The cache entry holds the raw response bytes, which are decoded here at full size
            // without scaling.
            Bitmap bmp = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
            holder.personImage.setImageBitmap(bmp);
        }
    }
    private Response.Listener<Bitmap> createImageListener(final ChangeRequestViewHolder holder, final int position) {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // Rows are recycled, so a reply that arrives after this holder was rebound to
                // another position is dropped instead of showing the wrong person's picture.
                if (holder.getAdapterPosition() == position)
                    holder.personImage.setImageBitmap(bitmap);
            }
        };
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ChangeRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_change_request, parent, false);
        return new ChangeRequestAdapter.ChangeRequestViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ChangeRequestViewHolder holder, final int position) {
        final ChangeRequestListItem item = items.get(position);
        holder.typeText.setText(item.Type);
        AppUtils.applyNativeFace(context, holder.typeText);
        holder.personNameText.setText(item.ForPersonName);
        AppUtils.applyNativeFace(context, holder.personNameText);
        holder.statusText.setText("Status : " + item.Status);
        AppUtils.applyNativeFace(context, holder.statusText);
        // Comments is expected non-null; an empty string hides the line with GONE so it takes no
        // space in the row.
        if (item.Comments.length() > 0) {
            holder.commentsText.setVisibility(View.VISIBLE);
            holder.commentsText.setText("Comments : " + item.Comments);
            AppUtils.applyNativeFace(context, holder.commentsText);
        }
        else
            holder.commentsText.setVisibility(View.GONE);
        holder.whenText.setText("When : " + item.WhenSubmitted);
        AppUtils.applyNativeFace(context, holder.whenText);
        // Case-insensitive match: Approved or Canceled gives VIEW, and any other status, including
        // null, gives EDIT.
        if ( "Approved".equalsIgnoreCase(item.Status) || "Canceled".equalsIgnoreCase(item.Status)) {
            holder.actionButton.setText("VIEW");
        }
        else {
            holder.actionButton.setText("EDIT");
        }
        // A new click listener is set on every bind so a tap reports the ID of the item now shown
        // in this row, not one bound earlier.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onRequestClick(item.ID);
            }
        });
        loadPersonImage(holder, position, item.ForPersonImage);
    }

    public void setItems(List<ChangeRequestListItem> requests) {
        // Clearing and refilling keeps the same list object the adapter reads from;
        // notifyDataSetChanged then rebinds all rows.
        items.clear();
        items.addAll(requests);
        notifyDataSetChanged();
    }

    /**
     * Looks each child view up once per inflated row, so binds don't search the layout again.
     */
    public static class ChangeRequestViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView personImage;
        TextView typeText;
        TextView personNameText;
        TextView commentsText;
        TextView statusText;
        TextView whenText;
        Button actionButton;

        public ChangeRequestViewHolder(View v){
            super(v);
            typeText = v.findViewById(R.id.text_req_type);
            personImage = v.findViewById(R.id.img_for_person);
            personNameText = v.findViewById(R.id.textview_for_person);
            statusText = v.findViewById(R.id.textview_status);
            commentsText = v.findViewById(R.id.textview_comments);
            whenText = v.findViewById(R.id.textview_when_submitted);
            actionButton = v.findViewById(R.id.btnSubmit);
        }
    }
    public interface ChangeRequestListener {
        public void onRequestClick(final long requestId);
    }
}
