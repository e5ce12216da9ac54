/*
 * Schedules a repeating wakeup alarm that broadcasts to MsgAlarmReceiver, so message checks recur
 * at the interval taken from the current config.
 */
package com.miraren.kdovp.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miraren.vvpoll.ServerUrls;
import com.miraren.kdovp.models.ConfigManager;

public class MsgBootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, MsgAlarmReceiver.class);
        // Request code 0 with no flags gives back the same PendingIntent for an equal intent, so
        // setting the alarm again replaces it rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device. The first trigger
        // is at ServerUrls.expiryTime, and the inexact interval lets the system batch alarms.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, ServerUrls.expiryTime, ConfigManager.shared().getServiceIntervalTime(), pendingIntent);
    }
}
