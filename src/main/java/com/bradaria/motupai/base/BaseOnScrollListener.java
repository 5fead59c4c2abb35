/*
 * Scroll listener that calls loadMore when the list's last item is visible and both flags allow
 * more pages, and reports the first visible position to an optional callback on each scroll.
 */
package com.bradaria.motupai.base;

import android.widget.AbsListView;

import com.bradaria.motupai.utils.LogUtil;

public class BaseOnScrollListener implements AbsListView.OnScrollListener {

    public boolean mIsHasMore;
    public boolean mIsEnd;

    public interface LoadMoreCallBack {
        public void loadMore();
    }

    public interface FirstPositionCallBack {
        public void firstPosition(int firstVisibleItem);
    }

    LoadMoreCallBack mLoadMoreCallBack;

    public BaseOnScrollListener(LoadMoreCallBack loadMoreCallBack) {
        this.mLoadMoreCallBack = loadMoreCallBack;
    }

    FirstPositionCallBack mFirstPositionCallBack;

    public void setFirstPositionCallBack(FirstPositionCallBack callBack) {
        this.mFirstPositionCallBack = callBack;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        LogUtil.d("f==" + firstVisibleItem + ",v==" + visibleItemCount
                + ",t==" + totalItemCount + mIsEnd);
        // With first 10, visible 10 and total 20, the sum equals the total and loadMore fires; an
        // empty list (0+0==0) also fires while mIsHasMore is true.
        if ((firstVisibleItem + visibleItemCount == totalItemCount)
                && mIsHasMore
                && !mIsEnd) {
            mLoadMoreCallBack.loadMore();
        }
        // The position callback is optional and runs on each onScroll, whether or not more pages
        // are loaded.
        if (mFirstPositionCallBack != null) {
            mFirstPositionCallBack.firstPosition(firstVisibleItem);
        }
    }

}
