/*
 * Stand-in for the android-wheel library's NumericWheelAdapter (package com.wheel), which is not
 * served here. Written from DatePickerHelper's NumberWheelAdapter: new NumericWheelAdapter(
 * context, minValue, maxValue) lists minValue..maxValue, item 0 being minValue (years 1800..now,
 * days 1..28-31).
 */
package com.wheel;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        return Math.max(0, maxValue - minValue + 1);
    }

    @Override
    protected CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        return Integer.toString(minValue + index);
    }
}
