/*
 * Drives the account page's logout through Robolectric against the test backend and checks the
 * result both in the app and on the server. Each test starts the backend and the device, gets a
 * user with an account, opens the profile's account page, taps logout and confirms the alert. The
 * first test then waits for the user manager to drop the login user, reads the message count back
 * as zero and expects the home started. The second logs in through the login screen first, so the
 * token it keeps is the one the app holds, and after logout posts with it and expects the server
 * to refuse it.
 */
package com.bradaria.motupai.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.IndexActivity_;
import com.bradaria.motupai.manager.UserManager;
import com.bradaria.motupai.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logout from the account page (profile, settings, account): the dialog's confirm ends the session on
 * the server, clears the saved user and the account preferences and opens the home logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutFromTheAccountPage() throws Exception {
        Device.backend();
        Device.setUp(0);
        Device.loggedIn("13900000641", "pw641");
        final BaseActivity profile = AccountScreens.profile();
        // A nonzero count stored before logout, so reading zero after the confirm shows the logout
        // cleared it rather than it never being set.
        SharedPreferencesUtil.saveMessageCount(profile, 3);
        AccountScreens.accountPage(profile);

        profile.findViewById(R.id.user_info_logout).performClick();
        // The alert is taken as the latest dialog Robolectric recorded, so the logout click must
        // come right before it with no other dialog shown in between.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.common_alert_dialog_confirm).performClick();

        assertFalse(dialog.isShowing());
        // The asserts below wait until the user manager no longer has a login user, since the
        // confirm's work is not checked as finished the moment the click returns.
        Device.waitFor(() -> UserManager.getInstance().getLoginUser() == null, 10);
        assertNull(UserManager.getInstance().getLoginUser());
        assertEquals(0, SharedPreferencesUtil.getMessageCount(profile));
        // The home is expected among the started activities under IndexActivity_, the class it is
        // launched as.
        AccountScreens.started(IndexActivity_.class);
        assertFalse(BaseApplication.checkLogin());
    }

    @Test
    public void logoutEndsTheSessionOnTheServer() throws Exception {
        Device.backend();
        Device.setUp(0);
        // Device.account rather than loggedIn: the account exists on the backend but the app
        // starts logged out, so the login below is what gives the app its token.
        Device.account("13900000642", "pw642");
        final BaseActivity profile = AccountScreens.profile();
        profile.findViewById(R.id.profile_avatar).performClick();
        ActivityController<LoginActivity> login = AccountScreens.startedController(LoginActivity.class);
        AccountScreens.type(login.get(), R.id.login_mobile, "13900000642");
        AccountScreens.type(login.get(), R.id.login_password, "pw642");
        login.get().findViewById(R.id.login_action).performClick();
        AccountScreens.waitClosed(login);
        // The token is copied before logout, because the post at the end needs the value the
        // session had.
        String token = BaseApplication.mAccessToken;
        AccountScreens.accountPage(profile);

        profile.findViewById(R.id.user_info_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_dialog_confirm).performClick();
        // checkLogin turning false marks the logout as done before the server is asked about the
        // old token.
        Device.waitFor(() -> !BaseApplication.checkLogin(), 10);
        // the server takes the logged-out session's token no more
        assertTrue(Device.post("/api/v1/advices", "access_token=" + token + "&content=hi").contains("invalid_token"));
    }
}
