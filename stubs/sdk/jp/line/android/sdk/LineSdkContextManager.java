// Stand-in for the LINE SDK, written for this project's build (not the vendor's code).
package jp.line.android.sdk;

import android.content.Context;

public class LineSdkContextManager {
    private static LineSdkContext sContext;

    public static synchronized void initialize(Context context) {
        if (sContext == null) {
            sContext = new LineSdkContext();
        }
    }

    /** Null until initialize() ran. */
    public static synchronized LineSdkContext getSdkContext() {
        return sContext;
    }
}
