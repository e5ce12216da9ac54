/*
 * Binds family relatives to list rows. Each row shows a status icon, the relation with an optional
 * area, the name and a photo. Photos come from the Volley cache when present; otherwise a
 * placeholder is shown and a download is queued. photoListener applies the bitmap only if the row
 * has not moved. Tapping a row opens that relative's profile page.
 */
package com.miraren.vvpoll.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.network.ResizableImageRequest;

import java.util.List;

public class FamilyAdapter extends RecyclerView.Adapter<FamilyAdapter.FamilyViewHolder>{

    private List<GetJSONResponseHelper.FamilyRelative> relatives;
    private Context    context;
    /**
     * Added to the bound position when checking whether a downloaded photo still belongs to a row;
     * 0 unless the constructor is given another value.
     */
    private int offset = 0;

    public FamilyAdapter(Context ctx, List<GetJSONResponseHelper.FamilyRelative> relativesList,
                         int profilesMovedOffset) {
        relatives = relativesList;
        context = ctx;
        offset = profilesMovedOffset;
    }

    /**
     * The listener does nothing, so a failed download leaves the placeholder that loadPhoto set.
     */
    private Response.ErrorListener errorListener(final ImageView photo){
        return new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    /**
     * A cache hit decodes the stored bytes into a bitmap synchronously. A miss shows the loading
     * placeholder and, only when the network is connected, queues a download. Offline, the
     * placeholder stays until the row is bound again.
     */
    private void loadPhoto(final FamilyViewHolder holder, final int position,
                           final String photoUrl){

        //Load Image from Cache
        Cache.Entry cacheEntry = RequestManager.getInstance().getRequestQueue().
                getCache().get(photoUrl);

        //If no cache available, request
        //the image and save to Cache
        if (cacheEntry == null) {
            //Show placeholder image
            AppUtils.loadImageInto(context, Integer.valueOf(R.drawable.loading_img),
                    holder.photo, 50, 50);

            //Request for new image
            if (AppUtils.isNetworkConnected()) {
                ResizableImageRequest imageRequest = new ResizableImageRequest(
                        photoUrl, photoListener(holder, position),
                        0, 0, Bitmap.Config.ARGB_8888, errorListener(holder.photo));
                imageRequest.setShouldCache(true);
                // Waits up to 20000 ms per attempt with 2 retries and Volley's default backoff
                // multiplier.
                imageRequest.setRetryPolicy(new DefaultRetryPolicy(
                        20000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                imageRequest.setPriority(Request.Priority.HIGH);

                RequestManager.getInstance().addToRequestQueue(imageRequest,
                        "Request Family Image");
            }
        } else {
            //Load image from cache
            Bitmap profilePhoto = BitmapFactory.decodeByteArray(cacheEntry.data, 0,
                    cacheEntry.data.length);
            // The cache is keyed by the photo URL, so a photo saved by the request above is found
            // here on the next bind.
            holder.photo.setImageBitmap(profilePhoto);
        }
    }

    private Response.Listener<Bitmap> photoListener(final FamilyViewHolder holder,
                                                    final int position){
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {

                // For example, with offset 0, a row bound to position 3 and then recycled to
                // position 7 drops the late bitmap for position 3, so it never shows the wrong
                // person.
                if (holder.getAdapterPosition() == position+offset) { //set the photo, only if position has not changed
                    holder.photo.setImageBitmap(response);
                }
            }
        };
    }

    @Override public int getItemCount() {
        return relatives.size();
    }

    public void bindRelative(final FamilyViewHolder relativeHolder,
                             final int position) {
        // Icon rule: IsAlive 0 shows the non-alive icon. Otherwise IsActive 1 shows the active
        // icon. Any other combination hides the icon.
        final GetJSONResponseHelper.FamilyRelative relative = relatives.get(position);

        //Set alive status, if not alive or active
        if (relative.IsAlive == 0) {
            relativeHolder.aliveStatus.setVisibility(View.VISIBLE);

            // setBackground exists only from API level 16, so older devices use the older
            // setBackgroundDrawable call.
            if (Build.VERSION.SDK_INT < 16) {
                relativeHolder.aliveStatus.setBackgroundDrawable(context.getResources().getDrawable(
                        R.drawable.ic_non_alive));
            } else {
                relativeHolder.aliveStatus.setBackground(context.getResources().getDrawable(
                        R.drawable.ic_non_alive));
            }
        } else {
            if (relative.IsActive == 1) {
                relativeHolder.aliveStatus.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT < 16) {
                    relativeHolder.aliveStatus.setBackgroundDrawable(context.getResources().getDrawable(
                            R.drawable.ic_active));
                } else {
                    relativeHolder.aliveStatus.setBackground(context.getResources().getDrawable(
                            R.drawable.ic_active));
                }
            } else {
                relativeHolder.aliveStatus.setVisibility(View.GONE);
            }
        }

        //Set Relation with Area
        relativeHolder.relation.setText(relative.Relation + (
                (relative.Area.length() != 0) ? "- "+relative.Area : "")
        );
        // Monospace is set first, and then applyNativeFace is applied on top of it.
        relativeHolder.relation.setTypeface(Typeface.MONOSPACE);
        AppUtils.applyNativeFace(context, relativeHolder.relation);

        relativeHolder.name.setText(relative.Name);
        AppUtils.applyNativeFace(context, relativeHolder.name);

        //Load Photo
        loadPhoto(relativeHolder, position, relative.Photo);

        //Item Onclick
        relativeHolder.itemView.setOnClickListener(new View.OnClickListener() {
            // The listener captures this relative, so the profile opened is the one bound when the
            // row was last drawn.
            @Override public void onClick(View view) {
                //Open Profile Page
                AppUtils.startViewProfileActivity(context, relative.ProfileID,
                        1, false);
            }
        });

    }

    @Override public FamilyViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View item = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.family_fragment_item, parent, false);
        return new FamilyViewHolder(item);
    }

    @Override public void onBindViewHolder(FamilyViewHolder contact, int position) {
        bindRelative(contact, position);
    }

    /**
     * Holds the four views looked up once per inflated row, so rebinding does not search the
     * layout again.
     */
    public static class FamilyViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        ImageView aliveStatus;
        TextView name;
        TextView relation;

        public FamilyViewHolder(View itemView) {
            super(itemView);

            photo  = itemView.findViewById(R.id.imgPerson);
            aliveStatus = itemView.findViewById(R.id.imgAliveActive);
            name   = itemView.findViewById(R.id.personName);
            relation  = itemView.findViewById(R.id.lblPerson);
        }
    }

}
