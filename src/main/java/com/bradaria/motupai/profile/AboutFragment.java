/*
 * Shows the about screen, with the app version and buttons to go back or to open the user
 * agreement page. add builds the generated AboutFragment_ with the id of the hosting container,
 * initArgs reads that id back, and the click handler uses it for both kinds of navigation. The
 * root view is cached across view re-creations, and the version text is set only when the view was
 * built fresh. An UpdateLoginStatusEvent from EventBus reruns that setup. Registration with
 * EventBus in onCreate is paired with unregistration in onDestroy.
 */
package com.bradaria.motupai.profile;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.WebViewFragment;
import com.bradaria.motupai.event.UpdateLoginStatusEvent;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.tendcloud.tenddata.TCAgent;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.ViewById;

/**
 * 关于
 */
@EFragment(R.layout.about)
public class AboutFragment extends BaseFragment {

    static final String TAG = "about";

    boolean mIsFirstLoad = true;

    @ViewById(R.id.about_root)
    RelativeLayout mRootLayout;

    @ViewById(R.id.about_version)
    TextView mVersionTxt;

    Handler mHandler;
    LayoutInflater mInflater;

    public static void add(int fragmentId) {
        Bundle bundle = new Bundle();
        bundle.putInt("fragment_id", fragmentId);

        // The generated subclass is instantiated so the annotated view and click bindings take
        // effect. The cast requires the current activity to be a BaseActivity.
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext, AboutFragment_.class.getName(), bundle);
        ((BaseActivity) BaseApplication.mCurrentActivity).add(fragmentId, fragment, TAG);
    }

    @Override
    public void initArgs(Bundle args) {
        // Null args leave mFragmentId unchanged.
        if (args != null) {
            mFragmentId = args.getInt("fragment_id");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mHandler = new Handler();

        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Page-start tracking here pairs with the page-end call in onStop, which uses the same
        // name string.
        TCAgent.onPageStart(getActivity(), "\u5173\u4e8e\u753b+");
        super.onStart();
    }

    @Override
    public void onStop() {
        TCAgent.onPageEnd(getActivity(), "\u5173\u4e8e\u753b+");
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
        mInflater = inflater;

        super.onCreateView(inflater, container, savedInstanceState);

        LogUtil.d("--mBaseLayout==" + mRootLayout);

        // mRootLayout is null until the first inflation, so null is returned and the
        // AndroidAnnotations-generated code inflates the layout. After that it holds the earlier
        // root, which is reused.
        mIsFirstLoad = mRootLayout == null;// 已初始化过的根布局需先从原父控件移除再返回

        if (mRootLayout != null) {
            // A view can have only one parent, so a cached root that is still attached is
            // detached, by clearing every child of its old parent, before it is returned.
            if (mRootLayout.getParent() != null) {
                ((ViewGroup) mRootLayout.getParent()).removeAllViews();
            }
        }
        return mRootLayout;
    }

    @AfterViews
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void initView() {
        // Skipped when the cached root was reused, since its text was already set on the first
        // build.
        if (mIsFirstLoad) {
            mVersionTxt.setText(CommonUtil.getVersion());
        }
    }

    // 更新UI
    public void onEventMainThread(Object event) {
        // All other event types posted to the default EventBus are ignored.
        if (event instanceof UpdateLoginStatusEvent) {
            initView();
        }
    }

    @Click({R.id.about_back, R.id.about_user_contract})
    public void actionClick(View view) {
        switch (view.getId()) {
            case R.id.about_back:
                // Both targets navigate within the container id that was passed to add.
                backAction(mFragmentId);
                break;

            case R.id.about_user_contract:
                WebViewFragment.add(mFragmentId, "https://app.example/static/use_agreement.html", "");
                break;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void clear() {

    }
}
