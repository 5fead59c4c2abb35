/*
 * Connects the app to LINE for login, logout, profile lookup and sharing. onCreate must run first:
 * it sets up the LINE SDK context and keeps its API client and auth manager, which authorize,
 * deleteAuth and getPlatformInfo then use. Login and profile calls are asynchronous, and each
 * turns the SDK's future status into onComplete, onCancel or onError on the caller's listener.
 * Sharing does not use the SDK. It builds an ACTION_SEND intent, finds a resolved activity
 * belonging to the LINE app, pins the intent to that package and starts it from the held activity.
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
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.common.ResContainer;
import com.umeng.socialize.media.LineShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.DeviceConfig;
import com.umeng.socialize.utils.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.api.ApiClient;
import jp.line.android.sdk.api.ApiRequestFuture;
import jp.line.android.sdk.api.ApiRequestFutureListener;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.login.LineLoginFuture;
import jp.line.android.sdk.login.LineLoginFutureListener;
import jp.line.android.sdk.model.Profile;


public class UMLineHandler extends UMSSOHandler {

    /**
     * Set in onCreate only when the SDK hands back a context; the API client and auth manager
     * below come from it.
     */
    private LineSdkContext mLineSdkContext;

    /**
     * Used twice: to check whether the app is installed, and as a lowercase substring matched
     * against resolved activities' package and class names.
     */
    private static final String PACKAGE_NAME = "jp.naver.line.android";
    private static final String TAG = UMLineHandler.class.getSimpleName();
    private LineAuthManager mLineAuthManager;
    private ApiClient mApiClient;




    @Override
    public void onCreate(Context context, PlatformConfig.Platform platform) {
        super.onCreate(context, platform);
        // The SDK is initialized before its context is read, so the context can exist. If it is
        // still null, mApiClient and mLineAuthManager stay unset, and the methods below that use
        // them depend on this having succeeded.
        LineSdkContextManager.initialize(context);
        this.mLineSdkContext = LineSdkContextManager.getSdkContext();
        if(mLineSdkContext != null) {
            Log.d("line", "line init success");
            this.mApiClient = this.mLineSdkContext.getApiClient();
            this.mLineAuthManager = this.mLineSdkContext.getAuthManager();
        }
    }
    @Override
    public void authorize(final UMAuthListener listener) {
        super.authorize(listener);
        Log.d("line", "line auth");
        // Without a live activity the method returns without calling the listener at all.
        if(this.mWeakAct.get() == null || this.mWeakAct.get().isFinishing()) {
            return;
        }

        // login runs asynchronously; the listener below fires once the LINE login flow ends.
        mLineAuthManager.login(this.mWeakAct.get()).addFutureListener(new LineLoginFutureListener() {
            @Override
            public void loginComplete(LineLoginFuture future) {
                Log.d("line", "call back login");
                // SUCCESS gives a map of the two tokens with action 0, and CANCELED gives
                // onCancel. Every other progress value reaches onError with the future's cause.
                switch (future.getProgress()) {
                    case SUCCESS:
                        Map results = new HashMap();
                        String accessToken = future.getAccessToken().accessToken;
                        String refreshToken = future.getAccessToken().refreshToken;
                        results.put("access_token", accessToken);
                        results.put("refresh_token", refreshToken);
                        listener.onComplete(SHARE_MEDIA.LINE, 0, results);
                        break;
                    case CANCELED:
                        listener.onCancel(SHARE_MEDIA.LINE, 0);
                        break;
                    default:
                        listener.onError(SHARE_MEDIA.LINE, 0, future.getCause());
                }
            }
        });
    }

    @Override
    public void deleteAuth(final UMAuthListener listener) {
        super.deleteAuth(listener);
        mLineAuthManager.logout();
        // logout is called and completion is reported straight away with action 1 and no data.
        listener.onComplete(SHARE_MEDIA.LINE, 1, null);
    }

    @Override
    public void getPlatformInfo(final UMAuthListener listener) {
        super.getPlatformInfo(listener);
        // The profile request is asynchronous. On success the four profile fields are copied under
        // their field names and reported with action 2.
        mApiClient.getMyProfile(new ApiRequestFutureListener<Profile>() {
            @Override
            public void requestComplete(ApiRequestFuture<Profile> future) {
                switch (future.getStatus()) {
                    case SUCCESS:
                        Profile profile = future.getResponseObject();

                        Map<String, String> results = new HashMap();
                        results.put("mid", profile.mid);
                        results.put("displayName", profile.displayName);
                        results.put("pictureUrl", profile.pictureUrl);
                        results.put("statusMessage", profile.statusMessage);

                        listener.onComplete(SHARE_MEDIA.LINE, 2, results);
                        break;
                    // A FAILED status and the other non-success statuses reach onError.
                    case FAILED:
                    default:
                        listener.onError(SHARE_MEDIA.LINE, 2, future.getCause());
                }
            }
        });
    }

    @Override
    public boolean isSupportAuth() {
        return true;
    }

    @Override
    public boolean share(ShareContent content, UMShareListener listener) {
        boolean result = false;
        // When the LINE app is missing, the listener gets a "no client" error and false is
        // returned without trying to share.
        if(!this.isInstall(this.getConfig())) {
            listener.onError(this.getConfig().getName(), new Throwable("no client"));
        } else {

            LineShareContent shareContent = new LineShareContent(content);
            result = this.shareTo(shareContent, listener);
        }
        return result;
    }

    /**
     * When the LINE package is not installed, builds an install prompt from two literal fragments
     * around the platform's display word taken from resources. It logs the prompt, shows it as a
     * toast only if Config.IsToastTip is set, and returns false.
     */
    private boolean isInstall(PlatformConfig.Platform platform) {
        boolean installed = true;
        if(!DeviceConfig.isAppInstalled(PACKAGE_NAME, this.getContext())) {
            StringBuilder msb = new StringBuilder();
            msb.append("请安装");
            msb.append(ResContainer.getString(this.getContext(), platform.getName().toSnsPlatform().mShowWord));
            msb.append("客户端");
            Log.v(msb.toString());
            if(Config.IsToastTip) {
                Toast.makeText(this.getContext(), msb, Toast.LENGTH_LONG).show();
            }

            installed = false;
        }

        return installed;
    }

    @Override
    public boolean isInstall() {
        return this.isInstall(this.getConfig());
    }

    /**
     * Returns true only when a LINE activity was found and the launch was tried; startActivity
     * errors go to onError, not to the return value. It returns false when content fails
     * checkData, when the query gives null, or when no activity matches.
     */
    public boolean shareTo(LineShareContent shareContent, UMShareListener listener) {
        boolean result = false;
        boolean found = false;
        if(this.checkData(shareContent)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            UMImage image = shareContent.getImage();
            if(image != null) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image.asFileImage()));
                intent.putExtra(Intent.EXTRA_TEXT, shareContent.getText());
            } else {
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_TEXT, shareContent.getText());
            }

            // Lists every activity that can take this intent. The first whose package or class
            // name, lowercased, contains the LINE package name is picked, and the loop stops
            // there.
            List<ResolveInfo> resInfo = this.getContext().getPackageManager().queryIntentActivities(intent, 0);
            if(resInfo != null) {
                for(ResolveInfo info : resInfo) {
                    if(info.activityInfo.packageName.toLowerCase().contains(PACKAGE_NAME) || info.activityInfo.name.toLowerCase().contains(PACKAGE_NAME)) {
                        intent.putExtra(Intent.EXTRA_SUBJECT, shareContent.getTitle());
                        if(image != null) {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image.asFileImage()));
                        } else {
                            intent.putExtra(Intent.EXTRA_TEXT, shareContent.getText());
                        }

                        // Pinning the package sends the intent straight to LINE instead of to a
                        // chooser.
                        intent.setPackage(info.activityInfo.packageName);
                        found = true;
                        break;
                    }
                }

                if(found) {
                    // NEW_TASK is set together with RESET_TASK_IF_NEEDED on the share intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                    try {
                        // With no live activity nothing is started and onError is told so; the
                        // method still returns true.
                        if(this.mWeakAct.get() != null && !this.mWeakAct.get().isFinishing()) {
                            this.mWeakAct.get().startActivity(intent);
                        } else {
                            throw new IllegalStateException("no activity to share from");
                        }

                        listener.onResult(SHARE_MEDIA.LINE);
                    } catch (Exception e) {
                        listener.onError(SHARE_MEDIA.LINE, e);
                    }

                    result = true;
                }

                return result;
            } else {
                Log.w(TAG, "don\'t scan package name...");
                return result;
            }
        } else {
            return result;
        }
    }

    /**
     * Content is rejected only when the text is null or empty and there is no image. For example,
     * text "" with no image gives false, while text "hi" with no image gives true.
     */
    private boolean checkData(LineShareContent shareContent) {
        boolean valid = true;
        if(TextUtils.isEmpty(shareContent.getText()) && shareContent.getImage() == null) {
            valid = false;
        }

        return valid;
    }


}
