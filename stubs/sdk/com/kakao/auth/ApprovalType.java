// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
package com.kakao.auth;

public enum ApprovalType {
    INDIVIDUAL;

    @Override
    public String toString() {
        return "individual";
    }
}
