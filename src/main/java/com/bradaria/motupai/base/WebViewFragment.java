/*
 * Shows a web page with a title bar inside the app. add() packs the container id, url and title
 * into the arguments, initArgs reads them, and initView loads the page once, the first time the
 * views are created. On later creations a retained root view is detached and reused without
 * reloading. The back button steps back through the page history before closing the fragment.
 */
package com.bradaria.motupai.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.utils.LogUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * 网页：标题栏（返回、标题）加 WebView，用于用户协议等页面
 */
@EFragment(R.layout.web_view_fragment)
public class WebViewFragment extends BaseFragment {

    static final String TAG = "webview";

    /**
     * True until the views are bound once; gates the one-time setup in initView.
     */
    boolean mIsFirstLoad = true;
    String mUrl;
    String mTitle;

    @ViewById(R.id.web_view_root)
    RelativeLayout mRootLayout;

    @ViewById(R.id.web_view_title)
    TextView mTitleTxt;

    @ViewById(R.id.web_view_content)
    WebView mWebView;

    public static void add(int containerViewId, String url, String title) {
        Bundle bundle = new Bundle();
        bundle.putInt("fragment_id", containerViewId);
        bundle.putString("url", url);
        bundle.putString("title", title);
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext, WebViewFragment_.class.getName(), bundle);
        ((BaseActivity) BaseApplication.mCurrentActivity).add(containerViewId, fragment, TAG);
    }

    @Override
    public void initArgs(Bundle args) {
        if (args != null) {
            mFragmentId = args.getInt("fragment_id");
            mUrl = args.getString("url");
            mTitle = args.getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.d("--mBaseLayout==" + mRootLayout);
        // A retained root view still attached to an old parent is detached, because a view with a
        // parent cannot be added again.
        mIsFirstLoad = mRootLayout == null;
        if (mRootLayout != null && mRootLayout.getParent() != null) {
            ((ViewGroup) mRootLayout.getParent()).removeView(mRootLayout);
        }
        return mRootLayout;
    }

    @AfterViews
    public void initView() {
        if (mIsFirstLoad) {
            // 根布局吃掉点击，避免点到下层界面
            mRootLayout.setOnClickListener(null);
            // An empty or missing title leaves the layout's own title text in place.
            if (!TextUtils.isEmpty(mTitle)) {
                mTitleTxt.setText(mTitle);
            }
            mWebView.getSettings().setJavaScriptEnabled(true);
            // 页面内的链接仍在本 WebView 中打开
            mWebView.setWebViewClient(new WebViewClient());
            LogUtil.d("--webview url::" + mUrl);
            // Loads only once; a reused view keeps the page and history it already had.
            mWebView.loadUrl(mUrl);
        }
    }

    @Click(R.id.web_view_back)
    public void actionClick(View view) {
        // 网页可后退时先后退，否则关闭本页
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            // Closes through the container id that was given to add().
            backAction(mFragmentId);
        }
    }

    @Override
    public void clear() {
    }
}
