/*
 * Turns JPush broadcasts into stored messages and system notifications. onReceive logs every
 * action, and the log call builds its text through printBundle. printBundle also parses the JSON
 * extra: it saves a Message for comment or system notices, calls sendNotification, and posts a
 * PushEvent. sendNotification takes the next id from a counter kept in shared preferences.
 * buildNotification builds the notification, and tapping it sends a broadcast carrying the
 * message's type and ids.
 */
package com.bradaria.motupai.base;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.bradaria.motupai.R;
import com.bradaria.motupai.event.PushEvent;
import com.bradaria.motupai.manager.MessageManager;
import com.bradaria.motupai.mode.Message;
import com.bradaria.motupai.utils.LogUtil;
import com.bradaria.motupai.utils.SharedPreferencesUtil;

import de.greenrobot.event.EventBus;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class JPushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";
	/**
	 * Looked up again from the context on every sendNotification call before it is used.
	 */
	NotificationManager mNotificationManager;
	/**
	 * Resolved when the receiver instance is created. These strings become the notification
	 * titles, and the message title becomes the notification text.
	 */
	String commentStr = BaseApplication.getResString(R.string.message_type_comment);
	String systemStr = BaseApplication.getResString(R.string.message_type_system);


	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// printBundle runs for every action here as part of the log message. It is also where
		// messages are stored and notified, so removing this call would stop all of that, not just
		// the logging.
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(context,bundle));

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
                        
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
            processCustomMessage(context, bundle);
            
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
        	Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
            // Read only so it can be logged.
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
        	
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
        	Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
            
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
        	
        } else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
        	// Defaults to false when the extra is absent.
        	boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
        	Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
        } else {
        	Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
	}

	// 打印所有的 intent extra 数据，并处理附加的消息内容
	private String printBundle(Context context, Bundle bundle) {
		// Writes one line per extra key. The notification id and the connection flag are read with
		// their own types, and every other key is read as a string.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				// An empty extra is skipped: nothing is stored and no PushEvent is posted for it.
				if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
					Log.i(TAG, "This message has no Extra data");
					continue;
				}
				
				try {
					// The content type picks the branch below. An empty or unknown type stores
					// nothing and sends no notification, but the PushEvent further down is still
					// posted.
					String content_type = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
					JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));

					if(!TextUtils.isEmpty(content_type) && json!=null){
						Message message = new Message();
						// The current time in milliseconds is the message's local id. System
						// notices also use it as their busi_id.
						long messageId = System.currentTimeMillis();
						message.messageId = messageId;
						message.content_type = content_type;
						Bundle args = new Bundle();
						// Comment notice: the title is the resource format filled with
						// template_name, and busi_id carries template_id so a tap can open that
						// template.
						if("template_comment_notice".equals(content_type)){
							String titleStr = BaseApplication.getResString(R.string.message_comment_title);
							message.template_name = json.optString("template_name");
							message.title = String.format(titleStr,message.template_name);
							message.content = json.optString("content");
							message.comment_id = json.optString("comment_id");
							message.template_id = json.optString("template_id");
							message.user_id = json.optString("user_id");
							message.createTime = json.optString("comment_datetime");
							message.user_nickname = json.optString("user_nickname");

							args.putString("type", message.content_type);
							args.putString("title", message.title);
							args.putString("message_id",""+message.messageId);
							args.putString("busi_id",message.template_id);

							// The message is inserted before its notification is shown, so the
							// message_id in args can be looked up when the notification is tapped.
							MessageManager.getInstance().insert(message);
							sendNotification(context,commentStr, message.title, args);
						}else if("system_notice".equals(content_type)){
							message.title = json.optString("title");
							message.content = json.optString("content");
							message.createTime = json.optString("publish_datetime");

							args.putString("type", message.content_type);
							args.putString("title", message.title);
							args.putString("message_id",""+message.messageId);
							args.putString("busi_id",""+message.messageId);

							MessageManager.getInstance().insert(message);
							sendNotification(context, systemStr,message.title,args);
						}

					}
					
					// Walks every JSON key. task_id and image_url are copied for the event and
					// stay "" when absent, and each key is added to the log text.
					@SuppressWarnings("unchecked")
					Iterator<String> it =  json.keys();
					
					String taskId = "";
					String imgUrl = "";
					while (it.hasNext()) {
						String myKey = it.next().toString();
						if("task_id".equals(myKey)){
							taskId = json.optString(myKey);
						}
						if("image_url".equals(myKey)){
							imgUrl = json.optString(myKey);
						}
						sb.append("\nkey:" + key + ", value: [" +
								myKey + " - " +json.optString(myKey) + "]");
					}
					LogUtil.d("myreceiver imageUrl::"+imgUrl);

					// Posted once for every extra that parsed, whatever its content type.
					PushEvent pe = new PushEvent();
					pe.imgUrl = imgUrl;
					pe.taskId = taskId;
					EventBus.getDefault().post(pe);
					
				} catch (JSONException e) {
					// On malformed JSON nothing is stored or posted, and the loop moves on to the
					// remaining keys.
					Log.e(TAG, "Get message extra JSON error!");
				}
				
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}


	private void processCustomMessage(Context context, Bundle bundle) {  
	}   

	/**
	 * The persisted counter goes up by one per call and serves as both notification id and
	 * PendingIntent request code. For example, a stored 4 gives id 5, so a new notification does
	 * not replace an earlier one.
	 */
	public void sendNotification(Context context,String title, String summary, Bundle args){
		//利用系统API类来创建通知
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			int counts = SharedPreferencesUtil.getMessageCount(context)+1;
			SharedPreferencesUtil.saveMessageCount(context,counts);
			Notification notification = buildNotification(context,counts,title, summary, null,args);
			//发送通知
			mNotificationManager.notify(counts, notification);
	}

	@SuppressLint("NewApi")
	public Notification buildNotification(Context context,int id, String title, String content, String bigContent, Bundle args) {
		Notification notification;
		if(Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.KITKAT_WATCH){
			//利用系统API类来创建通知
			notification = new Notification(R.drawable.logo, title, System.currentTimeMillis());
		}else{
			notification = new Notification(R.drawable.logo, title, System.currentTimeMillis());
		}

		// 用户点击该通知后自动消失
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// These defaults, together with the time set here, are copied into the Builder below.
		notification.defaults = Notification.DEFAULT_SOUND; // 此处采用默认的声音

		// The args go under "bundle" with the keys type, title, message_id and busi_id, which
		// NotificationReceiver reads back.
		Intent intent = new Intent("message_push_notification_action");
		intent.putExtra("bundle",args);
		// Using the notification id as request code keeps each notification's PendingIntent and
		// extras separate. With a shared code, FLAG_UPDATE_CURRENT would overwrite the extras of
		// the earlier one.
		PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// setLatestEventInfo 自 API 23 起已移除：按上面的图标、时间、标记和声音用 Builder 重建
		notification = new Notification.Builder(context).setSmallIcon(R.drawable.logo).setTicker(title).setWhen(notification.when)
				.setContentTitle(title).setContentText(content).setContentIntent(pi)
				.setAutoCancel(true).setDefaults(notification.defaults).build();
		// The Builder result is returned. Its auto-cancel comes from setAutoCancel, because the
		// flags set on the first object are not copied over.
		return notification;
	}
}
