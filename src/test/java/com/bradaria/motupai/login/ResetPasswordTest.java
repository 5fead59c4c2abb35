package com.bradaria.motupai.login;

import static com.bradaria.motupai.login.AccountScreens.clickForToast;
import static com.bradaria.motupai.login.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.EditText;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Forgotten password from the login screen: the code for the mobile (by SMS, checked by the server;
 * a code for another mobile opens nothing), a new password saved, the login screen closed; then the
 * user logs in with the new password.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    @Test
    public void resetThenLogInWithTheNewPassword() throws Exception {
        Device.backend();
        Device.setUp(0);
        Device.account("13900000621", "old621");
        final BaseActivity profile = AccountScreens.profile();
        profile.findViewById(R.id.profile_avatar).performClick();
        final ActivityController<LoginActivity> resetScreen = AccountScreens.startedController(LoginActivity.class);
        final LoginActivity reset = resetScreen.get();
        reset.findViewById(R.id.forget_password).performClick();
        Device.waitFor(() -> reset.findViewById(R.id.reset_password_mobile) != null, 5);

        // the code for one's own mobile, then another mobile, its code asked for and next tapped before
        // that SMS comes: the first code opens nothing for the other mobile
        type(reset, R.id.reset_password_mobile, "13900000622");
        final String none = BaseApplication.mResetPasswordSmsId;
        reset.findViewById(R.id.reset_password_validate_get).performClick();
        Device.waitFor(() -> BaseApplication.mResetPasswordSmsId != none, 10);
        type(reset, R.id.reset_password_validate, Device.sms("13900000622"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        type(reset, R.id.reset_password_mobile, "13900000621");
        final String own = BaseApplication.mResetPasswordSmsId;
        reset.findViewById(R.id.reset_password_validate_get).performClick();
        clickForToast(reset, R.id.reset_password_action, R.string.validate_failed);
        Device.waitFor(() -> BaseApplication.mResetPasswordSmsId != own, 10);
        type(reset, R.id.reset_password_validate, Device.sms("13900000621"));
        reset.findViewById(R.id.reset_password_action).performClick();
        Device.waitFor(() -> reset.findViewById(R.id.reset_password_new_password) != null, 5);
        // the code screen's countdown goes on ticking while the new-password screen covers it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        type(reset, R.id.reset_password_new_password, "new621");
        // the show-password button shows what was typed
        reset.findViewById(R.id.reset_password_new_password_show).performClick();
        assertTrue(((EditText) reset.findViewById(R.id.reset_password_new_password)).getTransformationMethod()
                instanceof HideReturnsTransformationMethod);
        clickForToast(reset, R.id.reset_password_new_action, R.string.common_save_success);
        AccountScreens.waitClosed(resetScreen);

        profile.findViewById(R.id.profile_avatar).performClick();
        final LoginActivity login = AccountScreens.started(LoginActivity.class);
        type(login, R.id.login_mobile, "13900000621");
        type(login, R.id.login_password, "new621");
        login.findViewById(R.id.login_action).performClick();
        Device.waitFor(() -> login.isFinishing(), 10);
        assertEquals("13900000621", BaseApplication.mCurrentUser.phone);
    }
}
