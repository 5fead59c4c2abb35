// Stand-in for the LINE SDK, written for this project's build (not the vendor's code).
package jp.line.android.sdk;

import jp.line.android.sdk.api.ApiClient;
import jp.line.android.sdk.login.LineAuthManager;

public class LineSdkContext {
    private final LineAuthManager mAuthManager = new LineAuthManager();
    private final ApiClient mApiClient = new ApiClient();

    public ApiClient getApiClient() {
        return mApiClient;
    }

    public LineAuthManager getAuthManager() {
        return mAuthManager;
    }
}
