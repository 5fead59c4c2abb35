/*
 * Adds pinch zoom to TouchMoveImageView. A ScaleGestureDetector sees every event first, changes
 * mScale and the translation, and reuses the parent's applyMatrix clamping; single-finger drags
 * still go through the parent.
 */
package com.bradaria.motupai.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * 自由比例裁剪用：在 TouchMoveImageView 的拖动之上再支持双指缩放（不小于铺满时的比例）。
 */
public class TouchMoveImageView2 extends TouchMoveImageView {

    private ScaleGestureDetector mScaleDetector;
    private float mMinScale = 1f;

    public TouchMoveImageView2(Context context, Bitmap bitmap) {
        super(context, bitmap);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Bounded from the fill scale up to four times that scale.
                float scale = Math.max(mMinScale, Math.min(mScale * detector.getScaleFactor(), mMinScale * 4));
                float factor = scale / mScale;
                // 以双指中点为中心缩放
                mTransX = detector.getFocusX() - (detector.getFocusX() - mTransX) * factor;
                mTransY = detector.getFocusY() - (detector.getFocusY() - mTransY) * factor;
                mScale = scale;
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    protected void resetMatrix() {
        super.resetMatrix();
        // The fill scale from each reset becomes the lower limit for zooming.
        mMinScale = mScale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isMove && mBitmap != null) {
            mScaleDetector.onTouchEvent(event);
            // Multi-finger events are kept away from the drag code, except POINTER_UP, which the
            // parent needs in order to re-anchor on the remaining finger.
            if (event.getPointerCount() > 1 && event.getActionMasked() != MotionEvent.ACTION_POINTER_UP) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
