// Stand-in for the Laiwang share SDK, written for this project's build (not the vendor's code).
package com.laiwang.sdk.openapi;

import android.app.Activity;

import com.laiwang.sdk.message.IILWMessage;

public interface ILWAPI {
    /** Answers from the Laiwang client. */
    class IILaiwangApiCallback {
        public int onResponceAnswer(int code) {
            return code;
        }
    }

    void registCallback(IILaiwangApiCallback callback);

    boolean isLWAppInstalled();

    /** Hands the message to the Laiwang client; true when it was handed over. */
    boolean transactData(Activity activity, IILWMessage message, int requestCode);
}
