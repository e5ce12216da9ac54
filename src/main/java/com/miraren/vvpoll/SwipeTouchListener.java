/*
 * Turns touches on a view into left and right swipe callbacks. onTouch feeds each event to a
 * GestureDetector, whose fling listener calls onSwipeLeft or onSwipeRight; these are empty hooks
 * for subclasses to override.
 */
package com.miraren.vvpoll;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context ctx){
        gestureDetector = new GestureDetector(ctx, new FlingListener());
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener{

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is needed, or the detector drops the gesture and onFling is
            // never called.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            boolean result = false;
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // A fling counts only when it is mostly horizontal, longer than 100 px and faster than
            // 100 px/s. For example, 150 px right and 40 px down at 300 px/s calls onSwipeRight
            // and returns true.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    result = true;
                }
            }
            return result;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
