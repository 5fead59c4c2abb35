package com.bradaria.motupai.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.WebViewFragment;
import com.bradaria.motupai.login.AccountScreens;
import com.bradaria.motupai.login.LoginActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Settings from the profile while logged out: the login row opens login, and once logged in there the
 * account row shows in its place; the cache row empties the image cache, the rate row opens the
 * market (nothing, and no crash, without one), about shows the version and the user contract.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Test
    public void settingsRows() throws Exception {
        Device.backend();
        Device.setUp(0);
        Device.account("13900000741", "pw741");
        final BaseActivity profile = AccountScreens.profile();
        profile.findViewById(R.id.profile_setting_layout).performClick();
        Device.waitFor(() -> profile.findViewById(R.id.setting_root) != null, 5);

        assertEquals(View.GONE, profile.findViewById(R.id.setting_account_layout).getVisibility());
        profile.findViewById(R.id.setting_login).performClick();
        ActivityController<LoginActivity> login = AccountScreens.startedController(LoginActivity.class);
        AccountScreens.type(login.get(), R.id.login_mobile, "13900000741");
        AccountScreens.type(login.get(), R.id.login_password, "pw741");
        login.get().findViewById(R.id.login_action).performClick();
        AccountScreens.waitClosed(login);
        // logged in from here: the account row in place of the login row
        assertEquals(View.VISIBLE, profile.findViewById(R.id.setting_account_layout).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.setting_login).getVisibility());

        File cached = ImageLoader.getInstance().getDiscCache().get("http://127.0.0.1/files/avatar.png");
        new FileOutputStream(cached).close();
        profile.findViewById(R.id.setting_cache_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_dialog_confirm).performClick();
        assertFalse(cached.exists());

        profile.findViewById(R.id.setting_comment_layout).performClick();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.bradaria.motupai", market.getDataString());
        // a device with no app-store app: the row opens nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        profile.findViewById(R.id.setting_comment_layout).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        profile.findViewById(R.id.setting_about_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.0", AccountScreens.text(profile, R.id.about_version));
        profile.findViewById(R.id.about_user_contract).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(profile.getTopFragment() instanceof WebViewFragment);
    }
}
