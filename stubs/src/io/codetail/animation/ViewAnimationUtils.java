/*
 * Stand-in for the CircularReveal library's io.codetail.animation.ViewAnimationUtils, which is not
 * served here. Written from its caller InboxActivity: createCircularReveal(view, centerX, centerY,
 * startRadius, endRadius) returns a SupportAnimator that reveals the view from the centre point.
 */
package io.codetail.animation;

import android.view.View;

public final class ViewAnimationUtils {

    private ViewAnimationUtils() {
    }

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        return new SupportAnimator(view, centerX, centerY, startRadius, endRadius);
    }
}
