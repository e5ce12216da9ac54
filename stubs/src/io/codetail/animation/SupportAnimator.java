/*
 * Stand-in for the CircularReveal library's io.codetail.animation.SupportAnimator, which is not
 * served here. Written from its caller InboxActivity (reveal menu): setInterpolator, setDuration,
 * start, isRunning, reverse (the same reveal from the end radius back to the start radius) and
 * addListener with an AnimatorListener whose onAnimationEnd hides the menu.
 * It runs the platform's circular reveal (android.view.ViewAnimationUtils); when the platform
 * cannot run it on the view (before Android 5.0, or not attached to a window), a plain timed
 * animation of the same duration stands in, so the listeners are still called at start and end.
 */
package io.codetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class SupportAnimator {

    /** Told of the reveal's progress; the callbacks run on the main thread. */
    public interface AnimatorListener {
        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationCancel();

        void onAnimationRepeat();
    }

    private static final long DEFAULT_DURATION_MS = 300L;

    private final View target;
    private final int centerX;
    private final int centerY;
    private final float startRadius;
    private final float endRadius;
    private final List<AnimatorListener> listeners = new ArrayList<AnimatorListener>();
    private Interpolator interpolator;
    private long duration = DEFAULT_DURATION_MS;
    private Animator animator;

    SupportAnimator(View target, int centerX, int centerY, float startRadius, float endRadius) {
        this.target = target;
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void addListener(AnimatorListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    /** A new animator for the same view and centre, from this one's end radius to its start. */
    public SupportAnimator reverse() {
        SupportAnimator reversed = new SupportAnimator(target, centerX, centerY, endRadius, startRadius);
        reversed.interpolator = interpolator;
        reversed.duration = duration;
        return reversed;
    }

    public void start() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        animator = createAnimator();
        animator.setDuration(duration);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                for (AnimatorListener listener : new ArrayList<AnimatorListener>(listeners)) {
                    listener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for (AnimatorListener listener : new ArrayList<AnimatorListener>(listeners)) {
                    listener.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                for (AnimatorListener listener : new ArrayList<AnimatorListener>(listeners)) {
                    listener.onAnimationCancel();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                for (AnimatorListener listener : new ArrayList<AnimatorListener>(listeners)) {
                    listener.onAnimationRepeat();
                }
            }
        });
        animator.start();
    }

    /**
     * The platform reveal clips the view to a circle growing (or shrinking) between the radii; it
     * needs Android 5.0 and the view attached to a window.
     */
    private Animator createAnimator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && target.isAttachedToWindow()) {
            try {
                return android.view.ViewAnimationUtils.createCircularReveal(target, centerX, centerY,
                        startRadius, endRadius);
            } catch (RuntimeException platformCannotReveal) {
                // falls through to the timed stand-in below
            }
        }
        return ValueAnimator.ofFloat(startRadius, endRadius);
    }
}
