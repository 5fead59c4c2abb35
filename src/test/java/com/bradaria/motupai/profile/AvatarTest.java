/*
 * Changes the avatar from the account page in three ways and waits for the profile to carry the
 * new URL. Each test logs a user in, opens the account page and keeps its UserInfoFragment, whose
 * objectKey is the key the picture goes up under; success is the current user's avator_url
 * containing that key. The album path clicks the first cell of the album grid; the camera path
 * answers the capture intent by writing a JPEG where the intent asks and confirms the cropper. The
 * last test leaves the page once the key is set and expects the upload to finish anyway.
 */
package com.bradaria.motupai.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.widget.GridView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.camera.CropperActivity;
import com.bradaria.motupai.login.AccountScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Change the avatar from the account page with a photo from the album, or from the camera through
 * the cropper: it goes to OSS (the backend) with the STS token, updateAvatar sends its key, and the
 * profile gets the server's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

    @Test
    public void albumPhotoBecomesTheAvatar() throws Exception {
        Device.backend();
        Device.setUp(2);
        Device.loggedIn("13900000741", "pw741");
        final BaseActivity profile = AccountScreens.profile();
        AccountScreens.accountPage(profile);
        // The account page's fragment is kept so its objectKey can be matched against the URL the
        // server returns.
        final UserInfoFragment account = (UserInfoFragment) profile.getTopFragment();

        profile.findViewById(R.id.user_info_avatar).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        choose.findViewById(R.id.camera_select_dialog_album).performClick();
        Device.waitFor(() -> profile.findViewById(R.id.album_grid_view) != null, 5);
        GridView grid = (GridView) profile.findViewById(R.id.album_grid_view);
        // The grid's first cell is built from the adapter and clicked, which picks the first
        // picture in the album.
        grid.getAdapter().getView(0, null, grid).performClick();
        Device.waitFor(() -> BaseApplication.mCurrentUser.avator_url != null
                && BaseApplication.mCurrentUser.avator_url.contains(account.objectKey), 20);

        // the URL the server gave for the key serves the uploaded picture
        HttpURLConnection image = (HttpURLConnection) new URL(BaseApplication.mCurrentUser.avator_url).openConnection();
        // A 200 from that URL shows the server serves the uploaded picture under the key.
        assertEquals(200, image.getResponseCode());
        // Two back presses return to the profile, as the assert below checks.
        profile.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        profile.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(profile.getTopFragment() instanceof ProfileFragment);
    }

    @Test
    public void cameraPhotoGoesThroughTheCropper() throws Exception {
        Device.backend();
        Device.setUp(0);
        Device.loggedIn("13900000742", "pw742");
        final BaseActivity profile = AccountScreens.profile();
        AccountScreens.accountPage(profile);
        final UserInfoFragment account = (UserInfoFragment) profile.getTopFragment();

        profile.findViewById(R.id.user_info_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_select_dialog_camera).performClick();
        // Picking the camera starts an activity for result; the test plays the camera app by
        // answering that request itself.
        ShadowActivity.IntentForResult capture = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // the camera app writes its picture where the app asked (the media store's entry for its file)
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri points into the media store; the file path comes from the DATA column of
        // the row whose _id is the Uri's last segment.
        Cursor entry = profile.getContentResolver().query(output, new String[] {MediaStore.Images.Media.DATA},
                "_id = ?", new String[] {output.getLastPathSegment()}, null);
        entry.moveToFirst();
        FileOutputStream out = new FileOutputStream(entry.getString(0));
        // A 300 by 400 bitmap written as JPEG at quality 90 into that file, where the camera would
        // put its picture.
        Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // RESULT_OK with no data tells the fragment to use the picture at the Uri it gave.
        shadowOf(profile).receiveResult(capture.intent, Activity.RESULT_OK, null);

        ActivityController<CropperActivity> cropper = AccountScreens.startedController(CropperActivity.class);
        cropper.get().findViewById(R.id.cropper_activity_confirm).performClick();
        AccountScreens.waitClosed(cropper);
        // objectKey is checked for null first, because String.contains throws on a null argument.
        Device.waitFor(() -> account.objectKey != null && BaseApplication.mCurrentUser.avator_url != null
                && BaseApplication.mCurrentUser.avator_url.contains(account.objectKey), 20);
    }

    @Test
    public void avatarReachesTheServerAfterThePageIsLeft() throws Exception {
        Device.backend();
        Device.setUp(1);
        Device.loggedIn("13900000743", "pw743");
        final BaseActivity profile = AccountScreens.profile();
        AccountScreens.accountPage(profile);
        final UserInfoFragment account = (UserInfoFragment) profile.getTopFragment();

        profile.findViewById(R.id.user_info_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_select_dialog_album).performClick();
        Device.waitFor(() -> profile.findViewById(R.id.album_grid_view) != null, 5);
        GridView grid = (GridView) profile.findViewById(R.id.album_grid_view);
        grid.getAdapter().getView(0, null, grid).performClick();
        // the account page left while the picture goes up
        Device.waitFor(() -> account.objectKey != null, 10);
        profile.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Device.waitFor(() -> BaseApplication.mCurrentUser.avator_url != null
                && BaseApplication.mCurrentUser.avator_url.contains(account.objectKey), 20);
    }
}
