/*
 * Drives one crop flow in the editor from CameraHost.openEditor: switch to the crop tab, pick the
 * last aspect ratio, rotate by the icon and the bar, mirror and reset, then confirm. Angles are
 * read from the GestureCropImageView and the frame from the overlay view. Confirm overwrites the
 * intent's EXTRA_INPUT_URI, so the source URI has to be read first and is then compared with the
 * cropped one.
 */
package com.bradaria.motupai.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Cropping in the editor: ratios, rotation by 90 and by the bar, mirror, reset, and confirm. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {

    @Test
    public void confirmWritesCroppedPictureForTheEditor() throws Exception {
        final FragmentActivity crop = CameraHost.openEditor();
        // Read before confirm, because confirm puts the cropped file in this same extra; read
        // afterwards, both values would be the same URI.
        Uri source = crop.getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        crop.findViewById(R.id.action_crop).performClick();
        final GestureCropImageView image = ((UCropView) crop.findViewById(R.id.ucrop_view)).getCropImageView();
        // The ratio and rotation steps below act on the crop image, so this waits up to 20 s for a
        // drawable and a positive getIinitScale().
        Device.waitFor(() -> image.getDrawable() != null && image.getIinitScale() > 0, 20);
        ViewGroup ratios = (ViewGroup) crop.findViewById(R.id.crop_bottom_aspect_ratio_layout);
        // Seven ratio choices, so index 6 below is the last one, the 16:9 entry.
        assertEquals(7, ratios.getChildCount());

        // 16:9, then rotate by 90, by the bar, mirror, and reset
        ratios.getChildAt(6).performClick();
        // The condition is true at once, so the call serves only for whatever waiting
        // Device.waitFor does before it returns, before the resized frame is read.
        Device.waitFor(() -> true, 1);
        RectF frame = ((UCropView) crop.findViewById(R.id.ucrop_view)).getOverlayView().getCropViewRect();
        // 16 / 9 is about 1.778; the frame's width over height must be within 0.01 of that.
        assertEquals(16f / 9, frame.width() / frame.height(), 0.01f);
        crop.findViewById(R.id.crop_bottom_rotate_icon).performClick();
        assertEquals(-90f, image.getCurrentAngle(), 0.1f);
        SeekBar bar = (SeekBar) crop.findViewById(R.id.crop_bottom_rotate_progress);
        // The listener is called directly with progress 120, as if the user dragged the bar; the
        // angle moves from -90 to -60, a change of 30 degrees.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 120, true);
        assertEquals(-60f, image.getCurrentAngle(), 0.1f);
        crop.findViewById(R.id.crop_bottom_revert_icon).performClick();
        crop.findViewById(R.id.crop_bottom_action_text).performClick();
        // After mirror and reset, the angle is back to 0 whatever the icon and bar had set.
        assertEquals(0f, image.getCurrentAngle(), 0.1f);
        Device.waitFor(() -> true, 1);

        // confirm: the cropped 16:9 file becomes the editor's picture
        crop.findViewById(R.id.crop_bottom_action_confirm).performClick();
        // The display layout turning visible is the sign that the confirmed crop is back in the
        // editor.
        Device.waitFor(() -> crop.findViewById(R.id.ucrop_display_layout).getVisibility() == View.VISIBLE, 20);
        Uri cropped = crop.getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        assertNotEquals(source, cropped);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile only fills outWidth and outHeight and returns no
        // bitmap, so the ratio is checked without loading the pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropped.getPath(), size);
        assertEquals(16f / 9, (float) size.outWidth / size.outHeight, 0.02f);
        com.bradaria.motupai.Device.screenshot(crop, "editor-cropped");
    }
}
