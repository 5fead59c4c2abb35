/*
 * Runs a photo editing screen: it shows a picture, lets the user crop and rotate it in a uCrop
 * view, lay template text over it and burn that text into a new file, and send the picture to a
 * server task whose result image is shown over it with adjustable opacity. Each crop or text step
 * writes a file, stores it in currentIntent and mResultUri, and calls setDisplayView, which
 * recomputes the scale and margins that text placement relies on. Template work runs upload,
 * previewTask, then taskStatus polled through postTask until afterFinish, caching results per
 * template in templateMap. EventBus events feed list refreshes, text edits, overlay moves and
 * renewed upload tokens.
 */
package com.yalantis.ucrop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.base.HttpManager.LoadImageViewResponse;
import com.bradaria.motupai.custom.DragScaleView;
import com.bradaria.motupai.event.FontEditEvent;
import com.bradaria.motupai.event.GetSTSTokenEvent;
import com.bradaria.motupai.event.LayoutEvent;
import com.bradaria.motupai.event.UpdateAlbumEvent;
import com.bradaria.motupai.event.UpdateTemplateEvent;
import com.bradaria.motupai.manager.FreeFontManager;
import com.bradaria.motupai.manager.TemplateManager;
import com.bradaria.motupai.mode.FontTemplate;
import com.bradaria.motupai.mode.FontTemplateItem;
import com.bradaria.motupai.mode.FreeFont;
import com.bradaria.motupai.mode.TaskStatus;
import com.bradaria.motupai.mode.Template;
import com.bradaria.motupai.mode.response.PreviewTaskResponse;
import com.bradaria.motupai.profile.FontEditFragment;
import com.bradaria.motupai.template.CategoryFragment;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.bradaria.motupai.utils.SharedPreferencesUtil;
import com.bradaria.motupai.utils.ToastUtils;
import com.loopj.android.http.ResponseHandlerInterface;
import com.tendcloud.tenddata.TCAgent;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.model.AspectRatio;
import com.yalantis.ucrop.util.BitmapLoadUtils;
import com.yalantis.ucrop.view.CropImageView;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.apache.http.Header;

@EFragment(R.layout.ucrop_fragmemt)
public class UCropFragment extends BaseFragment {

	private static final String TAG = "UCropFragment";

	/**
	 * An allowed-gestures array from the intent is taken only when it has exactly this many
	 * entries, one per crop tab.
	 */
	private static final int TABS_COUNT = 3;

	/**
	 * Quality used for the cropped file when the intent has no EXTRA_COMPRESSION_QUALITY; 100 is
	 * the top of the 0 to 100 range that Bitmap.compress takes.
	 */
	public static final int DEFAULT_COMPRESS_QUALITY = 100;

	/**
	 * Format used when EXTRA_COMPRESSION_FORMAT_NAME is absent or empty.
	 */
	public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

	/**
	 * True when initView must do its one-time setup; onCreateView sets it false when a kept root
	 * is reused, and afterCrop sets it back to true.
	 */
	boolean mIsFirstLoad = true;

	@ViewById(R.id.ucrop_loading_gif)
	public ImageView mLoadingGif;

	@ViewById(R.id.ucrop_loading_text)
	public TextView mLoadingTxt;

	@ViewById(R.id.ucrop_view)
	public UCropView mUCropView;

	@ViewById(R.id.ucrop_loadding)
	public RelativeLayout mProgressLayout;

	@ViewById(R.id.ucrop_root)
	public RelativeLayout mRootLayout;

	@ViewById(R.id.alpha_progress_text)
	public TextView mAlphaProgressTxt;

	/**
	 * Shows srcBitmap, the picture at display size; text overlays align to its id and LayoutEvent
	 * margins are measured from its edges.
	 */
	@ViewById(R.id.ucrop_display_view)
	public ImageView mDisPlayView;

	/**
	 * Parent of mDisPlayView; the children from index mDefaultChildCount on are the text views and
	 * handles that addFontView appends.
	 */
	@ViewById(R.id.ucrop_display_layout)
	public RelativeLayout mDisPlayLayout;

	/**
	 * Shows the template result over the picture; horizontal drags set its opacity between 0 and
	 * 100 percent.
	 */
	@ViewById(R.id.ucrop_finish_view)
	public ImageView mFinishView;

	@ViewById(R.id.action_share)
	ImageView mShareAction;

	@ViewById(R.id.action_text)
	ImageView mTextAction;

	@ViewById(R.id.action_cancel)
	ImageView mCancelAction;

	@ViewById(R.id.action_crop)
	ImageView mCropAction;

	/**
	 * Its height is set to mBottomHeight in initView; the three panels below it are swapped by
	 * visibility for make mode, crop tools and font tools.
	 */
	@ViewById(R.id.ucrop_bottom_layout)
	RelativeLayout mBottomLayout;

	@ViewById(R.id.ucrop_crop_bottom)
	RelativeLayout mCropBottomLayout;
	@ViewById(R.id.ucrop_font_bottom)
	RelativeLayout mFontBottomLayout;

	@ViewById(R.id.ucrop_make_bottom)
	RelativeLayout mMakeBottomLayout;

	/**
	 * Row filled by setHorizontalScrollView with one item per template plus a trailing more
	 * button.
	 */
	@ViewById(R.id.crop_image_template_layout)
	LinearLayout mTempLateLayout;

	@ViewById(R.id.crop_image_template_scroller)
	HorizontalScrollView mTemplateScrollView;

	Gson mGson = new Gson();

	/**
	 * Replaced on each entry to crop mode by initGestureView, because resetUrcpView inflates a new
	 * UCropView; the crop listeners bound once in setCropView read this field at click time, so
	 * they act on the current view.
	 */
	private GestureCropImageView mGestureCropImageView;

	private OverlayView mOverlayView;
	// 剪切框的padding值
	int imgPadding = BaseApplication.getResDimen(R.dimen.ucrop_padding_crop_frame);
	private TextView mTextViewRotateAngle;
	private TextView mTextViewScalePercent;
	private ViewGroup mWrapperStateAspectRatio;
	private ViewGroup mWrapperStateRotate;
	private ViewGroup mWrapperStateScale;
	private List<ViewGroup> mCropAspectRatioViews = new ArrayList<>();
	private ViewGroup mLayoutAspectRatio;
	private ViewGroup mLayoutRotate;
	private ViewGroup mLayoutScale;

	private boolean mShowBottomControls;

	/**
	 * Ratio icon that is currently selected; a ratio click deselects it before selecting the new
	 * one.
	 */
	ImageView mLastSelect;
	LinearLayout mRatioLayout;

	/**
	 * Builds a uCrop request from the file at path to a new file named by the current time in
	 * milliseconds under the take-photo folder, allows only scaling on all three tabs, turns
	 * freestyle crop off and launches the crop screen from activity.
	 */
	public static void start(Activity activity, String path) {
		Uri destinationUri = Uri.fromFile(
				new File(CommonUtil.getTakePhotoSavePath(), System.currentTimeMillis() + ".jpeg"));
		Uri sourceUri = Uri.fromFile(new File(path));
		UCrop.Options options = new UCrop.Options();
		options.setAllowedGestures(SCALE, SCALE, SCALE);
		options.setFreeStyleCropEnabled(false);
		UCrop uCrop = UCrop.of(sourceUri, destinationUri);
		uCrop.withOptions(options);
		uCrop.start(activity);
	}

	/**
	 * Creates the generated fragment with the container id under fragment_id, which initArgs reads
	 * back as mFragmentId, hands it the intent whose input URI setDisplayView reads, and adds it
	 * to the current activity under TAG. The intent must carry UCrop.EXTRA_INPUT_URI before the
	 * view is built.
	 */
	public static void add(Bitmap bitmap, Intent intent, int containerViewId) {
		LogUtil.d("--takepicture add fragment");
		Bundle bundle = new Bundle();
		bundle.putInt("fragment_id", containerViewId);
		Fragment fragment = Fragment.instantiate(BaseApplication.mContext, UCropFragment_.class.getName(), bundle);
		((UCropFragment_) fragment).setUri(intent);
		((BaseActivity) BaseApplication.mCurrentActivity).add(containerViewId, fragment, TAG, false);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registration lasts until onDestroy, so events keep arriving while the view is destroyed
		// and covered by another screen, which is why the views are rebound to the kept root.
		EventBus.getDefault().register(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		// Hides the status bar while this screen is shown; the analytics page started here is
		// ended in onStop.
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		TCAgent.onPageStart(getActivity(), "图片制作");
		super.onStart();
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	// AndroidAnnotations 4 clears the view fields once the view is destroyed (the text editor or the
	// categories replace this fragment); the root is kept so that coming back rebinds them to it.
	// Once the root is off the screen the fields are bound to it again at once, so that answers,
	// events, the polling and the loading animation that come while the editor is covered update
	// the views the user sees again.
	RelativeLayout mKeptRootLayout;

	@Override
	public void onDestroyView() {
		mKeptRootLayout = mRootLayout;
		mKeptRootLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
				// Removed first so the rebinding runs once per destroy, not on every later detach
				// of the same root.
				view.removeOnAttachStateChangeListener(this);
				((OnViewChangedListener) UCropFragment.this).onViewChanged(new HasViews() {
					@Override
					public <T extends View> T internalFindViewById(int id) {
						return (T) mKeptRootLayout.findViewById(id);
					}
				});
			}
		});
		super.onDestroyView();
	}

	/**
	 * EventBus calls this on the main thread for every event posted while registered; the branches
	 * pick the four types used here and ignore the rest.
	 */
	public void onEventMainThread(Object object) {
		if (object instanceof UpdateTemplateEvent) {
			// Scrolls back to the start and empties the list before reloading the default
			// category, so the row is rebuilt from scratch; getTemplateList does nothing while an
			// earlier request is still in flight.
			mTemplateScrollView.smoothScrollTo(0, 0);
			mTemplateList.clear();
			getTemplateList("home_defined");
		} else if (object instanceof LayoutEvent) {
			LayoutEvent layoutEvent = (LayoutEvent) object;
			LogUtil.d("" + layoutEvent.top);
			// Text view ids are (index + 1) * 10, so id 30 gives index 2, which picks the matching
			// handles and layout params.
			int index = (layoutEvent.viewId / 10) - 1;
			// The close, edit and scale handles are squares of side mOffset * 2 placed at the
			// top-left, bottom-left and bottom-right corners of the moved view's new bounds.
			mCloseViewList.get(index).layout(layoutEvent.left, layoutEvent.top, layoutEvent.left + mOffset * 2,
					layoutEvent.top + mOffset * 2);
			mEditViewList.get(index).layout(layoutEvent.left, layoutEvent.bottom - mOffset * 2, layoutEvent.left + mOffset * 2,
					layoutEvent.bottom);
			mScaleViewList.get(index).layout(layoutEvent.right - mOffset * 2, layoutEvent.bottom - mOffset * 2, layoutEvent.right,
					layoutEvent.bottom);

			// The new bounds are stored as margins from mDisPlayView's edges plus an explicit
			// size, so when addFontView reuses these params for the same template the text
			// reappears where it was dragged; CENTER_IN_PARENT is dropped so it no longer centres
			// the view regardless of the margins.
			mLpList.get(index).leftMargin = layoutEvent.left - mDisPlayView.getLeft();
			mLpList.get(index).topMargin = layoutEvent.top - mDisPlayView.getTop();
			mLpList.get(index).rightMargin = mDisPlayView.getRight() - layoutEvent.right;
			mLpList.get(index).bottomMargin = mDisPlayView.getBottom() - layoutEvent.bottom;
			mLpList.get(index).width = layoutEvent.right - layoutEvent.left;
			mLpList.get(index).height = layoutEvent.bottom - layoutEvent.top;
			mLpList.get(index).removeRule(RelativeLayout.CENTER_IN_PARENT);
		} else if (object instanceof FontEditEvent) {
			FontEditEvent fontEditEvent = (FontEditEvent) object;
			DragScaleView view = mDragViewList.get(fontEditEvent.index);
			// The edited text goes into mTextMap only when it differs from what the view holds;
			// addFontView reads this map by index, so user text survives a rebuild of the same
			// overlay.
			if (view.mText == null || !view.mText.equals(fontEditEvent.value)) {
				mTextMap.put(fontEditEvent.index, fontEditEvent.value);
			}
			view.setText(fontEditEvent.value);
		} else if (object instanceof GetSTSTokenEvent) {
			GetSTSTokenEvent event = (GetSTSTokenEvent) object;
			// TYPE_UCROP is the token request made from a template click when the token had expired.
			// The upload skipped at that point resumes here.
			if (mResultUri != null && event.type == GetSTSTokenEvent.TYPE_UCROP) {
				upload(mResultUri.getPath());
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater is kept for the later inflations in resetUrcpView, fillRatioLayout,
		// setHorizontalScrollView, fillFontView and share.
		mInflater = inflater;
		super.onCreateView(inflater, container, savedInstanceState);
		// On return from another screen the root kept in onDestroyView is handed back, so fields,
		// overlays and state stay as they were and mIsFirstLoad becomes false; on first creation
		// it is null and the @EFragment layout is inflated instead.
		mRootLayout = mKeptRootLayout;
		LogUtil.d("--mBaseLayout==" + mRootLayout);
		mIsFirstLoad = mRootLayout == null;
		if (mRootLayout != null) {
		}
		return mRootLayout;
	}

	@AfterViews
	public void initView() {
		// Setup runs only for a freshly inflated root; a reused root already has its listeners and
		// content.
		if (mIsFirstLoad) {
			mUCropView.setVisibility(View.GONE);
			mTemplateScrollView.setHorizontalScrollBarEnabled(false);
			RelativeLayout.LayoutParams bottomLayoutLp = (LayoutParams) mBottomLayout.getLayoutParams();
			// mBottomHeight is four ninths of the screen width, for example 480 pixels on a
			// 1080-wide screen.
			bottomLayoutLp.height = mBottomHeight;
			mMakeBottomLayout.setVisibility(View.VISIBLE);
			mCropBottomLayout.setVisibility(View.GONE);

			// The template list is fetched only when none are held, after a 300 ms delay on
			// mHandler.
			if (mTemplateList.size() == 0) {
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						getTemplateList("home_defined");
					}
				}, 300);
			}

			mCancelAction.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
			mCropAction.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mFinishView.setVisibility(View.GONE);
					initCropView();
				}
			});
			mShareAction.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					share();
				}
			});
			mTextAction.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 隐藏首页结果图片
					mFinishView.setVisibility(View.GONE);
					initFontView();
				}
			});

			// Horizontal drags change the result overlay's opacity: each move event to the right
			// adds 2 percent and each move left or in place removes 2, clamped to 0 to 100, and
			// srcX is updated so direction is judged per event.
			mFinishView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						srcX = event.getX();
						mAlphaProgressTxt.setVisibility(View.VISIBLE);
						break;
					case MotionEvent.ACTION_MOVE:
						LogUtil.d("srcX::" + srcX + ",getX::" + event.getX() + ",mImgAlpha::" + mImgAlpha);
						if (event.getX() > srcX && mImgAlpha <= 100) {
							mImgAlpha = Math.min(100, mImgAlpha + 2);
						} else if (event.getX() <= srcX && mImgAlpha > 0) {
							mImgAlpha = Math.max(0, mImgAlpha - 2);
						}
						srcX = event.getX();
						// setImageAlpha takes 0 to 255, so percent times 2.55 is used; 50 percent
						// gives 127.
						mFinishView.setImageAlpha((int) (mImgAlpha * 2.55));
						mAlphaProgressTxt.setText(mImgAlpha + "%");
						isTouch = true;
						break;
					case MotionEvent.ACTION_UP:
						// isTouch is cleared and the label hides on the next loop pass, unless a
						// new move has set isTouch again by then.
						isTouch = false;
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// 未触摸
								if (!isTouch) {
									mAlphaProgressTxt.setVisibility(View.GONE);
								}
							}
						}, 0);
						break;
					default:
						break;
					}
					return true;
				}
			});

			setDisplayView();

		}
	}

	/**
	 * Must run after resetUrcpView, since it takes the crop and overlay views from the newly
	 * inflated UCropView; it wires the angle and scale text and the fade-in, then loads
	 * currentIntent's picture through setImageData.
	 */
	public void initGestureView() {
		mGestureCropImageView = mUCropView.getCropImageView();
		mOverlayView = mUCropView.getOverlayView();

		LogUtil.d("mUCropView::" + mUCropView.hashCode() + ",mGestureCropImageView::" + mGestureCropImageView.hashCode());
		mGestureCropImageView.setTransformImageListener(mImageListener);

		setImageData(currentIntent);
	}

	/**
	 * Holds the input and output URIs of the current picture; afterCrop and SaveFontVivewTask
	 * overwrite them so each edit builds on the last.
	 */
	Intent currentIntent;
	int imgId;
	/**
	 * File of the picture as it stands now; upload, afterFont, resizeUpload, share and saveAction
	 * read from it.
	 */
	Uri mResultUri;
	/**
	 * Storage key of the last uploaded picture; previewTask sends it with each template id.
	 */
	String objectKey;
	/**
	 * The picture at display size; afterFinish scales result images to its width.
	 */
	Bitmap srcBitmap;
	/**
	 * Gap between the view's edge and the scaled picture, set by setDisplayView; only one of the
	 * two is non-zero at a time.
	 */
	int mMarginLeft;
	int mMarginTop;

	/**
	 * Reads the input URI from currentIntent, decodes it sampled down to within twice the screen
	 * size, turns it by its EXIF angle, scales it to fit the area above the bottom bar and shows
	 * it. mSrcWidth, mSrcHeight, mScale, mMarginLeft and mMarginTop stay set for afterFont,
	 * buildLp and rotateByAngle.
	 */
	public void setDisplayView() {
		Uri inputUri = currentIntent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
		mResultUri = inputUri;
		InputStream is = null;
		try {
			is = CommonUtil.getInputStream(inputUri.getPath());
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the size is read on this pass; no pixels are decoded.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			mSrcWidth = options.outWidth;
			mSrcHeight = options.outHeight;
			int scaleFactor = 1;
			int orientaton = BitmapLoadUtils.getExifOrientation(BaseApplication.mContext, inputUri);
			int angle = BitmapLoadUtils.exifToDegrees(orientaton);
			// With a 90- or 270-degree EXIF rotation the stored width and height are swapped, so
			// the limits below are compared against the image as it is shown.
			if (angle == 90 || angle == 270) {
				mSrcHeight = options.outWidth;
				mSrcWidth = options.outHeight;
			}
			// Doubles the sample size until both sides fit within twice the screen; a 4000 x 3000
			// picture on a 1080 x 1920 screen stops at 2, since 2000 is within 2160 and 1500
			// within 3840.
			while (true) {
				if (mSrcWidth / scaleFactor > BaseApplication.mScreenWidth * 2
						|| mSrcHeight / scaleFactor > BaseApplication.mScreenHeight * 2) {
					scaleFactor *= 2;
				} else {
					break;
				}
			}
			BitmapFactory.Options newOptions = new BitmapFactory.Options();
			newOptions.inSampleSize = scaleFactor;
			srcBitmap = BitmapFactory.decodeFile(inputUri.getPath(), newOptions);
			// The real decoded size is read back, since the decoder's result need not be an exact
			// division, and swapped again for a turned picture.
			if (angle == 90 || angle == 270) {
				mSrcWidth = srcBitmap.getHeight();
				mSrcHeight = srcBitmap.getWidth();
			} else {
				mSrcWidth = srcBitmap.getWidth();
				mSrcHeight = srcBitmap.getHeight();
			}

			Matrix matrix = new Matrix();
			// Landscape images fit the screen width and are centred vertically in the area above
			// the bottom bar. Other images fit that area's height and are centred horizontally.
			// Each branch sets one margin and clears the other. For example, a 2000 x 1500 image on
			// a 1080 x 1920 screen gives mScale 0.54, and with mBottomHeight 480 gives mMarginTop
			// (1920 - 480 - 810) / 2 = 315.
			if (mSrcWidth > mSrcHeight) {
				mScale = BaseApplication.mScreenWidth / mSrcWidth;
				mMarginTop = (int) (BaseApplication.mScreenHeight - mBottomHeight - mSrcHeight * mScale) / 2;
				mMarginLeft = 0;
			} else {
				mScale = (BaseApplication.mScreenHeight - mBottomHeight) / mSrcHeight;
				mMarginLeft = (int) (BaseApplication.mScreenWidth - mSrcWidth * mScale) / 2;
				mMarginTop = 0;
			}

			// Scale is applied first, then the EXIF turn, so the shown bitmap is upright at screen
			// size.
			matrix.postScale(mScale, mScale);
			matrix.postRotate(angle);
			srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(),
					matrix, false);
			mDisPlayView.setImageBitmap(srcBitmap);
			LogUtil.d("--takepicture display image");
			mDisPlayLayout.setVisibility(View.VISIBLE);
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

	/**
	 * Swaps the current UCropView for a freshly inflated one, so each crop session starts without
	 * the previous session's image and transforms, and places it above the bottom bar filling the
	 * rest of the root.
	 */
	public void resetUrcpView() {
		mRootLayout.removeView(mUCropView);
		mInflater.inflate(R.layout.ucrop_view_root, mRootLayout, true);
		mUCropView = (UCropView) mRootLayout.findViewById(R.id.ucrop_view);
		LayoutParams lp = (LayoutParams) mUCropView.getLayoutParams();
		lp.addRule(RelativeLayout.ABOVE, mBottomLayout.getId());
		lp.height = LayoutParams.MATCH_PARENT;
		lp.width = LayoutParams.MATCH_PARENT;
		mUCropView.setLayoutParams(lp);
	}

	/**
	 * setCropView runs only on the first entry, while mRatioLayout is still null, so the
	 * crop-panel listeners are bound once.
	 */
	public void initCropView() {

		resetUrcpView();
		initGestureView();
		mDisPlayLayout.setVisibility(View.GONE);
		mCropBottomLayout.setVisibility(View.VISIBLE);
		mMakeBottomLayout.setVisibility(View.GONE);
		if (mRatioLayout == null) {
			setCropView();
		}
	}

	ImageView mSelectIcon, mLastIcon;

	/**
	 * Index of the chosen ratio button, 0 for free and 1 for original; rotateByAngle changes the
	 * crop ratio only for these two.
	 */
	int mSelectRatioPosition;
	String downloadStr = BaseApplication.getResString(R.string.template_download_ing);
	String waitStr = BaseApplication.getResString(R.string.picture_wait_ing);
	/**
	 * Upload in flight, if any; upload cancels it before starting another and both completion
	 * callbacks clear it.
	 */
	OSSAsyncTask mOSSTask;

	/**
	 * Finds the crop-panel controls, builds the ratio buttons and binds the rotate, mirror,
	 * cancel, confirm and reset actions.
	 */
	public void setCropView() {
		mRatioLayout = (LinearLayout) mCropBottomLayout.findViewById(R.id.crop_bottom_aspect_ratio_layout);
		ImageView mRotateIcon = (ImageView) mCropBottomLayout.findViewById(R.id.crop_bottom_rotate_icon);
		mRotateProgress = (SeekBar) mCropBottomLayout.findViewById(R.id.crop_bottom_rotate_progress);

		ImageView mMirrorIcon = (ImageView) mCropBottomLayout.findViewById(R.id.crop_bottom_revert_icon);
		ImageView mCancelIcon = (ImageView) mCropBottomLayout.findViewById(R.id.crop_bottom_action_cancel);
		ImageView mConfirmlIcon = (ImageView) mCropBottomLayout.findViewById(R.id.crop_bottom_action_confirm);
		TextView mReturnAction = (TextView) mCropBottomLayout.findViewById(R.id.crop_bottom_action_text);

		fillRatioLayout(mRatioLayout);
		mRotateProgress.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {

				// Only user drags rotate; the setProgress call in resetRotation reports fromUser
				// as false and is ignored.
				if (fromUser) {
					LogUtil.d("UCropFragment--onProgressChanged seekTo ::" + progress + ",mCurrentProcess" + mCurrentProcess);
					// Progress 90 is the zero-rotation point set by resetRotation, so returning to
					// it also restores the starting scale.
					if (progress == 90) {
						float initScale = mGestureCropImageView.getIinitScale();
						float currentScale = mGestureCropImageView.getCurrentScale();
						mGestureCropImageView.postScale(initScale / currentScale, 0.0f, 0.0f); // 恢复原始比例
						mGestureCropImageView.setImageToWrapCropBounds();
					}

					// The picture turns by the change since the last value, so a drag from 90 to
					// 105 turns it 15 degrees, and mCurrentProcess then records 105.
					rotateByAngle(progress - mCurrentProcess);
					mGestureCropImageView.getCurrentScale();
					mCurrentProcess = progress;
				}

			}

		});

		mRotateIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap turns the picture a further 90 degrees counter-clockwise.
				rotateByAngle(-90f);
			}
		});

		mCancelIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The result overlay is shown again only if a template result was loaded.
				if (!TextUtils.isEmpty(mFinishUrl)) {
					mFinishView.setVisibility(View.VISIBLE);
				}
				cancelCrop();
			}
		});
		mConfirmlIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtil.d("--execute ucrop");
				// The loading dialog is hidden in either crop callback.
				showProgressDialog("", cropStr, 0);
				cropAndSaveImage();
			}
		});

		mMirrorIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mGestureCropImageView.postMirror();
			}
		});

		mReturnAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				resetRotation(true);
			}
		});
	}

	String cropStr = BaseApplication.getResString(R.string.template_crop_ing);

	/**
	 * The frame animation starts only when the overlay is hidden, so repeated calls while loading
	 * change just the text and do not start a second GifTask chain.
	 */
	public void showProgressLoading(String str) {
		if (mProgressLayout.getVisibility() == View.GONE) {
			mProgressLayout.setVisibility(View.VISIBLE);
			count = 1;
			mHandler.postDelayed(GifTask, 300);
		}
		mLoadingTxt.setText(str);
	}

	public void hideProgressLoading() {
		// Resets the frame counter and stops the animation before hiding, so the next
		// showProgressLoading starts from the first frame.
		count = 1;
		mHandler.removeCallbacks(GifTask);
		mProgressLayout.setVisibility(View.GONE);
	}

	HorizontalScrollView mFontScrollView;

	/**
	 * The font panel is built once, the first time, while mFontScrollView is still null.
	 */
	public void initFontView() {
		mFontBottomLayout.setVisibility(View.VISIBLE);
		mMakeBottomLayout.setVisibility(View.GONE);
		if (mFontScrollView == null) {
			setFontView();
		}
	}

	/**
	 * getFontList refreshes the free-font cache that addFontView loads typefaces from, and
	 * getFontTemplate fills the template row; the clear action removes all text overlays together
	 * with their lists and saved positions.
	 */
	public void setFontView() {
		mFontScrollView = (HorizontalScrollView) mFontBottomLayout.findViewById(R.id.font_bottom_scroller);
		mFontScrollView.setHorizontalScrollBarEnabled(false);
		ImageView mCancelIcon = (ImageView) mFontBottomLayout.findViewById(R.id.font_bottom_action_cancel);
		ImageView mConfirmlIcon = (ImageView) mFontBottomLayout.findViewById(R.id.font_bottom_action_confirm);
		TextView mClearAction = (TextView) mFontBottomLayout.findViewById(R.id.font_bottom_action_clear);

		mCancelIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				fontCancel();
				if (!TextUtils.isEmpty(mFinishUrl)) {
					mFinishView.setVisibility(View.VISIBLE);
				}
			}
		});
		mConfirmlIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				afterFont();
			}
		});
		mClearAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clearFontView();
				clearList();
			}
		});
		getFontList();
		getFontTemplate();
	}

	/**
	 * Empties the per-item lists, including the saved layout params, so the next template starts
	 * at its own positions.
	 */
	public void clearList() {
		mDragViewList.clear();
		mCloseViewList.clear();
		mEditViewList.clear();
		mScaleViewList.clear();
		mLpList.clear();
	}

	/**
	 * Removes every child from index mDefaultChildCount on, which are the views addFontView
	 * appended; two text items mean eight views removed.
	 */
	public void clearFontView() {
		mDisPlayLayout.removeViewsInLayout(mDefaultChildCount, mDisPlayLayout.getChildCount() - mDefaultChildCount);
	}

	public void fontCancel() {
		clearFontView();
		clearList();
		mFontBottomLayout.setVisibility(View.GONE);
		mMakeBottomLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Decodes the current picture again with the same sampling and EXIF turn as setDisplayView but
	 * without the display scale, draws each visible text view onto it in bitmap pixels, then saves
	 * it in the background. Screen positions map back by removing the shown picture's margin and
	 * dividing by mScale.
	 */
	public void afterFont() {
		LogUtil.d("--execute font ");
		// **获取带字的bitmap
		int count = mDragViewList.size();
		Bitmap result = null;

		try {
			InputStream is = CommonUtil.getInputStream(mResultUri.getPath());
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			int width = options.outWidth;
			int height = options.outHeight;

			int scaleFactor = 1;
			int orientaton = BitmapLoadUtils.getExifOrientation(BaseApplication.mContext, mResultUri);
			int angle = BitmapLoadUtils.exifToDegrees(orientaton);
			if (angle == 90 || angle == 270) {
				height = options.outWidth;
				width = options.outHeight;
			}
			while (true) {
				if (width / scaleFactor > BaseApplication.mScreenWidth * 2
						|| height / scaleFactor > BaseApplication.mScreenHeight * 2) {
					scaleFactor *= 2;
				} else {
					break;
				}
			}
			BitmapFactory.Options newOptions = new BitmapFactory.Options();
			newOptions.inSampleSize = scaleFactor;
			result = BitmapFactory.decodeFile(mResultUri.getPath(), newOptions);
			// Turned by the EXIF angle as setDisplayView shows it, so the on-screen positions fit.
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, false);
			result = result.copy(Bitmap.Config.ARGB_8888, true);
		} catch (Exception e) {
		}
		Canvas canvas = new Canvas(result);
		for (int i = 0; i < count; i++) {

			DragScaleView view = mDragViewList.get(i);
			if (view.getVisibility() == View.VISIBLE) {
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
				// Text size is enlarged by the display scale, so 24-pixel text shown at mScale 0.5
				// is drawn at 48 pixels.
				paint.setTextSize((int) (view.mTextSize / mScale));
				paint.setTypeface(view.mTypeface);
				paint.setColor(view.mColor);

				int initX = view.getLeft();
				int initY = view.getTop();

				// 纵向字体的绘制按单个字符绘制
				if (view.isVertical) {
					if (view.mText != null) {
						int len = view.mText.length();
						// Each character is drawn on its own line, one font height apart, below
						// the view's base point mapped into bitmap pixels.
						initX += view.mBaseX - mMarginLeft;
						initX = (int) (initX / mScale);
						initY = (int) ((initY + view.mBaseY - mMarginTop) / mScale);
						if (view.mBgColor != 0) {
							view.borderPaint.setStyle(Paint.Style.FILL);
							view.borderPaint.setColor(view.mBgColor);
							int padL = initX - view.paddingLeft;
							int padT = initY - view.paddingTop;

							// The background rectangle is the view's size in bitmap pixels less
							// twice the handle offset, starting from the padded origin.
							canvas.drawRect(padL, padT, padL + (view.getWidth() / mScale) - view.offset * 2,
									padT + (view.getHeight() / mScale) - view.offset * 2, view.borderPaint);
						}
						for (int j = 0; j < len; j++) {
							int strY = (int) (getFontHeight(view.mTextSize) * (j + 1) / mScale);
							canvas.drawText("" + view.mText.charAt(j), initX, initY + strY, paint);
						}
						canvas.save(Canvas.ALL_SAVE_FLAG);
						canvas.restore();
					}
				} else {
					initX += view.mBaseX;
					initY += view.mBaseY;
					// Only one margin is non-zero after setDisplayView, so the branch removes that
					// one before dividing; with mMarginTop 315 and mScale 0.5, a base point at
					// (120, 430) maps to (240, 230).
					if (mMarginLeft > 0) {
						initX -= mMarginLeft;
						initX = (int) (initX / mScale);
						initY = (int) (initY / mScale);
					} else if (mMarginTop > 0) {
						initX = (int) (initX / mScale);
						initY -= mMarginTop;
						initY = (int) (initY / mScale);
					} else {
						initX = (int) (initX / mScale);
						initY = (int) (initY / mScale);
					}
					if (view.mBgColor != 0) {
						view.borderPaint.setStyle(Paint.Style.FILL);
						view.borderPaint.setColor(view.mBgColor);
						int padL = initX - view.paddingLeft;
						int padT = initY - view.paddingTop;

						int width = view.getMeasuredWidth();
						int height = view.getMeasuredHeight();
						canvas.drawRect(padL, padT, padL + (width / mScale) - view.offset * 2,
								padT + (height / mScale) - view.offset * 2, view.borderPaint);
					}
					canvas.drawText(view.mText, initX, initY, paint);
					canvas.save(Canvas.ALL_SAVE_FLAG);
					canvas.restore();
				}
			}
		}
		// The save runs off the main thread and SaveFontVivewTask then makes the saved file the
		// picture; since the picture now differs, the next template choice uploads again, and the
		// edited texts are dropped.
		new SaveFontVivewTask().execute(result);
		isUpload = false;
		mTextMap.clear();
		fontCancel();

	}

	/**
	 * Tapping the picture hides the handles and outline of every visible text view, leaving only
	 * the text.
	 */
	public void hideView() {
		int count = mDragViewList.size();
		for (int i = 0; i < count; i++) {
			DragScaleView view = mDragViewList.get(i);
			if (view.getVisibility() == View.VISIBLE) {
				mCloseViewList.get(i).setVisibility(View.GONE);
				mEditViewList.get(i).setVisibility(View.GONE);
				mScaleViewList.get(i).setVisibility(View.GONE);
				view.setStrokeWidth(0);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The crop view exists only after crop mode has been entered once.
		if (mGestureCropImageView != null) {
			mGestureCropImageView.cancelAllAnimations();
		}
		TCAgent.onPageEnd(getActivity(), "图片制作");
	}

	/**
	 * Must be called before the view is built, since initView's setDisplayView reads the input URI
	 * from this intent.
	 */
	public void setUri(Intent intent) {
		currentIntent = intent;
	}

	@SuppressWarnings("deprecation")
	private void setImageData(@NonNull Intent intent) {
		currentIntent = intent;
		Uri inputUri = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
		Uri outputUri = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
		processOptions(intent);

		if (inputUri != null && outputUri != null) {
			mResultUri = inputUri;
			try {
				mGestureCropImageView.setImageUri(inputUri, outputUri);
			} catch (Exception e) {
				getActivity().finish();
			}
		} else {
			getActivity().finish();
		}

	}

	/**
	 * Copies uCrop's option extras into the crop and overlay views, each falling back to a library
	 * default when absent.
	 */
	private void processOptions(@NonNull Intent intent) {
		// Bitmap compression options
		String compressionFormatName = intent.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME);
		Bitmap.CompressFormat compressFormat = null;
		if (!TextUtils.isEmpty(compressionFormatName)) {
			compressFormat = Bitmap.CompressFormat.valueOf(compressionFormatName);
		}
		mCompressFormat = (compressFormat == null) ? DEFAULT_COMPRESS_FORMAT : compressFormat;

		mCompressQuality = intent.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, DEFAULT_COMPRESS_QUALITY);

		// Gestures options
		int[] allowedGestures = intent.getIntArrayExtra(UCrop.Options.EXTRA_ALLOWED_GESTURES);
		if (allowedGestures != null && allowedGestures.length == TABS_COUNT) {
			mAllowedGestures = allowedGestures;
		}

		// Crop image view options
		mGestureCropImageView.setMaxBitmapSize(intent.getIntExtra(UCrop.Options.EXTRA_MAX_BITMAP_SIZE, CropImageView.DEFAULT_MAX_BITMAP_SIZE));
		mGestureCropImageView.setMaxScaleMultiplier(intent.getFloatExtra(UCrop.Options.EXTRA_MAX_SCALE_MULTIPLIER, CropImageView.DEFAULT_MAX_SCALE_MULTIPLIER));
		mGestureCropImageView.setImageToWrapCropBoundsAnimDuration(
				intent.getIntExtra(UCrop.Options.EXTRA_IMAGE_TO_CROP_BOUNDS_ANIM_DURATION, CropImageView.DEFAULT_IMAGE_TO_CROP_BOUNDS_ANIM_DURATION));

		// Overlay view options
		mOverlayView.setFreestyleCropEnabled(intent.getBooleanExtra(UCrop.Options.EXTRA_FREE_STYLE_CROP, OverlayView.DEFAULT_FREESTYLE_CROP_ENABLED));

		mOverlayView.setDimmedColor(
				intent.getIntExtra(UCrop.Options.EXTRA_DIMMED_LAYER_COLOR, getResources().getColor(R.color.ucrop_color_default_dimmed)));
		mOverlayView.setCircleDimmedLayer(intent.getBooleanExtra(UCrop.Options.EXTRA_CIRCLE_DIMMED_LAYER, OverlayView.DEFAULT_CIRCLE_DIMMED_LAYER));
		mOverlayView.setShowCropFrame(intent.getBooleanExtra(UCrop.Options.EXTRA_SHOW_CROP_FRAME, OverlayView.DEFAULT_SHOW_CROP_FRAME));
		mOverlayView.setCropFrameColor(intent.getIntExtra(UCrop.Options.EXTRA_CROP_FRAME_COLOR, getResources().getColor(R.color.ucrop_color_default_crop_frame)));
		mOverlayView.setCropFrameStrokeWidth(intent.getIntExtra(UCrop.Options.EXTRA_CROP_FRAME_STROKE_WIDTH,
				getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_frame_stoke_width)));
		mOverlayView.setShowCropGrid(intent.getBooleanExtra(UCrop.Options.EXTRA_SHOW_CROP_GRID, OverlayView.DEFAULT_SHOW_CROP_GRID));
		mOverlayView.setCropGridRowCount(intent.getIntExtra(UCrop.Options.EXTRA_CROP_GRID_ROW_COUNT, OverlayView.DEFAULT_CROP_GRID_ROW_COUNT));
		mOverlayView.setCropGridColumnCount(intent.getIntExtra(UCrop.Options.EXTRA_CROP_GRID_COLUMN_COUNT, OverlayView.DEFAULT_CROP_GRID_COLUMN_COUNT));
		mOverlayView.setCropGridColor(intent.getIntExtra(UCrop.Options.EXTRA_CROP_GRID_COLOR, getResources().getColor(R.color.ucrop_color_default_crop_grid)));
		mOverlayView.setCropGridStrokeWidth(intent.getIntExtra(UCrop.Options.EXTRA_CROP_GRID_STROKE_WIDTH,
				getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_grid_stoke_width)));

		// Aspect ratio options
		float aspectRatioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0);

		// 设置默认比例
		float aspectRatioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
		int aspectRationSelectedByDefault = intent.getIntExtra(UCrop.Options.EXTRA_ASPECT_RATIO_SELECTED_BY_DEFAULT, 0);
		ArrayList<AspectRatio> aspectRatioList = intent.getParcelableArrayListExtra(UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS);

		// The crop ratio comes from, in order: both EXTRA_ASPECT_RATIO values above zero, such as
		// 16 and 9 giving 1.78; else the list entry at the default index when in range; else the
		// source picture's own ratio.
		if (aspectRatioX > 0 && aspectRatioY > 0) {
			if (mWrapperStateAspectRatio != null) {
				mWrapperStateAspectRatio.setVisibility(View.GONE);
			}
			mGestureCropImageView.setTargetAspectRatio(aspectRatioX / aspectRatioY);

		} else if (aspectRatioList != null && aspectRationSelectedByDefault < aspectRatioList.size()) {
			mGestureCropImageView.setTargetAspectRatio(
					aspectRatioList.get(aspectRationSelectedByDefault).getAspectRatioX() / aspectRatioList.get(aspectRationSelectedByDefault).getAspectRatioY());
		} else {

			mGestureCropImageView.setTargetAspectRatio(CropImageView.SOURCE_IMAGE_ASPECT_RATIO);

		}

		// Result bitmap max size options
		int maxSizeX = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
		int maxSizeY = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);

		// A result size cap is set only when both limits are positive.
		if (maxSizeX > 0 && maxSizeY > 0) {
			mGestureCropImageView.setMaxResultImageSizeX(maxSizeX);
			mGestureCropImageView.setMaxResultImageSizeY(maxSizeY);
		}
	}

	/**
	 * Adds one equal-width button per ratio: free, original, 1:1, 3:4, 4:3, 9:16 and 16:9. Each
	 * image's tag holds X divided by Y, or 0 when X is 0, and each wrapper's tag holds its
	 * position as a string, which a click parses into mSelectRatioPosition.
	 */
	private void fillRatioLayout(LinearLayout rootLayout) {
		List<AspectRatio> aspectRatioList = null;
		if (aspectRatioList == null || aspectRatioList.isEmpty()) {

			aspectRatioList = new ArrayList<>();
			aspectRatioList.add(new AspectRatio(getString(R.string.crop_type_free), 0, 0));
			aspectRatioList.add(new AspectRatio(getString(R.string.crop_type_original).toUpperCase(), CropImageView.SOURCE_IMAGE_ASPECT_RATIO, CropImageView.SOURCE_IMAGE_ASPECT_RATIO));
			aspectRatioList.add(new AspectRatio(null, 1, 1));
			aspectRatioList.add(new AspectRatio(null, 3, 4));
			aspectRatioList.add(new AspectRatio(null, 4, 3));
			aspectRatioList.add(new AspectRatio(null, 9, 16));
			aspectRatioList.add(new AspectRatio(null, 16, 9));
		}
		int count = 0;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		for (final AspectRatio ratio : aspectRatioList) {
			FrameLayout wrapperAspectRatio = (FrameLayout) mInflater.inflate(R.layout.ucrop_aspect_ratio, null);
			wrapperAspectRatio.setLayoutParams(lp);
			ImageView imageView = (ImageView) wrapperAspectRatio.getChildAt(0);
			if (ratio.getAspectRatioX() != 0) {
				imageView.setTag(ratio.getAspectRatioX() / ratio.getAspectRatioY());
			} else {
				imageView.setTag(0.0f);
			}

			wrapperAspectRatio.setTag(String.valueOf(count));
			// Position 0, free, starts selected with freestyle crop on; each position gets its own
			// icon.
			switch (count) {
			case 0:
				mLastSelect = imageView;
				imageView.setSelected(true);
				mOverlayView.setFreestyleCropEnabled(true);
				imageView.setImageResource(R.drawable.ratio_01_selector);
				break;
			case 1:
				imageView.setImageResource(R.drawable.ratio_02_selector);
				break;
			case 2:
				imageView.setImageResource(R.drawable.ratio_03_selector);
				break;
			case 3:
				imageView.setImageResource(R.drawable.ratio_04_selector);
				break;
			case 4:
				imageView.setImageResource(R.drawable.ratio_05_selector);
				break;
			case 5:
				imageView.setImageResource(R.drawable.ratio_06_selector);
				break;
			case 6:
				imageView.setImageResource(R.drawable.ratio_07_selector);
				break;
			}
			count++;
			rootLayout.addView(wrapperAspectRatio);

			mCropAspectRatioViews.add(wrapperAspectRatio);
		}

		for (ViewGroup cropAspectRatioView : mCropAspectRatioViews) {
			cropAspectRatioView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Rotation and scale are reset first, without snapping to the bounds, so the
					// new ratio applies to an upright picture; setImageToWrapCropBounds then fits
					// it.
					resetRotation(false);
					mSelectRatioPosition = Integer.parseInt((String) v.getTag());
					// Only the free ratio lets the user change the frame's shape.
					if ("0".equals(v.getTag())) {
						mOverlayView.setFreestyleCropEnabled(true);
					} else {
						mOverlayView.setFreestyleCropEnabled(false);
					}
					Float aspect = (Float) ((ViewGroup) v).getChildAt(0).getTag();
					mGestureCropImageView.setTargetAspectRatio(aspect);
					mGestureCropImageView.setImageToWrapCropBounds();
					mLastSelect.setSelected(false);
					((ViewGroup) v).getChildAt(0).setSelected(true);
					mLastSelect = (ImageView) ((ViewGroup) v).getChildAt(0);
				}
			});
		}

	}

	/**
	 * Shows the angle with one decimal in the default locale, so 12.34 becomes 12.3°.
	 */
	private void setAngleText(float angle) {
		if (mTextViewRotateAngle != null) {
			mTextViewRotateAngle.setText(String.format(Locale.getDefault(), "%.1f°", angle));
		}
	}

	/**
	 * Shows the scale as a whole percent, so 1.5 becomes 150%.
	 */
	private void setScaleText(float scale) {
		if (mTextViewScalePercent != null) {
			mTextViewScalePercent.setText(String.format(Locale.getDefault(), "%d%%", (int) (scale * 100)));
		}
	}

	SeekBar mRotateProgress;

	// 恢复图片的旋转角度
	private void resetRotation(boolean isBound) {
		// Turning by minus the current angle brings it to 0; the seek bar then goes to its zero
		// point 90 and the scale back to the initial one around the origin, and isBound also snaps
		// the picture to fill the frame.
		mGestureCropImageView.postRotate(-mGestureCropImageView.getCurrentAngle());
		float initScale = mGestureCropImageView.getIinitScale();
		float currentScale = mGestureCropImageView.getCurrentScale();
		LogUtil.d("--initScale::" + initScale + ",currentScale::" + currentScale);
		mRotateProgress.setProgress(90);
		mCurrentProcess = 90;
		mGestureCropImageView.postScale(initScale / currentScale, 0.0f, 0.0f); // 恢复原始比例
		if (isBound) {
			mGestureCropImageView.setImageToWrapCropBounds();
		}

	}

	// 旋转照片角度
	private void rotateByAngle(float angle) {
		mGestureCropImageView.postRotate(angle);
		LogUtil.d("current angle::" + mGestureCropImageView.getCurrentAngle() + ",mSelectRatioPosition==" + mSelectRatioPosition);
		// For the free and original ratios the frame follows the picture: at plus or minus 90
		// degrees the scale returns to the minimum and the ratio becomes height over width, so a
		// 1500 x 1000 picture gets 0.67; at 0 or -180 the source ratio returns.
		if (mSelectRatioPosition == 0 || mSelectRatioPosition == 1) {

			if (mGestureCropImageView.getCurrentAngle() == -90 || mGestureCropImageView.getCurrentAngle() == 90) {
				float initScale = mGestureCropImageView.getMinScale();
				float currentScale = mGestureCropImageView.getCurrentScale();
				LogUtil.d("--initScale::" + initScale + ",currentScale::" + currentScale);
				mGestureCropImageView.postScale(initScale / currentScale, 0.0f, 0.0f); // 恢复原始比例

				mGestureCropImageView.setTargetAspectRatio(mSrcHeight / mSrcWidth);
			} else if (mGestureCropImageView.getCurrentAngle() == -180 || mGestureCropImageView.getCurrentAngle() == 0) {
				mGestureCropImageView.setTargetAspectRatio(CropImageView.SOURCE_IMAGE_ASPECT_RATIO);
			}
		}
		// Snaps the turned picture so it covers the frame again.
		mGestureCropImageView.setImageToWrapCropBounds();
	}

	/**
	 * Makes the cropped file the current picture and the intent's input, and redisplays it; the
	 * upload flag is cleared because the server holds the earlier picture.
	 */
	public void afterCrop(Uri resultUri, Uri destinationUri, int imageWidth, int imageHeight) {
		LogUtil.d("--execute ucrop aftercrop");
		mResultUri = resultUri;
		currentIntent.putExtra(UCrop.EXTRA_INPUT_URI, resultUri);
		currentIntent.putExtra(UCrop.EXTRA_OUTPUT_URI, destinationUri);
		mIsFirstLoad = true;
		setDisplayView();
		isCrop = true;
		isUpload = false;

	}

	public void cancelCrop() {
		mCropBottomLayout.setVisibility(View.GONE);
		mDisPlayLayout.setVisibility(View.VISIBLE);
		mMakeBottomLayout.setVisibility(View.VISIBLE);
		mUCropView.setVisibility(View.GONE);
	}

	/**
	 * Crops with the format and quality from processOptions. On success a fresh output URI is
	 * made, the cropped file becomes the picture and make mode returns; on failure the activity
	 * finishes.
	 */
	public void cropAndSaveImage() {
		mGestureCropImageView.cropAndSaveImage(mCompressFormat, mCompressQuality, new BitmapCropCallback() {

			@Override
			public void onBitmapCropped(@NonNull Uri resultUri, int imageWidth, int imageHeight) {
				LogUtil.d("--execute ucrop: onBitmapCropped");
				Uri destinationUri = Uri.fromFile(
						new File(CommonUtil.getTakePhotoSavePath(), System.currentTimeMillis() + ".jpeg"));
				afterCrop(resultUri, destinationUri, imageWidth, imageHeight);
				cancelCrop();
				hideLoadingProgressDialog();
			}

			@Override
			public void onCropFailure(@NonNull Throwable t) {
				getActivity().finish();
				hideLoadingProgressDialog();
			}
		});
	}

	/**
	 * Mirrors angle and scale into the text views, fades the crop view in once the picture has
	 * loaded, and finishes the activity if loading fails.
	 */
	private TransformImageView.TransformImageListener mImageListener = new TransformImageView.TransformImageListener() {
		@Override
		public void onRotate(float currentAngle) {
			setAngleText(currentAngle);
		}

		@Override
		public void onScale(float currentScale) {
			setScaleText(currentScale);
		}

		@Override
		public void onLoadComplete() {

			mUCropView.animate().alpha(1).setDuration(300).setInterpolator(new AccelerateInterpolator());
			getActivity().supportInvalidateOptionsMenu();
		}

		@Override
		public void onLoadFailure(@NonNull Exception e) {
			getActivity().finish();
		}
	};
	public boolean isCrop = false;

	public void cropImageCancel(View v) {
		getActivity().finish();
	}

	@Override
	public void clear() {
	}
	// 模板间切换的模板处理

	int displayWidth = BaseApplication.mScreenWidth;
	/**
	 * Height of the bottom bar; setDisplayView fits the picture into the area above it and both
	 * thumbnail rows size their items from it.
	 */
	int mBottomHeight = displayWidth * 4 / 9;
	int mTempMargin = CommonUtil.dip2px(15);
	int mLeft = CommonUtil.dip2px(10);
	List<Template> mTemplateList = new ArrayList<>();
	/**
	 * Template last clicked; it is recorded as used once its task starts.
	 */
	Template mSelectTemplate;
	/**
	 * Set while a template list request is in flight; afterLoading clears it on success or
	 * failure, and getTemplateList ignores calls while it is set.
	 */
	boolean mIsLoading;

	/**
	 * On success the reply replaces mTemplateList and the row is rebuilt; a null reply keeps the
	 * old list. The user is the logged-in id, or the device IMEI when not logged in.
	 */
	public void getTemplateList(String category) {
		final long begin = System.currentTimeMillis();
		if (!mIsLoading) {
			mIsLoading = true;
			ResponseHandlerInterface response = new BaseJsonHandler<List<Template>>() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
						List<Template> response) {
					super.onSuccess(statusCode, headers, rawJsonResponse, response);
					afterLoading();
					if (response != null) {
						mTemplateList.clear();
						mTemplateList.addAll(response);
						setHorizontalScrollView(mTempLateLayout, mTemplateList);
						long total = System.currentTimeMillis() - begin;
						LogUtil.d("--setHor::" + total);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
						List<Template> errorResponse) {
					super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
					afterLoading();
				}

				@Override
				protected List<Template> parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
					LogUtil.d("home_defined::" + rawJsonData);
					return mGson.fromJson(rawJsonData, new TypeToken<List<Template>>() {
					}.getType());
				}

			};
			String userId;
			if (BaseApplication.checkLogin()) {
				userId = BaseApplication.mUserId;
			} else {
				userId = CommonUtil.getIMEI();
			}
			//查询模板列表，每页50
			HttpManager.getInstance().templateQuery(userId, category, null, 1, 50, response);
		}
	}

	ToastUtils toastUtils = ToastUtils.createToastConfig();
	/**
	 * Poll attempt counter for taskStatus; afterTask resets it to 1 and each working or waiting
	 * reply adds one.
	 */
	int repeat = 1;
	/**
	 * Last allowed attempt: 4 plus other_retry_count from mTaskParam.
	 */
	int maxCount;
	public Handler mHandler = new Handler();

	/**
	 * True once the current picture has been uploaded; template clicks then reuse objectKey
	 * instead of uploading again. afterCrop and afterFont clear it.
	 */
	boolean isUpload;
	
	//用于存储模板与图片的map
	Map<String, String> templateMap = new HashMap<>();
	ImageView mSelectCover, mLastSelectCover;

	/**
	 * Rebuilds the row from list: each item is a square thumbnail whose side is mBottomHeight
	 * minus 70 dp, less one pixel, with a title about a fifth of that tall, followed by a more
	 * button opening the category screen in this fragment's container. The thumbnail URL asks for
	 * a width equal to that side.
	 */
	public void setHorizontalScrollView(LinearLayout demoLayout, List<Template> list) {
		demoLayout.removeAllViews();
		int height = mBottomHeight - CommonUtil.dip2px(70);
		int count = list.size();

		for (int i = 0; i < count; i++) {

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.topMargin = mTempMargin;
			// The first item gets the wider outer margin, the rest the gap mLeft.
			if (i == 0) {
				lp.leftMargin = mTempMargin;
			} else {
				lp.leftMargin = mLeft;
			}

			final Template each = list.get(i);
			final RelativeLayout itemLayout = (RelativeLayout) mInflater.inflate(R.layout.select_template_item, null);
			final ImageView img = (ImageView) itemLayout.findViewById(R.id.select_template_item_img);
			final ImageView selectIcon = (ImageView) itemLayout.findViewById(R.id.select_template_item_select);
			final ImageView selectCover = (ImageView) itemLayout.findViewById(R.id.select_template_item_cover);
			img.setBackgroundResource(R.drawable.image_corner);
			RelativeLayout.LayoutParams imgLayoutParams = (RelativeLayout.LayoutParams) img.getLayoutParams();
			imgLayoutParams.height = height - 1;
			imgLayoutParams.width = height - 1;
			RelativeLayout.LayoutParams coverLayoutParams = (RelativeLayout.LayoutParams) selectCover.getLayoutParams();
			coverLayoutParams.height = height - 1;
			coverLayoutParams.width = height - 1;
			final TextView titleTxt = (TextView) itemLayout.findViewById(R.id.select_template_item_title);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleTxt.getLayoutParams();
			layoutParams.width = height - 2;
			titleTxt.setText(each.template_name);

			layoutParams.height = height * 44 / 204;
			HttpManager.getInstance().loadCornerImage(img, height, each.thumbnail_url + "?x-oss-process=image/resize,w_" + height, CommonUtil.dip2px(10));

			img.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 与前次点击id对比
					if (TextUtils.isEmpty(mTempId) || !mTempId.equals(each.template_id)) {
						// Clicks on the template already chosen do nothing; otherwise the item is
						// scrolled to the centre, so left 900 and width 300 on a 1080 screen
						// scroll to 900 - (540 - 150) = 510.
						int left = itemLayout.getLeft();
						int viewWidth = itemLayout.getMeasuredWidth();
						mTemplateScrollView.smoothScrollTo(left - (BaseApplication.mScreenWidth / 2 - viewWidth / 2), 0);
						v.setBackgroundResource(R.drawable.image_corner_select);
						titleTxt.setBackgroundResource(R.drawable.bottom_corner_select);
						titleTxt.setTextColor(BaseApplication.getResColor(R.color.white_color));
						// The previous item's children 0 and 2 get their plain background and text
						// colour back.
						if (selectLayout != null) {
							TextView text = (TextView) selectLayout.getChildAt(2);
							text.setTextColor(BaseApplication.getResColor(R.color.text_color_title));
							selectLayout.getChildAt(0).setBackgroundResource(R.drawable.image_corner);
							selectLayout.getChildAt(2).setBackgroundResource(R.drawable.bottom_corner);
						}
						mSelectIcon = selectIcon;
						mSelectCover = selectCover;
						selectLayout = itemLayout;
						mTempId = each.template_id;
						
						mSelectTemplate = each;
						if (mLastSelectCover != null) {
							mLastSelectCover.setVisibility(View.GONE);
						}
						mSelectCover.setVisibility(View.VISIBLE);
						mLastSelectCover = mSelectCover;
						// After an upload, the cached result URL for this template is shown, or a
						// new task starts on the same object key; before one, an expired token is
						// renewed first and the upload resumes in onEventMainThread.
						if (isUpload) {
							String finialUrl = templateMap.get(mTempId);
							// 缓存为空时重新执行 模板处理
							if (TextUtils.isEmpty(finialUrl)) {
								showProgressLoading(waitStr);
								previewTask(mTempId, objectKey, BaseApplication.mUserId);
							} else {
								afterFinish(finialUrl, null);
							}

						} else {
							if (SharedPreferencesUtil.isOSSExpried()) {
								getSTSToken(GetSTSTokenEvent.TYPE_UCROP);
							}else{
								upload(mResultUri.getPath());
							}
						}
					}
				}
			});
			demoLayout.addView(itemLayout, lp);
		}
		ImageView moreView = new ImageView(BaseApplication.mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
		moreView.setImageResource(R.drawable.edit_ope_more);
		demoLayout.addView(moreView, lp);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.setMargins(mTempMargin, 0, 0, 0);
		moreView.setScaleType(ScaleType.CENTER_INSIDE);
		moreView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CategoryFragment.add(mFragmentId, false);
			}
		});
	}

	/**
	 * Needs the network; cancels any upload in flight, shows the loading overlay, scales the
	 * picture to a temporary file and puts it to object storage. On success the template task
	 * starts on the main thread for the template selected at that moment; on failure the overlay
	 * hides and a toast is shown.
	 */
	public void upload(String path) {
		if (!CommonUtil.isNetWorkEnable(BaseApplication.mContext)) {
			BaseApplication.showToast(R.string.network_not_connection);
		} else {
			if (mOSSTask != null) {
				mOSSTask.cancel();
				mOSSTask = null;
			}
			showProgressLoading(waitStr);
			String uploadPath = resizeUpload(path);
			// Each upload gets a new object key, and previewTask uses it; results made from the
			// earlier picture no longer apply.
			objectKey = HttpManager.getInstance().buildImageName(BaseApplication.mUserId);
			templateMap.clear();
			// The temporary credentials are those held in BaseApplication.mSTSToken; the template
			// click renews them through getSTSToken first when they have expired.
			String accessKeyId = BaseApplication.mSTSToken.accessKeyId;
			String accessKeySecret = BaseApplication.mSTSToken.accessKeySecret;
			String securityToken = BaseApplication.mSTSToken.securityToken;
			OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
			OSS ossClient = new OSSClient(BaseApplication.mContext, HttpManager.ossEndpoint(), credentialProvider);
			PutObjectRequest put = new PutObjectRequest("ms-pic-task-input", objectKey, uploadPath);
			put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
				@Override
				public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
					LogUtil.d("PutObject currentSize: " + currentSize + " totalSize: " + totalSize);
				}
			});
			// 异步方法上传
			mOSSTask = ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
				@Override
				public void onSuccess(PutObjectRequest request, PutObjectResult result) {
					LogUtil.d("PutObject UploadSuccess");
					// The completion callbacks post their UI work to the main thread with
					// runOnUiThread.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// 上传成功后对图片进行模板处理
							previewTask(mTempId, objectKey, BaseApplication.mUserId);
						}
					});
					isUpload = true;
					mOSSTask = null;
				}

				@Override
				public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
					// 请求异常
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							hideProgressLoading();
							BaseApplication.showToast(R.string.upload_failed);
						}
					});
					mOSSTask = null;
					if (clientExcepion != null) {
						// 本地异常如网络异常等
						clientExcepion.printStackTrace();
					}
					if (serviceException != null) {
						// 服务异常
						Log.e("ErrorCode", serviceException.getErrorCode());
						Log.e("RequestId", serviceException.getRequestId());
						Log.e("HostId", serviceException.getHostId());
						Log.e("RawMessage", serviceException.getRawMessage());
					}
				}
			});
		}
	}

	/**
	 * Decodes the picture at mResultUri with the same sampling and EXIF turn as setDisplayView,
	 * scales it so its shorter side is 1080 pixels and saves a temporary file whose path is
	 * returned. The path argument comes back only when something throws.
	 */
	public String resizeUpload(String path) {
		try {
			InputStream is = CommonUtil.getInputStream(mResultUri.getPath());
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			int width = options.outWidth;
			int height = options.outHeight;

			int scaleFactor = 1;
			int orientaton = BitmapLoadUtils.getExifOrientation(BaseApplication.mContext, mResultUri);
			int angle = BitmapLoadUtils.exifToDegrees(orientaton);
			if (angle == 90 || angle == 270) {
				height = options.outWidth;
				width = options.outHeight;
			}
			while (true) {
				if (width / scaleFactor > BaseApplication.mScreenWidth * 2
						|| height / scaleFactor > BaseApplication.mScreenHeight * 2) {
					scaleFactor *= 2;
				} else {
					break;
				}
			}
			BitmapFactory.Options newOptions = new BitmapFactory.Options();
			newOptions.inSampleSize = scaleFactor;
			Bitmap bitmap = BitmapFactory.decodeFile(mResultUri.getPath(), newOptions);
			if (angle == 90 || angle == 270) {
				width = bitmap.getHeight();
				height = bitmap.getWidth();
			} else {
				width = bitmap.getWidth();
				height = bitmap.getHeight();
			}
			float scale;
			// 以宽度和高度中较小值缩放到1080像素，等比缩放
			if (width > height) {
				// For example 2000 x 1500 gives 1080 / 1500 = 0.72 and a 1440 x 1080 result.
				scale = 1080.0F / height;
			} else {
				scale = 1080.0F / width;
			}

			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			matrix.postRotate(angle);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			path = CommonUtil.saveTemp(BaseApplication.mContext, bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	LayoutInflater mInflater;
	Dialog mShareDialog;
	/**
	 * URL of the result shown over the picture; empty until a template finishes, and it decides
	 * what share and save use.
	 */
	String mFinishUrl;
	LinearLayout mDialogView;

	/**
	 * The dialog and its save button are built once; each call shares the template result URL when
	 * there is one, else the current picture's file path.
	 */
	@SuppressLint("InflateParams")
	public void share() {
		if (mShareDialog == null) {
			mDialogView = (LinearLayout) mInflater.inflate(R.layout.share_pop, null);
			mShareDialog = buildAlertDialog(mDialogView, BaseApplication.mScreenWidth, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			final TextView saveIcon = (TextView) mDialogView.findViewById(R.id.share_pop_save);
			TextView title = (TextView) mDialogView.findViewById(R.id.share_pop_title);
			title.setText(R.string.share_template);
			saveIcon.setVisibility(View.VISIBLE);
			saveIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mShareDialog.dismiss();
					saveAction();
				}
			});

		}
		if (!mShareDialog.isShowing()) {
			String title = BaseApplication.getResString(R.string.share_template);
			String content = "";
			String path = null;
			if (TextUtils.isEmpty(mFinishUrl)) {
				if (mResultUri != null) {
					path = mResultUri.getPath();
				}
			} else {
				path = mFinishUrl;
			}
			CommonUtil.showShareDialog(mDialogView, mShareDialog, mInflater, path, title, content,
					null);

		}
	}

	/**
	 * Without a template result the current file goes into the gallery; with one, the result is
	 * downloaded, saved and added, and an UpdateAlbumEvent is posted.
	 */
	public void saveAction() {
		showProgressLoading(downloadStr);
		if (TextUtils.isEmpty(mFinishUrl)) {
			String tempPath = mResultUri.getPath();
			CommonUtil.addToGallery(BaseApplication.mContext, tempPath, "");
			afterSave();
		} else {
			HttpManager.getInstance().downLoadImage(mFinishUrl, new LoadImageViewResponse() {

				@Override
				public void loadFinish(Bitmap bitmap) {
					String tempPath = CommonUtil.saveTakePhoto(BaseApplication.mContext, bitmap);
					CommonUtil.addToGallery(BaseApplication.mContext, tempPath, "");
					EventBus.getDefault().post(new UpdateAlbumEvent());
					afterSave();
				}

				@Override
				public void loadError(String msg) {
					BaseApplication.showToast(R.string.common_save_failed);
					hideProgressLoading();
				}
			});
		}
	}

	public void afterSave() {
		String downloadStr = BaseApplication.getResString(R.string.template_downloaded);
		toastUtils.ToastShow(getActivity(), null, downloadStr);
		hideProgressLoading();
	}

	/**
	 * Asks for one task's state and acts on it: success loads the result, working or waiting
	 * schedules the next poll, failure shows the server's description. Replies for a template
	 * other than mTempId, or with errors, are dropped and nothing is rescheduled, so that poll
	 * chain ends there.
	 */
	public void taskStatus(final String taskId) {
		ResponseHandlerInterface response = new BaseJsonHandler<TaskStatus>() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, TaskStatus response) {

				if (response.extras != null && mTempId.equals(response.extras.template_id)) {
					if (!CommonUtil.hasError(response)) {

						if ("process_pic_task_succeed".equals(response.content_type)) {

							afterFinish(response.extras.image_url, response.extras.task_id);

						} else if ("process_pic_task_working".equals(response.content_type)) {
							showProgressLoading(waitStr);
							repeat++;
							postTask(taskId, repeat);
						} else if ("process_pic_task_waiting".equals(response.content_type)) {
							showProgressLoading(waitStr);
							repeat++;
							postTask(taskId, repeat);
						} else if ("process_pic_failed".equals(response.content_type)) {
							afterFinish(null, response.extras.description);
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
					TaskStatus errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				hideProgressLoading();
			}

			@Override
			protected TaskStatus parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
				return TextUtils.isEmpty(rawJsonData) ? new TaskStatus() : mGson.fromJson(rawJsonData, TaskStatus.class);
			}

		};
		HttpManager.getInstance().taskStatus(taskId, response);
	}

	/**
	 * Starts a server task for templateId on the uploaded object. The task id comes from the
	 * Location header, matched regardless of case, and starts the polling; the template is also
	 * recorded as used.
	 */
	public void previewTask(final String templateId, final String objectKey, String creater) {
		ResponseHandlerInterface response = new BaseJsonHandler<PreviewTaskResponse>() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
					PreviewTaskResponse response) {
				// A reply for a template the user has since left is dropped.
				if (mTempId.equals(response.template_id)) {
					if (!CommonUtil.hasError(response)) {
						int lenght = headers.length;
						for (int i = 0; i < lenght; i++) {
							Header header = headers[i];
							if ("location".equalsIgnoreCase(header.getName())) {
								String path = header.getValue();
								LogUtil.d("--success taskId::" + path);
								afterTask(path);
								// 更新使用模板
								TemplateManager.getInstance().insertOrUpdate(mSelectTemplate);
								break;
							}
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
					PreviewTaskResponse errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				hideProgressLoading();
			}

			@Override
			protected PreviewTaskResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
				LogUtil.d("--previewTask rawJsonData==" + rawJsonData);
				return TextUtils.isEmpty(rawJsonData) ? new PreviewTaskResponse() : mGson.fromJson(rawJsonData, PreviewTaskResponse.class);
			}
		};
		HttpManager.getInstance().picTasks(templateId, objectKey, creater, response);
	}

	/**
	 * Starts polling at attempt 1 with a limit of 4 plus other_retry_count, so a retry count of 3
	 * allows 7 attempts; without mTaskParam no poll starts.
	 */
	public void afterTask(String taskId) {
		repeat = 1;
		if (BaseApplication.mTaskParam != null) {
			maxCount = 4 + BaseApplication.mTaskParam.other_retry_count;
			postTask(taskId, repeat);
		}
	}

	/**
	 * Id of the template last clicked; task replies and cached results are matched against it.
	 */
	String mTempId, mFontTemplateId;

	/**
	 * Schedules a TaskRunnable after this attempt's delay: attempts 1 to 4 use their own
	 * intervals, later ones other_retry_interval. Past maxCount it reports failure through
	 * afterFinish with an empty task id.
	 */
	public void postTask(final String taskId, int repeat) {
		if (repeat > maxCount) {
			afterFinish(null,"");
		} else if (BaseApplication.mTaskParam != null) {
			switch (repeat) {
			case 1:
				mHandler.postDelayed(new TaskRunnable(taskId), BaseApplication.mTaskParam.first_interval);
				break;
			case 2:
				mHandler.postDelayed(new TaskRunnable(taskId), BaseApplication.mTaskParam.second_interval);
				break;
			case 3:
				mHandler.postDelayed(new TaskRunnable(taskId), BaseApplication.mTaskParam.third_interval);
				break;
			case 4:
				mHandler.postDelayed(new TaskRunnable(taskId), BaseApplication.mTaskParam.forth_interval);
				break;
			default:
				mHandler.postDelayed(new TaskRunnable(taskId), BaseApplication.mTaskParam.other_retry_interval);
				break;
			}

		}
	}

	ImageView mSelectFontIcon;
	/**
	 * Item view currently highlighted in the template row.
	 */
	RelativeLayout selectLayout;

	/**
	 * An empty URL means failure: the template-failed text followed by taskId, which carries the
	 * server's description on task failure, is toasted. Otherwise the URL is cached under mTempId,
	 * becomes mFinishUrl for share and save, and the image is downloaded and shown over the
	 * picture.
	 */
	public void afterFinish(String downloadUrl, String taskId) {
		if (TextUtils.isEmpty(downloadUrl)) {
			String str = BaseApplication.getResString(R.string.template_failed);
			LogUtil.d("afterfinish:"+str);
			BaseApplication.showToast(str+taskId);
			hideProgressLoading();
		} else {
			templateMap.put(mTempId, downloadUrl);
			mFinishUrl = downloadUrl;
			if (mLastIcon != null) {
				mLastIcon.setVisibility(View.GONE);
			}
			mSelectIcon.setVisibility(View.VISIBLE);
			mSelectCover.setVisibility(View.VISIBLE);
			mLastIcon = mSelectIcon;
			mLastSelectCover = mSelectCover;
			final long begin = System.currentTimeMillis();
			if (!TextUtils.isEmpty(taskId)) {
				showProgressLoading(waitStr);
			}
			HttpManager.getInstance().downLoadImage(downloadUrl, new LoadImageViewResponse() {

				@Override
				public void loadFinish(Bitmap bitmap) {
					long downLoadTime = System.currentTimeMillis() - begin;
					Matrix matrix = new Matrix();
					// Scaled to srcBitmap's width so the result lines up with the shown picture; a
					// 1440-wide result over a 1080-wide picture is scaled by 0.75.
					float scale = (float) srcBitmap.getWidth() / bitmap.getWidth();
					matrix.postScale(scale, scale);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
					mFinishView.setVisibility(View.VISIBLE);
					mFinishView.setImageBitmap(bitmap);
					hideProgressLoading();
					long total = System.currentTimeMillis() - begin;
					LogUtil.d("--afterFinish downloadTime::" + downLoadTime + ",total::" + total);
				}

				@Override
				public void loadError(String msg) {
					hideProgressLoading();
				}
			});
		}
	}

	public void afterLoading() {
		mIsLoading = false;
	}

	/**
	 * Polls the task when mHandler's delay runs out.
	 */
	class TaskRunnable implements Runnable {
		String taskId;

		public TaskRunnable(String taskId) {
			this.taskId = taskId;
		}

		@Override
		public void run() {
			taskStatus(taskId);
		}
	}

	/**
	 * Opacity percent of the result overlay, and the seek bar value at the last applied rotation,
	 * where 90 means no rotation.
	 */
	int mImgAlpha = 100, mCurrentProcess = 90;
	float srcX = 0;
	/**
	 * Display scale and shown picture size, all set in setDisplayView; being floats, the ratio
	 * divisions that use them are done in floating point.
	 */
	float mScale = 0, mSrcWidth = 0, mSrcHeight = 0;
	Map<Integer, Float> mScaleMap = new HashMap<>();
	/**
	 * Frame counter shared by GifTask, showProgressLoading and hideProgressLoading.
	 */
	int count = 1;
	boolean isTouch = false;
	/**
	 * Shows one loading frame every 300 ms; count climbs to 9 after frame 8 and is set back to 2
	 * once the next run is posted, so frames 2 to 8 repeat until hideProgressLoading removes the
	 * callback.
	 */
	public Runnable GifTask = new Runnable() {

		@Override
		public void run() {
			LogUtil.d("runable count::" + count);
			switch (count) {
			case 2:
				mLoadingGif.setImageResource(R.drawable.icon_0000s_0000s_02);
				break;
			case 3:
				mLoadingGif.setImageResource(R.drawable.icon_0000s_0000s_03);
				break;
			case 4:
				mLoadingGif.setImageResource(R.drawable.icon_0000s_0000s_04);
				break;
			case 5:
				mLoadingGif.setImageResource(R.drawable.icon_0000s_0000s_05);
				break;
			case 6:
				mLoadingGif.setImageResource(R.drawable.icon_0000s_0000s_06);
				break;
			case 7:
				mLoadingGif.setImageResource(R.drawable.icon_0000s_0000s_07);
				break;
			case 8:
				mLoadingGif.setImageResource(R.drawable.icon_0000s_0000s_08);
				break;
			case 9:
				mLoadingGif.setImageResource(R.drawable.icon_0000s_0000s_09);
				break;
			}
			count++;
			mHandler.postDelayed(GifTask, 300);
			if (count == 9) {
				count = 2;
			}
		}
	};
	Bitmap mBitmap;
	/**
	 * Index of the first view that addFontView appends to mDisPlayLayout; clearFontView removes
	 * from here on.
	 */
	int mDefaultChildCount = 4;

	// ***********font***************//
	FontTemplate mSelectFontTemplate;

	@Override
	public void initArgs(Bundle bundle) {
		if (bundle != null) {
			mFragmentId = bundle.getInt("fragment_id", 0);
		}
	}

	/**
	 * On success fills the font template row; on failure only the font cache is reloaded into
	 * mFontList.
	 */
	private void getFontTemplate() {
		BaseJsonHandler<List<FontTemplate>> response = new BaseJsonHandler<List<FontTemplate>>() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, List<FontTemplate> response) {
				super.onSuccess(statusCode, headers, rawJsonResponse, response);
				if (response != null) {
					fillFontView(mFontScrollView, response);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, List<FontTemplate> errorResponse) {

				getCacheList();
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
			}

			@Override
			protected List<FontTemplate> parseResponse(String rawJsonData, boolean isFailure) throws Throwable {

				return mGson.fromJson(rawJsonData, new TypeToken<List<FontTemplate>>() {
				}.getType());
			}

		};
		HttpManager.getInstance().getFontTemplate(response);
	}

	/**
	 * Offline the cached fonts are used; online the server list is merged into the cache first.
	 * Either way mFontList ends up holding the cache unless the cache is empty.
	 */
	private void getFontList() {
		if (!CommonUtil.checkNetWorkStatus()) {
			getCacheList();
		} else {
			BaseJsonHandler<List<FreeFont>> response = new BaseJsonHandler<List<FreeFont>>() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, List<FreeFont> response) {
					super.onSuccess(statusCode, headers, rawJsonResponse, response);
					if (response != null) {
						FreeFontManager.getInstance().merge(response);
						getCacheList();
					} else {
						getCacheList();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
						List<FreeFont> errorResponse) {
					getCacheList();
					super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				}

				@Override
				protected List<FreeFont> parseResponse(String rawJsonData, boolean isFailure) throws Throwable {

					return mGson.fromJson(rawJsonData, new TypeToken<List<FreeFont>>() {
					}.getType());
				}

			};
			HttpManager.getInstance().getFonts(response);
		}

	}

	/**
	 * mFontList is replaced only when the cache has entries.
	 */
	private void getCacheList() {
		List<FreeFont> cache = FreeFontManager.getInstance().getFreeFontList();
		if (cache != null && cache.size() > 0) {
			mFontList.clear();
			mFontList.addAll(cache);
		}
	}

	List<FreeFont> mFontList = new ArrayList<>();
	Map<String, String> fontMap = new HashMap<>();
	int dateWidth = CommonUtil.dip2px(150);
	int dateHeight = CommonUtil.dip2px(60);

	/**
	 * Builds one item per font template with the same sizing as the template row but no title; a
	 * tap marks it and lays its text items over the picture.
	 */
	public void fillFontView(HorizontalScrollView horizontalScrollView, List<FontTemplate> list) {
		horizontalScrollView.removeAllViews();

		LinearLayout rootLayout = new LinearLayout(BaseApplication.mContext);
		rootLayout.setPadding(0, 0, mTempMargin, 0);

		int height = mBottomHeight - CommonUtil.dip2px(70);
		int count = list.size();

		for (int i = 0; i < count; i++) {

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.topMargin = mTempMargin;
			if (i == 0) {
				lp.leftMargin = mTempMargin;
			} else {
				lp.leftMargin = mLeft;
			}

			final FontTemplate each = list.get(i);
			RelativeLayout itemLayout = (RelativeLayout) mInflater.inflate(R.layout.select_template_item, null);
			final ImageView img = (ImageView) itemLayout.findViewById(R.id.select_template_item_img);
			final ImageView selectIcon = (ImageView) itemLayout.findViewById(R.id.select_template_item_select);
			img.setBackgroundResource(R.drawable.image_corner);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) img.getLayoutParams();
			layoutParams.height = height - 1;
			layoutParams.width = height - 1;
			final TextView titleTxt = (TextView) itemLayout.findViewById(R.id.select_template_item_title);
			RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) titleTxt.getLayoutParams();
			titleLayoutParams.width = height - CommonUtil.dip2px(2);
			titleTxt.setText(each.font_template_name);
			titleTxt.setVisibility(View.GONE);
			titleLayoutParams.height = height * 44 / 204;
			HttpManager.getInstance().loadCommonImage(img, each.font_template_image_url);
			img.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mSelectFontIcon != null) {
						mSelectFontIcon.setVisibility(View.GONE);
					}
					selectIcon.setVisibility(View.VISIBLE);
					mFontTemplateId = each.font_template_id;
					mSelectFontIcon = selectIcon;
					// addFontView compares against mSelectFontTemplate before it is updated, so
					// saved positions survive only when the same template is tapped again.
					addFontView(each);
					mSelectFontTemplate = each;

				}
			});
			rootLayout.addView(itemLayout, lp);
		}
		horizontalScrollView.addView(rootLayout);
	}

	/**
	 * For each item in the template it adds a draggable text view and three handles over the
	 * picture, with ids (i + 1) times 10, 100, 1000 and 10000, so item 2 gets 30, 300, 3000 and
	 * 30000 and each handler divides back to the index.
	 */
	public void addFontView(FontTemplate font) {
		// 清理上次缓存
		if (mDisPlayLayout.getChildCount() > mDefaultChildCount) {
			clearFontView();
			mDragViewList.clear();
			mCloseViewList.clear();
			mEditViewList.clear();
			mScaleViewList.clear();
		}
		// Saved layout params are kept only when the same template is chosen again; otherwise
		// buildLp makes new ones.
		if (!font.equals(mSelectFontTemplate)) {
			mLpList.clear();
		}

		imgId = mDisPlayView.getId();

		mDisPlayView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideView();
			}
		});
		List<FontTemplateItem> list = font.font_template_items;
		if (list != null && list.size() >= 0) {
			int count = list.size();
			for (int i = 0; i < count; i++) {
				FontTemplateItem item = list.get(i);
				item.paramData();

				LayoutParams dragLp = null;

				// Saved params are reused only when there is at least one per item.
				if (mLpList.size() >= count) {
					dragLp = mLpList.get(i);
				}
				if (dragLp == null) {
					dragLp = buildLp(imgId, item);
					mLpList.add(dragLp);
				}

				DragScaleView view = new DragScaleView(BaseApplication.mContext);
				int viewId = (i + 1) * 10;
				view.setId(viewId);

				// Text edited earlier for this index wins over the template's text.
				if (mTextMap.get(i) != null) {
					view.mText = mTextMap.get(i);
				} else {
					view.mText = item.text_content;
				}
				view.setClickable(true);
				view.mColor = Color.parseColor(item.text_color);
				if (item.back_ground_color != null && item.back_ground_color.indexOf("#") > -1) {
					view.mBgColor = Color.parseColor(item.back_ground_color);
				}

				view.isVertical = "1".equals(item.vertical_glyph_form);
				// The template size goes through dip2px and is halved, as in buildLp, so the
				// measured box fits the text.
				view.mTextSize = CommonUtil.dip2px(Integer.valueOf(item.text_font_size)) / 2;

				if ("Normal".equalsIgnoreCase(item.text_font_style)) {
					view.mTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
				} else if ("Bold".equalsIgnoreCase(item.text_font_style)) {
					view.mTypeface = Typeface.defaultFromStyle(Typeface.BOLD);
				} else if ("Italic".equalsIgnoreCase(item.text_font_style)) {
					view.mTypeface = Typeface.defaultFromStyle(Typeface.ITALIC);
				}
				view.setPadding(dragPadding, dragPadding, dragPadding, dragPadding);
				// A named font overrides the style above with the typeface from the asset file
				// named after it.
				if (!TextUtils.isEmpty(item.font_id)) {
					FreeFont basefont = (FreeFont) FreeFontManager.getInstance().queryById(item.font_id);
					view.mTypeface = CommonUtil.getAssertTypeFace(basefont.en_name + ".ttf");
				}

				ImageView closeImg = new ImageView(BaseApplication.mContext);
				closeImg.setId((i + 1) * 100);
				LayoutParams closeLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				closeLp.addRule(RelativeLayout.ALIGN_TOP, viewId);
				closeLp.addRule(RelativeLayout.ALIGN_LEFT, viewId);
				closeImg.setImageResource(R.drawable.edit_ope_font_01);

				ImageView editImg = new ImageView(BaseApplication.mContext);
				editImg.setId((i + 1) * 1000);
				LayoutParams editLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				editLp.addRule(RelativeLayout.ALIGN_BOTTOM, viewId);
				editLp.addRule(RelativeLayout.ALIGN_LEFT, viewId);
				editImg.setImageResource(R.drawable.edit_ope_font_02);

				ImageView scaleImg = new ImageView(BaseApplication.mContext);
				scaleImg.setId((i + 1) * 10000);
				LayoutParams scaleLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				scaleLp.addRule(RelativeLayout.ALIGN_BOTTOM, viewId);
				scaleLp.addRule(RelativeLayout.ALIGN_RIGHT, viewId);
				scaleImg.setImageResource(R.drawable.edit_ope_font_03);

				mDragViewList.add(view);
				mCloseViewList.add(closeImg);
				mEditViewList.add(editImg);
				mScaleViewList.add(scaleImg);
				mDisPlayLayout.addView(view, dragLp);
				mDisPlayLayout.addView(closeImg, closeLp);
				mDisPlayLayout.addView(editImg, editLp);
				mDisPlayLayout.addView(scaleImg, scaleLp);

				closeImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The close handle hides the text view and all its handles; the item stays
						// in the lists, and afterFont and hideView skip it as not visible.
						int closeId = (v.getId() / 100) - 1;
						v.setVisibility(View.GONE);
						mDragViewList.get(closeId).setVisibility(View.GONE);
						mEditViewList.get(closeId).setVisibility(View.GONE);
						mScaleViewList.get(closeId).setVisibility(View.GONE);
					}
				});
				editImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int editId = (v.getId() / 1000) - 1;

						FontEditFragment.add(editId, mDragViewList.get(editId).mText, mFragmentId);

					}
				});
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int id = (v.getId() / 10) - 1;
						// The first tap on hidden handles shows them with a 4-pixel outline; a
						// later tap that was not a drag opens the text editor.
						if (mCloseViewList.get(id).getVisibility() == View.GONE) {
							mCloseViewList.get(id).setVisibility(View.VISIBLE);
							mEditViewList.get(id).setVisibility(View.VISIBLE);
							mScaleViewList.get(id).setVisibility(View.VISIBLE);
							DragScaleView dragView = ((DragScaleView) v);
							dragView.setStrokeWidth(4);
						} else {
							if (!mDragViewList.get(id).isTouch) {
								FontEditFragment.add(id, mDragViewList.get(id).mText, mFragmentId);
							}
						}

					}
				});

			}
		}
	}

	/**
	 * Sizes the box from the measured text plus room for handles and padding, then places it from
	 * text_area_position, four comma-separated values for left, top, right and bottom, each passed
	 * through dip2px and halved. Non-zero sides align to that edge of the picture view, shifted by
	 * the picture's margin and pulled out by mOffset; all zeros centre the box, and an unset side
	 * with no opposite centres that axis. Fewer than four values leave the box unplaced.
	 */
	public RelativeLayout.LayoutParams buildLp(int imgId, final FontTemplateItem item) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.parseColor(item.text_color));
		int textSize = CommonUtil.dip2px(Integer.valueOf(item.text_font_size)) / 2;
		textPaint.setTextSize(textSize);
		// A vertical item is as wide as its first character and one font height per character
		// tall.
		if ("1".equals(item.vertical_glyph_form)) {
			int textWidth = (int) textPaint.measureText("" + item.text_content.charAt(0));
			int textHeight = getFontHeight(textSize) * (item.text_content.length());
			lp.width = mOffset * 2 + textWidth + dragPadding * 2;
			lp.height = mOffset * 2 + dragPadding * 2 + textHeight;
		} else {
			int textWidth = (int) textPaint.measureText(item.text_content);
			lp.width = textWidth + mOffset * 2 + dragPadding * 2;
			lp.height = mOffset * 2 + dragPadding * 2;
		}

		String[] position = item.text_area_position.split(",");
		// 按参数位置，设置左上右下边距
		if (position.length >= 4) {
			int left = CommonUtil.dip2px(Integer.parseInt(position[0])) / 2;
			int top = CommonUtil.dip2px(Integer.parseInt(position[1])) / 2;
			int right = CommonUtil.dip2px(Integer.parseInt(position[2])) / 2;
			int bottom = CommonUtil.dip2px(Integer.parseInt(position[3])) / 2;
			if (left == 0 && top == 0 && right == 0 && bottom == 0) {
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			} else {
				boolean hasLeft = false;
				boolean hasTop = false;
				// If dip2px gives 120 for 40 and 60 for 20, then "40,0,0,20" gives left 60 and
				// bottom 30: the box aligns left with leftMargin mMarginLeft + 60 - mOffset and
				// bottom with bottomMargin mMarginTop + 30 - mOffset, and, having a left side, is
				// not centred horizontally.
				if (Integer.parseInt(position[0]) > 0) {
					hasLeft = true;
					lp.addRule(RelativeLayout.ALIGN_LEFT, imgId);
					lp.leftMargin = mMarginLeft + left - mOffset;
				}
				if (Integer.parseInt(position[1]) > 0) {
					hasTop = true;
					lp.addRule(RelativeLayout.ALIGN_TOP, imgId);
					lp.topMargin = mMarginTop + top - mOffset;
				}
				if (Integer.parseInt(position[2]) > 0) {
					lp.addRule(RelativeLayout.ALIGN_RIGHT, imgId);
					lp.rightMargin = mMarginLeft + right - mOffset;
				} else {
					if (!hasLeft) {
						lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					}
				}
				if (Integer.parseInt(position[3]) > 0) {
					lp.addRule(RelativeLayout.ALIGN_BOTTOM, imgId);
					lp.bottomMargin = mMarginTop + bottom - mOffset;
				} else {
					if (!hasTop) {
						lp.addRule(RelativeLayout.CENTER_VERTICAL);
					}
				}

			}
		}
		return lp;
	}

	/**
	 * Parallel lists, one entry per template item in order; index i holds item i's text view,
	 * handles and layout params.
	 */
	List<DragScaleView> mDragViewList = new ArrayList<>();
	/**
	 * User text per item index, from FontEditEvent; cleared by afterFont.
	 */
	Map<Integer, String> mTextMap = new HashMap<>();
	List<ImageView> mCloseViewList = new ArrayList<>();
	List<ImageView> mEditViewList = new ArrayList<>();
	List<ImageView> mScaleViewList = new ArrayList<>();
	List<RelativeLayout.LayoutParams> mLpList = new ArrayList<LayoutParams>();
	/**
	 * Half the side of a handle; text boxes grow by twice this so the handles sit around the text.
	 */
	int mOffset = BaseApplication.getResDimen(R.dimen.font_icon_height_offset);
	int dragPadding = CommonUtil.dip2px(15);

	/**
	 * Line height for a text size, rounded up: descent minus ascent, so an ascent of -22.3 and a
	 * descent of 5.9 give 29.
	 */
	public int getFontHeight(int fontSize) {
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		FontMetrics fm = paint.getFontMetrics();
		return (int) Math.ceil(fm.descent - fm.ascent);

	}

	private Bitmap.CompressFormat mCompressFormat = DEFAULT_COMPRESS_FORMAT;
	private int mCompressQuality = DEFAULT_COMPRESS_QUALITY;
	/**
	 * processOptions replaces this only with an array of exactly three entries.
	 */
	private int[] mAllowedGestures = { SCALE, ROTATE, ALL };

	/**
	 * Saves the text bitmap to a temporary file off the main thread, then on the main thread makes
	 * that file the current picture, sets a fresh output URI and redisplays it.
	 */
	class SaveFontVivewTask extends AsyncTask<Bitmap, Object, String> {

		@Override
		protected String doInBackground(Bitmap... params) {
			return CommonUtil.saveTemp(BaseApplication.mContext, params[0]);

		}

		@Override
		protected void onPostExecute(String result) {
			Uri destinationUri = Uri.fromFile(
					new File(CommonUtil.getTakePhotoSavePath(), System.currentTimeMillis() + ".jpeg"));
			Uri inputUri = Uri.fromFile(new File(result));
			mResultUri = inputUri;
			currentIntent.putExtra(UCrop.EXTRA_INPUT_URI, inputUri);
			currentIntent.putExtra(UCrop.EXTRA_OUTPUT_URI, destinationUri);
			setDisplayView();
		}
	}

	/**
	 * Source-only marker for lint: ints annotated with it must be one of the four constants below.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({ NONE, SCALE, ROTATE, ALL })
	public @interface GestureTypes {
	}

	public static final int NONE = 0;

	public static final int SCALE = 1;

	public static final int ROTATE = 2;

	public static final int ALL = 3;

}
