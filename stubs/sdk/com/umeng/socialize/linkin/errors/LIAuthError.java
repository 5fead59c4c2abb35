// Stand-in for the Umeng social SDK (LinkedIn module), written for this project's build (not the vendor's code).
package com.umeng.socialize.linkin.errors;

public class LIAuthError {
    private final String mMessage;

    public LIAuthError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
