// The project's own GestureCropImageView, written for this build (not the library's file), in place of
// the one uCrop 2.2.0 serves (the served UCropView and its layout ucrop_view still create it by this name).
// The project's copy of the crop screen (UCropFragment, UCropActivity2) also calls getIinitScale(),
// postMirror() and clear(), which 2.2.0 lacks. Gestures: pan, pinch to scale, two-finger rotate,
// double tap to zoom in; scale and rotate can be switched off as the allowed gestures say.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.yalantis.ucrop.util.RotationGestureDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GestureCropImageView extends CropImageView {

    private static final String TAG = "GestureCropImageView";
    private static final long DOUBLE_TAP_ZOOM_DURATION = 200;

    // 由 init() 在父类构造中创建，不能带初始值
    private ScaleGestureDetector mScaleDetector;
    private RotationGestureDetector mRotateDetector;
    private GestureDetector mGestureDetector;

    private float mMidPntX, mMidPntY;
    private boolean mIsScaleEnabled = true;
    private boolean mIsRotateEnabled = true;
    private float mInitScale;

    public GestureCropImageView(Context context) {
        super(context);
    }

    public GestureCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        mIsScaleEnabled = scaleEnabled;
    }

    public boolean isScaleEnabled() {
        return mIsScaleEnabled;
    }

    public void setRotateEnabled(boolean rotateEnabled) {
        mIsRotateEnabled = rotateEnabled;
    }

    public boolean isRotateEnabled() {
        return mIsRotateEnabled;
    }

    /** 图片载入并适配裁剪框后的缩放比例 */
    public float getIinitScale() {
        return mInitScale;
    }

    /**
     * 水平镜像：把当前图片翻转后写入缓存文件，再以它为输入重新载入（输出不变）。
     * 裁剪读的是 getViewBitmap() 和 getImageInputPath()，两者都是翻转后的图，镜像会保留在结果里。
     * 尺寸不变，当前的缩放、旋转和位置保持不动。
     */
    public void postMirror() {
        Bitmap bitmap = getViewBitmap();
        if (bitmap == null || getImageOutputPath() == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);
        Bitmap mirror = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File file = new File(getContext().getCacheDir(), "ucrop_mirror_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            mirror.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            setImageBitmap(mirror);
            setImageUri(Uri.fromFile(file), Uri.fromFile(new File(getImageOutputPath())));
        } catch (Exception e) {
            Log.e(TAG, "postMirror", e);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** 清掉当前图片，下一次 setImageUri 按新图重新布局 */
    public void clear() {
        cancelAllAnimations();
        setImageDrawable(null);
        mBitmapDecoded = false;
        mBitmapLaidOut = false;
        mInitScale = 0;
    }

    @Override
    protected void onImageLaidOut() {
        super.onImageLaidOut();
        // getIinitScale() returns 0 until the first layout and again after clear(), because only
        // this override and clear() write mInitScale.
        mInitScale = getCurrentScale();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            cancelAllAnimations();
        }
        if (event.getPointerCount() > 1) {
            mMidPntX = (event.getX(0) + event.getX(1)) / 2;
            mMidPntY = (event.getY(0) + event.getY(1)) / 2;
        }
        mGestureDetector.onTouchEvent(event);
        if (mIsScaleEnabled) {
            mScaleDetector.onTouchEvent(event);
        }
        if (mIsRotateEnabled) {
            mRotateDetector.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_UP) {
            setImageToWrapCropBounds();
        }
        return true;
    }

    @Override
    protected void init() {
        super.init();
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mIsScaleEnabled) {
                    // Double tap doubles the current scale, capped at getMaxScale(). uCrop's own
                    // view works differently: it zooms toward a target scale set by a fixed number
                    // of steps across the min-to-max scale range.
                    zoomImageToPosition(Math.min(getMaxScale(), getCurrentScale() * 2), e.getX(), e.getY(), DOUBLE_TAP_ZOOM_DURATION);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                postTranslate(-distanceX, -distanceY);
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                postScale(detector.getScaleFactor(), mMidPntX, mMidPntY);
                return true;
            }
        });
        mRotateDetector = new RotationGestureDetector(new RotationGestureDetector.SimpleOnRotationGestureListener() {
            @Override
            public boolean onRotation(RotationGestureDetector detector) {
                postRotate(detector.getAngle(), mMidPntX, mMidPntY);
                return true;
            }
        });
    }
}
