// Stand-in for the LINE SDK, written for this project's build (not the vendor's code).
package jp.line.android.sdk.login;

public interface LineLoginFutureListener {
    void loginComplete(LineLoginFuture future);
}
