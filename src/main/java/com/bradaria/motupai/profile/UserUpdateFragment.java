/*
 * Edits one user field in a single text box and saves it to the server. The caller passes the
 * field name, current value and title as arguments, which initArgs reads. On first creation,
 * initView fills the header (the common_edit prefix plus the title) and the box. After a
 * successful save the page goes back, the cached nickname is updated when the field is "nickname",
 * and an UpdateInfoEvent carrying the new value is posted for listeners such as UserInfoFragment.
 */
package com.bradaria.motupai.profile;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.event.UpdateInfoEvent;
import com.bradaria.motupai.login.NeedLoginFragment;
import com.bradaria.motupai.mode.response.UserResponse;
import com.bradaria.motupai.utils.CommonUtil;
import com.loopj.android.http.ResponseHandlerInterface;
import com.tendcloud.tenddata.TCAgent;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.apache.http.Header;

@EFragment(R.layout.user_update)
public class UserUpdateFragment extends NeedLoginFragment implements View.OnKeyListener {

    private static final String TAG = "user_update";

    @ViewById(R.id.user_update_root)
    View mRootLayout;

    @ViewById(R.id.user_update_title)
    TextView mTitleTxt;

    @ViewById(R.id.user_update_save)
    TextView mConfirmTxt;

    @ViewById(R.id.user_update_ext)
    EditText mInputExt;

    /**
     * Prefix placed before the passed title in the header.
     */
    @StringRes(R.string.common_edit)
    String mTitlePreStr;

    String mFmId;

    /**
     * True when onCreateView found no kept root. Only then does initView fill the views, so a
     * reused view keeps the text typed into it.
     */
    boolean mIsFirstLoad = true;

    Handler mHandler;

    /**
     * Field name, starting value and title, all read from the arguments.
     */
    String mKey;
    String mValue;
    String mTitle;

    /**
     * Same as the five-argument form, with null for fmId.
     */
    public static void add(String name, String value, String title, int containerViewId) {
        add(null, name, value, title, containerViewId);
    }

    public static void add(String fmId, String name, String value, String title, int containerViewId) {
        // The argument keys match the ones initArgs reads back.
        Bundle args = new Bundle();
        args.putInt("fragment_id", containerViewId);
        args.putString("name", name);
        args.putString("value", value);
        args.putString("title", title);
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext, UserUpdateFragment_.class.getName(), args);
        ((BaseActivity) BaseApplication.mCurrentActivity).add(containerViewId, fragment, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public void onStart() {
        TCAgent.onPageStart(getActivity(), "用户信息修改");
        super.onStart();
    }

    @Override
    public void onStop() {
        TCAgent.onPageEnd(getActivity(), "用户信息修改");

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same reuse rule as in UserInfoFragment: a kept root is detached from its parent and
        // returned as it was.
        mIsFirstLoad = mRootLayout == null;

        if (mRootLayout != null) {
            ((ViewGroup) mRootLayout.getParent()).removeAllViews();
        }
        return mRootLayout;
    }

    @AfterViews
    public void initView() {

        if (mIsFirstLoad) {
            // Setting even a null listener makes the root clickable. Touches are then consumed
            // here and do not reach the page underneath.
            mRootLayout.setOnClickListener(null);
            mTitleTxt.setText(mTitlePreStr + mTitle);

            if ("name".equals(mKey)) {
                mInputExt.setHint("");
            }

            mInputExt.setText(mValue);
        }
    }

    @Click({ R.id.user_update_back, R.id.user_update_save })
    public void actionClick(View v) {
        switch (v.getId()) {
            case R.id.user_update_back:
                backAction(mFragmentId);
                break;
            case R.id.user_update_save:
                // An empty entry is refused with a toast built from the title: a title of "Nick"
                // gives "Nick not null". No request is sent, and the return skips the keyboard
                // hiding below.
                if (TextUtils.isEmpty(mInputExt.getText())) {
                    BaseApplication.showToast(mTitle + " not null");
                    return;
                }

                updateUserInfo(mKey, mInputExt.getText().toString());
                break;
        }

        // Reached after back or after a save request starts, and hides the keyboard in both cases.
        showSoftKeyBoard(mInputExt, false);
    }

    public void updateUserInfo(final String key, final String value) {
        ResponseHandlerInterface response = new BaseFragment.BaseJsonHandler<UserResponse>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, UserResponse response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                if (CommonUtil.hasError(response)) {

                    if (response.errorList != null && response.errorList.size() > 0) {
                        BaseApplication.showToast(R.string.common_save_failed);
                    }
                } else {
                    // The page goes back before the event is posted. The cached nickname changes
                    // only when the key is "nickname".
                    backAction(mFragmentId);
                    UpdateInfoEvent event = new UpdateInfoEvent();
                    event.value = value;
                    if ("nickname".equals(mKey)) {
                        if (BaseApplication.mCurrentUser != null) {
                            BaseApplication.mCurrentUser.nickname = value;
                        }
                    }

                    EventBus.getDefault().post(event);

                    BaseApplication.showToast(R.string.common_save_success);
                }
                mIsLoading = false;
            }

            @Override
            protected UserResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                // mIsLoading is cleared as soon as a body is parsed, and again in onSuccess.
                mIsLoading = false;
                if (TextUtils.isEmpty(rawJsonData) || "\"\"".equals(rawJsonData)) {
                    return new UserResponse();
                }
                return mGson.fromJson(rawJsonData, UserResponse.class);
            }
        };

        HttpManager.getInstance().userUpdate(value, null, response);
    }

    @Override
    public void clear() {
        // Hides the keyboard and drops the kept root, so the next onCreateView treats the view as
        // new.
        showSoftKeyBoard(mInputExt, false);
        mRootLayout = null;
    }

    @Override
    public void initArgs(Bundle args) {
        if (args != null) {
            // Without arguments, all four fields keep their previous values.
            mFragmentId = args.getInt("fragment_id");
            mKey = args.getString("name");
            mValue = args.getString("value");
            mTitle = args.getString("title");
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Always returns false, so no key event is consumed here.
        return false;
    }

}
