/*
 * Walks the register form inside the login screen through its error cases and a successful
 * registration, against the test backend. The test types into the form, taps the code and register
 * buttons and reads the toast each tap gives; the SMS ids that BaseApplication holds show when the
 * backend has answered a code request, and Device.sms reads the code sent. Main-looper time is
 * advanced by hand to run the code button's countdown, both while the agreement page covers the
 * form and to the end. The order matters: the countdown must run out before a second mobile can
 * ask for a code, and the final register only succeeds once the mobile is set back to the number
 * the code was sent to.
 */
package com.bradaria.motupai.login;

import static com.bradaria.motupai.login.AccountScreens.clickForToast;
import static com.bradaria.motupai.login.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.profile.UserInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Register from the login screen: the agreement page, an illegal mobile, the code (by SMS) with its
 * countdown, a wrong code, a mobile already registered, a code for another mobile; then a new one
 * is registered, logged in and shown its account page.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistTest {

    @Test
    public void registerLogsInAndOpensTheAccountPage() throws Exception {
        Device.backend();
        Device.setUp(0);
        // This mobile is registered beforehand, so the form later meets the already-registered
        // error with it.
        Device.account("13900000611", "pw611");
        final BaseActivity profile = AccountScreens.profile();
        profile.findViewById(R.id.profile_avatar).performClick();
        final ActivityController<LoginActivity> controller = AccountScreens.startedController(LoginActivity.class);
        final LoginActivity login = controller.get();
        login.findViewById(R.id.login_create_account).performClick();
        // Idling the main looper lets the register fragment be shown before its views are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        type(login, R.id.regist_mobile, "1390000");
        // A mobile too short to be legal: asking for a code must be refused with the
        // illegal-mobile toast.
        clickForToast(login, R.id.regist_validateno_get, R.string.regist_error_mobile_illegal);
        type(login, R.id.regist_mobile, "13900000611");
        // The SMS id from before the request is kept so the wait can tell when the backend's
        // answer has replaced it; the compare is by reference, so any new string object counts as
        // a change.
        final String none = BaseApplication.mRegistSmsId;
        login.findViewById(R.id.regist_validateno_get).performClick();
        final RegistFragment regist = (RegistFragment) login.getFragmentByTag(RegistFragment.TAG);
        Device.waitFor(() -> BaseApplication.mRegistSmsId != none, 10);
        assertFalse(login.findViewById(R.id.regist_validateno_get).isEnabled());
        // Right after the code is sent the button is disabled and shows the countdown format
        // filled with 59.
        assertEquals(String.format(regist.verifySendingStr, 59), AccountScreens.text(login, R.id.regist_validateno_get));
        // the agreement opened while the countdown runs; back on the form the countdown goes on
        login.findViewById(R.id.regist_agreement_txt).performClick();
        Device.waitFor(() -> login.getFragmentByTag("webview") != null && login.getFragmentByTag("webview").isVisible(), 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        login.findViewById(R.id.web_view_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.findViewById(R.id.regist_validateno_get).isEnabled());
        // Two seconds went by while the agreement was shown, so the text is checked against the
        // fragment's current remainSecend rather than a fixed number.
        assertEquals(String.format(regist.verifySendingStr, regist.remainSecend), AccountScreens.text(login, R.id.regist_validateno_get));
        type(login, R.id.regist_password, "pw612");
        // A wrong code that surely differs from the real one: 111111 if the real code happens to
        // be 000000, else 000000.
        type(login, R.id.regist_validateno, "000000".equals(Device.sms("13900000611")) ? "111111" : "000000");
        clickForToast(login, R.id.regist_action, R.string.validate_failed);
        type(login, R.id.regist_validateno, Device.sms("13900000611"));
        // The right code for this mobile still fails to register, as the mobile already has an
        // account.
        clickForToast(login, R.id.regist_action, R.string.regist_error_has_registed);

        // Sixty seconds on the main looper run the countdown out, so the button is enabled again
        // for another mobile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(login.findViewById(R.id.regist_validateno_get).isEnabled());
        type(login, R.id.regist_mobile, "13900000612");
        final String before = BaseApplication.mRegistSmsId;
        login.findViewById(R.id.regist_validateno_get).performClick();
        Device.waitFor(() -> BaseApplication.mRegistSmsId != before, 10);
        type(login, R.id.regist_validateno, Device.sms("13900000612"));
        // the mobile changed after the code came: that code registers no other number
        type(login, R.id.regist_mobile, "13900000613");
        clickForToast(login, R.id.regist_action, R.string.validate_failed);
        type(login, R.id.regist_mobile, "13900000612");
        // With the mobile set back to the one the code was sent to, registering succeeds and the
        // login screen closes.
        login.findViewById(R.id.regist_action).performClick();
        AccountScreens.waitClosed(controller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The profile should now show its user_info fragment; one second of looper time is given
        // first, then the fragment is polled for.
        Device.waitFor(() -> profile.getFragmentByTag("user_info") != null && profile.getFragmentByTag("user_info").isVisible(), 5);

        assertEquals("13900000612", BaseApplication.mCurrentUser.phone);
        assertTrue(profile.getFragmentByTag("user_info") instanceof UserInfoFragment);
    }
}
