/*
 * Uploads the images attached to a posted message, one multipart request per image, and reports
 * progress through a notification and broadcasts. onCreate creates the single NotificationCompat
 * builder that every notification method reconfigures, so it must run before any of them.
 * onHandleIntent checks the network, shows an indeterminate "Sending Images" foreground
 * notification, then postMsgImages works through the pending database entries. Outcomes go out as
 * notifications and as "com.miraren.uploadPostMessageAction" broadcasts whose uploadstatus is 1
 * for progress, 2 for a result message and 3 for a connection failure. Foreground progress uses
 * notification ID 1234, and results replace it with ID 1235 after stopForeground.
 */
package com.miraren.kdovp.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.core.app.NotificationCompat;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.BitmapUtils;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.R;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.inbox.InboxActivity;
import com.miraren.kdovp.models.ConfigManager;
import com.miraren.kdovp.models.GetJSONResponseHelper;
import com.miraren.kdovp.models.MessageImageUpload;
import com.miraren.kdovp.network.MultipartUploader;
import com.miraren.kdovp.preference.NotificationContent;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class MsgUploadService extends IntentService {

    /**
     * Built once by getInboxIntent and reused for every notification this service instance posts.
     */
    Intent inboxIntent = null;
    private NotificationManager notificationManager;
    /**
     * Each show method overwrites this builder's fields, so build() produces whatever
     * showUploadNotification set last.
     */
    private NotificationCompat.Builder notificationBuilder;

    public MsgUploadService() {
        super("Message Upload Service");
    }

    private Intent getInboxIntent(Context ctx) {
        if (null == inboxIntent) {
            inboxIntent = new Intent(ctx, InboxActivity.class);
            //Flag to resume after image upload notification is clicked
            inboxIntent.putExtra("com.miraren.newmsgimageupload", true);
            // CLEAR_TOP with SINGLE_TOP brings back an existing InboxActivity instead of starting
            // another copy.
            inboxIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return inboxIntent;
    }

    /**
     * Each image is read from its edited path when there is one, otherwise from the original, then
     * decoded with a 1500 by 1500 target, rotated if needed, and posted with the request ID, login
     * token, community ID and trimmed caption. Missing or undecodable files are marked uploaded
     * and counted as skipped. A network failure or a Status 0 "KeepSame" reply stops the loop with
     * a failure report, and any exception is logged and reported the same way.
     */
    private void postMsgImages() {
        //Send message images to remote server
        try {
            DbManager dbApi = DbManager.getInstance();
            // This total feeds the progress text; the list holds the entries still to send, which
            // can be fewer than the total.
            int totalUnsentImages = dbApi.getMessageImageUploadCount(-1);
            ArrayList<MessageImageUpload> list = dbApi.getAllImagesToUpload(0);
            int imagesSkipped = 0;
            boolean cancelled = false;
            for (int i = 0; i < list.size(); i++) {
                // While VVPollApp reports the upload service as running, every upload entry is
                // deleted, a "not sent" result is reported, and the cancelled flag blocks the
                // success report below.
                if (VVPollApp.isMsgUploadServiceRunning()) {
                    //Delete all entries in message Image Upload
                    dbApi.deleteMessageImageUploadEntry();
                    reportResult("The message was not sent.");
                    cancelled = true;
                    break;
                }
                MessageImageUpload imgUploadInfo = list.get(i);
                MultipartUploader multipart = new MultipartUploader(
                        ConfigManager.shared().getV1ApiUrlPath(), "UTF-8", true);

                multipart.addFormField("Function", "MessagePhotoUpload");
                multipart.addFormField("LoginToken", VVPollApp.getInstance().getSessionManager().getToken());
                multipart.addFormField("MessageRequestID", String.valueOf(imgUploadInfo.MessageRequestID));
                multipart.addFormField("CommunityID", String.valueOf(ConfigManager.shared().getCommunityID()));
                multipart.addFormField("PhotoDescription",
                        imgUploadInfo.ctImageInfo.caption.trim());

                // An empty editedPath means there is no edited copy, so the original file is sent.
                String filePath = imgUploadInfo.ctImageInfo.editedPath.length() !=0?
                        imgUploadInfo.ctImageInfo.editedPath :
                        imgUploadInfo.ctImageInfo.originalPath;
                File file = new File(filePath);
                if (!file.exists()) {
                    dbApi.setImageUploaded(imgUploadInfo.ImageUrl, 1);
                    //Skip image that doesn't exists
                    imagesSkipped++;
                    continue;
                }
                // The name comes from the current time in milliseconds, giving names of the form
                // File_<millis>.jpeg.
                String newImageFileName = String.format("File_%d.jpeg", new Date().getTime());
                Bitmap resizedBitmap = BitmapUtils.decodeSampledBitmapFromFile(Bitmap.Config.ARGB_8888,
                        filePath, 1500, 1500);
                if (null == resizedBitmap) {
                    dbApi.setImageUploaded(imgUploadInfo.ImageUrl, 1);
                    //Skip image that could not be decoded
                    imagesSkipped++;
                    continue;
                } else {
                    // Only positive rotations are applied; the filtered createBitmap gives the
                    // turned copy that is uploaded.
                    if (imgUploadInfo.ctImageInfo.rotation > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(imgUploadInfo.ctImageInfo.rotation);
                        resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0,
                                resizedBitmap.getWidth(),
                                resizedBitmap.getHeight(),
                                matrix,
                                true);
                    }
                    multipart.addFilePart(newImageFileName,
                            "imgMessage", resizedBitmap);
                    String serverResponse = multipart.finish();
                    // The bitmap is recycled once finish() has returned, so it must not be used
                    // after this point.
                    resizedBitmap.recycle();
                    // Either reply means there is no usable connection, so uploading stops and the
                    // remaining images stay pending.
                    if ("InternetDown".equals(serverResponse) ||
                            "CaptivePortalNetwork".equals(serverResponse)) {
                        reportConnectionFailure();
                        break;
                    }
                    GetJSONResponseHelper.MessagePhotoUploadResponse response =
                            (new Gson()).fromJson(serverResponse, GetJSONResponseHelper.MessagePhotoUploadResponse.class);
                    // Status 0 with "KeepSame" is a failure that ends the run. Status 0 with any
                    // other navigation moves on to the next image without marking this one
                    // uploaded.
                    if (0 == response.Status) {
                        if (response.Navigation.equalsIgnoreCase("KeepSame")) {
                            reportConnectionFailure();
                            break;
                        }
                        //Do not stop processing the images
                    } else if (1 == response.Status){
                        // Only Status 1 with "KeepSame" marks the image uploaded, deletes the
                        // edited copy and advances progress; other replies leave the entry
                        // pending.
                        if (response.Navigation.equalsIgnoreCase("KeepSame")) {
                            //delete the uploaded image file
                            AppUtils.deleteFileAtPath(imgUploadInfo.ctImageInfo.editedPath);
                            dbApi.setImageUploaded(imgUploadInfo.ImageUrl, 1);
                            // Adds the images outside the list to the position. With 5 in total, 3
                            // in the list and none skipped, the first upload reports image 1 + 5 -
                            // 3 = 3 of 5, which is 60 percent.
                            reportImageProgress(i + 1 - imagesSkipped + totalUnsentImages - list.size(), totalUnsentImages);
                        }
                    }
                }
            }
            /* Report success when no image is left to upload and the upload was not cancelled
             */
            if (dbApi.getMessageImageUploadCount(0) == 0 && !cancelled) {
                dbApi.deleteMessageImageUploadEntry();
                StringBuilder sb = new StringBuilder();
                sb.append("Message Posted Successfully.");
                // With 4 images and 1 skipped, the message ends "(3 of 4 Images Uploaded.)"; with
                // none skipped, only the success line is shown.
                if (0 != imagesSkipped) {
                    sb.append("\n(")
                            .append(String.valueOf(totalUnsentImages - imagesSkipped))
                            .append(" of ")
                            .append(totalUnsentImages)
                            .append(" Images Uploaded.)");
                }
                reportResult(sb.toString());
            }
        } catch (Exception ex) {
            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),
                    "Message Upload Service postMsgImages error:", ex);
            reportConnectionFailure();
        }
    }

    /**
     * progressPercent is shown against a maximum of 100, and the text serves as both title and
     * body.
     */
    private void showProgress(int progressPercent, String text) {
        NotificationContent notificationContent =
                new NotificationContent(VVPollApp.getInstance().getApplicationContext());
        notificationContent.setTitleAndText(text,text);
        notificationContent.count = progressPercent;
        notificationContent.setSmallIcon(android.R.drawable.stat_sys_upload);
        notificationContent.setExpanded(true);
        Context ctx = VVPollApp.getInstance().getApplicationContext();
        showUploadNotification(ctx, notificationContent,
                100, false); //progressMax, progressIndeterminate,

        // Re-posting under 1234 keeps the service in the foreground with the updated progress.
        startForeground(1234, notificationBuilder.build());
    }

    private void reportImageProgress(long imageCount, long totalSentCount) {
        // Multiplies before dividing so integer division keeps whole percents: 3 of 5 gives 300 /
        // 5 = 60.
        int progressPercent =  (int)((100*imageCount)/totalSentCount);
        showProgress((progressPercent),
                "Image " + String.valueOf(imageCount) +
                        " of " + String.valueOf(totalSentCount) + " uploaded.");
        Intent broadcastIntent = new Intent("com.miraren.uploadPostMessageAction");
        broadcastIntent.putExtra("com.miraren.uploadstatus", 1);
        broadcastIntent.putExtra("com.miraren.progress", progressPercent);
        broadcastIntent.putExtra("com.miraren.uploadResponseMessage",
                "Image " + String.valueOf(imageCount) +
                        " of " + String.valueOf(totalSentCount)
                        + " uploaded.");
        VVPollApp.getInstance().getApplicationContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Only configures the shared builder; callers post it with startForeground or notify. Expanded
     * content also makes the notification ongoing. The content intent always uses request code
     * 1235 with FLAG_UPDATE_CURRENT, so one PendingIntent is reused and refreshed.
     */
    private void showUploadNotification(Context ctx, NotificationContent notificationContent, int progressMax, boolean progressIndeterminate) {
        PendingIntent inboxPendingIntent = PendingIntent.getActivity(ctx, 1235, getInboxIntent(ctx),
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(notificationContent.getTitle2())
                .bigText(notificationContent.getText());
        this.notificationBuilder.setSmallIcon(notificationContent.getSmallIcon())
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setOngoing(notificationContent.isExpanded())
                .setContentTitle(notificationContent.getTitle2())
                .setOnlyAlertOnce(true)
                .setProgress(progressMax,
                        notificationContent.count,
                        progressIndeterminate)
                .setStyle(style)
                .setContentIntent(inboxPendingIntent)
                .setContentText(notificationContent.getText());
    }

    /**
     * Sends the final message both as a notification and as a broadcast with uploadstatus 2 and
     * the message text.
     */
    private void reportResult(String msg) {
        showSuccessNotification(msg);
        Intent broadcastIntent = new Intent("com.miraren.uploadPostMessageAction");
        broadcastIntent.putExtra("com.miraren.uploadstatus", 2);
        broadcastIntent.putExtra("com.miraren.uploadResponseMessage", msg);
        VVPollApp.getInstance().getApplicationContext().sendBroadcast(broadcastIntent);
    }

    /**
     * After the error notification, broadcasts uploadstatus 3 with no message text.
     */
    private void reportConnectionFailure() {
        showPostError();
        Intent broadcastIntent = new Intent("com.miraren.uploadPostMessageAction");
        broadcastIntent.putExtra("com.miraren.uploadstatus", 3);
        VVPollApp.getInstance().getApplicationContext().sendBroadcast(broadcastIntent);
    }

    private void showSuccessNotification(String content) {
        // Dropping foreground status and notification 1234 first lets the result appear as a
        // separate, dismissible notification 1235.
        stopForeground(true);
        NotificationContent notificationContent =
                new NotificationContent(VVPollApp.getInstance().getApplicationContext());
        notificationContent.setTitleAndText(content,
                VVPollApp.getInstance().translate(content));
        notificationContent.count = 0;
        notificationContent.setSmallIcon(android.R.drawable.stat_sys_upload_done);
        notificationContent.setExpanded(false);
        Context ctx = VVPollApp.getInstance().getApplicationContext();
        showUploadNotification(ctx, notificationContent, 0, false);
        this.notificationManager.notify(1235,
                this.notificationBuilder.build());
    }

    private void showPostError() {
        // Same sequence as showSuccessNotification, but with the fixed text "Message Post Error".
        stopForeground(true);
        NotificationContent notificationContent =
                new NotificationContent(VVPollApp.getInstance().getApplicationContext());
        String content = "Message Post Error";
        notificationContent.setTitleAndText(content,
                VVPollApp.getInstance().translate(content));
        notificationContent.count = 0;
        notificationContent.setSmallIcon(android.R.drawable.stat_sys_upload_done);
        notificationContent.setExpanded(false);
        Context ctx = VVPollApp.getInstance().getApplicationContext();
        showUploadNotification(ctx, notificationContent, 0, false);
        this.notificationManager.notify(1235,
                this.notificationBuilder.build());
    }


    private void showSendingNotification() {
        NotificationContent notificationContent =
                new NotificationContent(VVPollApp.getInstance().getApplicationContext());
        String content = "Sending Images";
        notificationContent.setTitleAndText(content,
                VVPollApp.getInstance().translate(content));
        notificationContent.count = 0;
        notificationContent.setSmallIcon(android.R.drawable.stat_sys_upload);
        notificationContent.setExpanded(true);
        Context ctx = VVPollApp.getInstance().getApplicationContext();
        // A maximum of 100 with indeterminate set gives an animated bar with no value until the
        // first image finishes.
        showUploadNotification(ctx, notificationContent, 100, true);

        // The service enters the foreground before postMsgImages, so the long upload runs under a
        // visible notification.
        startForeground(1234, this.notificationBuilder.build());
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Both objects must exist before onHandleIntent, since every notification method uses
        // them; the builder targets the app's default notification channel.
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationBuilder = new NotificationCompat.Builder(this, getResources().getString(R.string.default_notification_channel_id));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no network, or when isStopNative() is true, nothing is uploaded and no notification
        // is shown. Instead a broadcast carrying MsgResponse "InternetDown" is sent, without an
        // uploadstatus extra.
        if (!AppUtils.isNetworkConnected()
                || VVPollApp.isStopNative()) {
            Intent broadcastIntent = new Intent("com.miraren.uploadPostMessageAction");
            broadcastIntent.putExtra("MsgResponse", "InternetDown");
            VVPollApp.getInstance().getApplicationContext().sendBroadcast(broadcastIntent);
            return;
        }
        showSendingNotification();
        postMsgImages();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
}
