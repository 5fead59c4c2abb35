/*
 * Application object that holds process-wide static state: screen metrics, the login session with
 * its user, id and access token, SMS ids and a list of open activities. The instance initializer
 * sets share-platform keys when the object is built, before onCreate, which then sets up
 * analytics, push, screen metrics, HTTP and the share SDK. checkLogin lazily loads the stored user
 * into the session fields, and clear resets them. BaseActivity calls addStack and removeStack from
 * its lifecycle, keeping mCurrentActivity on the newest entry.
 */
package com.bradaria.motupai.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.bradaria.motupai.manager.UserManager;
import com.bradaria.motupai.mode.TaskParam;
import com.bradaria.motupai.mode.User;
import com.bradaria.motupai.mode.response.STSToken;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Main Application.
 */
public class BaseApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null before then.
     */
    private static BaseApplication instance;

    /**
     * Supported screen information.
     */
    public static Context mContext;
    public static Activity mCurrentActivity;
    public static float mDensity;
    public static int mDensityDPI;
    public static int mScreenWidth;
    public static int mScreenHeight;
    public static int mStatusBarHeight;
    public static int mTitleBarHeight;
    public static int mMessageCount;

    public static Bitmap mCameraBM;
    public static Bitmap mHeaderBM;

    /**
     * Access token of the logged-in user; it holds the default value until checkLogin finds a
     * user, and clear restores that value.
     */
    public static STSToken mSTSToken;

    /**
     * Application Token, for each http request
     */
    public static String mAccessToken = "YOUR_DEFAULT_ACCESS_TOKEN";

    /**
     * Current logined user id
     */
    public static String mUserId;
    public static TaskParam mTaskParam;

    public static String mRegistSmsId;
    public static String mBindMobileSmsId;

    public static String mResetPasswordSmsId;


    /**
     * Current Logined User
     */
    public static User mCurrentUser;

    public static String mPushClientId;

    /**
     * Activities in creation order, kept by addStack and removeStack; the last entry is the top.
     */
    private static List<Activity> activityStack = new ArrayList<Activity>();

    public static BaseApplication getInstance() {
        return instance;
    }

    public static boolean checkLogin() {
        // Loads the stored user only when none is cached, and copies its id and token into the
        // static fields; a null result leaves the session empty and returns false.
        if (mCurrentUser == null) {
            mCurrentUser = UserManager.getInstance().getLoginUser();
            if (mCurrentUser != null) {
                mUserId = mCurrentUser.user_id;
                mAccessToken = mCurrentUser.access_token;
            }
        }
        return mCurrentUser != null;
    }

    public static void clear() {
        // Only memory is reset; the stored account is cleared separately through
        // SharedPreferencesUtil in BaseActivity.clearCache.
        mMessageCount = 0;
        mUserId = null;
        mAccessToken = "YOUR_DEFAULT_ACCESS_TOKEN";
        mCurrentUser = null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // 清单中的广播接收器可能先于 onCreate 创建，其字段即读取资源
        mContext = base;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // mContext must be set before initScreenInfo, because initStatusBar reads resources
        // through it.
        mContext = getApplicationContext();

        LogUtil.d("BaseApplication onCreate");

        TCAgent.init(this, "YOUR_TALKING_DATA_APP_ID", CommonUtil.getChannelValue());
        TCAgent.setReportUncaughtExceptions(true);

        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);


        initScreenInfo();

        HttpManager.getInstance().initHttpInfo();


        Config.DEBUG = true;
        // The share SDK is obtained after the instance initializer has already set the platform
        // keys.
        UMShareAPI.get(this);

    }

    public static void setAppActivity(Activity pActivity) {
        mCurrentActivity = pActivity;
    }

    {
        // An instance initializer runs while the Application object is constructed, before
        // attachBaseContext and onCreate.
        PlatformConfig.setWeixin("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");

        PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET");

        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

        PlatformConfig.setTwitter("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        Config.REDIRECT_URL = "http://sns.whalecloud.com/sina2/callback";
    }

    /**
     * Set screen information.
     */
    private void initScreenInfo() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        mDensity = dm.density;
        mDensityDPI = dm.densityDpi;
        LogUtil.d("--w==" + mScreenWidth + ",h==" + mScreenHeight + ",d==" + mDensity + ",dpi==" + mDensityDPI);
        // Needs mContext, so it may only run after onCreate has set it.
        initStatusBar();
    }

    /**
     * Set Status_bar size
     */
    public void initStatusBar() {
        try {
            // The status bar height resource id is read by reflection from the platform's internal
            // dimen class, then turned into pixels. On any exception only a stack trace is printed
            // and the height stays 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            mStatusBarHeight = mContext.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void showToast(String text) {
        Toast.makeText(mContext, text, 5000).show();
    }

    public static void showToast(String text, int duration) {
        Toast.makeText(mContext, text, duration).show();
    }


    public static void showToast(int stringId) {
        // An empty content string still leaves a trailing space after the resource text.
        showToast(stringId, "");
    }

    public static void showToast(int stringId, String content) {
        Toast.makeText(mContext, mContext.getResources().getString(stringId) + " " + content, 5000).show();
    }

    public static String getResString(int stringId) {
        return mContext.getResources().getString(stringId);
    }

    public static int getResDimen(int dimenId) {
        // The float dimension is truncated, e.g. 10.5 px becomes 10.
        return (int) mContext.getResources().getDimension(dimenId);
    }

    public static int getResColor(int corlorId) {
        return mContext.getResources().getColor(corlorId);
    }

    public static void clearStack() {

        // The size is read once; every activity gets finish and the list is emptied at once, so
        // the later removeStack calls from onDestroy find nothing left to remove.
        int len = activityStack.size();

        for (int i = 0; i < len; i++) {
            activityStack.get(i).finish();
        }
        activityStack.clear();
    }

    public static void addStack(Activity act) {
        activityStack.add(act);
        mCurrentActivity = getTopActivity();
    }

    public static void removeStack(Activity act) {
        activityStack.remove(act);
        mCurrentActivity = getTopActivity();
    }

    public static void finishActivityInStack(int position) {
        // Positions outside the list are ignored; a valid one is finished and removed immediately.
        if (position < 0 || position >= activityStack.size()) {
            return;
        }
        activityStack.get(position).finish();
        activityStack.remove(position);
    }

    public static int getActivitySize() {
        return activityStack.size();
    }

    public static Activity getActivityInStack(int position) {
        if (position < 0 || position >= activityStack.size()) {
            return null;
        }
        return activityStack.get(position);
    }

    public static Activity getTopActivity() {
        // With an empty list the index is -1, so this returns null.
        return getActivityInStack(activityStack.size() - 1);
    }

    /**
     * Instance-held bitmap, separate from the static mCameraBM.
     */
    Bitmap mCameraBitmap;

    public Bitmap getCameraBitmap() {
        return mCameraBitmap;
    }

    public void setCameraBitmap(Bitmap mCameraBitmap) {
        // A previous bitmap is recycled only when a non-null one is passed; passing null just
        // replaces the reference.
        if (mCameraBitmap != null) {
            recycleCameraBitmap();
        }
        this.mCameraBitmap = mCameraBitmap;
    }

    public void recycleCameraBitmap() {
        if (mCameraBitmap != null) {
            // Guarding with isRecycled keeps recycle from being called twice on the same bitmap.
            if (!mCameraBitmap.isRecycled()) {
                mCameraBitmap.recycle();
            }
            mCameraBitmap = null;
        }
    }

}
