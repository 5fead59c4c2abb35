/*
 * Runs the older camera screens IndexActivity2_ and CameraActivity and the older editors
 * CropImageActivity_ and CropImageActivity2_, with the JpegCamera shadow standing in for the
 * device camera. Shutter tests give the preview a surface through CameraHost, tap the shutter,
 * then take the next started intent from the shadow application and check its target class and
 * that the photo file is not empty. The editor tests build IndexActivity_ first and wait for
 * BaseApplication.mSTSToken and mTaskParam, then tap templates. Failures come from pointing the
 * motupai.oss or motupai.server system property at a refused local port, with Device.backend()
 * called before each later step. tap and goesWith work as a pair: tap asserts the progress dialog
 * is showing, and goesWith waits for it to close and checks the toast.
 */
package com.bradaria.motupai.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.base.IndexActivity2_;
import com.bradaria.motupai.base.IndexActivity_;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The older camera and editor screens, each run when started. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraHost.JpegCamera.class)
public class OlderScreensTest {

    @Test
    public void indexActivity2ShutterOpensCropImageActivityThatAppliesSavesAndShares() throws Exception {
        Device.setUp(1);
        // the home's start-up calls fetch the task parameters the editor polls with
        Robolectric.buildActivity(IndexActivity_.class).setup();
        Device.waitFor(() -> BaseApplication.mSTSToken != null && BaseApplication.mTaskParam != null, 20);

        FragmentActivity camera = Robolectric.buildActivity(IndexActivity2_.class).setup().get();
        // A 1080 by 1440 surface, a 3:4 preview, is what the screen's camera needs before the
        // shutter can take a picture.
        CameraHost.createSurface((SurfaceView) camera.findViewById(R.id.camera_preview), 1080, 1440);
        camera.findViewById(R.id.camera_button_take).performClick();
        // peekNextStartedActivity leaves the intent queued. getNextStartedActivity on the next
        // line removes it, so only one of the two may consume it.
        Device.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CropImageActivity_.class.getName(), next.getComponent().getClassName());
        // The "url" extra is a plain file path, not a URI, and the photo saved there must not be
        // empty.
        assertTrue(new File(next.getStringExtra("url")).length() > 0);

        // three tabs of templates; the first one applied, saved and shared
        final FragmentActivity crop = Robolectric.buildActivity(CropImageActivity_.class, next).setup().get();
        ViewPager pager = (ViewPager) crop.findViewById(R.id.crop_image_template_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // Templates load asynchronously. findViewById returns the first match, so the click hits
        // the first template of the first page.
        Device.waitFor(() -> crop.findViewById(R.id.select_template_item_img) != null, 20);
        crop.findViewById(R.id.select_template_item_img).performClick();
        final View save = crop.findViewById(R.id.crop_image_action_save);
        // The save button becomes visible only once the template's result is in, which can take up
        // to 30 s.
        Device.waitFor(() -> save.getVisibility() == View.VISIBLE, 30);
        Device.screenshot(crop, "older-crop-image");

        // The gallery row count is taken before the save, so that exactly one new row shows the
        // save worked.
        final int before = galleryCount(crop);
        save.performClick();
        Device.waitFor(() -> galleryCount(crop) == before + 1, 20);
        crop.findViewById(R.id.crop_image_action_share).performClick();
        // The share tap opens a dialog, and the latest dialog is that one.
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        assertTrue(((ViewGroup) share.findViewById(R.id.share_pop_platforms)).getChildCount() > 0);
        share.dismiss();
        crop.findViewById(R.id.crop_image_bottom_hot_layout).performClick();
        // The hot layout moves the pager to index 2, the third of its three tabs.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void cameraActivitySwitchesFlashesAndShootsIntoTheEditor() throws Exception {
        Device.backend();
        Device.setUp(1);
        FragmentActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ViewGroup container = (ViewGroup) camera.findViewById(R.id.camera_preview);
        // The preview is a SquareCameraContainer whose first child is the SurfaceView that gets
        // the surface.
        assertTrue(container instanceof SquareCameraContainer);
        CameraHost.createSurface((SurfaceView) container.getChildAt(0), 1080, 1440);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Camera ids go 0, 1, 0 across the two facing taps.
        camera.findViewById(R.id.camera_option_faceing).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Before the second tap the test waits up to 5 s for the facing button to be clickable
        // again; a tap while it is not clickable would not switch the camera.
        Device.waitFor(() -> camera.findViewById(R.id.camera_option_faceing).isClickable(), 5);
        camera.findViewById(R.id.camera_option_faceing).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        ImageView flash = (ImageView) camera.findViewById(R.id.camera_option_flash);
        // Drawables are compared by the resource id they were made from, since each click may set
        // a new drawable object.
        int icon = shadowOf(flash.getDrawable()).getCreatedFromResId();
        flash.performClick();
        assertTrue(icon != shadowOf(flash.getDrawable()).getCreatedFromResId());

        camera.findViewById(R.id.camera_button_take).performClick();
        Device.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20);
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(new File(((android.net.Uri) editor.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath()).length() > 0);
    }

    @Test
    public void indexActivity2ShowsNewestPhotoKeepsFlashIconAndTakesOnePhotoPerShot() throws Exception {
        Device.backend();
        Device.setUp(1);
        FragmentActivity camera = Robolectric.buildActivity(IndexActivity2_.class).setup().get();
        ImageView album = (ImageView) camera.findViewById(R.id.camera_button_album);
        // The album button's drawable is set asynchronously from the gallery's newest photo, so
        // the test waits up to 10 s for it.
        Device.waitFor(() -> album.getDrawable() != null, 10);
        SurfaceView preview = (SurfaceView) camera.findViewById(R.id.camera_preview);
        CameraHost.createSurface(preview, 1080, 1440);
        // flash off, then the camera's first focus comes back: the icon shows the flash the shot takes
        Camera device = CameraHost.lastCamera();
        ImageView flash = (ImageView) camera.findViewById(R.id.camera_option_flash);
        flash.performClick();
        flash.performClick();
        shadowOf(device).invokeAutoFocusCallback(true, device);
        assertEquals(R.drawable.header_flight_auto, shadowOf(flash.getDrawable()).getCreatedFromResId());

        CameraHost.shutterTapsThenLeave(camera.findViewById(R.id.camera_button_take), preview);
    }

    private static int galleryCount(FragmentActivity activity) {
        // A null projection and no selection, so the count is every image row in the external
        // gallery.
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        return cursor.getCount();
    }

    @Test
    public void cropImageActivityEndsEachFailedStepAndStopsPollingWhenLeft() throws Exception {
        ActivityController<CropImageActivity_> screen = openOlderEditor(CropImageActivity_.class);
        // The task id is read through a Callable so that each call sees the activity's current
        // mTaskId.
        failuresEndTheWaitAndLeavingStopsThePolling(screen, () -> screen.get().mTaskId);
    }

    @Test
    public void cropImageActivity2ShowsThePhotoAndTemplatesEndsEachFailedStepAndStopsPollingWhenLeft() throws Exception {
        ActivityController<CropImageActivity2_> screen = openOlderEditor(CropImageActivity2_.class);
        final CropImageActivity2 crop = screen.get();
        // the portrait photo fills the image area's height, and the template row shows
        ViewGroup area = (ViewGroup) crop.findViewById(R.id.crop_image_layout);
        // The first child of the image area is the TouchMoveImageView2 showing the photo.
        assertTrue(area.getChildAt(0) instanceof TouchMoveImageView2);
        Bitmap photo = ((BitmapDrawable) ((ImageView) area.getChildAt(0)).getDrawable()).getBitmap();
        // For the portrait photo, the bitmap's height equals the area's layout height, so the
        // photo fills it vertically.
        assertEquals(area.getLayoutParams().height, photo.getHeight());
        Device.waitFor(() -> crop.findViewById(R.id.select_template_item_img) != null, 20);
        Device.screenshot(crop, "older-crop-image2");
        failuresEndTheWaitAndLeavingStopsThePolling(screen, () -> crop.mTaskId);
    }

    /** An older editor on the album's photo (the "url" extra IndexActivity2's shutter sends), after the home's start-up calls. */
    private static <T extends FragmentActivity> ActivityController<T> openOlderEditor(Class<T> editor) throws Exception {
        Device.setUp(1);
        Robolectric.buildActivity(IndexActivity_.class).setup();
        Device.waitFor(() -> BaseApplication.mSTSToken != null && BaseApplication.mTaskParam != null, 20);
        // The photo is photo0.jpg under DCIM/Camera in external storage, passed as the "url" path
        // extra that IndexActivity2's shutter also uses.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo0.jpg");
        return Robolectric.buildActivity(editor, new Intent(RuntimeEnvironment.getApplication(), editor).putExtra("url", photo.getPath())).setup();
    }

    /**
     * A failed upload, task request, status poll or result download each take the progress dialog down, with a
     * toast; a poll still to come when the user leaves the screen is not made.
     */
    private static void failuresEndTheWaitAndLeavingStopsThePolling(ActivityController<? extends FragmentActivity> screen, Callable<String> taskId) throws Exception {
        FragmentActivity crop = screen.get();
        Device.waitFor(() -> crop.findViewById(R.id.select_template_item_img) != null, 20);
        // Two parents up from the first template image is the row holding all templates; its
        // children 0 and 1 give the first and second templates.
        ViewGroup row = (ViewGroup) crop.findViewById(R.id.select_template_item_img).getParent().getParent();
        View first = row.getChildAt(0).findViewById(R.id.select_template_item_img);
        View second = row.getChildAt(1).findViewById(R.id.select_template_item_img);
        try {
            // Port 1 on the loopback address refuses the connection, so the upload fails and the
            // dialog closes with upload_failed.
            System.setProperty("motupai.oss", "http://127.0.0.1:1");
            goesWith(tap(first), R.string.upload_failed);
            Device.backend();
            // With the upload working again, the server address now fails, so the task request
            // ends with data_format_error.
            System.setProperty("motupai.server", "http://127.0.0.1:1");
            goesWith(tap(first), R.string.data_format_error);
            // the task is made, then the server no longer answers its status poll
            Device.backend();
            Dialog progress = tap(first);
            // The task id being set shows the task was created before the server is cut off, so
            // the failure comes from the status poll.
            Device.waitFor(() -> taskId.call() != null, 20);
            System.setProperty("motupai.server", "http://127.0.0.1:1");
            goesWith(progress, R.string.data_format_error);
            // the result is made but cannot be downloaded
            Device.backend();
            // With the image cache cleared and network downloads denied in ImageLoader, the result
            // has to be fetched and cannot be, giving template_failed.
            HttpManager.getInstance().clearImageCache();
            ImageLoader.getInstance().denyNetworkDownloads(true);
            goesWith(tap(second), R.string.template_failed);
        } finally {
            // Runs even when an assertion fails, so later steps and tests get a working backend
            // and ImageLoader downloads again.
            Device.backend();
            ImageLoader.getInstance().denyNetworkDownloads(false);
        }

        // a new task, its first poll due, and the user goes back
        final String last = taskId.call();
        first.performClick();
        Device.waitFor(() -> !last.equals(taskId.call()), 20);
        crop.findViewById(R.id.crop_image_title_back).performClick();
        assertTrue(crop.isFinishing());
        // The controller is taken through pause, stop and destroy, as Android would after the back
        // tap finished the activity.
        screen.pause().stop().destroy();
        // For 6 s of wall time, the main looper is advanced in 50 ms steps and the thread sleeps,
        // so delayed polls and background work both get time to run.
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The save button still being GONE shows no poll after leaving brought a result to the
        // screen.
        assertEquals(View.GONE, crop.findViewById(R.id.crop_image_action_save).getVisibility());
    }

    /** Taps a template: the progress dialog shows. */
    private static Dialog tap(View template) {
        // Clearing the toasts first makes the latest toast belong to this tap.
        ShadowToast.reset();
        template.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** The progress dialog goes, with the toast given. */
    private static void goesWith(Dialog progress, int toast) throws Exception {
        Device.waitFor(() -> !progress.isShowing(), 30);
        // startsWith lets the toast carry more text after the expected string.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(progress.getContext().getString(toast)));
    }
}
