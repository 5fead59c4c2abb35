// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
package com.kakao.auth;

import android.content.Intent;

import com.kakao.auth.authorization.accesstoken.AccessToken;
import com.kakao.auth.authorization.authcode.GetterAuthCode;

public class Session {
    private static final Session sCurrent = new Session();
    private String mAppKey;
    private GetterAuthCode mGetterAuthCode;
    private AccessToken mAccessToken;

    public static Session getCurrentSession() {
        return sCurrent;
    }

    public void setAppKey(String appKey) {
        mAppKey = appKey;
    }

    public void setGetterAuthCode(GetterAuthCode getterAuthCode) {
        mGetterAuthCode = getterAuthCode;
    }

    /** Hands an activity result to the pending auth-code request, if any. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mGetterAuthCode != null && mGetterAuthCode.handleActivityResult(requestCode, resultCode, data);
    }

    public void setAccessToken(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
