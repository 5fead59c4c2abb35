package com.umeng.socialize.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.IndexActivity_;
import com.bradaria.motupai.login.LoginActivity;
import com.bradaria.motupai.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A platform app's answer comes back to the app: as an activity result, which every screen hands on
 * to UMShareAPI and so to the platform's handler, or, from WeChat, to the app's WXEntryActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformAnswerTest {

    @Test
    public void platformAnswersReachTheHandler() throws Exception {
        Device.backend();
        Device.setUp(0);
        Activity home = Robolectric.buildActivity(IndexActivity_.class).setup().get();
        LoginActivity.show(false);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        login.findViewById(R.id.login_by_qq).performClick();
        // the QQ app returns its sign-in to the screen that asked
        UMStandInHandler.lastRequestCode = 0;
        shadowOf(login).callOnActivityResult(11101, Activity.RESULT_OK, new Intent());
        assertEquals(11101, UMStandInHandler.lastRequestCode);

        // WeChat answers to <package>.wxapi.WXEntryActivity
        ComponentName entry = new ComponentName(home.getPackageName(), home.getPackageName() + ".wxapi.WXEntryActivity");
        ActivityInfo info = home.getPackageManager().getActivityInfo(entry, 0);
        assertTrue(info.exported);
        Activity wx = Robolectric.buildActivity(WXEntryActivity.class, new Intent().setComponent(entry)).setup().get();
        assertTrue(wx.isFinishing());
    }
}
