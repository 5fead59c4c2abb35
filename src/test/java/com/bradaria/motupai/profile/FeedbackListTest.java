package com.bradaria.motupai.profile;

import static com.bradaria.motupai.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.IndexActivity_;
import com.bradaria.motupai.mode.Advice;
import com.bradaria.motupai.mode.response.UserResponse;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The feedback list from the profile: empty at first, then the user's 51 threads by pull to refresh
 * (a page of 50) and the last by load more (again after a load more that failed), up to the end; the
 * new button opens the form.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackListTest {

    @Test
    public void listRefreshesLoadsMoreAndOpensTheForm() throws Exception {
        Device.setUp(0);
        UserResponse login = Device.loggedIn("13900000801", "secret8");
        final BaseActivity home = Robolectric.buildActivity(IndexActivity_.class).setup().get();
        openProfile(home);
        // left before the list has loaded (it asks 300 ms after opening): the answer comes to the closed list
        home.findViewById(R.id.profile_feedback_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.feedback_list_back).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // opened again, it loads as usual
        home.findViewById(R.id.profile_feedback_layout).performClick();
        waitFor(() -> home.findViewById(R.id.feedback_list_empty).getVisibility() == View.VISIBLE, 10);
        assertEquals(View.GONE, home.findViewById(R.id.feedback_list_progress).getVisibility());

        for (int i = 1; i <= 51; i++) {
            Device.post("/api/v1/advices", "access_token=" + login.access_token + "&content=idea" + i);
        }
        final FeedbackListFragment screen = (FeedbackListFragment) home.getFragmentByTag(FeedbackListFragment.TAG);
        PullToRefreshListView pull = (PullToRefreshListView) home.findViewById(R.id.feedback_list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the first load's refresh header closes
        pullDown(pull);
        waitFor(() -> screen.mFeedbackAdapter.getCount() == 50, 10);
        assertEquals(View.GONE, home.findViewById(R.id.feedback_list_empty).getVisibility());
        assertEquals("idea51", ((Advice) screen.mFeedbackAdapter.getItem(0)).content);
        // scrolled to the bottom while the server fails: the same page is asked for again later
        System.setProperty("motupai.server", Device.backend().baseUrl() + "/down");
        pull.getRefreshableView().setSelection(49);
        waitFor(() -> ShadowToast.showedToast(home.getString(R.string.data_format_error) + " "), 10);
        Device.backend();
        // scrolled to the bottom: X-Total-Count 51 says there is more, the next page brings the last one
        pull.getRefreshableView().setSelection(49);
        waitFor(() -> screen.mFeedbackAdapter.getCount() == 51, 10);
        assertTrue(screen.mBaseOnScrollListener.mIsEnd);

        home.findViewById(R.id.feedback_list_action).performClick();
        waitFor(() -> home.getFragmentByTag(FeedbackFragment.TAG) != null
                && home.getFragmentByTag(FeedbackFragment.TAG).isVisible(), 5);
    }

    /** Opens the profile and lets its user fetch come back (it copies the phone onto the cached user). */
    static void openProfile(BaseActivity home) throws Exception {
        BaseApplication.mCurrentUser.phone = null;
        ProfileFragment.add(home.mRootId);
        waitFor(() -> BaseApplication.mCurrentUser.phone != null, 10);
    }

    /** A finger pulls the list down from its top and lets go, as a user asks for a refresh. */
    static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 620; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 620, 0));
    }

}
