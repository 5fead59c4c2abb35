/*
 * Connects the app to LinkedIn. onCreate has to run first: it creates the session manager, the
 * shared API helper, the permission scope and the preferences store that hold the token.
 * Authorization starts the session manager with the held activity, and its result comes back
 * through onActivityResult. On success the token and expiry are saved, then the listener is told.
 * Profile lookup authorizes and then makes a GET request for a fixed set of profile fields.
 * Sharing checks that the app is installed and the session is valid, authorizing first if needed,
 * then posts a JSON body to the shares endpoint. Most listener calls are posted to the main thread
 * through QueuedWork.
 */
package com.umeng.socialize.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.common.QueuedWork;
import com.umeng.socialize.common.ResContainer;
import com.umeng.socialize.linkin.APIHelper;
import com.umeng.socialize.linkin.LISession;
import com.umeng.socialize.linkin.LISessionManager;
import com.umeng.socialize.linkin.errors.LIApiError;
import com.umeng.socialize.linkin.errors.LIAuthError;
import com.umeng.socialize.linkin.listeners.ApiListener;
import com.umeng.socialize.linkin.listeners.ApiResponse;
import com.umeng.socialize.linkin.listeners.AuthListener;
import com.umeng.socialize.linkin.utils.Scope;
import com.umeng.socialize.media.LinkedInShareContent;
import com.umeng.socialize.utils.DeviceConfig;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.utils.SocializeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UMLinkedInHandler extends UMSSOHandler {

    private static final String PACKAGE_NAME = "com.linkedin.android";
    private static final String TAG = UMLinkedInHandler.class.getSimpleName();

    private LISessionManager mLiSessionManager;

    /**
     * Static, so all instances share one helper; each onCreate assigns it again from
     * APIHelper.getInstance.
     */
    private static APIHelper mApiHelper;

    private Scope mScope;

    private final static String mShareUrl = "https://api.linkedin.com/v1/people/~/shares";
    /**
     * The profile request asks only for the field list in this selector; parseJson reads part of
     * the response.
     */
    private final static String mBasicProfileUrl = "https://api.linkedin.com/v1/people/~:"
            + "(id,first-name,last-name,maiden-name,formatted-name,"
            + "phonetic-first-name,phonetic-last-name,formatted-phonetic-name,headline,"
            + "location,industry,current-share,num-connections,num-connections-capped,summary,"
            + "specialties,positions,picture-url,"
            +"picture-urls::(original),site-standard-profile-request,api-standard-profile-request)";


    /**
     * Keyed by the platform name. It stores the token and expiry saved after authorize, and
     * deleteAuth erases them.
     */
    private LinkedInPreferences mLinkedInPreferences;

    /**
     * Code 1 asks for the full profile plus share rights. Code 0 and any other value fall back to
     * the basic profile plus share rights, so Config.LinkedInProfileScope = 5 behaves like 0.
     */
    private static Scope buildScope(int code) {
        Scope scope = null;
        if (code == 0) {
            scope = Scope.build(Scope.R_BASICPROFILE, Scope.W_SHARE);
        } else if (code == 1) {
            scope = Scope.build(Scope.R_FULLPROFILE, Scope.W_SHARE);
        } else {
            scope = Scope.build(Scope.R_BASICPROFILE, Scope.W_SHARE);
        }

        return scope;
    }


    /**
     * Reads validity from the stored preferences, not from the live session in mLiSessionManager.
     */
    public boolean isAuthorize() {
        return this.mLinkedInPreferences.isValidSession();
    }

    @Override
    public boolean isSupportAuth() {
        return true;
    }

    @Override
    public void onCreate(Context context, PlatformConfig.Platform platform) {
        super.onCreate(context, platform);
        this.mLiSessionManager = LISessionManager.getInstance(context);
        this.mApiHelper = APIHelper.getInstance(context);

        this.mScope = buildScope(Config.LinkedInProfileScope);
        this.mLinkedInPreferences = new LinkedInPreferences(context, platform.getName().toString());
    }


    @Override
    public String getSDKVersion() {
        return "1.1.4";
    }


    @Override
    public void authorize(final UMAuthListener listener) {

        // Without a live activity the method returns and the listener is never called.
        if (this.mWeakAct.get() == null || this.mWeakAct.get().isFinishing()) {
            return;
        }
        // The session manager drives the login UI. Its outcome reaches this AuthListener only
        // after onActivityResult passes the activity result on to the manager.
        this.mLiSessionManager.init(this.mWeakAct.get(), this.mScope, new AuthListener() {
            public void onAuthSuccess() {
                // The map is built on the callback thread. The main-thread task then saves token
                // and expiry to preferences before calling onComplete, so the stored session is in
                // place when the listener runs.
                final HashMap map = UMLinkedInHandler.this.parseData(UMLinkedInHandler.this.mLiSessionManager.getSession());
                QueuedWork.runInMain(new Runnable() {
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putString("access_token", UMLinkedInHandler.this.mLiSessionManager.getSession().getAccessToken().getValue());
                        bundle.putLong("expires_in", UMLinkedInHandler.this.mLiSessionManager.getSession().getAccessToken().getExpiresOn());
                        UMLinkedInHandler.this.mLinkedInPreferences.setAuthData(bundle);
                        UMLinkedInHandler.this.mLinkedInPreferences.commit();
                        listener.onComplete(SHARE_MEDIA.LINKEDIN, 0, map);
                    }
                });
            }

            @Override
            public void onAuthError(final LIAuthError liAuthError) {
                QueuedWork.runInMain(new Runnable() {
                    public void run() {
                        listener.onError(SHARE_MEDIA.LINKEDIN, 0, new Throwable(liAuthError.toString()));
                    }
                });
            }
        });
    }

    /**
     * Expiry is turned into a String because the map holds strings. Its key here is "expire_on",
     * while the bundle saved to preferences uses "expires_in".
     */
    private HashMap parseData(LISession liSession) {
        HashMap hashMap = new HashMap();
        String accessToken = liSession.getAccessToken().getValue();
        hashMap.put("access_token", accessToken);
        hashMap.put("expire_on", String.valueOf(liSession.getAccessToken().getExpiresOn()));
        return hashMap;
    }

    /**
     * Clears both the in-memory session and the stored token before reporting completion with
     * action 1 on the main thread.
     */
    @Override
    public void deleteAuth(final UMAuthListener listener) {
        this.mLiSessionManager.clearSession();
        this.mLinkedInPreferences.delete();
        QueuedWork.runInMain(new Runnable() {
            public void run() {
                listener.onComplete(SHARE_MEDIA.LINKEDIN, 1, null);
            }
        });
    }

    @Override
    public void getPlatformInfo(final UMAuthListener listener) {
        // Every profile lookup runs authorize first. Only after it completes is the GET request
        // sent, from a background thread. Errors and cancels from authorize are passed on with
        // action 2.
        this.authorize(new UMAuthListener() {
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                QueuedWork.runInBack(new Runnable() {
                    public void run() {
                        // If the activity has gone by the time the background task runs, nothing
                        // is requested and the listener hears nothing.
                        if (UMLinkedInHandler.this.mWeakAct.get() == null || UMLinkedInHandler.this.mWeakAct.get().isFinishing()) {
                            return;
                        }

                        UMLinkedInHandler.mApiHelper.getRequest(UMLinkedInHandler.this.mWeakAct.get(), UMLinkedInHandler.mBasicProfileUrl, new ApiListener() {
                            @Override
                            public void onApiSuccess(ApiResponse apiResponse) {
                                listener.onComplete(SHARE_MEDIA.LINKEDIN, 0, UMLinkedInHandler.this.parseJson(apiResponse.getResponseDataAsJson()));
                            }

                            @Override
                            public void onApiError(LIApiError apiErrorResponse) {
                                listener.onError(SHARE_MEDIA.LINKEDIN, 2, new Throwable(apiErrorResponse.getMessage()));
                            }
                        });
                    }
                });
            }

            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                listener.onError(SHARE_MEDIA.LINKEDIN, 2, t);
            }

            public void onCancel(SHARE_MEDIA platform, int action) {
                listener.onCancel(SHARE_MEDIA.LINKEDIN, 2);

            }
        });

    }


    /**
     * optString returns "" for absent keys, so the five top-level keys and profile_image_url are
     * always present. Location keys appear only when a location object exists, and the country
     * code only when it has a country object. Positions are stored as their JSON text.
     */
    private Map<String, String> parseJson(JSONObject jsonObject) {
        Map map = new HashMap();
        map.put("firstName", jsonObject.optString("firstName"));
        map.put("lastName", jsonObject.optString("lastName"));
        map.put("screen_name", jsonObject.optString("formattedName"));
        map.put("headline", jsonObject.optString("headline"));
        map.put("uid", jsonObject.optString("id"));

        JSONObject locationJson = jsonObject.optJSONObject("location");
        if (locationJson != null) {
            JSONObject countryJson = locationJson.optJSONObject("country");
            if (countryJson != null) {
                map.put("location_country_code", countryJson.optString("code"));
            }
            map.put("location_name", locationJson.optString("name"));
        }

        map.put("profile_image_url", jsonObject.optString("pictureUrl"));
        if (jsonObject.optJSONObject("positions") != null) {
            map.put("positions", jsonObject.optJSONObject("positions").toString());
        }

        return map;
    }


    @Override
    public boolean share(final ShareContent content, final UMShareListener listener) {
        boolean flag = false;

        // If the app is missing, the app market page is opened, with any failure only printed. The
        // "no client" error is then posted to the main thread, and false is returned.
        if (!isInstall(getConfig())) {
            try {
                SocializeUtils.openApplicationMarket(mWeakAct.get(), PACKAGE_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }

            QueuedWork.runInMain(new Runnable() {
                public void run() {
                    listener.onError(UMLinkedInHandler.this.getConfig().getName(), new Throwable("no client"));
                }
            });
        } else if (!this.mLiSessionManager.getSession().isValid()) {
            // An invalid session triggers authorize, and on success share is called again with the
            // same arguments, now reaching shareTo. This call itself returns false at once.
            this.authorize(new UMAuthListener() {
                public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                    UMLinkedInHandler.this.share(content, listener);
                }

                public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                    listener.onError(platform, t);
                }

                public void onCancel(SHARE_MEDIA platform, int action) {
                    listener.onCancel(platform);
                }
            });
        } else {
            LinkedInShareContent shareContent = new LinkedInShareContent(content);
            flag = this.shareTo(shareContent, listener);
        }

        return flag;
    }

    /**
     * Same install check as the LINE handler's: it logs a prompt built around the platform's
     * display word, toasts it when Config.IsToastTip is set, and returns false.
     */
    private boolean isInstall(PlatformConfig.Platform platform) {
        boolean installed = true;
        if (!DeviceConfig.isAppInstalled(PACKAGE_NAME, this.getContext())) {
            StringBuilder msb = new StringBuilder();
            msb.append("请安装");
            msb.append(ResContainer.getString(this.getContext(), platform.getName().toSnsPlatform().mShowWord));
            msb.append("客户端");
            Log.v(msb.toString());
            if (Config.IsToastTip) {
                Toast.makeText(this.getContext(), msb, Toast.LENGTH_LONG).show();
            }

            installed = false;
        }

        return installed;
    }

    @Override
    public boolean isInstall() {
        return this.isInstall(this.getConfig());
    }

    public boolean shareTo(LinkedInShareContent shareContent, final UMShareListener listener) {
        String title = shareContent.getTitle();
        String comment = shareContent.getText();
        String dis = shareContent.getDisciption();
        String image = null;

        if (shareContent.getImage() != null) {
            // Only URL images can go into the post. A local image is rejected with an error on the
            // main thread before any request is built.
            if (!shareContent.getImage().isUrlMedia()) {
                QueuedWork.runInMain(new Runnable() {
                    public void run() {
                        listener.onError(SHARE_MEDIA.LINKEDIN, new Throwable("领英分享图片，图片必须要为网络图片 "));
                    }
                });
                return false;
            }

            image = shareContent.getImage().asUrlImage();
        }
        // Link precedence: the target URL is the default, music replaces it, and video replaces
        // that. Each media thumbnail likewise replaces the image. With both music and video set,
        // the video's URL and thumbnail win.
        String webUrl = shareContent.getTargeturl();
        if(shareContent.getMusic() != null) {
            webUrl = shareContent.getMusic().toUrl();
            if(shareContent.getMusic().getThumbImage() != null) {
                image = shareContent.getMusic().getThumbImage().asUrlImage();
            }
        }
        if(shareContent.getVideo() != null) {
            webUrl = shareContent.getVideo().toUrl();
            if(shareContent.getVideo().getThumbImage() != null) {
                image = shareContent.getVideo().getThumbImage().asUrlImage();
            }
        }


        JSONObject body = new JSONObject();
        JSONObject content = new JSONObject();
        try {
            body.put("comment", comment);
            body.put("comment", comment);
            content.put("title", title);
            content.put("description", dis);
            content.put("submitted-url", webUrl);
            content.put("submitted-image-url", image);

            // The content block is attached only when there is a link. A text-only share posts
            // just the comment and visibility.
            if (!TextUtils.isEmpty(webUrl)) {
                body.put("content", content);
            }


            JSONObject visibility = new JSONObject();
            // Share code 0 gives "anyone" and 1 gives "connections-only". Any other value sends an
            // empty visibility object.
            if (Config.LinkedInShareCode == 0) {
                visibility.put("code", "anyone");
            } else if (Config.LinkedInShareCode == 1) {
                visibility.put("code", "connections-only");
            }

            body.put("visibility", visibility);
        } catch (final JSONException e) {
            QueuedWork.runInMain(new Runnable() {
                public void run() {
                    listener.onError(SHARE_MEDIA.LINKEDIN, new Throwable(e.getMessage()));
                }
            });
        }

        // With no live activity the request is never sent and the listener is not called.
        if (this.mWeakAct.get() == null || this.mWeakAct.get().isFinishing()) {
            return false;
        }

        // The post runs asynchronously, and its result reaches the listener. On error, the message
        // from the API's error response is used when present, otherwise the error's own message.
        this.mApiHelper.postRequest(this.mWeakAct.get(), mShareUrl, body, new ApiListener() {
            @Override
            public void onApiSuccess(ApiResponse apiResponse) {
                listener.onResult(SHARE_MEDIA.LINKEDIN);
            }

            @Override
            public void onApiError(LIApiError apiErrorResponse) {
                String errormessage = "";
                if(apiErrorResponse.getApiErrorResponse() != null) {
                    errormessage = apiErrorResponse.getApiErrorResponse().getMessage();
                }else {
                    errormessage = apiErrorResponse.getMessage();
                }
                listener.onError(SHARE_MEDIA.LINKEDIN, new Throwable(errormessage));
            }
        });


        return false;
    }

    @Override
    public int getRequestCode() {
        return 3672;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is dropped if the activity is gone. Otherwise it goes to the session manager,
        // which completes the login started in authorize.
        if (this.mWeakAct.get() == null || this.mWeakAct.get().isFinishing()) {
            return;
        }

        this.mLiSessionManager.onActivityResult(requestCode, resultCode, data);
    }
}
