/*
 * Checks the my-templates screen. When logged in, it shows the backend's created and recently used
 * rows; when logged out, it shows the templates stored on the device. row flattens one adapter row
 * into its category name followed by its card titles, so a whole row can be compared with one
 * string. rows counts data rows only, and FavouriteTest uses it too.
 */
package com.bradaria.motupai.template;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.SecondActivity;
import com.bradaria.motupai.manager.TemplateManager;
import com.bradaria.motupai.mode.Template;
import com.bradaria.motupai.mode.User;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My templates from SecondActivity.gotoMyTemplate: the server's lists when logged in, the local ones when not. */
@RunWith(RobolectricTestRunner.class)
public class MyTemplateTest {

    /** Row {@code row}'s category name, then its cards' titles. */
    static String row(FragmentActivity screen, int row) {
        // The pull-to-refresh widget wraps a plain ListView, and the adapter positions are read
        // from that inner list.
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.my_template_list)).getRefreshableView();
        // Adds the header count so that row 0 is the first data row. A fresh view is built through
        // getView rather than read from the screen.
        View view = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
        StringBuilder text = new StringBuilder(((TextView) view.findViewById(R.id.category_item_name)).getText());
        ViewGroup cards = (ViewGroup) view.findViewById(R.id.category_item_image_layout);
        for (int i = 0; i < cards.getChildCount(); i++) {
            // Titles are joined with single spaces. For example, a row named 我创建的 with one card
            // titled mine becomes "我创建的 mine".
            text.append(' ').append(((TextView) cards.getChildAt(i).findViewById(R.id.template_item_title)).getText());
        }
        return text.toString();
    }

    static int rows(FragmentActivity screen) {
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.my_template_list)).getRefreshableView();
        // For example, an adapter count of 4 with one header and one footer gives 2 rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void loggedInShowsCreatedAndRecentlyUsed() throws Exception {
        Device.setUp(0);
        User user = Device.loggedIn("13900000501", "secret1").extra;
        TemplateScreens.createTemplate(user, "mine");
        // Recording a processing task on template 21 is what puts it in the recently used row.
        Device.post("/api/v1/process_pic_tasks", "access_token=" + user.access_token + "&template_id=21&creater="
                + user.user_id + "&image_url=" + Device.backend().baseUrl() + "/files/template-12.png");

        final FragmentActivity screen = TemplateScreens.open(SecondActivity::gotoMyTemplate);
        TemplateScreens.waitFor(() -> rows(screen) == 2);
        // The header's name comes from the backend account for this phone number.
        assertEquals("n13900000501", ((TextView) screen.findViewById(R.id.my_template_header_user_name)).getText().toString());
        assertEquals("我创建的 mine", row(screen, 0));
        // The created row comes before the recently used row.
        assertEquals("我用过的 暖阳", row(screen, 1));
    }

    @Test
    public void loggedOutShowsTheTemplatesKeptOnTheDevice() throws Exception {
        Device.setUp(0);
        // The local Template table is emptied, so the only template shown is the one inserted
        // next.
        TemplateManager.getInstance().clearTable(Template.class);
        Template used = new Template();
        used.template_id = "31";
        used.template_name = "金色";
        TemplateManager.getInstance().insertOrUpdate(used);

        final FragmentActivity screen = TemplateScreens.open(SecondActivity::gotoMyTemplate);
        TemplateScreens.waitFor(() -> rows(screen) == 1);
        assertEquals("我用过的 金色", row(screen, 0));
        // With no one logged in, the progress view must end up hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.my_template_progress).getVisibility());
    }
}
