/*
 * Starts the message service whenever this broadcast arrives. It picks queued job work or a plain
 * started service by platform version, and logs failures instead of letting them escape onReceive.
 */
package com.miraren.kdovp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.miraren.vvpoll.AppUtils;
import com.miraren.kdovp.service.MsgIntentService;
import com.miraren.kdovp.service.MsgJobIntentService;

public class MsgAlarmReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // From Android 8.0 (API 26) apps can't freely start background services, so on those
            // versions the work is enqueued through the job-based service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent msgIntent = new Intent(context, MsgJobIntentService.class);
                MsgJobIntentService.enqueueWork(context, msgIntent);
            } else {
                context.startService(new Intent(context, MsgIntentService.class));
            }
        } catch (Exception e) {
            AppUtils.logError(context, "MsgAlarmReceiver onReceive error:", e);
        }
    }
}
