/*
 * A RelativeLayout whose child with id drag_inner_layout can be dragged vertically between the top
 * padding and dragRange, a fraction of the layout height. On release the child settles at 0 or at
 * dragRange, chosen by fling speed or by how far it was pulled. When the drag or settle goes idle
 * at the end, DragListener.onDismissed is called. Touches on an exception child are not handled
 * unless the listener allows them. setDragListener must be called before touch events arrive,
 * because several paths call dragListener without a null check.
 */
package com.prirovo.pressdemo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

public class DragDismissLayout extends RelativeLayout {

    public class DragCallback extends ViewDragHelper.Callback {
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            final int minTop = getPaddingTop();
            final int maxTop = dragRange;
            return Math.min(Math.max(top, minTop), maxTop);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == dragState) return;

            // Dismissal is only checked when motion stops; notifyDismissed fires only if the
            // release chose the end position.
            if ((dragState == ViewDragHelper.STATE_DRAGGING || dragState == ViewDragHelper.STATE_SETTLING) &&
                    state == ViewDragHelper.STATE_IDLE) {
                notifyDismissed();
            }

            if (state == ViewDragHelper.STATE_DRAGGING) {
                onDragStarted();
            }

            dragState = state;
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only this child can be captured; drags on other views are ignored.
            return child.getId() == R.id.drag_inner_layout;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Kept for onViewReleased, and reported with the range so the listener can follow the
            // pull.
            draggedTop = top;

            dragListener.onDragged(draggedTop,dragRange);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // At either end no settle is needed, so only the settled flag is recorded.
            if(draggedTop==0) {
                settled = false;
                return;
            };

            if(draggedTop == dragRange){
                settled = true;
                return;
            }

            final boolean settleToEnd;

            // A downward fling over openSpeedLimit (px/s) goes to the end and an upward one
            // returns. Otherwise the position decides: with a range of 200, a top of 170 is at
            // least 160 and goes to the end.
            if (yvel > openSpeedLimit) {
                settleToEnd = true;
            } else if (yvel < -openSpeedLimit) {
                settleToEnd = false;
            } else if (draggedTop >= (dragRange * dragThreshold)) {
                settleToEnd = true;
            } else {
                settleToEnd = false;
            }

            final int settleDestY = settleToEnd ? dragRange : 0;

            // true means the settle animation continues, driven by computeScroll.
            if (dragHelper.settleCapturedViewAt(0, settleDestY)) {
                ViewCompat.postInvalidateOnAnimation(DragDismissLayout.this);
            }
            // Recorded now and read by notifyDismissed once the settle reaches idle.
            settled = settleToEnd;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return dragRange;
        }
    }

    /**
     * Fling speed in pixels per second, compared with the release velocity.
     */
    private double openSpeedLimit = 1500;
    private final float baseScale = 1f;
    /**
     * Fraction of the layout height the child may travel.
     */
    private float verticalDragRange = 0.2f;
    private int draggedTop;
    private int dragRange;
    private View exceptionChild;

    private ViewDragHelper dragHelper;
    /**
     * Fraction of dragRange past which a slow release settles at the end.
     */
    private float dragThreshold = 0.8f;
    private int dragState = ViewDragHelper.STATE_IDLE;

    private int layoutHeight = 0;
    private boolean settled = false;
    private DragListener dragListener;

    public void setExceptionChild(int id) {
        exceptionChild = findViewById(id);
    }

    public void setOpenSpeedLimit(int speedLimit) {
        openSpeedLimit = speedLimit;
    }

    public interface DragListener {
        boolean allowDragOnExceptionChild();
        void onDragged(int top, int dragRange);
        void onDismissed();
    }

    public DragDismissLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Compares the raw screen Y with the exception child's on-screen bounds; exactly on the edge
     * counts as outside.
     */
    private boolean isTouchOnExceptionChild(MotionEvent event) {
        if (exceptionChild != null) {
            int[] loc = new int[2];
            exceptionChild.getLocationOnScreen(loc);
            int bottom = loc[1] + exceptionChild.getMeasuredHeight();
            int top = loc[1];
            int y = (int) event.getRawY();
            return y > top && y < bottom;
        }
        return false;
    }

    private void notifyDismissed() {
        if (settled) {
            dragListener.onDismissed();
        }
    }

    @Override
    public void computeScroll() {
        // Advances one step of the settle animation and asks for another frame until it ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        // The helper needs the children, so it is created once inflation has finished.
        dragHelper = ViewDragHelper.create(this, baseScale, new DragCallback());
        settled = false;
        super.onFinishInflate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Touches on the exception child fall through to normal RelativeLayout handling.
        if (!shouldIntercept(event)) {
            return super.onInterceptTouchEvent(event);
        }
        boolean interceptByHelper = dragHelper.shouldInterceptTouchEvent(event);
        return interceptByHelper || super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutHeight = h;
        updateDragRange();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a drag or settle is under way, every event goes to the helper, even over the
        // exception child.
        if (isDragging() || shouldIntercept(event)) {
            dragHelper.processTouchEvent(event);
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void setVerticalDragRangePercentage(float percentage) {
        verticalDragRange = percentage;
        updateDragRange();
    }

    private void onDragStarted() {

    }

    private boolean shouldIntercept(MotionEvent event) {
        return dragListener.allowDragOnExceptionChild() || !isTouchOnExceptionChild(event);
    }

    private void updateDragRange() {
        // Truncated to int: 1000 * 0.2 gives 200. This is 0 until onSizeChanged has run.
        dragRange = (int)(layoutHeight * verticalDragRange);
    }

    private void setDragThreshold(float threshold) {
        dragThreshold = threshold;
    }

    public boolean isDragging() {
        return dragState == ViewDragHelper.STATE_DRAGGING ||
                dragState == ViewDragHelper.STATE_SETTLING;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }
}
