// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/** App keys per platform. A platform nobody configured gets an empty config of its type. */
public class PlatformConfig {
    private static final Map<SHARE_MEDIA, Platform> configs = new HashMap<SHARE_MEDIA, Platform>();

    public interface Platform {
        SHARE_MEDIA getName();
    }

    /** A platform with an app id and key (WeChat, Weibo, QQ, Twitter, ...). */
    public static class APPIDPlatform implements Platform {
        private final SHARE_MEDIA media;
        public String appId;
        public String appkey;

        public APPIDPlatform(SHARE_MEDIA media) {
            this.media = media;
        }

        @Override
        public SHARE_MEDIA getName() {
            return media;
        }
    }

    public static class Kakao extends APPIDPlatform {
        /** The Kakao app key. */
        public String id;

        public Kakao() {
            super(SHARE_MEDIA.KAKAO);
        }
    }

    public static class Laiwang extends APPIDPlatform {
        public String appToken;
        public String appSecret;

        public Laiwang(SHARE_MEDIA media) {
            super(media);
        }
    }

    public static void setWeixin(String id, String secret) {
        set(SHARE_MEDIA.WEIXIN, id, secret);
        set(SHARE_MEDIA.WEIXIN_CIRCLE, id, secret);
    }

    public static void setSinaWeibo(String key, String secret) {
        set(SHARE_MEDIA.SINA, key, secret);
    }

    public static void setQQZone(String id, String key) {
        set(SHARE_MEDIA.QQ, id, key);
        set(SHARE_MEDIA.QZONE, id, key);
    }

    public static void setTwitter(String key, String secret) {
        set(SHARE_MEDIA.TWITTER, key, secret);
    }

    private static void set(SHARE_MEDIA media, String id, String key) {
        APPIDPlatform p = (APPIDPlatform) getPlatform(media);
        p.appId = id;
        p.appkey = key;
    }

    public static synchronized Platform getPlatform(SHARE_MEDIA media) {
        Platform p = configs.get(media);
        if (p == null) {
            if (media == SHARE_MEDIA.KAKAO) {
                p = new Kakao();
            } else if (media == SHARE_MEDIA.LAIWANG) {
                p = new Laiwang(media);
            } else {
                p = new APPIDPlatform(media);
            }
            configs.put(media, p);
        }
        return p;
    }
}
