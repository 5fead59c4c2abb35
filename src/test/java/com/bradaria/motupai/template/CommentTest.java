/*
 * Checks commenting from a template's detail screen against the backend replacement: a saved
 * comment, and the cases where a comment is refused. Each test opens the detail through detailOf.
 * It then drives the comment action, the text box and the commit button, and checks three things:
 * the toast, the on-screen count, and the backend's comment list. The refusal test changes the
 * logged-in user between steps on the same detail screen, so the order of its three checks
 * matters.
 */
package com.bradaria.motupai.template;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.SecondActivity;
import com.bradaria.motupai.login.LoginActivity;
import com.bradaria.motupai.manager.UserManager;
import com.bradaria.motupai.mode.User;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Commenting on a template from its detail screen, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    /**
     * Opens the detail and returns only once the comment count reads "评论(…)". The tests read the
     * count and the list straight away, so they need it filled in first.
     */
    private static FragmentActivity detailOf(String id) throws Exception {
        final FragmentActivity detail = TemplateScreens.open(() -> SecondActivity.gotoTemplateDetail(id));
        final TextView count = (TextView) detail.findViewById(R.id.template_detail_comment_count);
        TemplateScreens.waitFor(() -> count.getText().toString().startsWith("评论("));
        return detail;
    }

    @Test
    public void commentIsSavedShownAndCounted() throws Exception {
        // The template with id 21 starts with no comments, which is why the count is expected to
        // be 0 before the tap.
        Device.setUp(0);
        Device.loggedIn("13900000301", "secret1");
        FragmentActivity detail = detailOf("21");
        TextView count = (TextView) detail.findViewById(R.id.template_detail_comment_count);
        assertEquals("评论(0)", count.getText().toString());

        detail.findViewById(R.id.template_detail_comment_action).performClick();
        ((EditText) detail.findViewById(R.id.comment_ext)).setText("颜色很正");
        detail.findViewById(R.id.comment_action_commit).performClick();
        // The success toast is the signal that the backend answered, so the count and the list are
        // read only after it appears.
        TemplateScreens.waitFor(() -> "评论成功".equals(TemplateScreens.toast()));

        assertEquals("评论(1)", count.getText().toString());
        // The text box is expected to be emptied after a successful commit.
        assertEquals("", ((EditText) detail.findViewById(R.id.comment_ext)).getText().toString());
        // The backend's copy is checked separately from the screen, so a comment shown but never
        // stored would fail here.
        JsonArray saved = TemplateScreens.getArray("/api/v1/templates/21/comments?access_token=YOUR_DEFAULT_ACCESS_TOKEN");
        assertEquals("颜色很正", saved.get(0).getAsJsonObject().get("content").getAsString());
        // shown: the list's first row after the header
        android.widget.ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                detail.findViewById(R.id.template_detail_list)).getRefreshableView();
        // Adapter position 0 is the list's header view, so position 1 is the first comment row.
        TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.comment_item_content);
        assertEquals("颜色很正", row.getText().toString());
    }

    @Test
    public void loggedOutOwnerAndEmptyCommentsAreRefused() throws Exception {
        Device.setUp(0);
        // The owner's template is made on the backend before logging out, so later the owner can
        // log back in to it.
        User owner = Device.loggedIn("13900000303", "secret1").extra;
        String id = TemplateScreens.createTemplate(owner, "mine");
        // Clearing the app state and the stored User rows leaves no user logged in, while the
        // detail still opens.
        BaseApplication.clear();
        UserManager.getInstance().clearTable(User.class);
        // logged out: the login screen opens
        FragmentActivity detail = detailOf(id);
        detail.findViewById(R.id.template_detail_comment_action).performClick();
        // The login screen must be the next activity started, and nextStarted takes it off the
        // queue.
        assertEquals(LoginActivity.class.getName(), TemplateScreens.nextStarted());
        assertEquals(BaseApplication.getResString(R.string.comment_not_login), TemplateScreens.toast());

        // an empty comment is not sent
        Device.loggedIn("13900000302", "secret1");
        // Committing with the box left empty must be refused before any request is made.
        detail.findViewById(R.id.template_detail_comment_action).performClick();
        detail.findViewById(R.id.comment_action_commit).performClick();
        assertEquals(BaseApplication.getResString(R.string.comment_not_null), TemplateScreens.toast());

        // the template's creator may not comment on it
        UserManager.getInstance().loginAction(owner);
        // For the creator, the refusal comes on tapping the comment action, before any text is
        // entered.
        detail.findViewById(R.id.template_detail_comment_action).performClick();
        assertEquals(BaseApplication.getResString(R.string.comment_not_allow), TemplateScreens.toast());
        // No comment reached the backend for this template, so none of the three refused attempts
        // sent anything.
        assertEquals(0, TemplateScreens.getArray("/api/v1/templates/" + id + "/comments?access_token=YOUR_DEFAULT_ACCESS_TOKEN").size());
    }
}
