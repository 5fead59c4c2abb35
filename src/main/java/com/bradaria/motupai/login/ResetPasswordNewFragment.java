/*
 * Second step of password reset: takes the new password for the mobile already validated and sends
 * it with the shared sms id. add passes the mobile and the container id, which initArgs reads
 * back. The show button toggles whether the field is masked, and actionClick hides the soft
 * keyboard after every click. On a response without error, the activity is finished, the shared
 * sms id is cleared and backAction runs twice.
 */
package com.bradaria.motupai.login;

import android.os.Bundle;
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

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.mode.response.UserResponse;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.apache.http.Header;

@EFragment(R.layout.reset_password_new)
public class ResetPasswordNewFragment extends BaseFragment {

    /**
     * Called by ResetPasswordFragment after the code is accepted; the mobile travels in the
     * arguments bundle under "mobile".
     */
    public static void add(String mobile, int fragmentId) {
        Bundle args = new Bundle();
        args.putInt("fragment_id", fragmentId);
        args.putString("mobile", mobile);
        Fragment f = Fragment.instantiate(BaseApplication.mContext, ResetPasswordNewFragment_.class.getName(), args);
        ((BaseActivity) (BaseApplication.mCurrentActivity)).add(fragmentId, f, ResetPasswordNewFragment.TAG);
    }

    static final String TAG = "reset_password_new";

    String mNewStr;
    String mOldStr;
    String mConfirmStr;


    LayoutInflater mInflater;

    @ViewById(R.id.reset_password_new_root)
    RelativeLayout mRootLayout;

    @ViewById(R.id.reset_password_new_password)
    EditText mNewExt;
    @ViewById(R.id.reset_password_new_password_show)
    TextView mDisplayAction;

    @ViewById(R.id.reset_password_new_action)
    TextView mModifyAction;

    String mMobile;
    String mValidateNo;

    @Override
    public void clear() {
        // Hides the keyboard for the password field when the fragment is cleared.
        showSoftKeyBoard(mNewExt, false);
    }

    @StringRes(R.string.regist_validateno_sending)
    String verifySendingStr;

    boolean mIsFirstLoad = true;

    @Override
    public void initArgs(Bundle args) {
        if (args != null) {
            mFragmentId = args.getInt("fragment_id");
            mMobile = args.getString("mobile");
            mValidateNo = args.getString("verify_code");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        super.onCreateView(inflater, container, savedInstanceState);

        LogUtil.d("--mBaseLayout==" + mRootLayout);

        // True on first view creation, when no root view is bound yet.
        mIsFirstLoad = mRootLayout == null;

        if (mRootLayout != null) {
            if (mRootLayout.getParent() != null) {
            }
        }

        return mRootLayout;
    }

    @AfterViews
    public void initView() {
        mRootLayout.setOnClickListener(null);

    }

    int totalSecond = 60;
    int remainSecend = totalSecond;

    int mVerifyState;

    @Click({R.id.reset_password_new_back, R.id.reset_password_new_password_show, R.id.reset_password_new_action})
    public void actionClick(View view) {
        switch (view.getId()) {
            case R.id.reset_password_new_back:
                backAction(mFragmentId);
                break;
            case R.id.reset_password_new_password_show:
                // Passes the current selected state; showPassword flips it, so each click toggles
                // between masked and visible.
                showPassword(mDisplayAction.isSelected());
                break;
            case R.id.reset_password_new_action:
                resetPassword();
                break;
        }
        // Runs after every branch, including back, so the keyboard is closed whichever button was
        // pressed.
        showSoftKeyBoard(mNewExt, false);
    }

    public void resetPassword() {
        // Only emptiness is checked; any non-empty text is sent as the new password.
        if (TextUtils.isEmpty(mNewExt.getText())) {
            BaseApplication.showToast(R.string.reset_password_not_null);
        } else {
            mNewStr = mNewExt.getText().toString();

            BaseJsonHandler<UserResponse> response = new BaseJsonHandler<UserResponse>() {
                @Override
                protected UserResponse parseResponse(String rawJsonData,
                                                     boolean isFailure) throws Throwable {
                    return mGson.fromJson(rawJsonData, UserResponse.class);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, UserResponse userLoginResponse) {
                    super.onSuccess(statusCode, headers, rawJsonResponse, userLoginResponse);
                    // An error response leaves the screen as it is, with no toast from this
                    // method.
                    if (!CommonUtil.hasError(userLoginResponse)) {
                        BaseApplication.showToast(R.string.common_save_success);
                        ResetPasswordNewFragment.this.getActivity().finish();
                        // Cleared so a later reset sends null until getVerifyCode stores a new id.
                        BaseApplication.mResetPasswordSmsId = null;
                        backAction(mFragmentId);
                        backAction(mFragmentId);
                    }

                }
            };

            // mMobile comes from the arguments set by add, not from any field on this screen.
            HttpManager.getInstance().resetPassword(mMobile, mNewStr, BaseApplication.mResetPasswordSmsId, response);

        }

    }

    /**
     * isShow is the state before the click: false, for example, selects the button, switches its
     * label to the hide text and shows the characters through HideReturnsTransformationMethod;
     * true reverses this and masks them again.
     */
    public void showPassword(boolean isShow) {
        mDisplayAction.setSelected(!isShow);
        if (mDisplayAction.isSelected()) {
            mDisplayAction.setText(R.string.modify_password_not_display);
            mNewExt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mDisplayAction.setText(R.string.modify_password_display);
            mNewExt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }


}
