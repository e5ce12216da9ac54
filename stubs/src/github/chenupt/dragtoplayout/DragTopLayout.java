/*
 * Stand-in for the DragTopLayout library's github.chenupt.dragtoplayout.DragTopLayout, which is
 * not served here. Written from its caller ViewProfileActivity and its layout: the layout holds
 * two children, the top view (the profile header) and below it the drag content view (tabs and
 * pager). A vertical drag on the content moves it: down shows the top view, up hides it behind
 * the content; on release it settles open or closed, whichever is nearer.
 * setTouchMode(boolean) says whether dragging is allowed now (the profile's lists post true
 * through the EventBus while scrolled to their top, so a list that is scrolled down scrolls
 * instead); setOverDrag(boolean) says whether the content may be pulled past the top view's
 * height while dragging (it springs back on release).
 */
package github.chenupt.dragtoplayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class DragTopLayout extends FrameLayout {

    private static final long SETTLE_MS = 200L;

    private View topView;
    private View dragContentView;
    /** Distance of the content view's top from this layout's top (0: top view hidden). */
    private int contentTop;
    private boolean topOpen = true;
    private boolean touchMode = true;
    private boolean overDrag = true;

    private final int touchSlop;
    private float downY;
    private float lastY;
    private boolean dragging;
    private ValueAnimator settleAnimator;

    public DragTopLayout(Context context) {
        this(context, null);
    }

    public DragTopLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragTopLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Whether a vertical drag may move the content now. */
    public void setTouchMode(boolean touchMode) {
        this.touchMode = touchMode;
    }

    /** Whether the content may be dragged past the open position (it springs back). */
    public void setOverDrag(boolean overDrag) {
        this.overDrag = overDrag;
        if (!overDrag && contentTop > topHeight() && !dragging) {
            settle(true);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findChildren();
    }

    private void findChildren() {
        if (getChildCount() < 2) {
            throw new IllegalStateException("DragTopLayout needs two children: the top view and the drag content view");
        }
        topView = getChildAt(0);
        dragContentView = getChildAt(1);
    }

    private int topHeight() {
        return topView == null ? 0 : topView.getMeasuredHeight();
    }

    private int maxContentTop() {
        return overDrag ? topHeight() + topHeight() / 2 : topHeight();
    }

    private boolean settling() {
        return settleAnimator != null && settleAnimator.isRunning();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (topView == null) {
            findChildren();
        }
        if (!dragging && !settling()) {
            contentTop = topOpen ? topHeight() : 0;
        }
        positionChildren();
    }

    /** Puts the content at contentTop and the top view right above it. */
    private void positionChildren() {
        if (topView == null || dragContentView == null) {
            return;
        }
        int paddingTop = getPaddingTop();
        dragContentView.offsetTopAndBottom(paddingTop + contentTop - dragContentView.getTop());
        topView.offsetTopAndBottom(paddingTop + contentTop - topHeight() - topView.getTop());
        invalidate();
    }

    private void moveContentTo(float newTop) {
        contentTop = (int) Math.max(0, Math.min(maxContentTop(), newTop));
        positionChildren();
    }

    /** Animates the content to the open (top view shown) or closed position. */
    private void settle(boolean open) {
        topOpen = open;
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        settleAnimator = ValueAnimator.ofInt(contentTop, open ? topHeight() : 0);
        settleAnimator.setDuration(SETTLE_MS);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                contentTop = (Integer) animation.getAnimatedValue();
                positionChildren();
            }
        });
        settleAnimator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE: {
                if (!touchMode || topView == null) {
                    return false;
                }
                float dy = event.getY() - downY;
                boolean canMove = (dy > 0 && contentTop < maxContentTop()) || (dy < 0 && contentTop > 0);
                if (Math.abs(dy) > touchSlop && canMove) {
                    dragging = true;
                    lastY = event.getY();
                    if (settling()) {
                        settleAnimator.cancel();
                    }
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragging = false;
                return touchMode;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && touchMode && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    moveContentTo(contentTop + (event.getY() - lastY));
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    settle(contentTop > topHeight() / 2);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
