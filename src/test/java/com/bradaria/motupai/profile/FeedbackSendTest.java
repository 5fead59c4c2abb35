/*
 * Logs in, opens the profile's feedback list (empty at first) and then the new-feedback form, and
 * commits the form twice. The first commit is blank and must get the hint toast; the second
 * carries text, a contact and a picture picked in the album fragment. Success is read from the
 * list: it must come back holding exactly one Advice whose text matches and whose image URL
 * carries the user id.
 */
package com.bradaria.motupai.profile;

import static com.bradaria.motupai.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.IndexActivity_;
import com.bradaria.motupai.mode.Advice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Sending feedback from the list's new button: an empty text gets the form's hint; text, contact and
 * a picture from the album (uploaded to OSS, its key sent) come back as the list's new row.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackSendTest {

    @Test
    public void sendsTextContactAndPictureThenListShowsIt() throws Exception {
        Device.setUp(1);
        Device.loggedIn("13900000802", "secret8");
        final BaseActivity home = Robolectric.buildActivity(IndexActivity_.class).setup().get();
        // Waits for both the application's STS token and its task parameters, which are filled at
        // start, before any step that sends the picture.
        Device.waitFor(() -> BaseApplication.mSTSToken != null && BaseApplication.mTaskParam != null, 20);
        FeedbackListTest.openProfile(home);
        home.findViewById(R.id.profile_feedback_layout).performClick();
        waitFor(() -> home.findViewById(R.id.feedback_list_empty).getVisibility() == View.VISIBLE, 10);
        home.findViewById(R.id.feedback_list_action).performClick();
        waitFor(() -> home.findViewById(R.id.feedback_action_commit) != null, 5);

        home.findViewById(R.id.feedback_action_commit).performClick();
        // Nothing has been typed yet, so the commit stops and shows the content hint as its toast;
        // trim drops surrounding whitespace before the comparison.
        assertEquals(home.getString(R.string.feedback_content_hint), ShadowToast.getTextOfLatestToast().trim());

        ((EditText) home.findViewById(R.id.feedback_content_ext)).setText("相册打不开");
        ((EditText) home.findViewById(R.id.feedback_contact_ext)).setText("13900000802");
        home.findViewById(R.id.feedback_picture).performClick();
        waitFor(() -> home.getFragmentByTag("album") != null && home.getFragmentByTag("album").isResumed(), 5);
        GridView grid = (GridView) home.getFragmentByTag("album").getView().findViewById(R.id.album_grid_view);
        // The first cell is built through the grid's adapter and clicked directly, without waiting
        // for the grid to lay out its children.
        grid.getAdapter().getView(0, null, grid).performClick();
        waitFor(() -> home.findViewById(R.id.feedback_picture) != null
                && ((ImageView) home.findViewById(R.id.feedback_picture)).getDrawable() != null, 5);

        home.findViewById(R.id.feedback_action_commit).performClick();
        // The list was empty before, so a count of exactly one is the sent feedback; checking
        // feedback_list first keeps the adapter read off the form screen.
        waitFor(() -> home.findViewById(R.id.feedback_list) != null
                && ((ListView) home.findViewById(android.R.id.list)).getAdapter().getCount() == 1, 20);
        assertEquals(home.getString(R.string.feedback_commit), ShadowToast.getTextOfLatestToast().trim());
        Advice sent = (Advice) ((ListView) home.findViewById(android.R.id.list)).getAdapter().getItem(0);
        assertEquals("相册打不开", sent.content);
        assertTrue(sent.content_image_url.contains("/ms-advice/" + BaseApplication.mUserId + "-"));
    }
}
