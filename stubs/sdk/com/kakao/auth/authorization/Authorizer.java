// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
package com.kakao.auth.authorization;

public abstract class Authorizer {
    public interface OnAuthorizationListener {
        void onAuthorizationCompletion(AuthorizationResult result);
    }

    protected OnAuthorizationListener mListener;

    public void setOnAuthorizationListener(OnAuthorizationListener listener) {
        mListener = listener;
    }

    public abstract void start();
}
