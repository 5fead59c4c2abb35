package com.bradaria.motupai.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.manager.UserManager;
import com.bradaria.motupai.mode.User;
import com.bradaria.motupai.mode.response.UserResponse;
import com.bradaria.motupai.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * IndexFragment's start-up calls for a logged-in user against the backend replacement: a token
 * about to expire is refreshed and saved, then the OSS token and the task parameters arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupCallsTest {

    @Test
    public void tokenAboutToExpireIsRefreshedAndSaved() throws Exception {
        Device.setUp(0);
        UserResponse login = Device.account("13900000001", "secret1");
        User user = login.extra;
        user.access_token = login.access_token;
        user.refresh_token = login.refresh_token;
        user.expires_in = login.expires_in;
        // logged in expires_in seconds ago, less four minutes: inside the five-minute window
        user.update_time = System.currentTimeMillis() - login.expires_in * 1000L + 4 * 60 * 1000L;
        UserManager.getInstance().loginAction(user);
        BaseApplication.clear();

        Robolectric.buildActivity(IndexActivity_.class).setup();
        Device.waitFor(() -> BaseApplication.mSTSToken != null && BaseApplication.mTaskParam != null, 20);

        User saved = (User) UserManager.getInstance().queryById(user.user_id);
        assertNotEquals(login.access_token, saved.access_token);
        assertEquals(saved.access_token, BaseApplication.mAccessToken);
        assertNotEquals(login.refresh_token, saved.refresh_token);
        assertNotEquals(0, BaseApplication.mTaskParam.first_interval);
        assertFalse(SharedPreferencesUtil.isOSSExpried());
    }
}
