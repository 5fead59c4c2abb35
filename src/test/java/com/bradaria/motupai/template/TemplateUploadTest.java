/*
 * Checks uploading a template from my templates. The flow picks a picture from the album, fills
 * the title and description (each is checked in turn), and uploads to OSS and then to the server.
 * Afterwards the backend lists the new template and my templates reload their created row. The
 * second test leaves the upload screen while the picture is still going up, and checks that the
 * upload still finishes and the album screen stays open.
 */
package com.bradaria.motupai.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.SecondActivity;
import com.bradaria.motupai.mode.User;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Uploading a template from my templates: a picture from the album, OSS, then the server; my templates show it. */
@RunWith(RobolectricTestRunner.class)
public class TemplateUploadTest {

    @Test
    public void uploadedTemplateShowsInMyTemplates() throws Exception {
        Device.setUp(2);
        User user = Device.loggedIn("13900000601", "secret1").extra;
        final FragmentActivity screen = TemplateScreens.open(SecondActivity::gotoMyTemplate);
        // The fragment is read directly so the test can wait on its row list instead of the views.
        final MyTemplateFragment mine = (MyTemplateFragment) screen.getSupportFragmentManager().findFragmentByTag(MyTemplateFragment.TAG);
        // The two rows are created and recently used, and both are loaded before the upload
        // begins.
        TemplateScreens.waitFor(() -> mine.mAllList.size() == 2);

        screen.findViewById(R.id.my_template_action_add).performClick();
        // The album grid is waited for until both its items are laid out, since the first is
        // tapped next.
        TemplateScreens.waitFor(() -> screen.findViewById(R.id.album_grid_view) != null
                && ((GridView) screen.findViewById(R.id.album_grid_view)).getChildCount() == 2);
        ((GridView) screen.findViewById(R.id.album_grid_view)).getChildAt(0).performClick();
        TemplateScreens.waitFor(() -> screen.findViewById(R.id.template_upload_action) != null);
        screen.findViewById(R.id.template_upload_action).performClick();
        // An empty title is refused first, and the description is checked only after a title is
        // set.
        assertEquals("请填写模板标题", TemplateScreens.toast());
        ((EditText) screen.findViewById(R.id.template_upload_title_ext)).setText("晚霞");
        screen.findViewById(R.id.template_upload_action).performClick();
        assertEquals("请填写模板描述", TemplateScreens.toast());
        ((EditText) screen.findViewById(R.id.template_upload_desc_ext)).setText("粉色");

        // the OSS client takes an http:// endpoint for an address (it refuses https:// with an IP)
        screen.findViewById(R.id.template_upload_action).performClick();
        // The success toast appears only after both the OSS upload and the server's answer.
        TemplateScreens.waitFor(() -> "上传成功".equals(TemplateScreens.toast()));
        // The newest created template comes first in the list, and it must be the one just
        // uploaded.
        JsonArray created = TemplateScreens.getArray("/api/v1/templates?q=creater&access_token=" + user.access_token);
        assertEquals("晚霞", created.get(0).getAsJsonObject().get("template_name").getAsString());
        assertEquals("粉色", created.get(0).getAsJsonObject().get("template_desc").getAsString());

        // my templates, under the album, reload their created row
        TemplateScreens.waitFor(() -> mine.mAllList.size() == 2 && mine.mAllList.get(0).templates.size() == 1);
        assertEquals("晚霞", mine.mAllList.get(0).templates.get(0).template_name);
    }

    @Test
    public void uploadGoesOnWhenTheUserLeavesTheScreen() throws Exception {
        Device.setUp(2);
        User user = Device.loggedIn("13900000602", "secret1").extra;
        final FragmentActivity screen = TemplateScreens.open(SecondActivity::gotoMyTemplate);
        screen.findViewById(R.id.my_template_action_add).performClick();
        TemplateScreens.waitFor(() -> screen.findViewById(R.id.album_grid_view) != null
                && ((GridView) screen.findViewById(R.id.album_grid_view)).getChildCount() == 2);
        ((GridView) screen.findViewById(R.id.album_grid_view)).getChildAt(0).performClick();
        TemplateScreens.waitFor(() -> screen.findViewById(R.id.template_upload_action) != null);
        screen.findViewById(R.id.template_upload_action).performClick(); // the storage token comes
        // The first tap with an empty form ends in the title toast, so waiting for that toast also
        // waits for the storage token.
        TemplateScreens.waitFor(() -> "请填写模板标题".equals(TemplateScreens.toast()));
        ((EditText) screen.findViewById(R.id.template_upload_title_ext)).setText("晚霞");
        ((EditText) screen.findViewById(R.id.template_upload_desc_ext)).setText("粉色");

        // back closes the progress dialog, back again leaves the screen while the picture goes up
        screen.findViewById(R.id.template_upload_action).performClick();
        // The first back goes to the progress dialog and only closes it.
        ShadowDialog.getLatestDialog().onBackPressed();
        // The second back reaches the activity and leaves the upload screen while the picture is
        // still uploading.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Runs the looper so the screen change from the back key takes effect before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The upload form is gone, yet the upload still completes and shows its toast.
        assertEquals(null, screen.findViewById(R.id.template_upload_action));
        TemplateScreens.waitFor(() -> "上传成功".equals(TemplateScreens.toast()));
        // Exactly one template was created, so the upload was not dropped or sent twice.
        assertEquals(1, TemplateScreens.getArray("/api/v1/templates?q=creater&access_token=" + user.access_token).size());
        TemplateScreens.idle(500);
        // After leaving the upload form, the album screen is still shown and the activity is not
        // finishing.
        assertTrue(screen.findViewById(R.id.album_grid_view) != null && !screen.isFinishing());
    }
}
