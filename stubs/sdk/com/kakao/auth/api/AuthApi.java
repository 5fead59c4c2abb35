// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
// No service is called: a code is exchanged for a local token valid for 12 hours.
package com.kakao.auth.api;

import android.content.Context;
import android.text.TextUtils;

import com.kakao.auth.authorization.AuthorizationResult;
import com.kakao.auth.authorization.accesstoken.AccessToken;
import com.kakao.network.exception.ResponseStatusError;

import java.util.Date;
import java.util.UUID;

public class AuthApi {
    public static AuthorizationResult requestAccessToken(Context context, String appKey, String redirectUri,
                                                         String authCode, String refreshToken, String approvalType)
            throws ResponseStatusError {
        if (TextUtils.isEmpty(authCode) && TextUtils.isEmpty(refreshToken)) {
            throw new ResponseStatusError(400, "no authorization code");
        }
        Date expires = new Date(System.currentTimeMillis() + 12L * 3600 * 1000);
        return AuthorizationResult.createSuccessAccessTokenResult(
                new AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString(), expires, expires));
    }
}
