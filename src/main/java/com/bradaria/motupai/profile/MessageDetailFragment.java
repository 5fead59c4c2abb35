/*
 * Shows one stored message by id. add() puts the container and message id into the arguments, and
 * initArgs() reads them back. On first creation initView() calls messageDetail(), which loads the
 * message from MessageManager and fills the title, time, type label and HTML body through
 * setView(). The delete action removes the message from storage, posts a MessageDeleteEvent so
 * listening lists can reload, and then navigates back.
 */
package com.bradaria.motupai.profile;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.event.MessageDeleteEvent;
import com.bradaria.motupai.manager.MessageManager;
import com.bradaria.motupai.mode.Message;
import com.tendcloud.tenddata.TCAgent;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.message_detail)
public class MessageDetailFragment extends BaseFragment {
    static final String TAG = "message_detail";
    @ViewById(R.id.message_detail_root) View mRootLayout;
    @ViewById(R.id.message_detail_progress)  RelativeLayout mProgressLayout;
    @ViewById(R.id.message_detail_message_title)
    TextView mTitleTxt;
    @ViewById(R.id.message_detail_time)
    TextView mTimeTxt;
    @ViewById(R.id.message_detail_type)
    TextView mTypeTxt;
    @ViewById(R.id.message_detail_content)
    WebView mContentWebView;

    int mPage = 0;
    int mPageSize = 10;
    boolean mIsFirstLoad = true;
    /**
     * Both labels are resolved from application resources when the fragment object is constructed,
     * before any view exists.
     */
    String commentStr = BaseApplication.getResString(R.string.message_type_comment);
    String systemStr = BaseApplication.getResString(R.string.message_type_system);
    private long mMessageId;
    /**
     * The tag is fixed, so every detail fragment added this way shares it whatever the message id.
     */
    public static void add(int containerViewId,long messageId) {
        Bundle args = new Bundle();
        args.putLong("message_id", messageId);
        args.putInt("fragment_id", containerViewId);
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext, MessageDetailFragment_.class.getName(), args);
        ((BaseActivity)BaseApplication.mCurrentActivity).add(containerViewId, fragment, TAG);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mHandler = new Handler();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container,
                savedInstanceState);
        // A null root marks first creation; a reused root is detached from its old parent before
        // being returned, because a view may have only one parent.
        mIsFirstLoad = mRootLayout == null;
        if (mRootLayout == null || mRootLayout.getParent() == null) {
        } else {
            ((ViewGroup)mRootLayout.getParent()).removeAllViews();
        }
        return mRootLayout;
    }

    @Override
    public void onStart() {
        TCAgent.onPageStart(getActivity(), "消息详情");
        super.onStart();
    }

    @Override
    public void onStop() {
        TCAgent.onPageEnd(getActivity(), "消息详情");
        super.onStop();
    }

    @AfterViews
    public void initView() {
        // Content loads only on first creation; a reused view keeps what setView() drew before.
        if(mIsFirstLoad) {
            messageDetail();
        }
    }

    @Click({R.id.message_detail_title_back, R.id.message_detail_delete})
    public void actionClick(View v) {
        switch (v.getId()) {
            case R.id.message_detail_title_back:
                backAction(mFragmentId);
                break;
            case R.id.message_detail_delete:
                // The row is deleted before the event is posted, so a list that reloads on that
                // event no longer finds it.
                MessageManager.getInstance().deleteById(mMessageId);
                EventBus.getDefault().post(new MessageDeleteEvent());
                backAction(mFragmentId);
                break;
            default:
                break;
        }
    }
    public void setView(Message message) {
        mTitleTxt.setText(message.title);
        mTimeTxt.setText(message.createTime);
        // The raw content_type is shown by default and replaced by a localized label only for the
        // two known types; any other type stays as stored.
        mTypeTxt.setText(message.content_type);
        if("template_comment_notice".equals(message.content_type)) {
            mTypeTxt.setText(commentStr);
        }else if("system_notice".equals(message.content_type)) {
            mTypeTxt.setText(systemStr);
        }
        // JavaScript is enabled before loading so that scripts in the HTML body can run.
        mContentWebView.getSettings().setJavaScriptEnabled(true);
        // 正文原样交给 WebView：loadData 会把其中的 % 和 # 当作 URL 编码来读
        mContentWebView.loadDataWithBaseURL(null, message.content, "text/html", "utf-8", null);
    }
    public void messageDetail(){

        // The id is passed as a string and the result is cast to Message.
        Message message = (Message) MessageManager.getInstance().queryById(String.valueOf(mMessageId));
         setView(message);
    }

    /**
     * Hides the progress overlay and clears the loading flag inherited from BaseFragment.
     */
    public void afterLoading() {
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
    public void initArgs(Bundle args) {
        // If the bundle lacks "message_id", getLong returns 0.
        if (args != null) {
            mFragmentId = args.getInt("fragment_id");
            mMessageId = args.getLong("message_id");
        }
    }
}
