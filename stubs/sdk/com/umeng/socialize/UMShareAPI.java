// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
// No service is called. Each platform's handler is created as the SDK loads them, by class name
// (the project's own handlers in com.umeng.socialize.handler); platforms without one get
// UMStandInHandler. Sign-in answers come from the "umeng.identity" system property, see
// com.umeng.socialize.utils.StandInIdentity. UMStandInHandler posts its listener calls to the main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.handler.UMSSOHandler;
import com.umeng.socialize.handler.UMStandInHandler;
import com.umeng.socialize.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static UMShareAPI sInstance;

    private static final Map<SHARE_MEDIA, String> HANDLERS = new HashMap<SHARE_MEDIA, String>();

    static {
        HANDLERS.put(SHARE_MEDIA.KAKAO, "com.umeng.socialize.handler.UMKakaoHandler");
        HANDLERS.put(SHARE_MEDIA.LINE, "com.umeng.socialize.handler.UMLineHandler");
        HANDLERS.put(SHARE_MEDIA.LAIWANG, "com.umeng.socialize.handler.UMLWHandler");
        HANDLERS.put(SHARE_MEDIA.LINKEDIN, "com.umeng.socialize.handler.UMLinkedInHandler");
        HANDLERS.put(SHARE_MEDIA.GOOGLEPLUS, "com.umeng.socialize.handler.UMGooglePlusHandler");
        HANDLERS.put(SHARE_MEDIA.FLICKR, "com.umeng.socialize.handler.UMFlickrHandler");
        HANDLERS.put(SHARE_MEDIA.FOURSQUARE, "com.umeng.socialize.handler.UMFourSquareHandler");
    }

    private final Context mContext;
    private final Map<SHARE_MEDIA, UMSSOHandler> mHandlers = new HashMap<SHARE_MEDIA, UMSSOHandler>();
    private UMSSOHandler mCurrent;

    private UMShareAPI(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI(context);
        }
        return sInstance;
    }

    /** The handler of a platform, set up for this activity; it becomes the current handler. */
    private synchronized UMSSOHandler getHandler(Activity activity, SHARE_MEDIA platform) {
        UMSSOHandler handler = mHandlers.get(platform);
        if (handler == null) {
            handler = newHandler(platform);
            mHandlers.put(platform, handler);
        }
        handler.onCreate(activity != null ? activity : mContext, PlatformConfig.getPlatform(platform));
        mCurrent = handler;
        return handler;
    }

    private static UMSSOHandler newHandler(SHARE_MEDIA platform) {
        String className = HANDLERS.get(platform);
        if (className != null) {
            try {
                return (UMSSOHandler) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                Log.w("UMShareAPI", "cannot load " + className + ": " + e);
            }
        }
        return new UMStandInHandler();
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        getHandler(activity, platform).getPlatformInfo(listener);
    }

    /** Hands the share to the platform's handler, which reports to the listener. */
    public boolean doShare(Activity activity, ShareContent content, SHARE_MEDIA platform, UMShareListener listener) {
        return getHandler(activity, platform).share(content, listener);
    }

    /** Forwards to the handler used last. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UMSSOHandler handler = mCurrent;
        if (handler != null) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }
}
