/*
 * Tests the home's album drawer against the fake media store that Device.setUp fills. The first
 * test adds a fourth picture in a separate folder, checks the grid, the bucket popup and the
 * filtered grid, then follows a tap to the crop editor's intent. The second backs out of the home,
 * destroys it, and checks that its listeners are gone.
 */
package com.bradaria.motupai.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.IndexActivity_;
import com.bradaria.motupai.base.IndexDragLayout;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The album drawer on the home: the grid of the device's images, the bucket popup, a tap into the editor;
 * the home's listeners for album reloads go with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumDrawerTest {

    @Test
    public void bucketPopupChangesGridAndTapOpensEditor() throws Exception {
        Device.backend();
        Device.setUp(3);
        // one more picture, in another folder
        File shot = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/shot.jpg");
        shot.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(shot);
        Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, shot.getPath());
        // Inserting through the resolver lets the fake provider take the bucket from the parent
        // folder, so this file gets its own Screenshots bucket.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        FragmentActivity home = Robolectric.buildActivity(IndexActivity_.class).setup().get();
        GridView grid = (GridView) home.findViewById(R.id.album_grid_view);
        // The grid starts on all pictures: 3 seeded photos plus this one gives 4.
        assertEquals(4, grid.getAdapter().getCount());

        // the title opens the drawer and the bucket popup: all pictures, then the two folders
        home.findViewById(R.id.album_title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the click the drawer reports not open, and the popup checked is the latest one the
        // application shadow recorded.
        assertEquals(false, ((IndexDragLayout) home.findViewById(R.id.index_draglayout)).isOpen());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView buckets = (ListView) popup.getContentView().findViewById(R.id.album_pop_list);
        ListAdapter bucketAdapter = buckets.getAdapter();
        // One combined row plus 2 folders gives 3.
        assertEquals(3, bucketAdapter.getCount());
        // The test doesn't fix the order of the two folder rows, so it checks which of positions 1
        // and 2 holds Screenshots; if row 1 is Camera, screenshots becomes 2.
        int screenshots = ((ImageBucket) bucketAdapter.getItem(1)).bucketName.equals("Screenshots") ? 1 : 2;
        // Clicking the row's view must close the popup, set the title and filter the grid down to
        // the one file.
        bucketAdapter.getView(screenshots, null, buckets).performClick();
        assertEquals(false, popup.isShowing());
        assertEquals("Screenshots", ((TextView) home.findViewById(R.id.album_title)).getText().toString());
        assertEquals(1, grid.getAdapter().getCount());
        Device.screenshot(home, "album-bucket");

        // a tap on the picture opens the editor with it
        grid.getAdapter().getView(0, null, grid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(shot.getPath(), ((Uri) editor.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath());
    }

    @Test
    public void leavingTheHomeDropsItsAlbumRefreshListeners() throws Exception {
        Device.backend();
        Device.setUp(1);
        // setup runs create, start and resume, so the index fragment and its registrations exist
        // before the home is left.
        ActivityController<IndexActivity_> controller = Robolectric.buildActivity(IndexActivity_.class).setup();
        Fragment index = controller.get().getSupportFragmentManager().findFragmentByTag("index");
        // the back key leaves the home, and Android destroys it
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Both checks come after destroy, so they pass only if teardown unregisters the fragment
        // from the default bus, which setUp reset for this test, and drops the broadcast receiver.
        assertFalse(EventBus.getDefault().isRegistered(index));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));
    }
}
