package com.miraren.kdovp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that shows its image fitted and centred, and lets the user zoom it with two
 * fingers (up to 3x) and pan the zoomed image with one. A single tap still reaches the click
 * listener. ExtendedViewPager asks canScrollHorz so that a zoomed image is panned before the
 * pager turns the page; setZoom / resetZoom set the zoom from code (1 = fitted).
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 3f;

    private Matrix zoomMatrix;
    private final float[] values = new float[9];
    private float zoom = 1f;
    private float fitScale = 1f;
    private int viewWidth, viewHeight;
    private float lastX, lastY;
    private boolean panning = false;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector tapDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        zoomMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
        fitImage();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        fitImage();
    }

    /**
     * Sets the zoom relative to the fitted image, kept between 1 and 3, around the view's centre.
     */
    public void setZoom(float scale) {
        if (zoomMatrix == null) return;
        zoom = 1f;
        fitImage();
        scaleBy(scale, viewWidth / 2f, viewHeight / 2f);
    }

    /**
     * Back to the fitted, centred image.
     */
    public void resetZoom() {
        setZoom(1f);
    }

    public float getCurrentZoom() {
        return zoom;
    }

    /**
     * Whether the zoomed image can still be panned in the given direction: negative towards its
     * left edge, positive towards its right edge.
     */
    public boolean canScrollHorz(int direction) {
        Drawable d = getDrawable();
        if (zoomMatrix == null || d == null) return false;
        zoomMatrix.getValues(values);
        float x = values[Matrix.MTRANS_X];
        float imageWidth = d.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        if (imageWidth <= viewWidth) return false;
        if (direction < 0) return x < -1f;
        if (direction > 0) return x + imageWidth > viewWidth + 1f;
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return canScrollHorz(direction);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        int moveDir = 0;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                panning = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                panning = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (panning && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    moveDir = dx < 0 ? 1 : dx > 0 ? -1 : 0;
                    if (zoom > MIN_ZOOM) {
                        zoomMatrix.postTranslate(dx, dy);
                        keepInBounds();
                        setImageMatrix(zoomMatrix);
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // continue panning with the finger that stays down
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                panning = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                panning = false;
                break;
        }
        // while zoomed, keep the touch from the pager so the image pans first
        if (zoom > MIN_ZOOM && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(moveDir != 0
                    ? canScrollHorz(moveDir) : (canScrollHorz(-1) || canScrollHorz(1)));
        }
        return true;
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        if (zoomMatrix == null || getDrawable() == null) return;
        float target = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * factor));
        factor = target / zoom;
        zoom = target;
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        keepInBounds();
        setImageMatrix(zoomMatrix);
    }

    /**
     * Scales the image to fit inside the view, centred, and drops any zoom.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        if (zoomMatrix == null) return;
        zoom = 1f;
        zoomMatrix.reset();
        if (d == null || viewWidth == 0 || viewHeight == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            setImageMatrix(zoomMatrix);
            return;
        }
        float imgW = d.getIntrinsicWidth();
        float imgH = d.getIntrinsicHeight();
        fitScale = Math.min(viewWidth / imgW, viewHeight / imgH);
        zoomMatrix.setScale(fitScale, fitScale);
        zoomMatrix.postTranslate((viewWidth - imgW * fitScale) / 2f, (viewHeight - imgH * fitScale) / 2f);
        setImageMatrix(zoomMatrix);
    }

    /**
     * Centres an image side that is smaller than the view and keeps a larger side from leaving
     * empty space at its edges.
     */
    private void keepInBounds() {
        Drawable d = getDrawable();
        if (d == null) return;
        zoomMatrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        float imgW = d.getIntrinsicWidth() * scale;
        float imgH = d.getIntrinsicHeight() * scale;
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        float dx = boundDelta(transX, imgW, viewWidth);
        float dy = boundDelta(transY, imgH, viewHeight);
        if (dx != 0 || dy != 0) zoomMatrix.postTranslate(dx, dy);
    }

    private static float boundDelta(float trans, float imageSize, float viewSize) {
        if (imageSize <= viewSize) return (viewSize - imageSize) / 2f - trans;
        if (trans > 0) return -trans;
        if (trans + imageSize < viewSize) return viewSize - (trans + imageSize);
        return 0;
    }
}
