// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;

/**
 * Kakao auth data kept in SharedPreferences: access_token, refesh_token and expires_in (the
 * remaining time in ms, stored as the epoch ms it ends at, read back by getmTTL()).
 */
public class KakaoSharepreference {
    private final SharedPreferences mPreferences;
    private String mAccesstoken;
    private String mRefreshtoken;
    private long mTTL;

    public KakaoSharepreference(Context context, String name) {
        mPreferences = context.getSharedPreferences(name + "_kakao_auth", Context.MODE_PRIVATE);
        mAccesstoken = mPreferences.getString("access_token", null);
        mRefreshtoken = mPreferences.getString("refresh_token", null);
        mTTL = mPreferences.getLong("ttl", 0);
    }

    public KakaoSharepreference setAuthData(Map<String, String> data) {
        mAccesstoken = data.get("access_token");
        mRefreshtoken = data.get("refesh_token");
        long expiresIn = 0;
        try {
            expiresIn = Long.parseLong(data.get("expires_in"));
        } catch (NumberFormatException e) {
            expiresIn = 0;
        }
        mTTL = System.currentTimeMillis() + expiresIn;
        return this;
    }

    public boolean commit() {
        return mPreferences.edit().putString("access_token", mAccesstoken)
                .putString("refresh_token", mRefreshtoken).putLong("ttl", mTTL).commit();
    }

    public boolean isAuthValid() {
        return !TextUtils.isEmpty(mAccesstoken) && mTTL > System.currentTimeMillis();
    }

    public void delete() {
        mAccesstoken = null;
        mRefreshtoken = null;
        mTTL = 0;
        mPreferences.edit().clear().commit();
    }

    public String getmAccesstoken() {
        return mAccesstoken;
    }

    public String getmRefreshtoken() {
        return mRefreshtoken;
    }

    public long getmTTL() {
        return mTTL;
    }
}
