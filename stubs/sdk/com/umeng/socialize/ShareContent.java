// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize;

import com.umeng.socialize.media.UMediaObject;

/** What ShareAction collects and hands to the platform's handler. */
public class ShareContent {
    public String mText;
    public String mTitle;
    public String mTargetUrl;
    public UMediaObject mMedia;
}
