/*
 * Shows the detail screen for one template: a header with its image, title, description, creator,
 * use count and a strip of other templates by the same creator, then a paged comment list below
 * it. initView runs only when the view is first built. It wires the header and the scroll
 * listener, requests the detail at once and the first comment page 300 ms later. The detail
 * response stores mTemplate, then starts the creator's template query and fills the header.
 * Comments come from paged loads and from local appends after posting; both write mAllList, which
 * feeds the adapter. When the owner leaves, onDestroyView sends the edited description and open
 * flag back.
 */
package com.bradaria.motupai.template;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.CONSTANT;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.base.TemplateOnScrollListener;
import com.bradaria.motupai.login.LoginActivity;
import com.bradaria.motupai.mode.Comment;
import com.bradaria.motupai.mode.Template;
import com.bradaria.motupai.profile.BigHeaderActivity;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.loopj.android.http.ResponseHandlerInterface;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.apache.http.Header;

/**
 * The layout is attached through the annotation, so onCreateView here only decides whether a
 * previously built root can be reused.
 */
@EFragment(R.layout.template_detail)
public class TemplateDetailFragment extends BaseFragment{
  
  /**
   * Fragment tag used by add(); it is also the tag for every nested detail opened from the
   * other-templates strip.
   */
  static final String TAG = "template_detail";
  LayoutInflater mInflater;
  @ViewById(R.id.template_detail_root)
  View mRootLayout;  
  @ViewById(R.id.template_detail_title_layout)
  RelativeLayout mTitleLayout;  
  @ViewById(R.id.template_detail_title_back)
  ImageView mBackIcon;
  @ViewById(R.id.template_detail_action_share)
  ImageView mshareIcon;  
  @ViewById(R.id.template_detail_progress)
  RelativeLayout mProgressLayout;
  @ViewById(R.id.template_detail_list)
  PullToRefreshListView mPullToRefreshListView;
  
  @ViewById(R.id.template_detail_action_favorties)
  ImageView mFavoriteAction;
  
  RelativeLayout mHeaderView;
  /**
   * One-based page of the comment list; 0 until the first load, then reset to 1 by any
   * non-load-more request.
   */
  int mPage = 0;
  /**
   * Page size for the creator's template strip query; the comment list pages by the inherited
   * mLimit instead.
   */
  int mPageSize = 10;
  CONSTANT.LoadType mLoadType;
  /**
   * Total comments, taken from the X-Total-Count header and then bumped by one for each locally
   * added comment.
   */
  int mCommentCount;
  int mTemplateCount;
  private String mTempId;
  TextView mCommentCountTxt;
  
  TextView mUsedCountTxt;
  ImageView mTempImg;  
  TextView mCommentActionTxt;
  RelativeLayout mCommentLayout;
  TextView mCommentConfirmTxt;//comment confirm txt
  TextView mCommentCancelTxt;//comment action cancel
  EditText mCommentExt;//comment edittext
  ImageView mCommentAvatar;
  TemplateOnScrollListener mTemplateOnScrollListener;
  TextView mCommentCreater;  
  
  TextView mTitleTxt;
  TextView mCreaterTxt;
  ImageView mAvatarImg;
  
  @StringRes(R.string.template_detail_use_count)
  public String useCountStr;//use count str
  @StringRes(R.string.comment_count)
  public String commentCountStr;//comment count str
  CommentAdapter mCommentAdapter;
  Dialog mShareDialog;
  LinearLayout mDialogView;
  Template mTemplate;
  /**
   * Backing list handed to the adapter with setData; cleared on a fresh load, appended on
   * load-more and on a successful post.
   */
  List<Comment> mAllList = new ArrayList<Comment>();
  /**
   * True only when onCreateView found no root yet, so initView does its one-time setup just once
   * per built view.
   */
  boolean mIsFirstLoad = true;
  HorizontalScrollView mOtherLayout;//other template layout
  String userCountStr = BaseApplication.getResString(R.string.comment_count);
  ImageView mEditAction;//edit icon
  ImageView mDisplayIcon;//display icon
  TextView mDisplayTxt;//display text
  /**
   * Left margin, 15 dp, placed before each item in the other-templates strip.
   */
  int mMarginLeft = CommonUtil.dip2px(15);
  EditText mDescExt;//template description text
  /**
   * Template image height keeping a 750:562 ratio to screen width; a 1080 px wide screen gives
   * 1080*562/750 = 809 px. It is also the scroll distance at which the title bar becomes opaque.
   */
  int mImgHeight = BaseApplication.mScreenWidth * 562 / 750;
  
  /**
   * Opens a detail fragment in the given container; both arguments travel in the bundle under the
   * keys that initArgs reads back. The class name passed to instantiate is that of the
   * annotation-generated subclass, so injection runs on the new instance.
   */
  public static void add(int fragmentContentId, String templateId) {
    Bundle bundle = new Bundle();
    bundle.putString("template_id", templateId);
    bundle.putInt("fragment_id", fragmentContentId);
    Fragment newFragment = Fragment.instantiate(BaseApplication.mContext, TemplateDetailFragment_.class.getName(), bundle);
    ((BaseActivity)BaseApplication.mCurrentActivity).add(fragmentContentId, newFragment, TAG);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Assigned before the superclass runs, so the handler already exists when initView posts the
    // delayed comment load.
    mHandler = new Handler();
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // The root is null on first creation because injection has not run yet. When the fragment
    // comes back from the back stack, the old root is still held and is reused, and initView then
    // skips its setup.
    mIsFirstLoad = mRootLayout == null;
    mInflater = inflater;        
    // A reused root is still attached to its former parent, and a view can have only one parent,
    // so the parent's children are removed before the root is returned.
    if(mRootLayout != null) {
      ViewGroup p = (ViewGroup)mRootLayout.getParent();
      if(p!=null) {
        p.removeAllViews();
      }    
    }         
    return mRootLayout;
  }
  
  
  @Override
  public void onStart() {
    // Reports an analytics page start under a fixed page name; onStop reports the matching page
    // end.
    TCAgent.onPageStart(getActivity(), "模板详情");
    super.onStart();
  }
  
  @Override
  public void onStop() {
    TCAgent.onPageEnd(getActivity(), "模板详情");
    super.onStop();
  }
  
  @AfterViews
  public void initView() {
    if(mIsFirstLoad) {
      mCommentAdapter = new CommentAdapter();
      // The title bar starts fully transparent with white icons over the image, and the scroll
      // callback below changes it from there.
      mTitleLayout.setBackgroundColor(Color.argb(0, 255, 255, 255));
      mshareIcon.setImageResource(R.drawable.header_share_white);
      mFavoriteAction.setImageResource(R.drawable.favorities_selector);
      mBackIcon.setImageResource(R.drawable.header_back_white);
      // Pull-to-refresh gestures are off; more comments load only through the scroll listener's
      // loadMore callback.
      mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
      mPullToRefreshListView.setAdapter(mCommentAdapter);
      initHeaderView();
      // The first request must be a fresh load, so commentList resets to page 1 and clears the
      // list rather than appending.
      mLoadType = CONSTANT.LoadType.load_first;
      // The comment list is delayed 300 ms, while templateDetail below fires at once.
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          commentList();
        }
      }, 300);      
      mTemplateOnScrollListener = new TemplateOnScrollListener(new TemplateOnScrollListener.LoadMoreCallBack() {
        @Override
        public void loadMore() {
          // Load-more advances mPage in commentList and makes the success handler append instead
          // of clearing.
          mLoadType = CONSTANT.LoadType.load_more;
          mPullToRefreshListView.startLoadMore();
          commentList();
        }
      });
      mTemplateOnScrollListener.setScrollCallBack(new TemplateOnScrollListener.ScrollCallBack() {
        @Override
        public void getScrollY(int scrolly) {
          // Past the image height the bar is fully opaque with dark icons. Below it, alpha grows
          // with the scroll: with mImgHeight 562 and scrolly 281 the scale is 0.5 and alpha 127. A
          // scroll exactly equal to the height matches neither branch and leaves the bar as it
          // was.
          if(scrolly > mImgHeight) {
            mTitleLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));
            mshareIcon.setImageResource(R.drawable.header_share);
            mFavoriteAction.setImageResource(R.drawable.header_favorities_selector);
            mBackIcon.setImageResource(R.drawable.header_back);
          } else if(scrolly < mImgHeight) {
            float scale = Math.max(0, ((float)scrolly / (float)mImgHeight));
            float alpha = 255 * scale;
            LogUtil.d("--alpha::" + alpha + ",scrolly::" + scrolly + ",imageHeight::" + mImgHeight);
            mTitleLayout.setBackgroundColor(Color.argb((int)alpha, 255, 255, 255));                  
            mshareIcon.setImageResource(R.drawable.header_share_white);
            mFavoriteAction.setImageResource(R.drawable.favorities_selector);
            mBackIcon.setImageResource(R.drawable.header_back_white);
          }         
        }
      });
      // One listener serves both load-more paging and the title-bar fade.
      mPullToRefreshListView.setOnScrollListener(mTemplateOnScrollListener);
      // Runs only on first load; a reused view keeps its filled header and its mTemplate.
      templateDetail();
    }
  }
  
  public void initHeaderView() {
    // Inflated without a parent because it is added as a list header at the end of this method.
    mHeaderView = (RelativeLayout)mInflater.inflate(R.layout.template_detail_header, null);
    mTitleTxt = (TextView)mHeaderView.findViewById(R.id.template_detail_title);
    mDescExt = (EditText)mHeaderView.findViewById(R.id.template_detail_desc);
    mCreaterTxt = (TextView)mHeaderView.findViewById(R.id.template_detail_creater);
    mUsedCountTxt = (TextView)mHeaderView.findViewById(R.id.template_detail_use_count);
    mAvatarImg = (ImageView)mHeaderView.findViewById(R.id.template_detail_creater_avatr);
    mTempImg = (ImageView)mHeaderView.findViewById(R.id.template_detail_img);
    mCommentCountTxt = (TextView)mHeaderView.findViewById(R.id.template_detail_comment_count);
    mCommentActionTxt = (TextView)mHeaderView.findViewById(R.id.template_detail_comment_action);
    mOtherLayout = (HorizontalScrollView)mHeaderView.findViewById(R.id.template_detail_other_layout);    
    mCommentLayout = (RelativeLayout)mHeaderView.findViewById(R.id.template_detail_comment_layout);
    mCommentConfirmTxt = (TextView)mHeaderView.findViewById(R.id.comment_action_commit);
    mCommentCancelTxt = (TextView)mHeaderView.findViewById(R.id.comment_action_cancel);
    mCommentAvatar = (ImageView)mHeaderView.findViewById(R.id.comment_avatar);
    mCommentExt = (EditText)mHeaderView.findViewById(R.id.comment_ext);    
    mEditAction = (ImageView)mHeaderView.findViewById(R.id.template_detail_desc_edit);
    mDisplayIcon= (ImageView)mHeaderView.findViewById(R.id.template_detail_is_open_icon);
    mDisplayTxt = (TextView)mHeaderView.findViewById(R.id.template_detail_is_open_text);
    // Sized before any image loads, so the header keeps its final height and the scroll fade
    // threshold matches it.
    mTempImg.getLayoutParams().height = mImgHeight;
    mEditAction.setOnClickListener(new View.OnClickListener() {   
      @Override
      public void onClick(View v) {
        // Makes the description editable and puts the cursor at the end of its text; the edited
        // text is sent only by templateEdit when the owner leaves.
        mDescExt.setEnabled(true);
        Editable etext = mDescExt.getText();
        if(etext != null) {
          mDescExt.setSelection(etext.length());
        }
        mDescExt.requestFocus();
        mDescExt.setFocusable(true);
        showSoftKeyBoard(mDescExt, true);
      }
    });
    mDisplayIcon.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View v) {
        // Toggles only the local flag and its label; the new value reaches the server through
        // templateEdit in onDestroyView.
        mTemplate.open = !mTemplate.open;
        isOpenAction();
      }
    });
    mCommentActionTxt.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View v) {
        // A logged-out user is sent to login. The template's creator is refused, and anyone else
        // gets the comment box opened and focused.
        if(BaseApplication.checkLogin()) {
          if(mTemplate != null && mTemplate.creater_id != null && mTemplate.creater_id.equals(BaseApplication.mUserId)) {
            BaseApplication.showToast(R.string.comment_not_allow);
          } else {
            mCommentLayout.setVisibility(View.VISIBLE);
            mCommentExt.setFocusable(true);
            mCommentExt.requestFocus();
          }
        } else {
          LoginActivity.show(false);
          BaseApplication.showToast(R.string.comment_not_login);
        }
      }
    });
    
    mCommentConfirmTxt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Blank input is rejected with a toast, so comment() never posts empty text.
        if(TextUtils.isEmpty(mCommentExt.getText().toString())) {
          BaseApplication.showToast(R.string.comment_not_null);
        } else {
          comment();
        }
      }
    });
    
    mCommentCancelTxt.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View v) {
        mCommentLayout.setVisibility(View.GONE);
      }
    });
    
    mTempImg.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View v) {
        if(mTemplate != null) {
          // Opens the template image in the full-image screen, but only once the detail has
          // loaded.
          BigHeaderActivity.show(mTemplate.image_url);
        }
      }
    });
    // The whole header becomes the first row of the comment list, so it scrolls with the comments
    // and drives the title fade.
    mPullToRefreshListView.getRefreshableView().addHeaderView(mHeaderView);
  }
  
  /**
   * is open
   */
  public void isOpenAction() {
    // The icon's selected state and the label's text and color all follow mTemplate.open.
    mDisplayIcon.setSelected(mTemplate.open);
    if(mTemplate.open) {
      mDisplayTxt.setText(R.string.template_detail_is_open);
      mDisplayTxt.setTextColor(BaseApplication.getResColor(R.color.action_bg));
    } else {
      mDisplayTxt.setText(R.string.template_detail_not_open);
      mDisplayTxt.setTextColor(BaseApplication.getResColor(R.color.text_color_content));
    }
  }
  
  @Click({R.id.template_detail_title_back, R.id.template_detail_action_share, R.id.template_detail_action_favorties})
  public void actionClick(View v) {
    switch (v.getId()) {
      case R.id.template_detail_title_back:
        // mFragmentId is the container id read in initArgs.
        backAction(mFragmentId);
        break;
      case R.id.template_detail_action_share:
        share();
        break;
      case R.id.template_detail_action_favorties:
        if(mTemplate != null) {
          // Passes the current favorite id; an empty id means add, any other value means remove.
          favorite(v, mTemplate.favorite_id);
        }
        break;
      default:
        break;
    }
  }
  
  /**
   * share
   */
  @SuppressLint("InflateParams")
  public void share() {
    // The dialog and its view are built once and reused for later shares.
    if(mShareDialog == null) {
      mDialogView = (LinearLayout)mInflater.inflate(R.layout.share_pop, null);
      mShareDialog = buildAlertDialog(mDialogView, BaseApplication.mScreenWidth, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
      TextView title = (TextView)mDialogView.findViewById(R.id.share_pop_title);
      title.setText(R.string.share_template);
    }
    // A second tap while the dialog is showing does nothing. Title and content come from the share
    // string and the template name, with the template image.
    if(!mShareDialog.isShowing()) {
      String mShareUrl = "";
      String title = BaseApplication.getResString(R.string.share_template);
      if(mTemplate != null) {
        String content = mTemplate.template_name;
        String mShareImg = mTemplate.image_url;
        CommonUtil.showShareDialog(mDialogView, mShareDialog, mInflater, mShareImg, title, content, mShareUrl);
      } else {
        BaseApplication.showToast("template is null");
      }      
    }
  }

  /**
   * set view (skipped when the answer comes after the user left: the views are gone)
   * @param dt
   */
  @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
  public void setView(Template dt) {
    /**is own?*/
    if(dt.creater_id != null && dt.creater_id.equals(BaseApplication.mUserId)) {
      // Only the creator gets the edit and open controls and an editable description; everyone
      // else sees the description read-only.
      mEditAction.setVisibility(View.VISIBLE);
      mDisplayIcon.setVisibility(View.VISIBLE);
      mDisplayTxt.setVisibility(View.VISIBLE);
      mDescExt.setEnabled(true);
      isOpenAction();
    } else {
      mEditAction.setVisibility(View.GONE);
      mDisplayIcon.setVisibility(View.GONE);
      mDisplayTxt.setVisibility(View.GONE);
      mDescExt.setEnabled(false);
    }
    mTitleTxt.setText(dt.template_name);
    mDescExt.setText(dt.template_desc);
    // Shows the creator's nickname, falling back to the user name when the nickname is empty.
    if(TextUtils.isEmpty(dt.creater_nickname)) {
      mCreaterTxt.setText(dt.creater_name);
    } else {
      mCreaterTxt.setText(dt.creater_nickname);
    }
    /**load edit avatar*/
    if(BaseApplication.mCurrentUser != null) {
      // The comment box avatar is the logged-in user's, loaded only when a current user is known.
      HttpManager.getInstance().loadEditAvatar(mCommentAvatar, BaseApplication.mCurrentUser.avator_url, R.drawable.headimg_null);
    }
    /**use count*/
    mUsedCountTxt.setText(String.format(useCountStr, dt.used_count));
    /**is favored*/
    mFavoriteAction.setSelected(TextUtils.isEmpty(dt.favorite_id) ? false : true);
    // A non-empty favorite_id is what marks the template as already favored in the selected state
    // above.
    HttpManager.getInstance().loadEditAvatar(mAvatarImg, dt.creater_avator_url, R.drawable.headimg_null);
    /**load template image*/
    HttpManager.getInstance().loadCommonImage(mTempImg, dt.image_url);
  }
  
  /**
   * set other LinearLayout
   * @param list
   */
  public void setHorizontalScrollView(List<Template> list) {
    // Cleared first so each call rebuilds the strip from scratch instead of adding to it.
    mOtherLayout.removeAllViews();
    LinearLayout rootLayout = new LinearLayout(BaseApplication.mContext);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins(mMarginLeft, 0, 0, 0);
    int size = list.size();
    for(int i=0; i < size; i++) {
      final Template each = list.get(i);
      RelativeLayout itemLayout = (RelativeLayout)mInflater.inflate(R.layout.select_template_item, null);
      ImageView img = (ImageView)itemLayout.findViewById(R.id.select_template_item_img);
      img.setScaleType(ImageView.ScaleType.CENTER_CROP);
      TextView titleTxt = (TextView)itemLayout.findViewById(R.id.select_template_item_title);
      titleTxt.setText(each.template_name);

      // Each thumbnail is drawn with 10 dp rounded corners. Its URL gets an image-resize query
      // asking for a width of 116 dp in pixels, the same width the image is loaded at.
      HttpManager.getInstance().loadCornerImage(img, CommonUtil.dip2px(116.0F), each.thumbnail_url + "?x-oss-process=image/resize,w_" + CommonUtil.dip2px(116.0F), CommonUtil.dip2px(10));
      img.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Opens the tapped template as another detail fragment, using the root view's id as the
          // container.
          TemplateDetailFragment.add(mRootLayout.getId(), each.template_id);
        }
      });
      rootLayout.addView(itemLayout, lp);
    }
    mOtherLayout.addView(rootLayout);
  }
  
  /**
   * template detail
   */
  public void templateDetail() {
    // Detail response handler; the parsed template drives the rest of the header.
    ResponseHandlerInterface response = new BaseJsonHandler<Template>() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Template response) {
        super.onSuccess(statusCode, headers, rawJsonResponse, response);
        afterLoading();
        if(response != null) {
          // Stored before getTemplateList runs, because that query checks mTemplate and reads
          // creater_id from it.
          mTemplate = response;
          getTemplateList();
          setView(response);
        }
      }
      
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Template errorResponse) {
        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
        afterLoading();
      }
      
      @Override
      protected Template parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
        // The whole body is parsed as one Template.
        LogUtil.d("--homepage rawJsonData==" + rawJsonData);
        return mGson.fromJson(rawJsonData, Template.class);
      }
    };
    HttpManager.getInstance().templateDetail(mTempId, response);
  }
  
  public void commentList() {
    // mIsLoading stops overlapping comment requests; every success and failure path of this
    // handler resets it through afterLoading.
    if(!mIsLoading) {
      mIsLoading = true;
      // Load-more advances one page; any other load type restarts at page 1. The page gives the
      // 1-based offset, and the limit is one page past it (page 2: offset 21, limit 41).
      if(mLoadType == CONSTANT.LoadType.load_more) {
        mPage ++;
      } else {
        mPage = 1;
      }
      ResponseHandlerInterface response = new BaseJsonHandler<List<Comment>>() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, List<Comment> response) {
          super.onSuccess(statusCode, headers, rawJsonResponse, response);
          afterLoading();
          if(response != null) {
            // Only load-more keeps the earlier pages; any other load replaces the list.
            if(mLoadType !=CONSTANT.LoadType.load_more) {
              mAllList.clear();
            }
            mAllList.addAll(response);
            mCommentAdapter.setData(mAllList);
            
            // The header count is used only when present; an absent or empty X-Total-Count leaves
            // the count text unchanged.
            String headerStr = CommonUtil.getHeaderStr(headers, "X-Total-Count");
            if(!TextUtils.isEmpty(headerStr)) {
              mCommentCount = Integer.parseInt(headerStr);
              mCommentCountTxt.setText(String.format(commentCountStr, mCommentCount));
            }
          }
        }
        
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, List<Comment> errorResponse) {
          super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);          
          afterLoading();
        }
        
        @Override
        protected List<Comment> parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
          LogUtil.d("--commentList rawJsonData==" + rawJsonData);
          return mGson.fromJson(rawJsonData, new TypeToken<List<Comment>>(){}.getType());
        }
      };
      // With a page limit of 20, page 1 asks for 1 to 21 and page 2 for 21 to 41.
      int offset = (mPage - 1) * mLimit + 1;
      HttpManager.getInstance().getTemplateComments(mTempId, offset, offset + mLimit, response);
    }
  }
  
  /**
   * get template list
   */
  public void getTemplateList() {
    // Loads other templates by the same creator for the horizontal strip, from mOffset to mOffset
    // plus mPageSize.
    BaseJsonHandler<List<Template>> response = new BaseJsonHandler<List<Template>>() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, List<Template> response) {
        super.onSuccess(statusCode, headers, rawJsonResponse, response);
        // Resets the same mIsLoading flag that commentList uses, even though this request never
        // set it.
        afterLoading();
        if(response != null) {
          setHorizontalScrollView(response);
        }
        // mTemplateCount is read from the same header as the comment count, and only when the
        // header is present.
        String headerStr = CommonUtil.getHeaderStr(headers, "X-Total-Count");
        if(!TextUtils.isEmpty(headerStr)) {
          mTemplateCount = Integer.parseInt(headerStr);
        }
      }
      
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, List<Template> errorResponse) {
        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
        afterLoading();
      }
      
      @Override
      protected List<Template> parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
        LogUtil.d("--template rawJsonData==" + rawJsonData);
        return mGson.fromJson(rawJsonData, new TypeToken<List<Template>>(){}.getType());
      }
    };
    // Without a loaded template there is no creator id to query, so nothing is sent.
    if(mTemplate != null) {
      HttpManager.getInstance().templateQuery(mTemplate.creater_id, "creater", mTempId, mOffset, mOffset + mPageSize, response);
    }
  }
  
  /**
   * comment
   */
  public void comment() {
    // Posts the comment box text for the current user; a response that CommonUtil reports as an
    // error only shows a toast.
    ResponseHandlerInterface response = new BaseJsonHandler<Template>() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Template response) {
        super.onSuccess(statusCode, headers, rawJsonResponse, response);
        if(CommonUtil.hasError(response)) {
          BaseApplication.showToast(R.string.data_format_error);
        } else {
          BaseApplication.showToast(R.string.comment_success);
          // The new comment is appended locally rather than reloading the list, so the pages
          // already loaded stay in place.
          addComment();
          mCommentLayout.setVisibility(View.GONE);
          if (mPullToRefreshListView != null) { // the answer comes after onDestroyView, the views gone
            // Scrolls to the last comment, which is the one just added; on an empty list this
            // becomes position 0.
            mPullToRefreshListView.getRefreshableView().setSelection(Math.max(0, mAllList.size() -1));
          }
        }
      }
      
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Template errorResponse) {
        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
        afterLoading();
      }
      
      @Override
      protected Template parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
        LogUtil.d("--comment rawJsonData==" + rawJsonData);
        return mGson.fromJson(rawJsonData, Template.class);
      }
    };
    // The text is read again in addComment, so the box must not be cleared before the response
    // arrives.
    HttpManager.getInstance().templateComment(mTempId, BaseApplication.mUserId, mCommentExt.getText().toString(), response);
  }
  
  /**
   * add comment
   */
  public void addComment() {
    Comment comment = new Comment();
    // Built from the comment box and the current user's profile, so it must run before the box is
    // cleared below. The timestamp is the device's current time.
    comment.content = mCommentExt.getText().toString();
    comment.creater_id = BaseApplication.mUserId;
    comment.creater_avator_url = BaseApplication.mCurrentUser.avator_url;
    comment.create_datetime = CommonUtil.getDateStr(Calendar.getInstance());
    comment.creater_nickname = BaseApplication.mCurrentUser.nickname;
    comment.creater_name = BaseApplication.mCurrentUser.username;
    mAllList.add(comment);
    mCommentAdapter.setData(mAllList);
    // Clearing the box here is what separates one posted comment from the next.
    mCommentExt.setText("");    
    // Keeps the header count in step with the local append without another request.
    mCommentCount ++;
    mCommentCountTxt.setText(String.format(commentCountStr, mCommentCount));
  }
  
  /**
   * favorite
   * @param view
   * @param favoriteId
   */
  public void favorite(final View view, final String favoriteId) {
    ResponseHandlerInterface response = new BaseJsonHandler<Template>() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Template response) {
        super.onSuccess(statusCode, headers, rawJsonResponse, response);
        if(!CommonUtil.hasError(response)) {
          int length = headers.length;
          // An empty id at call time means this was an add, otherwise a delete that leaves the
          // template unfavored.
          if(TextUtils.isEmpty(favoriteId)) {
            // the new favorite id comes back in the location header
            for(int i=0; i < length; i++ ) {
              if("location".equalsIgnoreCase(headers[i].getName())) {
                mTemplate.favorite_id = headers[i].getValue();
                LogUtil.d("--favorite success id::" + mTemplate.favorite_id);
                break;
              }
            }
          } else {
            mTemplate.favorite_id = null;
          }
        }
      }
      
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Template errorResponse) {
        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
        // the icon goes back to the state favorite_id still holds
        view.setSelected(!TextUtils.isEmpty(favoriteId));
      }
      
      @Override
      protected Template parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
        // An empty body, as a delete may return, still yields a Template, so hasError gets an
        // object instead of failing to parse.
        return TextUtils.isEmpty(rawJsonData) ? new Template() : mGson.fromJson(rawJsonData, Template.class);
      }
    };
    
    // Both branches first require login; a logged-out user is sent to the login screen with a
    // toast and nothing is sent.
    if(TextUtils.isEmpty(favoriteId)) {
      if(BaseApplication.checkLogin()) {
        HttpManager.getInstance().templateFavorites(mTempId, response);
        // The icon flips before the response arrives. An empty id selects it, an existing id
        // deselects it. If the request fails, favorite_id stays as it was and the icon flips back.
        view.setSelected(TextUtils.isEmpty(favoriteId));
      } else {
        LoginActivity.show(false);
        BaseApplication.showToast(R.string.faver_not_login);
      }
     
    } else {
      if(BaseApplication.checkLogin()) {
        HttpManager.getInstance().deleteFavorites(mTempId, favoriteId, response);
        // The icon is deselected here, since a non-empty id means the favorite is being removed.
        view.setSelected(TextUtils.isEmpty(favoriteId));
      } else {
        LoginActivity.show(false);
        BaseApplication.showToast(R.string.faver_not_login);
      }
    }
  }
  
  /**
   * template edit
   */
  public void templateEdit() {
    // Saves the owner's changes: the current description text and open flag, with the unchanged
    // template name.
    ResponseHandlerInterface response = new BaseJsonHandler<Template>() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Template response) {
        super.onSuccess(statusCode, headers, rawJsonResponse, response);
        if(CommonUtil.hasError(response)) {
          BaseApplication.showToast(R.string.data_format_error);
        } else if (mPullToRefreshListView != null) { // the answer comes after onDestroyView, the views gone
          mCommentLayout.setVisibility(View.GONE);
          mPullToRefreshListView.getRefreshableView().setSelection(Math.max(0, mAllList.size() -1));
        }
      }
      
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Template errorResponse) {
        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
        afterLoading();
      }
      
      @Override
      protected Template parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
        LogUtil.d("--comment rawJsonData==" + rawJsonData);
        return mGson.fromJson(rawJsonData, Template.class);
      }
    };
    // Reads mTemplate without a check; onDestroyView calls this only once mTemplate is set.
    HttpManager.getInstance().templateEdit(mTempId, mTemplate.template_name, mDescExt.getText().toString(), mTemplate.open, response);
  }
  
  /**
   * Clears the request-in-progress flag so the next load can start.
   */
  public void afterLoading() {
    mIsLoading = false;
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDestroyView() {
    // Only the creator's leaving sends an edit. It runs before the superclass so the description
    // field is still there to read.
    if(mTemplate != null && mTemplate.creater_id != null && mTemplate.creater_id.equals(BaseApplication.mUserId)) {
      templateEdit();
    }
    super.onDestroyView();
  }
  
  @Override
  public void initArgs(Bundle args) {
    // Reads the two keys that add() puts in the bundle; a missing bundle leaves both unset.
    if(args != null) {
      mFragmentId = args.getInt("fragment_id");
      mTempId = args.getString("template_id");
    }
  }

  @Override
  public void clear() {    
  }
  
}
