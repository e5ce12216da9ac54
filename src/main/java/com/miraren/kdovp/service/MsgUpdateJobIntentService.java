package com.miraren.kdovp.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.miraren.vvpoll.AppUtils;

/**
 * JobIntentService version of MsgUpdateIntentService, using the same AlertProcessor.
 */
public class MsgUpdateJobIntentService extends JobIntentService {
    public static void enqueueWork(Context ctx, Intent workIntent) {
        try {
            // Its own job ID (MsgJobIntentService has 1000): JobIntentService expects one ID per
            // service class, and a shared ID lets one service's work replace the other's.
            enqueueWork(ctx, MsgUpdateJobIntentService.class, 1001, workIntent);
        } catch (Exception ex) {
            AppUtils.logError(ctx, "MsgUpdateJobIntentService enqueueWork error:", ex);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        new AlertProcessor().handleIntent(intent);
    }
}
