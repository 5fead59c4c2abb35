/*
 * Lets a signed-in user change their password by sending the old and new values to the server,
 * then closing itself on success. The commit button reads both fields, rejects the request if
 * either is empty, and passes the values to HttpManager.modifyPassword with an anonymous handler
 * that parses the reply and shows the result as a toast. The inherited mIsLoading flag blocks
 * duplicate submissions: it is set before validation and cleared on empty input, when the reply is
 * parsed and in onSuccess. A separate toggle switches both fields between masked and plain text.
 * The container id passed to add() comes back through initArgs as mFragmentId, which backAction
 * uses to remove this screen.
 */
package com.bradaria.motupai.profile;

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

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.mode.response.UserResponse;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.tendcloud.tenddata.TCAgent;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EFragment(R.layout.modify_password)
public class ModifyPasswordFragment extends BaseFragment {
    static final String TAG = "modify_password";
    Handler mHandler;

    String mOldStr;
    String mNewStr;
    String mConfirmStr;

    LayoutInflater mInflater;
    boolean mIsFirstLoad = true;


    @ViewById(R.id.modify_password_root)
    RelativeLayout mRootLayout;
    @ViewById(R.id.modify_password_old)
    EditText mOldExt;
    @ViewById(R.id.modify_password_new)
    EditText mNewExt;
    @ViewById(R.id.modify_password_display)
    TextView mDisplayAction;
    @ViewById(R.id.modify_password_commit)
    TextView mModifyAction;


    /**
     * Creates the generated subclass with the container id stored under "fragment_id" and adds it
     * through the current activity, which must be a BaseActivity. initArgs reads the same key back
     * so later backAction calls target the right container.
     */
    public static void add(int containerViewId) {
        Bundle args = new Bundle();
        args.putInt("fragment_id", containerViewId);
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext, ModifyPasswordFragment_.class.getName(), args);
        ((BaseActivity) BaseApplication.mCurrentActivity).add(containerViewId, fragment, TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.d("--mBaseLayout==" + mRootLayout);
        // mIsFirstLoad is true when the base onCreateView still left no root view.
        mIsFirstLoad = mRootLayout == null ? true : false;

        if (mRootLayout != null && mRootLayout.getParent() != null) {
        }
        return mRootLayout;
    }

    @Override
    public void onStart() {
        // Start and end events use the same page label in onStart and onStop, so the analytics
        // side can pair them.
        TCAgent.onPageStart(getActivity(), "\u4fee\u6539\u5bc6\u7801");
        super.onStart();
    }

    @Override
    public void onStop() {
        TCAgent.onPageEnd(getActivity(), "\u4fee\u6539\u5bc6\u7801");
        super.onStop();
    }

    @AfterViews
    public void initView() {
        // Setting a click listener, even a null one, makes the root clickable. Taps on empty areas
        // are then consumed here instead of reaching views underneath this screen.
        mRootLayout.setOnClickListener(null);
    }

    @Click({R.id.modify_password_back, R.id.modify_password_commit, R.id.modify_password_display})
    public void actionClick(View v) {
        switch (v.getId()) {
            case R.id.modify_password_back:
                backAction(mFragmentId);
                break;
            case R.id.modify_password_commit:
                modifyPassword();
                break;
            case R.id.modify_password_display:
                // The current selected state is passed in and showPassword inverts it, so each tap
                // toggles. For example, unselected gives false, which becomes selected and shows
                // both fields as plain text.
                showPassword(mDisplayAction.isSelected());
                break;
        }
        // The keyboard is hidden for both fields after any of the three buttons, including after a
        // back press.
        showSoftKeyBoard(mOldExt, false);
        showSoftKeyBoard(mNewExt, false);
    }

    public void showPassword(boolean isDisplay) {
        mDisplayAction.setSelected(!isDisplay);
        if (mDisplayAction.isSelected()) {
            mDisplayAction.setText(R.string.modify_password_not_display);
            // HideReturnsTransformationMethod shows characters as typed;
            // PasswordTransformationMethod in the other branch masks them again.
            mOldExt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mNewExt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mDisplayAction.setText(R.string.modify_password_display);
            mNewExt.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mOldExt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public void modifyPassword() {
        // While a request is outstanding, further commit taps return here without sending
        // anything.
        if (mIsLoading)
            return;
        mIsLoading = true;
        // Both fields are required, and the flag is reset so the user can correct the input and
        // retry.
        if (TextUtils.isEmpty(mOldExt.getText()) || TextUtils.isEmpty(mNewExt.getText())) {
            BaseApplication.showToast(R.string.reset_password_not_null);
            mIsLoading = false;
            return;
        }
        mOldStr = mOldExt.getText().toString();
        mNewStr = mNewExt.getText().toString();
        BaseJsonHandler<UserResponse> response = new BaseJsonHandler<UserResponse>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, UserResponse response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                if (!CommonUtil.hasError(response)) {
                    backAction(mFragmentId);
                    BaseApplication.showToast(R.string.common_save_success);
                } else if (response.code == 422) {
                    BaseApplication.showToast(R.string.error_old_password);
                }
                mIsLoading = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, UserResponse errorResponse) {
                // errorResponse can be null, for example when there was no body to parse, so the
                // 422 check guards against that.
                if (errorResponse != null && errorResponse.code == 422) {
                    BaseApplication.showToast(R.string.error_old_password);
                }
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
            }

            @Override
            protected UserResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                // parseResponse runs for both success and failure bodies. Clearing the flag here
                // also re-enables the commit button after a failed request.
                mIsLoading = false;
                UserResponse response;
                // An empty body or the JSON empty-string literal yields a blank UserResponse
                // instead of a Gson parse, so onSuccess still receives an object.
                if (TextUtils.isEmpty(rawJsonData) || "\"\"".equals(rawJsonData)) {
                    response = new UserResponse();
                } else {
                    response = mGson.fromJson(rawJsonData, UserResponse.class);
                }
                return response;
            }
        };
        // Everything after this call happens in the handler callbacks above.
        HttpManager.getInstance().modifyPassword(mOldStr, mNewStr, response);
    }


    @Override
    public void clear() {
        // Clearing this screen only hides the keyboard for both input fields.
        showSoftKeyBoard(mOldExt, false);
        showSoftKeyBoard(mNewExt, false);
    }

    @Override
    public void initArgs(Bundle args) {
        // With null args, mFragmentId keeps its previous value.
        if (args != null) {
            mFragmentId = args.getInt("fragment_id");
        }

    }

}
