/*
 * Builds Android notifications from a NotificationContent and a PendingIntent that fires on tap,
 * and cancels posted ones. buildNotification uses the RemoteViews-based legacy form below API 16
 * or when the compat builder throws; otherwise it uses a NotificationCompat notification with the
 * content's own style. buildExpandedNotification always makes an inbox-style list of the content's
 * titles. Both compat paths use the channel id from resources, a 64 dp large icon, all defaults
 * and auto-cancel. buildNotification then tries to attach a customized-icon marker through
 * reflection, which quietly does nothing when the needed class or field is absent.
 */
package com.miraren.vvpoll;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.miraren.kdovp.preference.NotificationContent;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class NotificationBuilder {

    /**
     * Supplies resources, the channel id string and the package name for RemoteViews.
     */
    private Context context;

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    // Marks the notification as using a customized icon on MIUI; does nothing elsewhere
    private void applyMiuiCustomIcon(Notification notification) {
        try {
            // 1) Create an instance of 'MiuiNotification'
            Class miuiNotificationClass = Class.forName("android.app.MiuiNotification");
            // newInstance needs an accessible no-arg constructor. The notification itself is only
            // changed in step 3, so a failure in steps 1 or 2 leaves it untouched.
            Object miuiNotification = miuiNotificationClass.newInstance();

            // 2) Set the field 'customizedIcon' to the 'MiuiNotification' instance
            Field field = miuiNotification.getClass().getDeclaredField("customizedIcon");
            field.setAccessible(true);
            field.set(miuiNotification, true);

            // 3) Set the instance of 'MiuiNotification' to the field 'extraNotification' of Notification
            Field extraNotificationField = notification.getClass().getField("extraNotification");
            extraNotificationField.setAccessible(true);
            extraNotificationField.set(notification, miuiNotification);
        } catch (Exception e) {
            // Ignore this exception
        }
    }

    /**
     * Cancel all the open push notifications
     */
    public static void dismissAllNotifications(Context context) {
        // Cancels through the application context held by VVPollApp. A SecurityException is
        // dropped silently, while any other exception is logged.
        try {
            Context ac = VVPollApp.getInstance().getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) ac
                    .getSystemService(ac.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (SecurityException e) {
        } catch (Exception e) {
            AppUtils.logGlobalError("NotificationBuilder dismissAllInboxNotification error:", e);
        }
    }

    /**
     * Cancel a specific open push notification
     */
    public static void dismissNotification(Context context, int notificationID) {
        // Same error handling as dismissAllNotifications, but only the notification posted under
        // this id is removed.
        try {
            Context ac = VVPollApp.getInstance().getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) ac
                    .getSystemService(ac.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationID);
        } catch (SecurityException e) {
        } catch (Exception e) {
            AppUtils.logGlobalError("NotificationBuilder dismissInboxNotification error:", e);
        }
    }

    private Notification buildCompatNotification(NotificationContent content, PendingIntent pi) {
        // The large icon is requested as a square whose side is 64 dp converted to pixels.
        int iconWH = AppUtils.dpToPixels(64);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getResources().getString(R.string.default_notification_channel_id))
                .setSmallIcon(content.getSmallIcon())
                .setLargeIcon(content.getLargeIconSized(iconWH, iconWH))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentTitle(content.getTitle2())
                .setStyle(content.build())
                .setContentIntent(pi)
                .setContentText(content.getText());

        // Priority 1 is NotificationCompat.PRIORITY_HIGH, which asks for the notification to be
        // shown more prominently.
        if (Build.VERSION.SDK_INT >= 16)
            builder.setPriority(1);

        return builder.build();
    }

    private Notification buildLegacyNotification(NotificationContent content, PendingIntent contentIntent) {
        int iconWH = AppUtils.dpToPixels(64);
        // Uses the older constructor plus a RemoteViews layout holding the large icon, the small
        // icon and the text. The content's title and style are not shown on this path.
        Notification notification = new Notification(
                content.getSmallIcon(),
                content.getText(),
                System.currentTimeMillis());
        // FLAG_AUTO_CANCEL removes the notification once tapped, matching setAutoCancel on the
        // compat paths.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        RemoteViews notificationView = new RemoteViews(context.getPackageName(),
                R.layout.custom_notification);
        notificationView.setImageViewBitmap(R.id.image,
                content.getLargeIconSized(iconWH, iconWH));
        notificationView.setImageViewResource(R.id.smallIcon, content.getSmallIcon());
        notificationView.setTextViewText(R.id.notification_text, content.getText());
        notification.contentView = notificationView;
        notification.contentIntent = contentIntent;
        notification.defaults = android.app.Notification.DEFAULT_ALL;

        return notification;
    }

    private Notification buildInboxNotification(NotificationContent content, PendingIntent pi) {
        int iconWH = AppUtils.dpToPixels(64);
        // The content text becomes the expanded title and the big text becomes the summary. Each
        // entry of getTitles becomes one line, so an empty list gives an inbox with no lines.
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                .setBigContentTitle(content.getText())
                .setSummaryText(content.getBigText());

        // Add each line of the event titles
        ArrayList<CharSequence> titles = content.getTitles();
        for (int i = 0; i < titles.size(); i++)
            style.addLine(titles.get(i));

        return new NotificationCompat.Builder(context, context.getResources().getString(R.string.default_notification_channel_id))
                .setSmallIcon(content.getSmallIcon())
                .setLargeIcon(content.getLargeIconSized(iconWH, iconWH))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentTitle(content.getTitle2())
                .setStyle(style)
                .setContentIntent(pi)
                .setContentText(content.getText())
                .build();
    }

    public Notification buildNotification(NotificationContent content,
                                          PendingIntent pi) {

        Notification n;

        // Below API 16 the legacy form is used directly. On newer versions any exception from the
        // compat builder is logged and the legacy form is built instead, so a notification is
        // still returned.
        if (Build.VERSION.SDK_INT < 16)
            n = buildLegacyNotification(content, pi);
        else {

            try {
                n = buildCompatNotification(content, pi);
            } catch (Exception e) {
                AppUtils.logGlobalError("NotificationBuilder buildNotification error:",
                        e);
                n = buildLegacyNotification(content, pi);
            }
        }
        // Add customization option only for MIUI devices
        applyMiuiCustomIcon(n);
        return n;
    }


    /**
     * Always builds the inbox style, without the API-level fallback or the icon marker that
     * buildNotification applies.
     */
    public Notification buildExpandedNotification(NotificationContent content,
                                                  PendingIntent pi) {
        return buildInboxNotification(content, pi);
    }

}
