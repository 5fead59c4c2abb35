/*
 * Checks the app's push path while the home screen is open: a push is delivered to the app, the
 * main looper is idled so its handling runs, and the result is read back from MessageManager's
 * store and the shadowed notification manager. Tapping each notification is simulated by sending
 * its content intent. The two pushes share the message store and the notification list, so the
 * comment notice must come second to be the second notification.
 */
package com.bradaria.motupai.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.bradaria.motupai.Device;
import com.bradaria.motupai.R;
import com.bradaria.motupai.manager.MessageManager;
import com.bradaria.motupai.mode.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

/**
 * Pushes while the app is open: each is stored and notified; tapping a system notice's notification
 * opens the message and marks it read, tapping a comment notice's opens the template.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void pushIsStoredNotifiedAndTapOpensIt() throws Exception {
        Device.backend();
        Device.setUp(0);
        // Empties the message table so the counts below see only this test's pushes.
        MessageManager.getInstance().clearTable(Message.class);
        Application app = RuntimeEnvironment.getApplication();
        // The home activity is built before any push so the push arrives while the app is open,
        // and the detail view and fragment are later looked up in it.
        final BaseActivity home = Robolectric.buildActivity(IndexActivity_.class).setup().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        JPushInterface.deliverMessage(app, "", "system_notice",
                "{\"title\":\"新滤镜上线\",\"content\":\"<p>快来试试</p>\",\"publish_datetime\":\"2016-05-01 10:00:00\"}");
        // Runs the work the push posted to the main thread before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        List<Message> stored = MessageManager.getInstance().getOtherList();
        assertEquals(1, stored.size());
        // Stored unread until its notification is tapped.
        assertEquals(0, stored.get(0).isRead);
        Notification system = notifications.getAllNotifications().get(0);
        assertEquals("新滤镜上线", system.extras.getString(Notification.EXTRA_TEXT));
        system.contentIntent.send();
        // Advances the main looper's clock a second so work posted with a delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("新滤镜上线", ((TextView) home.findViewById(R.id.message_detail_message_title)).getText().toString());
        // Re-read from the store by id, so the read mark is shown to be saved.
        assertEquals(1, ((Message) MessageManager.getInstance().queryById(String.valueOf(stored.get(0).messageId))).isRead);

        // The comment content is sent percent-encoded.
        JPushInterface.deliverMessage(app, "", "template_comment_notice", "{\"template_id\":\"11\",\"template_name\":\"森林\","
                + "\"content\":\"%E5%A5%BD%E7%9C%8B\",\"comment_id\":\"5\",\"comment_datetime\":\"2016-05-02 09:00:00\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MessageManager.getInstance().getMessageCommentList().size());
        assertEquals(2, notifications.size());
        // Looked up by notification id 2, the id this test expects for the second push.
        notifications.getNotification(2).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(home.getFragmentByTag("template_detail").isVisible());
        // Opening the template also marks the comment read.
        assertEquals(1, MessageManager.getInstance().getMessageCommentList().get(0).isRead);
    }
}
