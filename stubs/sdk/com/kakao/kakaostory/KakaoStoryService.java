// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
// No service is called. The session must hold a token (else onSessionClosed). The profile
// answers from the Java system property "umeng.identity" ("id,nickname,avatar_url", read at call
// time; unset: onNotKakaoStoryUser); a post is answered done, but a photo that cannot be read fails
// (onFailure), as its upload would.
package com.kakao.kakaostory;

import com.kakao.auth.Session;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.kakaostory.request.PostRequest;
import com.kakao.kakaostory.response.ProfileResponse;
import com.kakao.kakaostory.response.model.MyStoryInfo;
import com.kakao.network.ErrorResult;
import com.kakao.util.KakaoParameterException;

import java.io.File;
import java.util.List;

public class KakaoStoryService {

    private static boolean signedIn(StoryResponseCallback<?> callback) {
        if (Session.getCurrentSession().getAccessToken() == null
                || Session.getCurrentSession().getAccessToken().getAccessToken() == null) {
            callback.onSessionClosed(new ErrorResult("session closed"));
            return false;
        }
        return true;
    }

    /**
     * The callback runs before this method returns, on the caller's thread; the Kakao SDK instead
     * answers later, after its request to the Kakao API.
     */
    public static void requestProfile(StoryResponseCallback<ProfileResponse> callback) {
        if (!signedIn(callback)) {
            return;
        }
        String value = System.getProperty("umeng.identity");
        if (value == null || value.trim().length() == 0) {
            callback.onNotKakaoStoryUser();
            return;
        }
        String[] parts = value.split(",", 3);
        callback.onSuccess(new ProfileResponse(parts.length > 1 ? parts[1].trim() : null,
                parts.length > 2 ? parts[2].trim() : null));
    }

    /**
     * The permission, share flag and exec and market parameters are ignored in this stub, here and
     * in the other post methods; the SDK sends them along with the post.
     */
    public static void requestPostLink(StoryResponseCallback<MyStoryInfo> callback, String url, String content,
                                       PostRequest.StoryPermission permission, boolean enableShare,
                                       String androidExecParam, String iosExecParam,
                                       String androidMarketParam, String iosMarketParam) throws KakaoParameterException {
        if (url == null || url.length() == 0) {
            throw new KakaoParameterException("url is empty");
        }
        post(callback, content);
    }

    public static void requestPostPhoto(StoryResponseCallback<MyStoryInfo> callback, List<File> files, String content,
                                        PostRequest.StoryPermission permission, boolean enableShare,
                                        String androidExecParam, String iosExecParam,
                                        String androidMarketParam, String iosMarketParam) throws KakaoParameterException {
        if (files == null || files.isEmpty() || files.get(0) == null) {
            throw new KakaoParameterException("no photo");
        }
        if (!files.get(0).canRead()) {
            callback.onFailure(new ErrorResult("cannot read " + files.get(0)));
            return;
        }
        post(callback, content);
    }

    public static void requestPostNote(StoryResponseCallback<MyStoryInfo> callback, String content,
                                       PostRequest.StoryPermission permission, boolean enableShare,
                                       String androidExecParam, String iosExecParam,
                                       String androidMarketParam, String iosMarketParam) throws KakaoParameterException {
        if (content == null || content.length() == 0) {
            throw new KakaoParameterException("content is empty");
        }
        post(callback, content);
    }

    private static void post(StoryResponseCallback<MyStoryInfo> callback, String content) {
        if (signedIn(callback)) {
            callback.onSuccess(new MyStoryInfo(content));
        }
    }
}
