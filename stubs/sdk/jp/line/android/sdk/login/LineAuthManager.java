// Stand-in for the LINE SDK, written for this project's build (not the vendor's code).
// No service is called. Login succeeds with a local token when the Java system property
// "umeng.identity" ("mid,displayName,pictureUrl", read at call time) is set, and is canceled when
// it is unset.
package jp.line.android.sdk.login;

import android.app.Activity;

import java.util.UUID;

public class LineAuthManager {
    private LineLoginFuture.AccessToken mToken;

    public LineLoginFuture login(Activity activity) {
        String value = System.getProperty("umeng.identity");
        if (value == null || value.trim().length() == 0) {
            return new LineLoginFuture(LineLoginFuture.ProgressOfLogin.CANCELED, null, null);
        }
        mToken = new LineLoginFuture.AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        return new LineLoginFuture(LineLoginFuture.ProgressOfLogin.SUCCESS, mToken, null);
    }

    public void logout() {
        mToken = null;
    }
}
