/*
 * Shares content to Laiwang through its SDK. onCreate builds the ILWAPI from the app token,
 * secret, package name and app label. It also registers a callback that passes the client's answer
 * to the listener saved by the latest share. share checks that the client is installed, stores the
 * listener and calls shareTo. shareTo fills in missing fields with validateData, then builds the
 * message and sends it. Only one listener is kept, so a new share replaces the one that later
 * answers go to.
 */
package com.umeng.socialize.handler;

import android.content.Context;
import android.text.TextUtils;

import com.laiwang.sdk.message.IILWMessage;
import com.laiwang.sdk.openapi.ILWAPI;
import com.laiwang.sdk.openapi.LWAPIFactory;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.common.QueuedWork;
import com.umeng.socialize.media.LWShareContent;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.utils.SocializeUtils;

/**
 * des:来往
 */
public class UMLWHandler extends UMSSOHandler {
    private PlatformConfig.Laiwang config = null;
    private SHARE_MEDIA mTarget;

    private int mDefaultLWShareApi = 538181889;
    /**
     * Set by each share that reaches an installed client; the SDK callback reads it to report the
     * answer.
     */
    private UMShareListener listener;
    private boolean isToCircle = false;

    @Override
    public void onCreate(Context context, PlatformConfig.Platform p) {
        super.onCreate(context, p);
        this.config = (PlatformConfig.Laiwang) p;
        mTarget = config.getName();
        String packagename = context.getPackageName();
        String label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // Any configured platform other than LAIWANG sets isToCircle, which decides the message
        // type built and the default title.
        isToCircle = mTarget != SHARE_MEDIA.LAIWANG ? true : false;
        mLWAPI = LWAPIFactory.createLWAPI(context, config.appToken, config.appSecret, mDefaultLWShareApi, packagename, label);

        mLWAPI.registCallback(new ILWAPI.IILaiwangApiCallback() {
            @Override
            public int onResponceAnswer(int code) {
                // The client's answer goes to the listener of the share it answers: 0 when it
                // was shared, any other code when it failed.
                if (listener != null) {
                    if (code == 0) {
                        listener.onResult(mTarget);
                    } else {
                        listener.onError(mTarget, new Throwable("来往分享失败：" + code));
                    }
                }
                return super.onResponceAnswer(code);
            }
        });


    }

    @Override
    public boolean share(ShareContent content, final UMShareListener listener) {
        boolean result = false;
        if (!isClientInstalled()) {

            try {
                // When the client is missing, the app market is opened for it and an error is
                // posted to the main thread; nothing is sent.
                SocializeUtils.openApplicationMarket(mWeakAct.get(), "com.alibaba.android.babylon");
            } catch (Exception e) {
                e.printStackTrace();
            }

            QueuedWork.runInMain(new Runnable() {
                @Override
                public void run() {
                    listener.onError(SHARE_MEDIA.LAIWANG, new Throwable("没有安装来往客户端"));
                }
            });
        } else {
            this.listener = listener;
           // The returned value is whatever transactData reports for the send.
           result = shareTo(new LWShareContent(content));
        }
        return result;
    }

    /**
     * 是否安装了来往客户端判断
     */
    public boolean isClientInstalled() {
        return mLWAPI.isLWAppInstalled();

    }

    @Override
    public boolean isInstall() {
        return isClientInstalled();
    }


    /**
     * Created in onCreate; isClientInstalled and shareTo use it, so onCreate has to run first.
     */
    private ILWAPI mLWAPI = null;


    /**
     * Fills in missing fields before the message is built. If getShareMessage returns null,
     * nothing is sent and false is returned.
     */
    public boolean shareTo(LWShareContent shareContent) {
        validateData(shareContent);
        IILWMessage lwMessage = shareContent.getShareMessage(isToCircle);
        boolean result = false;
        if (lwMessage != null) {
            lwMessage.setMessageActiviy("laiwang.share.sdk.1111");
            result = mLWAPI.transactData(mWeakAct.get(), lwMessage, 0x20131023);
        }
        return result;
    }


    /**
     * Changes shareContent in place and logs a warning for each field it fills. An empty title
     * becomes a default that depends on isToCircle, an empty target URL becomes a fixed link, and
     * an empty source becomes the app label.
     */
    private void validateData(LWShareContent shareContent) {
        if (TextUtils.isEmpty(shareContent.getTitle())) {
            Log.w("", "titlel为空，此时将使用默认的title");
            shareContent.setTitle(this.isToCircle ? "分享到来往动态" : "分享到来往");
        }
        if (TextUtils.isEmpty(shareContent.getmTargetUrl())) {
            Log.w("", "targetUrl为空，此时将使用友盟默认的链接作为targetUrl");
            shareContent.setmTargetUrl("http://www.sharekit.example/social");
        }
        if (TextUtils.isEmpty(shareContent.getmMessageFrom())) {
            Log.w("", "messageFrom为空，此时将使用APP name作为来源显示");
            String label = getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()).toString();
            shareContent.setmMessageFrom(label);
        }
    }
}
