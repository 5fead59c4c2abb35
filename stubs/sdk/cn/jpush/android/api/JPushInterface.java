// Stand-in for the JPush client SDK, written for this project's build (not the vendor's code).
// No push service is contacted. deliverMessage() hands a custom message to the app the way the
// SDK does: a broadcast with ACTION_MESSAGE_RECEIVED and the EXTRA_* keys, sent to the app's package.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Set;

public class JPushInterface {
    private static final String TAG = "JPush";

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    private static boolean sDebug;

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static void init(Context context) {
        if (sDebug) {
            Log.d(TAG, "init (stand-in, no push service)");
        }
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /** Nothing is registered anywhere; the callback gets code 0 with what was passed in. */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        if (callback != null) {
            callback.gotResult(0, alias, tags);
        }
    }

    /**
     * Delivers a custom message as the SDK would: broadcasts ACTION_MESSAGE_RECEIVED to the app's
     * package (category = package name) with EXTRA_MESSAGE, EXTRA_CONTENT_TYPE, EXTRA_EXTRA (the
     * extras JSON string) and EXTRA_MSG_ID. Returns the intent that was sent.
     */
    public static Intent deliverMessage(Context context, String message, String contentType, String extrasJson) {
        Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, message == null ? "" : message);
        intent.putExtra(EXTRA_CONTENT_TYPE, contentType == null ? "" : contentType);
        intent.putExtra(EXTRA_EXTRA, extrasJson == null ? "" : extrasJson);
        intent.putExtra(EXTRA_MSG_ID, String.valueOf(System.currentTimeMillis()));
        context.sendBroadcast(intent);
        return intent;
    }
}
