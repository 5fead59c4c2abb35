// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("wechat"), WEIXIN_CIRCLE("wxcircle"), SINA("sina"), QQ("qq"), QZONE("qzone"),
    FACEBOOK("facebook"), TWITTER("twitter"), GOOGLEPLUS("googleplus"), LINKEDIN("linkedin"),
    LINE("line"), KAKAO("kakao"), LAIWANG("laiwang"), FLICKR("flickr"), FOURSQUARE("foursquare");

    private final String showWord;

    SHARE_MEDIA(String showWord) {
        this.showWord = showWord;
    }

    /** mShowWord is the name of the string resource that names the platform. */
    public SnsPlatform toSnsPlatform() {
        SnsPlatform p = new SnsPlatform();
        p.mPlatform = this;
        p.mShowWord = showWord;
        return p;
    }
}
