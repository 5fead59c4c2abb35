/*
 * Capture, zoom, camera switch, release and flash-mode operations of a camera view.
 */
package com.bradaria.motupai.camera;

public interface ICameraOperation {

    boolean takePicture();

    int getZoom();

    void setZoom(int zoom);

    int getMaxZoom();

    void switchCamera();

    void releaseCamera();

    void switchFlashMode();
}
