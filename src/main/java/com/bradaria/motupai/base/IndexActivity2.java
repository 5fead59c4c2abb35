/*
 * Shows a live camera preview, takes a photo and hands it to the crop screen, and on first display
 * also signs the user in and loads the newest gallery image as a thumbnail. Once the views are
 * injected, the surface callback opens the back camera and initCamera configures it: picture and
 * preview sizes from getProperSize, a 90-degree display orientation, and auto flash with
 * continuous focus on the back camera. The take button applies the chosen flash mode and posts a
 * delayed capture. The picture callback rotates the frame and passes it to SaveTakePhotoTask,
 * which saves it and starts CropImageActivity_. mCamera, myParameters, cameraPosition and
 * mFlashMode are shared by the click handlers, the surface callbacks and initCamera, so the
 * parameters must be re-read whenever the camera is reopened.
 */
package com.bradaria.motupai.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.Gson;
import com.bradaria.motupai.R;
import com.bradaria.motupai.album.AlbumFragment;
import com.bradaria.motupai.camera.CropImageActivity_;
import com.bradaria.motupai.manager.UserManager;
import com.bradaria.motupai.mode.User;
import com.bradaria.motupai.mode.response.STSToken;
import com.bradaria.motupai.template.CategoryFragment;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.index_camera)
public class IndexActivity2 extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback {

    private static final String TAG = IndexActivity2.class.getSimpleName();

    /**
     * 顶部相机按钮上一层工具栏
     **/
    @ViewById(R.id.camera_root)
    public View mRootLayout;

    @ViewById(R.id.camera_preview)
    public SurfaceView mSurfaceView;

    /**
     * 底部相机其他操作按钮存放布局
     **/
    @ViewById(R.id.camera_button_layout)
    public RelativeLayout mBottomLayout;

    /**
     * 左下角，最新的album 的缩略图
     */
    @ViewById(R.id.camera_button_album)
    public ImageView mAlbumImg;
    /**
     * 顶部相机闪光灯
     **/
    @ViewById(R.id.camera_option_flash)
    public ImageView mFlashImg;
    /**
     * Null until surfaceCreated or changeFaceing opens a camera, and null again after
     * releaseCamera; the delayed capture checks for that null.
     */
    private Camera mCamera;
    private SurfaceHolder mHolder;// 定义SurfaceHolder对象
    /**
     * Filled only by initCamera, so it stays null until a camera has been configured; the take
     * button and flashClick reuse it.
     */
    Parameters myParameters;// 定义Camera的参数对象
    /**
     * Created while the activity is constructed, so it runs posted work on the main thread.
     */
    Handler mHandler = new Handler();
    /**
     * These field initializers run at construction and read screen sizes from BaseApplication, so
     * those must already be set.
     */
    int titleHeight = BaseApplication.getResDimen(R.dimen.common_title_height); // 上下控件的高度
    int mHeight = BaseApplication.mScreenWidth * 4 / 3; // 实现4:3的长宽比(根据屏幕的宽度设置尺寸)
    /**
     * Takes whatever height is left below the 4:3 preview. For example, 1920 screen minus 144
     * title, 1440 preview and 72 status bar leaves 264 for the bottom layout.
     */
    int bottomHeight = BaseApplication.mScreenHeight - titleHeight - mHeight - BaseApplication.mStatusBarHeight;

    Gson mGson = new Gson();
    private int cameraPosition = 1;
    //1代表后置摄像头，0代表前置摄像头，默认为1
    public boolean mIsFirst = true;

    /**
     * Starts the screen from BaseApplication.mCurrentActivity, so that field must point to a live
     * activity when this is called.
     */
    public static void show() {
        Intent intent = new Intent(BaseApplication.mCurrentActivity, IndexActivity2_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        BaseApplication.mCurrentActivity.startActivity(intent);
    }

    /**
     * Requested from surfaceChanged. A successful focus re-runs initCamera, which re-reads the
     * parameters, resets the flash to auto and restarts the preview, and only then cancels the
     * focus. A failed focus does nothing.
     */
    AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            LogUtil.d("execute surfaceChanged onAutoFocus " + success);
            if (success) {
                LogUtil.d("execute surfaceChanged onAutoFocus true");
                initCamera();
                mCamera.cancelAutoFocus();
            }
        }
    };

    /**
     * Runs after takePicture. It scales the JPEG data to the screen width by mHeight and rotates
     * it by 270 for the front camera and 90 for the back camera. For any other cameraPosition the
     * task receives a null bitmap.
     */
    PictureCallback picture = new PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Bitmap bitmap = null;
            if (cameraPosition == 0) {
                bitmap = CommonUtil.cameraBitmap(data, BaseApplication.mScreenWidth, mHeight, 270);
            } else if (cameraPosition == 1) {
                bitmap = CommonUtil.cameraBitmap(data, BaseApplication.mScreenWidth, mHeight, 90);
            }
            SaveTakePhotoTask task = new SaveTakePhotoTask();
            task.execute(bitmap);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 0 means auto, 1 torch and 2 off. flashClick cycles it and the take button applies it to the
     * camera.
     */
    int mFlashMode = 0;

    /**
     * Runs after view injection. It sizes the preview and the bottom bar and registers the surface
     * callback, which is what later opens the camera. The sign-in and thumbnail work runs only
     * while mIsFirst is still true, and it is set false at the end.
     */
    @AfterViews
    public void initView() {
        mHolder = mSurfaceView.getHolder();
        mRootId = mRootLayout.getId();
        cameraPosition = 1;
        android.view.ViewGroup.LayoutParams bottomParam = mBottomLayout.getLayoutParams();
        bottomParam.height = bottomHeight;
        android.view.ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
        layoutParams.height = mHeight;
        mHolder.addCallback(this); // 为SurfaceView的句柄添加一个回调函数
        if (mIsFirst) {
            getLatestAlbum();
            if (BaseApplication.checkLogin()) {
                Date date = new Date();
                date.setTime(BaseApplication.mCurrentUser.update_time);
                String updateTime = CommonUtil.getDateStr(date);
                LogUtil.d("update_time::" + updateTime + "," + BaseApplication.mCurrentUser.expires_in + "," + CommonUtil.getDateStr(new Date()));
                // Adds expires_in seconds (as long milliseconds) to update_time and subtracts a
                // five-minute margin. With expires_in 7200, the token is refreshed once more than
                // 6,900,000 ms (115 minutes) have passed since update_time; otherwise the stored
                // token is used straight away to fetch the STS token.
                if (BaseApplication.mCurrentUser.update_time + BaseApplication.mCurrentUser.expires_in * 1000L - 5 * 60 * 1000 < System.currentTimeMillis()) {
                    refreshToken(BaseApplication.mCurrentUser.refresh_token);
                } else {
                    getSTSToken();
                }
            } else {
                //自动匿名登陆
                String userId = CommonUtil.getIMEI();
                // Uses the device identifier from CommonUtil as both the anonymous login id and,
                // on success, the push alias.
                loginAnnoy(userId);
            }
        } // 第一次进来
        mIsFirst = false;
    }

    /**
     * On a non-null parsed user it stores the access token globally, then fetches the STS token
     * and binds the push alias. A null response or a failure only reaches the base handler.
     */
    public void loginAnnoy(String userId) {
        BaseJsonHandler<User> response = new BaseJsonHandler<User>() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, User response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                if (response != null) {
                    BaseApplication.mAccessToken = response.access_token;
                    getSTSToken();//登录成功，获取STS token
                    bindPush(userId); //推送
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
                super.onFailure(statusCode, headers, responseBytes, throwable);
            }

            @Override
            protected User parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return mGson.fromJson(rawJsonData, User.class);
            }
        };
        HttpManager.getInstance().loginAnony(userId, response);
    }


    /**
     * Registers userId as the push alias with no tags. The result callback ignores the outcome, so
     * a failed binding goes unnoticed.
     */
    public void bindPush(String userId) {
        JPushInterface.setAliasAndTags(
                BaseApplication.mContext,
                userId,
                null,
                new TagAliasCallback() {
                    @Override
                    public void gotResult(int responseCode, String alias, Set<String> tags) {
                    }
                });
    }

    /**
     * On success it copies the new tokens and lifetime into the current user and stamps
     * update_time with the current time, so the next expiry check in initView counts from this
     * refresh. It then persists the user through UserManager before requesting the STS token.
     */
    public void refreshToken(String refreshToken) {
        BaseJsonHandler<User> response = new BaseJsonHandler<User>() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, User response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                if (response != null) {
                    BaseApplication.mAccessToken = response.access_token;
                    BaseApplication.mCurrentUser.refresh_token = response.refresh_token;
                    BaseApplication.mCurrentUser.access_token = response.access_token;
                    BaseApplication.mCurrentUser.expires_in = response.expires_in;
                    BaseApplication.mCurrentUser.update_time = System.currentTimeMillis();
                    UserManager.getInstance().update(BaseApplication.mCurrentUser);
                    getSTSToken();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
                super.onFailure(statusCode, headers, responseBytes, throwable);
            }

            @Override
            protected User parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return mGson.fromJson(rawJsonData, User.class);
            }
        };
        HttpManager.getInstance().refreshToken(refreshToken, response);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // The push SDK resume and pause calls mirror the activity lifecycle, so both must stay
        // paired.
        JPushInterface.onResume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        JPushInterface.onPause(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 释放Camera
     */
    private void releaseCamera() {
        // Clears the preview callback before stopping and releasing the camera, then nulls the
        // reference so surfaceCreated and the delayed capture see that no camera is open.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }


    @Override
    public void initArgs() {
    }


    @Override
    public void clear() {

    }

    /**
     * One handler for every injected button id; onClick below is left empty because these clicks
     * arrive here instead.
     */
    @Click({R.id.camera_option_flash, R.id.camera_option_faceing, R.id.camera_button_album, R.id.camera_button_take, R.id.camera_button_template})
    public void actionClick(View v) {
        switch (v.getId()) {
            case R.id.camera_option_flash: //相机-闪光灯
                flashClick();
                break;
            case R.id.camera_option_faceing: //相机-切换摄像头
                changeFaceing();
                break;
            case R.id.camera_button_album: //相机-缩略图
                AlbumFragment.add(mRootId, 1);
                break;
            case R.id.camera_button_take: //相机-拍照按钮
                // Only the back camera gets a flash mode. The stored mFlashMode maps to auto,
                // torch or off on the parameters from the last initCamera, and the preview is
                // restarted with them before the delayed capture.
                if (cameraPosition == 1) {//后置摄像头
                    switch (mFlashMode) {
                        case 0:
                            myParameters.setFlashMode("auto");
                            break;
                        case 1:
                            myParameters.setFlashMode("torch");
                            break;
                        case 2:
                            myParameters.setFlashMode("off");
                            break;
                    }
                    mCamera.setParameters(myParameters);
                    mCamera.startPreview();
                }
                // Capture runs 500 ms later on the main thread, after the preview restarted above.
                // mCamera is read when the runnable runs, not when it is posted. A second tap
                // before the shot replaces the pending one, and a released camera takes none.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mCamera != null) {
                            mCamera.takePicture(null, null, picture);// 进行拍照
                        }
                    }
                }, 500);

                break;
            case R.id.camera_button_template: //相机-模板
                CategoryFragment.add(mRootId, true);
                break;
        }
    }

    /**
     * Walks the camera list for the first camera facing the other way from cameraPosition and
     * stops there. If none is found, the current camera stays open and unchanged. cameraPosition
     * is updated before initCamera because initCamera's flash and focus branch depends on it.
     */
    public void changeFaceing() {
        CameraInfo info = new CameraInfo();
        int numCameras = Camera.getNumberOfCameras();//获取摄像头个数
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (cameraPosition == 1) {
                if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    releaseCamera(); //释放
                    //打开当前选中的摄像头
                    mCamera = Camera.open(i);
                    //通过surfaceview显示取景画面
                    try {
                        mCamera.setPreviewDisplay(mHolder);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    cameraPosition = 0;
                    initCamera();//设置相机的参数
                    break;
                }
            } else {
                if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                    releaseCamera(); //释放
                    //打开当前选中的摄像头
                    mCamera = Camera.open(i);
                    //通过surfaceview显示取景画面
                    try {
                        mCamera.setPreviewDisplay(mHolder);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    cameraPosition = 1;
                    initCamera();//设置相机的参数
                    break;
                }
            }

        }
    }

    /**
     * Opens the default camera only when none is held, so a surface created after switching to the
     * front camera keeps that camera. cameraPosition is forced back to back-facing to match
     * Camera.open().
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // 当SurfaceView中的Surface被创建的时候被调用
        // 在这里我们指定Camera服务的输出
        if (mCamera == null) {
            mCamera = Camera.open();// 开启相机
            try {
                cameraPosition = 1;
                initCamera();
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.d("execute surfaceChanged");
        mCamera.autoFocus(mAutoFocusCallback);
    }

    /**
     * The camera is released with the surface, so the next surfaceCreated reopens it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
        mSurfaceView = null;
    }

    /**
     * 相机初始化
     **/
    private void initCamera() {
        myParameters = mCamera.getParameters(); // 属性
        List<Size> pictureSizeList = myParameters.getSupportedPictureSizes();
        for (Size size : pictureSizeList) {
            Log.i(TAG, "myParameters pictureSizeList size.width=" + size.width + "  size.height=" + size.height);
        }
        /**从列表中选取合适的分辨率*/
        Size picSize = getProperSize(pictureSizeList, ((float) mHeight / BaseApplication.mScreenWidth));
        if (null == picSize) {
            Log.i(TAG, "null == picSize");
            picSize = myParameters.getPictureSize();
        }
        Log.i(TAG, "myParameters icSize.width=" + picSize.width + "  picSize.height=" + picSize.height);

        myParameters.setPictureSize(picSize.width, picSize.height);

        //PreviewSize
        List<Size> previewSizeList = myParameters.getSupportedPreviewSizes();
        for (Size size : previewSizeList) {
            Log.i(TAG, "myParameters previewSizeList size.width=" + size.width + "  size.height=" + size.height);
        }
        Size preSize = getProperSize(previewSizeList, ((float) mHeight / BaseApplication.mScreenWidth));
        if (null != preSize) {
            Log.i(TAG, "myParameters preSize.width=" + preSize.width + "  preSize.height=" + preSize.height);
            myParameters.setPreviewSize(preSize.width, preSize.height);
        }
        myParameters.setJpegQuality(100); // 设置照片质量
        myParameters.setPictureFormat(ImageFormat.JPEG); // 照片格式为JPEG
        // Each back-camera init resets mFlashMode to 0 and its icon, so the flash starts on auto
        // again after every init.
        if (cameraPosition == 1) {
            mFlashMode = 0;
            mFlashImg.setImageResource(R.drawable.header_flight_auto);
            myParameters.setFlashMode("auto");//默认自动闪光
            myParameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);//设定对焦模式
        }
        setDispaly(myParameters, mCamera);
        mCamera.setParameters(myParameters);
        mCamera.startPreview();// 开始预览
    }

    /**
     * Returns the first size whose width/height equals screenRatio exactly as a float, else the
     * first exact 4:3 size, else null; list order decides between equal candidates. A 1080 screen
     * gives mHeight 1440, and 1440f/1080 equals 4f/3, so a size such as 1280x960 matches. A 1081
     * screen gives 1441, so no exact match is found and only the 4:3 pass can succeed.
     */
    private Size getProperSize(List<Size> pictureSizeList, float screenRatio) {
        Log.i(TAG, "screenRatio=" + screenRatio);
        Size result = null;
        for (Size size : pictureSizeList) {
            float currentRatio = ((float) size.width) / size.height;
            if (currentRatio - screenRatio == 0) {
                result = size;
                break;
            }
        }

        if (null == result) {
            for (Size size : pictureSizeList) {
                float curRatio = ((float) size.width) / size.height;
                if (curRatio == 4f / 3) {// 默认w:h = 4:3
                    result = size;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * 设置相机的显示方向
     *
     * @param parameters
     * @param camera
     */
    private void setDispaly(Parameters parameters, Camera camera) {
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
            setDisplayOrientation(camera, 90);
        } else {
            parameters.setRotation(90);
        }
    }

    /**
     * 设置显示
     *
     * @param camera
     * @param angle
     */
    private void setDisplayOrientation(Camera camera, int angle) {
        Method downPolymorphic;
        try {
            downPolymorphic = camera.getClass().getMethod("setDisplayOrientation", int.class);
            if (downPolymorphic != null)
                downPolymorphic.invoke(camera, angle);
        } catch (Exception e1) {
            Log.e("Came_e", "图像出错");
        }
    }


    /**
     * flash light 调节照明
     */
    public void flashClick() {
        if (cameraPosition == 1 && mCamera != null && myParameters != null) {//后置摄像头
            if (mFlashMode == 0) {//auto->light
                mFlashMode = 1;
                mFlashImg.setImageResource(R.drawable.header_flight_open);
            } else if (mFlashMode == 1) { //lignt->close
                mFlashMode = 2;
                mFlashImg.setImageResource(R.drawable.header_flight_close);
            } else if (mFlashMode == 2) {   //close->auto;
                mFlashMode = 0;
                mFlashImg.setImageResource(R.drawable.header_flight_auto);
            }
        }
    }

    /**
     * Reports whether the package manager lists a camera feature.
     */
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Attaches the preview to the given holder and starts it; an IOException is only logged.
     */
    private void setStartPreview(Camera camera, SurfaceHolder holder){
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 从媒体库获得最近的一张信息
     */
    public void getLatestAlbum() {
        String[] IMAGE_PROJECTION = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.PICASA_ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };

        final Cursor cursor = getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                        null, null, MediaStore.Images.Media.DATE_ADDED);
        if (cursor.moveToLast()) {
            //获取ID，图片ID
            int photoIDIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            //获取图片的路径
            int photoPathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            //获取图片的名字
            int photoNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int count = cursor.getCount();
            String path = cursor.getString(photoIDIndex);
            path = cursor.getString(photoNameIndex);
            path = cursor.getString(photoPathIndex);
            LogUtil.d("imagepath::" + path);
            HttpManager.getInstance().loadCommonImage(mAlbumImg, "file://" + path);
        }
        cursor.close();
    }

    /**
     * 返回结果
     *
     * @param mediaFile
     */
    private void returnResult(File mediaFile) {
        Intent intent = new Intent();
        intent.setData(Uri.fromFile(mediaFile));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * A non-null parsed token replaces BaseApplication.mSTSToken; on failure or a null result the
     * previous token is kept.
     */
    public void getSTSToken() {
        ResponseHandlerInterface response = new BaseJsonHandler<STSToken>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, STSToken response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                if (response != null) {
                    BaseApplication.mSTSToken = response;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, STSToken errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
            }

            @Override
            protected STSToken parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                LogUtil.d("--getSTSToken rawJsonData==" + rawJsonData);
                return mGson.fromJson(rawJsonData, STSToken.class);
            }
        };
        HttpManager.getInstance().getSTSToken(response);
    }

    /**
     * Saves the bitmap to the capture path off the main thread and adds it to the media library
     * only when a path came back. onPostExecute then opens the crop screen with that path under
     * "url", even when saving returned an empty path.
     */
    class SaveTakePhotoTask extends AsyncTask<Bitmap, Object, String> {
        @Override
        protected String doInBackground(Bitmap... params) {
            String photoLocalPath = CommonUtil.saveImage(CommonUtil.getTakePhotoSavePath(), params[0]);
            if (!TextUtils.isEmpty(photoLocalPath)) {
                CommonUtil.inserMideaLibrary(BaseApplication.mContext, photoLocalPath);
            }
            return photoLocalPath;
        }

        @Override
        protected void onPostExecute(String photoPath) {
            Intent intent = new Intent(IndexActivity2.this, CropImageActivity_.class);
            intent.putExtra("url", photoPath);
            startActivity(intent);
            super.onPostExecute(photoPath);
        }
    }
}
