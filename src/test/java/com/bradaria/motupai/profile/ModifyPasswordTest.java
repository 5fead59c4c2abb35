/*
 * Opens the change-password form from the account page and commits a wrong old password, expecting
 * error_old_password. It then commits the right one while capturing System.out to find the
 * backend's logged PUT line. After the save the account page returns, and a password-grant token
 * request with the new password must succeed against the backend.
 */
package com.bradaria.motupai.profile;

import static com.bradaria.motupai.login.AccountScreens.clickForToast;
import static com.bradaria.motupai.login.AccountScreens.type;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.login.AccountScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * Change the password from the account page: a wrong old password gives error_old_password; the
 * right one saves and the new password logs in on the backend. The passwords go in the request body,
 * out of the URL that the backend logs.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordTest {

    @Test
    public void passwordChanged() throws Exception {
        Device.backend();
        Device.setUp(0);
        Device.loggedIn("13900000731", "old731");
        final BaseActivity profile = AccountScreens.profile();
        AccountScreens.accountPage(profile);
        profile.findViewById(R.id.user_info_modify_password_layout).performClick();
        Device.waitFor(() -> profile.findViewById(R.id.modify_password_old) != null, 5);

        type(profile, R.id.modify_password_old, "wrong");
        type(profile, R.id.modify_password_new, "new 731");
        clickForToast(profile, R.id.modify_password_commit, R.string.error_old_password);
        type(profile, R.id.modify_password_old, "old731");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The PrintStream autoflushes, so every println lands in the buffer at once; finally
        // restores the original stream even when the click or its toast check fails.
        System.setOut(new PrintStream(log, true));
        try {
            clickForToast(profile, R.id.modify_password_commit, R.string.common_save_success);
        } finally {
            System.setOut(out);
        }
        // Takes the first logged line that starts with the backend's PUT prefix; findFirst().get()
        // throws if the commit logged no PUT, which fails the test.
        String put = Arrays.stream(log.toString().split("\n")).filter(l -> l.startsWith("[backend] PUT")).findFirst().get();
        assertFalse(put, put.contains("password"));
        Device.waitFor(() -> profile.findViewById(R.id.user_info_root) != null, 5);

        String client = "client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&grant_type=password";
        // The new password "new 731" is form-encoded here, with its space written as '+'.
        assertTrue(Device.post("/authz/oauth/token", client + "&username=13900000731&password=new+731").contains("access_token"));
    }
}
