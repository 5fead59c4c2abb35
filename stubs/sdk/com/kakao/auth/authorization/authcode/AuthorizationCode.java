// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
package com.kakao.auth.authorization.authcode;

import android.net.Uri;

public class AuthorizationCode {
    private final String mCode;

    private AuthorizationCode(String code) {
        mCode = code;
    }

    /** The "code" query parameter of the redirect URI. */
    public static AuthorizationCode createFromRedirectedUri(String redirectUri) {
        return new AuthorizationCode(redirectUri == null ? null : Uri.parse(redirectUri).getQueryParameter("code"));
    }

    public String getAuthorizationCode() {
        return mCode;
    }
}
