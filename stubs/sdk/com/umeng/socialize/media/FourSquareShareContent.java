// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.media;

import com.umeng.socialize.ShareContent;

public class FourSquareShareContent extends SimpleShareContent {
    public FourSquareShareContent(ShareContent content) {
        super(content);
    }
}
