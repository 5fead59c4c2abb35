package com.bradaria.motupai.camera;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.IndexActivity_;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.UCropView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host's part of the camera and editor tests: a camera whose shutter hands over a JPEG (Robolectric's
 * shadow passes no bytes), the device creating a preview surface, and waiting with the clock running.
 */
public final class CameraHost {

    private static Camera last;

    private CameraHost() {
    }

    /** The camera that last started its preview. */
    public static Camera lastCamera() {
        return last;
    }

    /** Robolectric's camera, whose shutter delivers a JPEG of the picture size the app set. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject
        Camera camera;

        @Implementation
        protected void startPreview() {
            super.startPreview();
            last = camera;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Camera.Size size = camera.getParameters().getPictureSize();
            Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(30, 140, 90));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** The device creates the preview's surface, as the window system does when it shows. */
    public static void createSurface(SurfaceView preview, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, width, height);
        }
    }

    /** The device destroys the preview's surface, as the window system does when the screen goes away. */
    public static void destroySurface(SurfaceView preview) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** The editor as the user reaches it: the home's start-up calls, then a picture from the album. */
    public static FragmentActivity openEditor() throws Exception {
        return openEditor(ExifInterface.ORIENTATION_UNDEFINED);
    }

    /** The same, the album's photo stored turned as cameras store it: its EXIF tag gives {@code orientation}. */
    public static FragmentActivity openEditor(int orientation) throws Exception {
        Device.setUp(1);
        if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
            ExifInterface exif = new ExifInterface(Environment.getExternalStorageDirectory() + "/DCIM/Camera/photo0.jpg");
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        FragmentActivity home = Robolectric.buildActivity(IndexActivity_.class).setup().get();
        Device.waitFor(() -> BaseApplication.mSTSToken != null && BaseApplication.mTaskParam != null, 20);
        GridView grid = (GridView) home.findViewById(R.id.album_grid_view);
        grid.getAdapter().getView(0, null, grid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(UCropActivity.class, editor).setup().get();
    }

    /**
     * Two quick taps on the shutter take one photo (the editor is started once); then a tap, and the
     * screen goes away before the shot.
     */
    public static void shutterTapsThenLeave(View shutter, SurfaceView preview) throws Exception {
        shutter.performClick();
        shutter.performClick();
        Device.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null, 20);
        AtomicBoolean saved = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> saved.set(true));
        Device.waitFor(saved::get, 20);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shutter.performClick();
        destroySurface(preview);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** In the editor: crop, the last ratio (16:9), confirm; returns when the cropped picture shows. */
    public static void cropToWide(FragmentActivity crop) throws Exception {
        crop.findViewById(R.id.action_crop).performClick();
        final GestureCropImageView image = ((UCropView) crop.findViewById(R.id.ucrop_view)).getCropImageView();
        Device.waitFor(() -> image.getDrawable() != null && image.getIinitScale() > 0, 20);
        ((ViewGroup) crop.findViewById(R.id.crop_bottom_aspect_ratio_layout)).getChildAt(6).performClick();
        Device.waitFor(() -> true, 1);
        crop.findViewById(R.id.crop_bottom_action_confirm).performClick();
        Device.waitFor(() -> crop.findViewById(R.id.ucrop_display_layout).getVisibility() == View.VISIBLE, 20);
    }
}
