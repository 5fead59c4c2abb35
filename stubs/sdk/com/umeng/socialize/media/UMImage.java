// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

/**
 * An image given by web address or local file ("file://" prefix allowed). A web image is not
 * fetched (no network): asFileImage() then names the cache file a fetched copy would go to.
 */
public class UMImage extends BaseMediaObject {
    private final Context mContext;
    private File mFile;

    public UMImage(Context context, String urlOrPath) {
        mContext = context;
        if (urlOrPath != null && urlOrPath.startsWith("file://")) {
            urlOrPath = urlOrPath.substring("file://".length());
        }
        mUrl = urlOrPath;
        if (urlOrPath != null && !isUrlMedia()) {
            mFile = new File(urlOrPath);
        }
    }

    public UMImage(Context context, File file) {
        mContext = context;
        mFile = file;
        mUrl = file == null ? null : file.getAbsolutePath();
    }

    public File asFileImage() {
        if (mFile == null && mUrl != null && mContext != null) {
            return new File(mContext.getCacheDir(), "umeng_image_" + Integer.toHexString(mUrl.hashCode()));
        }
        return mFile;
    }

    public String asUrlImage() {
        return isUrlMedia() ? mUrl : null;
    }
}
