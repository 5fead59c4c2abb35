// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.media;

import com.laiwang.sdk.message.IILWMessage;
import com.umeng.socialize.ShareContent;

public class LWShareContent extends SimpleShareContent {
    private String mMessageFrom;

    public LWShareContent(ShareContent content) {
        super(content);
    }

    public String getmTargetUrl() {
        return mContent.mTargetUrl;
    }

    public void setmTargetUrl(String url) {
        mContent.mTargetUrl = url;
    }

    public String getmMessageFrom() {
        return mMessageFrom;
    }

    public void setmMessageFrom(String from) {
        mMessageFrom = from;
    }

    /** The Laiwang message for this content (to the feed when toCircle). */
    public IILWMessage getShareMessage(boolean toCircle) {
        UMImage image = getImage();
        IILWMessage message = new IILWMessage(toCircle, getTitle(), getText(), getmTargetUrl(),
                image == null ? null : image.toUrl(), mMessageFrom);
        return message;
    }
}
