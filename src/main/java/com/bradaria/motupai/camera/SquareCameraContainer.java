/*
 * Hosts a SurfaceView preview and drives an android.hardware.Camera obtained from CameraManager.
 * The camera opens once both the preview surface exists and bindActivity has supplied the manager,
 * and it is released on onStop or when the surface is destroyed; mCamera is null whenever no
 * camera is held, and every operation checks that first. A shutter call sends the JPEG through
 * mPictureCallback, which builds a portrait bitmap, and then through SaveTakePhotoTask, which
 * writes it in the background, adds it to the gallery and opens UCropActivity with the saved path.
 */
package com.bradaria.motupai.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.yalantis.ucrop.UCropActivity;

import java.io.IOException;
import java.util.List;

/**
 * 相机预览（布局 camera 中的 camera_preview）：随 CameraActivity 的 onStart/onStop 打开、释放相机，
 * 提供拍照、切换摄像头、闪光灯、缩放。拍好的照片保存后进入图片制作。
 */
public class SquareCameraContainer extends FrameLayout implements ICameraOperation, IActivityLifiCycle, SurfaceHolder.Callback {

    private CameraActivity mActivity;
    private CameraManager mCameraManager;
    private SurfaceView mSurfaceView;
    private Camera mCamera;
    /**
     * The lens that openCamera opens next; switchCamera flips it between back and front.
     */
    private int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * True between surfaceCreated and surfaceDestroyed; onStart opens the camera only while this
     * holds, because the preview needs a holder to draw into.
     */
    private boolean mSurfaceReady;

    public SquareCameraContainer(Context context) {
        this(context, null);
    }

    public SquareCameraContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSurfaceView.getHolder().addCallback(this);
        // 点击预览时对焦
        mSurfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed. The focus result is not observed
                // because no callback is passed.
                if (event.getAction() == MotionEvent.ACTION_DOWN && mCamera != null) {
                    try {
                        mCamera.autoFocus(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
    }

    public void bindActivity(CameraActivity activity) {
        mActivity = activity;
        // Until this runs, openCamera returns at once, so a surface created earlier leaves no
        // camera until the next onStart.
        mCameraManager = CameraManager.getInstance(activity);
    }

    @Override
    public void onStart() {
        // Opens only when the surface already exists; otherwise surfaceCreated does it, and the
        // null check keeps the two paths from opening the camera twice.
        if (mSurfaceReady && mCamera == null) {
            openCamera();
        }
    }

    @Override
    public void onStop() {
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera == null) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        releaseCamera();
    }

    private void openCamera() {
        if (mCameraManager == null) {
            return;
        }
        try {
            // Any failure to open leaves mCamera null, so later operations do nothing.
            mCamera = mCameraManager.openCameraFacing(mCameraId);
        } catch (Exception e) {
            LogUtil.d("--open camera failed::" + e);
            mCamera = null;
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setJpegQuality(100);
        parameters.setPictureFormat(ImageFormat.JPEG);
        // Flash and continuous-picture focus are set only on the back camera, and only when the
        // device lists the mode as supported.
        if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(mCameraManager.getFlashMode())) {
                parameters.setFlashMode(mCameraManager.getFlashMode());
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
        }
        try {
            mCamera.setParameters(parameters);
            // Rotates the preview 90 degrees for a portrait screen; the saved picture is rotated
            // separately in mPictureCallback.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean takePicture() {
        if (mCamera == null) {
            return false;
        }
        try {
            // Only the JPEG callback is supplied; no shutter or raw callback is requested.
            mCamera.takePicture(null, null, mPictureCallback);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 后置旋转90度，前置旋转270度并水平镜像，缩放到屏幕宽、4:3的高
     */
    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The output is the screen width by 4:3 of it, for example 1080 x 1440 on a 1080-wide
            // screen; cameraBitmap scales to exactly this size.
            int width = BaseApplication.mScreenWidth;
            int height = width * 4 / 3;
            Bitmap bitmap;
            if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                bitmap = CommonUtil.convertBmp(CommonUtil.cameraBitmap(data, width, height, 270));
            } else {
                bitmap = CommonUtil.cameraBitmap(data, width, height, 90);
            }
            // Saving runs on AsyncTask's background thread; onPostExecute returns to the UI thread
            // to start cropping.
            new SaveTakePhotoTask().execute(bitmap);
            // Android stops the preview after a picture is taken, so it is restarted here for the
            // next shot.
            camera.startPreview();
        }
    };

    class SaveTakePhotoTask extends AsyncTask<Bitmap, Object, String> {
        @Override
        protected String doInBackground(Bitmap... params) {
            return CommonUtil.saveTakePhoto(BaseApplication.mContext, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null path means saving failed, so nothing is added to the gallery and cropping
            // does not start.
            if (result == null) {
                return;
            }
            CommonUtil.addToGallery(BaseApplication.mContext, result, null);
            UCropActivity.start(mActivity, result);
        }
    }

    @Override
    public int getZoom() {
        // Returns 0 when there is no camera, the same value as the unzoomed level.
        return mCamera == null ? 0 : mCamera.getParameters().getZoom();
    }

    @Override
    public void setZoom(int zoom) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.isZoomSupported()) {
                // Clamped to 0..max. With a maximum of 30, a request of 45 becomes 30 and a
                // request of -3 becomes 0.
                parameters.setZoom(Math.max(0, Math.min(zoom, parameters.getMaxZoom())));
                mCamera.setParameters(parameters);
            }
        }
    }

    @Override
    public int getMaxZoom() {
        return mCamera == null ? 0 : mCamera.getParameters().getMaxZoom();
    }

    @Override
    public void switchCamera() {
        // Does nothing until bindActivity has run, or when canSwitch() is false.
        if (mCameraManager == null || !mCameraManager.canSwitch()) {
            return;
        }
        mCameraId = mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // The held camera is released before the other lens is opened; openCamera then uses the
        // new mCameraId and the current surface.
        releaseCamera();
        openCamera();
    }

    @Override
    public void releaseCamera() {
        if (mCamera != null) {
            // Release is delegated to CameraManager; clearing mCamera lets onStart or
            // surfaceCreated open a fresh camera.
            mCameraManager.releaseActivityCamera();
            mCamera = null;
        }
    }

    /**
     * 只对后置摄像头有效
     */
    @Override
    public void switchFlashMode() {
        if (mCameraManager == null || mCameraId != Camera.CameraInfo.CAMERA_FACING_BACK) {
            return;
        }
        // openCamera reads mCameraManager.getFlashMode() when it reopens; the mode returned here
        // is set on the live camera only if the device supports it.
        String mode = mCameraManager.switchFlashMode();
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(mode)) {
                parameters.setFlashMode(mode);
                mCamera.setParameters(parameters);
            }
        }
    }
}
