// Stand-in for the Tencent QQ open SDK, written for this project's build (not the vendor's code).
// No service is called. Login answers with the identity the Java system property "umeng.identity"
// holds ("openid,nickname,avatar_url", read at call time) and cancels when it is unset; a share to
// QQ or Qzone is reported complete. Listener calls are made directly, on the calling thread.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private final QQToken mToken;

    private Tencent(String appId) {
        mToken = new QQToken(appId);
    }

    /** One Tencent (and session) per app id, as the SDK keeps it. */
    private static Tencent sInstance;

    public static synchronized Tencent createInstance(String appId, Context context) {
        if (sInstance == null || !appId.equals(sInstance.mToken.getAppId())) {
            sInstance = new Tencent(appId);
        }
        return sInstance;
    }

    public boolean isSessionValid() {
        return mToken.isSessionValid();
    }

    public QQToken getQQToken() {
        return mToken;
    }

    public int login(Fragment fragment, String scope, IUiListener listener) {
        String[] identity = identity();
        if (identity == null) {
            listener.onCancel();
            return 0;
        }
        mToken.setOpenId(identity[0]);
        mToken.setAccessToken(UUID.randomUUID().toString());
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", mToken.getOpenId());
            response.put("access_token", mToken.getAccessToken());
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
            return 0;
        }
        listener.onComplete(response);
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onComplete(new JSONObject());
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        listener.onComplete(new JSONObject());
    }

    /** Results come straight to the listeners here, so there is nothing to hand on. */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }

    /** {openid, nickname, avatarUrl} from "umeng.identity", or null when unset. */
    public static String[] identity() {
        String value = System.getProperty("umeng.identity");
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        String[] parts = value.split(",", 3);
        String[] identity = new String[3];
        for (int i = 0; i < parts.length; i++) {
            identity[i] = parts[i].trim().length() == 0 ? null : parts[i].trim();
        }
        return identity;
    }
}
