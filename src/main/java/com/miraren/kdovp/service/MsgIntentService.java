/*
 * Hands each queued intent, on the IntentService worker thread, to a new MessageService2; the
 * onStart override only calls the superclass.
 */
package com.miraren.kdovp.service;

import android.app.IntentService;
import android.content.Intent;

public class MsgIntentService extends IntentService {
    public MsgIntentService() {
        super("Message Feed Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new MessageService2().handleIntent(intent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
}
