/*
 * Handles a tap on a push notification. If the app is in the foreground, it opens the matching
 * detail fragment in the top activity and marks the stored message as read.
 */
package com.bradaria.motupai.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bradaria.motupai.manager.MessageManager;
import com.bradaria.motupai.mode.Message;
import com.bradaria.motupai.profile.MessageDetailFragment;
import com.bradaria.motupai.template.TemplateDetailFragment;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;

public class NotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getBundleExtra("bundle");
		String type = bundle.getString("type");
		String messageId = bundle.getString("message_id");
		String busiId = bundle.getString("busi_id");

		LogUtil.d("-- onReceiver jpush push message initArgs type==" + type + "messageId::" + messageId);
		// When the app is not in the foreground nothing happens, and the message stays unread.
		if (CommonUtil.isRunningForeground(BaseApplication.mContext)) {
			if ("template_comment_notice".equals(type)) {
				// For comment notices, busi_id holds the template id.
				TemplateDetailFragment.add(((BaseActivity) BaseApplication.getTopActivity()).mRootId,busiId);
			} else if ("system_notice".equals(type)) {
				// For system notices, busi_id is the millisecond message id stored as text, so it
				// is parsed back into a long.
				MessageDetailFragment.add(((BaseActivity) BaseApplication.getTopActivity()).mRootId,Long.valueOf(busiId));
			}
			// The message is looked up by the message_id from the notification and saved with
			// isRead set to 1.
			Message message = (Message) MessageManager.getInstance().queryById(String.valueOf(messageId));
			message.isRead = 1;
			MessageManager.getInstance().update(message);
		}
	}
}
