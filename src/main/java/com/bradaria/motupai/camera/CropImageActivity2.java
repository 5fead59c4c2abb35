/*
 * Shows a picked image in a touch-movable view and lets the user apply a server-side template from
 * one of three pages of template thumbnails. On the first thumbnail tap the image (a rendered crop
 * or the original file) is uploaded to object storage with STS credentials. Then a processing task
 * is created, its id is read from the "location" response header, and its status is polled on a
 * Handler with staged delays until a result URL arrives, which is downloaded, shown, and can be
 * saved or shared. The single mIsLoading flag guards the template fetch and the upload, and
 * templateMap caches one result URL per template id, so a later tap on the same template skips the
 * server. onCreate must set filePath and CACHEPATH before initView decodes the image.
 */
package com.bradaria.motupai.camera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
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

@EActivity(R.layout.crop_image2)
public class CropImageActivity2 extends BaseActivity {

    /**
     * Path of the source image taken from the "url" extra; getBitmapSize and getBitmap open it
     * through CommonUtil.getInputStream, and onSaveClicked hands it to upload unchanged in the
     * square and 3:4/4:3 cases.
     */
    String filePath;

    @ViewById(R.id.crop_image_root)
    RelativeLayout mRootLayout;

    @ViewById(R.id.ucrop_bottom_layout)
    LinearLayout mBottomLaout;

    @ViewById(R.id.crop_image_bottom_title_layout)
    LinearLayout mBottomTitleLaout;

    @ViewById(R.id.crop_image_layout)
    public RelativeLayout mCrViewLayout;

    @ViewById(R.id.crop_image_scale_select)
    public ImageView mScaleSelectIcon;

    @ViewById(R.id.crop_image_action_save)
    public ImageView mSaveImg;

    @ViewById(R.id.crop_image_action_share)
    public ImageView mShareImg;

    @ViewById(R.id.crop_image_template_viewpager)
    public ViewPager mViewPager;

    /**
     * File that the next upload() sends; onSaveClicked rewrites it at the start of every thumbnail
     * tap.
     */
    public String cropPath;

    /**
     * mCurrentScale and mode are read by onSaveClicked, afterFinish, scaleBitmap and cropBitmap
     * but are not assigned anywhere in this class, so their initial values decide those branches.
     */
    public float mCurrentScale = CONSTANT.scale_1_1;

    public int mode = CONSTANT.MODE_PORTRAIT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Paired with the unregister in onDestroy; while registered, onEventMainThread receives
        // posted events.
        EventBus.getDefault().register(this);
        mInflater = LayoutInflater.from(this);
        filePath = intent.getStringExtra("url");
        LogUtil.d(",filePath::" + filePath);
        // CACHEPATH has to exist before onSaveClicked builds a crop file name inside it.
        CACHEPATH = new FileUtils(this).makeAppDir();
    }

    String CACHEPATH;

    Gson mGson = new Gson();
    public Handler mHandler = new Handler();

    ToastUtils toastUtils = ToastUtils.createToastConfig();
    /**
     * The bottom template area is 4/9 of the screen width, e.g. 1080 px wide gives 480 px;
     * initView also subtracts it when computing displayHeight.
     */
    int mBottomHeight = BaseApplication.mScreenWidth * 4 / 9;
    /**
     * Set once in initView as the screen height minus the title bar and bottom area, e.g. 1920 -
     * 144 - 480 = 1296; getBitmap fits portrait images to it and setHorizontalScrollView sizes
     * thumbnails from it.
     */
    int displayHeight;
    /**
     * The crop area that creatNewPhoto renders is a square with the side of the screen width.
     */
    int displayWidth = BaseApplication.mScreenWidth;
    // 裁剪区域的宽度
    int cropWidth = BaseApplication.mScreenWidth;
    // 裁剪区域的高度
    int cropHeight = cropWidth;

    TouchMoveImageView2 mTouchImageView;

    /**
     * Raw pixel size read by getBitmapSize; if the stream cannot be opened they stay 0, and the
     * sampling loop in getBitmap then ends at once with sampleSize 1.
     */
    private int mBitmapWidth;
    private int mBitmapHeight;

    private Bitmap mBitmap;

    /**
     * Power-of-two decode subsampling; it starts at 1, is only doubled, and is a field, so it is
     * not reset between getBitmap calls.
     */
    private int sampleSize = 1;

    @Override
    public void onStart() {
        // Page tracking starts here and ends in onStop with the same page name, so each visible
        // period is counted once.
        TCAgent.onPageStart(this, "图片制作");
        super.onStart();
    }

    @Override
    public void onStop() {
        TCAgent.onPageEnd(this, "图片制作");
        super.onStop();
    }

    // 裁剪后图像的绘图区域
    Bitmap croppedBitmap;

    int mCropType = 1;

    /**
     * Shared layout params for the touch view, centered in mCrViewLayout with its height set to
     * displayHeight in initView.
     */
    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    @AfterViews
    public void initView() {
        // The decode and touch-view creation happen only while mBitmap is null; initViewPager runs
        // either way.
        if (mBitmap == null) {
            // Must run before getBitmap, because the sampling loop there reads mBitmapWidth and
            // mBitmapHeight.
            getBitmapSize();
            int titleHeight = BaseApplication.getResDimen(R.dimen.common_action_height);
            // displayHeight must be set before getBitmap, since in the free type a portrait or
            // square image is scaled to this height.
            displayHeight = BaseApplication.mScreenHeight - titleHeight - mBottomHeight;
            getBitmap(CONSTANT.SCALE_TYPE_FREE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCrViewLayout.getLayoutParams();
            layoutParams.width = displayWidth;
            layoutParams.height = displayHeight;
            mTouchImageView = new TouchMoveImageView2(this, mBitmap);
            imageParams.height = displayHeight;
            imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Inserted at index 0 so it sits beneath the other children of mCrViewLayout.
            mCrViewLayout.addView(mTouchImageView, 0, imageParams);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBottomLaout.getLayoutParams();
            lp.height = mBottomHeight;
        }

        initViewPager();
    }

    /**
     * URL of the most recent result image; empty until afterFinish succeeds once, and saveAction
     * and share both read it.
     */
    String mFinishUrl;

    int selectColor = BaseApplication.getResColor(R.color.theme_red);

    int unSelectColor = BaseApplication.getResColor(R.color.text_color_title);

    boolean isFinish;

    /**
     * Receives either a result URL (from polling or from templateMap) or a null URL on failure.
     * With no URL it shows the failure text followed by taskId: the polling limit passes "" so
     * only the text shows, and a failed task passes its description.
     */
    public void afterFinish(String imageUrl, String taskId) {
        if (TextUtils.isEmpty(imageUrl)) {
            String failedStr = BaseApplication.getResString(R.string.template_failed);
            BaseApplication.showToast(failedStr + taskId);
            hideLoadingProgressDialog();
        } else {
            // Caching by template id lets a later tap on the same thumbnail call afterFinish
            // directly instead of creating a new task.
            templateMap.put(mTempId, imageUrl);
            mFinishUrl = imageUrl;
            // The start time only feeds the download-time log line in loadFinish.
            final long begin = System.currentTimeMillis();
            showProgressDialog("", downloadStr, 0);
            HttpManager.getInstance().downLoadImage(imageUrl, new HttpManager.LoadImageViewResponse() {
                @Override
                public void loadFinish(Bitmap bitmap) {
                    mShareImg.setVisibility(View.VISIBLE);
                    mSaveImg.setVisibility(View.VISIBLE);
                    mScaleSelectIcon.setVisibility(View.GONE);
                    isFinish = true;
                    // This is the inverse of onSaveClicked's original-file condition, so the
                    // result replaces the touch view's image only when the uploaded file was a
                    // crop rendered from that view.
                    if (mode != CONSTANT.MODE_SQUARE && mCurrentScale != CONSTANT.scale_3_4 && mCurrentScale != CONSTANT.scale_4_3) {
                        mTouchImageView.isMove = false;
                        mTouchImageView.setImageBitmap(bitmap);
                    }
                    hideLoadingProgressDialog();
                    long downloadTime = System.currentTimeMillis() - begin;
                    LogUtil.d("--downloadTime::" + downloadTime);
                }

                @Override
                public void loadError(String error) {
                    BaseApplication.showToast(R.string.template_failed, error);
                    hideLoadingProgressDialog();
                }
            });
        }
    }

    /**
     * Seven ids are bound, but the switch acts on back, save and share only; the other four ids
     * fall through to the default branch.
     */
    @Click(value = {R.id.crop_image_title_back, R.id.crop_image_action_save, R.id.crop_image_action_share, R.id.crop_image_scale_select,
            R.id.select_work_root, R.id.select_theme_root, R.id.select_favor_root})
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
            default:
                break;
        }
    }

    /**
     * The event bus delivers to methods named onEventMainThread on the main thread; with an Object
     * parameter every posted event reaches this method.
     */
    public void onEventMainThread(Object object) {
        if (object instanceof PushEvent) {
        }
    }

    /**
     * Downloads mFinishUrl again instead of keeping the bitmap from afterFinish, writes it with
     * CommonUtil.saveTakePhoto and adds that file to the gallery. If no result exists yet, only
     * the "url is null" toast appears.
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
                    toastUtils.ToastShow(CropImageActivity2.this, null, str);
                    hideLoadingProgressDialog();
                }

                @Override
                public void loadError(String error) {
                    BaseApplication.showToast(R.string.common_save_failed);
                    hideLoadingProgressDialog();
                }
            });
        }

    }

    /**
     * Each child of mBottomTitleLaout is a RelativeLayout whose child 0 is an indicator that is
     * shown or hidden and whose child 1 is the title text that is recolored. mLastPosition must be
     * a valid index here: onPageSelected sets it from mCurrentPosition, which starts at 0, before
     * calling this method.
     */
    public void changeTitleBg() {
        RelativeLayout selectView = (RelativeLayout) mBottomTitleLaout.getChildAt(mCurrentPosition);
        selectView.getChildAt(0).setVisibility(View.VISIBLE);
        ((TextView) selectView.getChildAt(1)).setTextColor(selectColor);
        RelativeLayout unSelectView = (RelativeLayout) mBottomTitleLaout.getChildAt(mLastPosition);
        unSelectView.getChildAt(0).setVisibility(View.GONE);
        ((TextView) unSelectView.getChildAt(1)).setTextColor(unSelectColor);
    }

    /**
     * Pager pages in the order recommend, favorite, popular; this order matches the indexes 0, 1
     * and 2 in selectAction and getTemplateList and the title children in changeTitleBg.
     */
    TestScrollerView recommendHs = new TestScrollerView(BaseApplication.mContext);
    TestScrollerView favortiesHs = new TestScrollerView(BaseApplication.mContext);
    TestScrollerView hotHs = new TestScrollerView(BaseApplication.mContext);

    int mLastPosition = -1;

    int mCurrentPosition;

    /**
     * The adapter is both the pager's data source and its page-change listener; selectAction(0)
     * fills the first page directly, and later pages are filled through onPageSelected.
     */
    public void initViewPager() {
        ListItemPageAdapter adapter = new ListItemPageAdapter();
        List<View> list = new ArrayList<View>();
        list.add(recommendHs);
        list.add(favortiesHs);
        list.add(hotHs);

        recommendHs.setHorizontalScrollBarEnabled(false);
        favortiesHs.setHorizontalScrollBarEnabled(false);
        hotHs.setHorizontalScrollBarEnabled(false);
        adapter.setData(list);
        mViewPager.setOnPageChangeListener(adapter);
        mViewPager.setAdapter(adapter);
        selectAction(0);
    }

    /**
     * With inJustDecodeBounds only the size is read and no pixel memory is allocated; the stream
     * is closed in finally and reopened in getBitmap.
     */
    private void getBitmapSize() {
        InputStream is = null;
        try {
            is = CommonUtil.getInputStream(filePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            mBitmapWidth = options.outWidth;
            mBitmapHeight = options.outHeight;

        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * scaleType is one of the CONSTANT.SCALE_TYPE_* values. Decodes the image
     * subsampled, then scales it by a single factor. In the free and source types, a landscape
     * image is fitted to displayWidth and any other image to displayHeight. The fixed-ratio types
     * always fit the width. Example: a decoded 2000x1500 image with displayWidth 1080 gives scale
     * 0.54, so 1080x810.
     */
    private void getBitmap(String scaleType) {
        InputStream is = null;
        try {
            // If opening fails, the exception is only printed and is stays null for the decode
            // below.
            try {
                is = CommonUtil.getInputStream(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 为防止原始图片过大导致内存溢出，这里先缩小原图
            while (mBitmapWidth / sampleSize > BaseApplication.mScreenWidth * 2 || mBitmapHeight / sampleSize > BaseApplication.mScreenHeight * 2) {
                // 若图片宽或者高大于屏幕的两倍，则缩放图片
                sampleSize = sampleSize * 2;
            }

            LogUtil.d("bw::" + mBitmapWidth + ",bh::" + mBitmapHeight + ",sample::" + sampleSize + ",filePath" + filePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            mBitmap = BitmapFactory.decodeStream(is, null, options);
            float scale=0;
            if (mBitmap != null) {
                int w = mBitmap.getWidth();
                int h = mBitmap.getHeight();
                if (scaleType.equals(CONSTANT.SCALE_TYPE_FREE)) {
                    if (w > h) {
                        scale = (float) displayWidth / w;
                    }else{
                        scale = (float) displayHeight / h;
                    }
                }else if (scaleType.equals(CONSTANT.SCALE_TYPE_SRC)) {
                    if (w > h) {
                        scale = (float) displayWidth / w;
                    }else{
                        scale = (float) displayHeight / h;
                    }
                }else if(scaleType.equals(CONSTANT.SCALE_TYPE_1_1)){
                    scale = (float) displayWidth / w;
                }else if(scaleType.equals(CONSTANT.SCALE_TYPE_4_3)){
                    scale = (float) displayWidth / w;
                }else if(scaleType.equals(CONSTANT.SCALE_TYPE_3_4)){
                    scale = (float) displayWidth / w;
                }
                // 新建立矩阵
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                LogUtil.d("scale ww:" + w + ",wh::" + h + ",scale::" + scale);
                // createBitmap with the matrix returns a scaled copy, and mBitmap now refers to
                // that copy.
                mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, w, h, matrix, false);
                LogUtil.d("scale Width:" + mBitmap.getWidth());
                LogUtil.d("scale Height:" + mBitmap.getHeight());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 最后不要忘记关闭输入流
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Produces cropPath, the file that upload() sends. In MODE_SQUARE or the 3:4 and 4:3 scales, the
     * original file is used as is. Otherwise the touch view's crop area is rendered and written to
     * the cache directory.
     */
    private void onSaveClicked() {
        if (mode == CONSTANT.MODE_SQUARE || mCurrentScale == CONSTANT.scale_3_4 || mCurrentScale == CONSTANT.scale_4_3) {
            cropPath = filePath;
        } else {
            croppedBitmap = mTouchImageView.creatNewPhoto(cropWidth, cropHeight);
            // The name has one-second resolution, so two saves within the same second write to the
            // same path.
            cropPath = CACHEPATH + "/" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".jpg";
            LogUtil.w("onSaveClicked", "cropPath:" + cropPath);
            saveDrawableToCache(croppedBitmap, cropPath); // 保存文件
            // Only the file is needed after this point, since upload reads cropPath from disk.
            croppedBitmap.recycle(); // 回收无用图片
            // cropUri is only logged.
            Uri cropUri = Uri.fromFile(new File(cropPath));
            LogUtil.d("onSaveClicked", "cropPath:" + cropPath);
            LogUtil.d("onSaveClicked", "cropUri:" + cropUri);

        }

    }

    /**
     * Returns a uniformly scaled copy. The scale is computed from the width by default and is then
     * set per mode, from the height in portrait and from the width in square and landscape.
     */
    public Bitmap scaleBitmap(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        // 缩放的比例
        float scale = (float) displayWidth / w;
        // 新建立矩阵
        Matrix matrix = new Matrix();

        if (mode == CONSTANT.MODE_PORTRAIT) {
            // MODE_PORTRAIT scales by height to displayWidth; for example, h = 1500 with displayWidth
            // 1080 gives 0.72.
            scale = (float) displayWidth / h;
        } else if (mode == CONSTANT.MODE_SQUARE) {
            scale = (float) displayWidth / w;
        } else if (mode == CONSTANT.MODE_LANDSCAPE) {
            scale = (float) displayWidth / w;
        }
        matrix.postScale(scale, scale);

        Bitmap resizeBmp = Bitmap.createBitmap(source, 0, 0, w, h, matrix, false);
        return resizeBmp;
    }

    /**
     * Trims croppedBitmap by an eighth on one axis. Example with w = h = 1080: for 4:3 the copy
     * starts at y = 135 with height 945 and full width, and for 3:4 it starts at x = 135 with
     * width 945 and full height.
     */
    public void cropBitmap(int w, int h) {
        if (mCurrentScale == CONSTANT.scale_4_3) {
            croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, h / 8, w, h * 7 / 8);
        } else if (mCurrentScale == CONSTANT.scale_3_4) {
            croppedBitmap = Bitmap.createBitmap(croppedBitmap, w / 8, 0, w * 7 / 8, h);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100; FileOutputStream creates or truncates the file
     * whatever createNewFile returns. On IOException the error is only printed, and the caller
     * goes on to use the path.
     */
    private void saveDrawableToCache(Bitmap bitmap, String url) {
        try {
            File file = new File(url);
            file.createNewFile();
            OutputStream os = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initArgs() {

    }

    @Override
    public void clear() {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recycles the decoded bitmap, ends the event bus registration made in onCreate, and removes a
     * pending taskRunnable so no status poll runs after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        EventBus.getDefault().unregister(this);
        mHandler.removeCallbacks(taskRunnable);
    }

    /**
     * 15 dp is used both as each item's left margin and as the row's right padding, giving equal
     * gaps between thumbnails and at both ends.
     */
    int mMarginLeft = CommonUtil.dip2px(15.0F);

    /**
     * Rebuilds one page from scratch: all old children are removed and a horizontal row with one
     * inflated item per template is added. Images are square with side displayHeight - 1, e.g.
     * 1295 px for a displayHeight of 1296, and titles are 2 dp narrower than displayHeight.
     */
    public void setHorizontalScrollView(TestScrollerView view, List<Template> list) {

        view.removeAllViews();
        LinearLayout rootLayout = new LinearLayout(BaseApplication.mContext);
        rootLayout.setPadding(0, 0, mMarginLeft, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(mMarginLeft, 0, 0, 0);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            final Template each = list.get(i);
            final RelativeLayout itemLayout = (RelativeLayout) mInflater.inflate(R.layout.select_template_item, null);
            ImageView img = (ImageView) itemLayout.findViewById(R.id.select_template_item_img);
            img.setBackgroundResource(R.drawable.image_corner);
            RelativeLayout.LayoutParams imgLp = (RelativeLayout.LayoutParams) img.getLayoutParams();
            imgLp.height = displayHeight - 1;
            imgLp.width = displayHeight - 1;
            final TextView titleTxt = (TextView) itemLayout.findViewById(R.id.select_template_item_title);
            RelativeLayout.LayoutParams titleLp = (RelativeLayout.LayoutParams) titleTxt.getLayoutParams();
            titleLp.width = displayHeight - CommonUtil.dip2px(2.0F);
            titleTxt.setText(each.template_name);
            HttpManager.getInstance().loadCornerImage(img, displayHeight, each.thumbnail_url, CommonUtil.dip2px(4.0F));
            // On each tap: write cropPath, move the highlight, record the template, then either
            // upload (first time) or reuse objectKey. After the first successful upload, later
            // taps reuse objectKey, so the cropPath written here is sent only on the first pass.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSaveClicked();
                    v.setBackgroundResource(R.drawable.image_corner_select);
                    titleTxt.setBackgroundResource(R.drawable.bottom_corner_select);
                    // The previous selection's children 0 and 1 get back the unselected
                    // backgrounds before this item becomes selectLayout.
                    if (selectLayout != null) {
                        selectLayout.getChildAt(0).setBackgroundResource(R.drawable.image_corner);
                        selectLayout.getChildAt(1).setBackgroundResource(R.drawable.bottom_corner);
                    }
                    selectLayout = itemLayout;
                    mTempId = each.template_id;
                    mSelectTemplate = each;
                    if (isUpload) {
                        String imageUrl = templateMap.get(mTempId);
                        if (TextUtils.isEmpty(imageUrl)) {
                            showProgressDialog("", createStr, 0);
                            previewTask(mTempId, objectKey, BaseApplication.mUserId);
                        } else {
                            // Cached result: there is no task id to report, so null is passed, and
                            // afterFinish downloads the stored URL right away.
                            afterFinish(imageUrl, null);
                        }

                    } else {
                        upload(cropPath);
                    }

                }
            });
            rootLayout.addView(itemLayout, lp);
        }
        view.addView(rootLayout);
    }

    /**
     * The lists start empty and are replaced wholesale by server results, so a non-empty list
     * means that page has already been fetched.
     */
    List<Template> recommendList = new ArrayList<Template>();
    List<Template> favortiesList = new ArrayList<Template>();
    List<Template> hotList = new ArrayList<Template>();
    RelativeLayout selectLayout;

    /**
     * One busy flag shared by the template fetch, upload, preview and status requests, and cleared
     * by afterLoading in their callbacks. While it is true, getTemplateList and upload do nothing,
     * so switching pages during an upload leaves that page unfetched until it is selected again.
     */
    boolean mIsLoading;

    String downloadStr = BaseApplication.getResString(R.string.template_download_ing);
    String createStr = BaseApplication.getResString(R.string.template_create_ing);
    String uploadStr = BaseApplication.getResString(R.string.picture_upload_ing);
    String waitStr = BaseApplication.getResString(R.string.picture_upload_ing);

    /**
     * A page with a cached list is rebuilt from it; otherwise its list is requested with the label
     * "recommend", "favorite" or "popular". Any other index does nothing.
     */
    public void selectAction(int item) {
        switch (item) {
            case 0:
                if (recommendList != null && recommendList.size() > 0) {
                    setHorizontalScrollView(recommendHs, recommendList);
                } else {
                    getTemplateList(item, "recommend");
                }
                break;
            case 1:
                if (favortiesList != null && favortiesList.size() > 0) {
                    setHorizontalScrollView(favortiesHs, favortiesList);
                } else {
                    getTemplateList(item, "favorite");
                }
                break;
            case 2:
                if (hotList != null && hotList.size() > 0) {
                    setHorizontalScrollView(hotHs, hotList);
                } else {
                    getTemplateList(item, "popular");
                }
                break;
        }

    }

    /**
     * Serves a fixed list of page views: instantiateItem adds the stored view itself and returns
     * it as the page key, which is why isViewFromObject can compare by identity.
     */
    class ListItemPageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        List<View> mViewList = new ArrayList<View>();

        public void setData(List<View> list) {
            mViewList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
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
            // The previous and current positions must be updated before changeTitleBg reads them.
            mLastPosition = mCurrentPosition;
            mCurrentPosition = position;
            selectAction(position);
            changeTitleBg();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * The returned list is stored under the given page index and rendered. A null result leaves
     * the list empty, so the next selection of that page requests it again. The TypeToken carries
     * the generic List<Template> type to Gson, which a plain class literal cannot express.
     */
    public void getTemplateList(final int position, String labels) {
        if (!mIsLoading) {
            mIsLoading = true;
            BaseJsonHandler<List<Template>> response = new BaseJsonHandler<List<Template>>() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawData, List<Template> result) {
                    super.onSuccess(statusCode, headers, rawData, result);
                    afterLoading();
                    if (result != null) {
                        switch (position) {
                            case 0:
                                recommendList = result;
                                setHorizontalScrollView(recommendHs, recommendList);
                                break;
                            case 1:
                                favortiesList = result;
                                setHorizontalScrollView(favortiesHs, favortiesList);
                                break;
                            case 2:
                                hotList = result;
                                setHorizontalScrollView(hotHs, hotList);
                                break;
                        }

                    }

                };

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawData, List<Template> errorResponse) {
                    super.onFailure(statusCode, headers, throwable, rawData, errorResponse);
                    // On failure only the busy flag is cleared; the page stays blank until it is
                    // selected again.
                    afterLoading();
                }

                @Override
                protected List<Template> parseResponse(String rawResponse, boolean isFailure) throws Throwable {
                    return mGson.fromJson(rawResponse, new TypeToken<List<Template>>() {
                    }.getType());
                };
            };
            // Logged-in users are identified by user id, others by the device IMEI; the requested
            // range runs from offset to offset + pageSize.
            String id;
            if (BaseApplication.checkLogin()) {
                id = BaseApplication.mUserId;
            } else {
                id = CommonUtil.getIMEI();
            }
            HttpManager.getInstance().templateQuery(id, labels, null, offset, offset + pageSize, response);
        }
    }

    /**
     * Name of the uploaded object, built from the user id; every later previewTask sends this same
     * key.
     */
    String objectKey;

    /**
     * Becomes true in the upload success callback, and from then on thumbnail taps skip uploading.
     */
    boolean isUpload;

    Template mSelectTemplate;

    /**
     * Id of the tapped template; it is the key for templateMap and is sent by previewTask.
     */
    String mTempId;

    /**
     * Checks the network first; with no network it clears the busy flag and returns before showing
     * any dialog. Each call builds a new storage client from BaseApplication.mSTSToken.
     */
    public void upload(String uploadFilePath) {
        if (!CommonUtil.isNetWorkEnable(BaseApplication.mContext)) {
            BaseApplication.showToast(R.string.network_not_connection);
            afterLoading();
            return;
        }
        showProgressDialog("", uploadStr, 0);
        if (!mIsLoading) {
            mIsLoading = true;
            objectKey = HttpManager.getInstance().buildImageName(BaseApplication.mUserId);
            String endpoint = HttpManager.ossEndpoint();
            String testBucket = "magicshot-test";
            String accessKeyId = BaseApplication.mSTSToken.accessKeyId;
            String accessKeySecret = BaseApplication.mSTSToken.accessKeySecret;
            String securityToken = BaseApplication.mSTSToken.securityToken;
            OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
            OSS oss = new OSSClient(BaseApplication.mContext, endpoint, credentialProvider);

            // The request names the bucket, the object key and the local file path; the SDK reads
            // the file itself.
            PutObjectRequest put = new PutObjectRequest(testBucket, objectKey, uploadFilePath);
            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    LogUtil.d("PutObject currentSize: " + currentSize + " totalSize: " + totalSize);
                }
            });
            // The completion callbacks run off the UI thread, hence runOnUiThread for previewTask
            // and for the toast. On success mIsLoading stays true until previewTask's handler
            // clears it.
            oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    LogUtil.d("PutObject UploadSuccess");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            previewTask(mTempId, objectKey, BaseApplication.mUserId);
                        }
                    });
                    isUpload = true;
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                    // 请求异常
                    afterLoading();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingProgressDialog();
                            BaseApplication.showToast(R.string.upload_failed);
                        }
                    });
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
     * The share dialog and its view are built on the first share and reused afterwards.
     */
    Dialog mShareDialog;

    LinearLayout mDialogView;

    LayoutInflater mInflater;

    @SuppressLint("InflateParams")
    public void share() {
        if (mShareDialog == null) {
            mDialogView = (LinearLayout) mInflater.inflate(R.layout.share_pop, null);
            mShareDialog = buildAlertDialog(mDialogView, BaseApplication.mScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        }
        if (!mShareDialog.isShowing()) {
            String title = "";
            String content = "";
            // This local String shadows the mShareImg ImageView field and holds the result URL
            // that is passed to the share dialog.
            String mShareImg = mFinishUrl;
            CommonUtil.showShareDialog(mDialogView, mShareDialog, mInflater, mShareImg, title, content, null);
        }
    }

    /**
     * A single dialog is reused for every step; each call to showProgressDialog only replaces its
     * message.
     */
    private ProgressDialog mProgressDialog;

    /**
     * style is used only when the dialog is first created, because later calls reuse the existing
     * instance. Calling show on a dialog that is already showing just updates the message text.
     */
    public ProgressDialog showProgressDialog(String title, String msg, int style) {
        if (mProgressDialog == null && this != null) {
            if (style > 0) {
                mProgressDialog = new ProgressDialog(this, style);
            } else {
                mProgressDialog = new ProgressDialog(this);
            }
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setIndeterminate(true);
        }
        if (mProgressDialog != null) {
            if (!TextUtils.isEmpty(title)) {
                mProgressDialog.setTitle(title);
            }

            mProgressDialog.setMessage(msg);
            mProgressDialog.show();
        }
        return mProgressDialog;
    }

    public void hideLoadingProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Maps template id to result image URL; afterFinish fills it, and nothing in this class clears
     * it.
     */
    Map<String, String> templateMap = new HashMap<String, String>();

    /**
     * Creates a processing task for templateId against the uploaded objectKey, with creater as the
     * user id.
     */
    public void previewTask(String templateId, String objectKey, String creater) {
        BaseJsonHandler<BaseResponse> response = new BaseJsonHandler<BaseResponse>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawData, BaseResponse result) {
                super.onSuccess(statusCode, headers, rawData, result);
                afterLoading();
                if (!CommonUtil.hasError(result)) {
                    // The task id is taken from the first header named "location" (in any
                    // case). Polling starts, and the template is recorded, only when such a
                    // header exists.
                    int length =headers.length;
                    for (int i = 0;i<length;i++) {
                        if ("location".equalsIgnoreCase(headers[i].getName())) {
                            Header header = headers[i];
                            mTaskId = header.getValue();
                            LogUtil.d("--success taskId::" + mTaskId);
                            afterTask();
                            TemplateManager.getInstance().insertOrUpdate(mSelectTemplate);

                            Photo mPhoto = new Photo();
                            mPhoto.taskId = mTaskId;
                            mPhoto.srcPath = filePath;
                            break;
                        }
                    }
                }
            };

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawData, BaseResponse errorResponse) {
                // On failure the busy flag is cleared and the dialog is dismissed; no polling
                // starts.
                super.onFailure(statusCode, headers, throwable, rawData, errorResponse);
                afterLoading();
                hideLoadingProgressDialog();
            }

            @Override
            protected BaseResponse parseResponse(String rawResponse, boolean isFailure) throws Throwable {
                LogUtil.d("--previewTask rawJsonData==" + rawResponse);
                // An empty body yields a blank BaseResponse, because Gson returns null for empty
                // input.
                return TextUtils.isEmpty(rawResponse) ? new BaseResponse() : mGson.fromJson(rawResponse, BaseResponse.class);
            }
        };
        HttpManager.getInstance().picTasks(templateId, objectKey, creater, response);
    }

    /**
     * Task id taken from the location header; taskStatus sends it on every poll.
     */
    String mTaskId;

    public void afterLoading() {
        mIsLoading = false;
    }

    /**
     * A single Runnable instance, so that removeCallbacks in onDestroy can cancel a poll that is
     * still pending.
     */
    Runnable taskRunnable = new Runnable() {

        @Override
        public void run() {
            taskStatus();
        }

    };

    /**
     * 1-based poll counter, reset to 1 by afterTask and increased before each new poll is
     * scheduled.
     */
    int repeat = 1;

    /**
     * Example: other_retry_count 3 gives maxCount 7, so polls run at the first to fourth intervals
     * and then three times at other_retry_interval; postTask(8) ends with afterFinish(null, "").
     */
    int maxCount;

    /**
     * Without BaseApplication.mTaskParam no poll is scheduled and maxCount keeps its previous
     * value.
     */
    public void afterTask() {
        repeat = 1;
        if (BaseApplication.mTaskParam != null) {
            maxCount = BaseApplication.mTaskParam.other_retry_count + 4;
            postTask(repeat);
        }
    }

    /**
     * 按轮询次数选择延迟时间，再次查询任务状态；超过最大次数则置为失败。
     */
    public void postTask(int index) {
        if (index > maxCount) {
            afterFinish(null, "");
            return;
        }
        // If mTaskParam is null here, nothing is posted and polling stops without a toast.
        if (BaseApplication.mTaskParam != null) {
            switch (index) {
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

    /**
     * Queries the status of mTaskId once. Only "working" and "waiting" schedule another poll.
     * "succeed" and "failed" end the loop. Any other content_type also ends polling, with no toast;
     * a request failure ends it with the handler's toast and takes the progress dialog down.
     */
    public void taskStatus() {
        BaseJsonHandler<TaskStatus> response = new BaseJsonHandler<TaskStatus>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawData, TaskStatus result) {
                super.onSuccess(statusCode, headers, rawData, result);
                afterLoading();
                if (!CommonUtil.hasError(result)) {
                    if ("process_pic_task_succeed".equals(result.content_type)) {
                        // Passing the task id means it appears in the failure toast if image_url
                        // is empty.
                        afterFinish(result.extras.image_url, result.extras.task_id);
                    } else if ("process_pic_task_working".equals(result.content_type)) {
                        // The dialog message follows the task's state, switching between the
                        // create and wait texts from one poll to the next.
                        showProgressDialog("", createStr, 0);
                        repeat++;
                        postTask(repeat);
                    } else if ("process_pic_task_waiting".equals(result.content_type)) {
                        showProgressDialog("", waitStr, 0);
                        repeat++;
                        postTask(repeat);
                    } else if ("process_pic_failed".equals(result.content_type)) {
                        afterFinish(null, result.extras.description);
                    }
                }
            };

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawData, TaskStatus errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawData, errorResponse);
                // A failed status request stops polling, because postTask is not called again.
                afterLoading();
                hideLoadingProgressDialog();
            }

            @Override
            protected TaskStatus parseResponse(String rawResponse, boolean isFailure) throws Throwable {
                return TextUtils.isEmpty(rawResponse) ? new TaskStatus() : mGson.fromJson(rawResponse, TaskStatus.class);
            }
        };

        // Each call sends one request for mTaskId; a further poll is scheduled only from the
        // onSuccess branches above.
        HttpManager.getInstance().taskStatus(mTaskId, response);
    }

}
