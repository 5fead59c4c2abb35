/*
 * Builds the home activity with no login, puts the profile fragment in its root container, taps
 * the feedback row, and checks two things: the next started activity is the login screen, and no
 * feedback list fragment was added.
 */
package com.bradaria.motupai.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.IndexActivity_;
import com.bradaria.motupai.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logged out, the profile's feedback row opens the login instead of the feedback list. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackLoginGateTest {

    @Test
    public void feedbackOpensLoginWhileLoggedOut() throws Exception {
        Device.backend();
        // No Device.loggedIn call follows, so the profile opens for a logged-out user.
        Device.setUp(0);
        BaseActivity home = Robolectric.buildActivity(IndexActivity_.class).setup().get();
        ProfileFragment.add(home.mRootId);
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the activities started while the home was built, so the next started activity read
        // below can only come from the feedback tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        home.findViewById(R.id.profile_feedback_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(home.getFragmentByTag(FeedbackListFragment.TAG));
    }
}
