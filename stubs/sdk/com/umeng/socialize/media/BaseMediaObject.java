// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.media;

/** A shared medium with an address and an optional thumbnail. */
public class BaseMediaObject implements UMediaObject {
    protected String mUrl;
    protected UMImage mThumb;

    @Override
    public String toUrl() {
        return mUrl;
    }

    @Override
    public boolean isUrlMedia() {
        return mUrl != null && (mUrl.startsWith("http://") || mUrl.startsWith("https://"));
    }

    public UMImage getThumbImage() {
        return mThumb;
    }

    public void setThumb(UMImage thumb) {
        mThumb = thumb;
    }
}
