/*
 * Shows the queued message images and drives each one's upload to the server, one multipart
 * request per row. Binding a row reloads the queue from imageDb and paints the row from the stored
 * IsUploaded and ImageUploadStatus values. It then marks the row done, marks it failed for lack of
 * network, or starts retryUpload. retryUpload reaches UploadTask through mainHandler, and
 * UploadTask queues a POST tagged with TAG_PREFIX plus the position. Its callbacks write status 2
 * (done) or 3 (failed) back to the database and to the row's views. Failure paths call
 * broadcastUploadStatus, which updates the listener, posts a notification and sends a broadcast
 * intent.
 */
package com.miraren.kdovp.imgpicker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.BitmapUtils;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.RequestManager;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.MessageImageUpload;
import com.miraren.kdovp.network.MultipartRequest;
import com.miraren.kdovp.preference.NotificationContent;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadImageAdapter extends RecyclerView.Adapter<UploadImageAdapter.UploadViewHolder> {

    // Request tag prefix; the item position is appended to it
    public static final String TAG_PREFIX = "b";
    // Prefix shared by every upload request this adapter queues, for checking whether the queue is idle
    public static final String UPLOAD_QUEUE_TAG = TAG_PREFIX;
    /**
     * Used to inflate rows and for Glide loads in bindItem.
     */
    private Context context;
    /**
     * Only null-checked and counted; row contents come from fresh imageDb queries, not from this
     * list.
     */
    private ArrayList<MessageImageUpload> uploadImages;
    /**
     * Together with uploadInProgress, picks which branch bindItem takes for rows that are not yet
     * uploaded.
     */
    private boolean autoRetry;
    private boolean uploadInProgress;
    /**
     * Set true before the first request is queued and never set back to false in this class;
     * isValidJson parses only while it is true.
     */
    private boolean requestPending;
    /**
     * Optional; every call through it is guarded by a null check.
     */
    private UploadListener listener;
    /**
     * Holds the per-image upload flags, and every bind, click and callback re-reads it.
     */
    private DbManager imageDb;
    /**
     * Runs UploadTask.startUpload for retryUpload, so the request and its view changes start on
     * this handler's thread.
     */
    private Handler mainHandler;
    /**
     * Hidden once no rows with a 0 count remain in getMessageImageUploadCount.
     */
    private TextView statusText;
    private NotificationManager notificationManager;
    /**
     * Configured in place by showUploadNotification and built in showUploadResult; it must be set
     * before any broadcastUploadStatus call.
     */
    private NotificationCompat.Builder notificationBuilder;
    private Intent uploadIntent;

    public UploadImageAdapter(Context context, ArrayList<MessageImageUpload> uploadImages, TextView statusText,
                              boolean autoRetry, boolean uploadInProgress) {
        this.context = context;
        this.uploadImages = uploadImages;
        this.statusText = statusText;
        this.autoRetry = autoRetry;
        this.uploadInProgress = uploadInProgress;
        this.imageDb = DbManager.getInstance();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationBuilder = new NotificationCompat.Builder(context,
                context.getResources().getString(R.string.default_notification_channel_id));
        if (context instanceof UploadListener)
            this.listener = (UploadListener) context;
    }

    /**
     * Builds the intent on first use and caches it, so later calls return the same instance even
     * when given a different context. CLEAR_TOP with SINGLE_TOP delivers the intent to an existing
     * UploadImageInfoProgress on top of the task instead of stacking a new one.
     */
    private Intent buildUploadIntent(Context context) {
        if (uploadIntent == null) {
            uploadIntent = new Intent(context, UploadImageInfoProgress.class);
            uploadIntent.putExtra("com.miraren.newmsgimageupload", true);
            uploadIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return uploadIntent;
    }

    @Override
    public int getItemCount() {
        // The count follows the field list, while bindItem reads row data from a separate database
        // query at the same position.
        return uploadImages != null ? uploadImages.size() : 0;
    }

    @Override
    public UploadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final UploadViewHolder holder, final int position) {
        bindItem(holder, position);
    }

    public UploadViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.upload_imageinfo_item, parent, false);
        return new UploadViewHolder(v);
    }

    /**
     * Reads a fresh database list (argument -1 passed as is) on every bind, so the row reflects
     * the latest stored status. Any exception is swallowed, which can leave the row partly bound.
     */
    public void bindItem(final UploadViewHolder holder, final int position) {

        try {
            ArrayList<MessageImageUpload> uploadImages = imageDb.getAllImagesToUpload(-1);
            // If either list is null, a toast appears and the row's views keep whatever they
            // showed before.
            if(uploadImages == null || this.uploadImages == null) {
                Toast.makeText(context, "Some Error Occured !!!", Toast.LENGTH_SHORT).show();
                return;
            }

            Glide.with(context).load(uploadImages.get(position).ImageUrl)
                    .into(holder.thumbnail);
            // Concatenating with an empty string turns a null description into the text "null"
            // instead of throwing.
            holder.infoText.setText(uploadImages.get(position).ctImageInfo.caption + "");
            // The click handler queries the database again at click time, because the status may
            // have changed since binding. Status 1 (request in flight) is ignored, status 3 is
            // retried, and an uploaded row switches to the done icon and stores status 2. The
            // position is the one captured at bind time.
            holder.statusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<MessageImageUpload> uploadImages = imageDb.getAllImagesToUpload(-1);
                    if(uploadImages == null || uploadImages.size() <= 0)
                        return;
                    if (uploadImages.get(position).IsUploaded == 0) {
                        if (uploadImages.get(position).ImageUploadStatus == 1)
                            return;

                        if (uploadImages.get(position).ImageUploadStatus == 3) {
                            retryUpload(position, holder.progressBar, holder.statusIcon, holder.successIcon);
                        }
                    } else if (uploadImages.get(position).IsUploaded == 1){
                        holder.progressBar.setVisibility(View.GONE);
                        holder.statusIcon.setVisibility(View.GONE);
                        holder.successIcon.setVisibility(View.VISIBLE);
                        holder.successIcon.setBackgroundResource(R.drawable.image_uploaded_icon);
                        imageDb.setImageUploadStatus(uploadImages.get(position).ImageUrl, 2);
                    }
                }
            });

            // An uploaded row shows the done icon and stores status 2. When
            // getMessageImageUploadCount(0) then returns 0, the entry is deleted and the status
            // text is hidden.
            if(uploadImages.get(position).IsUploaded == 1) {
                holder.progressBar.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
                holder.successIcon.setVisibility(View.VISIBLE);
                holder.successIcon.setBackgroundResource(R.drawable.image_uploaded_icon);
                imageDb.setImageUploadStatus(uploadImages.get(position).ImageUrl, 2);
                if(imageDb.getMessageImageUploadCount(0) == 0) {
                    imageDb.deleteMessageImageUploadEntry();
                    statusText.setVisibility(View.GONE);
                }
            } else {
                // With autoRetry and network, this branch only shows the spinner and stores status
                // 1; it sends no request. Without network, it cancels any request tagged for this
                // row and marks the row failed. In every other case retryUpload runs. For example,
                // position 4 uses the tag "b4".
                if (!uploadInProgress) {
                    if (autoRetry) {
                        if (AppUtils.isNetworkConnected()) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                            imageDb.setImageUploadStatus(uploadImages.get(position).ImageUrl, 1);
                        } else {
                            //No internet
                            RequestManager.getInstance().getRequestQueue().cancelAll(TAG_PREFIX + position);
                            holder.progressBar.setVisibility(View.GONE);
                            holder.statusIcon.setVisibility(View.VISIBLE);
                            holder.statusIcon.setBackgroundResource(R.drawable.upload_image_new);
                            uploadImages.get(position).ImageUploadStatus = 3;
                            imageDb.setImageUploadStatus(uploadImages.get(position).ImageUrl, 3);
                            broadcastUploadStatus();
                        }
                    } else {
                        retryUpload(position, holder.progressBar, holder.statusIcon, holder.successIcon);
                    }
                } else if (uploadImages.get(position).ImageUploadStatus == 1
                        && !RequestManager.getInstance().getRequestQueue().isQueueEmpty(TAG_PREFIX + position)) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    retryUpload(position, holder.progressBar, holder.statusIcon, holder.successIcon);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * With network, a new thread posts back to mainHandler, so UploadTask starts asynchronously
     * after the caller returns, and its exceptions are swallowed. Without network, it cancels the
     * tagged request, stores status 3, shows the retry icon and broadcasts. This is the same state
     * bindItem's offline branch produces.
     */
    private void retryUpload(final int position, final ProgressBar progressBar,
                             final ImageView uploadIcon, ImageView doneIcon) {

        if (AppUtils.isNetworkConnected()) {
            // Posts the upload to the main handler from a worker thread
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                new UploadTask(progressBar, uploadIcon, doneIcon).startUpload(position);
                            } catch (Exception ex) {
                                ArrayList<MessageImageUpload> images = imageDb.getAllImagesToUpload(-1);
                                if (images == null || position >= images.size())
                                    return;
                                progressBar.setVisibility(View.GONE);
                                uploadIcon.setVisibility(View.VISIBLE);
                                uploadIcon.setBackgroundResource(R.drawable.upload_image_new);
                                imageDb.setImageUploadStatus(images.get(position).ImageUrl, 3);
                                if (listener != null)
                                    listener.onItemUploaded(position);
                                broadcastUploadStatus();
                            }
                        }
                    });
                }
            };
            (new Thread(r)).start();
        } else {
            // No internet
            ArrayList<MessageImageUpload> uploadImages = imageDb.getAllImagesToUpload(-1);
            RequestManager.getInstance().getRequestQueue().cancelAll(TAG_PREFIX + position);
            progressBar.setVisibility(View.GONE);
            uploadIcon.setVisibility(View.VISIBLE);
            uploadIcon.setBackgroundResource(R.drawable.upload_image_new);
            uploadImages.get(position).ImageUploadStatus = 3;
            imageDb.setImageUploadStatus(uploadImages.get(position).ImageUrl, 3);
            broadcastUploadStatus();
        }
    }

    /**
     * Caches the row's views once per holder. successIcon starts hidden, so only the bind and
     * callback paths make it visible.
     */
    public class UploadViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private ProgressBar progressBar;
        private TextView infoText;
        private ImageView statusIcon;
        private ImageView successIcon;

        public UploadViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.imageToUpload);
            progressBar = itemView.findViewById(R.id.uploadProgressBar);
            infoText = itemView.findViewById(R.id.image_info_text);
            statusIcon = itemView.findViewById(R.id.imageUploadStatusID);
            successIcon = itemView.findViewById(R.id.imageUploadSucessID);
            successIcon.setVisibility(View.GONE);
        }
    }

    // Class to upload a message-image to server
    private class UploadTask {
        /**
         * These views belong to the row that started the upload, and the callbacks update them
         * whenever the response arrives.
         */
        final ProgressBar progressBar;
        final ImageView uploadIcon;
        final ImageView doneIcon;

        UploadTask(ProgressBar progressBar, ImageView uploadIcon, ImageView doneIcon) {
            this.progressBar = progressBar;
            this.uploadIcon = uploadIcon;
            this.doneIcon = doneIcon;
        }

        /**
         * Takes one database snapshot when called. getParams, getFileParams and the exception path
         * read this snapshot, while the response and error callbacks query the database again.
         * Network is checked once, at call time.
         */
        private void startUpload(final int position) {
            final ArrayList<MessageImageUpload> uploadImages = imageDb.getAllImagesToUpload(-1);

            if (AppUtils.isNetworkConnected()) {

                // Must come before any response is checked, because isValidJson skips parsing
                // while this flag is false.
                setRequestPending(true);
                String url = ConfigManager.shared().getV1ApiUrlPath();
                MultipartRequest uploadMultipartRequest = new MultipartRequest(Request.Method.POST, url,
                        new Response.Listener<NetworkResponse>() {
                            public void onResponse(NetworkResponse response) {
                                // Decodes the response body with the platform default charset.
                                String json = new String(response.data);

                                try {
                                    ArrayList<MessageImageUpload> uploadImages = imageDb.getAllImagesToUpload(-1);
                                    // An empty or null queue returns silently, with no listener
                                    // callback and no broadcast.
                                    if (uploadImages == null || uploadImages.size() <= 0) return;

                                    // A body that is neither a JSON object nor a JSON array marks
                                    // the row failed (status 3) and broadcasts.
                                    if (!isValidJson(json)) {
                                        // Error
                                        progressBar.setVisibility(View.GONE);
                                        uploadIcon.setVisibility(View.VISIBLE);
                                        uploadIcon.setBackgroundResource(R.drawable.upload_image_new);
                                        uploadImages.get(position).ImageUploadStatus = 3;
                                        imageDb.setImageUploadStatus(uploadImages.get(position).ImageUrl,3);
                                        broadcastUploadStatus();
                                    }
                                    else {
                                        GetJSONResponseHelper.MessagePhotoUploadResponse result = new Gson().
                                                fromJson(json, GetJSONResponseHelper.MessagePhotoUploadResponse.class);
                                        // Success needs Status 1 and Navigation equal to
                                        // "KeepSame", ignoring case. A null Navigation throws
                                        // here, and the catch below turns that into a failure.
                                        if (result.Status == 1 && result.Navigation.equalsIgnoreCase("KeepSame")) {
                                            progressBar.setVisibility(View.GONE);
                                            uploadIcon.setVisibility(View.GONE);
                                            doneIcon.setVisibility(View.VISIBLE);
                                            doneIcon.setBackgroundResource(R.drawable.image_uploaded_icon);
                                            uploadImages.get(position).ImageUploadStatus = 2;
                                            // Deletes the thumbnail file once the server has
                                            // accepted the image.
                                            AppUtils.deleteFileAtPath(uploadImages.get(position).ctImageInfo.editedPath); //deleting thumbnail file
                                            // Writes two fields, uploaded flag 1 and status 2. The
                                            // success path sends no broadcast or notification.
                                            imageDb.setImageUploaded(uploadImages.get(position).ImageUrl, 1);//ImageUploaded Status
                                            imageDb.setImageUploadStatus(uploadImages.get(position).ImageUrl, 2);//Done status
                                        }
                                        else {
                                            // ErrorThrown
                                            progressBar.setVisibility(View.GONE);
                                            uploadIcon.setVisibility(View.VISIBLE);
                                            uploadIcon.setBackgroundResource(R.drawable.upload_image_new);
                                            uploadImages.get(position).ImageUploadStatus = 3;
                                            imageDb.setImageUploadStatus(uploadImages.get(position).ImageUrl, 3);
                                            broadcastUploadStatus();
                                        }
                                    }
                                    // The listener hears about every finished attempt, successful
                                    // or failed.
                                    if (listener != null)
                                        listener.onItemUploaded(position);


                                } catch (Exception ex) {
                                    // Any exception from parsing or view updates marks the row
                                    // failed using the snapshot taken in startUpload, not a fresh
                                    // query.
                                    progressBar.setVisibility(View.GONE);
                                    uploadIcon.setVisibility(View.VISIBLE);
                                    uploadIcon.setBackgroundResource(R.drawable.upload_image_new);
                                    uploadImages.get(position).ImageUploadStatus = 3;
                                    imageDb.setImageUploadStatus(uploadImages.get(position).ImageUrl, 3);

                                    if (listener != null)
                                        listener.onItemUploaded(position);

                                    broadcastUploadStatus();
                                    ex.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unlike the response path, this re-queries the database with no empty
                        // check before indexing by position.
                        System.out.println("////// error + " + error);
                        ArrayList<MessageImageUpload> uploadImages = imageDb.getAllImagesToUpload(-1);

                        progressBar.setVisibility(View.GONE);
                        uploadIcon.setVisibility(View.VISIBLE);
                        uploadIcon.setBackgroundResource(R.drawable.upload_image_new);
                        uploadImages.get(position).ImageUploadStatus = 3;
                        imageDb.setImageUploadStatus(uploadImages.get(position).ImageUrl, 3);

                        if (listener != null)
                            listener.onItemUploaded(position);

                        broadcastUploadStatus();
                    }
                }
                ) {
                    // Form fields for the POST. Values come from the startUpload snapshot, and the
                    // description is trimmed.
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("Function", "MessagePhotoUpload");
                        params.put("LoginToken", VVPollApp.getInstance().getSessionManager().getToken());
                        params.put("MessageRequestID", String.valueOf(uploadImages.get(position).MessageRequestID));
                        params.put("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
                        params.put("PhotoDescription", uploadImages.get(position).ctImageInfo.caption.trim());
                        params.put("OS", "Android");
                        params.put("AppVersion", String.valueOf(VVPollApp.getAppVersion(VVPollApp.getInstance().getApplicationContext())));

                        return params;
                    }

                    // The file name is the position zero-padded to two digits: 3 gives "03.jpeg",
                    // 12 gives "12.jpeg". The content type is guessed from the ".jpeg" extension.
                    // The edited copy is preferred and the original image is used only when
                    // editedPath is empty. It is decoded within 1500 by 1500 bounds and
                    // re-encoded as JPEG.
                    @Override
                    protected Map<String, Object> getFileParams() {
                        Map<String, Object> fileParams = new HashMap<>();
                        String photoName = String.format("%02d.jpeg", position);
                        String imgPath = uploadImages.get(position).ctImageInfo.editedPath.length() == 0 ?
                                uploadImages.get(position).ctImageInfo.originalPath : uploadImages.get(position).ctImageInfo.editedPath;
                        Bitmap bmProfile = BitmapUtils.decodeSampledBitmapFromFile(Bitmap.Config.ARGB_8888, imgPath, 1500, 1500);
                        fileParams.put("imgMessage", new MultipartRequest.FilePart(photoName, bitmapToJpeg(bmProfile), URLConnection.guessContentTypeFromName(photoName)));
                        return fileParams;
                    }
                };

                // The tag lets the offline branches cancel this row's request by position. The row
                // shows in-progress and stores status 1 only after the request is queued.
                RequestManager.getInstance().addToRequestQueue(uploadMultipartRequest, TAG_PREFIX + position);
                progressBar.setVisibility(View.VISIBLE);
                uploadIcon.setVisibility(View.GONE);
                doneIcon.setVisibility(View.GONE);
                uploadImages.get(position).ImageUploadStatus = 1;
                imageDb.setImageUploadStatus(uploadImages.get(position).ImageUrl, 1);
            } else {
                // The network was lost between retryUpload's check and this one. The row is marked
                // failed the same way as the other offline branches, and the listener is also told
                // the item finished.
                RequestManager.getInstance().getRequestQueue().cancelAll(TAG_PREFIX + position);
                progressBar.setVisibility(View.GONE);
                uploadIcon.setVisibility(View.VISIBLE);
                uploadIcon.setBackgroundResource(R.drawable.upload_image_new);
                uploadImages.get(position).ImageUploadStatus = 3;
                imageDb.setImageUploadStatus(uploadImages.get(position).ImageUrl, 3);

                if (listener != null)
                    listener.onItemUploaded(position);

                broadcastUploadStatus();
            }
        }
    }

    /*Converts the bitmap to formatted JPEG image*/
    private byte[] bitmapToJpeg(Bitmap imageBitmap) {
        // Encodes at quality 85 entirely in memory; the returned bytes are the multipart file
        // body.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        return baos.toByteArray();
    }

    /**
     * Tries an object first, then an array. "[1]" fails as an object but parses as an array, so it
     * returns true, while "<html>" fails both and returns false. While requestPending is false it
     * returns true without parsing.
     */
    private boolean isValidJson(String imgMsgUploadResponse) {
        boolean isJSON = true;

        if (isRequestPending()) {
            try {
                new JSONObject(imgMsgUploadResponse);
            } catch (JSONException ex1) {
                try {
                    new JSONArray(imgMsgUploadResponse);
                } catch (JSONException ex2) {
                    // is not JSON
                    isJSON = false;
                }
            }
        }
        return isJSON;
    }

    /**
     * onItemUploaded follows each finished attempt. onDataChanged and onUploadStateChanged(true)
     * follow each broadcastUploadStatus call.
     */
    interface UploadListener {
        void onUploadStateChanged(boolean uploadInProgress);

        void onDataChanged();

        void onItemUploaded(int position);
    }

    private void setRequestPending(boolean status) {
        requestPending = status;
    }

    private boolean isRequestPending() {
        return requestPending;
    }

    /**
     * Posts the notification first, then updates the listener, then broadcasts. The broadcast
     * extra is 3 when the network is connected and 1 when it is not, and this is independent of
     * the row's stored status.
     */
    private void broadcastUploadStatus() {
        showUploadResult();

        if (listener != null) {
            listener.onDataChanged();
            listener.onUploadStateChanged(true);
        }
        // broadcast intent
        Intent intent = new Intent("com.miraren.uploadPostMessageAction");
        // extras
        int status = AppUtils.isNetworkConnected() ? 3 : 1;
        intent.putExtra("com.miraren.uploadstatus", status);
        VVPollApp.getInstance().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * When online, the title is "Message Post Error" and the text is its translation. Offline, the
     * title is empty and the text is the translated "No Internet Connection". Count 0 and max 0
     * are passed on. Each call reuses notification id 1235, which replaces the previous
     * notification rather than adding another.
     */
    private void showUploadResult() {
        NotificationContent notificationContent = new NotificationContent(VVPollApp.getInstance().getApplicationContext());
        String somethingWentWrong = "Message Post Error";
        String contentTextStr;
        if (!AppUtils.isNetworkConnected()) {
            somethingWentWrong = "";
            contentTextStr = VVPollApp.getInstance().translate("No Internet Connection");
        } else {
            contentTextStr = VVPollApp.getInstance().translate(somethingWentWrong);
        }

        notificationContent.setTitleAndText(somethingWentWrong, contentTextStr);
        notificationContent.count = 0;
        notificationContent.setSmallIcon(android.R.drawable.stat_sys_upload_done);
        notificationContent.setExpanded(false);
        showUploadNotification(VVPollApp.getInstance().getApplicationContext(), notificationContent,
                0, false);

        Notification notification = notificationBuilder.build();

        // Add as notification
        notificationManager.notify(1235, notification);
    }

    /**
     * The PendingIntent uses the same request code 1235 with FLAG_UPDATE_CURRENT, so the cached
     * upload intent's extras replace those of any pending one. The shared notificationBuilder is
     * reconfigured in place, and max and indeterminate are passed to it together with the
     * content's count.
     */
    private void showUploadNotification(Context appContext,
                                        NotificationContent notificationContent, int max, boolean indeterminate) {

        PendingIntent pendingIntent = PendingIntent.getActivity(appContext,
                1235, buildUploadIntent(appContext),
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().setBigContentTitle(notificationContent.getTitle2()).bigText(
                notificationContent.getText());
        notificationBuilder.setSmallIcon(notificationContent.getSmallIcon())
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setOngoing(notificationContent.isExpanded())
                .setContentTitle(notificationContent.getTitle2())
                .setOnlyAlertOnce(true)
                .setProgress(max, notificationContent.count, indeterminate)
                .setStyle(bigTextStyle)
                .setContentIntent(pendingIntent)
                .setContentText(notificationContent.getText());
    }
}
