/*
 * Logs in with a locally set nickname and reaches the profile through the home's templates tab,
 * the category list's user button and the avatar in my templates. It checks that the shown name
 * changes from the saved one to the server's. It then taps each of three profile rows in turn,
 * checks the type of the top fragment and goes back. Last, it opens the share dialog.
 */
package com.bradaria.motupai.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.IndexActivity_;
import com.bradaria.motupai.base.SecondActivity;
import com.bradaria.motupai.login.AccountScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The profile from the home (templates tab, my templates, its avatar): the saved name at once, then
 * the server's after getUserInfo; its rows open messages, feedback and settings, and share the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profileFromTheHome() throws Exception {
        Device.backend();
        Device.setUp(0);
        Device.loggedIn("13900000701", "pw701");
        // Set before the home is built, so the profile's first render can only show this saved
        // name.
        BaseApplication.mCurrentUser.nickname = "saved name";
        final FragmentActivity home = Robolectric.buildActivity(IndexActivity_.class).setup().get();
        home.findViewById(R.id.index_activity_template).performClick();
        Device.waitFor(() -> home.findViewById(R.id.category_list_action_user) != null, 10);
        home.findViewById(R.id.category_list_action_user).performClick();
        final BaseActivity second = AccountScreens.started(SecondActivity.class);
        AccountScreens.waitForMyTemplates(second);
        second.findViewById(R.id.my_template_header_user_avatar).performClick();
        Device.waitFor(() -> second.findViewById(R.id.profile_username) != null, 5);
        assertEquals("saved name", AccountScreens.text(second, R.id.profile_username));
        // Advances the main looper's clock by 300 ms so that posts delayed by that much run before
        // the wait for the server's nickname.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Device.waitFor(() -> "n13900000701".equals(AccountScreens.text(second, R.id.profile_username)), 10);

        int[] rows = {R.id.profile_message_layout, R.id.profile_feedback_layout, R.id.profile_setting_layout};
        Class<?>[] screens = {MessageListFragment.class, FeedbackListFragment.class, SettingFragment.class};
        // rows[i] pairs with screens[i]; the back key after each check returns to the profile, so
        // the next row can be found.
        for (int i = 0; i < rows.length; i++) {
            second.findViewById(rows[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screens[i].isInstance(second.getTopFragment()));
            second.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        second.findViewById(R.id.profile_share_layout).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        // The share dialog must be showing and must list at least one platform.
        assertTrue(((LinearLayout) share.findViewById(R.id.share_pop_platforms)).getChildCount() > 0);
    }
}
