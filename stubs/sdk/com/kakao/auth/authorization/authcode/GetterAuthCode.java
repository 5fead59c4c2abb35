// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
// No service is called. start() answers at once: with the Java system property "umeng.identity"
// set (read at call time) the user grants a local one-time code; unset, the user cancels.
package com.kakao.auth.authorization.authcode;

import android.app.Activity;
import android.content.Intent;

import com.kakao.auth.AuthType;
import com.kakao.auth.authorization.AuthorizationResult;
import com.kakao.auth.authorization.Authorizer;

import java.util.UUID;

public class GetterAuthCode extends Authorizer {
    private final AuthCodeRequest mRequest;

    private GetterAuthCode(AuthCodeRequest request) {
        mRequest = request;
    }

    public static GetterAuthCode newInstance(AuthCodeRequest request, AuthType authType, Activity activity) {
        return new GetterAuthCode(request);
    }

    @Override
    public void start() {
        String value = System.getProperty("umeng.identity");
        AuthorizationResult result;
        if (value == null || value.trim().length() == 0) {
            result = AuthorizationResult.createAuthCodeCancelResult("user cancelled");
        } else {
            result = AuthorizationResult.createSuccessAuthCodeResult(
                    mRequest.getRedirectUri() + "?code=" + UUID.randomUUID().toString());
        }
        if (mListener != null) {
            mListener.onAuthorizationCompletion(result);
        }
    }

    /** Nothing is started in another activity, so no result is awaited. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
