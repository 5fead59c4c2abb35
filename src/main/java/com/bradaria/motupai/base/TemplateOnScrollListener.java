/*
 * A list scroll listener that calls loadMore when the last item is visible and the two public
 * flags allow it, reports the first visible position, and reports a pixel scroll offset near the
 * top.
 */
package com.bradaria.motupai.base;

import android.view.View;
import android.widget.AbsListView;

import com.bradaria.motupai.utils.LogUtil;

public class TemplateOnScrollListener implements AbsListView.OnScrollListener{

	LoadMoreCallBack mLoadMoreCallBack;
	FirstPositionCallBack mFirstPositionCallBack;
	ScrollCallBack mScrollCallBack;
	/**
	 * The caller keeps these up to date. While mIsHasMore is true and mIsEnd is false, every
	 * onScroll at the bottom calls loadMore again.
	 */
	public boolean mIsHasMore;
	public boolean mIsEnd;


	public TemplateOnScrollListener(LoadMoreCallBack loadMoreCallBack){
		this.mLoadMoreCallBack = loadMoreCallBack;
	}

	public void setFirstPositionCallBack(FirstPositionCallBack firstPositionCallBack){
		this.mFirstPositionCallBack = firstPositionCallBack;
	}

	public void setScrollCallBack(ScrollCallBack scrollCallBack){
		this.mScrollCallBack = scrollCallBack;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						 int totalItemCount) {

		//滑到底时加载更多
		LogUtil.d("f=="+firstVisibleItem+",v=="+visibleItemCount+",t=="+totalItemCount + mIsEnd);
		// Example: first 10, visible 5, total 15 means the end is reached. An empty list, where 0
		// + 0 == 0, also matches.
		if((firstVisibleItem + visibleItemCount == totalItemCount ) && mIsHasMore && !mIsEnd){
			mLoadMoreCallBack.loadMore();
		}

		if(mFirstPositionCallBack!=null){
			mFirstPositionCallBack.firstPosition(firstVisibleItem);
		}

		// The offset is reported only for the first two positions, because it is measured from the
		// first visible child alone.
		if(mScrollCallBack!=null && firstVisibleItem<=1){
			mScrollCallBack.getScrollY(getScrollY(view));
		}
	}

	/**
	 * Returns the negated top of the first visible child, for example a top of -40 gives 40. It
	 * returns 0 when there is no child.
	 */
	public int getScrollY(AbsListView view) {
		int itemScrollY = 0;
		View item = view.getChildAt(0);
		if (item != null) {
			int itemtop = item.getTop();
			itemScrollY = -1 * itemtop;
		}
		return itemScrollY;
	}



	public interface LoadMoreCallBack {
		public void loadMore();
	}

	public interface FirstPositionCallBack {
		public void firstPosition(int position);
	}

	public interface ScrollCallBack {
		public void getScrollY(int scrollY);
	}
}
