/*
 * Settings screen built as an AndroidAnnotations fragment. add() instantiates the generated
 * SettingFragment_ with the container id in its arguments, initArgs() reads that id back into
 * mFragmentId, and every navigation from here passes the same id on. initView() picks which rows
 * show from the login state, and it runs again whenever an UpdateLoginStatusEvent arrives through
 * EventBus, so a login made elsewhere refreshes this screen. Taps are routed through
 * actionClick(), which opens child screens, the store page, the login screen or a dialog that
 * confirms clearing the image cache.
 */
package com.bradaria.motupai.profile;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.event.UpdateLoginStatusEvent;
import com.bradaria.motupai.login.LoginActivity;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.tendcloud.tenddata.TCAgent;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.setting)
public class SettingFragment extends BaseFragment {

    /**
     * Tag under which add() registers the fragment with the hosting activity.
     */
    static final String TAG = "setting";
    
    @ViewById(R.id.setting_root)RelativeLayout mRootLayout;
    @ViewById(R.id.setting_account_layout)RelativeLayout mAccountLayout;
    @ViewById(R.id.setting_cache_layout)RelativeLayout mCacheLayout;
    @ViewById(R.id.setting_login)TextView mLoginTxt;
    LayoutInflater mInflater;
    Dialog mClearCacheDialog;
    Dialog mSelectAvatarDialog;
    Handler mHandler;
	/**
	 * Stays true until onCreateView() finds a root layout already bound from a previous creation.
	 */
	boolean mIsFirstLoad = true;
    
    /**
     * The container id travels under "fragment_id", the same key initArgs() reads. The activity
     * that is current at call time must be a BaseActivity, or the cast throws.
     */
    public static void add(int containerViewId) {
        Bundle args = new Bundle();
        args.putInt("fragment_id", containerViewId);
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext, SettingFragment_.class.getName(), args);
        ((BaseActivity)BaseApplication.mCurrentActivity).add(containerViewId, fragment, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mHandler = new Handler();
        // Registering here and unregistering in onDestroy() keeps the subscription for the whole
        // fragment lifetime, including while its view is torn down.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onStart() {
    	// The page label must match the one in onStop() so the analytics agent can pair the start
    	// with the end.
    	TCAgent.onPageStart(getActivity(), "设置");
    	super.onStart();
    }

    @Override
    public void onStop() {
    	TCAgent.onPageEnd(getActivity(), "设置");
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		super.onCreateView(inflater, container, savedInstanceState);
		LogUtil.d("--mBaseLayout==" + mRootLayout);
		// On the first creation nothing is bound yet, so the flag becomes true and null is
		// returned. Later calls return the layout kept in the field. Its old parent is emptied
		// with removeAllViews, which removes every child that parent held, not only this layout.
		mIsFirstLoad = mRootLayout == null;
		// Reuse the already built root view; detach it from its previous parent first
		if (mRootLayout != null && mRootLayout.getParent() != null) {
			((ViewGroup) mRootLayout.getParent()).removeAllViews();
		}
		return mRootLayout;
	}
    
    @AfterViews
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED) // 被盖住时视图已释放，回到本页时重新执行
    public void initView() {
        // Logged in hides the login prompt and shows the account row (hidden while logged out, when
        // the user logs in from here); logged out hides the account row, shows the prompt again and
        // gives the cache row a 12dp top margin in its place.
        if (BaseApplication.checkLogin()) {
            mLoginTxt.setVisibility(View.GONE);
            mAccountLayout.setVisibility(View.VISIBLE);
        } else {
            mAccountLayout.setVisibility(View.GONE);
            mLoginTxt.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCacheLayout.getLayoutParams();
            // Only the logged-out branch sets this margin; the logged-in branch leaves the layout
            // params as they are.
            lp.setMargins(0, CommonUtil.dip2px(12), 0, 0);
        }
    }

    /**
     * EventBus delivers every posted event type to this Object parameter on the main thread, and
     * only login status changes rebuild the row visibility.
     */
    public void onEventMainThread(Object object) {
        if (object instanceof UpdateLoginStatusEvent) {
            initView();
        }
    }

    @Click({R.id.setting_back, R.id.setting_account_layout, R.id.setting_cache_layout,
            R.id.setting_about_layout, R.id.setting_comment_layout, R.id.setting_login})
    public void actionClick(View view) {
        // The branches that open screens or go back pass mFragmentId, so child screens and back
        // navigation act on the same container this fragment was added to.
        switch(view.getId()) {
        case R.id.setting_back:
        	backAction(mFragmentId);
        	break;
        case R.id.setting_account_layout:
        	UserInfoFragment.add(mFragmentId);
        	break;
        case R.id.setting_cache_layout:
            String title = BaseApplication.getResString(R.string.setting_cache);
            String content = BaseApplication.getResString(R.string.setting_clear_cache_tip);
            showClearCacheDialog(title, content);
            break;
        case R.id.setting_about_layout:
        	AboutFragment.add(mFragmentId);
        	break;
        case R.id.setting_comment_layout:
            macketComment();
        	break;
        case R.id.setting_login:
            LoginActivity.show(false);
            break;
        }
    }

    public void macketComment() {
        // The market scheme opens the store page for this app's own package name; with no app-store
        // app on the device nothing opens.
        String mAddress = "market://details?id=" + BaseApplication.mContext.getPackageName();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse(mAddress));
        try {
            // When no activity handles the intent, startActivity throws ActivityNotFoundException,
            // and the catch turns the tap into a no-op.
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
        }
    }


    @SuppressLint("InflateParams")
	public void showClearCacheDialog(String title, String content) {
    	// The layout is inflated on every call but used only when no clear-cache dialog is on
    	// screen, so a tap while one is showing changes nothing.
    	RelativeLayout dialogView = (RelativeLayout) mInflater.inflate(R.layout.common_alert_dialog, null);
        if (mClearCacheDialog == null || (!mClearCacheDialog.isShowing())) {
            // Width is the screen width less dip2px(160). If the screen is 1080 wide and
            // dip2px(160) returns 480, the dialog is 600 wide, centred, with its height fitted to
            // the content.
            mClearCacheDialog = buildAlertDialog(dialogView, BaseApplication.mScreenWidth - CommonUtil.dip2px(160), 
            		WindowManager.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

            TextView titleTxt = (TextView) dialogView.findViewById(R.id.common_alert_dialog_title);
            TextView contentTxt = (TextView) dialogView.findViewById(R.id.common_alert_dialog_content);
            TextView cancelTxt = (TextView) dialogView.findViewById(R.id.common_alert_dialog_cancel);
            TextView confirmTxt = (TextView) dialogView.findViewById(R.id.common_alert_dialog_confirm);
            
            titleTxt.setText(title);
            contentTxt.setText(content);
            // Confirm is the only path that clears the cache; cancel just dismisses.
            confirmTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClearCacheDialog.dismiss();
                    HttpManager.getInstance().clearImageCache();
                }
            });
            cancelTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClearCacheDialog.dismiss();
                }
            });
            mClearCacheDialog.show();
        }
    }
    
    @SuppressLint("InflateParams")
	public void showSelectAvatarDialog() {
        
        LinearLayout dialogView = (LinearLayout) mInflater.inflate(R.layout.camera_select_dialog, null);
        // Same guard as the clear-cache dialog: a new dialog is built only when none is showing,
        // spanning the full screen width at the bottom.
        if (mSelectAvatarDialog == null || !mSelectAvatarDialog.isShowing()) {
            mSelectAvatarDialog = buildAlertDialog(dialogView, BaseApplication.mScreenWidth, 
            		WindowManager.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            TextView camera = (TextView) dialogView.findViewById(R.id.camera_select_dialog_camera);
            TextView album = (TextView) dialogView.findViewById(R.id.camera_select_dialog_album);
            TextView cancle = (TextView) dialogView.findViewById(R.id.camera_select_dialog_cancel);
            // Each of the three options dismisses the dialog and does nothing else.
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectAvatarDialog.dismiss();
                }
            });
            album.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectAvatarDialog.dismiss();
                }
            });
            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectAvatarDialog.dismiss();
                }
            });
            mSelectAvatarDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate(). Without it the bus would keep a reference to
        // this fragment after it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

	@Override
	public void clear() {
	}

	@Override
	public void initArgs(Bundle bundle) {
        // With no arguments, mFragmentId keeps whatever value it already had.
        if (bundle != null) {
            mFragmentId = bundle.getInt("fragment_id");
        }
	}

}
