/*
 * Exercises the local database through the manager singletons: saving and logging out a user,
 * storing templates and categories by id, splitting messages by content type, and merging font
 * lists. Each test works directly on the managers with objects built in the test, and setUp wipes
 * the in-memory app state and every table used first, as the singletons and their tables outlive a
 * single test.
 */
package com.bradaria.motupai.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.mode.Category;
import com.bradaria.motupai.mode.FreeFont;
import com.bradaria.motupai.mode.Message;
import com.bradaria.motupai.mode.Template;
import com.bradaria.motupai.mode.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local database as the managers use it. The managers are process-wide singletons, so each test
 * empties the tables it uses first.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest {

    /**
     * BaseApplication.clear runs first so no logged-in state from an earlier test is left; then
     * each manager's table is emptied.
     */
    @Before
    public void setUp() {
        BaseApplication.clear();
        UserManager.getInstance().clearTable(User.class);
        TemplateManager.getInstance().clearTable(Template.class);
        MessageManager.getInstance().clearTable(Message.class);
        CategoryManager.getInstance().clearTable(Category.class);
        FreeFontManager.getInstance().clearTable(FreeFont.class);
    }

    @Test
    public void userLoginIsSavedAndLogoutClearsIt() {
        User user = new User();
        user.user_id = "u1";
        user.access_token = "token-1";
        UserManager.getInstance().loginAction(user);
        // The in-memory state is wiped after the login, so the checks below pass only if the saved
        // user is found again in the database.
        BaseApplication.clear();

        assertTrue(BaseApplication.checkLogin());
        assertEquals("u1", BaseApplication.mUserId);
        assertEquals("token-1", BaseApplication.mAccessToken);

        // Logout drops the current user and the login user, yet the row stays, as queryById still
        // finds it.
        UserManager.getInstance().logoutAction("u1");
        assertNull(BaseApplication.mCurrentUser);
        assertNull(UserManager.getInstance().getLoginUser());
        assertNotNull(UserManager.getInstance().queryById("u1"));
    }

    @Test
    public void templatesAndCategoriesAreStoredById() {
        Template a = new Template();
        a.template_id = "t1";
        Template b = new Template();
        b.template_id = "t2";
        assertTrue(TemplateManager.getInstance().insertOrUpdate(Arrays.asList(a, b)));
        b.template_name = "renamed";
        // Saving t2 again with the same id replaces its row rather than adding one, as the count
        // of two below shows.
        assertTrue(TemplateManager.getInstance().insertOrUpdate(b));

        List<Template> all = (List<Template>) TemplateManager.getInstance().queryAll();
        assertEquals(2, all.size());
        assertEquals("renamed", ((Template) TemplateManager.getInstance().queryById("t2")).template_name);
        assertTrue(TemplateManager.getInstance().deleteById("t1"));
        // After t1 is deleted by id only t2 remains, so the count is one.
        assertEquals(1, TemplateManager.getInstance().getCount());

        Category category = new Category();
        category.category_id = "c1";
        category.category_name = "风景";
        assertTrue(CategoryManager.getInstance().insert(category));
        assertEquals("风景", ((Category) CategoryManager.getInstance().queryById("c1")).category_name);
    }

    @Test
    public void messagesSplitIntoCommentNoticesAndOthers() {
        assertFalse(MessageManager.getInstance().hasUnread());
        Message system = message(1, "system_notice", 0);
        Message comment = message(2, "template_comment_notice", 0);
        MessageManager.getInstance().insert(new ArrayList<Message>(Arrays.asList(system, comment)));

        // Only the template_comment_notice message goes to the comment list; the system notice
        // lands in the other list.
        assertEquals(1, MessageManager.getInstance().getOtherList().size());
        assertEquals(2L, MessageManager.getInstance().getMessageCommentList().get(0).messageId);
        assertTrue(MessageManager.getInstance().hasUnread());

        comment.isRead = 1;
        // The system notice is still stored with isRead 0, yet the unread check turns false once
        // the comment is read, so that notice is not counted.
        MessageManager.getInstance().update(comment);
        assertFalse(MessageManager.getInstance().hasUnread());

        // Clearing comments empties the comment list and leaves the other list with its one
        // message.
        MessageManager.getInstance().clearComment();
        assertEquals(0, MessageManager.getInstance().getMessageCommentList().size());
        assertEquals(1, MessageManager.getInstance().getOtherList().size());

        // a list with a message already stored is not reported as inserted
        assertFalse(MessageManager.getInstance().insert(new ArrayList<Message>(Arrays.asList(message(3, "system_notice", 0),
                message(1, "system_notice", 0)))));
    }

    @Test
    public void fontMergeKeepsDownloadedFonts() {
        // A font already downloaded, so it has a local path.
        FreeFont stored = font("9", "/fonts/a.ttf");
        FreeFontManager.getInstance().insert(stored);

        // The merge brings the same id without a path plus a new id; the stored path must survive
        // for id 9.
        FreeFontManager.getInstance().merge(Arrays.asList(font("9", null), font("10", null)));

        List<FreeFont> fonts = FreeFontManager.getInstance().getFreeFontList();
        assertEquals(2, fonts.size());
        // font_id is text, so "9" sorts after "10" when newest first
        assertEquals("9", fonts.get(0).font_id);
        assertEquals("/fonts/a.ttf", fonts.get(0).localPath);
    }

    /**
     * Builds a message with just the id, content type and read flag the tests look at.
     */
    private static Message message(long id, String type, int isRead) {
        Message message = new Message();
        message.messageId = id;
        message.content_type = type;
        message.isRead = isRead;
        return message;
    }

    /**
     * Builds a font with just an id and a local path, which may be null for one not downloaded.
     */
    private static FreeFont font(String id, String localPath) {
        FreeFont font = new FreeFont();
        font.font_id = id;
        font.localPath = localPath;
        return font;
    }
}
