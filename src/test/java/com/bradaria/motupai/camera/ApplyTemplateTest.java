package com.bradaria.motupai.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.manager.TemplateManager;
import com.bradaria.motupai.mode.Template;
import com.bradaria.motupai.template.CategoryFragment;
import com.bradaria.motupai.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Applying a template in the editor: the strip from the server, upload, pic task, polling, the result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApplyTemplateTest {

    @Test
    public void tapUploadsRunsTaskAndShowsResult() throws Exception {
        FragmentActivity crop = CameraHost.openEditor();
        // the OSS token has run out since the start: the tap fetches a new one first
        SharedPreferencesUtil.saveOSSExpried("2000-01-01T00:00:00Z");
        BaseApplication.mSTSToken = null;
        final ViewGroup strip = (ViewGroup) crop.findViewById(R.id.crop_image_template_layout);
        Device.waitFor(() -> strip.getChildCount() > 1, 20);
        assertEquals(9, strip.getChildCount());
        final ImageView result = (ImageView) crop.findViewById(R.id.ucrop_finish_view);
        strip.getChildAt(0).findViewById(R.id.select_template_item_img).performClick();
        // "more" opens the categories over the editor while the picture is made; the result comes to the editor all the same
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(crop.getSupportFragmentManager().findFragmentByTag(CategoryFragment.TAG) != null);
        Device.waitFor(() -> result.getVisibility() == View.VISIBLE && result.getDrawable() != null, 30);
        crop.findViewById(R.id.category_list_title_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, crop.findViewById(R.id.ucrop_loadding).getVisibility());
        assertTrue(result.isShown());
        assertNotNull(BaseApplication.mSTSToken);
        Device.screenshot(crop, "editor-template");

        // dragging left over the result lowers its opacity
        long t = SystemClock.uptimeMillis();
        result.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        for (int x = 190; x > 100; x -= 10) {
            result.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        assertEquals("82%", ((TextView) crop.findViewById(R.id.alpha_progress_text)).getText().toString());
        assertEquals((int) (82 * 2.55), result.getImageAlpha());
    }

    @Test
    public void failedUploadOrStatusPollEndsTheLoadingWithAMessage() throws Exception {
        FragmentActivity crop = CameraHost.openEditor();
        final ViewGroup strip = (ViewGroup) crop.findViewById(R.id.crop_image_template_layout);
        Device.waitFor(() -> strip.getChildCount() > 1, 20);
        final View loading = crop.findViewById(R.id.ucrop_loadding);
        // the OSS endpoint can't be reached: the SDK reports the failed upload on its own thread
        String oss = System.getProperty("motupai.oss");
        System.setProperty("motupai.oss", "http://127.0.0.1:1");
        strip.getChildAt(0).findViewById(R.id.select_template_item_img).performClick();
        assertEquals(View.VISIBLE, loading.getVisibility());
        final String uploadFailed = crop.getString(R.string.upload_failed) + " ";
        Device.waitFor(() -> loading.getVisibility() == View.GONE && uploadFailed.equals(ShadowToast.getTextOfLatestToast()), 30);
        System.setProperty("motupai.oss", oss);

        // uploaded and the task made (the template is recorded as used), then the server can't be reached for the poll
        TemplateManager.getInstance().clearTable(Template.class);
        strip.getChildAt(1).findViewById(R.id.select_template_item_img).performClick();
        Device.waitFor(() -> TemplateManager.getInstance().getCount() == 1, 30);
        String server = System.getProperty("motupai.server");
        System.setProperty("motupai.server", "http://127.0.0.1:1");
        assertEquals(View.VISIBLE, loading.getVisibility());
        final String failed = crop.getString(R.string.data_format_error) + " ";
        Device.waitFor(() -> loading.getVisibility() == View.GONE && failed.equals(ShadowToast.getTextOfLatestToast()), 30);
        System.setProperty("motupai.server", server);
    }

    @Test
    public void templatePickedAgainAfterACropIsMadeFromTheCroppedPicture() throws Exception {
        final FragmentActivity crop = CameraHost.openEditor();
        final ViewGroup strip = (ViewGroup) crop.findViewById(R.id.crop_image_template_layout);
        Device.waitFor(() -> strip.getChildCount() > 1, 20);
        assertEquals(3f / 4, applied(crop, strip.getChildAt(0)), 0.02f);

        // cropped to 16:9, the next template uploads the new picture
        CameraHost.cropToWide(crop);
        assertEquals(16f / 9, applied(crop, strip.getChildAt(1)), 0.02f);
        // the first template again: made from the cropped picture, not the result from before the crop
        assertEquals(16f / 9, applied(crop, strip.getChildAt(0)), 0.02f);
    }

    /** Taps the template of the strip and waits for its result: the shown result's width over its height. */
    private static float applied(FragmentActivity crop, View template) throws Exception {
        final ImageView result = (ImageView) crop.findViewById(R.id.ucrop_finish_view);
        final View loading = crop.findViewById(R.id.ucrop_loadding);
        final Drawable before = result.getDrawable();
        template.findViewById(R.id.select_template_item_img).performClick();
        Device.waitFor(() -> result.isShown() && result.getDrawable() != before && loading.getVisibility() == View.GONE, 30);
        return (float) result.getDrawable().getIntrinsicWidth() / result.getDrawable().getIntrinsicHeight();
    }
}
