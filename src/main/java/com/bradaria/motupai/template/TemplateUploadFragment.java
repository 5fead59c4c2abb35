/*
 * Publishes a local image as a template: the image is previewed, a title and a description are
 * required, and a public or private choice is sent along. The upload button either renews an
 * expired STS token and waits for the matching bus event, or goes straight to upload. upload puts
 * the file to OSS under a fresh object key and, once that succeeds, calls templateCreate on the UI
 * thread to register the template with the server under the same key. mIsLoading keeps one upload
 * in flight, and afterLoading closes the progress dialog and releases the flag on every end path.
 */
package com.bradaria.motupai.template;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.event.GetSTSTokenEvent;
import com.bradaria.motupai.event.TemplateUploadEvent;
import com.bradaria.motupai.login.NeedLoginFragment;
import com.bradaria.motupai.mode.Template;
import com.bradaria.motupai.mode.response.ResponseCallBack;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.SharedPreferencesUtil;
import com.tendcloud.tenddata.TCAgent;

import de.greenrobot.event.EventBus;

import okhttp3.Headers;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * @Description 模板上传
 */
@EFragment(R.layout.template_upload)
public class TemplateUploadFragment extends NeedLoginFragment {

    /**
     * Used as the fragment tag when add() places this screen.
     */
    final static String TAG = "template_upload";

    @ViewById(R.id.template_upload_root)
    View mRootLayout;

    @ViewById(R.id.template_upload_img)
    ImageView mUploadImg;

    @ViewById(R.id.template_upload_title_ext)
    EditText mTitleExt;

    @ViewById(R.id.template_upload_desc_ext)
    EditText mDescExt;

    @ViewById(R.id.template_upload_is_open_icon)
    ImageView mIsOpenIcon;

    @ViewById(R.id.template_upload_is_open_text)
    TextView mIsOpenTxt;

    @ViewById(R.id.template_upload_action)
    TextView mUploadAction;

    /**
     * Path of the local image, taken from the arguments; it is both previewed and uploaded.
     */
    String mFilePath;
    String mTitle;
    String mDesc;
    String mImgUrl;
    boolean mOsOpen;
    /**
     * Starts as public; sent to the server as "1" for public and "0" for private.
     */
    boolean mIsOpen = true;
    /**
     * Keeps a 680:510 aspect for a preview 36 dp narrower than the screen; with a 1080 px screen
     * and 36 dp = 108 px, the height is 972 * 510 / 680 = 729 px, and multiplying before dividing
     * keeps integer precision.
     */
    int mImgHeight = (BaseApplication.mScreenWidth - CommonUtil.dip2px(36)) * 510 / 680;

    /**
     * Builds the arguments read by initArgs, instantiates the generated subclass and adds it to
     * the current activity under TAG.
     */
    public static void add(int containerViewId, String filePath) {
        Bundle args = new Bundle();
        args.putString("file_path", filePath);
        args.putInt("fragment_id", containerViewId);
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext, TemplateUploadFragment_.class.getName(), args);
        ((BaseActivity) BaseApplication.mCurrentActivity).add(containerViewId, fragment, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created on the main thread; the background OSS and HTTP callbacks post their UI work
        // through it.
        mHandler = new Handler();
        // Registered for the whole fragment lifetime and unregistered in onDestroy, so a token
        // event still reaches the fragment while its view is rebuilt.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }
    boolean mIsFirstLoad = true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // mRootLayout is null only before the first view creation; a reused root is detached from
        // its old parent before being returned.
        mIsFirstLoad = mRootLayout == null;
        if (mRootLayout != null && mRootLayout.getParent() != null) {
            ((ViewGroup) mRootLayout.getParent()).removeAllViews();
        }
        return mRootLayout;
    }

    @Override
    public void onStart() {
        TCAgent.onPageStart(getActivity(), "\u6a21\u677f\u4e0a\u4f20");
        super.onStart();
    }

    @Override
    public void onStop() {
        TCAgent.onPageEnd(getActivity(), "\u6a21\u677f\u4e0a\u4f20");
        super.onStop();
    }

    /**
     * Receives every object posted on the default bus, on the main thread. Only a token event of
     * TYPE_TEMPLATE, the type requested by the upload button, resumes the pending upload.
     */
    public void onEventMainThread(Object object) {
        if(object instanceof  GetSTSTokenEvent){
            GetSTSTokenEvent event =((GetSTSTokenEvent)object);
            // A token event of another type, or a missing file path, is ignored.
            if(!TextUtils.isEmpty(mFilePath) && event.type == GetSTSTokenEvent.TYPE_TEMPLATE){
                upload(mFilePath);
            }
        }
    }

    @AfterViews
    public void initView() {
        //点击消耗事件
        mRootLayout.setOnClickListener(null);
        if(mIsFirstLoad){
            // The preview height is set on the existing layout params object before the view is
            // drawn.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mUploadImg.getLayoutParams();
            lp.height = mImgHeight;
            isOpenAction();
            // decodeFile gives null for an unreadable file, which leaves the image view empty.
            mUploadImg.setImageBitmap(BitmapFactory.decodeFile(mFilePath));
        }
    }

    /**
     * Keeps the icon's selected state, the label text and its color in line with mIsOpen; it runs
     * on first layout and after each toggle.
     */
    public void isOpenAction(){
        mIsOpenIcon.setSelected(mIsOpen);
        if(mIsOpen){
            mIsOpenTxt.setText(R.string.template_upload_open);
            mIsOpenTxt.setTextColor(BaseApplication.getResColor(R.color.action_bg));
        }else{
            mIsOpenTxt.setText(R.string.template_upload_not_open);
            mIsOpenTxt.setTextColor(BaseApplication.getResColor(R.color.text_color_content));
        }
    }

    @Click({R.id.template_upload_title_back, R.id.template_upload_is_open_icon,
            R.id.template_upload_is_open_text, R.id.template_upload_action})
    public void actionClick(View v) {
        switch (v.getId()) {
            case R.id.template_upload_title_back:
                backAction(mFragmentId);
                break;
            case R.id.template_upload_is_open_text:
            case R.id.template_upload_is_open_icon:
                // Icon and label toggle the same flag, so either one can be tapped.
                mIsOpen = !mIsOpen;
                isOpenAction();
                break;
            case R.id.template_upload_action:
                // An expired STS token is renewed first; the upload then starts from
                // onEventMainThread when the TYPE_TEMPLATE token event arrives.
                if(SharedPreferencesUtil.isOSSExpried()){
                    getSTSToken(GetSTSTokenEvent.TYPE_TEMPLATE);
                }else{
                    upload(mFilePath);
                }
                break;
        }
    }

    /**
     * Returns true only when both title and description are non-empty; only the first missing
     * field gets a toast, and whitespace alone counts as filled in.
     */
    public boolean checkRequried() {
        boolean valid = false;
        if (TextUtils.isEmpty(mTitleExt.getText())) {
            BaseApplication.showToast(R.string.title_required);
        } else {
            mTitle = mTitleExt.getText().toString();
            if (TextUtils.isEmpty(mDescExt.getText())) {
                BaseApplication.showToast(R.string.desc_required);
            } else {
                mDesc = mDescExt.getText().toString();
                valid = true;
            }
        }

        return valid;
    }

    /**
     * Needs mTitle, mDesc and objectKey to be set already, which upload ensures by validating
     * first and then only calling this after a successful put.
     */
    public void templateCreate() {
        ResponseCallBack<Template> response = new ResponseCallBack<Template>() {
            @Override
            public void onSuccess(int statusCode, Headers headers,
                                  String rawJsonResponse, Template response) {
                // Every outcome closes the progress dialog and releases mIsLoading before anything
                // else.
                afterLoading();
                if (CommonUtil.hasError(response)) {
                    BaseApplication.showToast(R.string.data_format_error);
                } else if (isAdded()) { // not when the user has left the screen meanwhile
                    backAction(mFragmentId);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                afterLoading();
            }

            @Override
            public Template parseResponse(String rawJsonData, Headers headers, boolean isFailure) {
                // This method decides the outcome itself and always returns null. A "location"
                // header means the template was created, so the toast and back navigation are
                // posted to the UI thread, on the fragment's handler (it outlives the screen). An
                // empty body without that header counts as failure; otherwise the body is parsed
                // and handed to onSuccess on the UI thread, which goes back only when it carries
                // no error.
                String headerUrl = headers.get("location");
                if (!TextUtils.isEmpty(headerUrl)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            BaseApplication.showToast(R.string.upload_success);
                            EventBus.getDefault().post(new TemplateUploadEvent());
                            if (isAdded()) { // not when the user has left the screen meanwhile
                                backAction(mFragmentId);
                            }
                        }
                    });
                } else if (TextUtils.isEmpty(rawJsonData)) {
                    onFailure(new Throwable());
                } else {
                    final Template t = mGson.fromJson(rawJsonData, Template.class);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess(200, headers, rawJsonData, t);
                        }
                    });
                }
                // The success and failure paths have all run or been posted by the time this
                // returns.
                return null;
            }
        };
        // objectKey ties the server record to the file just put to OSS; the open flag is sent as
        // "1" or "0".
        HttpManager.getInstance().templateUpload(mTitle, mDesc, BaseApplication.mUserId, objectKey, mIsOpen ?"1":"0", response);
    }
    /**
     * Written by upload before the put and read by templateCreate afterwards; a later upload
     * replaces it.
     */
    String objectKey;
    /**
     * Runs both from the button and from the token event; validation comes first, so invalid input
     * returns without showing the dialog.
     */
    public void upload(String filePath) {
        if(!checkRequried()){
            mIsLoading = false;
            return;
        }
        String progressStr = BaseApplication.getResString(R.string.template_upload_ing);
        // The dialog is shown before the network and in-flight checks, and each failure branch
        // closes it through afterLoading.
        showProgressDialog("", progressStr, 0);
        if (!CommonUtil.isNetWorkEnable(BaseApplication.mContext)) {
            BaseApplication.showToast(R.string.network_not_connection);
            afterLoading();
        } else if (!mIsLoading) {
            mIsLoading = true;
            // A fresh object key is built for each attempt from the user id.
            objectKey = HttpManager.getInstance().buildImageName(BaseApplication.mUserId);
            // Credentials come from the STS token held in BaseApplication; the button path renews
            // an expired token before reaching here.
            String accessKeyId = BaseApplication.mSTSToken.accessKeyId;
            String accessKeySecret = BaseApplication.mSTSToken.accessKeySecret;
            String securityToken = BaseApplication.mSTSToken.securityToken;
            OSSStsTokenCredentialProvider credentialProvider =
                    new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
            // A new OSS client is built for each upload with the current credentials.
            OSS ossClient = new OSSClient(BaseApplication.mContext, HttpManager.ossEndpoint(), credentialProvider);
            // The file goes to the "ms-template-task-input" bucket under objectKey.
            PutObjectRequest put = new PutObjectRequest("ms-template-task-input", objectKey, filePath);
            put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                @Override
                public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                    // Progress is only logged; the dialog shows no percentage.
                    Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
                }
            });

            // The completion callbacks are not on the main thread, so templateCreate is posted to
            // the UI thread after a successful put, on the fragment's handler: the user may have
            // left the screen by then.
            ossClient.asyncPutObject(put,
                    new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                        @Override
                        public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                            Log.d("PutObject", "UploadSuccess");

                            mImgUrl = "http://ms-template-task-input.oss-cn-beijing.aliyuncs.com/" + objectKey;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    templateCreate();
                                }
                            });

                        }

                        @Override
                        public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                            // A failed put ends the attempt without calling templateCreate; the
                            // details are only logged.
                            afterLoading();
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

    /**
     * Called on each end path (no network, failed put, server answer), so the dialog never stays
     * up and the next upload is allowed.
     */
    public void afterLoading() {
        hideLoadingProgressDialog();
        mIsLoading = false;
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
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void clear() {

    }

    @Override
    public void initArgs(Bundle args) {
        // Reads the keys written by add(); a null bundle leaves the fields unset.
        if (args != null) {
            mFragmentId = args.getInt("fragment_id");
            mFilePath = args.getString("file_path");
        }
    }
}
