/*
 * Camera queries and opening by type, plus camera count and per-camera info lookup.
 */
package com.bradaria.motupai.camera;

import android.hardware.Camera;

public interface ICameraHelper {

    public boolean hasCamera(int type);

    public Camera openCameraFacing(int type) throws Exception;

    public int getNumberOfCameras();

    public void getCameraInfo(int position, Camera.CameraInfo cameraInfo);

}
