/*
 * Callback for ServerRequest results: body on success, NetworkErrors code on failure.
 */
package com.miraren.kdovp.network;

public interface NetworkCallback {
    public void networkReqSuccessListener(String request, String tag, String response);

    public void networkReqErrorListener(String tag, int errorType);
}
