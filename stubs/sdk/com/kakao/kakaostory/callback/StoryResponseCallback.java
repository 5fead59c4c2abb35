// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
package com.kakao.kakaostory.callback;

import com.kakao.network.ErrorResult;

public abstract class StoryResponseCallback<T> {
    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onNotSignedUp();

    public abstract void onSuccess(T result);

    public void onNotKakaoStoryUser() {
    }

    public void onFailure(ErrorResult errorResult) {
    }
}
