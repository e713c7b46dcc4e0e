/*
 * A NestedScrollView that can be locked. While scrollingEnabled is false it neither intercepts nor
 * scrolls itself. Its onTouchEvent instead replays vertical finger movement on the registered
 * child RecyclerView with scrollBy, and turns the release velocity into a fling on that child.
 * preventMove and preventScroll suppress the drag and the fling separately. listenerEnabled gates
 * the scroll-change listener through the wrapper built in setOnScrollChangeListener. The child
 * must be registered with setChildRecyclerView before locking, or locked touches are declined.
 */
package com.belrelin.caiwang;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 首页外层滚动容器。锁定（setScrollingEnabled(false)）后自身不再滚动，
 * 在它上面的竖向滑动交给子列表（setChildRecyclerView）滚动。
 */
public class LockableNestedScrollView extends NestedScrollView {
    // 为 false 时锁定
    private boolean scrollingEnabled = true;
    // 为 false 时不再通知滚动监听
    private boolean listenerEnabled = true;
    // 锁定时不把手指移动交给子列表
    private boolean preventMove = false;
    // 锁定时不把抬手后的惯性滑动交给子列表
    private boolean preventScroll = false;
    private RecyclerView childRecyclerView;
    private VelocityTracker velocityTracker;
    private float lastY;

    public LockableNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    public void enableScrolling(boolean enabled) {
        setScrollingEnabled(enabled);
    }

    public void setListenerEnabled(boolean enabled) {
        listenerEnabled = enabled;
    }

    public void setPreventMove(boolean preventMove) {
        this.preventMove = preventMove;
    }

    public void setPreventScroll(boolean preventScroll) {
        this.preventScroll = preventScroll;
    }

    public void setChildRecyclerView(RecyclerView recyclerView) {
        childRecyclerView = recyclerView;
    }

    @Override
    public void setOnScrollChangeListener(View.OnScrollChangeListener l) {
        // The wrapper reads listenerEnabled on every callback, so toggling it later takes effect
        // without registering the listener again; a null listener is passed through to clear it.
        super.setOnScrollChangeListener(l == null ? null : (View.OnScrollChangeListener) (v, x, y, oldX, oldY) -> {
            if (listenerEnabled) {
                l.onScrollChange(v, x, y, oldX, oldY);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked this view never intercepts, so children get touches first and only
        // unconsumed events reach onTouchEvent.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollingEnabled) {
            return super.onTouchEvent(ev);
        }
        // Returning false declines the gesture, so this view receives no further events of it.
        if (childRecyclerView == null) {
            return false;
        }
        // One tracker per gesture: it is obtained lazily on the first locked event and recycled on
        // UP or CANCEL.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!preventMove) {
                    // The delta is the previous Y minus the current Y: a finger moving from 500 to
                    // 470 gives scrollBy(0, 30). lastY is updated even when the move is
                    // suppressed, so re-enabling moves causes no jump.
                    childRecyclerView.scrollBy(0, (int) (lastY - ev.getY()));
                }
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Units of 1000 give pixels per second; the sign is flipped because an upward
                // swipe has a negative Y velocity while the list should fling forward.
                velocityTracker.computeCurrentVelocity(1000);
                if (!preventScroll) {
                    childRecyclerView.fling(0, (int) -velocityTracker.getYVelocity());
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // UP falls through to here, so the tracker is released on both release paths.
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        // Consuming every locked event keeps the rest of the gesture coming to this view.
        return true;
    }
}
