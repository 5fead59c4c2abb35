/*
 * Keeps one app-wide camera helper. It finds and opens the camera with the wanted facing, holds
 * that camera until releaseActivityCamera, and tracks the flash mode as an index into FLASH_MODES.
 * bindOptionMenuView connects the flash and switch-camera buttons so that switchFlashMode can keep
 * the flash icon in step, and unbinding drops them. The flash index lives in the singleton, so it
 * carries over when a screen binds the buttons again.
 */
package com.bradaria.motupai.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import com.bradaria.motupai.R;

/**
 * 相机帮助类：按朝向打开相机，记住当前界面持有的相机，管理闪光灯状态和两个选项按钮（闪光灯、切换摄像头）。
 */
public class CameraManager implements ICameraHelper {

    /** 闪光灯：0 自动，1 常亮，2 关闭 */
    public static final String[] FLASH_MODES = {Camera.Parameters.FLASH_MODE_AUTO,
            Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF};
    /**
     * Same order as FLASH_MODES; both arrays are indexed by mFlashMode.
     */
    private static final int[] FLASH_ICONS = {R.drawable.header_flight_auto_2,
            R.drawable.header_flight_open_2, R.drawable.header_flight_close_2};

    private static CameraManager mInstance;

    private Context mContext;
    private Camera mActivityCamera;
    private ImageView mFlashView;
    private ImageView mFacingView;
    private int mFlashMode = 0;

    private CameraManager(Context context) {
        // The application context is kept, so the singleton holds no screen; only the first
        // caller's context is ever used.
        mContext = context.getApplicationContext();
    }

    public static CameraManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CameraManager(context);
        }
        return mInstance;
    }

    /**
     * 绑定闪光灯和切换摄像头按钮，随界面加载，unbinding 时解除
     */
    public void bindOptionMenuView(ImageView flashView, ImageView facingView) {
        mFlashView = flashView;
        mFacingView = facingView;
        mFlashView.setImageResource(FLASH_ICONS[mFlashMode]);
        // The switch button is hidden unless both a back and a front camera exist.
        mFacingView.setVisibility(canSwitch() ? View.VISIBLE : View.GONE);
    }

    public void unbinding() {
        mFlashView = null;
        mFacingView = null;
    }

    /**
     * 同时有前后摄像头才能切换
     */
    public boolean canSwitch() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK) && hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public String getFlashMode() {
        return FLASH_MODES[mFlashMode];
    }

    /**
     * 闪光灯 自动 -> 常亮 -> 关闭 -> 自动，返回新的模式
     */
    public String switchFlashMode() {
        // Cycles 0, 1, 2, 0: from off (2), (2 + 1) % 3 gives auto (0).
        mFlashMode = (mFlashMode + 1) % FLASH_MODES.length;
        if (mFlashView != null) {
            // The icon is updated only while buttons are bound; the mode changes either way.
            mFlashView.setImageResource(FLASH_ICONS[mFlashMode]);
        }
        return FLASH_MODES[mFlashMode];
    }

    @Override
    public boolean hasCamera(int type) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < getNumberOfCameras(); i++) {
            getCameraInfo(i, info);
            if (info.facing == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * 打开 type（CameraInfo.CAMERA_FACING_*）朝向的相机，作为当前界面持有的相机
     */
    @Override
    public Camera openCameraFacing(int type) throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < getNumberOfCameras(); i++) {
            getCameraInfo(i, info);
            if (info.facing == type) {
                // Opens the first camera whose facing matches, and the loop stops there.
                mActivityCamera = Camera.open(i);
                return mActivityCamera;
            }
        }
        // When no camera has that facing, an exception is thrown and mActivityCamera is left as it
        // was.
        throw new Exception("no camera facing " + type);
    }

    @Override
    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public void getCameraInfo(int position, Camera.CameraInfo cameraInfo) {
        Camera.getCameraInfo(position, cameraInfo);
    }

    /**
     * 释放当前界面持有的相机
     */
    public void releaseActivityCamera() {
        if (mActivityCamera != null) {
            // The preview callback is cleared and the preview stopped before release, and the
            // field is then set to null so that a second call does nothing.
            mActivityCamera.setPreviewCallback(null);
            mActivityCamera.stopPreview();
            mActivityCamera.release();
            mActivityCamera = null;
        }
    }
}
