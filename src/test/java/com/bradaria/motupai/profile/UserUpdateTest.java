/*
 * Edits the nickname from the account page. The first save runs against a server property that
 * points at an unreachable port and expects data_format_error; the second runs against the backend
 * again. The new name must show on the account page and, after two back presses, on the profile.
 */
package com.bradaria.motupai.profile;

import static com.bradaria.motupai.login.AccountScreens.clickForToast;
import static com.bradaria.motupai.login.AccountScreens.text;
import static com.bradaria.motupai.login.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.login.AccountScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Edit the nickname from the account page: unreachable server gives the code's failure toast; saved,
 * it shows on the account page and, back on the profile, the server's value.
 */
@RunWith(RobolectricTestRunner.class)
public class UserUpdateTest {

    @Test
    public void nicknameSavedAndShown() throws Exception {
        Device.backend();
        Device.setUp(0);
        Device.loggedIn("13900000721", "pw721");
        final BaseActivity profile = AccountScreens.profile();
        AccountScreens.accountPage(profile);
        profile.findViewById(R.id.user_info_nick_layout).performClick();
        Device.waitFor(() -> profile.findViewById(R.id.user_update_ext) != null, 5);
        type(profile, R.id.user_update_ext, "Quill Feather");

        // Nothing listens on port 1 of the loopback address, so this save cannot connect.
        System.setProperty("motupai.server", "http://127.0.0.1:1");
        try {
            clickForToast(profile, R.id.user_update_save, R.string.data_format_error);
        } finally {
            // Runs in finally, so the server setting goes back to the backend whether or not the
            // failing save's check passes; the next save needs it.
            Device.backend();
        }
        clickForToast(profile, R.id.user_update_save, R.string.common_save_success);
        Device.waitFor(() -> profile.findViewById(R.id.user_info_nick_value_txt) != null, 5);
        assertEquals("Quill Feather", text(profile, R.id.user_info_nick_value_txt));

        profile.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        // Two back presses step from the account page back to the profile; idle then runs the
        // pending fragment work.
        profile.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Quill Feather", text(profile, R.id.profile_username));
    }
}
