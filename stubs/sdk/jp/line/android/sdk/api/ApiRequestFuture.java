// Stand-in for the LINE SDK, written for this project's build (not the vendor's code).
package jp.line.android.sdk.api;

/** The outcome of an API request, handed to the listener once it is known. */
public class ApiRequestFuture<T> {
    public enum FutureStatus { PROCESSING, SUCCESS, CANCELED, FAILED }

    private final FutureStatus mStatus;
    private final T mResponse;
    private final Throwable mCause;

    ApiRequestFuture(FutureStatus status, T response, Throwable cause) {
        mStatus = status;
        mResponse = response;
        mCause = cause;
    }

    public FutureStatus getStatus() {
        return mStatus;
    }

    public T getResponseObject() {
        return mResponse;
    }

    public Throwable getCause() {
        return mCause;
    }
}
