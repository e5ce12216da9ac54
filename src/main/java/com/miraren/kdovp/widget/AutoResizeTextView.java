package com.miraren.kdovp.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView that shrinks its text, from the size set with setTextSize down to the size set with
 * setMinTextSize (in pixels), until it fits the view's width, height and maximum line count. Text
 * that does not fit even at the minimum size keeps the minimum size and is cut by the view's
 * ellipsize setting. With the size cache enabled, the size found for a text at a given width is
 * remembered.
 */
public class AutoResizeTextView extends AppCompatTextView {

    private float maxTextSize;
    private float minTextSize;
    private int maxLineCount;
    private boolean enableSizeCache = true;
    private final Map<String, Float> sizeCache = new HashMap<>();
    private final TextPaint measurePaint = new TextPaint();
    private boolean initialized = false;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f,
                context.getResources().getDisplayMetrics());
        if (minTextSize > maxTextSize) minTextSize = maxTextSize;
        maxLineCount = getMaxLines() > 0 ? getMaxLines() : Integer.MAX_VALUE;
        initialized = true;
    }

    @Override
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // also reached from TextView's constructor, before this class's fields are set up
        if (!initialized) return;
        maxTextSize = getTextSize();
        sizeCache.clear();
        adjustTextSize();
    }

    /**
     * The smallest size, in pixels, the text may shrink to.
     */
    public void setMinTextSize(float minTextSize) {
        if (!initialized) return;
        this.minTextSize = minTextSize;
        sizeCache.clear();
        adjustTextSize();
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    public void setEnableSizeCache(boolean enable) {
        if (!initialized) return;
        enableSizeCache = enable;
        sizeCache.clear();
        adjustTextSize();
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        if (!initialized) return;
        maxLineCount = maxLines;
        sizeCache.clear();
        adjustTextSize();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (!initialized) return;
        maxLineCount = singleLine ? 1 : Integer.MAX_VALUE;
        sizeCache.clear();
        adjustTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        adjustTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            sizeCache.clear();
            adjustTextSize();
        }
    }

    private void adjustTextSize() {
        if (!initialized) return;
        int availableWidth = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        if (availableWidth <= 0 || text == null || text.length() == 0) return;

        String key = text.toString() + "|" + availableWidth + "|" + availableHeight;
        Float size = enableSizeCache ? sizeCache.get(key) : null;
        if (size == null) {
            size = findFittingSize(text, availableWidth, availableHeight);
            if (enableSizeCache) sizeCache.put(key, size);
        }
        if (Math.abs(getTextSize() - size) > 0.5f) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * Binary search, in whole pixels, for the largest size between the minimum and the maximum
     * at which the text fits.
     */
    private float findFittingSize(CharSequence text, int width, int height) {
        float low = Math.min(minTextSize, maxTextSize);
        float high = maxTextSize;
        if (fits(text, high, width, height)) return high;
        float best = low;
        while (high - low > 1f) {
            float mid = (low + high) / 2f;
            if (fits(text, mid, width, height)) {
                best = mid;
                low = mid;
            } else {
                high = mid;
            }
        }
        return best;
    }

    @SuppressWarnings("deprecation")
    private boolean fits(CharSequence text, float textSize, int width, int height) {
        measurePaint.set(getPaint());
        measurePaint.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(text, measurePaint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        if (layout.getLineCount() > maxLineCount) return false;
        return height <= 0 || layout.getHeight() <= height;
    }
}
