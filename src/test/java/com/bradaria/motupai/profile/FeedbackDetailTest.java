/*
 * Opens one feedback thread from the list and checks both its rows and the full-screen picture.
 * The test posts an advice with an image straight to the server and waits over two seconds so the
 * server's reply exists, then builds the home, opens the profile and the feedback list and taps
 * its only row. The detail list must show the user's post on the right and the reply on the left,
 * and tapping the post's picture must start BigHeaderActivity with that picture's URL, which the
 * test then builds to see the image shown.
 */
package com.bradaria.motupai.profile;

import static com.bradaria.motupai.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.IndexActivity_;
import com.bradaria.motupai.mode.AdviceDetail;
import com.bradaria.motupai.mode.response.UserResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A feedback thread opened from the list: the user's post with its picture, then the staff reply
 * the server holds; tapping the picture opens it full screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackDetailTest {

    @Test
    public void threadShowsPostAndReplyAndPictureOpensBig() throws Exception {
        Device.setUp(0);
        UserResponse login = Device.loggedIn("13900000803", "secret8");
        // Posted straight to the server with a picture path, so the list shows one thread without
        // going through the form.
        Device.post("/api/v1/advices", "access_token=" + login.access_token + "&content=picture+too+dark"
                + "&content_image_url=files/avatar-staff.png");
        Thread.sleep(2100); // the staff answer a thread two seconds after it is opened
        final BaseActivity home = Robolectric.buildActivity(IndexActivity_.class).setup().get();
        FeedbackListTest.openProfile(home);
        home.findViewById(R.id.profile_feedback_layout).performClick();
        // The list has one row once the user's single thread has loaded.
        waitFor(() -> ((ListView) home.findViewById(android.R.id.list)).getChildCount() == 1, 10);
        ((ListView) home.findViewById(android.R.id.list)).getChildAt(0).performClick();

        // The detail screen reuses the android list id, so two rows there mean the post and the
        // reply are both loaded.
        waitFor(() -> home.findViewById(R.id.feedback_detail_list) != null
                && ((ListView) home.findViewById(android.R.id.list)).getChildCount() == 2, 10);
        ListView thread = (ListView) home.findViewById(android.R.id.list);
        AdviceDetail post = (AdviceDetail) thread.getAdapter().getItem(0);
        AdviceDetail reply = (AdviceDetail) thread.getAdapter().getItem(1);
        // Type 1 marks the user's own post, drawn in the right-hand view; type 0 marks the reply,
        // drawn on the left.
        assertEquals(1, post.type);
        assertEquals("picture too dark", ((TextView) thread.getChildAt(0).findViewById(R.id.feedback_detail_right_content)).getText().toString());
        assertEquals(0, reply.type);
        assertEquals("已收到您的反馈，我们会尽快处理。", ((TextView) thread.getChildAt(1).findViewById(R.id.feedback_detail_left_content)).getText().toString());

        thread.getChildAt(0).findViewById(R.id.feedback_detail_right_img).performClick();
        // Tapping the picture starts BigHeaderActivity with the post's image URL as the url extra.
        Intent big = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BigHeaderActivity.class.getName(), big.getComponent().getClassName());
        assertEquals(post.response_image_url, big.getStringExtra("url"));
        // The activity is built from the very intent that was started, so it gets the same URL.
        Activity shown = Robolectric.buildActivity(BigHeaderActivity.class, big).setup().get();
        assertTrue(shown.findViewById(R.id.big_header_image).isShown());
    }
}
