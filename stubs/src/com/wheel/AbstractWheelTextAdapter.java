/*
 * Stand-in for the android-wheel library's text adapter base class (package com.wheel), which is
 * not served here. Written from DatePickerHelper, whose adapters extend ArrayWheelAdapter and
 * NumericWheelAdapter, call setTextSize(int) from their constructors, override
 * configureTextView(TextView) (calling super first) and getItem(int, View, ViewGroup).
 * A row is a TextView holding getItemText(index); configureTextView resets its look every time,
 * so a recycled row does not keep the colour a subclass gave it for another index.
 */
package com.wheel;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

    /** Text colour of every row before configureTextView's callers change it. */
    private static final int TEXT_COLOR = 0xFF101010;
    /** Text size in sp used until setTextSize is called. */
    private static final int DEFAULT_TEXT_SIZE = 24;

    protected final Context context;
    private int textSize = DEFAULT_TEXT_SIZE;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /** Number of items the wheel can show. */
    public abstract int getItemsCount();

    /** Text shown for the item at index (0 .. getItemsCount() - 1). */
    protected abstract CharSequence getItemText(int index);

    /** Text size of the rows, in sp. */
    public void setTextSize(int size) {
        this.textSize = size;
    }

    /**
     * Returns the row for the item at index, reusing cachedView when it is a TextView, or null
     * when index is outside the items.
     */
    public View getItem(int index, View cachedView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        TextView view = cachedView instanceof TextView ? (TextView) cachedView : new TextView(context);
        CharSequence text = getItemText(index);
        view.setText(text == null ? "" : text);
        configureTextView(view);
        return view;
    }

    /** Gives a row its standard look: colour, size, centred single line, normal typeface. */
    protected void configureTextView(TextView view) {
        view.setTextColor(TEXT_COLOR);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
    }
}
