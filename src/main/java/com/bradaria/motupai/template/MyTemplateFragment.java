/*
 * Shows the user's own templates as a list of categories under a profile header, and lets the user
 * open a template or favorite it. Data comes in through getCategoryList. A logged-in user gets two
 * chained server queries, "creater" then "recently_used", and each adds one Category to mAllList
 * before the list goes to the CategoryAdapter; a logged-out user gets one category read from
 * TemplateManager. EventBus events for login, upload and profile changes reload the list or
 * refresh the header, and every server response ends in afterLoading, which stops the refresh
 * indicators. The root view is kept when the view is re-created, so initView builds the adapter
 * and header only once.
 */
package com.bradaria.motupai.template;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.bradaria.motupai.event.TemplateUploadEvent;
import com.bradaria.motupai.event.UpdateInfoEvent;
import com.bradaria.motupai.event.UpdateLoginStatusEvent;
import com.bradaria.motupai.login.LoginActivity;
import com.bradaria.motupai.manager.TemplateManager;
import com.bradaria.motupai.mode.Category;
import com.bradaria.motupai.mode.Template;
import com.bradaria.motupai.profile.ProfileFragment;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.tendcloud.tenddata.TCAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EFragment(R.layout.my_template)
public class MyTemplateFragment extends BaseFragment {

	public static final String TAG = "category";
	
	BaseOnScrollListener mBaseOnScrollListener;
	
	
	LayoutInflater mInflater;
	Handler mHandler;
	
	@ViewById(R.id.my_template_root)
	View mRootLayout;
	
	@ViewById(R.id.my_template_progress)
	RelativeLayout mProgressLayout;
	
	int mPage = 0;
	/**
	 * Page size sent with each templateQuery call, together with the inherited mOffset.
	 */
	int mPageSize = 10;
	/**
	 * True until the root view has been built once; onCreateView sets it and initView reads it to
	 * choose between full setup and a plain reload.
	 */
	boolean mIsFirstLoad = true;
	
	@ViewById(R.id.my_template_list)
    PullToRefreshListView mPullToRefreshListView;
	
	private CONSTANT.LoadType mLoadType;
	
	private CategoryAdapter mCategoryAdapter;
	
	ImageView mUserAvatar;
	TextView mUserName;
	TextView mUserDesc;
	
	
	
	/**
	 * Categories in display order, rebuilt by each getCategoryList call: cleared first, then
	 * filled with the "created" and "used" entries, or only "used" when logged out. The click
	 * callbacks index into it by category position, so it must stay in step with what the adapter
	 * shows.
	 */
	List<Category> mAllList = new ArrayList<Category>();
	
	/**
	 * Builds the generated subclass MyTemplateFragment_ with fragment_id in its arguments and
	 * hands it to the current activity, which must be a BaseActivity; initArgs reads the id back
	 * into mFragmentId.
	 */
	public static void add(int fragment_id) {
		Bundle bundle = new Bundle();
		bundle.putInt("fragment_id", fragment_id);
		Fragment fragment = Fragment.instantiate(BaseApplication.mContext,
				MyTemplateFragment_.class.getName(), bundle);
		((BaseActivity) BaseApplication.mCurrentActivity).add(fragment_id, fragment, TAG);
	}
	
	
	@Override
	public void initArgs(Bundle bundle) {
		if (bundle != null) {
			mFragmentId = bundle.getInt("fragment_id");
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The Handler must exist before any event or initView posts to it. The register here is
		// undone only in onDestroy, so events still arrive while the view is torn down and
		// rebuilt.
		mHandler = new Handler();
		EventBus.getDefault().register(this);
		
		super.onCreate(savedInstanceState);
	}
	
	
	/**
	 * 登陆状态、模板上传或用户信息变化时
	 * @param event
	 */
	public void onEventMainThread(Object event) {
		
		// Both the header and the list depend on who is logged in, so a login change redoes both.
		if (event instanceof UpdateLoginStatusEvent) {
			setLoginHeader();
			getCategoryList();
		} else if (event instanceof TemplateUploadEvent) {
			getCategoryList();
			
		} else if (event instanceof UpdateInfoEvent) {
			// A profile edit refreshes only the header, and does so two seconds later rather than
			// at once.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setLoginHeader();
				}
			}, 2000);
			
			
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mInflater = inflater;
		
		// mRootLayout keeps its value after the view is destroyed, so a non-null value means the
		// view was built before. It is then detached from its old parent and returned again
		// instead of being rebuilt.
		mIsFirstLoad = (mRootLayout == null);
		if (mRootLayout != null) {
			if (mRootLayout.getParent() != null) {
				((ViewGroup) (mRootLayout.getParent())).removeAllViews();
			} 
		}
		
		return mRootLayout;
	}
	
	
	@Override
	public void onStart() {
		// The page start here and the page end in onStop use the same page name, so the analytics
		// pair brackets the time the screen is visible.
		TCAgent.onPageStart(getActivity(), "我的画廊");
		super.onStart();
	}
	
	@Override
	public void onStop() {
		TCAgent.onPageEnd(getActivity(), "我的画廊");
		super.onStop();
	}
	
	@Override
	public void clear() {
	}
	
	@AfterViews
	public void initView() {
		// The adapter, click callback and header are set up only for a new view; a reused view
		// already has them and only marks the load as a refresh.
		if (mIsFirstLoad) {
			// Pull-to-refresh is switched off, so reloads come only from events and from initView.
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
			

        	mCategoryAdapter = new CategoryAdapter();
        	
        	mCategoryAdapter.setActionCallBack(new CategoryAdapter.PhotoCallBack() {
				
				
				@Override
				public void onItemClick(int categoryPosition, int position) {
					LogUtil.d("--categoryPosition::" + categoryPosition + ",position::" + position + ",mAllList.size::" + mAllList.size());
					// categoryPosition picks the Category in mAllList and position picks the
					// Template inside it; for example, (1, 0) is the first template of the second
					// category, which is the "used" one when logged in.
					Template template = mAllList.get(categoryPosition).templates.get(position);
					TemplateDetailFragment.add(mFragmentId, template.template_id);
				}
				
				@Override
				public void onFavoritesAction(int categoryPosition, int position, View view) {
					Template template = mAllList.get(categoryPosition).templates.get(position);
					favorite(view, template, template.template_id, template.favorite_id);
				}
			});
        	mPullToRefreshListView.setAdapter(mCategoryAdapter);
        	
        	initHeaerView();
		} else {
			mLoadType = CONSTANT.LoadType.load_refresh;
		}
		
		LogUtil.d("--initView::" + this);
		
		// The list loads 300 ms after the views are ready, both on first creation and on every
		// re-creation.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getCategoryList();
			}
		}, 300);
	}
	
	/**
	 * An empty favoriteId means the template is not yet a favorite, so it is added; otherwise
	 * favoriteId is deleted. The icon is switched to the new state before the request and restored
	 * on failure. A logged-out user is sent to login with no request and no icon change.
	 */
	public void favorite(final View view, final Template template, String templateId, final String favoriteId) {
		BaseJsonHandler<Template> handler = new BaseJsonHandler<Template>() {

			@Override
			public void onSuccess(int statusCode,
					Header[] headers, String rawJsonResponse,
					Template response) {
				super.onSuccess(statusCode, headers, rawJsonResponse, response);
				// The in-memory template is updated so that the next tap toggles the other way: an
				// add stores the id from the response headers, and a delete clears favorite_id.
				if (!CommonUtil.hasError(response)) {
					int headerslength = headers.length;

					if (TextUtils.isEmpty(favoriteId)) {
						for (int i = 0; i< headerslength; i++) {
							// An add reads the new id from the "location" header, its name matched
							// in any case. If no such header exists, favorite_id stays empty.
							if ("location".equalsIgnoreCase(headers[i].getName())) {
								template.favorite_id = headers[i].getValue();
								LogUtil.d("--favorite success id::" + template.favorite_id);
								break;
							}
						}
					} else {
						template.favorite_id = null;
					}

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData,
					Template errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				// the icon goes back to the state favorite_id still holds
				view.setSelected(!TextUtils.isEmpty(favoriteId));
			}
			
			@Override
			protected Template parseResponse(String rawJsonData, boolean isFailure)
					throws Throwable {
				LogUtil.d("--homepage rawJsonData==" + rawJsonData);
				// An empty body yields an empty Template instead of being parsed, so onSuccess
				// still gets an object.
				if (TextUtils.isEmpty(rawJsonData)) {
					return new Template();
				}
				return mGson.fromJson(rawJsonData, Template.class);
			}
		};
	
		if (TextUtils.isEmpty(favoriteId)) {
			if (BaseApplication.checkLogin()) {
				// isEmpty(favoriteId) is true on this branch, so the icon shows selected at once;
				// on the delete branch the same call clears it.
				view.setSelected(TextUtils.isEmpty(favoriteId));
				HttpManager.getInstance().templateFavorites(templateId, handler);
			} else {
				LoginActivity.show(false);
			}
		} else {
			if (BaseApplication.checkLogin()) {
				view.setSelected(TextUtils.isEmpty(favoriteId));
				HttpManager.getInstance().deleteFavorites(templateId, favoriteId, handler);
			} else {
				LoginActivity.show(false);
			}
		}
    	
    }
	
	public void initHeaerView() {
		// Inflated with no parent and added as a list header, so it scrolls with the categories.
		// When logged out, tapping the name opens login only if the user is still logged out at
		// tap time, and the avatar opens the profile; when logged in, setLoginHeader fills both.
		RelativeLayout mMyHeaderView = (RelativeLayout) mInflater.inflate(R.layout.my_template_header, null);
		mUserAvatar = (ImageView) mMyHeaderView.findViewById(R.id.my_template_header_user_avatar);
		mUserName = (TextView) mMyHeaderView.findViewById(R.id.my_template_header_user_name);
		mUserDesc = (TextView) mMyHeaderView.findViewById(R.id.my_template_header_user_desc);
		mPullToRefreshListView.getRefreshableView().addHeaderView(mMyHeaderView);
		
		if (BaseApplication.checkLogin()) {
			setLoginHeader();
		} else {
			mUserName.setText(R.string.login_not);
			mUserName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!BaseApplication.checkLogin()) {
						LoginActivity.show(false);
					}
				}
			});
			
			mUserAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProfileFragment.add(mFragmentId);
				}
			});
		}
    }
	
	/**
	 * Shows the nickname, or the username when the nickname is empty, and loads the avatar; with
	 * no current user the text is left as it is. The avatar click that opens the profile is set in
	 * both cases.
	 */
	public void setLoginHeader() {
		if (BaseApplication.mCurrentUser != null) {
			if (TextUtils.isEmpty(BaseApplication.mCurrentUser.nickname)) {
				mUserName.setText(BaseApplication.mCurrentUser.username);
			} else {
				mUserName.setText(BaseApplication.mCurrentUser.nickname);
			}
			
			//加载头像
			HttpManager.getInstance().loadEditAvatar(mUserAvatar, (BaseApplication.mCurrentUser.avator_url), R.drawable.headimg_null);
		}
		
		mUserAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfileFragment.add(mFragmentId);
			}
		});
	}
	
	public void getCategoryList() {
		
		// Cleared first so that a reload replaces the categories instead of appending to them.
		mAllList.clear();
		
		if (BaseApplication.checkLogin()) {
			// Starts the chain; the "used" category is requested only after the "created" one
			// arrives.
			getTemplateList("creater");
		}  else {
			Category category = new Category();
			category.category_name = BaseApplication.getResString(R.string.my_template_used);
			// When logged out, one category of locally stored templates is shown at once, with no
			// request and no afterLoading.
			category.templates = (List<Template>) TemplateManager.getInstance().queryAll();
			mAllList.add(category);
			
			mCategoryAdapter.setData(mAllList);
		}
		
    }
	
	
	/**
	 * Queries one template type for mUserId. A "creater" response adds the "created" category and
	 * starts the "recently_used" query; any other type adds the "used" category and hands mAllList
	 * to the adapter, so the adapter is updated only after both answers. A null response ends the
	 * chain with no adapter update.
	 */
	public void getTemplateList(final String type) {
		

		BaseJsonHandler<List<Template>> handler = new BaseJsonHandler<List<Template>>() {

			@Override
			public void onSuccess(int statusCode,
					Header[] headers, String rawJsonResponse,
					List<Template> response) {
				super.onSuccess(statusCode, headers, rawJsonResponse, response);
				afterLoading();
				if (response != null) {
					if ("creater".equals(type)) {
						Category category = new Category();
						category.category_name = BaseApplication.getResString(R.string.my_template_create);
						category.templates = response;
						mAllList.add(category);
						
						getTemplateList("recently_used");
					} else {
						Category category = new Category();
						category.category_name = BaseApplication.getResString(R.string.my_template_used);
						category.templates = response;
						mAllList.add(category);
						
						mCategoryAdapter.setData(mAllList);
					}
					
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData,
					List<Template> errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				afterLoading();
			}
			
			@Override
			protected List<Template> parseResponse(String rawJsonData, boolean isFailure)
					throws Throwable {
				LogUtil.d("--Template rawJsonData==" + rawJsonData);
				// The TypeToken keeps the generic List<Template> type, which Gson needs to build
				// Template elements rather than untyped maps.
				return mGson.fromJson(rawJsonData, new TypeToken<List<Template>>() {}.getType());
			}
		};
		
		HttpManager.getInstance().templateQuery(BaseApplication.mUserId, type, null, mOffset, mPageSize, handler);
	}
	
	
	public void afterLoading() {
    	
		
    	// Footer handling for loading more runs only for load_more; other load types skip it.
    	if (mLoadType == CONSTANT.LoadType.load_more) {
    		if (mBaseOnScrollListener.mIsEnd) {
    			String dataStr = BaseApplication.getResString(R.string.common_no_more_data);
    			mPullToRefreshListView.endLoadMore(dataStr);
			} else {
				mPullToRefreshListView.stopLoadMore();
			}
    	}
    	if (mPullToRefreshListView != null) {
    		
    		// Refresh completion is delayed by one second, and the view is checked again when the
    		// task runs because it may be gone by then.
    		new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mPullToRefreshListView != null) {
						mPullToRefreshListView.onRefreshComplete();
					}
				}
			}, 1000);
    	}
		// Every response, success or failure, hides the progress view and clears the loading flag.
		// The views are gone while another screen covers this one (a TemplateUploadEvent reload).
		if (mProgressLayout != null) mProgressLayout.setVisibility(View.GONE);
		mIsLoading = false;
    }
	
	/**
	 * Back closes this fragment; add opens the album screen in the same container.
	 */
	@Click({R.id.my_template_title_back, R.id.my_template_action_add})
    public void actionClick(View view) {
    	switch (view.getId()) {
		case R.id.my_template_title_back:
			backAction(mFragmentId);
			break;
		case R.id.my_template_action_add:
			
			AlbumFragment.add(mFragmentId, 3);
			break;
		default:
			break;
		}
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
		// Paired with the register in onCreate.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	
}
