/*
 * Drives the registration screen. It checks the mobile, code and password fields, asks the server
 * for an SMS verification code, registers, and when registration returns an empty body it logs in
 * with the same credentials. A Handler-posted countdown keeps the code button disabled while
 * mVerifyState moves from idle to counting to resend-ready, and the click handler and clear() read
 * and reset that state. Social buttons record the platform in mType, fetch profile data through
 * UMShareAPI and pass the extracted id, nickname and avatar to thirdLogin. Password login and
 * third-party login end the same way: they copy the token fields onto the returned user, then call
 * afterLogin and bindPush.
 */
package com.bradaria.motupai.login;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.base.WebViewFragment;
import com.bradaria.motupai.event.UpdateLoginStatusEvent;
import com.bradaria.motupai.manager.UserManager;
import com.bradaria.motupai.mode.User;
import com.bradaria.motupai.mode.response.GetValidateNoResponse;
import com.bradaria.motupai.mode.response.UserResponse;
import com.bradaria.motupai.profile.UserInfoFragment;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.StringRes;
import org.apache.http.Header;
import org.json.JSONObject;

@EFragment(R.layout.regist)
public class RegistFragment extends BaseFragment {
    /**
     * Tag under which add() places this fragment in the host activity.
     */
    static final String TAG = "regist";
    @ViewById(R.id.regist_root)
    RelativeLayout mRootLayout;
    @ViewById(R.id.regist_mobile)
    EditText mMobileExt;
    @ViewById(R.id.regist_validateno)
    EditText mValidatenoExt;
    @ViewById(R.id.regist_password)
    EditText mPasswordExt;
    @ViewById(R.id.regist_validateno_get)
    TextView mVerifyCodeGet;
    @ViewById(R.id.regist_password_show)
    TextView mPasswordShow;
    @ViewById(R.id.regist_items)
    TextView mRegistItems;
    @StringRes(R.string.regist_validateno_sending)
    String verifySendingStr;
    @ColorRes(R.color.white_color)
    public int whiteColor;
    Handler mHandler;
    /**
     * remainSecend starts equal to totalSecond. updateTimeTask decrements it before showing it, so
     * the first label reads 59. It is set back to totalSecond when it reaches zero and in clear().
     */
    int totalSecond = 60;
    int remainSecend = totalSecond;
    LayoutInflater mInflater;
    boolean mIsFirstLoad = true;
    String mMobile;
    String mPassword;
    /**
     * Set by each social-login click before the UMShare request. umAuthListener.onComplete reads
     * it to choose which map keys hold the id, nickname and avatar.
     */
    String mType;  //weibo weixin qq facebook twitter
    String mSource;


    /**
     * getVerifyCode sets this to 1, updateTimeTask sets it to 2 when the count hits zero, and
     * clear() sets it to 0. actionClick sends a new code request only in states 0 and 2, so taps
     * during a countdown only hide the keyboard.
     */
    int mVerifyState;  //0:初始 1:获取中 2:可重新获取
    public static void add(int id){
        Bundle mBundle = new Bundle();
        mBundle.putInt("fragment_id",id);
        Fragment mFragment = Fragment.instantiate(BaseApplication.mContext, RegistFragment_.class.getName(), mBundle);
        ((BaseActivity)BaseApplication.mCurrentActivity).add(id, mFragment, TAG);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created here so that it exists before initView can post the countdown and before
        // afterLogin schedules the delayed profile page.
        mHandler = new Handler();
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.d("--mBaseLayout=="+mRootLayout);
        // True when mRootLayout was still unbound at this point, i.e. the views have not been
        // built before.
        mIsFirstLoad = mRootLayout == null;
        if (mRootLayout != null && mRootLayout.getParent() != null) {

        }
        return mRootLayout;
    }
    @Override
    public void onStart() {
        // Paired with onPageEnd in onStop, so each visible period of the page is reported to
        // TCAgent.
        TCAgent.onPageStart(getActivity(), "注册");
        super.onStart();
    }
    @Override
    public void onStop() {
        TCAgent.onPageEnd(getActivity(), "注册");
        super.onStop();
    }
    @Override
    public void initArgs(Bundle mBundle) {
        // With a null bundle mFragmentId keeps its previous value. It is later used for back
        // navigation and as the container for the agreement page.
        if (mBundle != null){
            mFragmentId = mBundle.getInt("fragment_id");
        }
    }
    @AfterViews
    public void initView(){
        // setOnClickListener marks the view clickable even with a null listener, so the root
        // consumes taps instead of letting them fall through to views of fragments underneath.
        mRootLayout.setOnClickListener(null);
        // 倒计时中离开过本页（如看用户协议）：回来时接着倒计时
        if (mVerifyState == 1) {
            // Posting at once makes the task decrement right away, and time spent away is not
            // counted. A count left at 42 resumes by showing 41.
            mHandler.post(updateTimeTask);
        }
    }
    @Override
    public void onDestroyView() {
        // 视图被盖住或关闭后按钮已释放，倒计时先停下
        mHandler.removeCallbacks(updateTimeTask);
        super.onDestroyView();
    }
    public void afterLogin(User user, String source){
        // The host activity is finished first. The user is then stored and the login-status event
        // broadcast. After 500 ms the profile page is added to whichever activity is then on top,
        // using that activity's mRootId.
        getActivity().finish();
        UserManager.getInstance().loginAction(user);
        EventBus.getDefault().post(new UpdateLoginStatusEvent());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UserInfoFragment.add(((BaseActivity) BaseApplication.getTopActivity()).mRootId);
            }
        }, 500);
        // Fired after every successful login from this screen.
        syncTemplate();
    }
    public void syncTemplate() {
        // parseResponse ignores the body and always returns an empty User, so the request only
        // goes through the base handler's success handling.
        BaseJsonHandler<User> response = new BaseJsonHandler<User>() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, User response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
            }

            @Override
            protected User parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return new User();
            }
        };
        HttpManager.getInstance().syncTemplate(response);
    }
    public void bindPush(String alias){
        TagAliasCallback mAliasCallback = new TagAliasCallback() {
            @Override
            public void gotResult(int responseCode, String alias, Set<String> tags) {

            }
        };

        // Registers the given user id as the JPush alias with no tags. The result code in the
        // callback is ignored.
        JPushInterface.setAliasAndTags(BaseApplication.mContext, alias, null, mAliasCallback);
    }
    @Click({R.id.login_by_facebook, R.id.login_by_twitter, R.id.login_by_qq, R.id.login_by_weixin, R.id.login_by_weibo,
            R.id.regist_back, R.id.regist_validateno_get, R.id.regist_password_show, R.id.regist_agreement_txt,
            R.id.regist_action, R.id.regist_items})
    public void actionClick(View v){
        switch (v.getId()){
            case R.id.login_by_facebook:
                TCAgent.onEvent(getActivity(), "登录", "facebook登录");
                mType = "facebook";
                // Each social button records mType, logs a TCAgent event and requests platform
                // info. The reply arrives in umAuthListener.
                UMShareAPI.get(BaseApplication.mContext).getPlatformInfo(getActivity(), SHARE_MEDIA.FACEBOOK, umAuthListener);
                break;
            case R.id.login_by_twitter:
                TCAgent.onEvent(getActivity(), "登录", "twitter登录");
                mType = "twitter";
                UMShareAPI.get(BaseApplication.mContext).getPlatformInfo(getActivity(), SHARE_MEDIA.TWITTER, umAuthListener);
                break;
            case R.id.login_by_qq:
                TCAgent.onEvent(getActivity(), "登录", "qq登录");
                mType = "qq";
                UMShareAPI.get(BaseApplication.mContext).getPlatformInfo(getActivity(), SHARE_MEDIA.QQ, umAuthListener);

                break;
            case R.id.login_by_weixin:
                mType = "weixin";
                TCAgent.onEvent(getActivity(), "登录", "微信登录");
                UMShareAPI.get(BaseApplication.mContext).getPlatformInfo(getActivity(), SHARE_MEDIA.WEIXIN, umAuthListener);
                break;
            case R.id.login_by_weibo:
                mType = "weibo";
                TCAgent.onEvent(getActivity(), "登录", "微博登录");
                UMShareAPI.get(BaseApplication.mContext).getPlatformInfo(getActivity(), SHARE_MEDIA.SINA, umAuthListener);
                break;
            case R.id.regist_back:
                backAction(mFragmentId);
                break;
            case R.id.regist_validateno_get:
                // States 0 and 2 request a code and return early after hiding the keyboard. State
                // 1 falls through to the keyboard hide at the end of the method, so the tap does
                // nothing else.
                switch (mVerifyState){
                    case 0:
                        getVerifyCode();
                        showSoftKeyBoard(mMobileExt, false);
                        return;
                    case 2://重新获取
                        getVerifyCode();
                        showSoftKeyBoard(mMobileExt, false);
                        return;
                    default:
                        break;
                }
                break;
            case R.id.regist_password_show:

                TCAgent.onEvent(getActivity(), "点击显示密码", "注册页");
                // Passes the indicator's current selection, which showPassword inverts. A selected
                // (shown) indicator therefore hides the password.
                showPassword(mPasswordShow.isSelected());
                break;
            case R.id.regist_agreement_txt:
                String title = BaseApplication.getResString(R.string.regist_agreement_title);
                // Opens the agreement in a WebViewFragment in the same container. While it covers
                // this page, onDestroyView stops the countdown and initView resumes it.
                WebViewFragment.add(mFragmentId, "https://service.example/static/service_agreement.html", title);
                break;
            case R.id.regist_action:
                regist();
                break;
            case R.id.regist_items:
                // Toggles the selected state on every tap.
                mRegistItems.setSelected(!mRegistItems.isSelected());
                break;
            default:
                break;
        }

        // Runs after every click except the early-return code-request branches.
        showSoftKeyBoard(mMobileExt, false);
    }
    /**
     * show is the indicator's current selection and the method stores its inverse. Example: if the
     * indicator is not selected, show is false, the indicator becomes selected, and the password
     * is rendered as plain text.
     */
    public void showPassword(boolean show){
        mPasswordShow.setSelected(!show);
        if (mPasswordShow.isSelected()){
            mPasswordShow.setText(R.string.password_not_display);
            // HideReturnsTransformationMethod displays the characters unmasked, while
            // PasswordTransformationMethod masks them.
            mPasswordExt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        }else {
            mPasswordShow.setText(R.string.password_display);
            mPasswordExt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
    public void regist(){
        // The code field is checked first, so with every field empty the toast is the
        // validation-failed one rather than the missing-username one.
        if (TextUtils.isEmpty(mValidatenoExt.getText())){
            BaseApplication.showToast(R.string.validate_failed);
            return;
        }
        if (TextUtils.isEmpty(mMobileExt.getText()) || TextUtils.isEmpty(mPasswordExt.getText())){
            BaseApplication.showToast(R.string.login_error_username_not_null);
            return;
        }
        // Kept in fields because parseResponse later uses them to log in after a successful
        // registration.
        mMobile = mMobileExt.getText().toString();
        mPassword = mPasswordExt.getText().toString();
        BaseJsonHandler<UserResponse> response = new BaseJsonHandler<UserResponse>() {
            @Override
            public void onStart() {
                String registing = BaseApplication.getResString(R.string.regist_ing);
                // The dialog is shown as the request starts, before the base class's own start
                // handling.
                showProgressDialog("", registing, 0);
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, UserResponse response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);

                // A null response means the empty-body success path, so there are no error codes
                // to check. Code 101 shows "already registered" and 102 shows "validation failed".
                // Any other error code shows no message here.
                if (response != null && CommonUtil.hasError(response)) {
                    switch (response.code) {
                        case 101:
                            BaseApplication.showToast(R.string.regist_error_has_registed);
                            break;
                        case 102:
                            BaseApplication.showToast(R.string.validate_failed);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
                super.onFailure(statusCode, headers, responseBytes, throwable);

            }

            @Override
            protected UserResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                UserResponse response = null;
                // An empty body means registration succeeded, so log in right away
                if (TextUtils.isEmpty(rawJsonData)){
                    // parseResponse is not guaranteed to run on the main thread, so the login
                    // request is posted to the UI thread. Returning null then keeps onSuccess from
                    // toasting an error.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            login(mMobile, mPassword);
                        }
                    });
                    return response;
                }
                response = mGson.fromJson(rawJsonData, UserResponse.class);

                return response;
            }
        };
        // The third argument is an empty string. The SMS id is the one saved by the last
        // successful getValidateNo reply, so the code must come from that request.
        HttpManager.getInstance().regist(mMobile, mPassword, "", mValidatenoExt.getText().toString(), BaseApplication.mRegistSmsId, response);
    }
    public void login(String name, String password){
        BaseJsonHandler<UserResponse> response = new BaseJsonHandler<UserResponse>() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, UserResponse response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                // Any error code is silently ignored. On success the server returns the token
                // fields at the top level and the user in extra, so they are copied onto the user
                // before it is stored. update_time is set to the current time in milliseconds.
                if (CommonUtil.hasError(response)) {
                    switch (response.code) {
                        default:
                            break;
                    }
                }else if (response.extra != null){
                    response.extra.access_token = response.access_token;
                    response.extra.expires_in = response.expires_in;
                    response.extra.refresh_token = response.refresh_token;
                    response.extra.token_type = response.token_type;
                    response.extra.update_time = System.currentTimeMillis();
                    afterLogin(response.extra, "");
                    // The push alias is bound after the user has been stored.
                    bindPush(response.extra.user_id);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
                super.onFailure(statusCode, headers, responseBytes, throwable);

            }

            @Override
            protected UserResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                // The body is parsed directly with no empty-body check, unlike regist's handler.
                return mGson.fromJson(rawJsonData, UserResponse.class);
            }
        };
        HttpManager.getInstance().login(name, password, response);
    }
    public void getVerifyCode(){
        // An empty mobile or one that fails CommonUtil.checkMobile only shows a toast and leaves
        // mVerifyState unchanged.
        if (TextUtils.isEmpty(mMobileExt.getText()) || !CommonUtil.checkMobile(mMobileExt.getText().toString())){
            BaseApplication.showToast(R.string.regist_error_mobile_illegal);
            return;
        }
        // The state is set and the countdown starts before the request is sent, so the button
        // locks immediately whatever the request's outcome.
        mVerifyState = 1;
        mHandler.postDelayed(updateTimeTask, 0);
        mMobile = mMobileExt.getText().toString();
        BaseJsonHandler<GetValidateNoResponse> response = new BaseJsonHandler<GetValidateNoResponse>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, GetValidateNoResponse response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                if (response != null){
                    // Stored application-wide for regist() to send with the code. A null reply
                    // keeps the previously stored id.
                    BaseApplication.mRegistSmsId = response.sms_id;
                }
            }

            @Override
            protected GetValidateNoResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return mGson.fromJson(rawJsonData, GetValidateNoResponse.class);
            }
        };
        // Sends a fixed "+86" prefix and the purpose "register" with the mobile number.
        HttpManager.getInstance().getValidateNo("+86", mMobile, "register", response);
    }
    @Override
    public void clear() {
        if (mValidatenoExt != null){
            showSoftKeyBoard(mValidatenoExt, false);
            mValidatenoExt.setText("");
        }
        if (mHandler != null && updateTimeTask != null){
            mHandler.removeCallbacks(updateTimeTask);
        }
        remainSecend = totalSecond;
        if (mVerifyCodeGet != null){
            mVerifyCodeGet.setText(R.string.regist_validateno_action);
            mVerifyCodeGet.setEnabled(true);
        }
        mVerifyState = 0;
        showSoftKeyBoard(mMobileExt, false);
    }

    /**
     * Casts the completion object to JSONObject and only logs it. Errors and cancellation do
     * nothing.
     */
    IUiListener userInfoListener = new IUiListener() {
        @Override
        public void onComplete(Object object) {
            JSONObject respJson = (JSONObject)object;
            LogUtil.d(respJson.toString());
        }

        @Override
        public void onError(UiError uiError) {

        }

        @Override
        public void onCancel() {

        }
    };
    // Counts down once per second until the verify code may be requested again
    Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            // Trace with totalSecond 60: the first run shows 59 and reposts itself every 1000 ms.
            // The run that brings the count to 0, about 59 seconds later, re-enables the button,
            // shows the resend label, sets state 2 and restores 60 for the next request.
            remainSecend--;
            if (remainSecend == 0){
                mVerifyCodeGet.setEnabled(true);
                mVerifyCodeGet.setText(R.string.regist_validateno_resend);
                mVerifyState = 2;
                remainSecend = totalSecond;
            }else {
                // verifySendingStr is a format string that receives the remaining seconds.
                mVerifyCodeGet.setText(String.format(verifySendingStr,remainSecend));
                mVerifyCodeGet.setEnabled(false);
                mHandler.postDelayed(updateTimeTask, 1000);
            }
        }
    };
    UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            String tip = "";
            for (String key : data.keySet()) {
                tip += key + " : " + data.get(key) + "\n";
            }
            LogUtil.d("onComplete::" + tip);
            String sourceId = null;
            String avatar = null;
            String nick = null;

            if (mType.equals("qq")) {
                sourceId = data.get("openid");
                nick = data.get("screen_name");
                avatar = data.get("profile_image_url");
            } else if (mType.equals("weixin")) {
                sourceId = data.get("openid");
                avatar = data.get("profile_image_url");
                nick = data.get("screen_name");
            } else if (mType.equals("weibo")) {
                sourceId = data.get("id");
                nick = data.get("screen_name");
                avatar = data.get("profile_image_url");
            } else if (mType.equals("facebook")) {
                sourceId = data.get("id");
                nick = data.get("name");
                avatar = data.get("profilePictureUri");
            } else if (mType.equals("twitter")) {
                sourceId = data.get("uid");
                nick = data.get("username");
            } else if (mType.equals("douban")) {

            }
            thirdLogin(mType, sourceId, nick, avatar);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            // The SDK's error message is shown directly as a toast. Cancellation shows nothing.
            BaseApplication.showToast(t.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {

        }
    };

    public void thirdLogin(String source, String sourceId,
                            String nickname, String avatar){
        // The same success path as login(): error codes are ignored, otherwise the tokens are
        // copied onto extra, then afterLogin and bindPush run.
        BaseJsonHandler<UserResponse> response = new BaseJsonHandler<UserResponse>() {
            @Override
            public void onStart() {
                String logining = BaseApplication.getResString(R.string.login_ing);
                showProgressDialog("", logining, 0);
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, UserResponse response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                if (CommonUtil.hasError(response)) {
                    switch (response.code) {
                        default:
                            break;
                    }
                }else if (response.extra != null){
                    response.extra.access_token = response.access_token;
                    response.extra.expires_in = response.expires_in;
                    response.extra.refresh_token = response.refresh_token;
                    response.extra.token_type = response.token_type;
                    response.extra.update_time = System.currentTimeMillis();
                    afterLogin(response.extra, "");
                    bindPush(response.extra.user_id);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
                super.onFailure(statusCode, headers, responseBytes, throwable);

            }

            @Override
            protected UserResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return mGson.fromJson(rawJsonData, UserResponse.class);
            }
        };
        // source is the platform name from mType, and sourceId is the platform's user id extracted
        // in umAuthListener.
        HttpManager.getInstance().thirdLogin(source, sourceId, nickname, avatar, response);
    }
}
