package com.miraren.kdovp.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.miraren.vvpoll.AppUtils;

/**
 * JobIntentService version of MsgIntentService; both share MessageService2, so behaviour matches.
 */
public class MsgJobIntentService extends JobIntentService {
    public static void enqueueWork(Context ctx, Intent workIntent) {
        try {
            // Job ID 1000 belongs to this class only (MsgUpdateJobIntentService has 1001);
            // JobIntentService expects each ID to belong to one service class.
            enqueueWork(ctx, MsgJobIntentService.class, 1000, workIntent);
        } catch (Exception ex) {
            AppUtils.logError(ctx, "MsgJobIntentService enqueueWork error:", ex);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        new MessageService2().handleIntent(intent);
    }
}
