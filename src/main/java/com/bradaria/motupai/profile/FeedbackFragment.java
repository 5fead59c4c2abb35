/*
 * Collects a feedback message, a contact field and an optional picture, and submits them. The
 * commit button leads to uploadAction. Without a picture, it calls feedback() at once. With a
 * picture, it first stores the picture in OSS under a new objectKey, using the STS credentials
 * held in BaseApplication; if those have expired, it first asks for new ones through getSTSToken
 * and waits for the GetSTSTokenEvent. When the upload succeeds, feedback() is posted, and it sends
 * the text together with that objectKey. EventBus stays registered from onCreate to onDestroy, so
 * the picture choice and the token event still arrive while the view is destroyed.
 */
package com.bradaria.motupai.profile;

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
import com.bradaria.motupai.album.AlbumFragment;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.event.GetSTSTokenEvent;
import com.bradaria.motupai.event.SelectPictureEvent;
import com.bradaria.motupai.login.NeedLoginFragment;
import com.bradaria.motupai.mode.response.BaseResponse;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.bradaria.motupai.utils.SharedPreferencesUtil;
import com.tendcloud.tenddata.TCAgent;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EFragment(R.layout.feedback)
public class FeedbackFragment extends NeedLoginFragment {

    /**
     * Tag under which add() puts this fragment into the activity.
     */
    static final String TAG = "feedback";
    LayoutInflater mInflater;
    Handler mHandler;

    @ViewById(R.id.feedback_root)
    public RelativeLayout mRootLayout;

    @ViewById(R.id.feedback_content_ext)
    public EditText mfeedbackContent;

    @ViewById(R.id.feedback_contact_ext)
    public EditText mfeedbackContact;

    @ViewById(R.id.feedback_action_commit)
    public TextView mUploadTxt;

    @ViewById(R.id.feedback_picture)
    public ImageView mFeedBackPic;

    /**
     * Local path of the chosen picture; when it is non-empty, commit uploads the picture before it
     * sends the text.
     */
    String mUploadPath;

    /**
     * OSS key of the last upload, sent with the feedback; it stays null until upload() runs.
     */
    String objectKey;

    /**
     * The container id goes in "fragment_id", which initArgs reads back, so back and the album
     * open in the same container.
     */
    public static void add( int containerViewId) {
        Bundle bundle = new Bundle();
        bundle.putInt("fragment_id", containerViewId);
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext, FeedbackFragment_.class.getName(), bundle);
        ((BaseActivity)BaseApplication.mCurrentActivity).add(containerViewId, fragment, TAG);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The OSS completion callback runs on a worker thread, and upload() uses this main-thread
        // handler to hand feedback() back to the UI thread.
        mHandler = new Handler();
        // Registering in onCreate rather than with the view keeps events coming while the album
        // screen covers this one.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    boolean mIsFirstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.d("--mBaseLayout==" + mRootLayout);
        // A root layout that is already bound means this view survives from an earlier creation,
        // and initView then skips the first-time setup.
        mIsFirstLoad = mRootLayout == null;
        if (mRootLayout != null){

        }

        return mRootLayout;
    }


    /**
     * Because the parameter type is Object, this method receives every event posted on the default
     * bus, so each type is checked by instanceof.
     */
    public void onEventMainThread(Object object) {
        if (object instanceof SelectPictureEvent) {
            SelectPictureEvent event = (SelectPictureEvent) object;
            // 4 is the request type that actionClick passes to AlbumFragment.add, so choices made
            // for other screens are ignored.
            if (event.type ==  4) {
                // 相册盖住本界面时视图已销毁，回来时由 initView 显示图片
                mUploadPath = event.filePath;
            }
            // 上传图片
        } else if (object instanceof GetSTSTokenEvent) {
            GetSTSTokenEvent event = (GetSTSTokenEvent) object;

            // TYPE_FEEDBACK matches the getSTSToken call in uploadAction: the upload waiting for a fresh token
            // starts here, and only if a picture was chosen.
            if (!TextUtils.isEmpty(mUploadPath) && event.type == GetSTSTokenEvent.TYPE_FEEDBACK)
                upload(mUploadPath);
        }
    }

    @Override
    public void onStart() {
        TCAgent.onPageStart(getActivity(),"意见反馈");
        super.onStart();
    }

    @Override
    public void onStop() {
        TCAgent.onPageEnd(getActivity(),"意见反馈");
        super.onStop();
    }

    @AfterViews
    public void initView() {
        if (mIsFirstLoad){
            // Makes the root consume touches, so clicks don't fall through to the screen
            // underneath.
            mRootLayout.setOnClickListener(null);
        }
        // Runs on every view creation, so a picture chosen while the view was gone is shown,
        // scaled down, as soon as it returns.
        if (!TextUtils.isEmpty(mUploadPath)) {
            mFeedBackPic.setImageBitmap(CommonUtil.resizeBitmap(mUploadPath));
        }


    }

    @Click({R.id.feedback_back, R.id.feedback_picture, R.id.feedback_action_commit, R.id.feedback_action_cancel})
    public void actionClick(final View view) {
        switch (view.getId()) {
            case R.id.feedback_back:
            	backAction(mFragmentId);
                break;
            case R.id.feedback_picture: {
                // The result comes back as a SelectPictureEvent of type 4.
                AlbumFragment.add(mFragmentId, 4);
                break;
            }
            case R.id.feedback_action_commit: {
                uploadAction ();
                break;
            }
            case R.id.feedback_action_cancel: {
                // Cancel clears only the message; the contact and the chosen picture stay.
                mfeedbackContent.setText("");
                break;
            }
            default:{
                break;
            }
        }

		// Runs after every button, so the keyboard is hidden on the message field whatever was
		// tapped.
		showSoftKeyBoard(mfeedbackContent,false);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE) // 上传失败的回调不在主线程
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void afterLoading() {
        // Re-enables the commit button that uploadAction disabled, so the next submission can
        // start.
        mUploadTxt.setClickable(true);
        hideLoadingProgressDialog();
    }

    /**
     * 上传
     */

    public void uploadAction () {

        // An empty message only shows a hint, and the button is never disabled.
        if (TextUtils.isEmpty(mfeedbackContent.getText())) {
            BaseApplication.showToast(R.string.feedback_content_hint);
        } else {
        	// Disabled to block a second submission while this one runs.
        	mUploadTxt.setClickable(false);
            String title = BaseApplication.getResString(R.string.feedback_commit_ing);
            if (TextUtils.isEmpty(mUploadPath)) {
                // No picture, so nothing is uploaded and objectKey stays null unless an earlier
                // upload set it.
                feedback();
            } else {
                showProgressDialog("", title, 0);
                // When the token has expired, the upload waits for onEventMainThread; otherwise it
                // starts at once with the stored credentials.
                if (SharedPreferencesUtil.isOSSExpried()) {
                    getSTSToken(GetSTSTokenEvent.TYPE_FEEDBACK);
                } else {
                    upload(mUploadPath);
                }
            }
        }
    }

    public void upload(String filePath) {
        // The key is generated before the put, and feedback() later reads this same field, so the
        // server gets the key of the picture just stored.
        objectKey = HttpManager.getInstance().buildImageName(BaseApplication.mUserId);
        String accessKeyId = BaseApplication.mSTSToken.accessKeyId;
        String accessKeySecret = BaseApplication.mSTSToken.accessKeySecret;
        String securityToken = BaseApplication.mSTSToken.securityToken;

        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId
                ,accessKeySecret
                ,securityToken);

        // A new client is built for each upload, so it always uses the credentials read just
        // above.
        OSS oss = new OSSClient(
                BaseApplication.mContext,
                HttpManager.ossEndpoint(),
                credentialProvider);

        // The object goes into the "ms-advice" bucket under objectKey, read from the local file
        // path.
        PutObjectRequest put = new PutObjectRequest("ms-advice", objectKey, filePath);
        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // Progress is only logged and no view is updated.
                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
            }
        });

        // The result comes back off the UI thread, so feedback(), which reads the text fields, is
        // posted to it; after the user has left, the fields are gone and nothing is sent.
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mfeedbackContent != null) {
                            feedback();
                        }
                    }
                });
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // On a failed upload the button is freed again and no feedback is sent.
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

    /**
     * Snapshots of the two text fields, taken when feedback() starts the request.
     */
    String mContent, mMobile;
    public void feedback () {

        // Reads the views, so it must run on the UI thread while the view exists; upload() ensures
        // this through mHandler and its null check.
        mContent =  mfeedbackContent.getText().toString();
        mMobile = mfeedbackContact.getText().toString();
        BaseFragment.BaseJsonHandler<BaseResponse> response = new BaseFragment.BaseJsonHandler<BaseResponse>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseResponse response) {
                super.onSuccess(statusCode, headers, rawJsonResponse, response);
                afterLoading();
                // The toast, the cleared field and the back step happen only when the response
                // carries no error; otherwise the user stays here with the text intact.
                if (!CommonUtil.hasError(response)) {
                    BaseApplication.showToast(R.string.feedback_commit);
                    // 离开本页后才到的回答：视图已释放，本页也已不在最上面
                    if (mfeedbackContent != null) {
                        mfeedbackContent.setText("");
                        backAction(mFragmentId);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseResponse errorResponse) {
                afterLoading();
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
            }

            @Override
            protected BaseResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {

                BaseResponse response = null;
                try {
                    // A malformed body is logged and returned as null instead of throwing.
                    response = mGson.fromJson(rawJsonData, BaseResponse.class);
                }catch (Exception e)
                {
                    LogUtil.e(BaseApplication.getResString(R.string.data_format_error));
                }

                return response;
            }
        };

        // Sends the user id, the message, the picture key and the contact.
        HttpManager.getInstance().feedback(BaseApplication.mUserId, mContent, objectKey,mMobile, response);
    }

    @Override
    public void clear() {

    }


    @Override
    public void initArgs(Bundle bundle) {
        // Only the container id is needed; the fragment has no other arguments.
        if (bundle != null) {
            mFragmentId = bundle.getInt("fragment_id");
        }
    }
}
