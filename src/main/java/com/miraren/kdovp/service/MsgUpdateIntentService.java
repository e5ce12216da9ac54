/*
 * Hands each queued intent, on the IntentService worker thread, to a new AlertProcessor; the
 * onStart override only calls the superclass.
 */
package com.miraren.kdovp.service;

import android.app.IntentService;
import android.content.Intent;

public class MsgUpdateIntentService extends IntentService {
    public MsgUpdateIntentService() {
        super("Message update Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new AlertProcessor().handleIntent(intent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
}
