/*
 * Displays a bitmap through an image matrix made of one uniform scale and a translation, with the
 * scale chosen so the image covers the whole view. Drag gestures shift the translation and
 * applyMatrix clamps it so no empty edge appears. creatNewPhoto redraws the bitmap with the same
 * matrix, so its output matches what is on screen. Subclasses may change mScale and the
 * translation and then call applyMatrix.
 */
package com.bradaria.motupai.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可拖动的图片：图片按较短边铺满本View（居中），isMove 为 true 时可拖动选取区域；
 * creatNewPhoto 把当前看到的区域画成指定大小的新图。
 */
public class TouchMoveImageView extends ImageView {

    /**
     * When false, touches go to ImageView's default handling and the image stays where it is.
     */
    public boolean isMove = true;

    protected Bitmap mBitmap;
    protected Matrix mMatrix = new Matrix();
    protected float mScale = 1f;
    protected float mTransX, mTransY;
    private float mLastX, mLastY;

    public TouchMoveImageView(Context context, Bitmap bitmap) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);
        // This is first called from the constructor, before layout, when resetMatrix returns
        // early; onSizeChanged runs it again once the size is known.
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    /**
     * 铺满并居中
     */
    protected void resetMatrix() {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The larger of the two ratios is used so both sides cover the view. A 2000x1500 bitmap in
        // a 1080x1080 view gives max(0.54, 0.72) = 0.72, or 1440x1080, and centring puts mTransX
        // at -180 and mTransY at 0.
        mScale = Math.max((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        mTransX = (getWidth() - mBitmap.getWidth() * mScale) / 2;
        mTransY = (getHeight() - mBitmap.getHeight() * mScale) / 2;
        applyMatrix();
    }

    /**
     * 平移限制在图片仍盖满本View的范围内
     */
    protected void applyMatrix() {
        float minX = getWidth() - mBitmap.getWidth() * mScale;
        float minY = getHeight() - mBitmap.getHeight() * mScale;
        // The translation is kept between minX and 0. In the example above minX is -360, so
        // mTransX stays within [-360, 0] and the image's edge never moves inside the view.
        mTransX = Math.max(Math.min(mTransX, 0), Math.min(minX, 0));
        mTransY = Math.max(Math.min(mTransY, 0), Math.min(minY, 0));
        mMatrix.reset();
        mMatrix.postScale(mScale, mScale);
        mMatrix.postTranslate(mTransX, mTransY);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isMove || mBitmap == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The finger's movement is added to the translation, and applyMatrix clamps it on
                // every move.
                mTransX += event.getX() - mLastX;
                mTransY += event.getY() - mLastY;
                mLastX = event.getX();
                mLastY = event.getY();
                applyMatrix();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 抬起一指后从剩下的那一指接着拖
                int index = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(index);
                mLastY = event.getY(index);
                break;
        }
        // Every event is consumed while dragging is enabled, so MOVE events keep arriving.
        return true;
    }

    /**
     * 把当前显示的区域画成 width x height 的新图
     */
    public Bitmap creatNewPhoto(int width, int height) {
        // Any area the image does not cover stays transparent.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (mBitmap != null) {
            int viewWidth = getWidth() > 0 ? getWidth() : width;
            int viewHeight = getHeight() > 0 ? getHeight() : height;
            // Maps view pixels to output pixels, so drawing with the view's image matrix
            // reproduces the visible region; a 1080 view rendered to 540 is scaled by 0.5. A view
            // that has not been laid out falls back to the output size, which gives a scale of 1.
            canvas.scale((float) width / viewWidth, (float) height / viewHeight);
            canvas.drawBitmap(mBitmap, getImageMatrix(), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return result;
    }
}
