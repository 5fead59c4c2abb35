/*
 * Hosts a photo crop screen that also works as a template picker. The picture from the intent is
 * loaded into the crop view and a row of templates is fetched. Tapping a template uploads the
 * current picture to object storage, asks the server to render it with that template, polls the
 * task status and shows the rendered image. onCreate runs initView, setupViews, setImageData and
 * setInitialState in that order, and afterCrop repeats the same sequence with the cropped file as
 * the new input, reusing the intent kept in currentIntent. Shared fields drive the flow:
 * mIsLoading admits one template query or upload at a time, isUpload and objectKey record whether
 * the current picture is stored, templateMap caches rendered results per template id, and mTaskId,
 * repeat and maxCount steer the polling loop run through mHandler.
 */
package com.yalantis.ucrop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.manager.TemplateManager;
import com.bradaria.motupai.mode.TaskStatus;
import com.bradaria.motupai.mode.Template;
import com.bradaria.motupai.mode.response.BaseResponse;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.loopj.android.http.ResponseHandlerInterface;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.model.AspectRatio;
import com.yalantis.ucrop.util.SelectedStateListDrawable;
import com.yalantis.ucrop.view.CropImageView;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;
import com.yalantis.ucrop.view.widget.AspectRatioTextView;
import com.yalantis.ucrop.view.widget.HorizontalProgressWheelView;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

/**
 * Fills BaseActivity's initArgs and clear hooks and uses the ucrop_fragmemt layout. The network
 * steps are chained through callbacks rather than called in a row, so each step starts the next
 * only when its response arrives.
 */
public class UCropActivity2 extends BaseActivity {
    private static final String TAG = "UCropActivity";

    /**
     * Gesture codes stored per tab in mAllowedGestures: SCALE enables only scaling, ROTATE only
     * rotation and ALL both, while NONE enables neither in setAllowedGestures.
     */
    public static final int SCALE = 1;
    public static final int ROTATE = 2;
    public static final int ALL = 3;

    Gson mGson = new Gson();

    public static final int NONE = 0;

    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    /**
     * Quality used when the intent carries no compression quality; it is passed to
     * cropAndSaveImage together with the format.
     */
    public static final int DEFAULT_COMPRESS_QUALITY = 100;
    @IntDef({SCALE, ROTATE, ALL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface GestureTypes {
    }

    /**
     * Number of gesture tabs; processOptions accepts an allowed-gestures array only of exactly
     * this length, which keeps setAllowedGestures' index 0 to 2 in range.
     */
    private static final int TABS_COUNT = 3;
    /**
     * Divisors that turn wheel scroll distance into change: the scale wheel spreads the min-to-max
     * scale range over 15000 units of scroll, and the rotate wheel turns one degree per 42 units.
     */
    private static final int SCALE_WIDGET_SENSITIVITY_COEFFICIENT = 15000;
    private static final int ROTATE_WIDGET_SENSITIVITY_COEFFICIENT = 42;

    private String mToolbarTitle;
    // Enables dynamic coloring
    private int mToolbarColor;
    private int mStatusBarColor;
    private int mActiveWidgetColor;
    private int mToolbarWidgetColor;

    private int mLogoColor;

    private boolean mShowBottomControls;

    private UCropView mUCropView;
    private GestureCropImageView mGestureCropImageView;
    private OverlayView mOverlayView;
    private ViewGroup mWrapperStateAspectRatio, mWrapperStateRotate, mWrapperStateScale;
    private ViewGroup mLayoutAspectRatio, mLayoutRotate, mLayoutScale;

    private TextView mTextViewRotateAngle, mTextViewScalePercent;
    /**
     * Ratio wrappers in display order, filled by fillRatioLayout and walked by its click handler
     * to move the selection.
     */
    private List<ViewGroup> mCropAspectRatioViews = new ArrayList<>();

    private Bitmap.CompressFormat mCompressFormat = DEFAULT_COMPRESS_FORMAT;
    private int mCompressQuality = DEFAULT_COMPRESS_QUALITY;
    /**
     * Gesture code per tab, indexed 0 for scale, 1 for rotate and 2 for the other tab by
     * setWidgetState; processOptions may replace it from the intent.
     */
    private int[] mAllowedGestures = {SCALE, ROTATE, ALL};
    RelativeLayout mBottomLayout;
    int displayHeight;
    int mCurrentPosition;
    TextView mCancelAction,mCropAction,mTextAction;
    /**
     * The two bottom panels that swap places: the template panel and the crop panel.
     */
    RelativeLayout mMakeBottomLayout,mCropBottomLayout;
    LayoutInflater mInflater;
    /**
     * Item of the template currently highlighted; its first two children get their plain
     * backgrounds back when another item is picked.
     */
    RelativeLayout selectLayout;
    Template mSelectTemplate;
    /**
     * Id of the chosen template, and the task id read from the preview response's location header,
     * which taskStatus polls.
     */
    String mTempId,mTaskId;
    private ProgressDialog mProgressDialog;
    /**
     * Lets only one template query or upload run at a time; afterLoading clears it once a response
     * arrives.
     */
    boolean mIsLoading;
    ImageView mShareAction;
    HorizontalScrollView  mScrollView;
    Dialog mShareDialog;
    LinearLayout mDialogView;
    boolean  isFinish;
    /**
     * True once the current picture is stored under objectKey; a template tap then starts only a
     * preview task instead of uploading again.
     */
    boolean  isUpload;
    /**
     * True between the rotate bar's touch start and touch stop, so only dragging the bar rotates
     * the image.
     */
    boolean isTouch = false;
    /**
     * Last rotate bar value, starting at 90 to match where the bar starts; each drag step rotates
     * by the difference from it.
     */
    int mCurrentProcess = 90;
    /**
     * Highest poll attempt allowed, set in afterTask from the task parameters.
     */
    int maxCount;
    /**
     * Url of the latest rendered image, used as the picture in the share dialog.
     */
    String mFinishUrl;
    /**
     * Storage key of the uploaded picture, sent with each preview task request.
     */
    String objectKey;
    /**
     * The bottom panel height is four ninths of the screen width, e.g. 480 px on a 1080 px wide
     * screen; it also sizes the template thumbnails.
     */
    int mBottomHeight = BaseApplication.mScreenWidth * 4 / 9;
    /**
     * Templates shown in the scroller: the recommended list followed by the popular list.
     */
    List<Template> recommendList = new ArrayList<>();
    List<Template> favortiesList = new ArrayList<>();
    List<Template> hotList = new ArrayList<>();
    int mLastPosition = -1;
    int displayWidth = BaseApplication.mScreenWidth;
    int mMarginLeft = CommonUtil.dip2px(15);
    /**
     * Rendered result url per template id for the picture currently uploaded; upload clears it,
     * and a repeated tap on a template reuses the stored url without a new task.
     */
    Map<String, String> templateMap = new HashMap<>();

    /**
     * Builds a crop request for the picture at path. The output file is named by the current time
     * in milliseconds under the take-photo directory, all three tabs allow only scaling, and
     * free-style cropping is off; the UCrop builder then starts from the given activity.
     */
    @SuppressWarnings("deprecation")


    public static void start(Activity activity, String path
                             ) {

        Uri destinationUri = Uri.fromFile(new File(CommonUtil.getTakePhotoSavePath(),System.currentTimeMillis()+".jpeg"));
        Uri sourceUri = Uri.fromFile(new File(path));
        UCrop.Options options = new UCrop.Options();
        options.setAllowedGestures(SCALE, SCALE, SCALE);

        options.setFreeStyleCropEnabled(false);
        UCrop  uCrop = UCrop.of(sourceUri, destinationUri);
        uCrop.withOptions(options);
        uCrop.start(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater =  LayoutInflater.from(this);
        setContentView(R.layout.ucrop_fragmemt);
        Intent intent = getIntent();
        // The order matters: initView finds the crop views that the next three calls use, and
        // setImageData runs processOptions, which may replace mAllowedGestures before
        // setInitialState reads tab 0.
        initView(true);
        setupViews(intent);
        setImageData(intent);
        setInitialState();
    }


    /**
     * Looks up the crop and bottom views, sets the bottom panel height and attaches
     * mImageListener; with isInit true it also loads the templates 300 ms later. mImageListener
     * and mHandler are field initializers, so both exist before onCreate calls this.
     */
    public  void initView(boolean isInit){

        int titleHeight=  BaseApplication.getResDimen(R.dimen.common_action_height);
        // Space left for the image, e.g. screen height 1920, title 150 and bottom 480 leave 1290
        // px.
        displayHeight= BaseApplication.mScreenHeight - titleHeight-mBottomHeight;

        mUCropView = (UCropView) findViewById(R.id.ucrop_view);
        mGestureCropImageView=mUCropView.getCropImageView();
        LogUtil.d("mUCropView::"+mUCropView+",mGestureCropImageView::"+mGestureCropImageView);
        mOverlayView=mUCropView.getOverlayView();
        mBottomLayout = (RelativeLayout) findViewById(R.id.ucrop_bottom_layout);
        RelativeLayout.LayoutParams bottomLp = (RelativeLayout.LayoutParams)  mBottomLayout.getLayoutParams();
        bottomLp.height=mBottomHeight;
        // Transform events refresh the angle and scale labels and report load success or failure.
        mGestureCropImageView.setTransformImageListener(mImageListener);
        mMakeBottomLayout = (RelativeLayout)  findViewById(R.id.ucrop_make_bottom);
        mCropBottomLayout = (RelativeLayout)  findViewById(R.id.ucrop_crop_bottom);
        // Starts in template mode: the template panel shows, and the crop panel and crop frame
        // stay hidden until the crop action is tapped.
        mMakeBottomLayout.setVisibility(View.VISIBLE);
        mCropBottomLayout.setVisibility(View.GONE);
        mOverlayView.setVisibility(View.GONE);
        mScrollView = (HorizontalScrollView) findViewById(R.id.crop_image_template_scroller);
        if(isInit){
            // afterCrop also calls initView(true), so the template row is fetched again after each
            // crop.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getTemplateList(0,"recommend");
                }
            },300);
        }

        // Cancel closes the screen, crop opens the crop panel and share opens the share dialog;
        // the text action has an empty handler.
        mCancelAction=(TextView) findViewById(R.id.action_cancel); mCropAction=(TextView) findViewById(R.id.action_crop);
        mTextAction=(TextView) findViewById(R.id.action_text);  mShareAction=(ImageView) findViewById(R.id.action_share);


        mCancelAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mCropAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initCropView();
            }
        });
        mShareAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        mTextAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }



    /**
     * Switches the bottom area to crop mode and shows the frame. The crop controls are wired only
     * on the first call, while mRatioLayout is still null, because setCropView adds ratio views to
     * the row each time it runs.
     */
    public void initCropView(){
        mCropBottomLayout.setVisibility(View.VISIBLE);
        mMakeBottomLayout.setVisibility(View.GONE);
        mOverlayView.setVisibility(View.VISIBLE);
        if(mRatioLayout==null){
            setCropView();
        }

    }

    LinearLayout  mRatioLayout;
    /**
     * Wires the crop panel: the ratio row, the rotate bar and quarter-turn icon, mirror, cancel,
     * confirm and reset-rotation actions. Confirm runs cropAndSaveImage, whose result reloads the
     * screen through afterCrop.
     */
    public void setCropView(){
        mRatioLayout = (LinearLayout) findViewById(R.id.crop_bottom_aspect_ratio_layout);
        ImageView mRotateIcon=(ImageView) findViewById(R.id.crop_bottom_rotate_icon);  SeekBar mRotateProgress=(SeekBar) findViewById(R.id.crop_bottom_rotate_progress);
        ImageView  mRevertIcon=(ImageView)  findViewById(R.id.crop_bottom_revert_icon); ImageView  mCancelIcon=(ImageView)  findViewById(R.id.crop_bottom_action_cancel);
        ImageView  mConfirmlIcon=(ImageView)  findViewById(R.id.crop_bottom_action_confirm);  TextView  mReturnAction=(TextView) findViewById(R.id.crop_bottom_action_text);

        fillRatioLayout(mRatioLayout);

        // The bar starts at 90, and while it is dragged the image turns by the change since the last
        // value: moving from 90 to 120 turns it by 30 degrees, and back to 90 turns it back.
        mRotateProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress,   boolean fromUser) {
                if (fromUser){
                    LogUtil.d("UCropActivity--onProgressChanged seekTo ::" +progress+",isTouch"+isTouch);
                    // A user change made while the bar is not being dragged only moves the
                    // baseline below, so it never rotates the image.
                    if(isTouch){
                        rotateByAngle(progress - mCurrentProcess);
                    }
                    mCurrentProcess = progress;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                LogUtil.d("UCropActivity--onProgressChanged seekTo start ::");
                isTouch=true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isTouch=false;
                LogUtil.d("UCropActivity--onProgressChanged seekTo end::" );
            }
        });

        mRotateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns by a quarter turn on each tap and refits the crop bounds; the rotate bar
                // keeps its value.
                rotateByAngle(90);

            }
        });

        mCancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves crop mode without cropping: the panels swap back and the frame
                // hides, while any rotation or mirroring already made stays on the image.
                mCropBottomLayout.setVisibility(View.GONE);
                mMakeBottomLayout.setVisibility(View.VISIBLE);
                mOverlayView.setVisibility(View.GONE);
            }
        });

        mConfirmlIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d("--execute ucrop");
                cropAndSaveImage();
            }
        });

        mRevertIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGestureCropImageView.postMirror();
            }
        });

        mReturnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text action returns the rotation to zero, the same as the rotate wheel's
                // reset button.
                resetRotation();
            }
        });




    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops running image animations when the screen leaves view; the null check covers a call
        // after clearView has dropped the view.
        if (mGestureCropImageView != null) {
            mGestureCropImageView.cancelAllAnimations();
        }
    }

    /**
     * Keeps the intent in currentIntent so afterCrop can put new uris into it and run the setup
     * again. The input uri is stored as resultUri, which onSaveClicked later turns into the upload
     * path; missing uris or a failing load end the screen with an error result.
     */
    private void setImageData(@NonNull Intent intent) {
        currentIntent=intent;
        Uri inputUri = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri outputUri = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        processOptions(intent);
        if (inputUri != null && outputUri != null) {
            resultUri=inputUri;
            try {
                mGestureCropImageView.setImageUri(inputUri, outputUri);
            } catch (Exception e) {
                setResultError(e);
                finish();
            }
        } else {
            setResultError(new NullPointerException(getString(R.string.ucrop_error_input_data_is_absent)));
            finish();
        }
    }

    /**
     * Reads the crop options from the incoming intent
     * and sets up {@link OverlayView} and {@link GestureCropImageView} properly.
     */
    @SuppressWarnings("deprecation")
    private void processOptions(@NonNull Intent intent) {
        // Bitmap compression options
        String compressionFormatName = intent.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME);
        Bitmap.CompressFormat compressFormat = null;
        // An empty or absent name keeps the JPEG default; a name that matches no CompressFormat
        // constant makes valueOf throw IllegalArgumentException.
        if (!TextUtils.isEmpty(compressionFormatName)) {
            compressFormat = Bitmap.CompressFormat.valueOf(compressionFormatName);
        }
        mCompressFormat = (compressFormat == null) ? DEFAULT_COMPRESS_FORMAT : compressFormat;

        mCompressQuality = intent.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, DEFAULT_COMPRESS_QUALITY);

        // Gestures options
        int[] allowedGestures = intent.getIntArrayExtra(UCrop.Options.EXTRA_ALLOWED_GESTURES);
        // An array of any other length is ignored, and the current gesture table stays.
        if (allowedGestures != null && allowedGestures.length == TABS_COUNT) {
            mAllowedGestures = allowedGestures;
        }

        // Crop image view options
        mGestureCropImageView.setMaxBitmapSize(intent.getIntExtra(UCrop.Options.EXTRA_MAX_BITMAP_SIZE, CropImageView.DEFAULT_MAX_BITMAP_SIZE));
        mGestureCropImageView.setMaxScaleMultiplier(intent.getFloatExtra(UCrop.Options.EXTRA_MAX_SCALE_MULTIPLIER, CropImageView.DEFAULT_MAX_SCALE_MULTIPLIER));
        mGestureCropImageView.setImageToWrapCropBoundsAnimDuration(intent.getIntExtra(UCrop.Options.EXTRA_IMAGE_TO_CROP_BOUNDS_ANIM_DURATION, CropImageView.DEFAULT_IMAGE_TO_CROP_BOUNDS_ANIM_DURATION));

        // Overlay view options

        mOverlayView.setFreestyleCropEnabled(intent.getBooleanExtra(UCrop.Options.EXTRA_FREE_STYLE_CROP, OverlayView.DEFAULT_FREESTYLE_CROP_ENABLED));
        mOverlayView.setDimmedColor(intent.getIntExtra(UCrop.Options.EXTRA_DIMMED_LAYER_COLOR, getResources().getColor(R.color.ucrop_color_default_dimmed)));
        mOverlayView.setCircleDimmedLayer(intent.getBooleanExtra(UCrop.Options.EXTRA_CIRCLE_DIMMED_LAYER, OverlayView.DEFAULT_CIRCLE_DIMMED_LAYER));
        mOverlayView.setShowCropFrame(intent.getBooleanExtra(UCrop.Options.EXTRA_SHOW_CROP_FRAME, OverlayView.DEFAULT_SHOW_CROP_FRAME));
        mOverlayView.setCropFrameColor(intent.getIntExtra(UCrop.Options.EXTRA_CROP_FRAME_COLOR, getResources().getColor(R.color.ucrop_color_default_crop_frame)));
        mOverlayView.setCropFrameStrokeWidth(intent.getIntExtra(UCrop.Options.EXTRA_CROP_FRAME_STROKE_WIDTH, getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_frame_stoke_width)));
        mOverlayView.setShowCropGrid(intent.getBooleanExtra(UCrop.Options.EXTRA_SHOW_CROP_GRID, OverlayView.DEFAULT_SHOW_CROP_GRID));
        mOverlayView.setCropGridRowCount(intent.getIntExtra(UCrop.Options.EXTRA_CROP_GRID_ROW_COUNT, OverlayView.DEFAULT_CROP_GRID_ROW_COUNT));
        mOverlayView.setCropGridColumnCount(intent.getIntExtra(UCrop.Options.EXTRA_CROP_GRID_COLUMN_COUNT, OverlayView.DEFAULT_CROP_GRID_COLUMN_COUNT));
        mOverlayView.setCropGridColor(intent.getIntExtra(UCrop.Options.EXTRA_CROP_GRID_COLOR, getResources().getColor(R.color.ucrop_color_default_crop_grid)));
        mOverlayView.setCropGridStrokeWidth(intent.getIntExtra(UCrop.Options.EXTRA_CROP_GRID_STROKE_WIDTH, getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_grid_stoke_width)));

        // Aspect ratio options
        float aspectRatioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0);
        float aspectRatioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);

        int aspectRationSelectedByDefault = intent.getIntExtra(UCrop.Options.EXTRA_ASPECT_RATIO_SELECTED_BY_DEFAULT, 0);
        ArrayList<AspectRatio> aspectRatioList = intent.getParcelableArrayListExtra(UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS);

        // A fixed ratio in the extras wins, e.g. 16 and 9 give about 1.78, and hides the ratio
        // tabs when their wrapper exists. Otherwise the preset at the default index is used if it
        // lies inside the list, else the source image's own ratio.
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            if (mWrapperStateAspectRatio != null) {
                mWrapperStateAspectRatio.setVisibility(View.GONE);
            }
            mGestureCropImageView.setTargetAspectRatio(aspectRatioX / aspectRatioY);
        } else if (aspectRatioList != null && aspectRationSelectedByDefault < aspectRatioList.size()) {
            mGestureCropImageView.setTargetAspectRatio(aspectRatioList.get(aspectRationSelectedByDefault).getAspectRatioX() / aspectRatioList.get(aspectRationSelectedByDefault).getAspectRatioY());
        } else {
            mGestureCropImageView.setTargetAspectRatio(CropImageView.SOURCE_IMAGE_ASPECT_RATIO);
        }

        // Result bitmap max size options
        int maxSizeX = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        int maxSizeY = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);

        // The maximum result size is applied only when both sides are positive; a zero in either
        // leaves the view unchanged.
        if (maxSizeX > 0 && maxSizeY > 0) {
            mGestureCropImageView.setMaxResultImageSizeX(maxSizeX);
            mGestureCropImageView.setMaxResultImageSizeY(maxSizeY);
        }
    }

    private void setupViews(@NonNull Intent intent) {
        // Colors and title come from the intent with resource defaults; an empty title falls back
        // to the edit photo label.
        mStatusBarColor = intent.getIntExtra(UCrop.Options.EXTRA_STATUS_BAR_COLOR, ContextCompat.getColor(this, R.color.ucrop_color_statusbar));
        mToolbarColor = intent.getIntExtra(UCrop.Options.EXTRA_TOOL_BAR_COLOR, ContextCompat.getColor(this, R.color.ucrop_color_toolbar));
        mActiveWidgetColor = intent.getIntExtra(UCrop.Options.EXTRA_UCROP_COLOR_WIDGET_ACTIVE, ContextCompat.getColor(this, R.color.ucrop_color_widget_active));
        mToolbarWidgetColor = intent.getIntExtra(UCrop.Options.EXTRA_UCROP_WIDGET_COLOR_TOOLBAR, ContextCompat.getColor(this, R.color.ucrop_color_toolbar_widget));
        mToolbarTitle = intent.getStringExtra(UCrop.Options.EXTRA_UCROP_TITLE_TEXT_TOOLBAR);
        mToolbarTitle = !TextUtils.isEmpty(mToolbarTitle) ? mToolbarTitle : getResources().getString(R.string.ucrop_label_edit_photo);
        mLogoColor = intent.getIntExtra(UCrop.Options.EXTRA_UCROP_LOGO_COLOR, ContextCompat.getColor(this, R.color.ucrop_color_default_logo));
        // The extra hides the controls, so the flag is true when the extra is false or absent.
        mShowBottomControls = !intent.getBooleanExtra(UCrop.Options.EXTRA_HIDE_BOTTOM_CONTROLS, false);


        if (mShowBottomControls) {
        }

    }

    /**
     * Tints the three tab icons for their selected state by wrapping each icon's existing drawable
     * in a SelectedStateListDrawable with the active widget color.
     */
    private void setupStatesWrapper() {
        ImageView stateScaleImageView = (ImageView) findViewById(R.id.image_view_state_scale);
        ImageView stateRotateImageView = (ImageView) findViewById(R.id.image_view_state_rotate);
        ImageView stateAspectRatioImageView = (ImageView) findViewById(R.id.image_view_state_aspect_ratio);

        stateScaleImageView.setImageDrawable(new SelectedStateListDrawable(stateScaleImageView.getDrawable(), mActiveWidgetColor));
        stateRotateImageView.setImageDrawable(new SelectedStateListDrawable(stateRotateImageView.getDrawable(), mActiveWidgetColor));
        stateAspectRatioImageView.setImageDrawable(new SelectedStateListDrawable(stateAspectRatioImageView.getDrawable(), mActiveWidgetColor));
    }

    /**
     * Fills the container with the default aspect ratio views; the first one (free crop) is selected.
     */
    private void fillRatioLayout(LinearLayout ratioTextContainer) {
        // The list is built here each time, so the six presets below are used: free, original,
        // 1:1, 3:4, 4:3 and 16:9, tagged 0 to 5 in that order.
        int defaultPosition=0;
        ArrayList<AspectRatio> aspectRatioList = null;
        if (aspectRatioList == null || aspectRatioList.isEmpty()) {
            aspectRatioList = new ArrayList<>();

            aspectRatioList.add(new AspectRatio(getString(R.string.crop_type_free), 0, 0));
            aspectRatioList.add(new AspectRatio(getString(R.string.crop_type_original).toUpperCase(), CropImageView.SOURCE_IMAGE_ASPECT_RATIO, CropImageView.SOURCE_IMAGE_ASPECT_RATIO));
            aspectRatioList.add(new AspectRatio(null, 1, 1));
            aspectRatioList.add(new AspectRatio(null, 3, 4));
            aspectRatioList.add(new AspectRatio(null, 4, 3));
            aspectRatioList.add(new AspectRatio(null, 16, 9));
        }

        // Equal weights with zero width split the row evenly, so each of the six views takes a
        // sixth of it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        int count=0;
        for (AspectRatio aspectRatio : aspectRatioList) {
            FrameLayout wrapperAspectRatio = (FrameLayout) getLayoutInflater()
                    .inflate(R.layout.ucrop_aspect_ratio, null);
            wrapperAspectRatio.setLayoutParams(lp);

            AspectRatioTextView aspectRatioTextView = ((AspectRatioTextView) wrapperAspectRatio.getChildAt(0));
            aspectRatioTextView.setActiveColor(mActiveWidgetColor);
            aspectRatioTextView.setAspectRatio(aspectRatio);
            // The tag holds the position as a string; the click handler compares it with "0" to
            // tell the free entry apart.
            wrapperAspectRatio.setTag(String.valueOf(count));
            count++;
            ratioTextContainer.addView(wrapperAspectRatio);
            mCropAspectRatioViews.add(wrapperAspectRatio);
        }

        // The free entry, position 0, starts selected.
        mCropAspectRatioViews.get(defaultPosition).setSelected(true);

        for (ViewGroup cropAspectRatioView : mCropAspectRatioViews) {
            cropAspectRatioView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the free entry, tagged "0", lets the user drag the frame freely; every
                    // other entry locks the frame to its ratio.
                    if(!"0".equals(v.getTag())){
                        mOverlayView.setFreestyleCropEnabled(false);
                    }else{
                        mOverlayView.setFreestyleCropEnabled(true);
                    }
                    // The ratio comes from the tapped view's AspectRatioTextView, given whether
                    // that view is already selected, and the image is then refit to the new frame.
                    mGestureCropImageView.setTargetAspectRatio(((AspectRatioTextView) ((ViewGroup) v)
                            .getChildAt(0)).getAspectRatio(v.isSelected()));
                    mGestureCropImageView.setImageToWrapCropBounds();
                    // The selection moves only when a different entry is tapped: each view is set
                    // selected exactly when it is the tapped one.
                    if (!v.isSelected()) {
                        for (ViewGroup cropAspectRatioView : mCropAspectRatioViews) {
                            cropAspectRatioView.setSelected(cropAspectRatioView == v);
                        }
                    }
                }
            });
        }
    }

    /**
     * Connects the rotate wheel: scrolling rotates by delta / 42 degrees, so a delta of 84 turns 2
     * degrees. Scroll start cancels running animations before the drag, and scroll end refits the
     * image into the crop frame.
     */
    private void setupRotateWidget() {
        mTextViewRotateAngle = (TextView) findViewById(R.id.text_view_rotate);

        ((HorizontalProgressWheelView) findViewById(R.id.rotate_scroll_wheel))
                .setScrollingListener(new HorizontalProgressWheelView.ScrollingListener() {
                    @Override
                    public void onScroll(float delta, float totalDistance) {
                        mGestureCropImageView.postRotate(delta / ROTATE_WIDGET_SENSITIVITY_COEFFICIENT);
                    }

                    @Override
                    public void onScrollEnd() {
                        mGestureCropImageView.setImageToWrapCropBounds();
                    }

                    @Override
                    public void onScrollStart() {
                        mGestureCropImageView.cancelAllAnimations();
                    }
                });

        ((HorizontalProgressWheelView) findViewById(R.id.rotate_scroll_wheel))
                .setMiddleLineColor(mActiveWidgetColor);

        findViewById(R.id.wrapper_reset_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetRotation();
            }
        });

        findViewById(R.id.wrapper_rotate_by_angle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateByAngle(90);
            }
        });
    }

    /**
     * Connects the scale wheel. Each scroll step moves the scale by delta times (max - min) /
     * 15000 from the current scale: with min 1, max 10 and delta 150 the target rises by 0.09.
     * Positive deltas zoom in, zero or negative ones zoom out.
     */
    private void setupScaleWidget() {
        mTextViewScalePercent = (TextView) findViewById(R.id.text_view_scale);

        ((HorizontalProgressWheelView) findViewById(R.id.scale_scroll_wheel))
                .setScrollingListener(new HorizontalProgressWheelView.ScrollingListener() {
                    @Override
                    public void onScroll(float delta, float totalDistance) {
                        if (delta > 0) {
                            mGestureCropImageView.zoomInImage(mGestureCropImageView.getCurrentScale() + delta * ((mGestureCropImageView.getMaxScale() - mGestureCropImageView.getMinScale()) / SCALE_WIDGET_SENSITIVITY_COEFFICIENT));
                        } else {
                            mGestureCropImageView.zoomOutImage(mGestureCropImageView.getCurrentScale() + delta * ((mGestureCropImageView.getMaxScale() - mGestureCropImageView.getMinScale()) / SCALE_WIDGET_SENSITIVITY_COEFFICIENT));
                        }
                    }

                    @Override
                    public void onScrollEnd() {
                        mGestureCropImageView.setImageToWrapCropBounds();
                    }

                    @Override
                    public void onScrollStart() {
                        mGestureCropImageView.cancelAllAnimations();
                    }
                });

        ((HorizontalProgressWheelView) findViewById(R.id.scale_scroll_wheel))
                .setMiddleLineColor(mActiveWidgetColor);
    }

    private void setAngleText(float angle) {
        if (mTextViewRotateAngle != null) {
            // Shows one decimal in the default locale, e.g. 12.34 becomes "12.3°"; nothing happens
            // before the text view is found.
            mTextViewRotateAngle.setText(String.format(Locale.getDefault(), "%.1f°", angle));
        }
    }

    private void setScaleText(float scale) {
        if (mTextViewScalePercent != null) {
            // Cuts to a whole percent, e.g. 1.257 shows as "125%".
            mTextViewScalePercent.setText(String.format(Locale.getDefault(), "%d%%", (int) (scale * 100)));
        }
    }

    private void resetRotation() {

        // Rotating by the negative current angle brings it back to zero, e.g. 30 degrees turns by
        // -30; the image is then refit into the crop bounds.
        mGestureCropImageView.postRotate(-mGestureCropImageView.getCurrentAngle());
        mGestureCropImageView.setImageToWrapCropBounds();
    }

    /**
     * Rotates by a fixed number of degrees and refits; the quarter-turn controls and the rotate
     * bar use it.
     */
    private void rotateByAngle(int angle) {
        mGestureCropImageView.postRotate(angle);
        mGestureCropImageView.setImageToWrapCropBounds();
    }

    /**
     * Tab click handler: a tap on a tab that is already selected is ignored.
     */
    private final View.OnClickListener mStateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!v.isSelected()) {
                setWidgetState(v.getId());
            }
        }
    };

    /**
     * Starts with tab 0's gestures; with the default table that is SCALE, so scaling is on and
     * rotation off.
     */
    private void setInitialState() {

            setAllowedGestures(0);

    }

    /**
     * Selects the tab wrapper with the given id, shows only its panel and applies that tab's
     * gestures: scale uses entry 0, rotate entry 1 and any other id entry 2. Nothing changes when
     * the bottom controls are hidden.
     */
    private void setWidgetState(@IdRes int stateViewId) {
        if (mShowBottomControls) {
            mWrapperStateAspectRatio.setSelected(stateViewId == R.id.state_aspect_ratio);
            mWrapperStateRotate.setSelected(stateViewId == R.id.state_rotate);
            mWrapperStateScale.setSelected(stateViewId == R.id.state_scale);

            mLayoutAspectRatio.setVisibility(stateViewId == R.id.state_aspect_ratio ? View.VISIBLE : View.GONE);
            mLayoutRotate.setVisibility(stateViewId == R.id.state_rotate ? View.VISIBLE : View.GONE);
            mLayoutScale.setVisibility(stateViewId == R.id.state_scale ? View.VISIBLE : View.GONE);

            if (stateViewId == R.id.state_scale) {
                setAllowedGestures(0);
            } else if (stateViewId == R.id.state_rotate) {
                setAllowedGestures(1);
            } else {
                setAllowedGestures(2);
            }
        }
    }

    /**
     * Each flag is derived from the tab's code: ALL enables both, SCALE or ROTATE enables one, and
     * any other code enables neither. tab must be 0, 1 or 2.
     */
    private void setAllowedGestures(int tab) {
        mGestureCropImageView.setScaleEnabled(mAllowedGestures[tab] == ALL || mAllowedGestures[tab] == SCALE);
        mGestureCropImageView.setRotateEnabled(mAllowedGestures[tab] == ALL || mAllowedGestures[tab] == ROTATE);
    }



    @Override
    public void initArgs() {
    }




    /**
     * Click target from the layout that starts the same crop and save as the confirm icon.
     */
    public void cropImageDone(View view) {
        cropAndSaveImage();
    }

/**
 * Reloads the screen around the cropped file. The crop view is cleared, the cropped uri becomes
 * the input and a fresh file the output, and the same setup as onCreate runs again with
 * currentIntent, which also fetches the templates again.
 */
public void afterCrop(Uri inputUri,Uri outputUri,int imageWidth,int imageHeight){

    LogUtil.d("--execute ucrop aftercrop");
    mGestureCropImageView.clear();
    currentIntent.putExtra(UCrop.EXTRA_INPUT_URI,inputUri);
    currentIntent.putExtra(UCrop.EXTRA_OUTPUT_URI,outputUri);
    // The cropped picture is new, so the next template tap uploads it again.
    isUpload=false;
    initView(true);
    setupViews(currentIntent);
    setImageData(currentIntent);
    setInitialState();

    float scale;
    float paddingX=0;
    float paddingY=0;
    // Fits the new picture: landscape images scale to the screen width, others to the view's
    // measured height. E.g. a 2160 by 1080 image on a 1080 px screen gives scale 0.5 and paddingX
    // = |1080 - 2160| / 2 = 540, computed in ints before widening.
    if(imageWidth>imageHeight){
        scale=(float) BaseApplication.mScreenWidth/imageWidth;
        paddingX=Math.abs(BaseApplication.mScreenWidth-imageWidth)/2;
    }else{
        scale=(float) mGestureCropImageView.getMeasuredHeight()/imageHeight;
        paddingY=Math.abs(mGestureCropImageView.getMeasuredHeight()-imageHeight)/2;
    }
    // The scale is applied around the image center in image pixels, also halved in ints, and the
    // padding is then added as a translation.
    float centerX=imageWidth/2;
    float centerY=imageHeight/2;
    mGestureCropImageView.postScale(scale,centerX,centerY);
    mGestureCropImageView.postTranslate(paddingX,paddingY);


}
    Uri  resultUri;

    /**
     * Removes the ratio row's children and drops the view references, so setCropView must have
     * built mRatioLayout before this is called.
     */
    public void clearView(){
        mRatioLayout.removeAllViews();

        this.mUCropView=null;
        this.mGestureCropImageView=null;
        this.mOverlayView=null;
        this.mRatioLayout=null;


    }

    Intent  currentIntent;

    /**
     * Crops the current view with the compression settings from the intent. On success a new
     * timestamped output file is chosen and afterCrop loads the cropped picture as the next input;
     * on failure the screen ends with an error result.
     */
    public void cropAndSaveImage() {
        supportInvalidateOptionsMenu();
        mGestureCropImageView.cropAndSaveImage(mCompressFormat, mCompressQuality, new BitmapCropCallback() {

            @Override
            public void onBitmapCropped(@NonNull Uri resultUri, int imageWidth, int imageHeight) {
                LogUtil.d("--execute ucrop: onBitmapCropped");
                Uri destinationUri = Uri.fromFile(new File(CommonUtil.getTakePhotoSavePath(),System.currentTimeMillis()+".jpeg"));

                afterCrop(resultUri,destinationUri,imageWidth,imageHeight);
            }

            @Override
            public void onCropFailure(@NonNull Throwable t) {
                setResultError(t);
                finish();
            }
        });
    }

    public void cropImageCancel(View view) {
        finish();
    }

    /**
     * Packs the output uri, crop aspect ratio and pixel size into an OK result for the calling
     * activity.
     */
    protected void setResultUri(Uri uri, float resultAspectRatio, int imageWidth, int imageHeight) {
        setResult(Activity.RESULT_OK, new Intent()
                .putExtra(UCrop.EXTRA_OUTPUT_URI, uri)
                .putExtra(UCrop.EXTRA_OUTPUT_CROP_ASPECT_RATIO, resultAspectRatio)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, imageWidth)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, imageHeight));
    }

    protected void setResultError(Throwable throwable) {
        // The error result carries the throwable under UCrop.EXTRA_ERROR.
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, throwable));
    }

    /**
     * Receives transform events from the crop view: angle and scale changes refresh the labels, a
     * finished load fades the view to full opacity over 300 ms and refreshes the menu, and a
     * failed load ends the screen with an error result.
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
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onLoadFailure(@NonNull Exception e) {
            setResultError(e);
            finish();
        }

    };



    @Override
    public void clear() {
        // Called from onDestroy: a poll still waiting is dropped with the screen.
        mHandler.removeCallbacks(taskRunnable);
    }

    /**
     * Fetches the template row in two requests chained through this method. "recommend" replaces
     * recommendList and then asks for "popular", whose items are appended before the scroller is
     * built. While one request is open, further calls are dropped; afterLoading runs before the
     * chained call, so the second request gets through.
     */
    public void getTemplateList(final int position, final String type){

        if(!mIsLoading){
            mIsLoading=true;

            ResponseHandlerInterface response = new BaseJsonHandler<List<Template>>() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, List<Template> response) {
                    super.onSuccess(statusCode, headers, rawJsonResponse, response);
                    afterLoading();

                    // A null parsed list leaves the row untouched and stops the chain.
                    if(response!=null){
                        if(type.equals("recommend")){
                            recommendList.clear();
                            recommendList.addAll(response);
                            getTemplateList(position, "popular");

                        }else  if(type.equals("popular")){
                            recommendList.addAll(response);
                            setHorizontalScrollView(mScrollView,recommendList);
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
                    // Parses the body as a JSON array of Template objects.
                    return mGson.fromJson(rawJsonData, new TypeToken<List<Template>>(){}.getType());

                }
            };



            // Signed-in users are identified by their user id, others by the device IMEI.
            String id="";
            if(BaseApplication.checkLogin()){
                id=BaseApplication.mUserId;
            }else{
                id=CommonUtil.getIMEI();
            }
            HttpManager.getInstance().templateQuery(id,  type,null, offset, (offset+pageSize), response);
        }




    }

    public String cropPath;
    /**
     * Rebuilds the scroller with one thumbnail per template. Thumbnails are square with side
     * tempHeight - 1, where tempHeight is the bottom height minus 80 dp, e.g. 480 px minus 240 px
     * gives 239 px. Each item has a 15 dp left and top margin, and the row a 15 dp right padding.
     */
    public void setHorizontalScrollView(HorizontalScrollView scrollView, final List<Template> resultList){
        scrollView.removeAllViews();
        LinearLayout layout=new LinearLayout(BaseApplication.mContext);
        layout.setPadding(0, 0, mMarginLeft, 0);
        LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.WRAP_CONTENT,   LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(mMarginLeft, mMarginLeft, 0, 0);
        final int  tempHeight=mBottomHeight-CommonUtil.dip2px(80);
        int size=resultList.size();
        for(int i=0;i<size;i++){
            final Template each=resultList.get(i);
            final RelativeLayout itemLayout = (RelativeLayout) mInflater.inflate(R.layout.select_template_item,null);
            final ImageView img = (ImageView) itemLayout.findViewById(R.id.select_template_item_img);
            img.setBackgroundResource(R.drawable.image_corner);
            RelativeLayout.LayoutParams imgLp = (RelativeLayout.LayoutParams)  img.getLayoutParams();
            imgLp.height=tempHeight-1;
            imgLp.width=tempHeight-1;
            final TextView titleTxt=(TextView) itemLayout.findViewById(R.id.select_template_item_title);
            RelativeLayout.LayoutParams titleLp = (RelativeLayout.LayoutParams)  titleTxt.getLayoutParams();
            titleLp.width=tempHeight-CommonUtil.dip2px(2);
            titleTxt.setText(each.template_name);
            HttpManager.getInstance().loadCornerImage(img,tempHeight,each.thumbnail_url,CommonUtil.dip2px(4));

            // Template tap: records the crop path, moves the highlight from the previous item to
            // this one and remembers the template. It then reuses a cached result, starts a new
            // preview task for the stored picture, or uploads the picture first.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onSaveClicked();
                    v.setBackgroundResource(R.drawable.image_corner_select);
                    titleTxt.setBackgroundResource(R.drawable.bottom_corner_select);
                    if(selectLayout!=null){
                        // Restores the plain backgrounds on the previously selected item's first
                        // two children.
                        selectLayout.getChildAt(0).setBackgroundResource(R.drawable.image_corner);
                        selectLayout.getChildAt(1).setBackgroundResource(R.drawable.bottom_corner);
                    }

                    selectLayout=itemLayout;
                    mTempId=each.template_id;
                    mSelectTemplate=each;
                    // Once the picture is stored, a template already rendered for it shows from
                    // templateMap with no request; otherwise only a preview task is needed, with
                    // no second upload.
                    if(isUpload){
                        String url= templateMap.get(mTempId);
                        if(TextUtils.isEmpty(url)){
                            showProgressDialog("",  createStr, 0);
                            previewTask(mTempId, objectKey, BaseApplication.mUserId);
                        }else{
                          afterFinish(url,null);
                        }
                    }else{
                        // Not yet stored: upload runs, and its success starts the preview task for
                        // mTempId.
                        upload(cropPath);
                    }
                }
            });
            layout.addView(itemLayout, lp);

        }
        scrollView.addView(layout);
    }

    /**
     * Takes the path of resultUri, the current input file set by setImageData, as the file to
     * upload.
     */
    private void onSaveClicked() {
        cropPath=resultUri.getPath();
        LogUtil.d("onSaveClicked","cropPath:"+ cropPath);

    }
    String downloadStr = BaseApplication.getResString(R.string.template_download_ing);
    String createStr = BaseApplication.getResString(R.string.template_create_ing);
    String uploadStr = BaseApplication.getResString(R.string.picture_upload_ing);
    String waitStr = BaseApplication.getResString(R.string.picture_upload_ing);
    /**
     * Uploads the picture at cropPath under a new key built from the user id, using the temporary
     * credentials held in BaseApplication.mSTSToken. Without a network it shows a toast and
     * returns early; otherwise the progress dialog is shown before the mIsLoading check.
     */
    public void upload(String cropPath){
        if (!CommonUtil.isNetWorkEnable(BaseApplication.mContext)) {
            BaseApplication.showToast(R.string.network_not_connection);
            afterLoading();
            return;
        } else {

            showProgressDialog("",  uploadStr, 0);

        }

      if(!mIsLoading){
          mIsLoading=true;
          objectKey=HttpManager.getInstance().buildImageName(BaseApplication.mUserId);
          // Results made from the earlier picture no longer apply.
          templateMap.clear();
          String accessKeyId= BaseApplication.mSTSToken.accessKeyId;
          String accessKeySecret=BaseApplication.mSTSToken.accessKeySecret;
          String securityToken=BaseApplication.mSTSToken.securityToken;
          OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
          OSS ossClient = new OSSClient(BaseApplication.mContext, HttpManager.ossEndpoint(), credentialProvider);
          PutObjectRequest put = new PutObjectRequest("magicshot-test", objectKey, cropPath);

          // Upload progress is only logged.
          put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
              @Override
              public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                  LogUtil.d("PutObject currentSize: " + currentSize + " totalSize: " + totalSize);
              }
          });
          // On success the preview task is started on the UI thread and isUpload is set. On
          // failure the loading flag is released, the dialog hidden, a toast shown, and local and
          // service errors logged.
          ossClient.asyncPutObject(put,
                  new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                      @Override
                      public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                          LogUtil.d("PutObject UploadSuccess");

                          runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  previewTask(mTempId,objectKey,BaseApplication.mUserId);
                              }
                          });
                          isUpload=true;
                      }

                      @Override
                      public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                          afterLoading();
                          runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  hideLoadingProgressDialog();
                                  BaseApplication.showToast(R.string.upload_failed);
                              }
                          });
                          // 请求异常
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
    @SuppressLint("InflateParams")
    public void share(){

        // The dialog is built once, at full screen width and anchored at the bottom, then reused;
        // it is filled and shown only when not already visible, sharing mFinishUrl as the image
        // with an empty title and text.
        if (mShareDialog==null){
            mDialogView = (LinearLayout) mInflater.inflate(R.layout.share_pop,null);
            mShareDialog = buildAlertDialog(mDialogView,BaseApplication.mScreenWidth,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        }

        if (!mShareDialog.isShowing()){
            String title="";
            String content = "";
            String mShareImg = mFinishUrl;
            CommonUtil.showShareDialog(mDialogView,mShareDialog,mInflater,mShareImg,title,content,null);
        }


    }


    /**
     * Polls mTaskId once, and content_type picks the branch. Succeeded shows the rendered image;
     * working or waiting updates the dialog text and schedules the next poll with repeat raised by
     * one; failed reports the server's description. Other types, error responses and network
     * failures schedule no further poll.
     */
    public void taskStatus(){

        ResponseHandlerInterface response = new BaseJsonHandler<TaskStatus>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, TaskStatus response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                afterLoading();
                if(!CommonUtil.hasError(response)){
                    if("process_pic_task_succeed".equals(response.content_type)){
                        afterFinish(response.extras.image_url, response.extras.task_id);
                    }else  if("process_pic_task_working".equals(response.content_type)){
                        showProgressDialog("", createStr, 0);
                        repeat++;
                        postTask(repeat);
                    }else  if("process_pic_task_waiting".equals(response.content_type)){
                        showProgressDialog("",  waitStr, 0);
                        repeat++;
                        postTask(repeat);
                    }else  if("process_pic_failed".equals(response.content_type)){
                        afterFinish(null, response.extras.description);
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
                // An empty body becomes an empty TaskStatus instead of a parse attempt.
                return TextUtils.isEmpty(rawJsonData)?new TaskStatus(): mGson.fromJson(rawJsonData, TaskStatus.class);

            }
        };

        HttpManager.getInstance().taskStatus(mTaskId, response);

    }

    /**
     * Asks the server to render the stored picture objectKey with the template on behalf of
     * creater. The task id comes back in the location response header, not in the body.
     */
    public void previewTask( String templateId, String objectKey, String creater) {
        ResponseHandlerInterface response = new BaseJsonHandler<BaseResponse>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseResponse response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                afterLoading();
                if (!CommonUtil.hasError(response)) {

                    String key="location";
                    // Header names are compared in any case, and the first match wins.
                    int length=headers.length;
                    for(int i=0;i<length;i++){

                        Header each=headers[i];
                        if(key.equalsIgnoreCase(each.getName())){
                            mTaskId=each.getValue();
                            LogUtil.d("--success taskId::" + mTaskId);
                            // Polling starts only once a location header is found, and the chosen
                            // template is then recorded through TemplateManager.
                            afterTask();
                            TemplateManager.getInstance().insertOrUpdate(mSelectTemplate);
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
                return TextUtils.isEmpty(rawJsonData)?new BaseResponse(): mGson.fromJson(rawJsonData, BaseResponse.class);

            }
        };

        HttpManager.getInstance().picTasks(templateId, objectKey, creater, response);

    }

    /**
     * Starts polling from attempt 1. maxCount allows the four fixed intervals plus
     * other_retry_count more, e.g. a count of 2 gives 6 polls; without task parameters nothing is
     * scheduled.
     */
    public void afterTask(){
        repeat = 1;
        if(BaseApplication.mTaskParam!=null){
         maxCount=BaseApplication.mTaskParam.other_retry_count+4;
            postTask(repeat);
        }

    }

    /**
     * Schedules the next poll: attempts 1 to 4 wait the first to fourth intervals, later ones the
     * retry interval. Past maxCount it reports a failure with an empty suffix instead, e.g. with
     * maxCount 6 the call with repeat 7 ends the loop.
     */
    public void postTask(int repeat){
        if(repeat>maxCount){
            afterFinish(null,"");
        }else {
            if(BaseApplication.mTaskParam!=null){
                switch (repeat){
                    case 1:
                        mHandler.postDelayed(taskRunnable, BaseApplication.mTaskParam.first_interval); break;
                    case 2:
                        mHandler.postDelayed(taskRunnable, BaseApplication.mTaskParam.second_interval); break;
                    case 3:
                        mHandler.postDelayed(taskRunnable, BaseApplication.mTaskParam.third_interval); break;
                    case 4:
                        mHandler.postDelayed(taskRunnable, BaseApplication.mTaskParam.forth_interval); break;
                    default:
                        mHandler.postDelayed(taskRunnable, BaseApplication.mTaskParam.other_retry_interval); break;
                }
            }

        }
    }

    /**
     * An empty url reports failure, with taskId appended to the message; that is the server's
     * description or an empty string. Otherwise the url is cached for this template, kept for
     * sharing, and the image is downloaded and shown.
     */
    public void afterFinish(String url,String taskId){

        // On failure the toast shows the template-failed text followed by taskId.
        if(TextUtils.isEmpty(url)){
            String failedStr=    BaseApplication.getResString(R.string.template_failed);
            BaseApplication.showToast(failedStr + taskId);
            hideLoadingProgressDialog();

        }else{

            templateMap.put(mTempId,url);
            mFinishUrl=url;
            // begin is taken only to log how long the download took.
            long begin=System.currentTimeMillis();
            showProgressDialog("",  downloadStr, 0);
            HttpManager.getInstance().downLoadImage(url, new HttpManager.LoadImageViewResponse() {
                @Override
                public void loadFinish(Bitmap bitmap) {
                    // The downloaded bitmap goes into the finish view, which is made visible.
                    ImageView finishView = (ImageView) findViewById(R.id.ucrop_finish_view);
                    finishView.setImageBitmap(bitmap);
                    finishView.setVisibility(View.VISIBLE);
                    hideLoadingProgressDialog();
                    long downloadTime=System.currentTimeMillis()-begin;
                    LogUtil.d("--downloadTime::"+downloadTime);
                }

                @Override
                public void loadError(String msg) {
                    hideLoadingProgressDialog();
                    BaseApplication.showToast(R.string.network_exception);
                }
            });

        }

    }

    /**
     * Current poll attempt, reset to 1 by afterTask and raised by taskStatus before each
     * reschedule.
     */
    int  repeat = 1;
    /**
     * Runs the delayed template load and the poll posts on the thread that created the activity.
     */
    public Handler mHandler = new Handler();

    /**
     * Posted by postTask; each run performs one status poll.
     */
    Runnable taskRunnable = new Runnable() {
        @Override
        public void run() {
            taskStatus();
        }
    };


    /**
     * Releases the mIsLoading guard; the response paths call it so the next template load or
     * upload can start.
     */
    public void afterLoading(){
        mIsLoading = false;
    }


    /**
     * One dialog is created lazily and reused, so later calls only replace the message, set a
     * non-empty title and show it again. A positive theme takes effect only on the call that
     * creates the dialog.
     */
    public ProgressDialog showProgressDialog(String title, String message,
                                             int theme) {
        if (mProgressDialog == null) {
            if (this == null)
                return null;
            if (theme > 0)
                mProgressDialog = new ProgressDialog(this, theme);
            else
                mProgressDialog = new ProgressDialog(this);
            mProgressDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setIndeterminate(true);
        }
        if (mProgressDialog != null) {

            if (!TextUtils.isEmpty(title)) {
                mProgressDialog.setTitle(title);
            }
            mProgressDialog.setMessage(message);
            mProgressDialog.show();

        }
        return mProgressDialog;
    }

    /**
     * Dismisses only when the dialog is showing, so any path can call it without checking first.
     */
    public void hideLoadingProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }



}
