// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.media;

import com.umeng.socialize.ShareContent;

public class FlickrShareContent extends SimpleShareContent {
    public FlickrShareContent(ShareContent content) {
        super(content);
    }
}
