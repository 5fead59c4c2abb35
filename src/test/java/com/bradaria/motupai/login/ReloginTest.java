package com.bradaria.motupai.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.manager.UserManager;
import com.bradaria.motupai.mode.response.UserResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * A token the backend no longer accepts (logged out on the server): saving a nickname gets
 * invalid_token, the user is logged out here and the login screen opens over a cleared task.
 */
@RunWith(RobolectricTestRunner.class)
public class ReloginTest {

    @Test
    public void rejectedTokenOpensLogin() throws Exception {
        Device.backend();
        Device.setUp(0);
        UserResponse login = Device.loggedIn("13900000651", "pw651");
        final BaseActivity profile = AccountScreens.profile();
        AccountScreens.accountPage(profile);
        profile.findViewById(R.id.user_info_nick_layout).performClick();
        Device.waitFor(() -> profile.findViewById(R.id.user_update_ext) != null, 5);

        Device.post("/user/logout", "access_token=" + login.access_token);
        AccountScreens.type(profile, R.id.user_update_ext, "n651");
        profile.findViewById(R.id.user_update_save).performClick();
        Device.waitFor(() -> !BaseApplication.checkLogin(), 10);

        assertNull(UserManager.getInstance().getLoginUser());
        // the last started: logout opens the home, then the login screen over it
        Intent relogin = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());
        assertNotEquals(0, relogin.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
