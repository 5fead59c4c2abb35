// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
package com.kakao.network.exception;

public class ResponseStatusError extends Exception {
    private final int mHttpStatusCode;

    public ResponseStatusError(int httpStatusCode, String errorMsg) {
        super(errorMsg);
        mHttpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public String getErrorMsg() {
        return getMessage();
    }
}
