// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
package com.kakao.auth.authorization;

import com.kakao.auth.authorization.accesstoken.AccessToken;

public class AuthorizationResult {
    private enum Code { SUCCESS, CANCEL, OAUTH_ERROR, ERROR }

    private final Code mCode;
    private final String mMessage;
    private String mRedirectUri;
    private AccessToken mAccessToken;

    private AuthorizationResult(Code code, String message) {
        mCode = code;
        mMessage = message;
    }

    public static AuthorizationResult createSuccessAuthCodeResult(String redirectUri) {
        AuthorizationResult result = new AuthorizationResult(Code.SUCCESS, null);
        result.mRedirectUri = redirectUri;
        return result;
    }

    public static AuthorizationResult createSuccessAccessTokenResult(AccessToken accessToken) {
        AuthorizationResult result = new AuthorizationResult(Code.SUCCESS, null);
        result.mAccessToken = accessToken;
        return result;
    }

    public static AuthorizationResult createAuthCodeCancelResult(String message) {
        return new AuthorizationResult(Code.CANCEL, message);
    }

    public static AuthorizationResult createAccessTokenOAuthErrorResult(String message) {
        return new AuthorizationResult(Code.OAUTH_ERROR, message);
    }

    public static AuthorizationResult createAccessTokenErrorResult(String message) {
        return new AuthorizationResult(Code.ERROR, message);
    }

    public boolean isSuccess() {
        return mCode == Code.SUCCESS;
    }

    public boolean isCanceled() {
        return mCode == Code.CANCEL;
    }

    public boolean isError() {
        return mCode == Code.OAUTH_ERROR || mCode == Code.ERROR;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }

    public String getResultMessage() {
        return mMessage;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
