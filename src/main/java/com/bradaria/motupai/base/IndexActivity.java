/*
 * Hosts the home screen as two tabs, the camera-and-album IndexFragment and the template
 * CategoryFragment, which addInTab swaps into the content container; other screens are added over
 * them in the root container. initView records both container ids before showing the first tab, so
 * it must run before any fragment is added. Each tab fragment is created once and kept, and the
 * template button is shown only on the camera tab. The back key walks the layers in order:
 * overlays first, then the gallery tab, then the activity itself.
 */
package com.bradaria.motupai.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.bradaria.motupai.R;
import com.bradaria.motupai.event.GetCategoryEvent;
import com.bradaria.motupai.template.CategoryFragment;
import com.bradaria.motupai.template.CategoryFragment_;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 首页：两个tab，IndexFragment（相机+相册）和 CategoryFragment（模板画廊），在 mRootFragmentId 中切换。
 * 其他界面（消息详情、模板详情等）加在 mRootId 上，盖在tab之上。
 * 启动参数 "type"、"bundle"（推送消息）由 IndexFragment 从本界面的 intent 中读取。
 */
@EActivity(R.layout.index_activity)
public class IndexActivity extends BaseActivity {

    @ViewById(R.id.index_activity_root)
    View mRootLayout;

    @ViewById(R.id.index_activity_content)
    View mContentLayout;

    @ViewById(R.id.index_activity_template)
    View mTemplateTab;

    Fragment mIndexFragment;
    Fragment mCategoryFragment;

    /**
     * Static entry point; the work is done by IndexFragment.show.
     */
    public static void show(boolean isClear, int type) {
        IndexFragment.show(isClear, type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    public void initView() {
        mRootId = mRootLayout.getId();
        mRootFragmentId = mContentLayout.getId();
        gotoCameraFragment();
    }

    /**
     * 切到相机tab
     */
    public void gotoCameraFragment() {
        // Created once and reused, so switching back to this tab brings back the same fragment
        // instance.
        if (mIndexFragment == null) {
            mIndexFragment = Fragment.instantiate(this, IndexFragment_.class.getName());
        }
        // Re-adding is skipped when the camera tab is already current.
        if (mTabCurrentFragment != mIndexFragment) {
            addInTab(mRootFragmentId, mIndexFragment, "index");
        }
        mTemplateTab.setVisibility(View.VISIBLE);
    }

    /**
     * 切到模板画廊tab，返回键或画廊的返回按钮回到相机
     */
    public void gotoCategoryFragment() {
        if (mCategoryFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_id", mRootFragmentId);
            // fragment_id points the gallery at the tab container rather than the overlay root,
            // and tab_index marks it as running inside a tab.
            bundle.putBoolean("tab_index", true);
            mCategoryFragment = Fragment.instantiate(this, CategoryFragment_.class.getName(), bundle);
        }
        if (mTabCurrentFragment != mCategoryFragment) {
            addInTab(mRootFragmentId, mCategoryFragment, CategoryFragment.TAG);
            // 画廊在tab中只靠 GetCategoryEvent 加载，界面建好后通知它（已有数据时不再加载）
            mFragmentManager.executePendingTransactions();
            EventBus.getDefault().post(new GetCategoryEvent());
        }
        mTemplateTab.setVisibility(View.GONE);
    }

    @Click(R.id.index_activity_template)
    public void actionClick(View view) {
        gotoCategoryFragment();
    }

    @Override
    protected void onResume() {
        // JPush is told about every resume and pause of this activity.
        JPushInterface.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        JPushInterface.onPause(this);
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键：先退掉盖在tab上的界面，再从画廊回到相机，最后退出
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For example, with one overlay open on the gallery tab, the first back removes the
            // overlay, the second returns to the camera tab and the third finishes the activity.
            if (mFragmentStack.size() > 0) {
                remove(mRootId, mFragmentStack.get(mFragmentStack.size() - 1));
            } else if (mTabCurrentFragment != null && mTabCurrentFragment == mCategoryFragment) {
                gotoCameraFragment();
            } else {
                finish();
            }
            // The back key is consumed here, so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initArgs() {
    }

    @Override
    public void clear() {
    }
}
