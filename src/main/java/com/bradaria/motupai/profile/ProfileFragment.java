/*
 * Shows the profile screen: the current user's display name and avatar, plus entries for messages,
 * feedback, settings and sharing. initView fills the header from the cached
 * BaseApplication.mCurrentUser and schedules getUserInfo 300 ms later; that refresh copies the
 * server's fields into the cached user, stores it through UserManager, posts UploadAvatarEvent and
 * redraws through setView. The fragment is registered on EventBus from onCreate to onDestroy. A
 * login-status event re-runs initView and an info-update event triggers a new fetch. Logout goes
 * from showLogoutDialog to logoutAction, which on success logs the activity out, broadcasts the
 * login change and closes this screen.
 */
package com.bradaria.motupai.profile;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.event.UpdateInfoEvent;
import com.bradaria.motupai.event.UpdateLoginStatusEvent;
import com.bradaria.motupai.event.UploadAvatarEvent;
import com.bradaria.motupai.login.LoginActivity;
import com.bradaria.motupai.manager.UserManager;
import com.bradaria.motupai.mode.User;
import com.bradaria.motupai.mode.response.BaseResponse;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.loopj.android.http.ResponseHandlerInterface;
import com.tendcloud.tenddata.TCAgent;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EFragment(R.layout.profile)
public class ProfileFragment extends BaseFragment {
    static final String TAG = "profile";
    Handler mHandler;
    Dialog mLogoutDialog;

    LayoutInflater mInflater;
    boolean mIsFirstLoad = true;
    Dialog mShareDialog;
    LinearLayout mDialogView;

    /**
     * Header height keeps a 750:420 ratio to screen width. With integer division, a 1080 px wide
     * screen gives 1080*420/750 = 604.
     */
    int titleHeight = BaseApplication.mScreenWidth * 420 / 750;


    @ViewById(R.id.profile_root)
    RelativeLayout mRootLayout;
    @ViewById(R.id.profile_back)
    ImageView mBackImg;
    @ViewById(R.id.profile_avatar)
    ImageView mAvatarImg;
    @ViewById(R.id.profile_username)
    TextView mUsernameTxt;
    @ViewById(R.id.profile_title_layout)
    RelativeLayout mTitleLayout;


    public static void add(int containerViewId) {
        Bundle args = new Bundle();
        args.putInt("fragment_id", containerViewId);
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext, ProfileFragment_.class.getName(), args);
        ((BaseActivity) BaseApplication.mCurrentActivity).add(containerViewId, fragment, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mHandler = new Handler();
        // Registration happens before super.onCreate and is paired with unregister in onDestroy,
        // so events are received for the whole fragment lifetime, even while the view is
        // destroyed.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.d("--mBaseLayout==" + mRootLayout);
        mIsFirstLoad = mRootLayout == null ? true : false;

        // A reused root view that still has a parent is detached first, because Android throws if
        // a view with a parent is added to another container.
        if (mRootLayout != null && mRootLayout.getParent() != null) {
            ((ViewGroup) mRootLayout.getParent()).removeAllViews();
        }
        return mRootLayout;
    }

    @Override
    public void onStart() {
        TCAgent.onPageStart(getActivity(), "\u6211\u7684");
        super.onStart();
    }

    @Override
    public void onStop() {
        TCAgent.onPageEnd(getActivity(), "\u6211\u7684");
        super.onStop();
    }


    @AfterViews
    // 页面被盖住时视图已释放（AndroidAnnotations 4 在 onDestroyView 置空），跳过；回到本页时重新执行
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void initView() {
        // The title area is resized to the ratio-based titleHeight each time the views are bound.
        mTitleLayout.getLayoutParams().height = titleHeight;
        mBackImg.setSelected(true);
        if (BaseApplication.checkLogin()) {
            // Nickname is preferred, with the username as fallback when the nickname is empty.
            if (TextUtils.isEmpty(BaseApplication.mCurrentUser.nickname)) {
                mUsernameTxt.setText(BaseApplication.mCurrentUser.username);
            } else {
                mUsernameTxt.setText(BaseApplication.mCurrentUser.nickname);
            }
            HttpManager.getInstance().loadEditAvatar(mAvatarImg, BaseApplication.mCurrentUser.avator_url, R.drawable.headimg_null);

        } else {
            mUsernameTxt.setText(R.string.profile_not_login);
        }
        // The server refresh is delayed by 300 ms; mHandler was created in onCreate, so it exists
        // by now.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getUserInfo();
            }
        }, 300);

    }

    /**
     * The parameter type is Object, so every posted event arrives here and is filtered with
     * instanceof. The two checks are independent rather than exclusive.
     */
    public void onEventMainThread(Object obj) {
        if (obj instanceof UpdateLoginStatusEvent) {
            // After login or logout, the header is rebuilt. IgnoreWhen on initView skips this
            // while the view is destroyed.
            initView();
        }
        if (obj instanceof UpdateInfoEvent) {
            getUserInfo();
        }
    }

    @SuppressLint("InflateParams")
    public void share() {
        // The share dialog and its view are built once and reused. This uses mInflater, which is
        // only set in onCreateView.
        if (mShareDialog == null) {
            mDialogView = (LinearLayout) mInflater.inflate(R.layout.share_pop,
                    null);
            mShareDialog = buildAlertDialog(mDialogView,
                    BaseApplication.mScreenWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        }
        // Only the title comes from resources; the image is null and the content and link are
        // empty.
        if (!mShareDialog.isShowing()) {
            String mShareImg = null;
            String mShareTitle = BaseApplication.getResString(R.string.share_artplus);
            String mShareContent = "";
            String mShareUrl = "";

            CommonUtil.showShareDialog(mDialogView, mShareDialog, mInflater, mShareImg, mShareTitle, mShareContent, mShareUrl);
        }
    }

    @Click({R.id.profile_back, R.id.profile_avatar,
            R.id.profile_message_layout, R.id.profile_share_layout, R.id.profile_setting_layout,
            R.id.profile_feedback_layout})
    public void actionClick(View view) {
        switch (view.getId()) {
            case R.id.profile_back:
                backAction(mFragmentId);
                break;
            case R.id.profile_avatar:
                // Tapping the avatar opens login only when nobody is logged in; for a logged-in
                // user it does nothing.
                if (!BaseApplication.checkLogin()) {
                    LoginActivity.show(false);
                }
                break;
            case R.id.profile_message_layout:
                // Child screens are added into the same container this fragment occupies.
                MessageListFragment.add(mFragmentId, "");
                break;
            case R.id.profile_feedback_layout:
                FeedbackListFragment.add(mFragmentId);
                break;
            case R.id.profile_share_layout:
                share();
                break;

            case R.id.profile_setting_layout:
                SettingFragment.add(mFragmentId);
                break;
        }
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void setView() {
        // Unlike initView, this checks mCurrentUser for null directly. An empty avatar URL sets
        // the placeholder image without a network load.
        if (BaseApplication.mCurrentUser != null) {
            if (TextUtils.isEmpty(BaseApplication.mCurrentUser.nickname)) {
                mUsernameTxt.setText(BaseApplication.mCurrentUser.username);
            } else {
                mUsernameTxt.setText(BaseApplication.mCurrentUser.nickname);
            }

            if (TextUtils.isEmpty(BaseApplication.mCurrentUser.avator_url)) {
                mAvatarImg.setImageResource(R.drawable.headimg_null);
            } else {
                HttpManager.getInstance().loadEditAvatar(mAvatarImg, BaseApplication.mCurrentUser.avator_url, R.drawable.headimg_null);
            }

        }
    }

    @SuppressLint("InflateParams")
    public void showLogoutDialog(String title, String content) {
        // The view is inflated on every call but used only when a new dialog is built.
        RelativeLayout dialogView = (RelativeLayout) mInflater.inflate(R.layout.common_alert_dialog, null);
        // If the logout dialog is already showing, the call does nothing. Otherwise a fresh dialog
        // replaces any earlier one.
        if (mLogoutDialog == null || !mLogoutDialog.isShowing()) {
            // The dialog is centred and its width is the screen width minus 160 dp.
            mLogoutDialog = buildAlertDialog(dialogView, BaseApplication.mScreenWidth - CommonUtil.dip2px(160), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

            TextView titleTxt = (TextView) dialogView.findViewById(R.id.common_alert_dialog_title);
            TextView contentTxt = (TextView) dialogView.findViewById(R.id.common_alert_dialog_content);
            TextView cancelTxt = (TextView) dialogView.findViewById(R.id.common_alert_dialog_cancel);
            TextView confirmTxt = (TextView) dialogView.findViewById(R.id.common_alert_dialog_confirm);
            confirmTxt.setText(R.string.common_confirm);
            titleTxt.setText(title);
            contentTxt.setText(content);
            confirmTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLogoutDialog.dismiss();
                    // The dialog is dismissed before the request starts, so the progress dialog
                    // opened in onStart is not stacked on top of it.
                    logoutAction();
                }
            });
            cancelTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLogoutDialog.dismiss();
                }
            });
            mLogoutDialog.show();
        }
    }

    public void logoutAction() {
        BaseJsonHandler<BaseResponse> response = new BaseJsonHandler<BaseResponse>() {
            @Override
            public void onStart() {
                // The progress dialog shown here is hidden in both onSuccess and onFailure.
                showProgressDialog("", "注销...", 0);
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseResponse response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                if (!CommonUtil.hasError(response)) {
                    // The response can arrive after the fragment has left its activity; in that
                    // case the logout, broadcast and close are all skipped.
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).logout();
                        // This fragment is also registered, so the event reaches its own
                        // onEventMainThread as well as other listeners.
                        EventBus.getDefault().post(new UpdateLoginStatusEvent());
                        backAction(mFragmentId);
                    }
                }
                hideLoadingProgressDialog();
            }

            @Override
            protected BaseResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return mGson.fromJson(rawJsonData, BaseResponse.class);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseResponse errorResponse) {
                // A 200 status reaching onFailure points to a body that could not be parsed, so a
                // data-format message is shown; any other status is reported as a network problem.
                if (statusCode == 200) {
                    BaseApplication.showToast(R.string.data_format_error);
                } else {
                    BaseApplication.showToast(R.string.network_exception);
                }
                hideLoadingProgressDialog();
            }
        };
        HttpManager.getInstance().logout(response);
    }

    public void getUserInfo() {
        ResponseHandlerInterface response = new BaseJsonHandler<User>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, User response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                // A null parse result leaves both the cached user and the screen unchanged.
                if (response != null) {
                    EventBus.getDefault().post(new UploadAvatarEvent());
                    // Phone, avatar URL, username and nickname overwrite the cached user, and the
                    // updated user is stored through UserManager. This only happens when someone
                    // is logged in.
                    if (BaseApplication.mCurrentUser != null) {
                        BaseApplication.mCurrentUser.phone = response.phone;
                        BaseApplication.mCurrentUser.avator_url = response.avator_url;
                        BaseApplication.mCurrentUser.username = response.username;
                        BaseApplication.mCurrentUser.nickname = response.nickname;
                        UserManager.getInstance().insertOrUpdate(BaseApplication.mCurrentUser);
                    }
                    // setView still runs when there is no cached user, and in that case it changes
                    // nothing.
                    setView();
                }
            }

            @Override
            protected User parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return mGson.fromJson(rawJsonData, User.class);
            }
        };
        HttpManager.getInstance().getUserInfo(response);
    }

    @Override
    public void onDestroy() {
        // Unregistering pairs with the registration in onCreate, so the bus stops delivering
        // events to a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void clear() {

    }

    @Override
    public void initArgs(Bundle args) {
        if (args != null) {
            // The id stored by add() becomes mFragmentId, which back navigation and child screens
            // use as their container.
            mFragmentId = args.getInt("fragment_id");
        }

    }

}
