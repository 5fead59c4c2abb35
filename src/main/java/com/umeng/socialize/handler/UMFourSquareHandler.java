/*
 * Shares an image to the Foursquare client app through an Android SEND intent. share checks
 * installation with isInstall, which logs and optionally toasts an install prompt. When the client
 * is missing, it opens the market page for the client only if Config.isJumptoAppStore is set, then
 * posts a "no client" error. Otherwise the content is wrapped in FourSquareShareContent and sent
 * through shareTo. shareTo validates the content, finds the client among the activities that
 * accept images, pins the intent to it and launches a chooser from the weakly held activity, with
 * all callbacks posted to the main thread.
 */
package com.umeng.socialize.handler;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.common.QueuedWork;
import com.umeng.socialize.common.ResContainer;
import com.umeng.socialize.media.FourSquareShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.DeviceConfig;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.utils.SocializeUtils;

import java.util.List;

/**
 * FourSquare分享的Handler
 *
 */
public class UMFourSquareHandler extends UMSSOHandler {
    /**
     * Appears only in the warning for a null package query result.
     */
    private static final String TAG = UMFourSquareHandler.class.getSimpleName();
    /**
     * The Foursquare client package name.
     */
    private static final String PACKAGE_NAME = "com.joelapenna.foursquared";

    /**
     * No handler-specific setup; getContext and getConfig rely on what the superclass keeps.
     */
    @Override
    public void onCreate(Context context, PlatformConfig.Platform platform) {
        super.onCreate(context, platform);
    }




    /**
     * Returns false when the client is missing, or when shareTo finds invalid content or no
     * matching activity.
     */
    @Override
    public boolean share(ShareContent shareContent, UMShareListener shareListener) {
        if (!isInstall(getConfig())) {
            if (Config.isJumptoAppStore) {
                // Errors from the market launch are swallowed after printing, so the error
                // callback is still queued.
                try {
                    SocializeUtils
                            .openApplicationMarket(mWeakAct.get(),
                                    PACKAGE_NAME);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            QueuedWork.runInMain(new Runnable() {
                @Override
                public void run() {
                    shareListener.onError(getConfig().getName(), new Throwable("no client"));
                }
            });
            return false;
        } else {
            FourSquareShareContent shareMedia = new FourSquareShareContent(shareContent);
            return shareTo(shareMedia, shareListener);
        }
    }

    /**
     * Detection relies only on PACKAGE_NAME; the platform argument only supplies the display-name
     * resource for the install prompt, and that prompt is toasted only when Config.IsToastTip is
     * set.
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
        // Passes the current config so that external checks produce the same prompt.
        return isInstall(getConfig());
    }

    /**
     * Sends the image to the Foursquare client through a SEND intent.
     *
     * @param shareMedia
     * @param shareListener
     */
    public boolean shareTo(FourSquareShareContent shareMedia, UMShareListener shareListener) {
        boolean retValue = false;
        // Invalid content means no intent is built, no callback fires and false is returned.
        if (checkData(shareMedia)) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            // Declaring an image type restricts the query to activities that take images.
            intent.setType("image/*");
            UMImage thumb = shareMedia.getImage();

            // look for the Foursquare client among the activities that accept images
            List<ResolveInfo> rList = getContext().getPackageManager().queryIntentActivities(intent, 0);
            boolean flag = false;
            if (rList != null) {
                for (ResolveInfo info : rList) {
                    // The first activity whose package or class name contains the lowercase
                    // package name is selected. Only the candidate is lowercased, which is enough
                    // since the constant has no capitals.
                    if (info.activityInfo.packageName.toLowerCase().contains(PACKAGE_NAME)
                            || info.activityInfo.name.toLowerCase().contains(PACKAGE_NAME)) {
                        if (thumb != null) {
                            // A non-null image is turned into a file and attached as a file Uri
                            // stream.
                            Uri uri = Uri.fromFile(thumb.asFileImage());
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                        // Fixing the package keeps other image receivers out of the chooser.
                        intent.setPackage(info.activityInfo.packageName);
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    retValue = true;
                }

            } else {
                // retValue remains false here, so the method ends without launching or calling the
                // listener.
                Log.w(TAG, "don't scan package name...");
            }

            if (retValue) {
                Intent shareIntent = Intent.createChooser(intent, "choose foursquare app");
                // Only NEW_TASK is set here, so the chooser opens in a new task without a task
                // reset.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try{
                    // The weakly held activity must still be alive to start the chooser.
                    // Exceptions from startActivity, or no live activity, reach onError on the
                    // main thread.
                    if (mWeakAct.get() != null && !mWeakAct.get().isFinishing()) {
                        mWeakAct.get().startActivity(shareIntent);
                    } else {
                        throw new IllegalStateException("no activity to share from");
                    }
                    QueuedWork.runInMain(new Runnable() {
                        @Override
                        public void run() {
                            // Fires right after startActivity returns, before the user acts in the
                            // client.
                            shareListener.onResult(SHARE_MEDIA.FOURSQUARE);
                        }
                    });
                } catch (final Exception e) {
                    QueuedWork.runInMain(new Runnable() {
                        @Override
                        public void run() {
                            shareListener.onError(SHARE_MEDIA.FOURSQUARE, e);
                        }
                    });
                }
            }

        }

        return retValue;
    }

    /**
     * Accepts content only when an image is set and the text is empty; for example, an image with
     * the text "hi" is rejected. On rejection, the "foursquare_content" resource string is toasted
     * briefly if toasts are enabled.
     */
    private boolean checkData(FourSquareShareContent shareMedia) {
        boolean retValue = false;
        if (shareMedia.getImage() != null && TextUtils.isEmpty(shareMedia.getText())) {
            retValue = true;
        } else {
            String showText = ResContainer.getString(getContext(), "foursquare_content");
            if (Config.IsToastTip) {
                Toast.makeText(getContext(), showText, Toast.LENGTH_SHORT).show();
            }
        }

        return retValue;
    }

}
