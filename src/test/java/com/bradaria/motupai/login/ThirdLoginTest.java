/*
 * Checks Weibo sign-in on the login screen, with the identity the sign-in receives set through a
 * system property. The property cleared makes the sign-in come back with nothing, and the screen
 * must stay open with no user logged in. The property set to an id and a nickname makes the
 * backend log the user in, the login screen finish and the profile show the nickname.
 */
package com.bradaria.motupai.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Weibo sign-in on the login screen: cancelled it leaves the user logged out; with the platform's
 * identity the backend logs the user in and the profile shows the platform's nickname.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdLoginTest {

    /**
     * The identity property is process-wide, so it is cleared after each test so it cannot carry
     * over into the next one.
     */
    @After
    public void clearIdentity() {
        System.clearProperty("umeng.identity");
    }

    @Test
    public void weiboSignInLogsIn() throws Exception {
        Device.backend();
        Device.setUp(0);
        final BaseActivity profile = AccountScreens.profile();
        profile.findViewById(R.id.profile_avatar).performClick();
        final LoginActivity login = AccountScreens.started(LoginActivity.class);

        // Cleared here too, so this first tap runs with no identity whatever ran before.
        System.clearProperty("umeng.identity");
        login.findViewById(R.id.login_by_weibo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
        assertFalse(BaseApplication.checkLogin());

        // The value holds an id and a nickname separated by a comma; the profile is expected to
        // show the part after the comma.
        System.setProperty("umeng.identity", "wb631,Weibo Fan");
        login.findViewById(R.id.login_by_weibo).performClick();
        Device.waitFor(() -> login.isFinishing(), 10);
        assertEquals("weibo", BaseApplication.mCurrentUser.user_type);
        // The signed-in user's token and the app-wide access token must be the same value.
        assertEquals(BaseApplication.mCurrentUser.access_token, BaseApplication.mAccessToken);
        Device.waitFor(() -> "Weibo Fan".equals(AccountScreens.text(profile, R.id.profile_username)), 5);
    }
}
