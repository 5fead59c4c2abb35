/*
 * Runs the home screen IndexActivity_ as a camera with the JpegCamera shadow, after
 * Device.backend() and Device.setUp(1). Its preview is given a 1080 by 1440 surface through
 * CameraHost. The tests then switch facing, step the flash icon, tap the preview to focus, and
 * press the shutter. The shutter's next started intent must target UCropActivity, with a non-empty
 * photo file that has exactly one gallery row, and the last camera's flash mode is read back
 * through CameraHost.lastCamera().
 */
package com.bradaria.motupai.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.IndexActivity_;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

/** Taking a photo from the home: flash, facing, a tap to focus, and the shutter into the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraHost.JpegCamera.class)
public class TakePhotoTest {

    @Test
    public void shutterSavesPhotoAndOpensEditor() throws Exception {
        Device.backend();
        Device.setUp(1);
        FragmentActivity home = Robolectric.buildActivity(IndexActivity_.class).setup().get();
        SurfaceView preview = (SurfaceView) home.findViewById(R.id.camera_preview);
        CameraHost.createSurface(preview, 1080, 1440);
        // Id 0 is the camera opened at start; the facing taps switch it to 1 and back to 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // facing switches to the front camera and back
        home.findViewById(R.id.camera_option_faceing).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        home.findViewById(R.id.camera_option_faceing).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // flash cycles auto -> on -> off -> auto -> on
        ImageView flash = (ImageView) home.findViewById(R.id.camera_option_flash);
        // The icons expected after each of four clicks. The flash starts at auto, so it goes on,
        // off, auto and ends on on.
        int[] icons = {R.drawable.header_flight_open_2, R.drawable.header_flight_close_2, R.drawable.header_flight_auto_2,
                R.drawable.header_flight_open_2};
        for (int icon : icons) {
            flash.performClick();
            assertEquals(icon, shadowOf(flash.getDrawable()).getCreatedFromResId());
        }

        // a tap on the preview shows the focus frame there
        long t = SystemClock.uptimeMillis();
        // A down event at (300, 400) on the preview, then idling the main looper runs the posted
        // work that shows the focus frame.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.camera_focus_view).getVisibility());

        home.findViewById(R.id.camera_button_take).performClick();
        Device.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20);
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), editor.getComponent().getClassName());
        // the picture is saved and in the gallery, taken with the flash on
        Uri photo = editor.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        assertTrue(new File(photo.getPath()).length() > 0);
        // Selecting by the DATA column equal to the photo's path must match exactly one gallery
        // row.
        Cursor gallery = home.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DATA + "=?", new String[]{photo.getPath()}, null);
        assertEquals(1, gallery.getCount());
        // After the four clicks the flash is on, and the camera's parameters hold FLASH_MODE_TORCH
        // for the shot.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraHost.lastCamera().getParameters().getFlashMode());

        // The shutter's intent is used to build UCropActivity, whose display layout must be
        // visible.
        FragmentActivity crop = Robolectric.buildActivity(UCropActivity.class, editor).setup().get();
        assertEquals(View.VISIBLE, crop.findViewById(R.id.ucrop_display_layout).getVisibility());
        Device.screenshot(crop, "camera-editor");
    }

    @Test
    public void flashIconFocusAreaAndShutterTaps() throws Exception {
        Device.backend();
        Device.setUp(1);
        FragmentActivity home = Robolectric.buildActivity(IndexActivity_.class).setup().get();
        SurfaceView preview = (SurfaceView) home.findViewById(R.id.camera_preview);
        CameraHost.createSurface(preview, 1080, 1440);
        Camera camera = CameraHost.lastCamera();
        // flash off, then the camera's first focus comes back: the icon shows the flash the shot takes
        ImageView flash = (ImageView) home.findViewById(R.id.camera_option_flash);
        // Two clicks from auto leave the flash off; after the first focus callback, the icon must
        // show auto_2.
        flash.performClick();
        flash.performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(R.drawable.header_flight_auto_2, shadowOf(flash.getDrawable()).getCreatedFromResId());

        // a tap in the middle of the preview focuses the middle of the sensor
        long t = SystemClock.uptimeMillis();
        int width = BaseApplication.mScreenWidth;
        // The preview is taken as 3:4, so its height is width * 4 / 3. For a width of 1080 the tap
        // is at (540, 720), the middle of the preview.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width / 2, width * 4 / 3 / 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Rect area = camera.getParameters().getFocusAreas().get(0).rect;
        // Camera focus areas use coordinates from -1000 to 1000 on each axis, so the preview's
        // middle maps to a rectangle centred on (0, 0).
        assertEquals(new Point(0, 0), new Point(area.centerX(), area.centerY()));

        CameraHost.shutterTapsThenLeave(home.findViewById(R.id.camera_button_take), preview);
    }
}
