/*
 * Shows the non-comment messages from MessageManager in a list, topped by a header row that
 * carries an unread indicator and opens the comment list. initView() builds a fresh adapter on
 * every run, attaches the header through initHeaderView(), and schedules getMessageList() 300 ms
 * later to replace mAllList with the stored list. The fragment stays registered on the EventBus
 * from onCreate() to onDestroy(), so a MessageDeleteEvent posted by the detail screen reloads the
 * list even while this fragment sits in the back stack. Item clicks open a detail screen in the
 * same container and mark the message read.
 */
package com.bradaria.motupai.profile;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.BaseOnScrollListener;
import com.bradaria.motupai.base.CONSTANT;
import com.bradaria.motupai.event.MessageDeleteEvent;
import com.bradaria.motupai.manager.MessageManager;
import com.bradaria.motupai.mode.Message;
import com.bradaria.motupai.template.TemplateDetailFragment;
import com.bradaria.motupai.utils.LogUtil;
import com.tendcloud.tenddata.TCAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.message_list)
public class MessageListFragment extends BaseFragment {
    @ViewById(R.id.message_list_root) View mRootLayout;
    @ViewById(R.id.message_list) PullToRefreshListView mPullToRefreshListView;
    @ViewById(R.id.message_list_progress)  RelativeLayout mProgressLayout;
    @ViewById(R.id.message_list_empty)
    RelativeLayout mEmptyView;
    private MessageAdapter mMessageAdapter;
    LayoutInflater mInflater;
    int mPage = 0;
    int mPageSize = 10;
    private CONSTANT.LoadType mLoadType;
    boolean mIsFirstLoad = true;
    BaseOnScrollListener mBaseOnScrollListener;
    List<Message> mAllList = new ArrayList<Message>();

    View headerView;
    String mType;
    Handler mHandler;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mHandler = new Handler();
        // Registration is paired with unregister in onDestroy(), not with the view callbacks, so
        // events keep arriving while the view is torn down.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Here the type string doubles as the fragment tag and is also stored under "type".
     */
    public static void add(int containerViewId, String type) {
        Bundle args = new Bundle();
        args.putInt("fragment_id", containerViewId);
        args.putString("type",type);
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext, MessageListFragment_.class.getName(), args);
        ((BaseActivity)BaseApplication.mCurrentActivity).add(containerViewId, fragment, type);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container,
                savedInstanceState);
        // A null root means first creation; otherwise the old root is detached from its parent
        // before being returned, since a view can have only one parent.
        mIsFirstLoad = mRootLayout == null;
        mInflater = inflater;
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
            // There is no first-load check here: each run replaces the adapter and reschedules the
            // load, so mAllList is reread every time the view comes back.
            mRootLayout.setOnClickListener(null);
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
            mMessageAdapter = new MessageAdapter();
            mPullToRefreshListView.setAdapter(mMessageAdapter);
            mMessageAdapter.setActionCallBack(new MessageAdapter.ActionCallBack() {
                @Override
                public void onItemClick(int position) {

                    // Position indexes mAllList as last passed to setData(); template comment
                    // notices open the template by template_id, and every other type opens
                    // MessageDetailFragment by messageId.
                    Message message = mAllList.get(position);
                    if(message.content_type.equals("template_comment_notice")) {
                        TemplateDetailFragment.add(mFragmentId,message.template_id);
                    }else {
                        MessageDetailFragment.add(mFragmentId, mAllList.get(position).messageId);
                    }
                    // Marks the shared object read, redraws through setData() and persists it
                    // through MessageManager.
                    message.isRead = 1;
                    mMessageAdapter.setData(mAllList);
                    MessageManager.getInstance().update(message);
                    }
            });
            mPullToRefreshListView.setOnScrollListener(mBaseOnScrollListener);

            LogUtil.d("--initView::" + this);
            // The load runs 300 ms later on mHandler, after mLoadType and the header have been set
            // up in this same pass.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getMessageList();
                }
            }, 300);
        mLoadType = CONSTANT.LoadType.load_first;

        initHeaderView();
    }

    public void initHeaderView() {
        // The list view is built anew each time the screen comes back, so each one gets the header once.
        if(mPullToRefreshListView.getRefreshableView().getHeaderViewsCount() == 0) {
            headerView = mInflater.inflate(R.layout.message_header,null);
            mPullToRefreshListView.getRefreshableView().addHeaderView(headerView);
        }
        // When a header already exists, the icon is looked up inside the headerView kept from the
        // pass that inflated it.
        ImageView mNewIcon = (ImageView)headerView.findViewById(R.id.message_header_new_icon);
        // The indicator is recomputed on every initView() run, so coming back from the comment
        // list reflects messages read there.
        if(MessageManager.getInstance().hasUnread()) {
            mNewIcon.setVisibility(View.VISIBLE);
        }else {
            mNewIcon.setVisibility(View.GONE);
        }
        // The listener is set again on each run; tapping the header opens the comment list in this
        // fragment's container.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               MessageCommentListFragment.add(mFragmentId);
            }
        });
    }
    @Click(R.id.message_list_title_back)
    public void actionClick(View view) {
        switch (view.getId()) {
            case R.id.message_list_title_back:
                backAction(mFragmentId);
                break;
            default:
                break;
        }
    }

    public void getMessageList(){

        List<Message> list = MessageManager.getInstance().getOtherList();
        // The list is always cleared first, so a null or empty result empties the screen instead
        // of keeping old rows.
        mAllList.clear();
        if(list!= null && list.size() >0) {
            mAllList.addAll(list);
        }
        mMessageAdapter.setData(mAllList);
    }
    /**
     * Completes a load cycle: for load-more the footer is ended or stopped depending on the scroll
     * listener's end flag, the refresh completes one second later, and the progress overlay and
     * mIsLoading are cleared at once.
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

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Because the parameter is Object, events of any type reach this method on the main thread;
     * only MessageDeleteEvent triggers a reload, and other objects are ignored.
     */
    public void onEventMainThread(Object object){
        if(object instanceof MessageDeleteEvent) {
            getMessageList();
        }
    }
    @Override
    public void initArgs(Bundle args) {
        // A null bundle leaves mFragmentId and mType unchanged.
        if (args != null) {
            mFragmentId = args.getInt("fragment_id");
            mType = args.getString("type");
        }
    }
}
