package com.bradaria.motupai.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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
import org.robolectric.shadows.ShadowDialog;

/**
 * Logout from the account page (profile, settings, account): the dialog's confirm clears the saved
 * user and the account preferences and opens the home logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutFromTheAccountPage() throws Exception {
        Device.backend();
        Device.setUp(0);
        Device.loggedIn("13900000641", "pw641");
        final BaseActivity profile = AccountScreens.profile();
        SharedPreferencesUtil.saveMessageCount(profile, 3);
        AccountScreens.accountPage(profile);

        profile.findViewById(R.id.user_info_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.common_alert_dialog_confirm).performClick();

        assertFalse(dialog.isShowing());
        assertNull(UserManager.getInstance().getLoginUser());
        assertEquals(0, SharedPreferencesUtil.getMessageCount(profile));
        AccountScreens.started(IndexActivity_.class);
        assertFalse(BaseApplication.checkLogin());
    }
}
