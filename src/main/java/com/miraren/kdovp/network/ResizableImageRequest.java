/*
 * Loads an image through Volley's ImageRequest with a settable priority and an optional resize
 * path. With resizing off, Volley's own decoding handles the response. With it on, only the
 * image's bounds are read first, passed through AppUtils.dpToPixels to set maxWidth and maxHeight,
 * and then the full image is decoded and scaled to that size. readImageDimensions must run before
 * parseResized, because parseResized reads those fields.
 */
package com.miraren.kdovp.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.miraren.vvpoll.AppUtils;

public class ResizableImageRequest extends ImageRequest {

    private Request.Priority priority = Request.Priority.NORMAL;
    private boolean resizeEnabled = false;
    /**
     * These fields are separate from the limits given to the superclass constructor and never
     * receive them. readImageDimensions overwrites them on each resized response.
     */
    private int maxWidth;
    private int maxHeight;

    public ResizableImageRequest(String imageURL, Response.Listener<Bitmap> listener,
                                 int maxWidth, int maxHeight, Bitmap.Config imageConfig,
                                 Response.ErrorListener listener1) {

        super(imageURL, listener, maxWidth, maxHeight, imageConfig, listener1);
    }

    private void readImageDimensions(NetworkResponse networkResponse) {
        try {
            byte[] imageBytes = networkResponse.data;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixel memory
            // for the bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            maxWidth = AppUtils.dpToPixels(options.outWidth);
            maxHeight = AppUtils.dpToPixels(options.outHeight);

        } catch (OutOfMemoryError ex) {
            // Zero sizes make parseResized keep the decoded size unchanged.
            maxWidth = 0;
            maxHeight = 0;
        }
    }

    public void setPriority(Request.Priority priority) {
        this.priority = priority;
    }

    public void setResizeEnabled(boolean resizeEnabled) {
        this.resizeEnabled = resizeEnabled;
    }

    public boolean isResizeEnabled() {
        return this.resizeEnabled;
    }

    @Override
    public Request.Priority getPriority() {
        return priority;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse networkResponse) {

        if (isResizeEnabled()) {
            //set the display image's dimensions
            readImageDimensions(networkResponse);
            return parseResized(networkResponse);
        }

        return super.parseNetworkResponse(networkResponse);
    }

    /**
     * Decodes the image and scales it to maxWidth x maxHeight, the display size worked out by
     * readImageDimensions; a size of 0 keeps the decoded size.
     */
    private Response<Bitmap> parseResized(NetworkResponse networkResponse) {
        try {
            byte[] data = networkResponse.data;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                return Response.error(new ParseError(networkResponse));
            }
            // Example: with a 200x100 decode and fields of 400x200, the image is scaled up. If
            // either field is 0, or the size already matches, the bitmap is returned as decoded.
            if (maxWidth > 0 && maxHeight > 0
                    && (bitmap.getWidth() != maxWidth || bitmap.getHeight() != maxHeight)) {
                bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
            }
            return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (OutOfMemoryError e) {
            return Response.error(new ParseError(e));
        }
    }
}
