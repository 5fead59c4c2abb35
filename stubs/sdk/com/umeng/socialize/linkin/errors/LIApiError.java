// Stand-in for the Umeng social SDK (LinkedIn module), written for this project's build (not the vendor's code).
package com.umeng.socialize.linkin.errors;

public class LIApiError extends Exception {
    /** The error body the API answered with, if any. */
    public static class ApiErrorResponse {
        private final String mMessage;

        public ApiErrorResponse(String message) {
            mMessage = message;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    private final ApiErrorResponse mResponse;

    public LIApiError(String message, ApiErrorResponse response) {
        super(message);
        mResponse = response;
    }

    public ApiErrorResponse getApiErrorResponse() {
        return mResponse;
    }
}
