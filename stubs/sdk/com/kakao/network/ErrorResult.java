// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
package com.kakao.network;

public class ErrorResult {
    private final String mMessage;

    public ErrorResult(String message) {
        mMessage = message;
    }

    public String getErrorMessage() {
        return mMessage;
    }
}
