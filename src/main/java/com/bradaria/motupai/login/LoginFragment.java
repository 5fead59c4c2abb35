/*
 * Login screen that offers account/password login and social-platform login through UMShareAPI,
 * both ending in a server login request sent through HttpManager. On a clean response the token
 * fields of the top-level response are copied into its User extra, then afterLogin closes the
 * fragment, stores the user in UserManager, posts UpdateLoginStatusEvent and starts a template
 * sync, while bindPush sets the JPush alias to the user id. For social login the click handler
 * stores the platform key in mType before asking for profile data, and the auth callback reads
 * mType to decide which map keys hold the id, nickname and avatar. Page visibility is reported to
 * TCAgent in onStart and onStop.
 */
package com.bradaria.motupai.login;

import android.annotation.SuppressLint;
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

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.event.UpdateLoginStatusEvent;
import com.bradaria.motupai.manager.UserManager;
import com.bradaria.motupai.mode.User;
import com.bradaria.motupai.mode.response.UserResponse;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.bradaria.motupai.utils.SharedPreferencesUtil;
import com.loopj.android.http.ResponseHandlerInterface;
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
import org.apache.http.Header;

@EFragment(R.layout.login)
@SuppressLint("HandlerLeak")
public class LoginFragment extends BaseFragment {
	static final String TAG = "login";

	// ============================变量
	boolean mIsFirstLoad = true;
	LayoutInflater mInflater;
	String mLoginName, mPassword;
	int mSource;	// 跳转到登录界面时源界面
	/**
	 * Must be set before each getPlatformInfo call, because umAuthListener compares it against the
	 * platform keys and also passes it on as the login source.
	 */
	String mType;	// 登录类型

	// ==========================View
	@ViewById(R.id.login_root)
	RelativeLayout mRootLayout;
	@ViewById(R.id.login_mobile)
	EditText mMobileExt;
	@ViewById(R.id.login_password)
	EditText mPasswordExt;
	@ViewById(R.id.login_password_show)
	TextView mPasswordShow;

	// 添加
	public static void add(int containerViewId) {
		// The container id travels under "fragment_id"; initArgs reads the same key back into
		// mFragmentId, which back navigation and the reset-password and register screens use as
		// their container.
		Bundle args = new Bundle();
		args.putInt("fragment_id", containerViewId);
		// BaseApplication.mCurrentActivity is cast to BaseActivity, so this only works while the
		// current activity is one.
		Fragment fragment = Fragment.instantiate(BaseApplication.mContext,LoginFragment_.class.getName(), args);
		((BaseActivity) BaseApplication.mCurrentActivity).add(containerViewId, fragment,LoginFragment.TAG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		super.onCreateView(inflater, container, savedInstanceState);
		LogUtil.d("--mBaseLayout==" + mRootLayout);
		// True only while mRootLayout is still null, that is, before view injection has filled it.
		mIsFirstLoad = mRootLayout == null;
		if (mRootLayout == null) {
		} else {
			if (mRootLayout.getParent() != null) {
			}
		}
		return mRootLayout;
	}

	@Override
	public void onStart() {
		// Paired with onPageEnd in onStop under the same page name, so the analytics start and end
		// events match.
		TCAgent.onPageStart(getActivity(),"登录");
		super.onStart();
	}

	@Override
	public void onStop() {
		TCAgent.onPageEnd(getActivity(),"登录");
		super.onStop();
	}

	@AfterViews
	public void initView() {
		// Setting a click listener, even a null one, makes the root clickable, so taps on empty
		// space are consumed here instead of reaching views beneath the fragment.
		mRootLayout.setOnClickListener(null);
	}

	@Click({ R.id.login_back, R.id.login_create_account,
			R.id.by_verification_code, R.id.login_by_weixin,
			R.id.login_by_weibo, R.id.login_by_qq, R.id.login_by_twitter,
			R.id.login_by_facebook, R.id.forget_password,
			R.id.login_password_show, R.id.login_action })
	public void actionClick(View v) {
		switch (v.getId()) {
		case R.id.login_back:
			// Every case falls through to the keyboard hiding at the end; by_verification_code has
			// no case, so for it only that hiding runs.
			backAction(mFragmentId);
			break;
		case R.id.login_password_show:
			TCAgent.onEvent(getActivity(),"点击显示密码","登录页");
			// Passes the button's current selected state; showPassword flips it.
			showPassword(mPasswordShow.isSelected());
			break;
		case R.id.login_action:
			TCAgent.onEvent(getActivity(),"登录","用户名密码登录");
			login();
			break;
		case R.id.forget_password:
			ResetPasswordFragment.add(mFragmentId);
			break;
		case R.id.login_create_account:
			RegistFragment.add(mFragmentId);
			break;
		case R.id.login_by_facebook:
			TCAgent.onEvent(getActivity(),"登录","facebook登录");
			mType = "facebook";
			// Each social case records mType and then requests profile data; the result arrives
			// asynchronously in umAuthListener.onComplete.
			UMShareAPI.get(BaseApplication.mContext).getPlatformInfo(getActivity(),
					SHARE_MEDIA.FACEBOOK, umAuthListener);
			break;
		case R.id.login_by_twitter:
			TCAgent.onEvent(getActivity(),"登录","twitter登录");
			mType = "twitter";
			UMShareAPI.get(BaseApplication.mContext).getPlatformInfo(getActivity(),
					SHARE_MEDIA.TWITTER, umAuthListener);
			break;
		case R.id.login_by_qq:
			TCAgent.onEvent(getActivity(),"登录","qq登录");
			mType = "qq";
			UMShareAPI.get(BaseApplication.mContext).getPlatformInfo(getActivity(),
					SHARE_MEDIA.QQ, umAuthListener);
			break;
		case R.id.login_by_weixin:
			mType = "weixin";
			TCAgent.onEvent(getActivity(),"登录","微信登录");
			UMShareAPI.get(BaseApplication.mContext).getPlatformInfo(getActivity(),
					SHARE_MEDIA.WEIXIN, umAuthListener);
			break;
		case R.id.login_by_weibo:
			mType = "weibo";
			TCAgent.onEvent(getActivity(),"登录","微博登录");
			UMShareAPI.get(BaseApplication.mContext).getPlatformInfo(getActivity(),
					SHARE_MEDIA.SINA, umAuthListener);
			break;
		}

		// Runs after any listed click, so neither input field keeps the soft keyboard open.
		showSoftKeyBoard(mMobileExt, false);
		showSoftKeyBoard(mPasswordExt, false);
	}

	UMAuthListener umAuthListener = new UMAuthListener() {

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			// Failed or refused authorization only shows the throwable's message; no login request
			// is made.
			BaseApplication.showToast(t.getMessage());
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int action,
				Map<String, String> data) {
			// 只记录返回的字段名，不记录令牌等值
			String temp = "";
			// Builds a newline-separated list of the returned keys, e.g. "openid\nscreen_name\n".
			for (String key : data.keySet()) {
				temp += key + "\n";
			}
			LogUtil.d("onComplete::" + temp);
			String openid = null, icon = null, nick = null;
			// Each platform names its fields differently: twitter supplies no avatar, so icon
			// stays null, the douban branch leaves all three null, and an unmatched mType still
			// reaches thirdLogin with nulls.
			if (mType.equals("qq")) {
				icon = data.get("profile_image_url");
				openid = data.get("openid");
				nick = data.get("screen_name");
			} else if (mType.equals("weixin")) {
				openid = data.get("openid");
				icon = data.get("profile_image_url");
				nick = data.get("screen_name");
			} else if (mType.equals("weibo")) {
				openid = data.get("id");
				icon = data.get("profile_image_url");
				nick = data.get("screen_name");
			} else if (mType.equals("facebook")) {
				openid = data.get("id");
				icon = data.get("profilePictureUri");
				nick = data.get("name");
			} else if (mType.equals("twitter")) {
				openid = data.get("uid");
				nick = data.get("username");
			} else if (mType.equals("douban")) {

			}

			// mType becomes the source, which thirdLogin later stores as the user's user_type.
			thirdLogin(mType, openid, nick, icon);
		}

		// Cancelling does nothing: no toast and no request.
		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
		}
	};

	public void showPassword(boolean isShow) {
		// Selected means plain text is visible; e.g. isShow false makes the button selected, the
		// field switches to HideReturnsTransformationMethod and the label becomes the not-display
		// string.
		mPasswordShow.setSelected(!isShow);
		if (mPasswordShow.isSelected()) {
			mPasswordShow.setText(R.string.password_not_display);
			mPasswordExt
					.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
		} else {
			mPasswordShow.setText(R.string.password_display);
			mPasswordExt
					.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
		}
	}

	/**
	 * 登录
	 */
	public void login() {
		// 检查UserName
		if (TextUtils.isEmpty(mMobileExt.getText())
				|| TextUtils.isEmpty(mPasswordExt.getText())) {
			// 未输入用户名
			BaseApplication.showToast(R.string.login_error_username_not_null);
			// Either field empty stops here, before the fields are read or a request is sent.
			return;
		}

		mLoginName = mMobileExt.getText().toString();
		mPassword = mPasswordExt.getText().toString();

		BaseJsonHandler<UserResponse> response = new BaseJsonHandler<UserResponse>() {
			@Override
			public void onStart() {
				String logining = BaseApplication.getResString(R.string.login_ing);
				showProgressDialog("", logining, 0);
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String rawJsonResponse, UserResponse response) {
				super.onSuccess(statusCode, headers, rawJsonResponse, response);
				// The token fields come at the top level of the response, but the User that is
				// stored is response.extra, so they are copied in and update_time is stamped with
				// the current epoch milliseconds; an error response or a null extra leaves the
				// login state unchanged.
				if(!CommonUtil.hasError(response)
				&& response.extra!=null){
					response.extra.access_token = response.access_token;
					response.extra.expires_in = response.expires_in;
					response.extra.refresh_token = response.refresh_token;
					response.extra.token_type = response.token_type;
					response.extra.update_time = System.currentTimeMillis();
					// Password login passes an empty source, unlike thirdLogin, which passes the
					// platform key.
					afterLogin(response.extra,"");
					bindPush(response.extra.user_id);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData,
					UserResponse errorResponse) {
				// Only status 400 gets the wrong-password toast; any other failure just closes the
				// dialog without a message.
				if (statusCode == 400) {
					BaseApplication.showToast(R.string.password_incorrect );
				}
				hideLoadingProgressDialog();
			}

			@Override
			protected UserResponse parseResponse(String rawJsonData,boolean isFailure) throws Throwable {
				// The isFailure flag is not consulted, so error bodies are also parsed as
				// UserResponse, which is how onFailure receives errorResponse.
				return mGson.fromJson(rawJsonData, UserResponse.class);
			}
		};
		HttpManager.getInstance().login(mLoginName, mPassword, response);
	}

	/**
	 * 第三方登录
	 * 
	 * @param openid
	 * @param nick
	 * @param icon
	 */
	public void thirdLogin(final String source, String openid, String nick,
			String icon) {
		BaseJsonHandler<UserResponse> response = new BaseJsonHandler<UserResponse>() {
			@Override
			public void onStart() {
				String logining = BaseApplication.getResString(R.string.login_ing);
				showProgressDialog("", logining, 0);
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String rawJsonResponse, UserResponse response) {
				super.onSuccess(statusCode, headers, rawJsonResponse, response);
				if (!CommonUtil.hasError(response)
						&& response.extra != null) {
					response.extra.access_token = response.access_token;
					response.extra.expires_in = response.expires_in;
					response.extra.refresh_token = response.refresh_token;
					response.extra.token_type = response.token_type;
					response.extra.update_time = System.currentTimeMillis();
					// Only third-party login sets user_type, from the platform key chosen in
					// actionClick.
					response.extra.user_type = source;
					afterLogin(response.extra,source);
					bindPush(response.extra.user_id);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBytes, Throwable throwable) {
				super.onFailure(statusCode, headers, responseBytes, throwable);
			}

			@Override
			protected UserResponse parseResponse(String rawJsonData,boolean isFailure) throws Throwable {
				return mGson.fromJson(rawJsonData, UserResponse.class);
			}
		};
		HttpManager.getInstance().thirdLogin(source, openid, nick, icon, response);
	}

	public void afterLogin(User user, String source) {
		// Closes this fragment first, then updates the login state.
		backAction(mFragmentId);
		// 更新用户信息
		UserManager.getInstance().loginAction(user);
		// Posted after loginAction, so subscribers run once UserManager already holds the new
		// user.
		EventBus.getDefault().post(new UpdateLoginStatusEvent());
		
		// Copies the stored push client id only when it is non-empty, so an existing mPushClientId
		// is never replaced with an empty value.
		if(!TextUtils.isEmpty(SharedPreferencesUtil.getClientId(BaseApplication.mContext))){
			BaseApplication.mPushClientId = SharedPreferencesUtil.getClientId(BaseApplication.mContext);
		}
		//同步模板
		syncTemplate();
	}
	public void syncTemplate(){
		ResponseHandlerInterface response = new BaseJsonHandler<User>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String rawJsonResponse, User response) {
				super.onSuccess(statusCode, headers, rawJsonResponse, response);
			}
			@Override
			protected User parseResponse(String rawJsonData,boolean isFailure) throws Throwable {
				// The response body is ignored and an empty User is returned, so the sync result
				// is not used here.
				return new User();
			}
		};
		HttpManager.getInstance().syncTemplate(response);
	}
	public void bindPush(String userId){
		// Only the alias is supplied, set to the user's id; the callback ignores the result code.
		JPushInterface.setAliasAndTags(BaseApplication.mContext, userId, null, new TagAliasCallback() {
			@Override
			public void gotResult(int responseCode, String alias, Set<String> tags) {
			}
		});
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void clear() {
		// Hides the soft keyboard for both input fields.
		showSoftKeyBoard(mMobileExt, false);
		showSoftKeyBoard(mPasswordExt, false);
	}

	@Override
	public void initArgs(Bundle args) {
		// Null args leave mFragmentId unchanged; a Bundle without the key yields 0.
		if (args != null) {
			mFragmentId = args.getInt("fragment_id");
		}
	}

}
