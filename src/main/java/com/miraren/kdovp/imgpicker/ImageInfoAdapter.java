/*
 * Shows a read-only list of message images with their upload state, taken from the list passed in
 * at construction. Each bind loads the thumbnail, or the full image when there is no thumbnail,
 * and rotates it once the bitmap is ready. It then shows a spinner, a done icon or a retry icon
 * according to ImageUploadStatus. onItemRangeChanged ignores its range and rebinds every row.
 */
package com.miraren.kdovp.imgpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.R;
import com.miraren.kdovp.models.MessageImageUpload;

import java.io.File;
import java.util.ArrayList;

class ImageInfoAdapter extends RecyclerView.Adapter<ImageInfoAdapter.ImageInfoViewHolder> {

    private Context context;
    private ArrayList<MessageImageUpload> images;

    /**
     * Keeps the caller's list reference, so the caller's later changes appear after the next
     * notify.
     */
    ImageInfoAdapter(Context context, ArrayList<MessageImageUpload> images) {
        this.context = context;
        this.images = images;
    }
    @Override
    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public ImageInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final ImageInfoViewHolder holder, final int position) {
        bindItem(holder, position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so an item's id changes when it moves.
        return position;
    }

    public ImageInfoViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.upload_imageinfo_item, parent, false);
        return new ImageInfoViewHolder(v);
    }

    /**
     * Status 2 shows the done icon, status 3 shows the retry icon in the same successIcon view,
     * and any other value shows the spinner. statusIcon is never changed here. Exceptions are
     * swallowed, which can leave a row partly bound.
     */
    public void bindItem(final ImageInfoViewHolder holder, final int position) {

        try {
            if (images == null) {
                Toast.makeText(context, "Some Error Occured !!!", Toast.LENGTH_SHORT).show();
                return;
            }
            // Image's thumbnail will be loaded in img view with rotation animation.
            final CTImageInfo ctImageInfo = images.get(position).ctImageInfo;
            loadThumbnail(ctImageInfo, holder.thumbnail);
            holder.infoText.setText(images.get(position).ctImageInfo.caption);

            if (images.get(position).ImageUploadStatus == 2) {
                holder.progressBar.setVisibility(View.GONE);
                holder.successIcon.setVisibility(View.VISIBLE);
                holder.successIcon.setBackgroundResource(R.drawable.image_uploaded_icon);
            } else if (images.get(position).ImageUploadStatus == 3) {
                holder.progressBar.setVisibility(View.GONE);
                holder.successIcon.setVisibility(View.VISIBLE);
                holder.successIcon.setBackgroundResource(R.drawable.upload_image_new);
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.successIcon.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
        }
    }

    private void loadThumbnail(final CTImageInfo ctImageInfo, final ImageView imageView) {
        // Falls back to the original image when editedPath is empty.
        String thumbnailPath = ctImageInfo.editedPath.length() == 0 ?
                ctImageInfo.originalPath : ctImageInfo.editedPath;
        // The signature includes the file's last-modified time, so a rewritten file is reloaded
        // instead of served from cache. A missing file yields 0. onException returns true, so the
        // failure counts as handled. onResourceReady returns false, so the bitmap is still set
        // before the rotation to ctImageInfo.rotation is applied.
        Glide.with(context)
                .load(thumbnailPath)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        imageView.startAnimation(AppUtils.createRotateAnimation(0.0F, ctImageInfo.rotation, 0L));
                        return false;
                    }
                })
                .dontAnimate()
                .signature(new MediaStoreSignature("", new File(thumbnailPath).lastModified(), 0))
                .into(imageView);
    }

    /**
     * Both arguments are ignored and every row is rebound.
     */
    void onItemRangeChanged(int positionStart, int itemCount) {
        this.notifyDataSetChanged();
    }

    /**
     * successIcon starts hidden, so bindItem's status branches decide when it appears.
     */
    public class ImageInfoViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private ProgressBar progressBar;
        private TextView infoText;
        private ImageView statusIcon;
        private ImageView successIcon;

        public ImageInfoViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.imageToUpload);
            progressBar = itemView.findViewById(R.id.uploadProgressBar);
            infoText = itemView.findViewById(R.id.image_info_text);
            statusIcon = itemView.findViewById(R.id.imageUploadStatusID);
            successIcon = itemView.findViewById(R.id.imageUploadSucessID);
            successIcon.setVisibility(View.GONE);
        }
    }
}
