// The project's own PullToRefreshListView, written for this build (not the library's file), in place of
// the one PullToRefresh 2.1.1 serves: the served class has no load-more footer, while the list screens
// call startLoadMore() (footer "loading"), stopLoadMore() (footer hidden) and endLoadMore(text)
// (footer shows the text, e.g. no more data). Pull-to-refresh itself stays in the served base classes.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    private LinearLayout mFooterView;
    private ProgressBar mFooterProgress;
    private TextView mFooterText;
    private boolean mFooterAdded;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list);
        return listView;
    }

    /** 列表底部显示“加载中” */
    public void startLoadMore() {
        showFooter(true, getContext().getString(R.string.pull_to_refresh_refreshing_label));
    }

    /** 本页加载完，去掉底部 */
    public void stopLoadMore() {
        if (mFooterAdded) {
            getRefreshableView().removeFooterView(mFooterView);
            mFooterAdded = false;
        }
    }

    /** 没有更多数据：底部只显示给定的文字 */
    public void endLoadMore(String text) {
        showFooter(false, text);
    }

    private void showFooter(boolean loading, String text) {
        ListView listView = getRefreshableView();
        if (mFooterView == null) {
            Context context = getContext();
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            mFooterView = new LinearLayout(context);
            mFooterView.setGravity(Gravity.CENTER);
            mFooterView.setPadding(padding, padding, padding, padding);
            mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            mFooterView.addView(mFooterProgress);
            mFooterText = new TextView(context);
            mFooterText.setPadding(padding, 0, 0, 0);
            mFooterView.addView(mFooterText);
        }
        mFooterProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mFooterText.setText(text);
        if (!mFooterAdded) {
            listView.addFooterView(mFooterView, null, false);
            mFooterAdded = true;
        }
    }
}
