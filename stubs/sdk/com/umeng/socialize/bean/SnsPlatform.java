// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.bean;

public class SnsPlatform {
    public SHARE_MEDIA mPlatform;
    /** Resource name of the platform's display word (see ResContainer.getString). */
    public String mShowWord;
}
