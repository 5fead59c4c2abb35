// Stand-in for the Umeng social SDK (LinkedIn module), written for this project's build (not the vendor's code).
// No service is called. Sign-in needs the LinkedIn app ("com.linkedin.android") installed, then
// succeeds when the "umeng.identity" property is set (see com.umeng.socialize.utils.StandInIdentity)
// with a local session token, and fails as cancelled when it is unset.
package com.umeng.socialize.linkin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.linkin.errors.LIAuthError;
import com.umeng.socialize.linkin.listeners.AuthListener;
import com.umeng.socialize.linkin.utils.Scope;
import com.umeng.socialize.utils.DeviceConfig;
import com.umeng.socialize.utils.StandInIdentity;

import java.util.UUID;

public class LISessionManager {
    private static LISessionManager sInstance;
    private final LISession mSession = new LISession();

    public static synchronized LISessionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LISessionManager();
        }
        return sInstance;
    }

    public LISession getSession() {
        return mSession;
    }

    public void init(Activity activity, Scope scope, AuthListener listener) {
        if (!DeviceConfig.isAppInstalled("com.linkedin.android", activity)) {
            listener.onAuthError(new LIAuthError("LinkedIn app not installed"));
        } else if (StandInIdentity.get() == null) {
            listener.onAuthError(new LIAuthError("user cancelled"));
        } else {
            mSession.setAccessToken(new LISession.AccessToken(UUID.randomUUID().toString(),
                    System.currentTimeMillis() + 60L * 24 * 3600 * 1000));
            listener.onAuthSuccess();
        }
    }

    public void clearSession() {
        mSession.setAccessToken(null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
