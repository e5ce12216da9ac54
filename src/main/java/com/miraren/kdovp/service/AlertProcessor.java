/*
 * Runs a background message sync, then marks pending messages as alert-processed and reports the
 * outcome through an optional ResultReceiver. handleIntent does nothing while either message
 * service is running. Otherwise it records the run time and syncs only when the network is
 * connected. It then runs processAlerts even when offline and sends code 0 if any messages were
 * marked, or 1 if none were or an exception occurred.
 */
package com.miraren.kdovp.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.miraren.vvpoll.AppUtils;
import com.miraren.vvpoll.DbManager;
import com.miraren.vvpoll.VVPollApp;
import com.miraren.kdovp.models.Messages;

import java.util.ArrayList;

public class AlertProcessor {

    /**
     * Result code 0 means success and 1 failure, always with an empty Bundle; a null receiver, for
     * example when the intent lacks the extra, is silently skipped.
     */
    private void sendResult(ResultReceiver alarmReceiver, boolean isSuccess) {

        if(alarmReceiver != null) {
            alarmReceiver.send(isSuccess ? 0 : 1, new Bundle());
        }
    }

    // marks all pending messages as alert-processed; true if there were any
    private boolean processAlerts() {

        DbManager dbInstance = DbManager.getInstance();
        ArrayList<Messages> messagesToProcess =  dbInstance.getMessagesToNotify(true);

        for (Messages m : messagesToProcess){

            m.IsAlertProcessed = 1;
            // Each message is written back individually, so an exception midway leaves earlier
            // messages already marked.
            DbManager.getInstance().updateMessage(m);
        }
        return (messagesToProcess.size() > 0);
    }

    void handleIntent(Intent intent) {

        ResultReceiver receiver = intent.getParcelableExtra("com.miraren.RESULT_RECEIVER");

        try {

            // skip while a message service is already running
            if(!VVPollApp.isServiceRunning(MsgJobIntentService.class.getName()) &&
                    !VVPollApp.isServiceRunning(MsgIntentService.class.getName())) {

                if(AppUtils.isNetworkConnected()) {

                    VVPollApp.setAlarmLastSchedule(System.currentTimeMillis()); // mark last run

                    MessageService bgService =
                            new MessageService(VVPollApp.getInstance().getApplicationContext(), this.getClass().getSimpleName());
                    bgService.process(false, false);
                }

                // An empty pending list reports failure here, even though nothing went wrong.
                sendResult(receiver, processAlerts());
            }
        }
        catch (Exception e) {

            AppUtils.logError(VVPollApp.getInstance().getApplicationContext(),
                    this.getClass().getSimpleName() + " onHandleIntent error:",e);
            sendResult(receiver, false);
        }
    }
}
