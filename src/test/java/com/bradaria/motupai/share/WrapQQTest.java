/*
 * Drives WrapQQ against an identity set in umeng.identity. Login must report the openid at once,
 * and getUserInfo must deliver the nickname to a main-looper handler. A share to QQ with no images
 * and a share to Qzone with one image must both complete. A single listener records every callback
 * in order, so the count and types of the answers show that nothing errored or was cancelled.
 */
package com.bradaria.motupai.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.base.IndexActivity_;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** WrapQQ: QQ sign-in, the QQ user's info and shares to QQ and Qzone through the QQ SDK. */
@RunWith(RobolectricTestRunner.class)
public class WrapQQTest {

    @After
    public void tearDown() {
        System.clearProperty("umeng.identity");
    }

    @Test
    public void loginUserInfoAndShares() throws Exception {
        Device.backend();
        Device.setUp(0);
        FragmentActivity home = Robolectric.buildActivity(IndexActivity_.class).setup().get();
        Fragment index = home.getSupportFragmentManager().findFragmentByTag("index");
        final List<Object> answers = new ArrayList<Object>();
        // Each callback appends what it got: the response, the UiError, or the string "cancel".
        IUiListener listener = new IUiListener() {
            public void onComplete(Object response) {
                answers.add(response);
            }

            public void onError(UiError e) {
                answers.add(e);
            }

            public void onCancel() {
                answers.add("cancel");
            }
        };
        // The fields are the id, the nickname and an avatar URL; the first two come back below as
        // openid and nickname.
        System.setProperty("umeng.identity", "qq1,小明,http://127.0.0.1/a.png");
        WrapQQ qq = WrapQQ.getInstance();
        qq.login(index, listener);
        // This is read right after login with no wait, so the login's completion must be delivered
        // within the call.
        assertEquals("qq1", ((JSONObject) answers.get(0)).getString("openid"));
        assertTrue(qq.isLogin());

        final List<Object> info = new ArrayList<Object>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                // Keeps the result object for ON_COMPLETE and a "what N" string for any other
                // message code.
                info.add(msg.what == BaseUIListener.ON_COMPLETE ? msg.obj : "what " + msg.what);
            }
        };
        assertNotNull(qq.getUserInfo(new BaseUIListener(home, handler, "get_user_info")));
        Device.waitFor(() -> !info.isEmpty(), 5);
        assertEquals("小明", ((JSONObject) info.get(0)).getString("nickname"));

        // a share without a picture takes the app's logo
        qq.shareToQQ("森林", "绿色滤镜", "http://127.0.0.1/t/11", null, listener);
        ArrayList<String> images = new ArrayList<String>();
        images.add("http://127.0.0.1/files/template-11.png");
        qq.shareToQzone("森林", "绿色滤镜", "http://127.0.0.1/t/11", images, listener);
        // Three answers: the login's, plus one for each share.
        assertEquals(3, answers.size());
        assertTrue(answers.get(1) instanceof JSONObject && answers.get(2) instanceof JSONObject);
    }
}
