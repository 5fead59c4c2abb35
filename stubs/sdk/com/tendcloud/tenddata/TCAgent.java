// Stand-in for the TalkingData analytics SDK, written for this project's build (not the vendor's
// code). Every call is a no-op: nothing is recorded or sent.
package com.tendcloud.tenddata;

import android.content.Context;

public class TCAgent {
    public static void init(Context context, String appId, String channel) {
    }

    public static void setReportUncaughtExceptions(boolean report) {
    }

    public static void onPageStart(Context context, String pageName) {
    }

    public static void onPageEnd(Context context, String pageName) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }
}
