/*
 * Lets the user apply a server-side template to a local picture. The picture's bounds pick
 * landscape, square or portrait mode, and two scaled copies are made: one fitted inside a square
 * preview and one filling it for a movable 1:1 crop. Three pager pages show template strips.
 * Tapping a template fixes the source path, uploads it once with temporary token credentials, and
 * asks the server to render it. It then polls the task status through mHandler at configured
 * intervals, and downloads the resulting URL into the preview for saving or sharing. mIsLoading is
 * one busy flag shared by template-list loading and uploading.
 */
package com.bradaria.motupai.camera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.CONSTANT;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.custom.TestScrollerView;
import com.bradaria.motupai.event.PushEvent;
import com.bradaria.motupai.manager.TemplateManager;
import com.bradaria.motupai.mode.Photo;
import com.bradaria.motupai.mode.TaskStatus;
import com.bradaria.motupai.mode.Template;
import com.bradaria.motupai.mode.response.BaseResponse;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.bradaria.motupai.utils.ToastUtils;
import com.loopj.android.http.ResponseHandlerInterface;
import com.tendcloud.tenddata.TCAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.crop_image)
public class CropImageActivity extends BaseActivity {
	@ViewById(R.id.crop_image_root)
	RelativeLayout mRootLayout;
	/**
	 * Square container sized to displayWidth in initView; child index 0 always holds whichever
	 * image view is active, and changeCropView swaps that slot.
	 */
	@ViewById(R.id.crop_image_preview)
	public RelativeLayout mCrViewLayout;
	@ViewById(R.id.crop_image_action_save)
	public ImageView mSaveImg;
	/**
	 * Ratio toggle; hidden for square pictures and once a result has been shown, so the ratio
	 * cannot change after rendering.
	 */
	@ViewById(R.id.crop_image_scale_select)
	public ImageView mScaleSelectIcon;
	@ViewById(R.id.crop_image_action_share)
	public ImageView mShareImg;
	@ViewById(R.id.crop_image_template_viewpager)
	public ViewPager mViewPager;
	@ViewById(R.id.ucrop_bottom_layout)
	LinearLayout mBottomLaout; // 有横向滚动模板列表
	@ViewById(R.id.crop_image_bottom_title_layout)
	LinearLayout mBottomTitleLaout; // bottom tab 切换

	/**
	 * Index of the selected pager page; onPageSelected copies it into mLastPosition before
	 * overwriting it, which gives changeTitleBg a valid previous index.
	 */
	int mCurrentPosition;
	/**
	 * Compared with == against the CONSTANT scale values throughout, so it must only ever hold one
	 * of those constants.
	 */
	public float mCurrentScale = CONSTANT.scale_1_1;
	/**
	 * Set from the picture's orientation in initView; it decides the scale axis in getBitmap and
	 * scaleBitmap and whether changeCropView toggles anything.
	 */
	public int mode = CONSTANT.MODE_PORTRAIT;
	// 当前的切换状态

	private Bitmap mBitmap;
	/**
	 * Copy scaled so the picture's shorter side equals displayWidth, filling the square; used only
	 * by the movable 1:1 crop view.
	 */
	private Bitmap mTouchBitmap;
	public TouchMoveImageView mTouchImageView;
	ImageView mImageView;
	private ContentResolver mContentResolver;

	/**
	 * Power-of-two decode subsample; getBitmap only doubles it, so a second call would start from
	 * the value left by the first.
	 */
	private int sampleSize = 1;
	private ProgressDialog mProgressDialog;
	Gson mGson = new Gson();
	LayoutInflater mInflater;
	int mCropType = 1;
	ToastUtils toastUtils = ToastUtils.createToastConfig();
	String downloadStr = BaseApplication.getResString(R.string.template_download_ing);
	String createStr = BaseApplication.getResString(R.string.template_create_ing);
	String uploadStr = BaseApplication.getResString(R.string.picture_upload_ing);
	String waitStr = BaseApplication.getResString(R.string.picture_upload_ing);
	int mImageHeight;
	int displayWidth = BaseApplication.mScreenWidth;
	int displayHeight = BaseApplication.mScreenHeight;
	/**
	 * Output size of the square crop written by onSaveClicked; both begin at screen width and
	 * changeCropView sets them to screen width again.
	 */
	int cropWidth = BaseApplication.mScreenWidth, cropHeight = cropWidth;
	private int mBitmapWidth;
	private int mBitmapHeight;
	boolean isFinish;// 保存绘制任务是否完成
	/**
	 * Cleared only by afterLoading; while set, getTemplateList returns without requesting and
	 * upload starts no new upload.
	 */
	boolean mIsLoading;

	RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	int selectColor = BaseApplication.getResColor(R.color.theme_red);
	int unSelectColor = BaseApplication.getResColor(R.color.text_color_title);
	public String cropPath;
	String CACHEPATH;
	/**
	 * Previous page index for changeTitleBg; it is -1 only until the first page change, which
	 * overwrites it before changeTitleBg reads it.
	 */
	int mLastPosition = -1;
	/* 模板列表 */
	TestScrollerView recommendHs = new TestScrollerView(BaseApplication.mContext);// 推荐
	TestScrollerView favortiesHs = new TestScrollerView(BaseApplication.mContext);// 最爱
	TestScrollerView hotHs = new TestScrollerView(BaseApplication.mContext);

	List<Template> recommendList = new ArrayList<Template>();
	List<Template> favortiesList = new ArrayList<Template>();
	List<Template> hotList = new ArrayList<Template>();
	int mMarginLeft = CommonUtil.dip2px(15);
	Template mSelectTemplate;
	int mBottomHeight;
	Bitmap croppedBitmap;

	String mTempId, mTaskId;
	/**
	 * Runs taskRunnable after each poll delay; onDestroy removes pending callbacks so no poll
	 * fires after the activity is gone.
	 */
	public Handler mHandler = new Handler(); // 用作轮训获取制作结果
	// 保存模板ID 和 生成的图片地址
	Map<String, String> templateMap = new HashMap<String, String>();
	/**
	 * Becomes true after the first successful upload; later template taps reuse objectKey instead
	 * of uploading again.
	 */
	boolean isUpload;
	/**
	 * One-based poll attempt counter; postTask uses it to choose the delay and to stop once it
	 * exceeds maxCount.
	 */
	int repeat = 1;
	/**
	 * Set in afterTask to other_retry_count + 4, i.e. the four fixed intervals plus the configured
	 * retries; with other_retry_count 3, polls run for repeat 1 to 7.
	 */
	int maxCount;
	/**
	 * objectKey is the storage key of the uploaded picture and is passed as srcPath to
	 * previewTask; filePath is the source path from the intent.
	 */
	String objectKey, filePath;
	/**
	 * Last finished result URL; saveAction and share both use it.
	 */
	String mFinishUrl;
	/**
	 * Item layout currently highlighted; its backgrounds are reset when another template is
	 * tapped.
	 */
	RelativeLayout selectLayout;
	Dialog mShareDialog;
	LinearLayout mDialogView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent mIntent = getIntent();
		// Paired with the unregister in onDestroy.
		EventBus.getDefault().register(this);
		mInflater = LayoutInflater.from(this);
		// Source picture path; initView, which runs after the views are injected, reads its size
		// and pixels from here.
		filePath = mIntent.getStringExtra("url");
		LogUtil.d(",filePath::" + filePath);
		mContentResolver = getContentResolver();
		// Directory where onSaveClicked writes square crops.
		CACHEPATH = new FileUtils(this).makeAppDir();
	}

	@Override
	public void onStart() {
		// Page analytics start, paired with onPageEnd in onStop under the same name.
		TCAgent.onPageStart(this, "图片制作");
		super.onStart();
	}

	@Override
	public void onStop() {
		TCAgent.onPageEnd(this, "图片制作");
		super.onStop();
	}

	@Override
	public void initArgs() {
	}

	@Override
	public void clear() {
	}

	@AfterViews
	public void initView() {
		// The orientation of the source picks the mode. Landscape gives MODE_LANDSCAPE with 4:3, square
		// gives MODE_SQUARE with the ratio toggle hidden, and portrait gives MODE_PORTRAIT with 3:4. Both the
		// mode and the scale must be set before getBitmap, which scales according to mode.
		if (mBitmap == null) {
			getBitmapSize();
			if (mBitmapWidth > mBitmapHeight) {
				mode = CONSTANT.MODE_LANDSCAPE;
				mCurrentScale = CONSTANT.scale_4_3;
				mScaleSelectIcon.setImageResource(R.drawable.ratio_4_3);
			} else if (mBitmapWidth == mBitmapHeight) {
				mode = CONSTANT.MODE_SQUARE;
				mCurrentScale = CONSTANT.scale_1_1;
				mScaleSelectIcon.setVisibility(View.GONE);
			} else {
				mode = CONSTANT.MODE_PORTRAIT;
				mCurrentScale = CONSTANT.scale_3_4;
				mScaleSelectIcon.setImageResource(R.drawable.ratio_3_4);
			}
			getBitmap();
			// Forces the preview area to a displayWidth square, matching the scaling done in
			// getBitmap.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCrViewLayout.getLayoutParams();
			layoutParams.width = displayWidth;
			layoutParams.height = displayWidth;
			mImageView = new ImageView(this);
			// Built from the filling copy but not attached here; changeCropView adds it only when
			// the ratio is switched to 1:1.
			mTouchImageView = new TouchMoveImageView(this, mTouchBitmap);
			imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			mImageView.setImageBitmap(mBitmap);
			// Index 0 puts the image beneath any other children of the preview, and changeCropView
			// relies on that slot.
			mCrViewLayout.addView(mImageView, 0, imageParams);
			int titleHeight = BaseApplication.getResDimen(R.dimen.common_action_height);
			// Height left below the title bar and the square preview; with a 1080x1920 screen and
			// a 144 px title bar this is 696, so mImageHeight is 348 and the tab bar is 174 px
			// plus 5 dp.
			mBottomHeight = BaseApplication.mScreenHeight - BaseApplication.mScreenWidth - titleHeight;
			mImageHeight = mBottomHeight / 2; // 图片模板高度
			mBottomTitleLaout.getLayoutParams().height = mImageHeight / 2 + CommonUtil.dip2px(5);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBottomLaout.getLayoutParams();
			// Bottom margin lifts the template strip above the tab bar, which is half a thumbnail
			// tall plus 5 dp.
			lp.setMargins(0, 0, 0, mImageHeight / 2 - CommonUtil.dip2px(5));
		}

		// Runs even when a bitmap is already present; it rebuilds the pages and shows or loads the
		// first list.
		initViewPager();
	}

	public void afterFinish(String imageUrl, String taskId) {
		// An empty URL marks failure: the toast appends the second argument, a task id or server
		// description, and the dialog is dismissed.
		if (TextUtils.isEmpty(imageUrl)) {
			String failedStr = BaseApplication.getResString(R.string.template_failed);
			BaseApplication.showToast(failedStr + taskId);
			hideLoadingProgressDialog();
		} else {
			// Cached under the template id set by the last tap, so re-selecting it skips
			// rendering.
			templateMap.put(mTempId, imageUrl);
			mFinishUrl = imageUrl;
			// 下载结果图片
			final long begin = System.currentTimeMillis();
			showProgressDialog("", downloadStr, 0);
			HttpManager.getInstance().downLoadImage(imageUrl, new HttpManager.LoadImageViewResponse() {

				@Override
				public void loadFinish(Bitmap bitmap) {
					mShareImg.setVisibility(View.VISIBLE);
					mSaveImg.setVisibility(View.VISIBLE);
					// The ratio is frozen once a result is displayed.
					mScaleSelectIcon.setVisibility(View.GONE);
					isFinish = true;
					// For the native ratio or a square picture, the result replaces the fitted
					// preview, scaled like it; for a 1:1 crop of a non-square picture, it goes
					// into the touch view with dragging turned off.
					if (mode == CONSTANT.MODE_SQUARE || mCurrentScale == CONSTANT.scale_3_4 || mCurrentScale == CONSTANT.scale_4_3) {
						mImageView.setImageBitmap(scaleBitmap(bitmap));// 放大预览
					} else {
						mTouchImageView.isMove = false;
						mTouchImageView.setImageBitmap(bitmap);
					}
					hideLoadingProgressDialog();
					long downloadTime = System.currentTimeMillis() - begin;
					LogUtil.d("--downloadTime::" + downloadTime);
				}

				@Override
				public void loadError(String errorMsg) {
					BaseApplication.showToast(R.string.template_failed, errorMsg);
					hideLoadingProgressDialog();
				}
			});
		}
	}

	/**
	 * Tab clicks only change the pager page; onPageSelected then loads the list and moves the
	 * highlight.
	 */
	@Click({ R.id.crop_image_title_back, R.id.crop_image_action_save, R.id.crop_image_action_share, R.id.crop_image_scale_select, R.id.crop_image_bottom_recommend_layout, R.id.crop_image_bottom_favorties_layout, R.id.crop_image_bottom_hot_layout })
	public void actionClick(View view) {
		LogUtil.d("action Click position");
		switch (view.getId()) {
		case R.id.crop_image_title_back:
			finish();
			break;
		case R.id.crop_image_action_save:
			saveAction();
			break;
		case R.id.crop_image_action_share:
			share();
			break;
		case R.id.crop_image_scale_select:
			changeCropView();
			break;
		case R.id.crop_image_bottom_recommend_layout:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.crop_image_bottom_favorties_layout:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.crop_image_bottom_hot_layout:
			mViewPager.setCurrentItem(2);
			break;
		}
	}

	public void onEventMainThread(Object event) {
		if (event instanceof PushEvent) {
		}
	}

	/**
	 * Downloads the result URL again and saves the full downloaded bitmap rather than the scaled
	 * preview, then registers the file with the gallery.
	 */
	public void saveAction() {
		if (TextUtils.isEmpty(mFinishUrl)) {
			BaseApplication.showToast("url is null");
		} else {
			showProgressDialog("", downloadStr, 0);
			HttpManager.getInstance().downLoadImage(mFinishUrl, new HttpManager.LoadImageViewResponse() {
				@Override
				public void loadFinish(Bitmap bitmap) {
					String filePath = CommonUtil.saveTakePhoto(BaseApplication.mContext, bitmap);
					CommonUtil.addToGallery(BaseApplication.mContext, filePath, "");
					String str = BaseApplication.getResString(R.string.template_downloaded);
					toastUtils.ToastShow(CropImageActivity.this, null, str);
					hideLoadingProgressDialog();
				}

				@Override
				public void loadError(String errorMsg) {
					BaseApplication.showToast(R.string.common_save_failed);
					hideLoadingProgressDialog();
				}
			});
		}
	}

	/**
	 * Each tab is a RelativeLayout whose child 0 is the selection indicator and child 1 the label;
	 * getChildAt with an out-of-range index returns null here, so both positions must be valid tab
	 * indices.
	 */
	public void changeTitleBg() {
		RelativeLayout selectView = ((RelativeLayout) mBottomTitleLaout.getChildAt(mCurrentPosition));
		selectView.getChildAt(0).setVisibility(View.VISIBLE);
		((TextView) selectView.getChildAt(1)).setTextColor(selectColor);
		RelativeLayout unSelectView = ((RelativeLayout) mBottomTitleLaout.getChildAt(mLastPosition));
		unSelectView.getChildAt(0).setVisibility(View.GONE);
		((TextView) unSelectView.getChildAt(1)).setTextColor(unSelectColor);
	}

	/**
	 * Page order recommend, favorite, popular must match the indices used by selectAction,
	 * getTemplateList and the tab clicks.
	 */
	public void initViewPager() {
		ListItemPageAdapter pageAdapter = new ListItemPageAdapter();
		List<View> dataList = new ArrayList<View>();
		dataList.add(recommendHs);
		dataList.add(favortiesHs);
		dataList.add(hotHs);
		recommendHs.setHorizontalScrollBarEnabled(false);// 设置不显示滚动条
		favortiesHs.setHorizontalScrollBarEnabled(false);
		hotHs.setHorizontalScrollBarEnabled(false);
		pageAdapter.setData(dataList);

		// The adapter also serves as the page listener, so page changes drive list loading and tab
		// highlighting.
		mViewPager.setOnPageChangeListener(pageAdapter);
		mViewPager.setAdapter(pageAdapter);

		// Shows or fetches the first page's list directly at setup.
		selectAction(0);
	}

	/**
	 * Toggles between the mode's native ratio, shown by the fitted mImageView, and 1:1, shown by
	 * the movable mTouchImageView, by swapping the view in slot 0; in square mode only the layout
	 * params are reapplied.
	 */
	public void changeCropView() {
		if (mode == CONSTANT.MODE_LANDSCAPE) {
			mCrViewLayout.removeViewAt(0);
			if (mCurrentScale == CONSTANT.scale_4_3) { // 修改成宽高1比1
				cropHeight = BaseApplication.mScreenWidth;
				cropWidth = BaseApplication.mScreenWidth;
				// imageParams is shared by both views, so these sizes carry over to whichever view
				// is added to slot 0 afterwards.
				imageParams.width = displayWidth;
				imageParams.height = displayWidth;
				mCurrentScale = CONSTANT.scale_1_1;
				mScaleSelectIcon.setImageResource(R.drawable.ratio_1_1);
				mCrViewLayout.addView(mTouchImageView, 0, imageParams);
			} else if (mCurrentScale == CONSTANT.scale_1_1) {
				mCurrentScale = CONSTANT.scale_4_3;
				mScaleSelectIcon.setImageResource(R.drawable.ratio_4_3);
				mCrViewLayout.addView(mImageView, 0, imageParams);
			}
		} else if (mode == CONSTANT.MODE_PORTRAIT) {
			mCrViewLayout.removeViewAt(0);
			if (mCurrentScale == CONSTANT.scale_3_4) { // 修改成宽高1比1
				cropHeight = BaseApplication.mScreenWidth;
				cropWidth = BaseApplication.mScreenWidth;
				imageParams.width = displayWidth;
				imageParams.height = displayWidth;
				mCurrentScale = CONSTANT.scale_1_1;
				mScaleSelectIcon.setImageResource(R.drawable.ratio_1_1);
				mCrViewLayout.addView(mTouchImageView, 0, imageParams);
			} else if (mCurrentScale == CONSTANT.scale_1_1) {
				mCrViewLayout.addView(mImageView, 0, imageParams);
				mCurrentScale = CONSTANT.scale_3_4;
				mScaleSelectIcon.setImageResource(R.drawable.ratio_3_4);
			}
		}
		mTouchImageView.setLayoutParams(imageParams);
	}

	private void getBitmapSize() {
		InputStream is = null;
		try {
			// 获取bitmap的wh
			is = CommonUtil.getInputStream(filePath);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Reads only the dimensions without allocating pixels. If the stream cannot be opened
			// or read, both stay 0, and initView then treats the image as square (MODE_SQUARE).
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			// Both stay 0 if decoding fails, since only a successful bounds decode writes them.
			mBitmapWidth = options.outWidth;
			mBitmapHeight = options.outHeight;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void getBitmap() {
		InputStream is = null;
		try {
			try {
				is = CommonUtil.getInputStream(filePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Doubles until both sides fit within twice the screen; a 4000x3000 picture on a
			// 1080x1920 screen stops at 2, decoding 2000x1500.
			while (mBitmapWidth / sampleSize > BaseApplication.mScreenWidth * 2 || mBitmapHeight / sampleSize > BaseApplication.mScreenHeight * 2) {
				sampleSize *= 2;
			}
			LogUtil.d("bw::" + mBitmapWidth + ",bh::" + mBitmapHeight + ",sample::" + sampleSize + ",filePath" + filePath);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			mBitmap = BitmapFactory.decodeStream(is, null, options);
			// If decoding fails, both mBitmap and mTouchBitmap stay null.
			if (mBitmap != null) {
				int ww = mBitmap.getWidth();
				int wh = mBitmap.getHeight();
				float scale = 0, touchScale = 0;
				// Portrait fits the height for the preview and fills by width; landscape is the
				// reverse. For 2000x1500 with displayWidth 1080, scale 0.54 gives 1080x810 and
				// touchScale 0.72 gives 1440x1080.
				if (mode == CONSTANT.MODE_PORTRAIT) {
					scale = (float) displayWidth / wh;
					touchScale = (float) displayWidth / ww;
				} else if (mode == CONSTANT.MODE_SQUARE) {
					scale = (float) displayWidth / ww;
					touchScale = (float) displayWidth / ww;
				} else if (mode == CONSTANT.MODE_LANDSCAPE) {
					scale = (float) displayWidth / ww;
					touchScale = (float) displayWidth / wh;
				}
				Matrix matrix = new Matrix();
				Matrix touchMatrix = new Matrix();
				matrix.postScale(scale, scale);
				touchMatrix.postScale(touchScale, touchScale);
				LogUtil.d("scale ww:" + ww + ",wh::" + wh + ",scale::" + scale + ",touchScale::" + touchScale);

				// The touch copy is taken first because the next line replaces mBitmap, the shared
				// source of both copies.
				mTouchBitmap = Bitmap.createBitmap(mBitmap, 0, 0, ww, wh, touchMatrix, false);
				mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, ww, wh, matrix, false);
				LogUtil.d("scale Width:" + mBitmap.getWidth());
				LogUtil.d("scale Height:" + mBitmap.getHeight());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void onSaveClicked() {
		// For the native ratio or a square picture, the untouched source file is uploaded; only a
		// 1:1 crop of a non-square picture writes a new JPEG.
		if (mode == CONSTANT.MODE_SQUARE || mCurrentScale == CONSTANT.scale_3_4 || mCurrentScale == CONSTANT.scale_4_3) {
			cropPath = filePath;
		} else {
			croppedBitmap = mTouchImageView.creatNewPhoto(cropWidth, cropHeight);
			// Named by the current time to the second, so two crops within the same second use the
			// same path.
			cropPath = CACHEPATH + "/" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".jpg";
			LogUtil.w("onSaveClicked", "cropPath:" + cropPath);
			saveDrawableToCache(croppedBitmap, cropPath);
			// Only the file path is needed after writing, so the crop's pixels are released at
			// once.
			croppedBitmap.recycle();
			Uri cropUri = Uri.fromFile(new File(cropPath));
			LogUtil.d("onSaveClicked", "cropPath:" + cropPath);
			LogUtil.d("onSaveClicked", "cropUri:" + cropUri);
		}
	}

	/**
	 * Uses the same fit rule as the preview in getBitmap: MODE_PORTRAIT scales by height and the other
	 * modes scale by width. For example, a 2000x1500 result with displayWidth 1080 becomes
	 * 1080x810.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap) {
		int ww = bitmap.getWidth();
		int wh = bitmap.getHeight();
		float scale = (float) displayWidth / ww;
		Matrix matrix = new Matrix();
		// The initial value already fits by width, so only the portrait branch changes it.
		if (mode == CONSTANT.MODE_PORTRAIT) {
			scale = (float) displayWidth / wh;
		} else if (mode == CONSTANT.MODE_SQUARE) {
			scale = (float) displayWidth / ww;
		} else if (mode == CONSTANT.MODE_LANDSCAPE) {
			scale = (float) displayWidth / ww;
		}
		matrix.postScale(scale, scale);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, ww, wh, matrix, false);
		return bitmap;
	}

	/**
	 * Trims one eighth from one axis of croppedBitmap in place: for 4:3 a 1080x1080 crop keeps y
	 * 135 to 1080, and for 3:4 it keeps x 135 to 1080.
	 */
	public void cropBitmap(int width, int height) {
		if (mCurrentScale == CONSTANT.scale_4_3) { // 小心width和height的顺序问题
			croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, height / 8, width, height * 7 / 8);
		} else if (mCurrentScale == CONSTANT.scale_3_4) {
			croppedBitmap = Bitmap.createBitmap(croppedBitmap, width / 8, 0, width * 7 / 8, height);
		}
	}

	private void saveDrawableToCache(Bitmap bitmap, String cropPath) {
		// Writes at JPEG quality 100; an IOException is printed and not passed to the caller,
		// which continues with cropPath.
		try {
			File imgFile = new File(cropPath);
			imgFile.createNewFile();
			OutputStream outputStream = new FileOutputStream(imgFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both bitmaps are released only inside the mBitmap check.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
			mTouchBitmap.recycle();
			mTouchBitmap = null;
		}
		EventBus.getDefault().unregister(this);
		// Cancels a pending poll so taskStatus is not sent after destruction.
		mHandler.removeCallbacks(taskRunnable);
	}

	/* =======功能函数分割线======== */
	public void setHorizontalScrollView(TestScrollerView hsView, List<Template> dataList) {
		// Clears the strip first, so each call from selectAction or a list response rebuilds it
		// rather than appending duplicates.
		hsView.removeAllViews();
		LinearLayout mainLaout = new LinearLayout(BaseApplication.mContext);
		// Row padding on the right plus each item's left margin leaves mMarginLeft at both ends
		// and between items.
		mainLaout.setPadding(0, 0, mMarginLeft, 0);
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		itemParams.setMargins(mMarginLeft, 0, 0, 0);
		int size = dataList.size();
		for (int i = 0; i < size; i++) {
			final Template template = dataList.get(i);
			final RelativeLayout itemLaout = (RelativeLayout) mInflater.inflate(R.layout.select_template_item, null);
			RelativeLayout.LayoutParams itemImgParams;
			ImageView imgView = (ImageView) itemLaout.findViewById(R.id.select_template_item_img);
			imgView.setBackgroundResource(R.drawable.image_corner);
			itemImgParams = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
			// Thumbnails are squares sized from mImageHeight, which initView derives from the free
			// space below the preview.
			itemImgParams.height = mImageHeight - 1;
			itemImgParams.width = mImageHeight - 1;

			final TextView titleTxt = (TextView) itemLaout.findViewById(R.id.select_template_item_title);
			RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) titleTxt.getLayoutParams();
			textParams.width = mImageHeight - CommonUtil.dip2px(2);
			titleTxt.setText(template.template_name);
			// Loads the thumbnail with 4 dp rounded corners at the same height as the item.
			HttpManager.getInstance().loadCornerImage(imgView, mImageHeight, template.thumbnail_url, CommonUtil.dip2px(4));

			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Runs first so cropPath matches the current ratio before any upload; after
					// the first upload the path is no longer used.
					onSaveClicked();
					view.setBackgroundResource(R.drawable.image_corner_select);
					titleTxt.setBackgroundResource(R.drawable.bottom_corner_select);
					if (selectLayout != null) {
						selectLayout.getChildAt(0).setBackgroundResource(R.drawable.image_corner);
						selectLayout.getChildAt(1).setBackgroundResource(R.drawable.bottom_corner);
					}
					selectLayout = itemLaout;
					// 请求后台进行制作
					mTempId = template.template_id;
					mSelectTemplate = template;
					// Three paths: first tap uploads and renders; later taps reuse the cached URL
					// or request a new render from the stored objectKey.
					if (isUpload) {
						// 如果已做过了,直接取出再次下载
						String imageUrl = templateMap.get(mTempId);
						if (TextUtils.isEmpty(imageUrl)) {
							showProgressDialog("", createStr, 0);
							previewTask(mTempId, objectKey, BaseApplication.mUserId);
						} else {
							// The URL is non-empty here, so afterFinish takes its download path
							// and the null task id is not used.
							afterFinish(imageUrl, null);
						}
					} else {
						// On success upload calls previewTask with mTempId, which was set just
						// above.
						upload(cropPath);
					}
				}
			});
			mainLaout.addView(itemLaout, itemParams);
		}
		hsView.addView(mainLaout);
	}

	public ProgressDialog showProgressDialog(String title, String message, int theme) {
		// One dialog is created lazily and reused; later calls only update its message and show it
		// again, so the theme argument matters only on the first call.
		if (mProgressDialog == null) {
			if (theme > 0)
				mProgressDialog = new ProgressDialog(this, theme);
			else
				mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Title-less window is requested once, at creation, before the dialog is first shown.
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setIndeterminate(true);
		}
		if (mProgressDialog != null) {
			// An empty title leaves any earlier title in place.
			if (!TextUtils.isEmpty(title)) {
				mProgressDialog.setTitle(title);
			}
			mProgressDialog.setMessage(message);
			mProgressDialog.show();
		}
		return mProgressDialog;
	}

	/**
	 * Hide the LoadingProgressDialog
	 */

	public void hideLoadingProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/** bottom 上的切换 */
	public void selectAction(int position) {
		// Cached non-empty lists are shown directly; an empty or missing list triggers a fetch, so
		// an empty server response is requested again on the next visit.
		switch (position) {
		case 0:
			if (recommendList != null && recommendList.size() > 0)
				setHorizontalScrollView(recommendHs, recommendList);
			else
				getTemplateList(position, "recommend");
			break;
		case 1:
			if (favortiesList != null && favortiesList.size() > 0)
				setHorizontalScrollView(favortiesHs, favortiesList);
			else
				getTemplateList(position, "favorite");
			break;
		case 2:
			if (hotList != null && hotList.size() > 0)
				setHorizontalScrollView(hotHs, hotList);
			else
				getTemplateList(position, "popular");
			break;
		}
	}

	/** 1、模板服务-获取模板列表 */
	public void getTemplateList(final int position, String type) {
		// Skipped entirely while mIsLoading is set, for example during an upload; the page then
		// stays empty until it is selected again.
		if (!mIsLoading) {
			mIsLoading = true;
			ResponseHandlerInterface templateListHandler = new BaseJsonHandler<List<Template>>() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, List<Template> response) {
					super.onSuccess(statusCode, headers, rawJsonResponse, response);
					afterLoading();
					// A null response leaves the current list and strip unchanged.
					if (response != null) {
						// The position captured at request time picks which list is replaced, even
						// if the user has since moved to another page.
						switch (position) {
						case 0:
							recommendList = response;
							setHorizontalScrollView(recommendHs, recommendList);
							break;
						case 1:
							favortiesList = response;
							setHorizontalScrollView(favortiesHs, favortiesList);
							break;
						case 2:
							hotList = response;
							setHorizontalScrollView(hotHs, hotList);
							break;
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, List<Template> errorResponse) {
					super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
					afterLoading();
				}

				@Override
				protected List<Template> parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
					return mGson.fromJson(rawJsonData, new TypeToken<List<Template>>() {
					}.getType());
				}
			};
			String userId;
			// Without a login the device IMEI identifies the user for the query.
			if (BaseApplication.checkLogin()) {
				userId = BaseApplication.mUserId;
			} else {
				userId = CommonUtil.getIMEI();
			}
			HttpManager.getInstance().templateQuery(userId, type, null, offset, pageSize + offset, templateListHandler);
		}
	}

	public void upload(String path) {
		// With no network the busy flag is cleared and nothing is uploaded.
		if (!CommonUtil.isNetWorkEnable(BaseApplication.mContext)) {
			BaseApplication.showToast(R.string.network_not_connection);
			afterLoading();
		} else {
			showProgressDialog("", uploadStr, 0);
			if (!mIsLoading) {
				mIsLoading = true;
				// A new key is built for this upload and kept in the field, so later renders
				// reference the same stored object.
				objectKey = HttpManager.getInstance().buildImageName(BaseApplication.mUserId);
				String accessKeyId = BaseApplication.mSTSToken.accessKeyId;
				String accessKeySecret = BaseApplication.mSTSToken.accessKeySecret;
				String securityToken = BaseApplication.mSTSToken.securityToken;
				// Temporary token credentials held by BaseApplication authenticate the client.
				OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
				OSS oss = new OSSClient(BaseApplication.mContext, HttpManager.ossEndpoint(), credentialProvider);

				// Create the PutObject Request.
				PutObjectRequest put = new PutObjectRequest("magicshot-test", objectKey, path);
				put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
					@Override
					public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
						LogUtil.d("PutObject currentSize: " + currentSize + " totalSize: " + totalSize);
					}
				});
				oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
					@Override
					public void onSuccess(PutObjectRequest request, PutObjectResult result) {
						LogUtil.d("PutObject UploadSuccess");
						// The render request and dialog calls are moved to the UI thread with
						// runOnUiThread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								previewTask(mTempId, objectKey, BaseApplication.mUserId);
							}
						});
						// On success mIsLoading stays set until previewTask's handler calls
						// afterLoading.
						isUpload = true;
					}

					@Override
					public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
						// Clearing the flag while isUpload stays false lets the next template tap
						// try the upload again.
						afterLoading();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideLoadingProgressDialog();
								BaseApplication.showToast(R.string.upload_failed);
							}
						});
						// Request exception
						if (clientExcepion != null) {
							// Local exception, such as a network exception
							clientExcepion.printStackTrace();
						}
						if (serviceException != null) {
							// Service exception
							Log.e("ErrorCode", serviceException.getErrorCode());
							Log.e("RequestId", serviceException.getRequestId());
							Log.e("HostId", serviceException.getHostId());
							Log.e("RawMessage", serviceException.getRawMessage());
						}
					}
				});
			}
		}
	}

	@SuppressLint("InflateParams")
	public void share() {
		// The dialog view is inflated once and reused on later calls.
		if (mShareDialog == null) {
			mDialogView = (LinearLayout) mInflater.inflate(R.layout.share_pop, null);
			mShareDialog = buildAlertDialog(mDialogView, BaseApplication.mScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		}
		if (!mShareDialog.isShowing()) {
			String title = "";
			String shareContent = "";
			// Shares the last result URL, whatever value mFinishUrl holds when share is tapped.
			String mShareImg = mFinishUrl;
			CommonUtil.showShareDialog(mDialogView, mShareDialog, mInflater, mShareImg, title, shareContent, null);
		}
	}

	/** 2、生成图片服务-轮询获取图片制作状态 */
	public void taskStatus() {
		// Dispatches on content_type: success passes the URL to afterFinish, working or waiting
		// increments repeat and schedules the next poll, and failure passes the server description
		// to afterFinish; any other type ends polling.
		ResponseHandlerInterface taskStatusHandler = new BaseJsonHandler<TaskStatus>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, TaskStatus response) {
				super.onSuccess(statusCode, headers, rawJsonResponse, response);
				afterLoading();
				if (!CommonUtil.hasError(response)) {
					if ("process_pic_task_succeed".equals(response.content_type)) {
						afterFinish(response.extras.image_url, response.extras.task_id);
					} else if ("process_pic_task_working".equals(response.content_type)) {
						showProgressDialog("", createStr, 0);
						repeat++;
						postTask(repeat);
					} else if ("process_pic_task_waiting".equals(response.content_type)) {
						showProgressDialog("", waitStr, 0);
						repeat++;
						postTask(repeat);
					} else if ("process_pic_failed".equals(response.content_type)) {
						String msg = response.extras.description;
						afterFinish(null, msg);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, TaskStatus errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				afterLoading();
				hideLoadingProgressDialog();
			}

			@Override
			protected TaskStatus parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
				// An empty body yields an empty TaskStatus rather than passing an empty string to
				// Gson.
				return TextUtils.isEmpty(rawJsonData) ? new TaskStatus() : mGson.fromJson(rawJsonData, TaskStatus.class);
			}
		};
		HttpManager.getInstance().taskStatus(mTaskId, taskStatusHandler);
	}

	/** 2、生成图片服务-预览图片制作 */
	public void previewTask(String tempId, String srcPath, String userId) {
		// srcPath receives the upload's object key, not a local path.
		ResponseHandlerInterface previewTaskHandler = new BaseJsonHandler<BaseResponse>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseResponse response) {
				super.onSuccess(statusCode, headers, rawJsonResponse, response);
				afterLoading();
				if (!CommonUtil.hasError(response)) {
					int size = headers.length;
					for (int i = 0; i < size; i++) {
						// The task id is the value of the header whose name is "location" in
						// any case. If no header matches, no polling starts.
						if ("location".equalsIgnoreCase(headers[i].getName())) {
							mTaskId = headers[i].getValue();
							LogUtil.d("--success taskId::" + mTaskId);
							afterTask();
							// The selected template is stored by TemplateManager once the server
							// has accepted the task.
							TemplateManager.getInstance().insertOrUpdate(mSelectTemplate);
							Photo mPhoto = new Photo();
							mPhoto.taskId = mTaskId;
							mPhoto.srcPath = filePath;
							break;
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseResponse errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				afterLoading();
				hideLoadingProgressDialog();
			}

			@Override
			protected BaseResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
				LogUtil.d("--previewTask rawJsonData==" + rawJsonData);
				return TextUtils.isEmpty(rawJsonData) ? new BaseResponse() : mGson.fromJson(rawJsonData, BaseResponse.class);
			}
		};
		HttpManager.getInstance().picTasks(tempId, srcPath, userId, previewTaskHandler);
	}

	/** 设置加载锁标记 */
	public void afterLoading() {
		mIsLoading = false;
	}

	/** 1、扣完图之后开始轮询 */
	public void afterTask() {
		// Restarts the attempt count for each new task; if mTaskParam is null, no poll is
		// scheduled.
		repeat = 1;
		if (BaseApplication.mTaskParam != null) {
			maxCount = BaseApplication.mTaskParam.other_retry_count + 4;
			postTask(repeat);
		}
	}

	/** 按重复次数延时轮询制作状态 */
	public void postTask(int repeat) {
		// Past maxCount the render counts as failed; with maxCount 6, a sixth working reply makes
		// repeat 7 and the failure toast appears.
		if (repeat > maxCount) { // 超过重复次数
			afterFinish(null, "");
		} else {
			if (BaseApplication.mTaskParam != null) {
				// Attempts 1 to 4 wait their own configured intervals; every later attempt waits
				// other_retry_interval.
				switch (repeat) {
				case 1:
					mHandler.postDelayed(taskRunnable, BaseApplication.mTaskParam.first_interval);
					break;
				case 2:
					mHandler.postDelayed(taskRunnable, BaseApplication.mTaskParam.second_interval);
					break;
				case 3:
					mHandler.postDelayed(taskRunnable, BaseApplication.mTaskParam.third_interval);
					break;
				case 4:
					mHandler.postDelayed(taskRunnable, BaseApplication.mTaskParam.forth_interval);
					break;
				default:
					mHandler.postDelayed(taskRunnable, BaseApplication.mTaskParam.other_retry_interval);
					break;
				}
			}
		}
	}

	/**
	 * A single shared instance, so removeCallbacks in onDestroy can cancel whichever poll is
	 * pending.
	 */
	Runnable taskRunnable = new Runnable() {
		@Override
		public void run() {
			taskStatus();
		}
	};

	/**
	 * Pages are three fixed views held in mViewList; instantiateItem adds the stored view and
	 * returns it as the page key, so isViewFromObject is an identity check.
	 */
	class ListItemPageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
		/** 各分页的视图列表 */
		List<View> mViewList = new ArrayList<View>();

		public void setData(List<View> dataList) {
			this.mViewList = dataList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mViewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is removed from the pager but kept in the list, so it can be added again
			// later.
			container.removeView(mViewList.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mViewList.get(position));
			return mViewList.get(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			LogUtil.d("onPageSelected position::" + position);
			// The previous index is saved before overwriting, then the list is shown or loaded,
			// and changeTitleBg moves the highlight between the two tabs.
			mLastPosition = mCurrentPosition;
			mCurrentPosition = position;
			selectAction(position);
			changeTitleBg();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

}
