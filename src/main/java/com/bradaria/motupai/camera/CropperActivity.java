/*
 * Decodes the image named by the "path" extra at a reduced size, shows it in a screen-wide square
 * TouchMoveImageView the user drags, and on confirm renders the visible square, writes it as a
 * JPEG and posts its path on EventBus. Decoding must succeed in onCreate before any view is built;
 * if it fails the activity closes at once. The decoded source is held in mBitmap until clear()
 * recycles it, while the cropped copy exists only inside cropAction.
 */
package com.bradaria.motupai.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.event.SelectPictureEvent;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;

import de.greenrobot.event.EventBus;

/**
 * 头像裁剪：在屏幕宽的正方形框里拖动图片选取区域，确定后保存裁剪结果，
 * 以 SelectPictureEvent（type 2，头像）通知个人信息界面，然后关闭。
 */
public class CropperActivity extends BaseActivity {

    String mFilePath;
    Bitmap mBitmap;
    TouchMoveImageView mTouchImageView;
    /**
     * Side of the square crop frame and of the output image, read once from the application's
     * screen width when the activity is constructed.
     */
    int mCropSize = BaseApplication.mScreenWidth;

    public static void show(String path) {
        Intent intent = new Intent(BaseApplication.mCurrentActivity, CropperActivity.class);
        intent.putExtra("path", path);
        BaseApplication.mCurrentActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropper_activity);
        mFilePath = getIntent().getStringExtra("path");
        LogUtil.d("--cropper filePath::" + mFilePath);
        mBitmap = decodeBitmap(mFilePath);
        // A missing path and an unreadable file both give null here, so the activity ends before
        // the crop frame is built and mTouchImageView stays null.
        if (mBitmap == null) {
            finish();
            return;
        }
        FrameLayout cropLayout = (FrameLayout) findViewById(R.id.cropper_activity_crop);
        // The height is forced to mCropSize so the container is a square that matches the view
        // added next.
        cropLayout.getLayoutParams().height = mCropSize;
        mTouchImageView = new TouchMoveImageView(this, mBitmap);
        cropLayout.addView(mTouchImageView, new FrameLayout.LayoutParams(mCropSize, mCropSize));

        findViewById(R.id.cropper_activity_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.cropper_activity_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropAction();
            }
        });
    }

    /**
     * 按2的幂缩小解码，两边都不超过裁剪框的两倍
     */
    private Bitmap decodeBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubling continues while either side is over twice the frame. With a 1080 frame and a
        // 4000x3000 photo, sample 1 gives 4000 > 2160 and sample 2 gives 2000x1500, both within
        // 2160, so the file decodes at 2000x1500. When the bounds pass cannot read the file its
        // dimensions are not positive, the loop does not run and the second decode returns null.
        while (options.outWidth / sampleSize > mCropSize * 2 || options.outHeight / sampleSize > mCropSize * 2) {
            sampleSize *= 2;
        }
        BitmapFactory.Options newOptions = new BitmapFactory.Options();
        newOptions.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, newOptions);
    }

    public void cropAction() {
        // The view renders exactly what is visible in the frame, at mCropSize x mCropSize.
        Bitmap cropped = mTouchImageView.creatNewPhoto(mCropSize, mCropSize);
        String cropPath = CommonUtil.saveImage(CommonUtil.getTakePhotoSavePath(), cropped);
        // Recycled only after saving because compression reads its pixels; it is released whether
        // or not the save worked.
        cropped.recycle();
        if (TextUtils.isEmpty(cropPath)) {
            BaseApplication.showToast(R.string.common_save_failed);
            return;
        }
        SelectPictureEvent event = new SelectPictureEvent();
        event.filePath = cropPath;
        event.type = 2;
        // Subscribers receive the saved path and the type. The activity finishes only on success,
        // so after a failed save the user stays in the cropper and can try again.
        EventBus.getDefault().post(event);
        finish();
    }

    @Override
    public void initArgs() {
    }

    @Override
    public void clear() {
        // The guard makes repeated calls harmless, as well as a call after onCreate ended early
        // with no bitmap.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
