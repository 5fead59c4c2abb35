// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
package com.kakao.kakaostory.response.model;

/** A story that was posted. */
public class MyStoryInfo {
    private final String mContent;

    public MyStoryInfo(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }
}
