/*
 * Stores three pushed messages (one system notice and two template comments) in an emptied message
 * table, then walks the profile's message screens. The walk covers the top list with its comment
 * header and notice row, the notice's detail and its delete, the comment list and one comment's
 * template detail, and finally the clear action. Each step waits on the child count of the current
 * screen's android list, read through list(). Where a step changes storage, the stored lists in
 * MessageManager are checked too.
 */
package com.bradaria.motupai.profile;

import static com.bradaria.motupai.Device.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.IndexActivity_;
import com.bradaria.motupai.manager.MessageManager;
import com.bradaria.motupai.mode.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

/**
 * The messages from the profile, after two pushes: the system notice unread under the comment
 * header (marked new); its detail deletes it; the comment list opens the template and clear empties it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

    @Test
    public void listDetailDeleteCommentsAndClear() throws Exception {
        Device.setUp(0);
        Device.loggedIn("13900000804", "secret8");
        // Starts from an empty message table, so the row counts below come only from the three
        // deliveries that follow.
        MessageManager.getInstance().clearTable(Message.class);
        Application app = RuntimeEnvironment.getApplication();
        JPushInterface.deliverMessage(app, "", "system_notice", "{\"title\":\"系统维护\",\"content\":\"<p>今晚</p>\"}");
        JPushInterface.deliverMessage(app, "", "template_comment_notice",
                "{\"template_id\":\"11\",\"template_name\":\"森林\",\"content\":\"%E5%A5%BD%E7%9C%8B\"}");
        JPushInterface.deliverMessage(app, "", "template_comment_notice",
                "{\"template_id\":\"12\",\"template_name\":\"海边\",\"content\":\"%E4%B8%8D%E9%94%99\"}");
        final BaseActivity home = Robolectric.buildActivity(IndexActivity_.class).setup().get();
        FeedbackListTest.openProfile(home);
        home.findViewById(R.id.profile_message_layout).performClick();
        // Two rows: child 0 is the comment header and child 1 is the system notice.
        waitFor(() -> home.findViewById(R.id.message_list) != null && list(home).getChildCount() == 2, 5);
        assertEquals(View.GONE, home.findViewById(R.id.message_list_progress).getVisibility());
        assertEquals(View.VISIBLE, list(home).getChildAt(0).findViewById(R.id.message_header_new_icon).getVisibility());
        View row = list(home).getChildAt(1);
        assertEquals("系统维护", ((TextView) row.findViewById(R.id.message_item_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.message_item_new_icon).getVisibility());

        row.performClick();
        waitFor(() -> home.findViewById(R.id.message_detail_message_title) != null, 5);
        assertEquals("系统维护", ((TextView) home.findViewById(R.id.message_detail_message_title)).getText().toString());
        home.findViewById(R.id.message_detail_delete).performClick();
        waitFor(() -> home.findViewById(R.id.message_list) != null && list(home).getChildCount() == 1, 5);
        // The delete removes the notice from storage too, not only from the list.
        assertEquals(0, MessageManager.getInstance().getOtherList().size());

        list(home).getChildAt(0).performClick();
        // Tapping the header opens the comment list, one row per comment push; the percent-encoded
        // comment text is shown decoded, as the next check reads.
        waitFor(() -> home.findViewById(R.id.message_list_clear) != null && list(home).getChildCount() == 2, 5);
        assertEquals("好看", ((TextView) list(home).getChildAt(0).findViewById(R.id.message_item_title)).getText().toString());
        list(home).getChildAt(0).performClick();
        waitFor(() -> home.getFragmentByTag("template_detail") != null && home.getFragmentByTag("template_detail").isVisible(), 5);
        // Opening a comment's template marks that stored comment read, so its isRead becomes 1.
        assertEquals(1, MessageManager.getInstance().getMessageCommentList().get(0).isRead);
        home.findViewById(R.id.template_detail_title_back).performClick();
        waitFor(() -> home.findViewById(R.id.message_list_clear) != null && list(home).getChildCount() == 2, 5);
        // one of the two notices read: the messages' header keeps its new mark for the other
        home.findViewById(R.id.message_list_title_back).performClick();
        waitFor(() -> list(home) != null && list(home).getChildCount() == 1
                && list(home).getChildAt(0).findViewById(R.id.message_header_new_icon) != null, 5);
        assertEquals(View.VISIBLE, list(home).getChildAt(0).findViewById(R.id.message_header_new_icon).getVisibility());
        list(home).getChildAt(0).performClick();
        // A null header icon on child 0 shows that the comment list, not the top list, is on
        // screen.
        waitFor(() -> list(home).getChildCount() == 2 && list(home).getChildAt(0).findViewById(R.id.message_header_new_icon) == null, 5);
        home.findViewById(R.id.message_list_clear).performClick();
        // Clear empties the view and, as the next check shows, the stored comment list as well.
        waitFor(() -> list(home).getChildCount() == 0, 5);
        assertEquals(0, MessageManager.getInstance().getMessageCommentList().size());
    }

    /**
     * Returns the view with id android.R.id.list in whichever screen is current; findViewById
     * gives null while no such view is attached.
     */
    static ListView list(BaseActivity home) {
        return (ListView) home.findViewById(android.R.id.list);
    }
}
