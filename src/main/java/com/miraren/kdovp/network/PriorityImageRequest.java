package com.miraren.kdovp.network;

import android.graphics.Bitmap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

/**
 * A Volley image request whose queue priority can be set (Volley's ImageRequest is always LOW).
 */
public class PriorityImageRequest extends ImageRequest {

    private Request.Priority priority = Request.Priority.NORMAL;

    public PriorityImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                                Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
    }

    public void setPriority(Request.Priority priority) {
        this.priority = priority;
    }

    @Override
    public Request.Priority getPriority() {
        return priority;
    }
}
