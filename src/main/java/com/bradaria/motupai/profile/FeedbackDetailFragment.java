/*
 * Shows the conversation for one feedback item, chosen by the id passed to add(), in a
 * pull-to-refresh list. initView wires up the pull gesture, the scroll-to-bottom callback and the
 * image tap. Each of these sets mLoadType before it calls getAdviceDetail. getAdviceDetail fetches
 * the item through HttpManager, replaces mAllList with the parsed reply and gives it to the
 * adapter. afterLoading then closes whichever loading indicator the current mLoadType opened and
 * clears mIsLoading, so the next request can start.
 */
package com.bradaria.motupai.profile;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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
import com.bradaria.motupai.mode.AdviceDetail;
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

/**
 * 意见反馈详情界面
 */
@EFragment(R.layout.feedback_detail)
public class FeedbackDetailFragment extends NeedLoginFragment{

    static final String TAG = "feedback_detail";
    LayoutInflater mInflater;

    /**
     * 反馈详情列表
     */
    @ViewById(R.id.feedback_detail_list)
    PullToRefreshListView mPullToRefreshListView;


    @ViewById(R.id.feedback_detail_root)
    RelativeLayout mRootLayout;

    /**
     * 空页面
     */
    @ViewById(R.id.feedback_detail_empty)
    RelativeLayout mEmptyView;

    @ViewById(R.id.feedback_detail_progress)
    RelativeLayout mProgressLayout;

    @ViewById(R.id.feedback_detail_action)
    TextView mFeedbackAction;

    FeedbackDetailAdapter mFeedbackDetailAdapter;
    List<AdviceDetail> mAllList = new ArrayList<>();

    /**
     * 消息ID
     */
    public String mAdviceId;


    private CONSTANT.LoadType mLoadType;


    Handler mHandler;
    BaseOnScrollListener mBaseOnScrollListener;

    /**
     * Opens the detail screen in the given container; the "fragment_id" and "msg_id" keys must
     * match the ones initArgs reads back.
     */
    public static void add(String adviceId,int containerViewId) {
        Bundle bundle = new Bundle();
        bundle.putInt("fragment_id", containerViewId);
        bundle.putString("msg_id", adviceId);
        // Instantiates the generated FeedbackDetailFragment_ subclass rather than this class,
        // because AndroidAnnotations binds the views and click handlers there.
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext, FeedbackDetailFragment_.class.getName(), bundle);
        ((BaseActivity)BaseApplication.mCurrentActivity).add(containerViewId, fragment, TAG);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Created on the main thread; initView posts the delayed load to it.
    	mHandler = new Handler();
        super.onCreate(savedInstanceState);
    }

    boolean mIsFirstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.d("--mBaseLayout==" + mRootLayout);
        // A root layout that is already bound means this view survives from an earlier creation,
        // so initView keeps the existing adapter and listeners and only reloads as a refresh.
        mIsFirstLoad = mRootLayout == null;
        if (mRootLayout != null){

        }

        return mRootLayout;
    }

    @Override
    public void onStart() {
        TCAgent.onPageStart(getActivity(),"意见反馈");
        super.onStart();
    }

    @Override
    public void onStop() {
        TCAgent.onPageEnd(getActivity(),"意见反馈");
        super.onStop();
    }

    @AfterViews
    public void initView()
    {
        if (mIsFirstLoad){
            // Setting even a null listener makes the root clickable, so touches on it are consumed
            // instead of reaching views underneath.
            mRootLayout.setOnClickListener(null);

            mFeedbackDetailAdapter = new FeedbackDetailAdapter();
            mPullToRefreshListView.setAdapter(mFeedbackDetailAdapter);
            mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    mLoadType = CONSTANT.LoadType.load_refresh;
                    getAdviceDetail();
                }
            });

            // Fires when the list is scrolled to its end; startLoadMore shows the footer indicator
            // that afterLoading later ends.
            mBaseOnScrollListener= new BaseOnScrollListener(new BaseOnScrollListener.LoadMoreCallBack() {
                @Override
                public void loadMore() {
                    mLoadType = CONSTANT.LoadType.load_more;
                    mPullToRefreshListView.startLoadMore();
                    getAdviceDetail();
                }
            });

            mFeedbackDetailAdapter.setActionCallBack(new FeedbackDetailAdapter.ActionCallBack() {
                @Override
                public void onItemClick(String url) {
                    // The adapter passes the tapped picture's url, which is opened full screen.
                    BigHeaderActivity.show(url);
                }
            });

            mPullToRefreshListView.setOnScrollListener(mBaseOnScrollListener);

            // The first load opens no footer or pull indicator, so afterLoading only has to hide
            // the progress layout.
            mLoadType = CONSTANT.LoadType.load_first;
        }else{
            mLoadType = CONSTANT.LoadType.load_refresh;
        }

        LogUtil.d("--initView::" + this);
        // Every view creation triggers one load, 300 ms after the views are set up.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getAdviceDetail();
            }
        },300);
    }


    @Override
    public void clear() {

    }


    @Override
    public void initArgs(Bundle bundle) {
        if (bundle != null) {
            mAdviceId = bundle.getString("msg_id");
            mFragmentId = bundle.getInt("fragment_id");
        }
    }


    /**
     * Both buttons act on the container that initArgs stored, so the new screen or the back step
     * happens where this one was added.
     */
    @Click({R.id.feedback_detail_back, R.id.feedback_detail_action})
    public void actionClick(final View view) {
        switch (view.getId()){
            case R.id.feedback_detail_back: {
                backAction(mFragmentId);
                break;
            }
            case R.id.feedback_detail_action: {
                FeedbackFragment.add(mFragmentId);
                break;
            }
             default:{
                    break;
             }
        }
    }

    /**
     * 获取反馈详情
     */

    public void getAdviceDetail() {
        // Drops overlapping requests, for example a pull-to-refresh while a load-more is still
        // pending; only afterLoading clears the flag.
        if (mIsLoading == true) {
            return;
        }

        mIsLoading = true;

        // Load-more advances by one page, so with a page size of 10 the offset goes 1, 11, 21; any
        // other load type restarts at 1.
        if (mLoadType == CONSTANT.LoadType.load_more) {
            mOffset += mPageSize;
        }else{
            mOffset = 1;
        }

        BaseFragment.BaseJsonHandler<Advice> response = new BaseFragment.BaseJsonHandler<Advice>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Advice response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                afterLoading();
                if (response != null) {
                    // Each successful reply replaces the whole list, so after a refresh or a
                    // load-more the list shows exactly the latest reply.
                    mAllList.clear();
                    response.buildList();
                    mAllList.addAll(response.response_list);
                    mFeedbackDetailAdapter.setData(mAllList);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Advice errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                afterLoading();
            }

            @Override
            protected Advice parseResponse(String rawJsonData, boolean isFailure) throws Throwable {

                Advice response = null;
                try {
                    // A malformed body is logged and turned into null, so onSuccess leaves the
                    // list unchanged; afterLoading has already run by then.
                    response = mGson.fromJson(rawJsonData, new TypeToken<Advice>() {
                    }.getType());
                } catch (Exception e) {
                    LogUtil.e(BaseApplication.getResString(R.string.data_format_error));
                }

                return response;
            }
        };

        HttpManager.getInstance().feedbackDetail(mAdviceId,response);
    }

    /**
     * AndroidAnnotations skips this call once the view is destroyed, so a reply that arrives late
     * never touches released views.
     */
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void afterLoading(){
        if (mLoadType == CONSTANT.LoadType.load_more){
            // The scroll listener's end flag decides whether the footer shows the no-more-data
            // text or simply disappears.
            if (mBaseOnScrollListener.mIsEnd){
                String dataStr = BaseApplication.getResString(R.string.common_no_more_data);
                mPullToRefreshListView.endLoadMore(dataStr);
            }else{
                mPullToRefreshListView.stopLoadMore();
            }
        }
        if (mPullToRefreshListView != null){
            // The pull indicator closes one second later, and run checks the list again because
            // the view may be gone by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (mPullToRefreshListView != null){
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }
            },1000);
        }

        // The progress layout covers only the first load; any reply, successful or not, hides it.
        mProgressLayout.setVisibility(View.GONE);

        mIsLoading = false;
    }


}
