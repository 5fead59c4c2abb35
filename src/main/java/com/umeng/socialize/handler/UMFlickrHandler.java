/*
 * Shares an image to the Flickr client app through an Android SEND intent. share first calls
 * isInstall, which checks the client package and logs, and optionally toasts, an install prompt
 * when it is missing. In that case share tries to open an app market page and reports a "no
 * client" error. Otherwise the content is wrapped in FlickrShareContent and passed to shareTo,
 * which requires an image, finds an image-receiving activity of the client, pins the intent to
 * that package and starts a chooser from the weakly held activity. Every listener callback is
 * posted to the main thread through QueuedWork.
 */
package com.umeng.socialize.handler;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.common.QueuedWork;
import com.umeng.socialize.common.ResContainer;
import com.umeng.socialize.media.FlickrShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.DeviceConfig;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.utils.SocializeUtils;

import java.util.List;

/**
 * Flickr分享的Handler
 *
 */
public class UMFlickrHandler extends UMSSOHandler {
    /**
     * Used only for the warning logged when the package query returns null.
     */
    private static final String TAG = UMFlickrHandler.class.getSimpleName();
    /**
     * The Flickr client package name.
     */
    private static final String PACKAGE_NAME = "com.yahoo.mobile.client.android.flickr";

    /**
     * Adds nothing to the superclass setup, which supplies the context and platform config used
     * through getContext and getConfig.
     */
    @Override
    public void onCreate(Context context, PlatformConfig.Platform platform) {
        super.onCreate(context, platform);
    }

    @Override
    public boolean share(ShareContent shareContent, UMShareListener shareListener) {
        // A missing client makes share return false once the error callback is queued, so callers
        // see false both here and when shareTo cannot launch.
        if (!isInstall(getConfig())) {
            // A failure to open the market is only printed, so the error callback below still
            // runs.
            try {
                SocializeUtils
                        .openApplicationMarket(mWeakAct.get(),
                                "com.roamingsoft.flickrdailyshow");
            } catch (Exception e) {
                e.printStackTrace();
            }
            QueuedWork.runInMain(new Runnable() {
                @Override
                public void run() {
                    shareListener.onError(getConfig().getName(), new Throwable("no client"));
                }
            });
            return false;
        } else {
            FlickrShareContent shareMedia = new FlickrShareContent(shareContent);
            return shareTo(shareMedia, shareListener);
        }
    }

    /**
     * The check uses only the fixed package name; platform serves only to look up the display word
     * for the prompt, which is logged at verbose level and shown as a long toast only when
     * Config.IsToastTip is set.
     */
    private boolean isInstall(PlatformConfig.Platform platform) {
        boolean bInstall = DeviceConfig.isAppInstalled(PACKAGE_NAME, getContext());
        if (!bInstall) {
            StringBuilder msb = new StringBuilder();
            msb.append("请安装")
                    .append(ResContainer.getString(getContext(), platform.getName().toSnsPlatform().mShowWord))
                    .append("客户端");
            Log.v(msb.toString());
            if (Config.IsToastTip) {
                Toast.makeText(getContext(), msb, Toast.LENGTH_LONG).show();
            }
        }
        return bInstall;
    }

    @Override
    public boolean isInstall() {
       // The public check reuses the current config, so it can also show the install toast.
       return isInstall(getConfig());
    }

    /**
     * Sends the image to the Flickr client through a SEND intent.
     *
     * @param shareMedia
     * @param shareListener
     */
    private boolean shareTo(FlickrShareContent shareMedia, UMShareListener shareListener) {
        boolean retValue = false;
        // Content without an image fails here; then nothing is launched, no listener callback
        // fires and the method returns false.
        if (checkData(shareMedia)) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            // The image MIME type makes the query below list only activities that accept images.
            intent.setType("image/*");
            UMImage thumb = shareMedia.getImage();

            // look for the Flickr client among the activities that accept images
            List<ResolveInfo> rList = getContext().getPackageManager().queryIntentActivities(intent, 0);
            boolean flag = false;
            if (rList != null) {
                for (ResolveInfo info : rList) {
                    // Case-insensitive substring match on either the package or the activity class
                    // name, and the first match wins. Lowering only the candidate works because
                    // PACKAGE_NAME is already lowercase.
                    if (info.activityInfo.packageName.toLowerCase().contains(PACKAGE_NAME)
                            || info.activityInfo.name.toLowerCase().contains(PACKAGE_NAME)) {
                        if (thumb != null) {
                            // The image is written out as a file and passed as a file Uri in
                            // EXTRA_STREAM.
                            Uri uri = Uri.fromFile(thumb.asFileImage());
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                        // Pinning the package limits the chooser to the client's own activities.
                        intent.setPackage(info.activityInfo.packageName);
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    retValue = true;
                }
            } else {
                // With a null list, retValue stays false, so no chooser starts and no callback
                // fires.
                Log.w(TAG, "don't scan package name...");
            }

            if (retValue) {
                Intent shareIntent = Intent.createChooser(intent, "choose flickr app");
                // NEW_TASK lets the client open in its own task, and RESET_TASK_IF_NEEDED brings
                // an existing client task to a clean state.
                int intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
                shareIntent.setFlags(intentFlags);

                try {
                    // The activity is held weakly and is used only while live. Any exception from
                    // startActivity, or no live activity, is passed to onError on the main thread.
                    if (mWeakAct.get() != null && !mWeakAct.get().isFinishing()) {
                        mWeakAct.get().startActivity(shareIntent);
                    } else {
                        throw new IllegalStateException("no activity to share from");
                    }
                    QueuedWork.runInMain(new Runnable() {
                        @Override
                        public void run() {
                            // Success is reported as soon as startActivity returns, that is, once
                            // the chooser is launched, not when the upload completes.
                            shareListener.onResult(SHARE_MEDIA.FLICKR);
                        }
                    });
                } catch (final Exception e) {
                    QueuedWork.runInMain(new Runnable() {
                        @Override
                        public void run() {
                            shareListener.onError(SHARE_MEDIA.FLICKR, e);
                        }
                    });
                }

            }

        }

        return retValue;
    }

    /**
     * Only the image is required. Without one, the "flickr_content" resource text is shown as a
     * short toast when toasts are enabled, and false is returned.
     */
    private boolean checkData(FlickrShareContent shareMedia) {
        boolean retValue = false;
        if (shareMedia.getImage() != null) {
            retValue = true;
        } else {
            String showText = ResContainer.getString(getContext(), "flickr_content");
            if (Config.IsToastTip) {
                Toast.makeText(getContext(), showText, Toast.LENGTH_SHORT).show();
            }
        }

        return retValue;
    }

}
