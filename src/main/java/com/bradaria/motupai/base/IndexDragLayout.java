/*
 * Stacks two children: the first is pinned at the top, and the second is a panel that slides
 * vertically between covering it (top 0) and sitting just below it (top equal to the first child's
 * height). ViewDragHelper does the dragging. onInterceptTouchEvent and onTouchEvent feed it,
 * DragCallback clamps the panel and picks the resting edge on release, and computeScroll drives
 * the settle animation. onLayout recomputes the range from the top child on each pass and, when no
 * drag or settle is running, places the panel according to mIsOpen; mTop carries the live position
 * between layouts.
 */
package com.bradaria.motupai.base;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 首页的拖动布局：第一个子View是相机（固定在顶部），第二个是相册面板，可上下拖动。
 * 打开（isOpen）时相册面板停在相机下方，相机可见；最大化时相册面板盖住相机。
 * isDrag 为 false 时不拦截手势（相册网格自己滚动）。
 */
public class IndexDragLayout extends ViewGroup {

    /**
     * Checked on every intercept; turning it off also cancels a drag that is already in progress.
     */
    public boolean isDrag = true;

    private ViewDragHelper mDragHelper;
    private View mTopView;
    private View mDragView;
    /** 相册面板的当前top */
    private int mTop;
    /** 相册面板可拖动的范围，等于相机的高度 */
    private int mRange;
    private boolean mIsOpen = true;

    public IndexDragLayout(Context context) {
        this(context, null);
    }

    public IndexDragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexDragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are taken by index; with fewer than two children, the missing one stays null
        // and the null checks below skip it.
        mTopView = getChildAt(0);
        mDragView = getChildAt(1);
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    /**
     * 相册面板拉到顶部，盖住相机
     */
    public void maximize() {
        smoothSlideTo(0);
    }

    /**
     * 相册面板退回相机下方
     */
    public void minimize() {
        smoothSlideTo(mRange);
    }

    private void smoothSlideTo(int top) {
        // mIsOpen is set before the animation, so the layout pass after it ends keeps the panel on
        // the same edge.
        mIsOpen = top != 0;
        if (mDragView != null && mDragHelper.smoothSlideViewTo(mDragView, mDragView.getLeft(), top)) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            mTop = top;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Each child is measured with this layout's own specs, and the layout takes the full spec
        // sizes for itself.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mTopView != null) {
            mTopView.layout(0, 0, mTopView.getMeasuredWidth(), mTopView.getMeasuredHeight());
            mRange = mTopView.getMeasuredHeight();
        }
        // 静止时按开合状态放置；拖动或滑动中保持当前位置
        if (mDragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            // For example, with a top child 800 px tall, the open state puts the panel at 800 and
            // the maximized state puts it at 0.
            mTop = mIsOpen ? mRange : 0;
        }
        if (mDragView != null) {
            mDragView.layout(0, mTop, mDragView.getMeasuredWidth(), mTop + mDragView.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isDrag) {
            mDragHelper.cancel();
            return false;
        }
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here once the helper has captured
        // the panel.
        return true;
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == mDragView;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A nonzero range lets the helper intercept vertical drags that start over clickable
            // children.
            return mRange;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps the panel between 0 and the top child's height; with a range of 800, a drag to
            // 950 yields 800.
            return Math.max(0, Math.min(top, mRange));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mTop = top;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // 按松手时的速度方向，无速度时按位置过半决定
            int top;
            // A downward fling opens the panel and an upward one maximizes it. With no velocity
            // and a range of 800, releasing at 500 (past 400) opens it, while releasing at 300
            // maximizes it.
            if (yvel > 0 || (yvel == 0 && mTop > mRange / 2)) {
                top = mRange;
            } else {
                top = 0;
            }
            mIsOpen = top != 0;
            mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), top);
            ViewCompat.postInvalidateOnAnimation(IndexDragLayout.this);
        }
    }
}
