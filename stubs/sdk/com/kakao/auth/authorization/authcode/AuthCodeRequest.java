// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
package com.kakao.auth.authorization.authcode;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AuthCodeRequest {
    private final String mAppKey;
    private final String mRedirectUri;
    private final Map<String, String> mExtraParams = new HashMap<String, String>();

    public AuthCodeRequest(Context context, String appKey, String redirectUri) {
        mAppKey = appKey;
        mRedirectUri = redirectUri;
    }

    public void putExtraParam(String key, String value) {
        mExtraParams.put(key, value);
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }
}
