/*
 * Binds a list of named profile fields into rows, one row per field, all from the same layout. A
 * field named Logo is drawn as an image, taken from the Volley cache by its URL or fetched into
 * it, and its value text is hidden; every other field shows its value as text. Tapping the logo
 * opens the image viewer when a business name is set, and otherwise the change-request screen for
 * the profile.
 */
package com.miraren.vvpoll.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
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

public class FieldsAdapter extends RecyclerView.Adapter {
    private List<GetJSONResponseHelper.Field> fields;
    private Context context;
    /**
     * Decides what a logo tap does: a non-empty name opens the image viewer, an empty one the
     * change-request screen; it must not be null.
     */
    private String businessName;
    /**
     * Profile the fields belong to; it is used in the logo request tag and by both tap targets.
     */
    private long profileId;

    public FieldsAdapter(Context context, List<GetJSONResponseHelper.Field> data, String bizName, long id) {
        fields = data;
        this.context = context;
        businessName = bizName;
        profileId = id;
    }

    /**
     * Scales the fetched logo to its width and height passed through AppUtils.dpToPixels, the same
     * scaling the cache-hit path applies, so both paths give the same size.
     */
    private Response.Listener<Bitmap> createImageListener(final ImageView viewToShow) {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                viewToShow.setImageBitmap(AppUtils.scaleBitmapToWidth(response, AppUtils.dpToPixels(response.getWidth()), AppUtils.dpToPixels(response.getHeight())));
            }
        };
    }

    private Response.ErrorListener createImageErrorListener(final ImageView viewToShow) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed fetch falls back to the placeholder at 160 by 80, the same size shown
                // while loading.
                AppUtils.loadImageInto(context, R.drawable.loading_img, viewToShow, 160, 80);
            }
        };
    }

    @Override
    public int getItemCount() {
        return fields.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one row layout, so viewType is not used.
        return createFieldHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindField((FieldViewHolder) holder, position);
    }

    /**
     * Each branch sets the visibility of both fieldValue and fieldImage, so a reused holder never
     * keeps the other kind of row's views.
     */
    public void bindField(FieldViewHolder vh, int field) {
        GetJSONResponseHelper.Field f = fields.get(field);

        vh.fieldType.setText(f.Name);
        AppUtils.applyNativeFace(context, vh.fieldType);

        // The match on the field name is exact and case-sensitive, and for the logo the Value
        // holds the image URL.
        if (f.Name.equals("Logo")) {
            vh.fieldImage.setVisibility(View.VISIBLE);
            vh.fieldType.setGravity(Gravity.CENTER_VERTICAL);
            //Image Cache
            final RequestQueue requestQueue = RequestManager.getInstance().getRequestQueue();
            final Cache cache = requestQueue.getCache();
            Cache.Entry imageEntry = cache.get(f.Value);
            if (imageEntry == null) {
                //Not in Cache
                AppUtils.loadImageInto(context, R.drawable.loading_img, vh.fieldImage, 160, 80);

                if (AppUtils.isNetworkConnected()) {
                    ResizableImageRequest imageRequest = new ResizableImageRequest(f.Value,
                            createImageListener(vh.fieldImage), 0, 0, Bitmap.Config.ARGB_8888, createImageErrorListener(vh.fieldImage));
                    imageRequest.setShouldCache(true);
                    imageRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    imageRequest.setPriority(Request.Priority.HIGH);
                    // The tag includes the profile ID, so each profile's logo fetch has its own
                    // tag.
                    RequestManager.getInstance().addToRequestQueue(imageRequest, "Request Business Logo Image " + String.valueOf(profileId));
                }
            } else {
                // Cached bytes are decoded and then scaled the same way as a network result.
                Bitmap bm = BitmapFactory.decodeByteArray(imageEntry.data, 0, imageEntry.data.length);
                vh.fieldImage.setImageBitmap(AppUtils.scaleBitmapToWidth(bm, AppUtils.dpToPixels(bm.getWidth()), AppUtils.dpToPixels(bm.getHeight())));
            }

            vh.fieldValue.setVisibility(View.GONE);
            vh.fieldImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // businessName is read at tap time; an empty name sends the user to the
                    // change-request screen instead.
                    if (businessName.length() != 0) {
                        AppUtils.startViewImageActivity(context, profileId, "Business Logo", businessName);
                    } else {
                        AppUtils.startChangeRequestActivity(context, profileId, 1);
                    }
                }
            });
        } else {
            vh.fieldValue.setVisibility(View.VISIBLE);
            // Values longer than 25 characters top-align the label: a 30-character value gives
            // TOP, and a 10-character one gives CENTER_VERTICAL.
            vh.fieldType.setGravity((f.Value.length() > 25) ? Gravity.TOP : Gravity.CENTER_VERTICAL);
            vh.fieldValue.setText(f.Value);

            vh.fieldImage.setVisibility(View.GONE);

            AppUtils.applyNativeFace(context, vh.fieldValue);
        }
    }

    public FieldViewHolder createFieldHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_fragment_fields,
                        parent, false);

        return new FieldViewHolder(v);
    }

    public static class FieldViewHolder extends RecyclerView.ViewHolder {
        TextView fieldType;
        TextView fieldValue;
        ImageView fieldImage;

        public FieldViewHolder(View v) {
            super(v);
            fieldType = v.findViewById(R.id.ctType);
            fieldValue = v.findViewById(R.id.ctValue);
            fieldImage = v.findViewById(R.id.ctImg);
        }
    }
}
