// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.media;

import com.umeng.socialize.ShareContent;

public class LinkedInShareContent extends SimpleShareContent {
    public LinkedInShareContent(ShareContent content) {
        super(content);
    }

    /** The description: the share text. */
    public String getDisciption() {
        return mContent.mText;
    }

    /** Music shares are not made by this app's share path. */
    public BaseMediaObject getMusic() {
        return null;
    }

    /** Video shares are not made by this app's share path. */
    public BaseMediaObject getVideo() {
        return null;
    }
}
