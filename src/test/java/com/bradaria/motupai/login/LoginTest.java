/*
 * Logs in with a password from the profile's avatar after Device.account sets up the phone
 * 13900000601 with password pw601. Empty fields and a wrong password must each give their toast.
 * The right password must finish LoginActivity, save the user in UserManager with its token copied
 * to BaseApplication.mAccessToken, and the profile must come to show the name.
 */
package com.bradaria.motupai.login;

import static com.bradaria.motupai.login.AccountScreens.clickForToast;
import static com.bradaria.motupai.login.AccountScreens.type;
import static org.junit.Assert.assertEquals;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.manager.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Password login from the profile's avatar: empty fields and a wrong password give their toasts;
 * the right one saves the user, sets the token, closes the login screen and the profile shows the name.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void passwordLoginFromTheProfile() throws Exception {
        Device.backend();
        Device.setUp(0);
        Device.account("13900000601", "pw601");
        final BaseActivity profile = AccountScreens.profile();
        profile.findViewById(R.id.profile_avatar).performClick();
        // started asserts the app's last started activity is LoginActivity and builds it from that
        // intent.
        final LoginActivity login = AccountScreens.started(LoginActivity.class);

        // Nothing typed yet, so the empty-username toast is expected.
        clickForToast(login, R.id.login_action, R.string.login_error_username_not_null);
        type(login, R.id.login_mobile, "13900000601");
        type(login, R.id.login_password, "wrong");
        clickForToast(login, R.id.login_action, R.string.password_incorrect);
        type(login, R.id.login_password, "pw601");
        login.findViewById(R.id.login_action).performClick();
        // The login screen finishing itself is the sign that the password was accepted.
        Device.waitFor(() -> login.isFinishing(), 10);

        assertEquals("13900000601", UserManager.getInstance().getLoginUser().phone);
        assertEquals(UserManager.getInstance().getLoginUser().access_token, BaseApplication.mAccessToken);
        // The profile updates asynchronously, so the test waits up to 10 s for the name
        // "n13900000601".
        Device.waitFor(() -> "n13900000601".equals(AccountScreens.text(profile, R.id.profile_username)), 10);
    }
}
