/*
 * Shows a 4:3 camera preview above a photo album grid, both inside a drag layout, and feeds either
 * a new photo or a chosen album image into the crop screen. The first initView call sets up the
 * surface, sensor and touch focus, and obtains an access token. The token comes from a refresh,
 * the stored user or an anonymous login, and afterToken then runs. The SurfaceHolder callbacks own
 * the camera: surfaceCreated opens it, initCamera configures it and surfaceDestroyed releases it.
 * The shutter applies mFlashMode to myParameters, shoots after 300 ms, then scales, saves and
 * crops the picture. Setting refreshAlbum (from an event, the home key or a saved photo) makes the
 * next onStart rebuild the grid.
 */
package com.bradaria.motupai.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.Gson;
import com.bradaria.motupai.R;
import com.bradaria.motupai.album.AlbumHelper;
import com.bradaria.motupai.album.AlbumListAdapter;
import com.bradaria.motupai.album.Idxe;
import com.bradaria.motupai.album.ImageBucket;
import com.bradaria.motupai.album.ImageGridAdapter;
import com.bradaria.motupai.album.ImageItem;
import com.bradaria.motupai.camera.FocusImageView;
import com.bradaria.motupai.camera.SensorControler;
import com.bradaria.motupai.event.GetCategoryEvent;
import com.bradaria.motupai.event.UpdateAlbumEvent;
import com.bradaria.motupai.manager.MessageManager;
import com.bradaria.motupai.manager.UserManager;
import com.bradaria.motupai.mode.Message;
import com.bradaria.motupai.mode.TaskResponse;
import com.bradaria.motupai.mode.User;
import com.bradaria.motupai.profile.MessageDetailFragment;
import com.bradaria.motupai.template.TemplateDetailFragment;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.loopj.android.http.ResponseHandlerInterface;
import com.tendcloud.tenddata.TCAgent;
import com.yalantis.ucrop.UCropActivity;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EFragment(R.layout.index_fragment)
public class IndexFragment extends BaseFragment implements View.OnClickListener, SurfaceHolder.Callback {

    /* 前置摄像头*/
    public static final int CAMERA_FRONT = 0;
    /* 后置摄像头*/
    public static final int CAMERA_BACK = 1;
    private static final String TAG = IndexFragment.class.getSimpleName();
    /**
     * Images shown in the grid; initAlbum replaces the whole list, and a chosen album bucket
     * replaces the adapter data instead.
     */
    List<ImageItem> mImages = new ArrayList<ImageItem>();
    List<Idxe> mIdxes = new ArrayList<Idxe>();
    /**
     * True only when onCreateView finds no root view yet; initView skips all camera, token and
     * album setup when it is false.
     */
    boolean mIsFirstLoad = true;
    /**
     * Main-thread handler for the delayed focus, the focus unlock and the shutter; the shutter is
     * posted with the picture callback as its token so it can be cancelled.
     */
    Handler mHandler = new Handler();
    @ViewById(R.id.camera_preview)
    public SurfaceView mSurfaceView;
    @ViewById(R.id.index_fragment_root)
    public View mRootLayout;
    @ViewById(R.id.index_draglayout)
    public IndexDragLayout mDragLayout;
    /** 闪关灯*/
    @ViewById(R.id.camera_option_flash)
    public ImageView mFlashImg;
    /** 标题*/
    @ViewById(R.id.album_title)
    TextView mTitleTxt;
    /** 标题右边选择图片*/
    @ViewById(R.id.album_select_icon)
    ImageView mSelectIcon;
    /** 完成*/
    @ViewById(R.id.album_finish)
    TextView mFinishTxt;
    @ViewById(R.id.album_title_back)
    ImageView mBackImg;
    @ViewById(R.id.album_grid_view)
    GridView mGridView;
    @ViewById(R.id.camera_button_album)
    public ImageView mAlbumImg;

    /**
     * Used only by showAlbumDialog, which builds it once and reuses it while it is showing.
     */
    Dialog mAlbumDialog;
    @ViewById(R.id.index_fragment_album)
    public RelativeLayout mAlbumLayout;
    @ViewById(R.id.index_fragment_camera)
    public RelativeLayout mCameraLayout;
    @ViewById(R.id.camera_focus_view)
    public FocusImageView mFocusImageView;
    @ViewById(R.id.album_title_layout)
    public RelativeLayout mAlbumTitleLayout;

    ImageGridAdapter mImageGridAdapter;
    /**
     * Read from the "type" extra that show() puts on the intent; it defaults to 0 when absent.
     */
    int mType;
    LayoutInflater mInflater;
    /**
     * Set by UpdateAlbumEvent and by a saved photo; onStart rebuilds the grid and clears it.
     */
    boolean refreshAlbum;
    int titleHeight = BaseApplication.getResDimen(R.dimen.common_title_height);
    /**
     * Preview height for a 4:3 frame at full screen width, e.g. 1080 gives 1440. It is used both
     * to map touch points to focus areas and to scale captured bitmaps.
     */
    int mHeight = BaseApplication.mScreenWidth * 4 / 3;
    Gson mGson = new Gson();
    private Camera mCamera;
    /**
     * Holds this class's CAMERA_FRONT or CAMERA_BACK code, not a CameraInfo facing value;
     * initCamera, the shutter and flashClick all branch on it.
     */
    private int cameraPosition = CAMERA_BACK;
    /**
     * Lets the token and login work run only on the first initView, even if the view is built
     * again.
     */
    public boolean mIsFirst = true;
    private SurfaceHolder mHolder;
    private SensorControler mSensorControler;
    /**
     * Starts IndexActivity_ from the current activity and passes type through as the "type" extra
     * that initView reads into mType.
     */
    public static void show(boolean isClear, int type) {
        Intent intent = new Intent(BaseApplication.mCurrentActivity, IndexActivity_.class);
        if (isClear) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.putExtra("type", type);
        BaseApplication.mCurrentActivity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both registrations made here are undone in onDestroy, which also unregisters the
        // home-key receiver.
        EventBus.getDefault().register(this);
        getActivity().registerReceiver(mHomeKeyEventReceiver,
                new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        super.onCreate(savedInstanceState);
    }

    /**
     * EventBus delivers every posted object here on the main thread. Only UpdateAlbumEvent has an
     * effect, and it just marks the album for reload on the next onStart.
     */
    public void onEventMainThread(Object object) {
        if (object instanceof UpdateAlbumEvent) {
            refreshAlbum = true;
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        EventBus.getDefault().unregister(this);
        super.onDestroyOptionsMenu();
    }

    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS carries a "reason" extra. A home press and the recent-apps list
     * both post UpdateAlbumEvent, so the grid is rebuilt when the user comes back, in case photos
     * changed meanwhile.
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey"; // home key
        String SYSTEM_HOME_KEY_LONG = "recentapps"; // long home key

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this action is in the filter, so other broadcasts never reach the reason check.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    //表示按了home键,程序到了后台
                    EventBus.getDefault().post(new UpdateAlbumEvent());
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                    //表示长按home键,显示最近使用的程序列表
                    EventBus.getDefault().post(new UpdateAlbumEvent());
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.d("--mBaseLayout==" + mRootLayout);
        // A non-null root here means the view already exists, so initView must not register the
        // surface callback or log in again.
        mIsFirstLoad = mRootLayout == null;
        if (mRootLayout != null) {

        }
        return mRootLayout;
    }

    @Override
    public void initArgs(Bundle bundle) {
    }


    @AfterViews
    public void initView() {
        if (mIsFirstLoad) {
            mFinishTxt.setVisibility(View.GONE);
            mBackImg.setVisibility(View.GONE);
            AlbumHelper.getHelper().init(BaseApplication.mContext);
            if (getActivity().getIntent() != null) {
                mType = getActivity().getIntent().getIntExtra("type", 0);
            }
            // Same 4:3 height as mHeight; the camera area is sized to it so the preview is not
            // stretched.
            int height = BaseApplication.mScreenWidth * 4 / 3;
            mCameraLayout.getLayoutParams().height = height;

            // The sensor listener focuses at the preview centre; it uses the local height captured
            // here, not the layout.
            mSensorControler = SensorControler.getInstance();
            mSensorControler.setCameraFocusListener(new SensorControler.CameraFocusListener() {
                @Override
                public void onFocus() {
                    Point point = new Point(BaseApplication.mScreenWidth / 2, height / 2);
                    onCameraFocus(point, false);
                }
            });

            mHolder = mSurfaceView.getHolder();
            cameraPosition = CAMERA_BACK;
            // Each touch-down focuses at the touch point. Returning false leaves the event
            // unconsumed, so this listener sees only the down event of each gesture.
            mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        Point point = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
                        onCameraFocus(point, false);
                    }
                    return false;
                }
            });
            // From here on the surface callbacks drive the camera; nothing opens it before
            // surfaceCreated.
            mHolder.addCallback(this);
            // 用于启动应用程序时获取参数，根据token过期时间进行刷新

            if (mIsFirst) {
                // Logged-in users reuse or refresh their stored token; anyone else gets one from
                // loginAnnoy, keyed by the device IMEI. Each path runs afterToken only after a
                // successful response, so a failed request never reaches it.
                if (BaseApplication.checkLogin()) {
                    Date date = new Date();
                    date.setTime(BaseApplication.mCurrentUser.update_time);
                    String updateTime = CommonUtil.getDateStr(date);
                    LogUtil.d("update_time::" + updateTime + "," + BaseApplication.mCurrentUser.expires_in + "," + CommonUtil.getDateStr(new Date()));
                    // token过期前五分钟内即刷新token
                    if (BaseApplication.mCurrentUser.update_time + BaseApplication.mCurrentUser.expires_in * 1000L - (60 * 5 * 1000) < System.currentTimeMillis()) {
                        // Reached when update_time plus expires_in seconds, less five minutes, is
                        // already past. With expires_in 7200 this happens once 6,900,000 ms have
                        // passed since update_time. The 1000L keeps the product in long
                        // arithmetic.
                        refreshToken(BaseApplication.mCurrentUser.refresh_token);
                    } else {
                        afterToken();
                    }
                    // The push alias is bound to the user id right away, whether or not the token
                    // still needs refreshing.
                    bindPush(BaseApplication.mCurrentUser.user_id);
                } else {
                    // 获取游客token
                    loginAnnoy(CommonUtil.getIMEI());
                }
            }
            mIsFirst = false;
            // Runs after the first-load setup; later reloads go through onStart instead.
            initAlbum();
        }

        // message
        gotoMessage();
    }

    /**
     * Needs BaseApplication.mAccessToken to be set already, so it is called only from the
     * stored-token branch and from the two login and refresh success handlers. It then fetches
     * further credentials and task settings and signals category subscribers.
     */
    public void afterToken() {
        getSTSToken(-1);
        getTaskParam();
        EventBus.getDefault().post(new GetCategoryEvent());
    }

    /**
     * Handles a launch from a notification. The intent's "bundle" extra names a type, a message_id
     * and a busi_id; a matching type opens the detail fragment in the top activity's root
     * container. The local message row is then marked read.
     */
    public void gotoMessage() {
        if (getActivity().getIntent() != null) {
            Bundle bundle = getActivity().getIntent().getBundleExtra("bundle");
            if (bundle == null) {
                return;
            }
            String type = bundle.getString("type");
            String messageId = bundle.getString("message_id");
            String busiId = bundle.getString("busi_id");
            if ("template_comment_notice".equals(type)) {
                TemplateDetailFragment.add(((BaseActivity) BaseApplication.getTopActivity()).mRootId, busiId);
            } else if ("system_notice".equals(type)) {
                // For system notices busi_id must be a decimal number, because Long.valueOf throws
                // NumberFormatException otherwise.
                MessageDetailFragment.add(((BaseActivity) BaseApplication.getTopActivity()).mRootId, Long.valueOf(busiId));
            }
            Message message = (Message) MessageManager.getInstance().queryById(messageId + "");
            message.isRead = 1;
            MessageManager.getInstance().update(message);
        }
    }

    /**
     * Each call builds a new adapter from the full image list, so a refresh drops any bucket
     * chosen earlier. A tapped image goes straight to the crop screen by its path.
     */
    public void initAlbum() {
        LogUtil.d("--initAlbum");
        mImages = AlbumHelper.getHelper().getImagesAllList(true);
        mImageGridAdapter = new ImageGridAdapter(mInflater, mImages, mHandler, 0);
        mImageGridAdapter.setTextCallback(new ImageGridAdapter.ActionCallback() {
            @Override
            public void onItemClick(String path) {
                TCAgent.onEvent(getActivity(), "图片制作", "相册制作");
                // 调整封面
                UCropActivity.start(getActivity(), path);
            }
        });
        mGridView.setAdapter(mImageGridAdapter);

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int first, int count, int total) {
                // Dragging is turned off once the grid has scrolled past its first item while the
                // camera is hidden. Then an upward swipe scrolls the grid instead of moving the
                // layout. At the top, or with the camera open, the layout drags again.
                if (first > 0 && !isOpen()) {
                    mDragLayout.isDrag = false;
                } else {
                    mDragLayout.isDrag = true;
                }
            }
        });
    }

    /**
     * Does nothing unless the camera is shown, and nothing while focus is locked. A successful
     * start locks focus until autoFocusCallback unlocks it, so touch and sensor triggers cannot
     * overlap. Both callers pass false, so the delay is 0.
     */
    public void onCameraFocus(final Point point, boolean needDelay) {
        if (isOpen()) {
            long delay = needDelay ? 300L:0L;
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (!mSensorControler.isFocusLocked()) {
                        if (onFocus(point, autoFocusCallback)) {
                            mSensorControler.lockFocus();
                            mFocusImageView.startFocus(point);
                        }
                    }
                }
            }, delay);
        }
    }


    /**
     * Shows the focus result, then unlocks focus 1000 ms later, which limits refocusing to about
     * once a second.
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                mFocusImageView.onFocusSuccess();
            } else {
                mFocusImageView.onFocusFailed();
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSensorControler.unlockFocus();
                }
            }, 1000);
        }
    };


    /**
     * Anonymous login. On success it sets only BaseApplication.mAccessToken, not mCurrentUser, so
     * the next launch logs in again. The push alias is the same id that was passed in.
     */
    public void loginAnnoy(final String userId) {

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
                    afterToken();
                    bindPush(userId);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
                super.onFailure(statusCode, headers, responseBytes, throwable);
            }


            @Override
            protected User parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                // Both success and error bodies are parsed as a User, and isFailure is not looked
                // at.
                return mGson.fromJson(rawJsonData, User.class);
            }
        };
        HttpManager.getInstance().loginAnony(userId, response);
    }


    /**
     * The alias result is only logged; a failed bind is not retried.
     */
    public void bindPush(final String userId) {
        JPushInterface.setAliasAndTags(BaseApplication.mContext, userId, null, new TagAliasCallback() {
            @Override
            public void gotResult(int responseCode, String alias, Set<String> tags) {
                LogUtil.d("--jpush setAlias callback responseCode:" + responseCode + ",alias:" + alias);
            }
        });
    }


    /**
     * 刷新token
     */
    public void refreshToken(String refreshToken) {

        // On success the handler stores the new tokens and expiry. It resets update_time to now,
        // which the expiry check in initView reads, saves the user through UserManager, and then
        // runs afterToken. On failure nothing changes.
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
                    afterToken();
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


    /**
     * getProperSize skips any size narrower than this, i.e. the screen width in pixels.
     */
    int minWidth = BaseApplication.mScreenWidth;

    /**
     * Used by surfaceChanged. A successful focus reruns initCamera, which rebuilds the parameters
     * and restarts the preview, and on the back camera also resets the flash to auto.
     */
    Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            LogUtil.d("execute surfaceChanged onAutoFocus " + success);
            if (success) {
                LogUtil.d("execute surfaceChanged onAutoFocus true");
                initCamera();
            }
        }
    };

    /**
     * Returns false when there is no camera or its parameters cannot be read, so the caller
     * neither locks focus nor shows the indicator. On devices without focus areas, and on versions
     * below Ice Cream Sandwich, it falls back to plain autofocus.
     */
    protected boolean onFocus(Point point, Camera.AutoFocusCallback autoFocusCallback) {
        if (mCamera == null) {
            return false;
        }

        Camera.Parameters parameters = null;
        try {
            parameters = mCamera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        //不支持设置自定义聚焦，则使用自动聚焦，返回
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (parameters.getMaxNumFocusAreas() <= 0) {
                return focus(autoFocusCallback);
            }

            Log.i(TAG, "startFocus onCameraFocus:" + point.x + "," + point.y);
            List<Camera.Area> areas = new ArrayList<>();
            // Camera.Area coordinates run -1000..1000 across the sensor, which the preview shows
            // turned 90 degrees: the preview's top to bottom is the sensor's left to right.
            int x = point.y * 2000 / mHeight - 1000;
            int y = 1000 - point.x * 2000 / BaseApplication.mScreenWidth;
            int left = x - 300;
            int top = y - 300;
            int right = x + 300;
            int bottom = y + 300;

            // Camera.Area bounds must lie in -1000..1000. The square is 600 wide around the point,
            // so the centre of a 1080 x 1440 preview, (540, 720), gives -300..300 both ways, and a
            // square past an edge is clamped to it.
            left = left < -1000 ? -1000 : left;
            top = top < -1000 ? -1000 : top;
            top = top >= 1000 ? 999 : top;
            right = right > 1000 ? 1000 : right;
            bottom = bottom > 1000 ? 1000 : bottom;
            // A single area is set, so its weight (valid range 1 to 1000) has no other area to
            // compete with.
            areas.add(new Camera.Area(new Rect(left, top, right, bottom), 100));
            parameters.setFocusAreas(areas);

            try {
                // The driver may reject the area; returning false then keeps onCameraFocus from
                // locking focus.
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return focus(autoFocusCallback);
    }

    /**
     * autoFocus throws when the camera cannot focus in its current state, for example without a
     * running preview; that is reported as false, not thrown.
     */
    private boolean focus(Camera.AutoFocusCallback autoFocusCallback) {
        try {
            mCamera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void clear() {
    }

    /**
     * Stays false until the drag layout is bound, so focus requests made earlier do nothing.
     */
    public boolean isOpen() {
        return mDragLayout != null ? mDragLayout.isOpen():false;
    }

    @Override
    public void onClick(View view) {
        actionClick(view);
    }

    @Click({R.id.album_title_layout, R.id.album_title, R.id.album_select_icon, R.id.album_finish,
            R.id.camera_option_flash, R.id.camera_option_faceing, R.id.camera_button_take})
    public void actionClick(View view) {
        // Both the title and its icon open the full-height layout and toggle the album popup, so a
        // second tap closes it. A tap on the title bar itself collapses the layout.
        switch (view.getId()) {
            case R.id.album_select_icon:
                mDragLayout.maximize();
                showAlbumPop(view);
                break;
            case R.id.album_title:
                mDragLayout.maximize();
                showAlbumPop(view);
                break;
            case R.id.album_title_layout:
                mDragLayout.minimize();
                break;
            case R.id.album_finish:
                BaseApplication.showToast("action finish");
                break;
            case R.id.camera_button_take:
                LogUtil.d("--takePicture clicked==");
                // Only the back camera gets a flash mode, mapped from mFlashMode: 0 auto, 1 torch,
                // 2 off. It goes into myParameters, which initCamera built, just before the shot.
                if (cameraPosition == CAMERA_BACK) {
                    switch (mFlashMode) {
                        case 0:
                            myParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                            break;
                        case 1:
                            myParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            break;
                        case 2:
                            myParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            break;
                    }
                    mCamera.setParameters(myParameters);
                    mCamera.startPreview();
                }
                // Locks focus so sensor or touch focus cannot start during the capture; initCamera
                // unlocks it again for the back camera.
                mSensorControler.lockFocus();
                // A second tap before the shot replaces the pending one, and a camera released in
                // the meantime (the screen left) takes no picture.
                mHandler.removeCallbacksAndMessages(picture);
                mHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d("--takePicture delayed==");
                        if (mCamera != null) {
                            mCamera.takePicture(null, null, picture); //将拍摄到的照片给自定义的对象
                        }
                    }
                }, picture, SystemClock.uptimeMillis() + 300);
                break;
            case R.id.camera_option_faceing:
                changeFaceing();
                break;
            case R.id.camera_option_flash:
                flashClick();
                break;
        }
    }

    /**
     * Sorts the list in place by width, then returns the narrowest size at least minWidth wide
     * whose width to height is exactly 4:3. Otherwise it returns the widest size, or null for an
     * empty list. With minWidth 1080 and sizes 640x480, 1280x720 and 1440x1080, it picks
     * 1440x1080. screenRatio is only logged.
     */
    private Camera.Size getProperSize(List<Camera.Size> pictureSizeList, float screenRatio) {
        Log.i(TAG, "screenRatio=" + screenRatio);
        Collections.sort(pictureSizeList, sizeComparator);
        Camera.Size result = null;
        for (Camera.Size size : pictureSizeList) {
            float curRatio = ((float) size.width) / size.height;
            if (size.width < minWidth)
                continue;
            if (curRatio == 4f / 3) {
                result = size;
                break;
            }
        }
        if (null == result) {
            if (pictureSizeList.size() > 0) {
                result = pictureSizeList.get(pictureSizeList.size() - 1);
            }
        }
        return result;
    }

    private void setDispaly(Camera.Parameters parameters, Camera camera) {
        // API level 8 and up rotates the preview 90 degrees; older versions only set the JPEG
        // rotation parameter.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO)
            setDisplayOrientation(camera, 90);
        else {
            parameters.setRotation(90);
        }

    }

    /**
     * Calls setDisplayOrientation through reflection. getMethod throws if the method is missing,
     * so any failure is only logged and the orientation stays unchanged.
     */
    private void setDisplayOrientation(Camera camera, int angle) {
        Method downPolymorphic;
        try {
            downPolymorphic = camera.getClass().getMethod("setDisplayOrientation", new Class[]{int.class});
            if (downPolymorphic != null)
                downPolymorphic.invoke(camera, new Object[]{angle});
        } catch (Exception e) {
            Log.e("Came_e", "图像出错");
        }
    }

    /**
     * Parameters last built by initCamera; the shutter writes the flash mode into them and applies
     * them again.
     */
    Camera.Parameters myParameters;
    /**
     * Receives the JPEG data, since initCamera set that format. The bitmap is rotated to portrait
     * (270 degrees for the front camera, 90 for the back) and scaled to the screen width by
     * mHeight. Front-camera output also passes through CommonUtil.convertBmp, and saving happens
     * off the main thread.
     */
    Camera.PictureCallback picture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            LogUtil.d("--takePicture onPictureTaken ==");
            Bitmap bitmap = null;
            if (cameraPosition == CAMERA_FRONT) {
                bitmap = CommonUtil.convertBmp(CommonUtil.cameraBitmap(data, BaseApplication.mScreenWidth, mHeight, 270));
            }
            if (cameraPosition == CAMERA_BACK) {
                bitmap = CommonUtil.cameraBitmap(data, BaseApplication.mScreenWidth, mHeight, 90);
            }
            LogUtil.d("--takePicture atter scale ==");
            new SaveTakePhotoTask().execute(bitmap);
        }
    };

    /**
     * Goes through the camera ids for the first one facing the other way, releases the current
     * camera, then opens and attaches the new one. If the device has none facing the other way,
     * the current camera stays as it is.
     */
    public void changeFaceing() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (cameraPosition == CAMERA_BACK) {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    releaseCamera();
                    mCamera = Camera.open(i);
                    try {
                        mCamera.setPreviewDisplay(mHolder);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Set before initCamera, because initCamera uses it to choose the flash reset
                    // and the focus lock.
                    cameraPosition = CAMERA_FRONT;
                    initCamera();
                    break;
                }
            } else {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    releaseCamera();
                    mCamera = Camera.open(i);
                    try {
                        mCamera.setPreviewDisplay(mHolder);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    cameraPosition = CAMERA_BACK;
                    // Same order for the back camera: initCamera resets the flash icon to auto and
                    // unlocks focus.
                    initCamera();
                    break;
                }
            }
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Camera.open() opens the first back-facing camera, so the position is reset to back to
        // match. When a camera is already held, nothing is reopened.
        if (mCamera == null) {
            mCamera = Camera.open();
            try {
                cameraPosition = CAMERA_BACK;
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
        // Each size change starts an autofocus; mAutoFocusCallback reconfigures the camera only
        // after a successful focus.
        mCamera.autoFocus(mAutoFocusCallback);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing the camera here hands it back to the system. releaseCamera also nulls mCamera,
        // so the next surfaceCreated opens it again.
        releaseCamera();
        mSurfaceView = null;
    }

    /**
     * Needs an open mCamera. It sets autofocus if supported, picks 4:3 picture and preview sizes,
     * sets JPEG at quality 100 and a 90-degree display orientation, then applies the parameters
     * and starts the preview.
     */
    private void initCamera() {

        myParameters = mCamera.getParameters();
        if (myParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            myParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        try {
            mCamera.setParameters(myParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<Camera.Size> pictureSizeList = myParameters.getSupportedPictureSizes();
        for (Camera.Size size : pictureSizeList) {
            Log.i(TAG, "myParameters pictureSizeList size.width=" + size.width +
                    "  size.height=" + size.height);
        }
        Camera.Size picSize = getProperSize(pictureSizeList, ((float) mHeight) / BaseApplication.mScreenWidth);
        if (null == picSize) {
            Log.i(TAG, "null == picSize");
            // With no supported sizes reported, the camera's current picture size is kept.
            picSize = myParameters.getPictureSize();
        }
        Log.i(TAG, "myParameters icSize.width=" + picSize.width + "  picSize.height="
                + picSize.height);
        myParameters.setPictureSize(picSize.width, picSize.height);

        List<Camera.Size> previewSizeList = myParameters.getSupportedPreviewSizes();
        for (Camera.Size size : previewSizeList) {
            Log.i(TAG, "myParameters previewSizeList size.width=" + size.width +
                    "  size.height=" + size.height);
        }
        Camera.Size preSize = getProperSize(previewSizeList, ((float) mHeight) / BaseApplication.mScreenWidth);
        // Unlike the picture size, a missing preview size leaves the camera's own default in
        // place.
        if (null != preSize) {
            Log.i(TAG, "myParameters preSize.width=" + preSize.width + "  preSize.height="
                    + preSize.height);
            myParameters.setPreviewSize(preSize.width, preSize.height);
        }

        myParameters.setJpegQuality(100);
        myParameters.setPictureFormat(ImageFormat.JPEG);

        // The front camera keeps focus locked, so onCameraFocus never starts sensor or touch focus
        // on it. Switching to the back camera resets the flash cycle and its icon to auto.
        if (cameraPosition == CAMERA_BACK) {
            mFlashMode = 0;
            mFlashImg.setImageResource(R.drawable.header_flight_auto_2);
            mSensorControler.unlockFocus();
        } else {
            mSensorControler.lockFocus();
        }
        setDispaly(myParameters, mCamera);
        mCamera.setParameters(myParameters);
        mCamera.startPreview();
    }
    /**
     * Sorts by width only. Sizes of equal width compare as equal and keep their reported order,
     * since Collections.sort is stable. So of 1280x720 and 1280x960, getProperSize still finds the
     * 4:3 one.
     */
    public class CameraSizeComparator implements Comparator<Camera.Size> {
        //按照宽度升序排列
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            if (lhs.width == rhs.width) {
                return 0;
            } else if (lhs.width > rhs.width) {
                return 1;
            } else {
                return -1;
            }
        }

    }
    private CameraSizeComparator sizeComparator = new CameraSizeComparator();

    /**
     * Safe to call twice, because mCamera is checked and then cleared; the preview callback is
     * removed before release.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onStart() {
        // Sensor focus resumes only while the camera is shown. onStop locks focus and stops the
        // sensor, so this undoes that on return.
        if (mDragLayout != null && mDragLayout.isOpen()) {
            mSensorControler.onStart();
            mSensorControler.unlockFocus();
        }
        if (refreshAlbum) {
            initAlbum();
            refreshAlbum = false;
        }
        TCAgent.onPageStart(getActivity(), "首页");
        super.onStart();
    }

    @Override
    public void onStop() {
        mSensorControler.lockFocus();
        mSensorControler.onStop();
        TCAgent.onPageEnd(getActivity(), "首页");
        super.onStop();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        getActivity().unregisterReceiver(mHomeKeyEventReceiver);
        super.onDestroy();
    }

    /**
     * Flash cycle 0 auto, 1 torch, 2 off. flashClick advances it, the shutter applies it, and
     * initCamera resets it to 0 on the back camera.
     */
    int mFlashMode = 0;

    /**
     * Changes only this field and its icon, never the camera; the shutter applies the mode. Taps
     * do nothing on the front camera or before the camera is set up.
     */
    public void flashClick() {
        if (cameraPosition == CAMERA_BACK && mCamera != null) {
            if (myParameters != null) {
                if (mFlashMode == 0) {
                    mFlashMode = 1;
                    mFlashImg.setImageResource(R.drawable.header_flight_open_2);
                } else if (mFlashMode == 1) {
                    mFlashMode = 2;
                    mFlashImg.setImageResource(R.drawable.header_flight_close_2);
                } else if (mFlashMode == 2) {
                    mFlashMode = 0;
                    mFlashImg.setImageResource(R.drawable.header_flight_auto_2);
                }
            }
        }
    }

    /*********保存拍摄好的图片**********/
    class SaveTakePhotoTask extends AsyncTask<Bitmap, Object, String> {
        /**
         * Runs CommonUtil.saveTakePhoto on a background thread; it returns the saved file's path
         * for onPostExecute.
         */
        @Override
        protected String doInBackground(Bitmap... params) {
            return CommonUtil.saveTakePhoto(BaseApplication.mContext, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            LogUtil.d("--takePicture finish ==");
            TCAgent.onEvent(getActivity(), "图片制作", "拍照制作");
            // 调整封面
            UCropActivity.start(getActivity(), result);
            int index = result.lastIndexOf("/");
            String photoName = result.substring(index + 1, result.length());
            CommonUtil.addToGallery(BaseApplication.mContext, result, photoName);
            refreshAlbum = true;
        }
    }

    // 获取任务相关初始化参数
    public void getTaskParam() {
        // On success stores polling_params in BaseApplication.mTaskParam; a failure keeps the
        // previous value.
        ResponseHandlerInterface response = new BaseJsonHandler<TaskResponse>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, TaskResponse response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                if (response != null) {
                    BaseApplication.mTaskParam = response.polling_params;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, TaskResponse errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
            }

            @Override
            protected TaskResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return mGson.fromJson(rawJsonData, TaskResponse.class);
            }
        };
        HttpManager.getInstance().getTaskParam(response);
    }

    @SuppressLint("InflateParams")
    public void showAlbumDialog() {
        // If the dialog is already showing, nothing changes and this new layout is discarded.
        // Otherwise a bottom-aligned dialog is built, full width and the screen height less the
        // title bar.
        RelativeLayout albumLayout = (RelativeLayout) mInflater.inflate(R.layout.album_pop, null);
        if (mAlbumDialog != null && mAlbumDialog.isShowing()) {
        } else {
            int height = BaseApplication.mScreenHeight - BaseApplication.getResDimen(R.dimen.common_title_height);
            mAlbumDialog = buildAlertDialog(albumLayout, BaseApplication.mScreenWidth, height, Gravity.BOTTOM);
            ListView listView = (ListView) albumLayout.findViewById(R.id.album_pop_list);
            AlbumListAdapter adapter = new AlbumListAdapter();
            final List<ImageBucket> bucketList = AlbumHelper.getHelper().getImagesBucketList(false, mSelectPosition);
            adapter.setData(bucketList);
            adapter.setAdatperCallBack(new AlbumListAdapter.AdapterCallBack() {
                @Override
                public void onItemClick(ImageBucket imageBucket, int position) {
                    // Moves the selected flag from the old index to the tapped one and shows that
                    // bucket's images in the grid under its name; the index survives into the next
                    // list.
                    bucketList.get(mSelectPosition).isSelected = false;
                    bucketList.get(position).isSelected = true;
                    mSelectPosition = position;
                    mImageGridAdapter.setData(imageBucket.imageList);
                    mTitleTxt.setText(imageBucket.bucketName);
                    mAlbumDialog.dismiss();
                }
            });
            listView.setAdapter(adapter);
            mSelectIcon.setImageResource(R.drawable.header_sub_close);

            mAlbumDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mSelectIcon.setImageResource(R.drawable.header_sub_open);
                }
            });
            mAlbumDialog.show();
        }
    }

    /**
     * A new popup is built on each open; this field holds the current one so the next title tap
     * can dismiss it.
     */
    private PopupWindow mAlbumPopup;
    /**
     * Index of the chosen album bucket. It is passed to getImagesBucketList on each rebuild and
     * updated when a bucket is tapped.
     */
    int mSelectPosition = 0;

    /**
     * Toggles the album list. Showing it at the title layout's height, measured from the root's
     * top, places it just below the title bar; the dismiss listener puts the open icon back.
     */
    public void showAlbumPop(View view) {
        if (mAlbumPopup != null && mAlbumPopup.isShowing()) {
            mAlbumPopup.dismiss();

        } else {
            mAlbumPopup = initPopupWindowView();
            mAlbumPopup.showAtLocation(mRootLayout, Gravity.NO_GRAVITY, 0, mAlbumTitleLayout.getHeight());

            mAlbumPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {//popupwindow dismiss
                @Override
                public void onDismiss() {
                    mSelectIcon.setImageResource(R.drawable.header_sub_open);
                }
            });
        }
    }

    /**
     * Fills the popup with a fresh bucket list; tapping a bucket swaps the grid data, retitles the
     * screen and closes the popup. Focusable plus outside-touchable lets a back press or an
     * outside tap dismiss it. The background drawable is set because older platform versions
     * ignore outside touches without one.
     */
    public PopupWindow initPopupWindowView() {
        RelativeLayout albumLayout = (RelativeLayout) mInflater.inflate(R.layout.album_pop, null);
        int height = BaseApplication.mScreenHeight - BaseApplication.getResDimen(R.dimen.common_title_height);
        PopupWindow popup = new PopupWindow(albumLayout, BaseApplication.mScreenWidth, height);
        ListView listView = (ListView) albumLayout.findViewById(R.id.album_pop_list);
        AlbumListAdapter adapter = new AlbumListAdapter();
        final List<ImageBucket> bucketList = AlbumHelper.getHelper().getImagesBucketList(false, mSelectPosition);
        adapter.setData(bucketList);
        adapter.setAdatperCallBack(new AlbumListAdapter.AdapterCallBack() {
            @Override
            public void onItemClick(ImageBucket imageBucket, int position) {
                bucketList.get(mSelectPosition).isSelected = false;
                bucketList.get(position).isSelected = true;
                mSelectPosition = position;
                mImageGridAdapter.setData(imageBucket.imageList);
                mTitleTxt.setText(imageBucket.bucketName);
                mAlbumPopup.dismiss();
            }
        });
        listView.setAdapter(adapter);
        // Switched to the close icon while the popup is open; the dismiss listener in showAlbumPop
        // switches it back.
        mSelectIcon.setImageResource(R.drawable.header_sub_close);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        //点击弹出框以外窗口消失
        popup.setOutsideTouchable(true);
        return popup;
    }
}
