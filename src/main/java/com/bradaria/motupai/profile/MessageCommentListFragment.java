/*
 * Shows the locally stored comment notices in a list fragment that can be stacked into any
 * container. add() builds the argument bundle and initArgs() reads it back. initView() wires the
 * adapter and schedules getMessageList() 300 ms later, which copies MessageManager's comment list
 * into mAllList and hands it to MessageAdapter. mAllList is the one list shared by loading, item
 * clicks and the clear action, so adapter positions index straight into it. Tapping an item opens
 * a template or message detail in the same container and marks the message read, while the clear
 * action empties both storage and the list.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.BaseOnScrollListener;
import com.bradaria.motupai.base.CONSTANT;
import com.bradaria.motupai.manager.MessageManager;
import com.bradaria.motupai.mode.Message;
import com.bradaria.motupai.template.TemplateDetailFragment;
import com.bradaria.motupai.utils.LogUtil;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.message_list)
public class MessageCommentListFragment extends BaseFragment {
    public static String TAG = "message_comment_list";
    @ViewById(R.id.message_list_root) View mRootLayout;
    @ViewById(R.id.message_list) PullToRefreshListView mPullToRefreshListView;
    @ViewById(R.id.message_list_progress)  RelativeLayout mProgressLayout;
    @ViewById(R.id.message_list_empty)
    RelativeLayout mEmptyView;
    @ViewById(R.id.message_list_clear)
    TextView mClearAction;
    @ViewById(R.id.message_list_title)
    TextView mTitleTxt;
    private MessageAdapter mMessageAdapter;
    LayoutInflater mInflater;
    int mPage = 0;
    int mPageSize = 10;

    private CONSTANT.LoadType mLoadType;
    boolean mIsFirstLoad = true;
    BaseOnScrollListener mBaseOnScrollListener;
    List<Message> mAllList = new ArrayList<Message>();
    String mType;
    Handler mHandler;
    /**
     * Packs the container id under "fragment_id", instantiates the generated subclass by class
     * name and lets the current activity add it to that container under TAG; initArgs() reads the
     * same key back.
     */
    public static void add(int containerViewId) {
        Bundle args = new Bundle();
        args.putInt("fragment_id", containerViewId);
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext, MessageCommentListFragment_.class.getName(), args);
        ((BaseActivity)BaseApplication.mCurrentActivity).add(containerViewId, fragment, TAG);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler binds to the looper of the thread running onCreate, so the delayed load
        // posted in initView() runs on that thread.
        mHandler = new Handler();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container,
                savedInstanceState);
        // The root view outlives a view teardown, so a null root means first creation and a
        // non-null one means the view is being reused; initView() uses this flag to skip repeating
        // its setup.
        mIsFirstLoad = mRootLayout == null;
        mInflater = inflater;
        // A reused root may still be attached to its old parent, and a view can have only one
        // parent, so that parent is emptied before the root is returned.
        if (mRootLayout == null || mRootLayout.getParent() == null) {
        } else {
            ((ViewGroup)mRootLayout.getParent()).removeAllViews();
        }
        return mRootLayout;
    }

    @Override
    public void onStart() {
        TCAgent.onPageStart(getActivity(), "消息列表");
        super.onStart();
    }

    @Override
    public void onStop() {
        TCAgent.onPageEnd(getActivity(), "消息列表");
        super.onStop();
    }

    @AfterViews
    public void initView() {
        // Setup runs only on first creation; a reused view keeps its adapter, listener and data,
        // and only the load type is switched to refresh.
        if(mIsFirstLoad) {
            mRootLayout.setOnClickListener(null);
            mTitleTxt.setText(R.string.message_type_comment);
            mClearAction.setVisibility(View.VISIBLE);
            // Pull gestures are disabled, so the list changes only through getMessageList() and
            // the clear action.
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
            mMessageAdapter = new MessageAdapter();
            mPullToRefreshListView.setAdapter(mMessageAdapter);

            mMessageAdapter.setActionCallBack(new MessageAdapter.ActionCallBack() {
                @Override
                public void onItemClick(int position) {
                    Message message = mAllList.get(position);
                    if(message.content_type.equals("template_comment_notice")) {
                        TemplateDetailFragment.add(mFragmentId,message.template_id);
                    }else {
                        MessageDetailFragment.add(mFragmentId, mAllList.get(position).messageId);
                    }

                    // The read flag is set on the shared object, the adapter gets the list again
                    // so the row redraws, and the change is then written back through
                    // MessageManager.
                    message.isRead = 1;
                    mMessageAdapter.setData(mAllList);
                    MessageManager.getInstance().update(message);
                }
            });
            mPullToRefreshListView.setOnScrollListener(mBaseOnScrollListener);

            LogUtil.d("--initView::" + this);
            // Loading is deferred by 300 ms; mLoadType is assigned just after posting but still
            // before the runnable runs, since both happen on the same thread.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getMessageList();
                }
            }, 300);
            mLoadType = CONSTANT.LoadType.load_first;
        } else {
            mLoadType = CONSTANT.LoadType.load_refresh;
        }
    }

    @Click({R.id.message_list_title_back, R.id.message_list_clear})
    public void actionClick(View view) {
        switch (view.getId()) {
            case R.id.message_list_title_back:
                backAction(mFragmentId);
                break;
            case R.id.message_list_clear:
                MessageManager.getInstance().clearComment();
                mAllList.clear();
                mMessageAdapter.setData(mAllList);
                break;
            default:
                break;
        }
    }
    /**
     * The delayed post can fire after the view is gone, and the annotation turns the call into a
     * no-op in that state.
     */
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void getMessageList(){

        List<Message> list = MessageManager.getInstance().getMessageCommentList();
        // A null or empty result leaves mAllList untouched, so rows already shown stay; only a
        // non-empty result replaces them.
        if(list!= null && list.size() >0) {
            mAllList.clear();
            mAllList.addAll(list);
        }
        // The empty view follows mAllList's final size: 0 entries shows it, 3 entries hides it.
        if(mAllList.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        }else {
            mEmptyView.setVisibility(View.GONE);
        }
        mMessageAdapter.setData(mAllList);
    }
    /**
     * Finishes a load cycle: for load-more it ends the footer with the no-more-data text when the
     * scroll listener reports the end, otherwise just stops it; the refresh state completes one
     * second later, and the progress overlay and mIsLoading are cleared at once.
     */
    public void afterLoading() {

        if(mLoadType == CONSTANT.LoadType.load_more) {
            if(mBaseOnScrollListener.mIsEnd) {
                String dataStr = BaseApplication.getResString(R.string.common_no_more_data);
                mPullToRefreshListView.endLoadMore(dataStr);
            } else {
                mPullToRefreshListView.stopLoadMore();
            }
        }
        if (mPullToRefreshListView != null) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mPullToRefreshListView != null) {
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }
            }, 1000);
        }
        mProgressLayout.setVisibility(View.GONE);
        mIsLoading = false;

    }

    @Override
    public void clear() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Reads the keys written by add(); a null bundle leaves mFragmentId and mType as they were.
     */
    @Override
    public void initArgs(Bundle args) {
        if (args != null) {
            mFragmentId = args.getInt("fragment_id");
            mType = args.getString("type");
        }
    }
}
