// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.media;

import com.umeng.socialize.ShareContent;

/** Read access to a ShareContent for the platform handlers. */
public class SimpleShareContent {
    protected final ShareContent mContent;

    public SimpleShareContent(ShareContent content) {
        mContent = content;
    }

    public String getText() {
        return mContent.mText;
    }

    public String getTitle() {
        return mContent.mTitle;
    }

    public void setTitle(String title) {
        mContent.mTitle = title;
    }

    public String getTargeturl() {
        return mContent.mTargetUrl;
    }

    public UMImage getImage() {
        return mContent.mMedia instanceof UMImage ? (UMImage) mContent.mMedia : null;
    }
}
