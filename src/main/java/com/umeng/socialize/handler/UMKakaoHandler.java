/*
 * Connects the share framework to Kakao. onCreate starts the Kakao SDK and sets the app key.
 * authorize runs an authorization-code login and has call swap the code for tokens on a background
 * thread, and the tokens are saved in a KakaoSharepreference. share and getPlatformInfo first
 * check that the saved auth is valid; if not, they authorize and call themselves again on success.
 * Otherwise setToken loads the saved tokens into the Kakao Session before a KakaoStory post or
 * profile request. onActivityResult must pass results to the Session so the login flow can finish.
 */
package com.umeng.socialize.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;
import com.kakao.auth.Session;
import com.kakao.auth.api.AuthApi;
import com.kakao.auth.authorization.AuthorizationResult;
import com.kakao.auth.authorization.Authorizer;
import com.kakao.auth.authorization.accesstoken.AccessToken;
import com.kakao.auth.authorization.authcode.AuthCodeRequest;
import com.kakao.auth.authorization.authcode.AuthorizationCode;
import com.kakao.auth.authorization.authcode.GetterAuthCode;
import com.kakao.kakaostory.KakaoStoryService;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.kakaostory.request.PostRequest;
import com.kakao.kakaostory.response.ProfileResponse;
import com.kakao.kakaostory.response.model.MyStoryInfo;
import com.kakao.network.ErrorResult;
import com.kakao.network.exception.ResponseStatusError;
import com.kakao.util.KakaoParameterException;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.common.QueuedWork;
import com.umeng.socialize.common.ResContainer;
import com.umeng.socialize.media.KakaoSharepreference;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.DeviceConfig;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.utils.SocializeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMKakaoHandler extends UMSSOHandler {
    public static final String REDIRECT_URL_PREFIX = "kakao";
    public static final String REDIRECT_URL_POSTFIX = "://oauth";
    /**
     * Holds the token map that authorize writes; its isAuthValid check gates isAuthorize, share
     * and getPlatformInfo.
     */
    private KakaoSharepreference kakaoSharepreference;
    /**
     * The code getter of the latest authorize call; it is also handed to the Session so it
     * receives activity results.
     */
    private GetterAuthCode getterAuthCode;
    private String redirectUri;
    /**
     * Set in onCreate, and the other methods read config.id, so onCreate has to run before them.
     */
    public PlatformConfig.Kakao  config = null;

    @Override
    public void onCreate(final Context context, PlatformConfig.Platform p) {
        super.onCreate(context, p);
        this.config = (PlatformConfig.Kakao)p;
        // The token store is keyed by the platform name and built on the application context, so
        // it outlives the activity.
        kakaoSharepreference = new KakaoSharepreference(context.getApplicationContext(), config.getName().toString());
        redirectUri = REDIRECT_URL_PREFIX + config.id + REDIRECT_URL_POSTFIX;

        // The adapter reads mWeakAct each time the SDK asks for the top activity, so it follows
        // whichever activity the handler holds at that moment.
        KakaoSDK.init(new KakaoAdapter() {
            @Override
            public IApplicationConfig getApplicationConfig() {
                return new IApplicationConfig() {
                    @Override
                    public Activity getTopActivity() {
                        return mWeakAct.get();
                    }

                    @Override
                    public Context getApplicationContext() {
                        return context.getApplicationContext();
                    }
                };
            }
        });
        // The configured app id is also used as the session's app key.
        Session.getCurrentSession().setAppKey(config.id);
    }


    @Override
    public boolean isAuthorize() {
        return kakaoSharepreference.isAuthValid();
    }

    @Override
    public boolean share(final ShareContent content, final UMShareListener listener) {
        // When KakaoTalk is absent, the app market is opened for it and the share fails with "no
        // client"; a failure to open the market is only printed.
        if (!isInstall(getConfig())) {
            try {
                SocializeUtils.openApplicationMarket(mWeakAct.get(), "com.kakao.talk");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The error is posted to the main thread so the listener runs there.
            QueuedWork.runInMain(new Runnable() {
                @Override
                public void run() {
                    listener.onError(getConfig().getName(), new Throwable("no client"));
                }
            });

        } else {
            // Without valid saved auth, login runs first and its success calls share again. The
            // saved tokens then pass this check and shareTo runs. A login error or cancel goes to
            // the share listener instead.
            if (!kakaoSharepreference.isAuthValid()) {
                authorize(new UMAuthListener() {
                    @Override
                    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                        //递归调用分享
                        share(content, listener);
                    }

                    @Override
                    public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                        listener.onError(platform, t);
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform, int action) {
                        listener.onCancel(platform);

                    }
                });
            } else {
                shareTo(content, listener);

            }


        }
        // The share outcome reaches the caller only through the listener; the return value is
        // false on every path.
        return false;

    }

    /**
     * Checks for the KakaoTalk package. When it is missing, it logs a message built from the
     * platform's display word resource and also shows it as a toast if Config.IsToastTip is set. p
     * is used only for its name.
     */
    private boolean isInstall(PlatformConfig.Platform p){
        String packageName = "com.kakao.talk";
        boolean installed = true;
        if (!DeviceConfig.isAppInstalled(packageName, getContext())) {
                StringBuilder msb = new StringBuilder();
                msb.append("请安装");
                msb.append(ResContainer.getString(getContext(), p.getName()
                        .toSnsPlatform().mShowWord));
                msb.append("客户端");
                Log.v(msb.toString());
                if (Config.IsToastTip) {
                    Toast.makeText(getContext(), msb, Toast.LENGTH_LONG).show();
                }
                installed = false;
        }
        return installed;
    }


    @Override
    public boolean isSupportAuth() {
        return true;

    }

    /**
     * Config.KaKaoLoginType picks the login route: 0 gives KakaoTalk, 1 gives KakaoStory, and any
     * other value gives the Kakao account login.
     */
    @Override
    public void authorize(final UMAuthListener listener) {
        AuthType authType;
        if (Config.KaKaoLoginType == 0) {
            authType = AuthType.KAKAO_TALK;
        } else if (Config.KaKaoLoginType == 1) {
            authType = AuthType.KAKAO_STORY;
        } else {
            authType = AuthType.KAKAO_ACCOUNT;

        }
        AuthCodeRequest authRequest = new AuthCodeRequest(mWeakAct.get(), config.id, redirectUri);
        // INDIVIDUAL is the same approval type that call sends when it swaps the code for tokens.
        authRequest.putExtraParam("approval_type", ApprovalType.INDIVIDUAL.toString());
        getterAuthCode = GetterAuthCode.newInstance(authRequest, authType, mWeakAct.get());

        // Registering the getter with the session lets Session.handleActivityResult in
        // onActivityResult send the login result to the listener set below.
        Session.getCurrentSession().setGetterAuthCode(getterAuthCode);

        getterAuthCode.setOnAuthorizationListener(new Authorizer.OnAuthorizationListener() {

            public void onAuthorizationCompletion(AuthorizationResult result) {
                // On success the code is parsed from the redirected URI. The swap runs on a
                // background thread because call makes a blocking network request, and the outcome
                // is posted back to the main thread.
                if (result.isSuccess()) {
                    final AuthorizationCode code = AuthorizationCode.createFromRedirectedUri(result.getRedirectUri());

                    QueuedWork.runInBack(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final AuthorizationResult finalResult = call(code.getAuthorizationCode());
                                QueuedWork.runInMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalResult.isSuccess()) {
                                            // The map is saved before onComplete so that a share
                                            // or getPlatformInfo retried from onComplete finds
                                            // valid auth. "uid" holds the authorization code, and
                                            // expires_in is the remaining token time as a string.
                                            Map<String, String> map = new HashMap<String, String>();
                                            map.put("uid", code.getAuthorizationCode());
                                            map.put("access_token", finalResult.getAccessToken().getAccessToken());
                                            map.put("refesh_token", finalResult.getAccessToken().getRefreshToken());
                                            map.put("expires_in", String.valueOf(finalResult.getAccessToken().getRemainedExpiresInAccessTokenTime()));
                                            kakaoSharepreference.setAuthData(map).commit();
                                            listener.onComplete(SHARE_MEDIA.KAKAO, 0, map);

                                        } else {
                                            // Failures are mapped in order: a cancel goes to
                                            // onCancel, an error goes to onError with the SDK
                                            // message, and anything else gets a generic error. The
                                            // login step below uses the same order.
                                            if (finalResult.isCanceled()) {
                                                listener.onCancel(SHARE_MEDIA.KAKAO, 0);

                                            } else {
                                                if (finalResult.isError()) {
                                                    listener.onError(SHARE_MEDIA.KAKAO, 0, new Throwable(finalResult.getResultMessage()));
                                                } else {
                                                    listener.onError(SHARE_MEDIA.KAKAO, 0, new Throwable("unkonw error"));
                                                }
                                            }

                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });


                } else {
                    if (result.isCanceled()) {
                        listener.onCancel(SHARE_MEDIA.KAKAO, 0);
                    } else {
                        if (result.isError()) {
                            listener.onError(SHARE_MEDIA.KAKAO, 0, new Throwable(result.getResultMessage()));
                        } else {
                            listener.onError(SHARE_MEDIA.KAKAO, 0, new Throwable("unkonw error"));
                        }
                    }

                }
            }
        });

        // Starts the login flow; its result arrives later at the listener set above.
        getterAuthCode.start();
    }


    /**
     * Swaps an authorization code for tokens with a blocking request, passing a null refresh
     * token. Failures become result objects rather than exceptions. HTTP 400 or 401 gives an OAuth
     * error result, any other status gives an access-token error result, and any other exception
     * gives an error result with its message. For example, a 401 response becomes
     * createAccessTokenOAuthErrorResult with the server's message.
     */
    public AuthorizationResult call(final String code) throws Exception {
        AuthorizationResult result = null;
        try {
            {
                String refreshToken = null;

                try {
                    result = AuthApi.requestAccessToken(
                            mWeakAct.get(),
                            config.id,
                            redirectUri,
                            code,
                            refreshToken,
                            ApprovalType.INDIVIDUAL.toString()
                    );
                } catch (ResponseStatusError e) {

                    switch (e.getHttpStatusCode()) {
                        case 400:
                        case 401:
                            result = AuthorizationResult.createAccessTokenOAuthErrorResult(e.getErrorMsg());
                            break;

                        default:
                            result = AuthorizationResult.createAccessTokenErrorResult(e.getErrorMsg());
                            break;
                    }

                } catch (Exception ee) {
                    result = AuthorizationResult.createAccessTokenErrorResult(ee.getMessage());
                }

            }
        } catch (Throwable t) {
            throw t;
        }
        return result;

    }

    @Override
    public void deleteAuth(final UMAuthListener listener) {
        // Clears the saved tokens and reports action 1 on the main thread. In this handler, action
        // 0 is authorize, 1 is delete and 2 is platform info. If onCreate has not built the store,
        // an error is reported instead.
        if (kakaoSharepreference != null) {
            kakaoSharepreference.delete();
            QueuedWork.runInMain(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(SHARE_MEDIA.KAKAO, 1, null);
                }
            });

        } else {
            QueuedWork.runInMain(new Runnable() {
                @Override
                public void run() {

                    listener.onError(SHARE_MEDIA.KAKAO, 1, new Throwable("kakaoSharepreference = null"));
                }
            });


        }

    }


    @Override
    public int getRequestCode() {
        return 5670;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every activity result goes to the Kakao Session, which sends login results to the getter
        // registered in authorize.
        Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the saved tokens into the current session so that KakaoStoryService requests carry
     * them. The saved TTL is read as epoch milliseconds and used for both dates passed to
     * AccessToken.
     */
    private void setToken() {
        Session.getCurrentSession().setAccessToken(new AccessToken(kakaoSharepreference.getmAccesstoken(),
                kakaoSharepreference.getmRefreshtoken(), new Date(kakaoSharepreference.getmTTL()), new Date(kakaoSharepreference.getmTTL())));
    }

    @Override
    public void getPlatformInfo(final UMAuthListener listener) {

        // Uses the same login-then-retry pattern as share, but reports with action code 2.
        if (!kakaoSharepreference.isAuthValid()) {
            authorize(new UMAuthListener() {
                @Override
                public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                    getPlatformInfo(listener);
                }

                @Override
                public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                    listener.onError(platform, 2, t);
                }

                @Override
                public void onCancel(SHARE_MEDIA platform, int action) {
                    listener.onCancel(platform, 2);

                }
            });
        } else {
            setToken();
            // A successful profile request returns nickname and image URL as screen_name and
            // profile_image_url. Session closed, not signed up, not a KakaoStory user and request
            // failure each become onError with action 2.
            KakaoStoryService.requestProfile(new StoryResponseCallback<ProfileResponse>() {
                public void onSessionClosed(final ErrorResult errorResult) {
                    listener.onError(SHARE_MEDIA.KAKAO, 2, new Throwable(errorResult.getErrorMessage()));
                }

                public void onNotSignedUp() {
                    listener.onError(SHARE_MEDIA.KAKAO, 2, new Throwable("onNotSignedUp"));
                }

                @Override
                public void onNotKakaoStoryUser() {
                    listener.onError(SHARE_MEDIA.KAKAO, 2, new Throwable("not KakaoStory user"));
                }

                public void onSuccess(final ProfileResponse result) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("screen_name", result.getNickName());
                    map.put("profile_image_url", result.getProfileImageURL());
                    listener.onComplete(SHARE_MEDIA.KAKAO, 2, map);

                }

                @Override
                public void onFailure(ErrorResult errorResult) {
                    listener.onError(SHARE_MEDIA.KAKAO, 2, new Throwable(errorResult.getErrorMessage()));
                }
            });
        }


    }

    @Override
    public boolean isInstall() {
        // Checks the install state using this handler's own config.
        return isInstall(getConfig());
    }


    /**
     * Posts publicly to KakaoStory, choosing the post type by content. A non-empty mTargetUrl
     * gives a link post, a UMImage gives a photo post, any other media gives a link post to its
     * URL, and no media gives a text note. mText is the body in every case. Success goes to
     * onResult and the other callbacks go to onError.
     */
    public boolean shareTo(final ShareContent shareContent, final UMShareListener listener) {


        // One callback serves all four post types, so results are reported the same way whatever
        // was posted.
        StoryResponseCallback<MyStoryInfo> callback = new StoryResponseCallback<MyStoryInfo>() {
            @Override
            public void onSuccess(MyStoryInfo result) {
                listener.onResult(SHARE_MEDIA.KAKAO);
            }

            @Override
            public void onSessionClosed(final ErrorResult errorResult) {
                listener.onError(SHARE_MEDIA.KAKAO, new Throwable(errorResult.getErrorMessage()));
            }

            @Override
            public void onNotSignedUp() {
                listener.onError(SHARE_MEDIA.KAKAO, new Throwable("onNotSignedUp"));
            }

            @Override
            public void onNotKakaoStoryUser() {
                listener.onError(SHARE_MEDIA.KAKAO, new Throwable("onNotKakaoStoryUser"));
            }

            @Override
            public void onFailure(ErrorResult errorResult) {
                listener.onError(SHARE_MEDIA.KAKAO, new Throwable(errorResult.getErrorMessage()));
            }
        };

        // The saved tokens must be in the session before the post request is built.
        setToken();
        // The target URL takes precedence over media, so content that has both a URL and an image
        // becomes a link post.
        if (!TextUtils.isEmpty(shareContent.mTargetUrl)) {
            try {
                KakaoStoryService.requestPostLink(callback, shareContent.mTargetUrl, shareContent.mText, PostRequest.StoryPermission.PUBLIC, true,
                        "11",
                        "11",
                        "11",
                        "11");
            } catch (KakaoParameterException e) {
                // Parameter errors are posted to the main thread, matching how the other failures
                // in this handler are delivered.
                QueuedWork.runInMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(SHARE_MEDIA.KAKAO, new Throwable(e.getMessage()));
                    }
                });

                e.printStackTrace();
            }
        } else {
            if (shareContent.mMedia != null) {
                if (shareContent.mMedia instanceof UMImage) {
                    List<File> fileList = new ArrayList<File>();
                    // The photo post takes a list; here it holds one file, made from the image by
                    // asFileImage.
                    fileList.add(((UMImage) shareContent.mMedia).asFileImage());
                    try {
                        KakaoStoryService.requestPostPhoto(callback, fileList, shareContent.mText, PostRequest.StoryPermission.PUBLIC, true,
                                "111",
                                "111",
                                "111",
                                "111");
                    } catch (KakaoParameterException e) {
                        QueuedWork.runInMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(SHARE_MEDIA.KAKAO, new Throwable(e.getMessage()));
                            }
                        });
                        e.printStackTrace();
                    }

                } else {
                    try {
                        KakaoStoryService.requestPostLink(callback, shareContent.mMedia.toUrl(), shareContent.mText, PostRequest.StoryPermission.PUBLIC, true,
                                "11",
                                "11",
                                "11",
                                "11");
                    } catch (KakaoParameterException e) {
                        QueuedWork.runInMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(SHARE_MEDIA.KAKAO, new Throwable(e.getMessage()));
                            }
                        });

                    }


                }

            } else {

                try {
                    KakaoStoryService.requestPostNote(callback, shareContent.mText, PostRequest.StoryPermission.PUBLIC, true,
                            "1111",
                            "1111",
                            "22222",
                            "22222");
                } catch (KakaoParameterException e) {
                    QueuedWork.runInMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(SHARE_MEDIA.KAKAO, new Throwable(e.getMessage()));
                        }
                    });
                }

            }

        }


        // As with share, the post outcome arrives only through the listener.
        return false;
    }


}
