/*
 * First step of password reset: the user enters a mobile number, requests an SMS code, and submits
 * the code for server validation before the new-password screen is added. getVerifyCode starts a
 * 60-second countdown on mHandler, driven by updateTimeTask, and stores the returned sms id in
 * BaseApplication.mResetPasswordSmsId. resetPasswordValidate later sends that id with the mobile
 * and the code. mVerifyState tracks the code button: 0 before any request, 1 while counting down,
 * 2 once a resend is allowed. The countdown stops in onDestroyView and resumes in initView while
 * the state is still 1, because remainSecend keeps its value when the view is rebuilt.
 */
package com.bradaria.motupai.login;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.mode.response.BaseResponse;
import com.bradaria.motupai.mode.response.GetValidateNoResponse;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.loopj.android.http.ResponseHandlerInterface;
import com.tendcloud.tenddata.TCAgent;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.apache.http.Header;

@EFragment(R.layout.reset_password)
public class ResetPasswordFragment extends BaseFragment {

    /**
     * Creates the generated ResetPasswordFragment_ subclass with the container id in its arguments
     * and adds it to the current activity under TAG; BaseApplication.mCurrentActivity must be a
     * BaseActivity or the cast throws.
     */
    public static void add(int fragmentId) {
        Bundle args = new Bundle();
        args.putInt("fragment_id", fragmentId);
        Fragment f = Fragment.instantiate(BaseApplication.mContext, ResetPasswordFragment_.class.getName(), args);
        ((BaseActivity) (BaseApplication.mCurrentActivity)).add(fragmentId, f, ResetPasswordFragment.TAG);
    }

    static final String TAG = "reset_password";

    String mNewStr;
    String mOldStr;
    String mConfirmStr;


    LayoutInflater mInflater;

    @ViewById(R.id.reset_password_root)
    RelativeLayout mRootLayout;

    @ViewById(R.id.reset_password_mobile)
    EditText mMobileExt;
    @ViewById(R.id.reset_password_validate)
    EditText mValidateNoExt;
    @ViewById(R.id.reset_password_validate_get)
    TextView mVerifyCodeGet;

    @ViewById(R.id.reset_password_action)
    TextView mModifyAction;

    String mMobile;
    String mValidateNo;

    @Override
    public void clear() {
    }

    @StringRes(R.string.regist_validateno_sending)
    String verifySendingStr;

    boolean mIsFirstLoad = true;

    @Override
    public void initArgs(Bundle args) {
        // Reads the container id back for backAction and for the next screen; mobile and
        // verify_code stay null when the bundle lacks those keys.
        if (args != null) {
            mFragmentId = args.getInt("fragment_id");
            mMobile = args.getString("mobile");
            mValidateNo = args.getString("verify_code");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // A new handler is made on each view creation; initView, the countdown and getVerifyCode
        // all post to it.
        mHandler = new Handler();
        super.onCreateView(inflater, container, savedInstanceState);

        LogUtil.d("--mBaseLayout==" + mRootLayout);

        // True when no root view has been bound yet, that is, the first time this fragment builds
        // its view.
        mIsFirstLoad = mRootLayout == null;

        if (mRootLayout != null) {
            if (mRootLayout.getParent() != null) {
            }
        }

        return mRootLayout;
    }

    @Override
    public void onStart() {
        TCAgent.onPageStart(getActivity(), "忘记密码");
        super.onStart();
    }

    @Override
    public void onStop() {
        TCAgent.onPageEnd(getActivity(), "忘记密码");
        super.onStop();
    }

    @AfterViews
    public void initView() {
        mRootLayout.setOnClickListener(null);
        // 倒计时中离开过本页（如设新密码）：回来时接着倒计时
        if (mVerifyState == 1) {
            // Because run decrements before it displays, resuming with 30 seconds left shows 29
            // right away.
            mHandler.post(updateTimeTask);
        }
    }

    @Override
    public void onDestroyView() {
        // 视图被盖住或关闭后按钮已释放，倒计时先停下
        mHandler.removeCallbacks(updateTimeTask);
        super.onDestroyView();
    }

    /**
     * 0 means no code has been requested yet, 1 means the countdown is running, and 2 means it has
     * finished and a resend is allowed.
     */
    int mVerifyState;
    int totalSecond = 60;
    /**
     * Seconds left, refilled to totalSecond when the countdown ends; kept across view recreation.
     */
    int remainSecend = totalSecond;

    Handler mHandler;

    Runnable updateTimeTask = new Runnable() {

        @Override
        public void run() {
            // Decrementing first means a fresh countdown shows 59 and reaches 0 after 59 ticks one
            // second apart; the button is then re-enabled as a resend, the state becomes 2, and
            // the counter is refilled to 60 for the next request.
            remainSecend--;
            if (remainSecend == 0) {
                mVerifyCodeGet.setEnabled(true);
                mVerifyCodeGet.setText(R.string.regist_validateno_resend);
                mVerifyState = 2;
                remainSecend = totalSecond;
            } else {
                // verifySendingStr is a format string that takes the remaining seconds.
                mVerifyCodeGet.setText(String.format(verifySendingStr, remainSecend));
                mVerifyCodeGet.setEnabled(false);
                // Reschedules itself only while seconds remain; the chain ends at 0 or when
                // onDestroyView removes it.
                mHandler.postDelayed(updateTimeTask, 1000);
            }
        }
    };

    @Click({R.id.reset_password_back, R.id.reset_password_validate_get, R.id.reset_password_action})
    public void actionClick(View view) {
        switch (view.getId()) {
            case R.id.reset_password_back:
                backAction(mFragmentId);
                break;
            case R.id.reset_password_validate_get:
                // State 1 matches no case, so clicks during a running countdown do nothing.
                switch (mVerifyState) {
                    case 0:
                        getVerifyCode();
                        break;
                    case 2:
                        getVerifyCode();
                        break;
                }
                break;
            case R.id.reset_password_action:
                resetPassword();
                break;
        }
    }

    public void resetPassword() {
        resetPasswordValidate();
    }

    public void getVerifyCode() {
        // Requires a non-empty number that CommonUtil.checkMobile accepts; otherwise only the
        // toast is shown and no state changes.
        if (!TextUtils.isEmpty(mMobileExt.getText()) && CommonUtil.checkMobile(mMobileExt.getText().toString())) {
            // The countdown starts as soon as the request is sent, whatever the server answers.
            mVerifyState = 1;
            mHandler.postDelayed(updateTimeTask, 0);

            mMobile = mMobileExt.getText().toString();

            ResponseHandlerInterface response = new BaseJsonHandler<GetValidateNoResponse>() {
                @Override
                protected GetValidateNoResponse parseResponse(String rawJsonData,
                                                              boolean isFailure) throws Throwable {
                    return mGson.fromJson(rawJsonData, GetValidateNoResponse.class);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, GetValidateNoResponse response) {
                    super.onSuccess(statusCode, headers, rawJsonResponse, response);
                    if (response != null) {
                        // The sms id is kept app-wide so that the validation request here and the
                        // new-password request in ResetPasswordNewFragment can send it; it stays
                        // unchanged when the response is null.
                        BaseApplication.mResetPasswordSmsId = response.sms_id;
                    }
                }
            };
            // Sends the fixed prefix "+86", the mobile, and an empty third argument.
            HttpManager.getInstance().getValidateNo("+86", mMobile, "", response);

        } else {
            BaseApplication.showToast(R.string.regist_error_mobile_illegal);
        }
    }


    public void resetPasswordValidate() {
        // Checks run in order: empty mobile, empty code, then mobile format, each with its own
        // toast; the request is sent only when all three pass.
        if (TextUtils.isEmpty(mMobileExt.getText())) {
            BaseApplication.showToast(R.string.mobile_not_null);
        } else if (TextUtils.isEmpty(mValidateNoExt.getText())) {
            BaseApplication.showToast(R.string.validate_no_not_null);

        } else {
            mMobile = mMobileExt.getText().toString();
            mValidateNo = mValidateNoExt.getText().toString();
            if (!CommonUtil.checkMobile(mMobile)) {
                BaseApplication.showToast(R.string.regist_error_mobile_illegal);
            } else {
                // 验证码由服务器核对，通过后才设新密码
                ResponseHandlerInterface response = new BaseJsonHandler<BaseResponse>() {
                    @Override
                    protected BaseResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                        return mGson.fromJson(rawJsonData, BaseResponse.class);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseResponse response) {
                        super.onSuccess(statusCode, headers, rawJsonResponse, response);
                        if (!CommonUtil.hasError(response)) {
                            // Hands the validated mobile and the same container id to the next
                            // screen.
                            ResetPasswordNewFragment.add(mMobile, mFragmentId);
                        } else {
                            BaseApplication.showToast(R.string.validate_failed);
                        }
                    }
                };
                // Sends BaseApplication.mResetPasswordSmsId, which is null if no code was
                // requested or if a completed reset cleared it.
                HttpManager.getInstance().resetPasswordValidate(mMobile, mValidateNo, BaseApplication.mResetPasswordSmsId, response);
            }

        }
    }

}
