// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.handler;

import android.content.Intent;

import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.common.QueuedWork;
import com.umeng.socialize.utils.StandInIdentity;

import java.util.HashMap;
import java.util.Map;

/**
 * The handler for platforms the project has no handler of (WeChat, Weibo, QQ, Qzone, Facebook,
 * Twitter, ...). No service is called: a share is reported done; sign-in and platform info answer
 * with the "umeng.identity" setting (see StandInIdentity) and cancel when it is unset.
 */
public class UMStandInHandler extends UMSSOHandler {
    /** What a platform app last received here: the share, its platform, an activity result's request code. */
    static ShareContent lastShare;
    static SHARE_MEDIA lastPlatform;
    static int lastRequestCode;

    private SHARE_MEDIA media() {
        return getConfig().getName();
    }

    @Override
    public boolean share(ShareContent content, final UMShareListener listener) {
        lastShare = content;
        lastPlatform = media();
        if (listener == null) {
            return true;
        }
        QueuedWork.runInMain(new Runnable() {
            @Override
            public void run() {
                listener.onResult(media());
            }
        });
        return true;
    }

    @Override
    public void authorize(UMAuthListener listener) {
        answer(listener, 0);
    }

    @Override
    public void getPlatformInfo(UMAuthListener listener) {
        answer(listener, 2);
    }

    @Override
    public void deleteAuth(final UMAuthListener listener) {
        QueuedWork.runInMain(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(media(), 1, null);
            }
        });
    }

    @Override
    public boolean isSupportAuth() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        lastRequestCode = requestCode;
    }

    private void answer(final UMAuthListener listener, final int action) {
        final String[] identity = StandInIdentity.get();
        QueuedWork.runInMain(new Runnable() {
            @Override
            public void run() {
                if (identity == null) {
                    listener.onCancel(media(), action);
                } else {
                    listener.onComplete(media(), action, toMap(media(), identity));
                }
            }
        });
    }

    /** The keys each platform's answer carries (as the app reads them). */
    static Map<String, String> toMap(SHARE_MEDIA media, String[] identity) {
        String id = identity[0], name = identity[1], avatar = identity[2];
        Map<String, String> map = new HashMap<String, String>();
        switch (media) {
            case QQ:
            case QZONE:
            case WEIXIN:
            case WEIXIN_CIRCLE:
                map.put("openid", id);
                map.put("screen_name", name);
                map.put("profile_image_url", avatar);
                break;
            case SINA:
                map.put("id", id);
                map.put("screen_name", name);
                map.put("profile_image_url", avatar);
                break;
            case FACEBOOK:
                map.put("id", id);
                map.put("name", name);
                map.put("profilePictureUri", avatar);
                break;
            case TWITTER:
                map.put("uid", id);
                map.put("username", name);
                break;
            default:
                map.put("uid", id);
                map.put("screen_name", name);
                map.put("profile_image_url", avatar);
        }
        return map;
    }
}
