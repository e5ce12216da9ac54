/*
 * Stand-in for the android-wheel library's ArrayWheelAdapter (package com.wheel), which is not
 * served here. Written from DatePickerHelper's MonthWheelAdapter: new ArrayWheelAdapter<String>(
 * context, items); each item is shown through its toString().
 */
package com.wheel;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        T item = items[index];
        return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
    }
}
