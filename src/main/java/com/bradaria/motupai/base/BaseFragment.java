/*
 * Base class for fragments hosted in a BaseActivity, giving them lifecycle logging, saved
 * navigation ids, shared HTTP response handlers, dialogs and the STS token request. onCreate
 * caches the host activity, passes the fragment arguments to initArgs, and creates the Gson and
 * Handler that later helpers use. When a response signals that login is needed, both handler
 * classes log out, post UpdateLoginStatusEvent, pop this fragment off the host's stack and open
 * LoginActivity. The progress dialog is created lazily, dismissed by the handlers and onDestroy,
 * then dropped in onDestroy.
 */
package com.bradaria.motupai.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bradaria.motupai.R;
import com.bradaria.motupai.event.GetSTSTokenEvent;
import com.bradaria.motupai.event.UpdateLoginStatusEvent;
import com.bradaria.motupai.login.LoginActivity;
import com.bradaria.motupai.mode.response.BaseResponse;
import com.bradaria.motupai.mode.response.STSToken;
import com.bradaria.motupai.mode.response.UserResponse;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.bradaria.motupai.utils.SharedPreferencesUtil;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import de.greenrobot.event.EventBus;

import java.io.Serializable;

import org.apache.http.Header;

public abstract class BaseFragment extends Fragment {

    public Gson mGson;
    public Handler mHandler;
    private ProgressDialog mProgressDialog;
    public BaseActivity mBaseActivity;
    public boolean mIsLoading;
    public int mOffset = 1;
    public int mPageSize = 20;

    /**
     * Set from mPageSize when the instance is built, so it starts at 20; later changes to
     * mPageSize do not update it.
     */
    public int mLimit = mPageSize;
    public int mTotolCount = 0;
    public int start;
    public long mMallId;
    public int mFragmentId;
    private Dialog dialog;
    /**
     * Kept between calls so that showConfirmDialog can return the dialog already on screen instead
     * of building a second one.
     */
    @SuppressLint("InflateParams")
    public Dialog mConfirmDialog;

    /**
     * Called from onCreate with getArguments(), which is null when the fragment was given no
     * arguments.
     */
    public abstract void initArgs(Bundle bundle);

    /**
     * Called from onDestroy, before the progress dialog is dismissed and released.
     */
    public abstract void clear();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LogUtil.d("--onActivityCreated::" + this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        LogUtil.d("--onAttach::" + this + ",Activity==" + getActivity());
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("--onCreate::" + this);
        // The cast throws ClassCastException if the host activity is not a BaseActivity; later
        // helpers rely on this reference.
        mBaseActivity = (BaseActivity) getActivity();
        initArgs(getArguments());
        mGson = new Gson();
        mHandler = new Handler();
    }

    public void showIndexTab(boolean isShow) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bundle is non-null only when the fragment is recreated; it then writes the saved
        // root tab id back into the host activity as well as restoring this fragment's id.
        if (savedInstanceState != null) {
            ((BaseActivity) getActivity()).mRootFragmentId = savedInstanceState.getInt("tab_fragment_id");
            mFragmentId = savedInstanceState.getInt("fragment_id");
        }
        LogUtil.d("--onCreateView::" + this);
        // Cleared each time the view is rebuilt, so a load flag left over from an earlier view
        // does not carry over.
        mIsLoading = false;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        LogUtil.d("--onStart::" + this);
        super.onStart();
    }

    @Override
    public void onResume() {
        LogUtil.d("--onResume::" + this.getTag());
        super.onResume();
    }

    @Override
    public void onPause() {
        LogUtil.d("--onPause::" + this.getTag());
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil.d("-----------execute BaseFragment onSaveInstanceState");
        // These keys must match the ones read back in onCreateView.
        outState.putInt("tab_fragment_id", ((BaseActivity) getActivity()).mRootFragmentId);
        outState.putInt("fragment_id", mFragmentId);
        LogUtil.d("--onSaveInstanceState::" + this);
    }

    @Override
    public void onStop() {
        LogUtil.d("--onStop::" + this);
        super.onStop();
    }

    @Override
    public void onDetach() {
        LogUtil.d("--onDetach::" + this + "Activity==" + getActivity());
        super.onDetach();
    }

    public abstract class BaseJsonHandler<T> extends BaseJsonHttpResponseHandler<T> {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, T response) {
            // The dialog is dismissed before the body is examined, so it closes even when the
            // login branch then leaves the screen.
            hideLoadingProgressDialog();
            // Only BaseResponse bodies are checked for the login-required state; other types pass
            // through with no check.
            if (response instanceof BaseResponse) {
                boolean needLogin = CommonUtil.needLogin((BaseResponse) response);
                if (needLogin) {
                    ((BaseActivity) getActivity()).logout();
                    EventBus.getDefault().post(new UpdateLoginStatusEvent());
                    backAction(mFragmentId);
                    LoginActivity.show(true);
                }
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
                T errorResponse) {
            hideLoadingProgressDialog();
            // An error body of a type other than BaseResponse counts as none. The generic toast
            // appears only when there is no error list; a non-empty errorList is left to
            // subclasses.
            BaseResponse response = errorResponse instanceof BaseResponse ? (BaseResponse) errorResponse : null;
            if (response == null || response.errorList == null || response.errorList.size() <= 0) {
                BaseApplication.showToast(R.string.data_format_error);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            LogUtil.d("onStart showloading::" + this);
        }

    }

    public abstract class BaseListJsonHandler<T> extends BaseJsonHttpResponseHandler<T> implements Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, T response) {
            // Unlike BaseJsonHandler, it does not dismiss the progress dialog, and it casts the
            // body to BaseResponse with no type check.
            boolean needLogin = CommonUtil.needLogin((BaseResponse) response);
            if (needLogin) {
                ((BaseActivity) getActivity()).logout();
                EventBus.getDefault().post(new UpdateLoginStatusEvent());
                backAction(mFragmentId);
                LoginActivity.show(true);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
                T errorResponse) {
            // Shows the generic toast on every failure, whatever the error body holds.
            BaseApplication.showToast(R.string.data_format_error);
        }

        @Override
        public void onStart() {
            super.onStart();
            LogUtil.d("onStart showloading::" + this);
        }

    }

    public void backAction(int tab_fragment_id) {
        // Removes this fragment from the host's stack for the given tab id.
        mBaseActivity.remove(tab_fragment_id, this);
    }

    public void backAction(int tab_fragment_id, Fragment fragment) {
        mBaseActivity.remove(tab_fragment_id, fragment);
    }

    public void clearFragment(int tab_fragment_id) {
        mBaseActivity.clearFragment(tab_fragment_id);

    }

    public void gotoIndex(int tab_fragment_id) {
        // Each pass removes whichever fragment is on top, so the loop ends only once remove has
        // emptied mFragmentStack.
        while (mBaseActivity.mFragmentStack.size() > 0) {
            backAction(tab_fragment_id, mBaseActivity.getTopFragment());
        }
    }

    /**
     * Builds or reuses the confirm dialog and binds the title, content and one listener, but never
     * calls show(), so the caller must do that.
     */
    public Dialog showConfirmDialog(LayoutInflater inflater, String title, String content, View.OnClickListener listener) {
        RelativeLayout dialogView = (RelativeLayout) inflater.inflate(
                R.layout.common_alert_dialog, null);
        // While a dialog is showing, it is returned unchanged and the layout just inflated is
        // discarded, so the new title and content are not applied.
        if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
            return mConfirmDialog;
        } else {
            // Width is the screen width less CommonUtil.dip2px(80): if that returns 240 on a
            // 1080-pixel screen, the dialog is 840 pixels wide; height wraps its content.
            int width = BaseApplication.mScreenWidth
                    - CommonUtil.dip2px(80);
            int heigth = LayoutParams.WRAP_CONTENT;
            mConfirmDialog = buildAlertDialog(dialogView, width,
                    heigth, Gravity.CENTER);
        }
        TextView titleTxt = (TextView) dialogView
                .findViewById(R.id.common_alert_dialog_title);
        TextView contentTxt = (TextView) dialogView
                .findViewById(R.id.common_alert_dialog_content);
        TextView cancelTxt = (TextView) dialogView
                .findViewById(R.id.common_alert_dialog_cancel);
        TextView confirmTxt = (TextView) dialogView
                .findViewById(R.id.common_alert_dialog_confirm);

        confirmTxt.setText(R.string.common_confirm);
        titleTxt.setText(title);
        contentTxt.setText(content);
        // Both buttons share one listener, so the caller must tell them apart by view id.
        confirmTxt.setOnClickListener(listener);
        cancelTxt.setOnClickListener(listener);
        return mConfirmDialog;
    }

    public void showSoftKeyBoard(EditText editText, boolean isShow) {
        // Uses the application context, so the fragment need not be attached; a null editText
        // makes both branches do nothing.
        InputMethodManager manager = (InputMethodManager) BaseApplication.mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isShow) {
            if (editText != null) {
                // Showing calls showSoftInputFromInputMethod with the field's window token, then
                // toggles the soft input with HIDE_NOT_ALWAYS.
                manager.showSoftInputFromInputMethod(
                        editText.getWindowToken(), 0);
                manager.toggleSoftInput(0,
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } else {
            if (editText != null) {
                manager.hideSoftInputFromWindow(
                        editText.getWindowToken(), 0);
            }
        }
    }

    public ProgressDialog showProgressDialog(String title, String message, int theme) {
        // Built once per fragment and only while attached; a theme of 0 or less uses the default
        // ProgressDialog theme.
        if (mProgressDialog == null && getActivity() != null) {
            if (theme > 0) {
                mProgressDialog = new ProgressDialog(getActivity(), theme);
            } else {
                mProgressDialog = new ProgressDialog(getActivity());
            }
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The window feature is requested here, before the first show(), on the new instance
            // only.
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setIndeterminate(true);
        }
        if (mProgressDialog != null) {
            // An empty title leaves the previous title in place, while the message is replaced on
            // every call.
            if (!TextUtils.isEmpty(title)) {
                mProgressDialog.setTitle(title);
            }
            mProgressDialog.setMessage(message);
            mProgressDialog.show();
        }
        // Returns null when no dialog existed yet and the fragment had no activity.
        return mProgressDialog;
    }

    public void hideLoadingProgressDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    public void showProgressBar(final RelativeLayout progressLayout) {
        if (progressLayout != null && progressLayout.getVisibility() == View.GONE) {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar(final RelativeLayout progressLayout) {
        if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
            // Hides after a 10 ms delay on mHandler; visibility is checked at call time, not when
            // the runnable runs.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressLayout.setVisibility(View.GONE);
                }
            }, 10);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clear();
        hideLoadingProgressDialog();
        // Dropping the reference means a later showProgressDialog call builds a new dialog.
        mProgressDialog = null;
    }

    /**
     * The type value is passed unchanged into GetSTSTokenEvent so subscribers can tell which
     * request the token was fetched for.
     */
    public void getSTSToken(final int type) {
        ResponseHandlerInterface response = new BaseJsonHandler<STSToken>() {
            @Override
            protected STSToken parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                LogUtil.d("--getSTSToken rawJsonData==" + rawJsonData);
                return mGson.fromJson(rawJsonData, STSToken.class);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, STSToken response) {
                // super dismisses the progress dialog and runs the login check before the token is
                // stored.
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                if (response != null) {
                    // A null token leaves the stored token and expiration alone and posts no
                    // event.
                    BaseApplication.mSTSToken = response;
                    SharedPreferencesUtil.saveOSSExpried(response.expiration);
                    EventBus.getDefault().post(new GetSTSTokenEvent(type));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, STSToken errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
            }
        };
        HttpManager.getInstance().getSTSToken(response);
    }

    /**
     * 普通弹出框的生成函数
     *
     * @param windowWidth  窗口宽度
     * @param windowHeigth 窗口高度
     * @param gravity      窗口位置
     * @return
     */
    public Dialog buildAlertDialog(View dialogView, int windowWidth, int windowHeigth, int gravity) {
        // Touching outside the dialog cancels it.
        Dialog alertDialog = new Dialog(getActivity(), R.style.fullscreendialog);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setContentView(dialogView);
        Window window = alertDialog.getWindow();
        // A transparent window, so only the inflated layout's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(windowWidth, windowHeigth);
        window.setGravity(gravity);
        // Pans the window instead of resizing it, and keeps the keyboard hidden when the dialog
        // opens.
        int softinputMode = LayoutParams.SOFT_INPUT_ADJUST_PAN
                | LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        window.setSoftInputMode(softinputMode);
        return alertDialog;
    }
}
