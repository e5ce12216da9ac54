/*
 * Passes each result sent to this ResultReceiver on to a listener that can be set after
 * construction. Results that arrive while no listener is set are dropped.
 */
package com.miraren.kdovp.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class UpdateMessagesResultReceiver extends ResultReceiver {

    private ResultListener listener;

    public UpdateMessagesResultReceiver() {
        // With a null handler, onReceiveResult runs on whichever thread calls send.
        super(null);
    }

    public UpdateMessagesResultReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData){
        if (listener != null){
            listener.onResult(resultCode, resultData);
        }
    }

    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }

}
