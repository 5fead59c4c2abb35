/*
 * Splash screen: it goes full screen, runs the login check, and after views are bound waits 1000
 * ms before opening IndexActivity and finishing.
 */
package com.bradaria.motupai.base;

import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.bradaria.motupai.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * 闪屏页
 */
@EActivity(R.layout.splash)
public class SplashActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Runs the login check while the splash is on screen, before the delayed jump to
		// IndexActivity.
		BaseApplication.checkLogin();
	}

	@AfterViews
	public void gotoMain(){
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				IndexActivity.show(false,0);
				// Finishing removes the splash so back does not return to it.
				finish();
			}
		}, 1000);
	}

	@Override
	public void initArgs() {

	}

	@Override
	public void clear() {

	}
}
