// Stand-in for the LINE SDK, written for this project's build (not the vendor's code).
package jp.line.android.sdk.api;

public interface ApiRequestFutureListener<T> {
    void requestComplete(ApiRequestFuture<T> future);
}
