/*
 * Opens each screen that offers sharing, following the app's own navigation: next() takes each
 * started intent and builds its activity. The test then opens the share dialog and taps one of its
 * four platform buttons with tap(). The handler records the platform and the ShareContent it
 * received in UMStandInHandler's static fields. tap() resets these before each click and the tests
 * read them afterwards. After starting screens the tests idle the main looper, so posted work runs
 * before views are clicked.
 */
package com.umeng.socialize.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.IndexActivity_;
import com.bradaria.motupai.camera.CropImageActivity_;
import com.bradaria.motupai.base.SecondActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The share dialog (share_pop) from the screens that offer it: one button a configured platform;
 * a tap hands the screen's image, title, text and link to that platform's handler.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareDialogTest {

    /** Opens the activity the app just started, as Android would. */
    private static Activity next(Class<? extends Activity> cls) {
        // Asserts that the app really started cls, then builds it from that same intent so the
        // extras reach the screen.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Taps the platform's button in the dialog now showing and waits for the share's answer. */
    private static void tap(int index, String name) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        LinearLayout row = (LinearLayout) dialog.findViewById(R.id.share_pop_platforms);
        // The platform row must hold exactly four buttons. The index picks one and its label is
        // checked against the name.
        assertEquals(4, row.getChildCount());
        TextView button = (TextView) row.getChildAt(index);
        assertEquals(name, button.getText().toString());
        // Resetting lastShare keeps a share from an earlier test from satisfying the assertions
        // that follow.
        UMStandInHandler.lastShare = null;
        button.performClick();
        // String.valueOf turns a missing toast into "null", so startsWith cannot throw before any
        // toast appears.
        Device.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("分享成功"), 10);
        // A completed share must also have dismissed the dialog.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void profileSharesTheAppToWeChat() throws Exception {
        Device.backend();
        Device.setUp(0);
        Robolectric.buildActivity(IndexActivity_.class).setup();
        SecondActivity.gotoMyTemplate();
        Activity second = next(SecondActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The profile share button is only reachable after the avatar click and a looper idle.
        second.findViewById(R.id.my_template_header_user_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        second.findViewById(R.id.profile_share_layout).performClick();
        tap(0, "微信");
        assertEquals(SHARE_MEDIA.WEIXIN, UMStandInHandler.lastPlatform);
        assertEquals(second.getString(R.string.share_artplus), UMStandInHandler.lastShare.mTitle);
        // The profile share carries only a title: empty text and link, and no media.
        assertEquals("", UMStandInHandler.lastShare.mText);
        assertEquals("", UMStandInHandler.lastShare.mTargetUrl);
        assertNull(UMStandInHandler.lastShare.mMedia);
    }

    @Test
    public void templateDetailSharesTheTemplateToWeibo() throws Exception {
        // The backend's base URL is kept to build the expected image URL at the end.
        String base = Device.backend().baseUrl();
        Device.setUp(0);
        Robolectric.buildActivity(IndexActivity_.class).setup();
        SecondActivity.gotoTemplateDetail("11");
        final Activity second = next(SecondActivity.class);
        // The title arrives from the backend asynchronously, so the test waits for it before
        // tapping share.
        Device.waitFor(() -> "森林".contentEquals(((TextView) second.findViewById(R.id.template_detail_title)).getText()), 20);
        second.findViewById(R.id.template_detail_action_share).performClick();
        tap(1, "微博");
        assertEquals(SHARE_MEDIA.SINA, UMStandInHandler.lastPlatform);
        assertEquals(second.getString(R.string.share_template), UMStandInHandler.lastShare.mTitle);
        assertEquals("森林", UMStandInHandler.lastShare.mText);
        // The shared media is the template image served by the backend at base plus the file path.
        assertEquals(base + "/files/template-11.png", UMStandInHandler.lastShare.mMedia.toUrl());
    }

    @Test
    public void editorSharesThePhotoToQzone() throws Exception {
        Device.backend();
        Device.setUp(1);
        Activity home = Robolectric.buildActivity(IndexActivity_.class).setup().get();
        String photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo0.jpg").getPath();
        UCropActivity.start(home, photo);
        Activity editor = next(UCropActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.action_share).performClick();
        // From the editor the dialog also shows its save button.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.share_pop_save).getVisibility());
        tap(2, "QQ空间");
        assertEquals(SHARE_MEDIA.QZONE, UMStandInHandler.lastPlatform);
        assertEquals(editor.getString(R.string.share_template), UMStandInHandler.lastShare.mTitle);
        // Here the media is the local photo path, not a URL.
        assertEquals(photo, UMStandInHandler.lastShare.mMedia.toUrl());
    }

    @Test
    public void cropScreenSharesToTwitter() throws Exception {
        Device.backend();
        Device.setUp(1);
        String photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/photo0.jpg").getPath();
        // The crop screen receives the photo through the "url" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity_.class).putExtra("url", photo);
        Activity crop = Robolectric.buildActivity(CropImageActivity_.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        crop.findViewById(R.id.crop_image_action_share).performClick();
        tap(3, "Twitter");
        assertEquals(SHARE_MEDIA.TWITTER, UMStandInHandler.lastPlatform);
        // The crop screen's share has an empty title and no media.
        assertEquals("", UMStandInHandler.lastShare.mTitle);
        assertNull(UMStandInHandler.lastShare.mMedia);
    }
}
