/*
 * Wraps a Context to post notifications. On Android O and later, the constructor registers a
 * high-importance channel whose id and name are both the default channel id string. It uses a
 * green light and private lockscreen visibility, so notifications built with that id have a
 * channel to land in. The NotificationManager is fetched lazily and then reused for each notify
 * call.
 */
package com.miraren.kdovp.preference;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import com.miraren.vvpoll.R;

public class NotificationHelper extends ContextWrapper {
  private NotificationManager notificationManager;

  public NotificationHelper(Context context) {
    super(context);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
          getString(R.string.default_notification_channel_id), NotificationManager.IMPORTANCE_HIGH);

      channel.setLightColor(Color.GREEN);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      getNotificationManager().createNotificationChannel(channel);
    }
  }

  private NotificationManager getNotificationManager() {
    if (notificationManager == null)
      notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    return notificationManager;
  }

  public void showNotification(int id, Notification notification) {
    getNotificationManager().notify(id, notification);
  }
}
