/*
 * Shows the signed-in user's feedback submissions as a pull-to-refresh list that pages 50 items at
 * a time from the server. add() creates the fragment with its container id, and initView wires the
 * adapter, the pull-down refresh and the scroll-driven load-more. Each of these sets mLoadType
 * before calling getAdviceList, which reads it to pick the offset and to decide whether the reply
 * replaces or extends the list. The response handler fills mAllList, which the adapter shows and
 * item clicks index into, and afterLoading closes the spinners and clears the inherited mIsLoading
 * flag so the next request can run.
 */
package com.bradaria.motupai.profile;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.BaseOnScrollListener;
import com.bradaria.motupai.base.CONSTANT;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.login.NeedLoginFragment;
import com.bradaria.motupai.mode.Advice;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EFragment(R.layout.feedback_list)
public class FeedbackListFragment extends NeedLoginFragment {

    /**
     * Tag under which add() registers the fragment with the current activity.
     */
    static final String TAG = "feedback_list";

    @ViewById(R.id.feedback_list_root)
    RelativeLayout mRootLayout;

    @ViewById(R.id.feedback_list)
    PullToRefreshListView mPullToRefreshListView;

    @ViewById(R.id.feedback_list_action)
    TextView mFeedbackAction;

    @ViewById(R.id.feedback_list_progress)
    RelativeLayout mProgressLayout;
    @ViewById(R.id.feedback_list_empty)
    RelativeLayout mEmptyView;

    FeedbackAdapter mFeedbackAdapter;

    BaseOnScrollListener mBaseOnScrollListener;

    Handler mHandler;

    /**
     * Not captured per request: the response handler and afterLoading read it again when the reply
     * arrives.
     */
    private CONSTANT.LoadType mLoadType;

    /**
     * Items gathered across pages; the adapter is handed this same list, so adapter positions
     * index straight into it.
     */
    List<Advice> mAllList = new ArrayList<>();
    LayoutInflater mInflater;
    /**
     * True until views have been bound once; initView uses it to choose between full wiring and a
     * plain reload.
     */
    boolean mIsFirstLoad = true;
    /**
     * Builds the bundle that initArgs reads back as "fragment_id" and adds an instance of the
     * generated FeedbackListFragment_ subclass, which carries the annotation-driven view binding,
     * to the current activity under TAG.
     */
    public static void add(int fragId){
        Bundle bundle = new Bundle();
        bundle.putInt("fragment_id", fragId);
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext, FeedbackListFragment_.class.getName(), bundle);
        ((BaseActivity)BaseApplication.mCurrentActivity).add(fragId,fragment,TAG);

    }
    @Override
    public void onCreate(Bundle bundle) {
        // initView posts the first fetch through this handler.
        mHandler = new Handler();
        super.onCreate(bundle);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        mInflater = inflater;
        super.onCreateView(inflater, container, bundle);
        LogUtil.d("--mBaseLayout==" + mRootLayout);
        // A root left from an earlier view creation means the adapter and listeners are already
        // wired, so initView only reloads.
        mIsFirstLoad = (mRootLayout == null);
        if (mRootLayout != null) {
        }
        return mRootLayout;
    }

    @Override
    public void onStart() {
        // onStop ends the page with the same name so the tracker can pair the two calls.
        TCAgent.onPageStart(getActivity(), "意见反馈");
        super.onStart();
    }

    @Override
    public void onStop() {
        TCAgent.onPageEnd(getActivity(), "意见反馈");
        super.onStop();
    }

    /**
     * Runs after view injection; the first load starts as load_first and later ones as
     * load_refresh, and both reset the offset to 1 and replace the list. The fetch itself is
     * posted 300 ms later rather than run inline.
     */
    @AfterViews
    public void initView() {
        if (mIsFirstLoad) {
            mRootLayout.setOnClickListener(null);
            //防止点击穿透
            mRootLayout.setOnClickListener(null);
            mFeedbackAdapter = new FeedbackAdapter();
            mPullToRefreshListView.setAdapter(mFeedbackAdapter);
            mFeedbackAdapter.setActionCallBack(new FeedbackAdapter.ActionCallBack() {
                @Override
                public void onItemClick(int pos) {
                    // pos comes from the adapter, which shows mAllList, so the same index picks
                    // the clicked item's advice_id.
                    FeedbackDetailFragment.add(mAllList.get(pos).advice_id, mFragmentId);
                }
            });
            mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    mLoadType = CONSTANT.LoadType.load_refresh;
                    getAdviceList();
                }
            });
            // mIsHasMore and mIsEnd on this listener are written from the X-Total-Count header in
            // onSuccess, and afterLoading reads mIsEnd.
            mBaseOnScrollListener = new BaseOnScrollListener(new BaseOnScrollListener.LoadMoreCallBack() {
                @Override
                public void loadMore() {
                    mLoadType = CONSTANT.LoadType.load_more;
                    // Shows the load-more footer; afterLoading later closes it with stopLoadMore
                    // or endLoadMore.
                    mPullToRefreshListView.startLoadMore();
                    getAdviceList();
                }

            });
            mPullToRefreshListView.setOnScrollListener(mBaseOnScrollListener);
            mLoadType = CONSTANT.LoadType.load_first;
        } else {
            mLoadType = CONSTANT.LoadType.load_refresh;
        }
        LogUtil.d("--initView::"+this);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getAdviceList();
            }
        },300L);
    }

    /**
     * Both actions use mFragmentId, the container id received through initArgs; the action button
     * opens the feedback form in that same container.
     */
    @Click({R.id.feedback_list_back, R.id.feedback_list_action})
    public void actionClick(View view) {
        switch (view.getId()) {
            case R.id.feedback_list_back:
                backAction(mFragmentId);
                break;
            case R.id.feedback_list_action:
                FeedbackFragment.add(mFragmentId);
                break;
        }
    }

    @Override
    public void clear() {
    }


    @Override
    public void initArgs(Bundle bundle) {
        // Without a bundle mFragmentId keeps its earlier value.
        if (bundle != null) {
            mFragmentId = bundle.getInt("fragment_id");
        }

    }

    /**
     * 获取意见反馈列表
     */
    public void getAdviceList() {

        // Drops the call while a request is in flight; the flag is cleared only in afterLoading,
        // so a pull or scroll during a load sends nothing.
        if (mIsLoading) {
            return;
        }
        mPageSize = 50;

        mIsLoading = true;

            // Offsets start at 1 and grow by the page size: 1 for the first page, then 51 and 101
            // on successive load-mores.
            if (mLoadType == CONSTANT.LoadType.load_more) {
                mOffset += mPageSize;
            } else {
                mOffset = 1;
            }

        BaseJsonHandler<List<Advice>> response = new BaseJsonHandler<List<Advice>>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, List<Advice> advices) {
                super.onSuccess(statusCode, headers, rawJsonResponse, advices);
                // 离开本页后才到的回答：视图已释放，回到本页时 initView 重新加载
                if (mEmptyView == null) {
                    return;
                }
                afterLoading();
                LogUtil.d("---feedback onSuccess response" + advices);
                // A null list, produced by a parse error in parseResponse, leaves the shown list
                // untouched.
                if (advices != null) {
                    // First load and refresh replace the list; load-more appends to it.
                    if (mLoadType != CONSTANT.LoadType.load_more)
                    {
                        mAllList.clear();
                    }

                    mAllList.addAll(advices);
                    if(mAllList.size() == 0) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyView.setVisibility(View.GONE);
                    }
                    mFeedbackAdapter.setData(mAllList);
                    // When the header is missing or empty, mIsHasMore and mIsEnd keep the values
                    // from an earlier response.
                    String header = CommonUtil.getHeaderStr(headers, "X-Total-Count");
                    if (!TextUtils.isEmpty(header)) {
                        mTotolCount = Integer.parseInt(header);
                        // Example: a total of 120 with page size 50 makes mIsHasMore true while
                        // the page just returned is non-empty; after pages of 50, 50 and 20,
                        // mAllList holds 120, equal to the total, so mIsEnd becomes true.
                        mBaseOnScrollListener.mIsHasMore = mTotolCount > mPageSize && advices.size() > 0;
                        if (mAllList.size() == mTotolCount) {
                            mBaseOnScrollListener.mIsEnd = true;
                        } else {
                            mBaseOnScrollListener.mIsEnd = false;
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, List<Advice> advices) {
                super.onFailure(statusCode, headers, throwable, rawJsonData, advices);
                // 加载更多失败：下次仍取这一页
                if (mLoadType == CONSTANT.LoadType.load_more) {
                    // Undoes the advance made before the request, e.g. 51 back to 1, so the next
                    // load-more asks for 51 again.
                    mOffset -= mPageSize;
                }
                afterLoading();
            }

            @Override
            protected List<Advice> parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                List<Advice> advicesList = null;
                LogUtil.d("--feedback rawJsonData==" + rawJsonData);
                try {
                    advicesList = mGson.fromJson(rawJsonData, new TypeToken<List<Advice>>() {
                    }.getType());
                } catch (Exception e) {
                    LogUtil.e(BaseApplication.getResString(R.string.data_format_error));
                }
                return advicesList;
            }
        };
        HttpManager.getInstance().feedbackList(mOffset, (mOffset + mPageSize), response);

    }

    /**
     * Shared by success and failure, so the loading flag and the progress view are always reset.
     * Skipped once the view is gone; BaseFragment.onCreateView resets the flag for the next view.
     */
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void afterLoading() {

        if (mLoadType == CONSTANT.LoadType.load_more) {
            // mIsEnd is whatever the last successful response with a count header set, so a failed
            // load-more also shows the no-more-data text once the end was reached.
            if (mBaseOnScrollListener.mIsEnd) {
                String dataStr = BaseApplication.getResString(R.string.common_no_more_data);
                mPullToRefreshListView.endLoadMore(dataStr);
            } else {
                mPullToRefreshListView.stopLoadMore();
            }
        }
        if (mPullToRefreshListView != null) {
            // The refresh header is closed one second later on a new handler; the view is checked
            // again inside because it may be gone by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPullToRefreshListView != null) {
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }
            }, 1000);

        }
        // Hidden after each completed request, whatever the load type.
        mProgressLayout.setVisibility(View.GONE);
        mIsLoading = false;
    }


}
