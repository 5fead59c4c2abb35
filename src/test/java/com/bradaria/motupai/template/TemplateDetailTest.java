/*
 * Checks a template's detail screen. It shows the template, its creator, the creator's other
 * templates and the comments; the image opens a big view; and a template that fails to load leaves
 * the image inert. The class runs with native graphics, so the image really draws and the
 * screenshot captures it.
 */
package com.bradaria.motupai.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.SecondActivity;
import com.bradaria.motupai.profile.BigHeaderActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A template's detail from SecondActivity.gotoTemplateDetail, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateDetailTest {

    @Test
    public void detailShowsTemplateCreatorOthersAndComments() throws Exception {
        Device.setUp(0);
        Device.loggedIn("13900000201", "secret1");
        // A second account posts the comment, so the count is 1 and the viewer is not the one who
        // commented. The content is URL-encoded because it is sent as form data.
        Device.post("/api/v1/templates/12/comments", "access_token=" + Device.account("13900000202", "secret2").access_token
                + "&content=" + java.net.URLEncoder.encode("真好看", "UTF-8"));
        final FragmentActivity detail = TemplateScreens.open(() -> SecondActivity.gotoTemplateDetail("12"));
        final TextView count = (TextView) detail.findViewById(R.id.template_detail_comment_count);
        final ViewGroup others = (ViewGroup) detail.findViewById(R.id.template_detail_other_layout);
        final ImageView image = (ImageView) detail.findViewById(R.id.template_detail_img);
        // All three conditions are awaited together, because the comments, the other templates and
        // the image load separately.
        TemplateScreens.waitFor(() -> "评论(1)".equals(count.getText().toString()) && others.getChildCount() > 0
                && image.getDrawable() != null);
        // Taken only after the drawable is set, so the picture includes the template image.
        Device.screenshot(detail, "template-detail");

        assertEquals("海洋", ((TextView) detail.findViewById(R.id.template_detail_title)).getText().toString());
        assertEquals("蓝色滤镜", ((TextView) detail.findViewById(R.id.template_detail_desc)).getText().toString());
        assertEquals("客服", ((TextView) detail.findViewById(R.id.template_detail_creater)).getText().toString());
        assertEquals("0人使用", ((TextView) detail.findViewById(R.id.template_detail_use_count)).getText().toString());
        // The heart starts unselected, since this user has not favourited the template.
        assertFalse(detail.findViewById(R.id.template_detail_action_favorties).isSelected());
        // the creator's other templates, this one left out
        assertEquals(7, ((ViewGroup) others.getChildAt(0)).getChildCount());
        ListView list = ((PullToRefreshListView) detail.findViewById(R.id.template_detail_list)).getRefreshableView();
        // Position 1 skips the header, so this is the first comment.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("真好看", ((TextView) row.findViewById(R.id.comment_item_content)).getText().toString());

        image.performClick();
        // Tapping the loaded image starts the big-image screen.
        assertEquals(BigHeaderActivity.class.getName(), TemplateScreens.nextStarted());
    }

    @Test
    public void imageOfATemplateThatDidNotLoadOpensNothing() throws Exception {
        Device.setUp(0);
        // There is no template 999 on the backend, and the detail reports the failed load as
        // "数据格式错误".
        FragmentActivity detail = TemplateScreens.open(() -> SecondActivity.gotoTemplateDetail("999"));
        TemplateScreens.waitFor(() -> "数据格式错误".equals(TemplateScreens.toast()));
        detail.findViewById(R.id.template_detail_img).performClick();
        // With no template loaded, tapping the image must start no activity.
        assertEquals(null, TemplateScreens.nextStarted());
    }
}
