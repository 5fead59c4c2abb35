/*
 * Hosts the login flow's fragments in one container, starting with LoginFragment, and maps the
 * back key onto that fragment stack.
 */
package com.bradaria.motupai.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;

/**
 * 登录界面的容器：LoginFragment 及其后的注册、找回密码界面都加在 mRootId 上。
 * LoginFragment 退出（栈里只剩它时 BaseActivity.remove）即关闭本界面。
 */
public class LoginActivity extends BaseActivity {

	private RelativeLayout mRootLayout;

	public static void show(boolean isClear) {
		Intent intent = new Intent(BaseApplication.mCurrentActivity, LoginActivity.class);
		if (isClear) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		BaseApplication.mCurrentActivity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);
		mRootLayout = (RelativeLayout) findViewById(R.id.fragment_activity_root);
		// Set before LoginFragment.add so the fragment is placed into this layout.
		mRootId = mRootLayout.getId();
		LoginFragment.add(mRootId);
	}

	@Override
	public void initArgs() {
	}

	@Override
	public void clear() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键：栈里多于一个时退回上一个，否则关闭登录界面
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mFragmentStack.size() > 1) {
				// The top fragment is the last entry in mFragmentStack.
				remove(mRootId, mFragmentStack.get(mFragmentStack.size() - 1));
			} else {
				finish();
			}
			// Back is always consumed here, so the default handling never runs for it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
