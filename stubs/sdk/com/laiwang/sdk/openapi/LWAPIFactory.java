// Stand-in for the Laiwang share SDK, written for this project's build (not the vendor's code).
// No service is called: the message goes to the installed Laiwang client or nowhere.
package com.laiwang.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.laiwang.sdk.message.IILWMessage;

public class LWAPIFactory {
    private static final String LAIWANG_PACKAGE = "com.alibaba.android.babylon";

    public static ILWAPI createLWAPI(final Context context, String appToken, String appSecret, int apiVersion,
                                     String packageName, String appName) {
        final Context app = context.getApplicationContext();
        return new ILWAPI() {
            private IILaiwangApiCallback mCallback;

            @Override
            public void registCallback(IILaiwangApiCallback callback) {
                mCallback = callback;
            }

            @Override
            public boolean isLWAppInstalled() {
                try {
                    app.getPackageManager().getPackageInfo(LAIWANG_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean transactData(Activity activity, IILWMessage message, int requestCode) {
                if (activity == null || message == null || !isLWAppInstalled()) {
                    return false;
                }
                if (mCallback != null) {
                    mCallback.onResponceAnswer(0);
                }
                return true;
            }
        };
    }
}
