// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.common;

import android.os.Handler;
import android.os.Looper;

public class QueuedWork {
    private static Handler sMain;

    /** Posts to the main thread (always posted, also when called on it). */
    public static void runInMain(Runnable r) {
        synchronized (QueuedWork.class) {
            if (sMain == null) {
                sMain = new Handler(Looper.getMainLooper());
            }
        }
        sMain.post(r);
    }

    public static void runInBack(Runnable r) {
        new Thread(r, "umeng-stand-in").start();
    }
}
