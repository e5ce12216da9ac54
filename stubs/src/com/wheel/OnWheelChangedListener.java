/*
 * Stand-in for the android-wheel library's OnWheelChangedListener (package com.wheel), which is
 * not served here. Written from its caller DatePickerHelper: told of every change of a wheel's
 * current item.
 */
package com.wheel;

public interface OnWheelChangedListener {
    /**
     * Called after the wheel's current item changed from oldValue to newValue (item indexes).
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
