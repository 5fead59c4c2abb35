// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.utils;

public class Log {
    private static final String TAG = "umengsocial";

    public static void d(String tag, String msg) {
        android.util.Log.d(TAG, tag + " " + msg);
    }

    public static void v(String msg) {
        android.util.Log.v(TAG, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(TAG, tag + " " + msg);
    }
}
