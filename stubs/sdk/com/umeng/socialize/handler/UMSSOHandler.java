// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareListener;

import java.lang.ref.WeakReference;

/**
 * Base of the platform handlers. UMShareAPI creates one per platform and calls onCreate with the
 * calling activity before each share/auth call. The base methods do nothing and call no listener:
 * subclasses that call super.authorize(...) etc. report results themselves.
 */
public abstract class UMSSOHandler {
    protected WeakReference<Activity> mWeakAct = new WeakReference<Activity>(null);
    private Context mContext;
    private PlatformConfig.Platform mConfig;

    public void onCreate(Context context, PlatformConfig.Platform platform) {
        mContext = context.getApplicationContext();
        mConfig = platform;
        if (context instanceof Activity) {
            mWeakAct = new WeakReference<Activity>((Activity) context);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public PlatformConfig.Platform getConfig() {
        return mConfig;
    }

    public abstract boolean share(ShareContent content, UMShareListener listener);

    public void authorize(UMAuthListener listener) {
    }

    public void deleteAuth(UMAuthListener listener) {
    }

    public void getPlatformInfo(UMAuthListener listener) {
    }

    public boolean isInstall() {
        return true;
    }

    public boolean isAuthorize() {
        return false;
    }

    public boolean isSupportAuth() {
        return false;
    }

    public String getSDKVersion() {
        return "";
    }

    public int getRequestCode() {
        return 0;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
