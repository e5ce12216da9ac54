/*
 * Callback contract receiving a response string on success or an integer error code.
 */
package com.miraren.kdovp.models;

public interface ServerRequestCallback {
    // Success callback
    void ServerRequestSuccessCallback(String response);

    // Failure callback
    void ServerRequestFailureCallback(int error);

}
