/*
 * Base activity for the app's screens, holding a fragment container and a list, mFragmentStack,
 * kept in step with the back stack. onCreate registers the activity in BaseApplication's activity
 * list and then calls the subclass hook initArgs; onDestroy calls clear and unregisters it. add
 * pushes fragments with a back stack entry, while addInTab switches tabs by detaching and
 * reattaching without one. Fragments that implement NeedLoginFragment open the login screen
 * instead when BaseApplication.checkLogin fails. logout and clearCache reset the session held in
 * BaseApplication and in stored preferences.
 */
package com.bradaria.motupai.base;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bradaria.motupai.R;
import com.bradaria.motupai.login.LoginActivity;
import com.bradaria.motupai.login.NeedLoginFragment;
import com.bradaria.motupai.manager.UserManager;
import com.bradaria.motupai.utils.AppShortCutUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.bradaria.motupai.utils.SharedPreferencesUtil;
import com.bradaria.motupai.utils.ViewServer;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;

import org.apache.http.Header;

public abstract class BaseActivity extends FragmentActivity {

    public int offset = 1;
    public int pageSize = 20;

    /**
     * Fragments pushed by add, oldest first; remove drops the matching one, and getTopFragment
     * reads the last one.
     */
    public ArrayList<Fragment> mFragmentStack = new ArrayList<Fragment>();
    public int mRootId;
    /**
     * Container that addInTab adds tab fragments into.
     */
    public int mRootFragmentId;

    FragmentManager mFragmentManager;
    /**
     * Tab last shown by addInTab; it is detached when a different tab is shown.
     */
    Fragment mTabCurrentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before any content view is set, so this runs ahead
        // of the subclass setup in initArgs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Obtained before initArgs so that subclass setup can already add fragments.
        mFragmentManager = getSupportFragmentManager();
        // Adding to the application's list also makes this the current activity there.
        BaseApplication.addStack(this);
        LogUtil.d("--onCrete::" + this);
        initArgs();
        ViewServer.get(this).addWindow(this);
    }

    public Fragment getFragmentByTag(String tag) {
        return mFragmentManager.findFragmentByTag(tag);
    }

    public void add(int id, Fragment newFragment, String fragmentTag) {
        add(id, newFragment, fragmentTag, true);
    }


    public void add(int id, Fragment newFragment, String fragmentTag,
                    boolean isAnimation) {
        LogUtil.d("add Activity==" + this + "fragment==" + newFragment);
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // When login is needed and missing, the transaction is never committed and the fragment is
        // not recorded.
        if (newFragment instanceof NeedLoginFragment && !BaseApplication.checkLogin()) {
            LoginActivity.show(false);
        } else {
            // Each add makes one back stack entry and one list entry, so one popBackStack in
            // remove undoes exactly one add.
            ft.replace(id, newFragment, fragmentTag);
            ft.addToBackStack(null);
            mFragmentStack.add(newFragment);
            ft.commit();
        }

    }

    public void addInTab(int id, Fragment newFragment, String fragmentTag) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        LogUtil.d("addInTab newFragment==" + newFragment);
        if (newFragment instanceof NeedLoginFragment && !BaseApplication.checkLogin()) {
            LoginActivity.show(false);
        } else {
            LogUtil.d("addInTab isDetached==" + newFragment.isDetached());
            LogUtil.d("addInTab isRemoving==" + newFragment.isRemoving());
            LogUtil.d("addInTab isAdded==" + newFragment.isAdded());

            // A tab detached by an earlier switch is reattached with its state; otherwise it is
            // added once to mRootFragmentId. A tab that is already added and attached gets neither
            // step.
            if (newFragment.isDetached() && !newFragment.isRemoving()) {
                ft.attach(newFragment);
                LogUtil.d("addInTab mTabCurrentFragment==" + mTabCurrentFragment);

            } else {
                if (!newFragment.isAdded()) {
                    ft.add(mRootFragmentId, newFragment, fragmentTag);
                }
                LogUtil.d("addInTab add isAdded==" + newFragment.isAdded());

            }
            // The old tab is detached rather than removed, so its state survives and a later
            // addInTab can reattach it. The tab asked for again stays attached.
            if (mTabCurrentFragment != null && mTabCurrentFragment != newFragment) {
                ft.detach(mTabCurrentFragment);
            }

            mTabCurrentFragment = newFragment;
            // No back stack entry is made, so tab switches are not undone by back and
            // mFragmentStack is not touched.
            ft.commit();
            LogUtil.d("addInTab commit isAdded==" + newFragment.isAdded());

        }

    }

    public void remove(int id, Fragment fragment) {
        // IndexActivity always pops, even its last fragment. Other activities finish instead when
        // one or no fragment remains, e.g. with two fragments the first remove pops, and the next
        // finishes the activity.
        if (this instanceof IndexActivity) {
            mFragmentManager.popBackStack();
            // The list entry is matched by object, while popBackStack drops the newest entry.
            mFragmentStack.remove(fragment);
        } else {
            if (mFragmentStack.size() > 1) {
                mFragmentManager.popBackStack();
                mFragmentStack.remove(fragment);
            } else {
                finish();
            }
        }
    }

    public BaseFragment getTopFragment() {
        // Returns null when nothing was pushed; the top entry is cast, so it has to be a
        // BaseFragment.
        return mFragmentStack != null && mFragmentStack.size() > 0 ? (BaseFragment) mFragmentStack
                .get(mFragmentStack.size() - 1) : null;
    }

    public abstract void clear();

    public Dialog buildAlertDialog(View view, int width, int height,
                                   int gravity) {
        // The caller still has to show the returned dialog.
        Dialog center = new Dialog(this, R.style.fullscreendialog);
        center.setCanceledOnTouchOutside(true); // Sets whether this dialog is canceled when touched outside the window's bounds. If setting to true, the dialog is set to be cancelable if not already set.
        center.setContentView(view);
        Window center_window = center.getWindow();
        // A transparent window background leaves only the passed view visible; width and height go
        // straight to the window layout.
        center_window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        center_window.setLayout(width, height);
        center_window.setGravity(gravity);
        center_window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return center;
    }

    public void clearFragment(int id) {

        // Outside IndexActivity, with three fragments: i=2 and i=1 pop, leaving one, so i=0
        // finishes the activity.
        int len = mFragmentStack.size();
        // remove from the top, since remove() pops the back stack and shrinks the list
        for (int i = len - 1; i >= 0; i--) {
            remove(id, mFragmentStack.get(i));
        }
    }

    public void logout() {
        // Runs only when both the user id and the user object are set; otherwise nothing happens.
        if (!TextUtils.isEmpty(BaseApplication.mUserId) && BaseApplication.mCurrentUser != null) {

            UserManager.getInstance().logoutAction(BaseApplication.mCurrentUser.user_id);
            AppShortCutUtil.deleteShortCut(BaseApplication.mContext, SplashActivity.class);
            // Clears both the in-memory session and the stored account before the index screen is
            // shown.
            clearCache();
            IndexActivity.show(true, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("--BaseActivity requestCode==" + requestCode + "--resultCode==" + resultCode + "this::" + this);
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded to the share SDK so its share and login flows receive their results.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

    }

    public void clearCache() {
        BaseApplication.clear();
        SharedPreferencesUtil.clearAccount();
    }

    @Override
    protected void onStart() {
        LogUtil.d("--onStart::" + this);
        super.onStart();
    }

    @Override
    protected void onResume() {
        LogUtil.d("--onResume::" + this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        LogUtil.d("--onPause::" + this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtil.d("--onStop::" + this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtil.d("--onDestroy::" + this);
        // The subclass clear runs first, while the activity is still in the application's list.
        clear();
        BaseApplication.removeStack(this);
        super.onDestroy();
        ViewServer.get(this).removeWindow(this);
    }

    public abstract void initArgs();

    /**
     * Inner class, so each handler holds a reference to its activity. onSuccess does nothing
     * unless overridden.
     */
    public abstract class BaseJsonHandler<T> extends BaseJsonHttpResponseHandler<T> {

        @Override
        public void onStart() {
            super.onStart();
            LogUtil.d("onStart showloading::" + this);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, T response) {

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, T errorResponse) {
            // Every failure, whatever its status code or cause, shows the same data-format
            // message.
            BaseApplication.showToast(R.string.data_format_error);
        }

    }


}
