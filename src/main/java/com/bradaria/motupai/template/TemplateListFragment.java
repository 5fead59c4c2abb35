/*
 * Shows a paged list of templates of one type, fetched from the server, with pull-down refresh and
 * a favorite toggle on each row. add() packs the arguments that initArgs reads back, and initView
 * wires the adapter, the refresh listener and the paging scroll listener before requesting data
 * 300 ms later. Every fetch goes through getTemplateList: mLoadType chooses between restarting
 * from offset 1 and moving on one page, and mIsLoading keeps a single request in flight until
 * afterLoading releases it. mAllList is both the adapter's data and the list the row callbacks
 * index, so a row position maps straight onto it.
 */
package com.bradaria.motupai.template;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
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
import com.bradaria.motupai.album.AlbumFragment;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.BaseOnScrollListener;
import com.bradaria.motupai.base.CONSTANT;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.login.LoginActivity;
import com.bradaria.motupai.mode.Template;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.loopj.android.http.ResponseHandlerInterface;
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
 * @Description 模板列表
 */
@EFragment(R.layout.template_list)
public class TemplateListFragment extends BaseFragment {

    /**
     * Root of the injected layout; it is kept across view recreations and handed back from
     * onCreateView, so the list and its data survive going back to this screen.
     */
    @ViewById(R.id.template_list_root)
    View mRootLayout;

    @ViewById(R.id.template_list_title)
    TextView mTitleTxt;

    @ViewById(R.id.template_list)
    PullToRefreshListView mPullToRefreshListView;

    @ViewById(R.id.template_list_empty)
    RelativeLayout mEmptyView;

    @ViewById(R.id.template_list_progress)
    RelativeLayout mProgressLayout;

    BaseOnScrollListener mBaseOnScrollListener;

    /**
     * Created once on the first view setup and fed mAllList after each successful fetch.
     */
    private TemplateAdapter mTemplateAdapter;
    LayoutInflater mInflater;
    /**
     * True only when onCreateView ran before any root view existed; initView uses it to skip the
     * one-time wiring on later view recreations.
     */
    boolean mIsFirstLoad = true;
    Handler mHandler;
    /**
     * Builds the argument bundle read by initArgs, instantiates the generated subclass and adds it
     * to the current activity, using the type as the fragment tag.
     */
    public static void add(int containerViewId, String type, String name) {
        Bundle args = new Bundle();
        args.putInt("fragment_id", containerViewId);
        args.putString("type", type);
        args.putString("name", name);
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext, TemplateListFragment_.class.getName(), args);
        ((BaseActivity) BaseApplication.mCurrentActivity).add(containerViewId, fragment, type);
    }

    /**
     * Set by each caller before getTemplateList: load_more advances the offset by one page, and
     * any other value restarts from the first item and replaces the list.
     */
    private CONSTANT.LoadType mLoadType;
    String mType;
    String mName;
    /**
     * Holds every row loaded so far; load_more pages are appended, while refresh and first loads
     * clear it first.
     */
    List<Template> mAllList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created in onCreate, so it belongs to the main thread; initView posts the delayed fetch
        // on it.
        mHandler = new Handler();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Starts page-time analytics under a fixed page name; onStop ends it under the same name,
        // so the two strings must stay equal.
        TCAgent.onPageStart(getActivity(), "\u6a21\u677f\u5217\u8868");
        super.onStart();
    }

    @Override
    public void onStop() {
        TCAgent.onPageEnd(getActivity(), "\u6a21\u677f\u5217\u8868");
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // mRootLayout is still null only before the first view creation, so a later creation
        // counts as a return to a fully built screen.
        mIsFirstLoad = mRootLayout == null;
        mInflater = inflater;
        // A reused root may still be attached to the container from before and must be detached
        // before it can be returned again.
        if (mRootLayout != null && mRootLayout.getParent() != null) {
            ((ViewGroup) mRootLayout.getParent()).removeAllViews();
        }
        return mRootLayout;
    }

    @AfterViews
    public void initView() {
        if (mIsFirstLoad) {
            //点击消耗事件
            mRootLayout.setOnClickListener(null);
            mTitleTxt.setText(mName);
            //设置拉动刷新模式为下拉
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            mTemplateAdapter = new TemplateAdapter();
            mPullToRefreshListView.setAdapter(mTemplateAdapter);
            // Both callbacks index mAllList with the adapter position, which holds because the
            // adapter was given this same list.
            mTemplateAdapter.setActionCallBack(new TemplateAdapter.ActionCallBack() {
                @Override
                public void onItemClick(int position) {
                    TemplateDetailFragment.add(mFragmentId, mAllList.get(position).template_id);
                }

                @Override
                public void onFavoritesAction(int position, View v) {
                    Template template = mAllList.get(position);
                    // The template object is passed along so that the request result can write the
                    // new favorite id back onto this row.
                    favorite(v, template, template.template_id, template.favorite_id);
                }
            });
            //下拉刷新调用网络
            mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // 更新上次刷新的时间
                    String label = DateUtils.formatDateTime(BaseApplication.mContext, System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME
                                    | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                    refreshView.getLoadingLayoutProxy()
                            .setLastUpdatedLabel(label);
                    // A pull-down refresh resets paging to the first item and replaces the list.
                    mLoadType = CONSTANT.LoadType.load_refresh;
                    getTemplateList();
                }
            });
            //滑动监听,用于分页获取数据
            mBaseOnScrollListener = new BaseOnScrollListener(new BaseOnScrollListener.LoadMoreCallBack() {
                @Override
                public void loadMore() {
                    mLoadType = CONSTANT.LoadType.load_more;
                    // Shows the footer loading state; afterLoading later replaces it with either
                    // the no-more-data text or a stop.
                    mPullToRefreshListView.startLoadMore();
                    getTemplateList();
                }
            });
            mPullToRefreshListView.setOnScrollListener(mBaseOnScrollListener);
            mLoadType = CONSTANT.LoadType.load_first;
        } else {
            // Returning to the screen reloads from the first item but keeps the existing wiring
            // and adapter.
            mLoadType = CONSTANT.LoadType.load_refresh;
        }
        // The first fetch runs 300 ms later on the main-thread handler rather than inside view
        // injection.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getTemplateList();
            }
        }, 300);
    }

    @Click({R.id.template_list_title_back, R.id.template_list_action_user,
            R.id.template_list_action_add, R.id.template_list_action_order})
    public void actionClick(View v) {
        switch (v.getId()) {
            case R.id.template_list_title_back:
                // Each action navigates within the same container, identified by mFragmentId from
                // the arguments.
                backAction(mFragmentId);
                break;
            case R.id.template_list_action_user:
                //用户中心
                MyTemplateFragment.add(mFragmentId);
                break;
            case R.id.template_list_action_add:
                //跳转到相册
                AlbumFragment.add(mFragmentId, 3);
                break;
            case R.id.template_list_action_order:
                break;
        }
    }

    /**
     * Adds a favorite when id is empty and deletes the one with that id otherwise; the icon is
     * switched before the answer arrives and switched back if the request fails.
     */
    public void favorite(final View v, final Template template, final String templateId,
                         final String id) {
        ResponseHandlerInterface response = new BaseJsonHandler<Template>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Template response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                if (!CommonUtil.hasError(response)) {
                    int length = headers.length;
                    // After a create, the new favorite id comes back in the "location" header and
                    // is stored on the template, so the next tap deletes it. The header name is
                    // matched in any case; without that header favorite_id stays empty. After a
                    // delete the id is cleared.
                    if (TextUtils.isEmpty(id)) {
                        for (int i = 0; i < length; i++) {
                            if ("location".equalsIgnoreCase(headers[i].getName())) {
                                template.favorite_id = headers[i].getValue();
                                LogUtil.d("--favorite success id::" + template.favorite_id);
                                return;
                            }
                        }
                    } else {
                        template.favorite_id = null;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error,
                                  String rawJsonData, Template errorResponse) {
                super.onFailure(statusCode, headers, error, rawJsonData, errorResponse);
                // the icon goes back to the state favorite_id still holds
                v.setSelected(!TextUtils.isEmpty(id));
            }

            @Override
            protected Template parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                LogUtil.d("--homepage rawJsonData==" + rawJsonData);
                if (TextUtils.isEmpty(rawJsonData)) {
                    // An empty body still yields a Template object, so onSuccess receives
                    // something to check instead of null.
                    return new Template();
                }
                return mGson.fromJson(rawJsonData, Template.class);
            }
        };
        // id is the favorite id captured at tap time; after a successful call the template's
        // favorite_id decides the next tap.
        if (TextUtils.isEmpty(id)) {
            if (BaseApplication.checkLogin()) {
                HttpManager.getInstance().templateFavorites(templateId, response);
                // Selects the icon at once when adding (id empty) and clears it when deleting.
                v.setSelected(TextUtils.isEmpty(id));
            } else {
                // Without a login no request is made and the icon keeps its state; the login
                // screen opens and a toast explains why.
                LoginActivity.show(false);
                BaseApplication.showToast(R.string.faver_not_login);
            }
        } else {
            if (BaseApplication.checkLogin()) {
                HttpManager.getInstance().deleteFavorites(templateId, id, response);
                v.setSelected(TextUtils.isEmpty(id));
            } else {
                LoginActivity.show(false);
                BaseApplication.showToast(R.string.faver_not_login);
            }
        }

    }

    /***
     * 获取模板列表
     */
    public void getTemplateList() {
        // Only one request runs at a time. A call made while one is in flight is dropped, although
        // the caller has already changed mLoadType, so the answer restores the type it was sent as.
        if (!mIsLoading) {
            // The flag stays set until afterLoading, which every success and failure path calls.
            mIsLoading = true;
            if (mLoadType == CONSTANT.LoadType.load_more) {
                // Offsets start at 1 and step by mPageSize; with a page size of 10, the first load
                // asks for offset 1 and limit 11, and the next load_more asks for offset 11 and
                // limit 21.
                mOffset += mPageSize;
            } else {
                mOffset = 1;
            }
            mLimit = mOffset + mPageSize;
            // Captured so the callbacks act on the type this request was sent with, even if
            // mLoadType changed while it was in flight.
            final CONSTANT.LoadType loadType = mLoadType;
            BaseJsonHandler<List<Template>> response = new BaseJsonHandler<List<Template>>() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, List<Template> response) {
                    super.onSuccess(statusCode, headers, rawJsonResponse, response);
                    mLoadType = loadType;
                    afterLoading();
                    // A null parse result, such as an empty body, leaves the list and paging flags
                    // as they were.
                    if (response != null) {
                        if (mLoadType != CONSTANT.LoadType.load_more) {
                            mAllList.clear();
                        }
                        mAllList.addAll(response);
                        mTemplateAdapter.setData(mAllList);
                        // The total row count comes from the X-Total-Count response header; when
                        // that header is absent the paging flags are not updated.
                        String count = CommonUtil.getHeaderStr(headers, "X-Total-Count");
                        if (!TextUtils.isEmpty(count)) {
                            mTotolCount = Integer.parseInt(count);
                            // More pages are possible only when the total exceeds one page and
                            // this page returned rows; with a total of 25 and a page size of 10 it
                            // is true.
                            mBaseOnScrollListener.mIsHasMore = mTotolCount > mPageSize && response.size() > 0;
                            // The end is reached once the accumulated list size equals the total,
                            // such as 25 rows loaded out of 25.
                            if (mAllList.size() == mTotolCount) {
                                mBaseOnScrollListener.mIsEnd = true;
                            } else {
                                mBaseOnScrollListener.mIsEnd = false;
                            }
                        }
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, String rawJsonData, List<Template> errorResponse) {
                    super.onFailure(statusCode, headers, error, rawJsonData, errorResponse);
                    mLoadType = loadType;
                    afterLoading();
                }

                @Override
                protected List<Template> parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                    // The body is a JSON array of templates; the anonymous TypeToken subclass
                    // keeps the List element type for Gson.
                    return mGson.fromJson(rawJsonData, new TypeToken<List<Template>>() {
                    }.getType());
                }
            };
            // Only the type, offset and limit are sent; the first and third arguments are passed
            // as null.
            HttpManager.getInstance().templateQuery(null, mType, null, mOffset, mLimit, response);

        }

    }

    /**
     * Ends every kind of load: sets the load-more footer from mIsEnd, stops the pull-to-refresh
     * animation after a delay, hides the first-load progress and releases the loading flag for the
     * next request. Skipped once the view is gone; BaseFragment.onCreateView releases the flag then.
     */
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void afterLoading() {
        // The footer is only touched for load_more, the only path that started it.
        if (mLoadType == CONSTANT.LoadType.load_more) {
            if (mBaseOnScrollListener.mIsEnd) {
                String dataStr = BaseApplication.getResString(R.string.common_no_more_data);
                mPullToRefreshListView.endLoadMore(dataStr);
            } else {
                mPullToRefreshListView.stopLoadMore();
            }
        }
        //延时关闭拉取刷新动画
        if (mPullToRefreshListView != null) {
            // The refresh animation ends one second later, on a new handler.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the field may have been cleared by the time the
                    // delayed runnable runs.
                    if (mPullToRefreshListView != null) {
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }
            }, 1000);
        }
        // The progress layout covers the list until the first answer or failure, and is hidden
        // after every load.
        mProgressLayout.setVisibility(View.GONE);
        mIsLoading = false;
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
     * This screen holds nothing that needs releasing here.
     */
    @Override
    public void clear() {

    }

    @Override
    public void initArgs(Bundle args) {
        // Reads the keys written by add(); a null bundle leaves the fields unset.
        if (args != null) {
            mFragmentId = args.getInt("fragment_id");
            mType = args.getString("type");
            mName = args.getString("name");
        }
    }
}
