/*
 * Opens the editor through CameraHost.openEditor, applies the second template in the strip and
 * waits for the finished image, then uses the share dialog to save and to share. The gallery's row
 * count must grow by one. The newest row, by DATE_ADDED, must lie under the folder named by
 * CommonUtil.getTakePhotoSavePath() and decode to a bitmap wider than zero. The same Dialog object
 * from the first share tap is checked again after the second tap, so the editor is expected to
 * show that instance again.
 */
package com.bradaria.motupai.camera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The editor's result saved to the gallery and shared through the share dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {

    @Test
    public void resultIsSavedToGalleryAndShared() throws Exception {
        final FragmentActivity crop = CameraHost.openEditor();
        final ViewGroup strip = (ViewGroup) crop.findViewById(R.id.crop_image_template_layout);
        // Index 1 is tapped next, so the strip needs more than one child.
        Device.waitFor(() -> strip.getChildCount() > 1, 20);
        strip.getChildAt(1).findViewById(R.id.select_template_item_img).performClick();
        final ImageView result = (ImageView) crop.findViewById(R.id.ucrop_finish_view);
        // The result counts as ready only when its view is visible and holds a drawable, within 30
        // s.
        Device.waitFor(() -> result.getVisibility() == View.VISIBLE && result.getDrawable() != null, 30);

        crop.findViewById(R.id.action_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        ViewGroup platforms = (ViewGroup) share.findViewById(R.id.share_pop_platforms);
        assertTrue(platforms.getChildCount() > 0);

        // save: the template's result is downloaded into the gallery
        final int before = galleryCount(crop);
        // The save entry of the share dialog downloads the template's result into the gallery.
        share.findViewById(R.id.share_pop_save).performClick();
        Device.waitFor(() -> galleryCount(crop) == before + 1, 20);
        Cursor newest = crop.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        newest.moveToFirst();
        File saved = new File(newest.getString(0));
        // getName takes only the last segment of the save path, so the check is that the saved
        // file lies under a folder of that name.
        assertTrue(saved.getPath().contains(new File(com.bradaria.motupai.utils.CommonUtil.getTakePhotoSavePath()).getName()));
        assertTrue(BitmapFactory.decodeFile(saved.getPath()).getWidth() > 0);

        // share through a platform of the dialog
        crop.findViewById(R.id.action_share).performClick();
        // The dialog variable is the one from the first tap, so this asserts the editor shows the
        // same dialog again.
        assertTrue(share.isShowing());
        platforms.getChildAt(0).performClick();
        // Tapping the first platform closes the dialog.
        assertFalse(share.isShowing());
    }

    private static int galleryCount(FragmentActivity activity) {
        // A null projection and no selection count every image row in the external gallery.
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        return cursor.getCount();
    }
}
