/*
 * Sends text and an optional image to the Google+ client by starting one fixed activity class
 * directly, with no chooser and no package query. share checks installation through isInstall,
 * which logs and optionally toasts an install prompt. A missing client leads to a market-page
 * attempt and a "no client" error. Otherwise shareTo builds the SEND intent with getMsgIntent,
 * targets the fixed component and starts it from the weakly held activity, posting the listener
 * result to the main thread.
 */
package com.umeng.socialize.handler;

import android.content.Context;
import android.content.Intent;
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
import com.umeng.socialize.media.GooglePlusShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.DeviceConfig;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.utils.SocializeUtils;

public class UMGooglePlusHandler extends UMSSOHandler {

    private final static String PackageName = "com.google.android.apps.plus";
    /**
     * Fully qualified activity class in the client package that receives the send intent.
     */
    private final static String ShareTarget = "com.google.android.libraries.social.gateway.GatewayActivity";

    @Override
    public void onCreate(Context context, PlatformConfig.Platform platform) {
        super.onCreate(context, platform);
    }

    /**
     * Reports to callers that this handler supports authorization.
     */
    @Override
    public boolean isSupportAuth() {
        return true;
    }

    @Override
    public boolean share(ShareContent shareContent, UMShareListener shareListener) {
        // A missing client makes share return false after queuing the error.
        if (!isInstall(getConfig())) {
            try {
                SocializeUtils
                        .openApplicationMarket(mWeakAct.get(),
                                "com.admans.googleplus");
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
            GooglePlusShareContent shareMedia = new GooglePlusShareContent(shareContent);
            return shareTo(shareMedia, shareListener);
        }
    }

    /**
     * Installation is detected by PackageName alone; platform only provides the display word for
     * the prompt.
     */
    private boolean isInstall(PlatformConfig.Platform platform) {
        boolean bInstall = DeviceConfig.isAppInstalled(PackageName, getContext());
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
        return isInstall(getConfig());
    }

    /**
     * Unlike the other share paths, no content is validated here, so empty text and a null image
     * still produce an intent.
     */
    public boolean shareTo(GooglePlusShareContent shareMedia, UMShareListener shareListener) {
        Intent intent = getMsgIntent(shareMedia.getText(), shareMedia.getImage());
        // An explicit component means the intent goes straight to that activity; it fails with an
        // exception if the client lacks it, and that exception is routed to onError.
        intent.setClassName(PackageName, ShareTarget);
        try{
            if (mWeakAct.get() != null && !mWeakAct.get().isFinishing()) {
                mWeakAct.get().startActivity(intent);
            }
            QueuedWork.runInMain(new Runnable() {
                @Override
                public void run() {
                    shareListener.onResult(SHARE_MEDIA.GOOGLEPLUS);
                }
            });
        } catch (final Exception e) {
            QueuedWork.runInMain(new Runnable() {
                @Override
                public void run() {
                    shareListener.onError(SHARE_MEDIA.GOOGLEPLUS, e);
                }
            });
        }
        return true;
    }

    /**
     * Static helper with no handler state. Non-empty text goes into both EXTRA_TEXT and
     * EXTRA_SUBJECT, and a non-null image becomes a file Uri in EXTRA_STREAM. With neither, the
     * intent carries only its action and type.
     */
    private static Intent getMsgIntent(String shareContent, UMImage image) {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*;text/plain");

        if (!TextUtils.isEmpty(shareContent)) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareContent);
        }

        if (image != null) {
            Uri uri = Uri.fromFile(image.asFileImage());
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        return sendIntent;
    }
}
