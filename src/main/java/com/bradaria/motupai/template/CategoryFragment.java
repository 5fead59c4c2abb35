/*
 * Shows template categories in a pull-to-refresh list whose header holds three tiles.
 * getCategoryList fetches categories through HttpManager, puts the first three into mTopList for
 * the header tiles via setHeaderView and the rest into mAllList for CategoryAdapter; afterLoading
 * then clears mIsLoading, hides the progress layout and ends the refresh animation. The root view
 * is kept across onCreateView calls, so initView wires the list, header and listeners only when
 * mIsFirstLoad is true and otherwise just switches to refresh mode. A GetCategoryEvent triggers a
 * fetch while mAllList is empty, and favorite adds or removes a template favorite on the server,
 * tracking the result in its favorite_id.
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
import android.view.WindowManager;
import android.widget.ImageView;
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
import com.bradaria.motupai.base.IndexActivity;
import com.bradaria.motupai.base.SecondActivity;
import com.bradaria.motupai.event.GetCategoryEvent;
import com.bradaria.motupai.event.UpdateTemplateEvent;
import com.bradaria.motupai.login.LoginActivity;
import com.bradaria.motupai.mode.Category;
import com.bradaria.motupai.mode.Template;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.loopj.android.http.ResponseHandlerInterface;
import com.tendcloud.tenddata.TCAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EFragment(R.layout.category_list)
public class CategoryFragment extends BaseFragment {

    /**
     * Tag under which add registers the fragment with the hosting activity.
     */
    public static final String TAG = "category";

    @ViewById(R.id.category_list)
    PullToRefreshListView mPullToRefreshListView;

    @ViewById(R.id.category_list_progress)
    RelativeLayout mProgressLayout;

    @ViewById(R.id.category_list_root)
    View mRootLayout;

    int mPage = 0;

    int mPageSize = 10;

    private CategoryAdapter mCategoryAdapter;

    /**
     * True when onCreateView finds no retained root view; initView uses it to decide whether the
     * adapter, header and listeners still have to be set up.
     */
    boolean mIsFirstLoad = true;

    // 数据源
    List<Category> mAllList = new ArrayList<Category>();

    /**
     * Up to three leading categories of the last response, shown as header tiles; indexes 0, 1 and
     * 2 map to the recommend, latest and hot tiles.
     */
    List<Category> mTopList = new ArrayList<Category>();

    BaseOnScrollListener mBaseOnScrollListener;

    Handler mHandler;

    /**
     * load_first shows the progress layout, any type except load_more resets the page and replaces
     * mAllList, and load_more appends and ends the list footer in afterLoading.
     */
    private CONSTANT.LoadType mLoadType;

    /**
     * Set after any successful favorite change; when leaving by the back button outside
     * IndexActivity, actionClick then posts UpdateTemplateEvent.
     */
    public boolean mHasFavorite;

    /**
     * True when hosted as a tab; initHeaerView then neither changes the window flags nor schedules
     * its own first fetch, so loading has to start from elsewhere, such as a GetCategoryEvent.
     */
    public boolean mIsIndex;

    LayoutInflater mInflater;

    ImageView mRecommandCover;

    ImageView mLatestCover;

    ImageView mHotCover;

    TextView mRecommandTxt;

    TextView mLatestCoverTxt;

    TextView mHotCoverTxt;

    /**
     * 初始化进入
     */
    public static void add(int containerViewId, boolean isIndex) {

        // The container id and tab flag travel in the arguments, where initArgs reads them back
        // under the same keys.
        Bundle bundle = new Bundle();
        bundle.putInt("fragment_id", containerViewId);
        bundle.putBoolean("tab_index", isIndex);

        // The generated subclass CategoryFragment_ is instantiated because it carries the layout
        // and view injection from the annotations.
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext,
                CategoryFragment_.class.getName(), bundle);
        // The current activity must be a BaseActivity; any other type fails the cast.
        BaseActivity baseActivity = (BaseActivity) BaseApplication.mCurrentActivity;
        baseActivity.add(containerViewId, fragment, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mHandler = new Handler();
        // The registration lasts until onDestroy, so events keep arriving while the view is torn
        // down between tab switches.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Receives every posted event on the main thread; only a GetCategoryEvent with nothing loaded
     * starts a fetch, so repeated events do not reload a filled list.
     */
    public void onEventMainThread(Object object) {
        if (object instanceof GetCategoryEvent && mAllList.size() == 0) {
            getCategoryList();
        }
    }

    @Override
    public void onStart() {
        // Page start and end are reported to TCAgent in pairs, from onStart and onStop, under the
        // same page name.
        TCAgent.onPageStart(getActivity(), "艺术画廊");
        super.onStart();
    }

    @Override
    public void onStop() {
        TCAgent.onPageEnd(getActivity(), "艺术画廊");
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        mInflater = inflater;
        // A non-null root means the view hierarchy from an earlier creation is reused, so initView
        // skips its setup.
        mIsFirstLoad = mRootLayout == null;
        // A reused root is still attached to its old parent, and Android refuses to add a view
        // that has a parent, so it is detached first.
        if (mRootLayout != null && mRootLayout.getParent() != null) {
            ((ViewGroup) mRootLayout.getParent()).removeAllViews();
        }
        // On first creation this is still null and the generated subclass inflates the layout
        // named in @EFragment.
        return mRootLayout;
    }

    /**
     * Marks an existing instance as a tab with the given container id, the same state add produces
     * with isIndex true.
     */
    public void set(int containerViewId) {
        mFragmentId = containerViewId;
        mIsIndex = true;
    }

    @AfterViews
    public void initView() {
        // Setup runs once per retained view; on later calls the adapter and listeners from the
        // first run stay, and the next load counts as a refresh.
        if (mIsFirstLoad) {
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            mCategoryAdapter = new CategoryAdapter();
            mCategoryAdapter.setActionCallBack(new CategoryAdapter.PhotoCallBack() {

                @Override
                public void onItemClick(int categoryPosition, int position) {
                    LogUtil.d("--categoryPosition::" + categoryPosition + ",position::" + position
                            + ",mAllList.size::" + mAllList.size());
                    // categoryPosition indexes mAllList, which excludes the header categories:
                    // with 8 categories in the response, categoryPosition 0 is the fourth one.
                    Template template = mAllList.get(categoryPosition).templates.get(position);
                    SecondActivity.gotoTemplateDetail(template.template_id);
                }

                @Override
                public void onFavoritesAction(int categoryPosition, int position, View view) {
                    Template template = mAllList.get(categoryPosition).templates.get(position);
                    favorite(view, template, template.template_id, template.favorite_id);
                }
            });
            // The header is added before setAdapter, since older ListView versions throw when
            // addHeaderView follows setAdapter.
            initHeaerView();
            mPullToRefreshListView.setAdapter(mCategoryAdapter);
            // 生成类在 onDestroyView 清空视图，tab切回时重建的列表和头部先显示已有的类别
            mCategoryAdapter.setData(mAllList);
            setHeaderView(mTopList);

            mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    String label = DateUtils.formatDateTime(BaseApplication.mContext,
                            System.currentTimeMillis(),
                            android.text.format.DateUtils.FORMAT_SHOW_TIME
                            | android.text.format.DateUtils.FORMAT_SHOW_DATE
                            | android.text.format.DateUtils.FORMAT_ABBREV_ALL);

                    // Each pull stamps the current date and time as the last-updated label and
                    // reloads from page 1 as a refresh.
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    mLoadType = CONSTANT.LoadType.load_refresh;
                    getCategoryList();
                }
            });

            mBaseOnScrollListener = new BaseOnScrollListener(new BaseOnScrollListener.LoadMoreCallBack() {

                @Override
                public void loadMore() {
                }
            });
            mPullToRefreshListView.setOnScrollListener(mBaseOnScrollListener);
            // The first request, from the delayed call in initHeaerView or from GetCategoryEvent,
            // then runs as load_first and shows the progress layout.
            mLoadType = CONSTANT.LoadType.load_first;
        } else {
            mLoadType = CONSTANT.LoadType.load_refresh;
        }
        LogUtil.d("--initView::" + this);
    }

    public void initHeaerView() {
        // Inflated without a parent, so layout params set on the header root in XML are not
        // applied.
        RelativeLayout headerView = (RelativeLayout) mInflater.inflate(R.layout.category_header,
                null);
        RelativeLayout mRecommandLayput = (RelativeLayout) headerView
                .findViewById(R.id.category_recommend);
        RelativeLayout mLatestLayput = (RelativeLayout) headerView.findViewById(R.id.category_latest);
        RelativeLayout mHotLayput = (RelativeLayout) headerView.findViewById(R.id.category_hot);

        mRecommandCover = (ImageView) headerView.findViewById(R.id.category_recommend_cover);
        mLatestCover = (ImageView) headerView.findViewById(R.id.category_latest_cover);
        mHotCover = (ImageView) headerView.findViewById(R.id.category_hot_cover);
        mRecommandTxt = (TextView) headerView.findViewById(R.id.category_recommend_txt);
        mLatestCoverTxt = (TextView) headerView.findViewById(R.id.category_latest_txt);
        mHotCoverTxt = (TextView) headerView.findViewById(R.id.category_hot_txt);

        mPullToRefreshListView.getRefreshableView().addHeaderView(headerView);

        // Each tile opens the template list of the category at its mTopList index; the size check
        // stops a tap before the first response, or with fewer categories, from going out of
        // range.
        mRecommandLayput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mTopList.size() > 0) {
                    SecondActivity.gotoTemplateList(mTopList.get(0).category_id,
                            mTopList.get(0).category_name);
                }
            }
        });
        mLatestLayput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mTopList.size() > 1) {
                    SecondActivity.gotoTemplateList(mTopList.get(1).category_id,
                            mTopList.get(1).category_name);
                }
            }
        });
        mHotLayput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mTopList.size() > 2) {
                    SecondActivity.gotoTemplateList(mTopList.get(2).category_id,
                            mTopList.get(2).category_name);
                }
            }
        });

        // Outside the tab host the fullscreen flag is cleared and the first fetch is posted 300 ms
        // later, after the list and header are in place.
        if (!mIsIndex) {
            final WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setAttributes(attrs);
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    getCategoryList();
                }
            }, 300);
        }

    }

    public void setHeaderView(final List<Category> topList) {
        // The tiles are filled only with exactly three categories; a shorter list leaves the
        // previous images and names in place.
        if (topList.size() == 3) {
            HttpManager.getInstance().loadCommonImage(mRecommandCover,
                    topList.get(0).category_icon_url);
            HttpManager.getInstance().loadCommonImage(mLatestCover,
                    topList.get(1).category_icon_url);
            HttpManager.getInstance().loadCommonImage(mHotCover,
                    topList.get(2).category_icon_url);

            mRecommandTxt.setText(topList.get(0).category_name);
            mLatestCoverTxt.setText(topList.get(1).category_name);
            mHotCoverTxt.setText(topList.get(2).category_name);
        }
    }

    // 点赞或取消点赞
    public void favorite(final View view, final Template template, String tempId,
            final String favoriteId) {
        // One handler serves both adding and removing; the favoriteId captured at call time tells
        // onSuccess which of the two ran.
        ResponseHandlerInterface handler = new BaseFragment.BaseJsonHandler<Template>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                    Template response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                if (!CommonUtil.hasError(response)) {
                    mHasFavorite = true;
                    int length = headers.length;
                    // Adding: the new favorite's id is taken as is from the value of the Location
                    // response header.
                    if (TextUtils.isEmpty(favoriteId)) {
                        for (int i = 0; i < length; i++) {
                            // The header name is matched in any case. If no such header arrives,
                            // favorite_id stays empty.
                            if ("location".equalsIgnoreCase(headers[i].getName())) {
                                template.favorite_id = headers[i].getValue();
                                LogUtil.d("--favorite success id::" + template.favorite_id);
                                break;
                            }
                        }
                    } else {
                        // Removing: a cleared favorite_id makes the next tap on this template add
                        // it again.
                        template.favorite_id = null;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    String rawJsonData, Template errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                // the button goes back to the state favorite_id still holds
                view.setSelected(!TextUtils.isEmpty(favoriteId));
            }

            @Override
            protected Template parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                LogUtil.d("--homepage rawJsonData==" + rawJsonData);
                // An empty or null body becomes a blank Template rather than null, so onSuccess
                // always receives an object.
                return (rawJsonData == null || TextUtils.isEmpty(rawJsonData)) ?
                        new Template() : mGson.fromJson(rawJsonData, Template.class);
            }
        };
        if (TextUtils.isEmpty(favoriteId)) {
            if (BaseApplication.checkLogin()) {
                HttpManager.getInstance().templateFavorites(tempId, handler);
                // The button flips before the response arrives: without favoriteId it becomes
                // selected, with one it becomes unselected, and onFailure restores it.
                view.setSelected(TextUtils.isEmpty(favoriteId));
            } else {
                // Without login nothing is sent and the button keeps its state.
                LoginActivity.show(false);
                BaseApplication.showToast(R.string.faver_not_login);
            }
        } else {
            if (BaseApplication.checkLogin()) {
                HttpManager.getInstance().deleteFavorites(tempId, favoriteId, handler);
                view.setSelected(TextUtils.isEmpty(favoriteId));
            } else {
                LoginActivity.show(false);
                BaseApplication.showToast(R.string.faver_not_login);
            }
        }
    }

    /**
     * 获取类别列表
     */
    public void getCategoryList() {

        // Offline: a toast, then afterLoading to stop a running pull animation and reset the
        // loading state.
        if (!CommonUtil.isNetWorkEnable(BaseApplication.mContext)) {
            BaseApplication.showToast(R.string.network_not_connection);
            afterLoading();
            return;
        }
        // Drops overlapping requests; mIsLoading is cleared in afterLoading, which success,
        // failure and the offline path each reach.
        if (mIsLoading) {
            return;
        }
        mIsLoading = true;
        if (mLoadType == CONSTANT.LoadType.load_first && mProgressLayout != null) { // 标签页已切走时视图已释放
            mProgressLayout.setVisibility(View.VISIBLE);
        }
        // Any type except load_more restarts from page 1; load_more advances the page.
        if (mLoadType != CONSTANT.LoadType.load_more) {
            mPage = 1;
        } else {
            mPage++;
        }
        ResponseHandlerInterface handler = new BaseFragment.BaseJsonHandler<List<Category>>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                    List<Category> response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                if (response != null) {
                    // A refresh or first load replaces the list; load_more appends to it.
                    if (mLoadType != CONSTANT.LoadType.load_more) {
                        mAllList.clear();
                    }
                    // 前三个类别显示在头部
                    int topCount = Math.min(3, response.size());
                    mTopList.clear();
                    mTopList.addAll(response.subList(0, topCount));
                    setHeaderView(mTopList);
                    LogUtil.d("--response size::" + response.size());
                    mAllList.addAll(response.subList(topCount, response.size()));

                    // Resets the scroll listener's end flags so the list may ask for more again.
                    mBaseOnScrollListener.mIsEnd = false;
                    mBaseOnScrollListener.mIsHasMore = true;
                    mCategoryAdapter.setData(mAllList);
                }
                // Runs even when response is null, so the loading flag is not left set.
                afterLoading();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    String rawJsonData, List<Category> errorResponse) {
                // The loading state is reset before the base handler's failure handling runs.
                afterLoading();
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
            }

            @Override
            protected List<Category> parseResponse(String rawJsonData, boolean isFailure)
                    throws Throwable {
                LogUtil.d("--getMessage categoryList==" + rawJsonData);
                // A TypeToken carries the generic List<Category> type to Gson, which a plain class
                // literal cannot express.
                return mGson.fromJson(rawJsonData,
                        new TypeToken<List<Category>>() {
                        }.getType());
            }
        };
        HttpManager.getInstance().categoryList(10, handler);
    }

    public void afterLoading() {
        // In load_more mode the list footer either shows the no-more-data text or stops, depending
        // on mIsEnd.
        if (mLoadType == CONSTANT.LoadType.load_more) {
            if (mBaseOnScrollListener.mIsEnd) {// 没有数据加载了
                String dataStr = BaseApplication.getResString(R.string.common_no_more_data);
                mPullToRefreshListView.endLoadMore(dataStr);
            } else {
                mPullToRefreshListView.stopLoadMore();
            }
        }
        if (mPullToRefreshListView != null) {
            // onRefreshComplete waits 1000 ms so the pull header stays visible briefly; the list
            // is checked again because its view may be released by then.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mPullToRefreshListView != null) {
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }
            }, 1000);
        }
        // The views are gone when the answer comes after the user left the tab.
        if (mProgressLayout != null) mProgressLayout.setVisibility(View.GONE);
        mIsLoading = false;
    }

    @Click({ R.id.category_list_title_back, R.id.category_list_action_user,
            R.id.category_list_action_more, R.id.category_list_action_add })
    public void actionClick(View view) {
        // Back goes to the camera fragment inside IndexActivity; elsewhere it leaves via
        // backAction, posting UpdateTemplateEvent first if a favorite changed.
        switch (view.getId()) {
        case R.id.category_list_title_back:
            if (getActivity() instanceof IndexActivity) {
                ((IndexActivity) getActivity()).gotoCameraFragment();
            } else {
                if (mHasFavorite) {
                    EventBus.getDefault().post(new UpdateTemplateEvent());
                }
                backAction(mFragmentId);
            }
            break;
        case R.id.category_list_action_user:
            SecondActivity.gotoMyTemplate();
            break;
        case R.id.category_list_action_add:
            SecondActivity.gotoAlbum(3);
            break;
        default:
            break;
        }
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
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void initArgs(Bundle args) {
        // Without arguments the fields keep their defaults or what set assigned.
        if (args != null) {
            mIsIndex = args.getBoolean("tab_index");
            mFragmentId = args.getInt("fragment_id");
        }
    }
}
