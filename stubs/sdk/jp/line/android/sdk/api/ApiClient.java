// Stand-in for the LINE SDK, written for this project's build (not the vendor's code).
// No service is called: the profile answers from the Java system property "umeng.identity"
// ("mid,displayName,pictureUrl", read at call time); when it is unset the request FAILED, as the
// API refuses a request without a signed-in account.
package jp.line.android.sdk.api;

import jp.line.android.sdk.model.Profile;

public class ApiClient {
    public ApiRequestFuture<Profile> getMyProfile(ApiRequestFutureListener<Profile> listener) {
        String value = System.getProperty("umeng.identity");
        ApiRequestFuture<Profile> future;
        if (value == null || value.trim().length() == 0) {
            future = new ApiRequestFuture<Profile>(ApiRequestFuture.FutureStatus.FAILED, null,
                    new Throwable("no LINE account signed in"));
        } else {
            String[] parts = value.split(",", 3);
            Profile profile = new Profile();
            profile.mid = parts[0].trim();
            profile.displayName = parts.length > 1 ? parts[1].trim() : null;
            profile.pictureUrl = parts.length > 2 ? parts[2].trim() : null;
            future = new ApiRequestFuture<Profile>(ApiRequestFuture.FutureStatus.SUCCESS, profile, null);
        }
        if (listener != null) {
            listener.requestComplete(future);
        }
        return future;
    }
}
