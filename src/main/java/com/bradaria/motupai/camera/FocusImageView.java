/*
 * Draws a square outline that stays hidden until startFocus places it centred on a touch point;
 * onFocusSuccess and onFocusFailed then recolour it and schedule it to disappear. All three share
 * one Handler, and each call clears pending hides first, so only the most recently scheduled hide
 * runs.
 */
package com.bradaria.motupai.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.bradaria.motupai.utils.CommonUtil;

/**
 * 对焦框：startFocus 在触点处显示白框，对焦成功变绿、失败变红，随后隐藏。
 */
public class FocusImageView extends View {

    private static final int COLOR_FOCUSING = Color.WHITE;
    private static final int COLOR_SUCCESS = Color.GREEN;
    private static final int COLOR_FAILED = Color.RED;

    private Paint mPaint = new Paint();
    private Handler mHandler = new Handler();
    /**
     * Side of the square in pixels (70dp); also used for centring before the view has been laid
     * out.
     */
    private int mSize;

    public FocusImageView(Context context) {
        this(context, null);
    }

    public FocusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSize = CommonUtil.dip2px(70);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(CommonUtil.dip2px(2));
        mPaint.setAntiAlias(true);
        setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps 70dp unless the parent's measure spec demands a smaller or exact size.
        setMeasuredDimension(resolveSize(mSize, widthMeasureSpec), resolveSize(mSize, heightMeasureSpec));
    }

    /**
     * 以 point 为中心显示对焦框；3 秒内没有结果也隐藏
     */
    public void startFocus(Point point) {
        mHandler.removeCallbacksAndMessages(null);
        // Before the first layout getWidth() is 0, so the 70dp size is used in place of the
        // measured width, and the point becomes the square's centre.
        float half = (getWidth() > 0 ? getWidth() : mSize) / 2f;
        setX(point.x - half);
        setY(point.y - half);
        mPaint.setColor(COLOR_FOCUSING);
        setVisibility(View.VISIBLE);
        invalidate();
        hideDelayed(3000);
    }

    public void onFocusSuccess() {
        mPaint.setColor(COLOR_SUCCESS);
        invalidate();
        hideDelayed(800);
    }

    public void onFocusFailed() {
        mPaint.setColor(COLOR_FAILED);
        invalidate();
        hideDelayed(800);
    }

    private void hideDelayed(long delay) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        }, delay);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the rectangle's edge, so insetting by half its width keeps the
        // whole line inside the view; a 2dp stroke at density 3 is 6px wide and gets a 3px inset.
        float half = mPaint.getStrokeWidth() / 2;
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mPaint);
    }
}
