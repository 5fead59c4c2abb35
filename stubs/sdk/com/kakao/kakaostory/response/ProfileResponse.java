// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
package com.kakao.kakaostory.response;

public class ProfileResponse {
    private final String mNickName;
    private final String mProfileImageURL;

    public ProfileResponse(String nickName, String profileImageURL) {
        mNickName = nickName;
        mProfileImageURL = profileImageURL;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getProfileImageURL() {
        return mProfileImageURL;
    }
}
