/*
 * Shows the signed-in user's account page: nickname, avatar, a password-change row for "system"
 * accounts, and logout. Taps open child pages (UserUpdateFragment, ModifyPasswordFragment,
 * AlbumFragment) in the same container, which is held in mFragmentId. Results come back as
 * EventBus events handled in onEventMainThread. A new avatar goes from a picked file, through a
 * cached or freshly requested STS token, to an OSS upload, and then to updateAvatar, which sends
 * the server the object key kept in objectKey. EventBus registration lasts from onCreate to
 * onDestroy, so events still arrive while the view is not shown.
 */
package com.bradaria.motupai.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.bradaria.motupai.R;
import com.bradaria.motupai.album.AlbumFragment;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.camera.CropperActivity;
import com.bradaria.motupai.event.GetSTSTokenEvent;
import com.bradaria.motupai.event.SelectPictureEvent;
import com.bradaria.motupai.event.UpdateInfoEvent;
import com.bradaria.motupai.event.UpdateLoginStatusEvent;
import com.bradaria.motupai.login.NeedLoginFragment;
import com.bradaria.motupai.mode.response.BaseResponse;
import com.bradaria.motupai.mode.response.UserResponse;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.bradaria.motupai.utils.SharedPreferencesUtil;
import com.loopj.android.http.ResponseHandlerInterface;
import com.tendcloud.tenddata.TCAgent;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

/** 个人信息页面 */
@EFragment(value = R.layout.user_info)
public class UserInfoFragment extends NeedLoginFragment {

    /**
     * Tag passed to BaseActivity.add along with the fragment.
     */
    static final String TAG = "user_info";

    /**
     * Root of the page layout. onCreateView returns it and uses whether it is null to tell a new
     * view from a kept one.
     */
    @ViewById(R.id.user_info_root)
    RelativeLayout mRootLayout;

    @ViewById(R.id.user_info_nick_value_txt)
    TextView mNickTxt;

    /**
     * Password-change row, shown only for accounts whose user_type is "system".
     */
    @ViewById(R.id.user_info_modify_password_layout)
    RelativeLayout mModifyLayout;

    @ViewById(R.id.user_info_avatar)
    ImageView mAvatarImg;

    /**
     * Kept so that a second tap while the dialog is showing does not build another one.
     */
    Dialog mLogoutDialog;

    Dialog mSelectAvatarDialog;

    /**
     * True when onCreateView found no kept root view. Only then does initView fill the views from
     * the current user.
     */
    boolean mIsFirstLoad = true;

    LayoutInflater mInflater;

    /**
     * Created in onCreate on the main thread, so runnables posted to it from OSS callbacks run on
     * the UI thread.
     */
    Handler mHandler;

    /**
     * Output file of the current camera capture. gotoCamera sets it and onActivityResult reads it.
     */
    File file;

    /**
     * Request code that onActivityResult matches to recognise the camera's result.
     */
    int TAKE_PHOTO_REQUEST = 103;

    /**
     * OSS key of the latest upload. upload sets it and updateAvatar sends it, so a second upload
     * in between would replace the key that gets sent.
     */
    public String objectKey;

    /**
     * Last picture picked for the avatar, kept so that the upload can start after a token refresh.
     */
    public String mFilePath;

    /**
     * Builds the fragment through its generated subclass UserInfoFragment_ and adds it to the
     * current activity. The container id goes into the arguments for initArgs to store as
     * mFragmentId. BaseApplication.mCurrentActivity must be a BaseActivity, or the cast fails.
     */
    public static void add(int containerViewId) {
        Bundle args = new Bundle();
        args.putInt("fragment_id", containerViewId);
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext, UserInfoFragment_.class.getName(), args);
        ((BaseActivity) BaseApplication.mCurrentActivity).add(containerViewId, fragment, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before the EventBus registration, because an event can start an upload whose
        // callback posts to this handler.
        mHandler = new Handler();
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStart() {
        // TCAgent page start and page end are paired in onStart and onStop.
        TCAgent.onPageStart(getActivity(), "账号管理");
        super.onStart();
    }

    @Override
    public void onStop() {
        TCAgent.onPageEnd(getActivity(), "账号管理");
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept for the two dialogs, which inflate their layouts with it.
        mInflater = inflater;
        super.onCreateView(inflater, container, savedInstanceState);

        LogUtil.d("--mBaseLayout==" + mRootLayout);
        // On a first pass the @ViewById root is still null. When an old root is kept, it is
        // detached from its previous parent and returned as it was, and initView leaves it
        // untouched.
        mIsFirstLoad = mRootLayout == null;
        if (mRootLayout != null && mRootLayout.getParent() != null) {
            ((ViewGroup) mRootLayout.getParent()).removeAllViews();
        }

        return mRootLayout;
    }

    @AfterViews
    public void initView() {

        if (mIsFirstLoad) {

            // With no current user, the nickname, the password row and the avatar keep their
            // layout defaults.
            if (BaseApplication.mCurrentUser != null) {
                mNickTxt.setText(BaseApplication.mCurrentUser.nickname);

                if ("system".equals(BaseApplication.mCurrentUser.user_type)) {
                    mModifyLayout.setVisibility(View.VISIBLE);
                } else {
                    mModifyLayout.setVisibility(View.GONE);
                }

                // The avatar loads from the user's URL, with R.drawable.headimg_null given as the
                // default image.
                HttpManager.getInstance().loadEditAvatar(mAvatarImg, BaseApplication.mCurrentUser.avator_url,
                        R.drawable.headimg_null);
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 300);
        }

    }

    /**
     * The parameter type is Object, so EventBus delivers every posted event here on the main
     * thread. The instanceof chain handles three event types and ignores all others.
     */
    public void onEventMainThread(Object object) {
        if (object instanceof SelectPictureEvent) {
            SelectPictureEvent event = (SelectPictureEvent) object;
            // Type 2 marks a picture picked for the avatar, matching the 2 passed to
            // AlbumFragment.add. The local file is previewed at once, before any
            // upload.
            if (event.type == 2) {
                HttpManager.getInstance().loadEditAvatar(mAvatarImg, "file://" + event.filePath, R.drawable.headimg_null);
                mFilePath = event.filePath;

                // If the token has expired, only a refresh is requested here. The upload then
                // starts in the GetSTSTokenEvent branch below, using mFilePath set above.
                if (SharedPreferencesUtil.isOSSExpried()) {
                    getSTSToken(GetSTSTokenEvent.TYPE_AVATAR);
                } else {
                    upload(event.filePath);
                }

            }
        }
        else if (object instanceof UpdateInfoEvent) {
            UpdateInfoEvent event = (UpdateInfoEvent) object;
            // updateAvatar posts an UpdateInfoEvent with no value. The empty check stops that
            // event from blanking the nickname.
            // While UserUpdateFragment covers this page its views are gone; initView shows the new
            // nickname when the page comes back.
            if (!TextUtils.isEmpty(event.value) && mNickTxt != null) {
                mNickTxt.setText(event.value);
            }
        } else if (object instanceof GetSTSTokenEvent) {
            GetSTSTokenEvent event = (GetSTSTokenEvent) object;
            // mFilePath is never cleared, so every later TYPE_AVATAR token event uploads the last
            // picked file again.
            if (!TextUtils.isEmpty(mFilePath) && event.type == GetSTSTokenEvent.TYPE_AVATAR) {
                upload(mFilePath);
            }
        }
    }

    public void upload(final String filePath) {
        // With no network only a toast appears. The picked picture stays in the preview, but
        // nothing is uploaded.
        if (!CommonUtil.isNetWorkEnable(BaseApplication.mContext)) {
            BaseApplication.showToast(R.string.network_not_connection);
        } else {
            // A new key is built from the user id for each upload. updateAvatar later sends this
            // same key.
            objectKey = HttpManager.getInstance().buildImageName(BaseApplication.mUserId);

            // Reads the STS credentials cached in BaseApplication. Callers must make sure they are
            // current, as the TYPE_AVATAR event handling does.
            String accessKeyId = BaseApplication.mSTSToken.accessKeyId;
            String accessKeySecret = BaseApplication.mSTSToken.accessKeySecret;
            String securityToken = BaseApplication.mSTSToken.securityToken;

            OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId,
                    accessKeySecret, securityToken);

            // A new client is built for each upload from the credentials read just above.
            OSS oss = new OSSClient(BaseApplication.mContext, HttpManager.ossEndpoint(), credentialProvider);

            // Puts the local file into bucket "ms-avator" under the new key.
            PutObjectRequest put = new PutObjectRequest("ms-avator", objectKey, filePath);

            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    // Progress is only logged. The page shows no progress.
                    Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
                }
            });

            // OSS callbacks run off the main thread, so the server update is moved onto the UI
            // thread (through the fragment's handler: it goes on after the user has left the page).
            oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // Only a successful upload leads to updateAvatar. A failure is just logged
                    // below, with no message to the user.
                    Log.d("PutObject", "UploadSuccess");

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateAvatar();
                        }
                    });
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientExcepion,
                                      ServiceException serviceException) {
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

    //修改头像 头像名称
    public void updateAvatar() {
        // Sends objectKey to the server as the new avatar. On an error-free reply it posts an
        // UpdateInfoEvent with no value. On a reply with errors it shows the save-failed toast,
        // but only when errorList has entries.
        ResponseHandlerInterface response = new BaseFragment.BaseJsonHandler<UserResponse>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, UserResponse response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                if (CommonUtil.hasError(response)) {

                    if (response.errorList != null && response.errorList.size() > 0) {
                        BaseApplication.showToast(R.string.common_save_failed);
                    }
                } else {
                    UpdateInfoEvent event = new UpdateInfoEvent();
                    EventBus.getDefault().post(event);
                }
                // Cleared after either branch of a reply that reached onSuccess.
                mIsLoading = false;
            }

            @Override
            protected UserResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                // An empty body, or a body that is just the JSON string "", becomes an empty
                // UserResponse instead of going through Gson.
                if (TextUtils.isEmpty(rawJsonData) || "\"\"".equals(rawJsonData)) {
                    return new UserResponse();
                }
                return mGson.fromJson(rawJsonData, UserResponse.class);
            }
        };

        HttpManager.getInstance().updateAvatar(objectKey, response);
    }

    @Click({ R.id.user_info_back, R.id.user_info_nick_layout, R.id.user_info_modify_password_layout,
            R.id.user_info_logout, R.id.user_info_avatar })
    public void actionClick(View view) {

        switch (view.getId()) {
            case R.id.user_info_back:
                backAction(mFragmentId);
                break;
            // Opens the bottom sheet with the camera, album and cancel choices.
            case R.id.user_info_avatar: {
                showSelectAvatarDialog();
            }
                break;
            case R.id.user_info_nick_layout: {
                String name = "nickname";
                // With no current user, the editor opens with an empty value.
                String value = BaseApplication.mCurrentUser == null ? "" : BaseApplication.mCurrentUser.nickname;
                String title = BaseApplication.getResString(R.string.user_info_nick);
                // The editor is added to this page's container and covers the page until it goes
                // back.
                UserUpdateFragment.add(name, value, title, mFragmentId);
            }
                break;

            case R.id.user_info_modify_password_layout: {
                ModifyPasswordFragment.add(mFragmentId);
            }
                break;

            case R.id.user_info_logout: {
                String title = BaseApplication.getResString(R.string.logout_dialog_title);
                String content = BaseApplication.getResString(R.string.logout_dialog_content);
                showLogoutDialog(title, content);
            }
                break;
        }
    }

    @SuppressLint("InflateParams")
    public void showSelectAvatarDialog() {

        // The content is inflated on every call. A dialog is built and shown only when none is
        // showing, so a repeat tap while the sheet is open does nothing.
        LinearLayout content = (LinearLayout) mInflater.inflate(R.layout.camera_select_dialog, null);
        if (mSelectAvatarDialog == null || !mSelectAvatarDialog.isShowing()) {
            // Full screen width, with the height fitting the content, anchored to the bottom.
            mSelectAvatarDialog = buildAlertDialog(content, BaseApplication.mScreenWidth, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);

            TextView camera = (TextView) content.findViewById(R.id.camera_select_dialog_camera);
            TextView album = (TextView) content.findViewById(R.id.camera_select_dialog_album);
            TextView cancle = (TextView) content.findViewById(R.id.camera_select_dialog_cancel);

            camera.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mSelectAvatarDialog.dismiss();
                    gotoCamera();
                }
            });

            album.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The album opens in this page's container. Its picked picture comes back as a
                    // SelectPictureEvent.
                    AlbumFragment.add(mFragmentId, 2);
                    mSelectAvatarDialog.dismiss();
                }
            });

            cancle.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mSelectAvatarDialog.dismiss();
                }
            });
            mSelectAvatarDialog.show();
        }
    }

    public void gotoCamera() {
        // 调用系统相机
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCamera.putExtra("orientation", 0);

        // The name comes from the current time in milliseconds, so each capture gets its own file.
        file = new File(CommonUtil.getTakePhotoSavePath(), System.currentTimeMillis() + ".jpg");
        Uri u = Uri.fromFile(file);// 调用系统相机申请图片保存路径
        // With EXTRA_OUTPUT, the camera writes the full image to this file instead of returning it
        // in the result Intent. That is why onActivityResult reads the file field and ignores
        // data.
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, u);// 携带额外数据
        startActivityForResult(intentCamera, TAKE_PHOTO_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TAKE_PHOTO_REQUEST) {
            if (resultCode == Activity.RESULT_OK) { // 用户确认拍照操作
                // The captured file goes to the cropping screen. A cancelled capture does nothing.
                CropperActivity.show(file.getAbsolutePath());
            }
        }
    }

    /**
     * Saves a bitmap to the photo folder off the main thread, then opens the cropping screen with
     * the saved path.
     */
    class SaveTakePhotoTask extends AsyncTask<Bitmap, Object, String> {

        @Override
        protected String doInBackground(Bitmap... params) {
            return CommonUtil.saveImage(CommonUtil.getTakePhotoSavePath(), params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            CropperActivity.show(result);

            super.onPostExecute(result);
        }

    }

    /**
     * 退出登录询问对话框
     *
     * */
    @SuppressLint("InflateParams")
    public void showLogoutDialog(String title, String content) {

        // Inflated on every call. As with the avatar sheet, a new dialog is built only when none
        // is showing.
        RelativeLayout dialogView = (RelativeLayout) mInflater.inflate(R.layout.common_alert_dialog, null);
        if (mLogoutDialog == null || !mLogoutDialog.isShowing()) {
            // Screen width less 100 dp, centred.
            mLogoutDialog = buildAlertDialog(dialogView, BaseApplication.mScreenWidth - CommonUtil.dip2px(100),
                    LayoutParams.WRAP_CONTENT, Gravity.CENTER);

            TextView titleTxt = (TextView) dialogView.findViewById(R.id.common_alert_dialog_title);
            TextView contentTxt = (TextView) dialogView.findViewById(R.id.common_alert_dialog_content);
            TextView cancelTxt = (TextView) dialogView.findViewById(R.id.common_alert_dialog_cancel);
            TextView confirmTxt = (TextView) dialogView.findViewById(R.id.common_alert_dialog_confirm);
            confirmTxt.setText(R.string.common_confirm);

            titleTxt.setText(title);
            contentTxt.setText(content);

            confirmTxt.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the logout request starts.
                    mLogoutDialog.dismiss();
                    logoutAction();
                }
            });

            cancelTxt.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLogoutDialog.dismiss();
                }
            });

            mLogoutDialog.show();
        }
    }

    public void logoutAction() {
        // The progress dialog opens in onStart and is hidden in both onSuccess and onFailure.
        // Local logout, the UpdateLoginStatusEvent and clearing the container happen only on an
        // error-free reply while the fragment still has an activity.
        HttpManager.getInstance().logout(new BaseFragment.BaseJsonHandler<BaseResponse>() {
            @Override
            public void onStart() {
                showProgressDialog("", "注销...", 0);
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseResponse response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                if (!CommonUtil.hasError(response) && getActivity() != null) {
                    ((BaseActivity) getActivity()).logout();
                    EventBus.getDefault().post(new UpdateLoginStatusEvent());
                    clearFragment(mFragmentId);
                }
                hideLoadingProgressDialog();
            }

            @Override
            protected BaseResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return mGson.fromJson(rawJsonData, BaseResponse.class);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
                                  BaseResponse errorResponse) {

                // A 200 status reaching onFailure is treated as a body that could not be read, so
                // the data-format toast is shown instead of the network one.
                if (statusCode == 200) {
                    BaseApplication.showToast(R.string.data_format_error);
                } else {
                    BaseApplication.showToast(R.string.network_exception);
                }
                hideLoadingProgressDialog();

            }
        });
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onCreate. Events stop reaching the fragment only here,
        // not when its view goes away.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void clear() {

    }

    @Override
    public void initArgs(Bundle args) {
        // Without arguments, mFragmentId keeps its previous value.
        if (args != null) {
            mFragmentId = args.getInt("fragment_id");
        }
    }

}
