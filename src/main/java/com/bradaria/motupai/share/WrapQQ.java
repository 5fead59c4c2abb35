/*
 * Holds one Tencent SDK client for QQ login, user-info lookup and sharing to QQ and Qzone. login
 * and both share methods call init() first, so each replaces mTencent with a new
 * Tencent.createInstance result. The share methods save their listener in qqShareListener.
 * activityResult then hands the returned Intent to Tencent.handleResultData with that listener, so
 * it reports to the most recent share call's listener, not the login listener.
 */
package com.bradaria.motupai.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.utils.CommonUtil;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class WrapQQ {
    /**
     * Created eagerly when the class loads, so the constructor's init() reads
     * BaseApplication.mContext at that moment. The constructor is public, so other instances can
     * still be made.
     */
    private static WrapQQ instance = new WrapQQ();

    public static final int QZONE_TYPE_BIND = 0;
    public static final int QZONE_TYPE_SHARE = 1;
    public static final int QZONE_TYPE_GET_FRIENDS = 2;
    IUiListener qqShareListener ;
    public Tencent mTencent;

    public static WrapQQ getInstance() {
        return instance;
    }

    public WrapQQ() {
        init();
    }

    public void init() {
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", BaseApplication.mContext);
    }


    /**
     * 查看是否已登录QQ
     */
    public boolean isLogin() {
        if (mTencent != null && mTencent.isSessionValid()) {
            return true;
        }
        return false;
    }


    /**
     * 开始QQ登录授权
     */
    public void login(Fragment fragment, IUiListener mIUiListener) {
        init();
        mTencent.login(fragment, "all", mIUiListener);
    }

    /**
     * 获取QQ用户的基本信息
     */
    public UserInfo getUserInfo(BaseUIListener baseUIListener) {
        UserInfo userInfo = null;
        // Needs both a valid session and a non-empty openId. Otherwise no request is made, null is
        // returned and baseUIListener is never called.
        if (isLogin() && !TextUtils.isEmpty(mTencent.getQQToken().getOpenId())) {
            userInfo = new UserInfo(BaseApplication.mContext, mTencent.getQQToken());
            userInfo.getUserInfo(baseUIListener);
        }
        return userInfo;
    }

    public void shareToQQ(String shareTitle, String shareSummary, String shareUrl, String imageUrl, final IUiListener listener) {
        qqShareListener = listener;
        final Bundle params = new Bundle();
        init();
        params.putInt("req_type", 1);
        // Title is passed through subStr with a limit of 30 and the summary with 40 before being
        // handed to the SDK.
        params.putString("title", CommonUtil.subStr(shareTitle, 30));
        params.putString("summary", CommonUtil.subStr(shareSummary, 40));
        params.putString("targetUrl", shareUrl);
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = CommonUtil.getLogoImagePath();
            if (TextUtils.isEmpty(imageUrl)) {
                imageUrl = "file://" + CommonUtil.saveLogoImagePath();
            }
        }
        params.putString("imageUrl", imageUrl);
        params.putString("appName", BaseApplication.getResString(R.string.app_name));
        // Shares from BaseApplication.mCurrentActivity, which must be the foreground activity
        // whose onActivityResult forwards to activityResult.
        mTencent.shareToQQ(BaseApplication.mCurrentActivity, params, listener);
    }

    public void shareToQzone(String shareTitle, String shareSummary, String shareUrl, ArrayList<String> imageUrl, IUiListener listener) {
        this.qqShareListener = listener;
        init();
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", CommonUtil.subStr(shareTitle, 30));
        params.putString("summary", CommonUtil.subStr(shareSummary, 40));
        params.putString("targetUrl", shareUrl);
        // The image list goes to the SDK as given, with no logo fallback as shareToQQ has.
        params.putStringArrayList("imageUrl", imageUrl);
        mTencent.shareToQzone(BaseApplication.mCurrentActivity, params, listener);
    }

    public void activityResult(Intent data) {
        Tencent.handleResultData(data, qqShareListener);
    }
}
