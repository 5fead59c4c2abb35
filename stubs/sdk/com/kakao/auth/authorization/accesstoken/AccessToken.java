// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
package com.kakao.auth.authorization.accesstoken;

import java.util.Date;

public class AccessToken {
    private final String mAccessToken;
    private final String mRefreshToken;
    private final Date mAccessTokenExpiresAt;
    private final Date mRefreshTokenExpiresAt;

    public AccessToken(String accessToken, String refreshToken, Date accessTokenExpiresAt, Date refreshTokenExpiresAt) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mAccessTokenExpiresAt = accessTokenExpiresAt;
        mRefreshTokenExpiresAt = refreshTokenExpiresAt;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    /** Milliseconds until the access token expires (0 when past). */
    public int getRemainedExpiresInAccessTokenTime() {
        if (mAccessTokenExpiresAt == null) {
            return 0;
        }
        long left = mAccessTokenExpiresAt.getTime() - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) Math.min(left, Integer.MAX_VALUE);
    }
}
