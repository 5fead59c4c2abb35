/*
 * Checks the account page twice. After a password login, the nickname is the server's and the
 * change-password row shows. After a QQ login set up through the umeng.identity system property,
 * the nickname comes from that identity and the row is hidden.
 */
package com.bradaria.motupai.profile;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.login.AccountScreens;
import com.bradaria.motupai.login.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The account page from settings shows the nickname; the change-password row shows for an account
 * of the app's own (a password login) and not for a third-party one.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    @After
    public void clearIdentity() {
        // The property is process-wide, so it is cleared after each test to keep it from reaching
        // the next one.
        System.clearProperty("umeng.identity");
    }

    @Test
    public void accountPageShowsNicknameAndPasswordRowByUserType() throws Exception {
        Device.backend();
        Device.setUp(0);
        Device.loggedIn("13900000711", "pw711");
        BaseActivity profile = AccountScreens.profile();
        AccountScreens.accountPage(profile);
        assertEquals("n13900000711", AccountScreens.text(profile, R.id.user_info_nick_value_txt));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.user_info_modify_password_layout).getVisibility());

        Device.setUp(0);
        // A comma-separated identity: the QQ id first, then the nickname the account page is
        // expected to show.
        System.setProperty("umeng.identity", "qq712,QQ Friend");
        profile = AccountScreens.profile();
        // Tapping the avatar while logged out starts the login screen, which the next line picks
        // up.
        profile.findViewById(R.id.profile_avatar).performClick();
        ActivityController<LoginActivity> login = AccountScreens.startedController(LoginActivity.class);
        login.get().findViewById(R.id.login_by_qq).performClick();
        AccountScreens.waitClosed(login);
        AccountScreens.accountPage(profile);
        assertEquals("QQ Friend", AccountScreens.text(profile, R.id.user_info_nick_value_txt));
        assertEquals(View.GONE, profile.findViewById(R.id.user_info_modify_password_layout).getVisibility());
    }
}
