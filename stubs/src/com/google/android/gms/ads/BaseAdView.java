/*
 * Stand-in for Google Mobile Ads' ad view base class (play-services-ads is not used here: the
 * project runs on these stand-ins). Holds what AdView and NativeExpressAdView share, written from
 * their callers: setAdSize, setAdUnitId, setAdListener, loadAd, pause, resume, destroy.
 * loadAd finishes on the main thread after the caller's current work (NativeAdController sets its
 * listener only after loadAd returns): with an ad unit id and a valid size the view shows a plain
 * placeholder, a coloured box with the word "Ad" of the requested size, and reports onAdLoaded to
 * the listener set at that time; otherwise it reports onAdFailedToLoad(1, invalid request).
 * A paused view finishes a pending load only when resumed; a destroyed view loads nothing more.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class BaseAdView extends ViewGroup {

    private static final int PLACEHOLDER_COLOR = 0xFFFFE082;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private TextView placeholder;
    private boolean loadPending;
    private boolean paused;
    private boolean destroyed;

    private final Runnable finishLoad = new Runnable() {
        @Override
        public void run() {
            loadPending = false;
            if (destroyed) {
                return;
            }
            if (adUnitId == null || adUnitId.trim().isEmpty() || adSize == null || !adSize.isValid()) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
                return;
            }
            showPlaceholder();
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        }
    };

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (destroyed || adRequest == null) {
            return;
        }
        loadPending = true;
        if (!paused) {
            mainHandler.removeCallbacks(finishLoad);
            mainHandler.post(finishLoad);
        }
    }

    public void pause() {
        paused = true;
        mainHandler.removeCallbacks(finishLoad);
    }

    public void resume() {
        paused = false;
        if (loadPending && !destroyed) {
            mainHandler.post(finishLoad);
        }
    }

    public void destroy() {
        destroyed = true;
        loadPending = false;
        mainHandler.removeCallbacks(finishLoad);
        adListener = null;
        removeAllViews();
        placeholder = null;
    }

    private void showPlaceholder() {
        if (placeholder == null) {
            placeholder = new TextView(getContext());
            placeholder.setText("Ad");
            placeholder.setTextColor(Color.BLACK);
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setBackgroundColor(PLACEHOLDER_COLOR);
            addView(placeholder);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (placeholder != null && adSize != null) {
            int available = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? 0 : MeasureSpec.getSize(widthMeasureSpec);
            width = adSize.widthInPixels(getContext(), available);
            height = adSize.heightInPixels(getContext());
        }
        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);
        if (placeholder != null) {
            placeholder.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }
}
