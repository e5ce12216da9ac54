/*
 * Single-method callback with one untyped result; WishWebInterface passes one to GetWishTask.
 */
package com.miraren.vvpoll;

public interface OnDoneListener {
    void onDone(Object obj);
}
