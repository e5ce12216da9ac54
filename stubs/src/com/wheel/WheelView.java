/*
 * Stand-in for the android-wheel library's WheelView (package com.wheel), which is not served
 * here. Written from its caller DatePickerHelper: new WheelView(context), setViewAdapter(adapter),
 * setCurrentItem(index) and setCurrentItem(index, animated), getCurrentItem(),
 * addChangingListener(listener).
 * A vertical column of three rows built by the adapter: the item before, the current item
 * (highlighted) and the item after. Dragging up or down moves one item per row height, a tap on
 * the top or bottom row steps to that item; every change of the current item is reported to the
 * changing listeners. A new adapter keeps the current index, as DatePickerHelper relies on when it
 * swaps the day adapter and then reads getCurrentItem().
 */
package com.wheel;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends LinearLayout {

    /** Rows shown: one before the current item, the current item, one after. */
    private static final int ROWS = 3;
    private static final int CENTER_ROW = ROWS / 2;
    private static final int CENTER_BACKGROUND = 0x220000F0;
    private static final long STEP_ANIMATION_MS = 150L;

    private AbstractWheelTextAdapter viewAdapter;
    private int currentItem = 0;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    /** Row views kept between refreshes and handed back to the adapter as cached views. */
    private final View[] rowViews = new View[ROWS];
    /** Blank rows shown where the current item has no neighbour (first or last item). */
    private final TextView[] blankRows = new TextView[ROWS];

    private final int touchSlop;
    private float downY;
    private float lastY;
    private boolean dragging;

    public WheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    /** Sets the adapter that builds the rows; the current index is kept. */
    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.viewAdapter = adapter;
        for (int i = 0; i < ROWS; i++) {
            rowViews[i] = null;
        }
        rebuildRows();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Makes index (clamped into the adapter's items) the current item. A change is reported to
     * the changing listeners; animated slides the rows in from the side the new item came from.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        int newItem = Math.max(0, Math.min(count - 1, index));
        int oldItem = currentItem;
        currentItem = newItem;
        rebuildRows();
        if (newItem == oldItem) {
            return;
        }
        if (animated) {
            slideRows(newItem > oldItem ? 1 : -1);
        }
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, oldItem, newItem);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        if (listener != null && !changingListeners.contains(listener)) {
            changingListeners.add(listener);
        }
    }

    /** Rebuilds the three rows around the current item through the adapter. */
    private void rebuildRows() {
        removeAllViews();
        if (viewAdapter == null) {
            return;
        }
        for (int row = 0; row < ROWS; row++) {
            int index = currentItem + row - CENTER_ROW;
            View view = viewAdapter.getItem(index, rowViews[row], this);
            if (view == null) {
                view = blankRow(row);
            } else {
                rowViews[row] = view;
            }
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
            view.setTranslationY(0f);
            view.setBackgroundColor(row == CENTER_ROW ? CENTER_BACKGROUND : 0);
            int padding = (int) (4 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** An empty row of the adapter's row look, so the wheel keeps its height at either end. */
    private TextView blankRow(int row) {
        if (blankRows[row] == null) {
            blankRows[row] = new TextView(getContext());
        }
        TextView blank = blankRows[row];
        viewAdapter.configureTextView(blank);
        blank.setText(" ");
        return blank;
    }

    /** Slides every row in from one row height away (direction 1: from below, -1: from above). */
    private void slideRows(int direction) {
        float rowHeight = rowHeight();
        if (rowHeight <= 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationY(direction * rowHeight);
            child.animate().translationY(0f).setDuration(STEP_ANIMATION_MS).start();
        }
    }

    private float rowHeight() {
        return getHeight() / (float) ROWS;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                float rowHeight = rowHeight();
                if (dragging && rowHeight > 0) {
                    // Dragging down brings the items above into the middle.
                    int steps = (int) ((event.getY() - lastY) / rowHeight);
                    if (steps != 0) {
                        lastY += steps * rowHeight;
                        setCurrentItem(currentItem - steps, true);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    performClick();
                    float y = event.getY();
                    if (y < rowHeight() * CENTER_ROW) {
                        setCurrentItem(currentItem - 1, true);
                    } else if (y > rowHeight() * (CENTER_ROW + 1)) {
                        setCurrentItem(currentItem + 1, true);
                    }
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
