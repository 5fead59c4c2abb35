/*
 * Shows a square camera preview with capture, template, album, flash and facing controls, and sets
 * up the server session when it opens. onCreate sizes the layout, then binds views and the
 * CameraManager, then attaches the switch listeners. The preview container follows onStart/onStop,
 * and the camera is released in onDestroy. A logged-in user gets an access-token refresh near
 * expiry, or a direct STS token fetch otherwise; a guest gets an anonymous login keyed by IMEI,
 * then the STS token and a push alias. Results go into BaseApplication's static fields.
 */
package com.bradaria.motupai.camera;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.Gson;
import com.bradaria.motupai.R;
import com.bradaria.motupai.album.AlbumFragment;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.manager.UserManager;
import com.bradaria.motupai.mode.User;
import com.bradaria.motupai.mode.response.STSToken;
import com.bradaria.motupai.template.CategoryFragment;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;

import java.util.Date;
import java.util.Set;

import org.apache.http.Header;

public class CameraActivity extends BaseActivity {

    private CameraManager mCameraManager; //Camera helper
    private RelativeLayout mRootLayout;
    private RelativeLayout mBottomLayout;


    private SquareCameraContainer mCameraContainer;
    private ImageView m_tvCameraDireation;
    private ImageView m_tvFlashLight;
    private ImageView m_ibRecentPic;//最新照片
    private ImageView mTemplateIcon;
    private ImageView mTakenIcon;

    public static final String TAG = "CameraActivity";

    /**
     * These field initializers run at construction, before onCreate, so BaseApplication's screen
     * and status-bar sizes must already be set.
     */
    int titleHeight = BaseApplication.getResDimen(R.dimen.common_title_height);
    /**
     * The preview is 4:3 of the screen width; a 1080-pixel-wide screen gives 1440.
     */
    int mHeight = BaseApplication.mScreenWidth * 4 / 3;
    /**
     * The bottom bar takes what is left; for example 1920 - 96 title - 1440 preview - 48 status
     * bar leaves 336.
     */
    int bottomHeight = BaseApplication.mScreenHeight - titleHeight - mHeight - BaseApplication.mStatusBarHeight;

    private int mFinishCount = 2;

    Gson mGson = new Gson();
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
        // The manager is fetched before initView and initData, which both rely on it being set.
        mCameraManager = CameraManager.getInstance(this);
        initView();
        initData();
        initListener();


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void initArgs() {

    }


    @Override
    public void clear() {

    }

    void initView() {
        mRootLayout = (RelativeLayout) findViewById(R.id.camera_root);
        mBottomLayout = (RelativeLayout) findViewById(R.id.camera_button_layout);
        // This height must be set before the first layout pass so that the bar fills the space
        // below the preview.
        mBottomLayout.getLayoutParams().height = bottomHeight;



        m_tvFlashLight = (ImageView) findViewById(R.id.camera_option_flash);
        m_tvCameraDireation = (ImageView) findViewById(R.id.camera_option_faceing);
        mCameraContainer = (SquareCameraContainer) findViewById(R.id.camera_preview);
        m_ibRecentPic = (ImageView) findViewById(R.id.camera_button_album);
        mTemplateIcon = (ImageView) findViewById(R.id.camera_button_template);
        mTakenIcon = (ImageView) findViewById(R.id.camera_button_take);
        // The root id is kept so that the template and album fragments are added inside this
        // layout.
        mRootId = mRootLayout.getId();

        mCameraContainer.getLayoutParams().height = mHeight;

        //监听事件页面跳转事件初始化
        mTakenIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraActivity.this.onTakePhotoClicked(v);
            }
        });
        mTemplateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryFragment.add(mRootId, false);
            }
        });
        m_ibRecentPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumFragment.add(mRootId, 1);
            }
        });
    }

    void initData() {
        mCameraManager.bindOptionMenuView(m_tvFlashLight, m_tvCameraDireation); //控制两个共用的跟随加载，跟随销毁
        mCameraContainer.bindActivity(this);


        // Either branch ends in getSTSToken: directly here, or after a successful refresh.
        if (BaseApplication.checkLogin()) {
            Date date = new Date();
            date.setTime(BaseApplication.mCurrentUser.update_time);
            String updateTime = CommonUtil.getDateStr(date);
            LogUtil.d("update_time::" + updateTime + "," + BaseApplication.mCurrentUser.expires_in + "," + CommonUtil.getDateStr(new Date()));
            // update_time is in milliseconds and expires_in in seconds; for expires_in 7200 the
            // token is refreshed once now passes update_time + 7,200,000 - 300,000, which is five
            // minutes early.
            if (BaseApplication.mCurrentUser.update_time + BaseApplication.mCurrentUser.expires_in * 1000L - 5 * 60 * 1000 < System.currentTimeMillis()) {
                refreshToken(BaseApplication.mCurrentUser.refresh_token);
            } else {
                getSTSToken();
            }
        } else {
            // A guest session is keyed by the device IMEI, and the same value later becomes the
            // push alias.
            loginAnnoy(CommonUtil.getIMEI());
        }
    }

    void initListener() {
        // When the device cannot switch cameras, no listener is attached and the facing button
        // does nothing.
        if (mCameraManager.canSwitch()) {
            m_tvCameraDireation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are blocked for 500 ms so that repeated taps cannot start overlapping
                    // camera switches.
                    m_tvCameraDireation.setClickable(false);
                    mCameraContainer.switchCamera();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            m_tvCameraDireation.setClickable(true);
                        }
                    }, 500);
                }
            });
        }

        m_tvFlashLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCameraContainer.switchFlashMode();
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The preview container is kept in step with the activity's visibility.
        if (mCameraContainer != null) {
            mCameraContainer.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCameraContainer != null) {
            mCameraContainer.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The option views are unbound first, then the camera held for this activity is released.
        mCameraManager.unbinding();
        mCameraManager.releaseActivityCamera();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void rest() {
        this.mFinishCount = 2;
    }

    public void onExitClicked(final View v) {
        onBackPressed();
    }

    public void onTakePhotoClicked(final View v) {
        mCameraContainer.takePicture();
    }

    /**
     * Rows are sorted by DATE_ADDED ascending, so moveToLast reaches the newest image; only the
     * DATA path is read, and the full file is decoded into the album button. With no images the
     * button is left as it is.
     */
    public void getLatestAlbum() {
        String[] columns = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.PICASA_ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,columns, null, null, MediaStore.Images.Media.DATE_ADDED);
        if (cursor.moveToLast()) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            String imagePath = cursor.getString(columnIndex);
            LogUtil.d("imagepath::" + imagePath);
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            m_ibRecentPic.setImageBitmap(bitmap);
        }
        cursor.close();
    }

    public void getSTSToken() {
        // On success the parsed token replaces BaseApplication.mSTSToken; a failure or null result
        // keeps the previous one.
        BaseJsonHandler<STSToken> response = new BaseJsonHandler<STSToken>() {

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


            // The raw JSON is turned into an STSToken with Gson.
            @Override
            protected STSToken parseResponse(String rawJsonData, boolean isFailure) throws Throwable {

                LogUtil.d("--getSTSToken rawJsonData==" + rawJsonData);
                return mGson.fromJson(rawJsonData, STSToken.class);
            }
        };
        HttpManager.getInstance().getSTSToken(response);
    }

    public void bindPush(String userId) {
        // The user id becomes the push alias with no tags, and the result is not acted on.
        JPushInterface.setAliasAndTags(BaseApplication.mContext, userId, null, new TagAliasCallback() {
            @Override
            public void gotResult(int responseCode, String alias, Set<String> tags) {

            }
        });
    }

    /**
     * After a refresh the access token is saved globally and on the current user.
     */
    public void refreshToken(String token) {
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
                    // update_time is stamped with the current time so that the expiry check in
                    // initData counts from this refresh.
                    BaseApplication.mCurrentUser.update_time = System.currentTimeMillis();
                    // The updated user is saved through UserManager, and only then is the STS
                    // token fetched.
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
        HttpManager.getInstance().refreshToken(token, response);
    }

    /**
     * An anonymous login stores only the access token and leaves mCurrentUser untouched.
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
                    getSTSToken();
                    // The STS fetch and the push binding both start only after a non-null login
                    // response.
                    bindPush(userId);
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
}
