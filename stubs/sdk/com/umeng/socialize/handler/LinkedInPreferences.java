// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

/** LinkedIn auth data kept in SharedPreferences: access_token and expires_in (epoch ms). */
public class LinkedInPreferences {
    private final SharedPreferences mPreferences;
    private String mAccessToken;
    private long mExpiresIn;

    public LinkedInPreferences(Context context, String name) {
        mPreferences = context.getSharedPreferences(name + "_linkedin_auth", Context.MODE_PRIVATE);
        mAccessToken = mPreferences.getString("access_token", null);
        mExpiresIn = mPreferences.getLong("expires_in", 0);
    }

    public LinkedInPreferences setAuthData(Bundle bundle) {
        mAccessToken = bundle.getString("access_token");
        mExpiresIn = bundle.getLong("expires_in");
        return this;
    }

    public boolean commit() {
        return mPreferences.edit().putString("access_token", mAccessToken).putLong("expires_in", mExpiresIn).commit();
    }

    public boolean isValidSession() {
        return !TextUtils.isEmpty(mAccessToken) && mExpiresIn > System.currentTimeMillis();
    }

    public void delete() {
        mAccessToken = null;
        mExpiresIn = 0;
        mPreferences.edit().clear().commit();
    }
}
