// Stand-in for the LINE SDK, written for this project's build (not the vendor's code).
package jp.line.android.sdk.login;

/** The outcome of a login, handed to the listener once it is known. */
public class LineLoginFuture {
    public enum ProgressOfLogin { STARTED, SUCCESS, CANCELED, FAILED }

    /** The tokens of a successful login. */
    public static class AccessToken {
        public final String accessToken;
        public final String refreshToken;

        public AccessToken(String accessToken, String refreshToken) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }
    }

    private final ProgressOfLogin mProgress;
    private final AccessToken mAccessToken;
    private final Throwable mCause;

    LineLoginFuture(ProgressOfLogin progress, AccessToken accessToken, Throwable cause) {
        mProgress = progress;
        mAccessToken = accessToken;
        mCause = cause;
    }

    public ProgressOfLogin getProgress() {
        return mProgress;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    public Throwable getCause() {
        return mCause;
    }

    public void addFutureListener(LineLoginFutureListener listener) {
        listener.loginComplete(this);
    }
}
