/*
 * Wraps two libraries behind one process-wide singleton: an image loader that fetches, caches and
 * shows pictures in ImageViews, and an asynchronous HTTP client that calls the app server's REST
 * endpoints. initHttpInfo must run before anything else, because it fills the static loader, the
 * fixed option sets and the client. The image methods and the AsyncHttpClient request methods use
 * those fields directly and would throw NullPointerException before that. Most request methods
 * build a RequestParams, usually with BaseApplication.mAccessToken read at call time, join a path
 * to server(), and hand both to the shared client, whose cookies persist across runs.
 * templateUpload instead goes through OkHttpClientManager.
 */
package com.bradaria.motupai.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bradaria.motupai.mode.Template;
import com.bradaria.motupai.mode.request.OkRequestParams;
import com.bradaria.motupai.mode.response.ResponseCallBack;
import com.bradaria.motupai.utils.CommonUtil;
import com.bradaria.motupai.utils.LogUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.io.File;
import java.util.Date;

/**
 * http请求管理类
 * 
 */
public class HttpManager {
	
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and always returns
	 * this same object; the private constructor keeps it the only instance.
	 */
	private static HttpManager mO2OHttpManager = new HttpManager();
	
	/**
	 * Assigned only in initImageLoader, so it stays null until initHttpInfo has run.
	 */
	private static ImageLoader mImageLoader;
	/**
	 * Options for plain loads: memory and disc caching, power-of-two subsampling and ARGB_8888
	 * bitmaps at 4 bytes per pixel.
	 */
	private static DisplayImageOptions mOptions;
	/**
	 * Same as mOptions except RGB_565 at 2 bytes per pixel, which halves bitmap memory for the
	 * circle-cropped loads.
	 */
	private static DisplayImageOptions mloadAvatarOptions;
	
	/**
	 * Built lazily inside loadEditAvatar and cleared right after the load starts, because its
	 * placeholder image comes from that call's argument.
	 */
	private static DisplayImageOptions mloadEditAvatarOptions;
	
	/**
	 * Caching, subsampled RGB_565 options with no resetViewBeforeLoading call, so the builder
	 * default applies; used for row images, corner crops and view-less downloads.
	 */
	private static DisplayImageOptions mRawOptions;
	
	/**
	 * The single client behind every request method here except templateUpload; created in
	 * initHttpInfo and null before then.
	 */
	private static AsyncHttpClient mAsyncHttpClient;
	/**
	 * Public so other code can read or clear the cookies; login clears it before sending
	 * credentials.
	 */
	public static PersistentCookieStore mCookiStore;
	
	private HttpManager() {
	}
	
	public static HttpManager getInstance() {
		
		return mO2OHttpManager;
	}

	/**
	 * 服务器地址；系统属性 motupai.server 可指向另一台服务器（如本机）
	 */
	public static String server() {
		// The property is read on every call, so a new value for motupai.server applies to the
		// next URL built; when the property is unset, the fixed default host is returned.
		return System.getProperty("motupai.server", "https://app-server.example");
	}

	/**
	 * OSS 的 endpoint；系统属性 motupai.oss 可指向另一台服务器（如本机）
	 */
	public static String ossEndpoint() {
		// Returns a bare host name with no scheme, unlike server(); the property is also read on
		// each call.
		return System.getProperty("motupai.oss", "oss-cn-beijing.aliyuncs.com");
	}
	
	/**
	 * 初始化图片处理、HTTP 框架相关信息
	 */
	public void initHttpInfo(){
		// The image loader is set up first; it and the cookie store below both need
		// BaseApplication.mContext to be set already.
		initImageLoader();
		mAsyncHttpClient = new AsyncHttpClient() {
			// AsyncHttpClient hands every request its one shared HttpContext, where HttpClient 4.x keeps
			// the request's connection; requests running at once (the start-up calls) then read each
			// other's connection, already released. Each request gets its own context over the shared one.
			@Override
			protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
					String contentType, ResponseHandlerInterface responseHandler, Context context) {
				return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
			}
		};
		// The timeout is given in milliseconds, so 30000 is 30 seconds.
		mAsyncHttpClient.setTimeout(30000);
		// PersistentCookieStore keeps cookies in SharedPreferences under the app context. A cookie
		// from an earlier run is therefore sent again after a restart, until login clears the
		// store.
		mCookiStore = new PersistentCookieStore(BaseApplication.mContext);
		mAsyncHttpClient.setCookieStore(mCookiStore);
	}
	
	/**
	 * Builds a JPEG name as prefix-1-target-timestamp.jpg. For example, fileName "a" gives
	 * "a-1-target-" followed by the 14-digit time string and ".jpg".
	 */
	public String buildImageName(String fileName) {
		StringBuffer sb = new StringBuffer();
		
		// TextUtils.isEmpty treats null and "" alike, so either one yields a name that starts
		// directly with "1-target-" and has no leading dash.
		if (!TextUtils.isEmpty(fileName)) {
			sb.append(fileName).append("-");
		}
		
		sb.append("1").append("-target-");
		
		// The time string only changes once per second, so two calls with the same fileName in the
		// same second return identical names.
		sb.append(CommonUtil.getDateStr(new Date(), "yyyyMMddhhmmss"));
		sb.append(".jpg");
		return sb.toString();
	}
	

	/**
	 * Returns null until initHttpInfo has created the client.
	 */
	public static AsyncHttpClient getAsyncHttpClient(){
		return mAsyncHttpClient;
	}
	
 /**
  * Caches go to the app cache directory from StorageUtils. Decoded images in memory are capped at
  * 480x800, and the memory cache at 10 percent of the app's heap. The builder is given a 500 MB
  * size and a 300-file limit for the disc cache. Three threads just below normal priority process
  * downloads in FIFO order.
  */
 private static void initImageLoader() {  
	 File cacheDir = StorageUtils.getCacheDirectory(BaseApplication.mContext);
	 LogUtil.d(
				"---initImageLoader cacheDir==" + cacheDir.getPath());
     // Disc copies are written within 480x800 as PNG. denyCacheImageMultipleSizesInMemory keeps
     // only one decoded size per URI in the memory cache, so the same URL shown in views of
     // different sizes shares one entry.
     ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(BaseApplication.mContext)
             .memoryCacheExtraOptions(480, 800)
             .discCacheExtraOptions(480, 800, Bitmap.CompressFormat.PNG, 75, null)  
             .threadPoolSize(3)
             .threadPriority(Thread.NORM_PRIORITY - 1)
             .tasksProcessingOrder(QueueProcessingType.FIFO)
             .denyCacheImageMultipleSizesInMemory()  
             .memoryCacheSizePercentage(10)
             .discCache(new UnlimitedDiscCache(cacheDir))
             .discCacheSize(500 * 1024 * 1024) // 500 Mb  
             .discCacheFileCount(300)
             .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
             .imageDownloader(new BaseImageDownloader(BaseApplication.mContext))
             .imageDecoder(new BaseImageDecoder(true))
             .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
             .writeDebugLogs() // Remove for release app  
             .build();//开始构建  
		 
     // Initialize ImageLoader with configuration.  
     mImageLoader = ImageLoader.getInstance();  
     // From this point on, displayImage and loadImage on mImageLoader work. The option sets built
     // below only control how each load decodes and caches.
     mImageLoader.init(config);  
     mOptions = new DisplayImageOptions.Builder()
     .resetViewBeforeLoading(false)
     .cacheInMemory(true)
     .cacheOnDisc(true)
     .considerExifParams(false)
     .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
     .bitmapConfig(Bitmap.Config.ARGB_8888)
     .build(); 
     
     mloadAvatarOptions = new DisplayImageOptions.Builder()
     .resetViewBeforeLoading(false)
     .cacheInMemory(true)
     .cacheOnDisc(true)
     .considerExifParams(false)
     .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
     .bitmapConfig(Bitmap.Config.RGB_565)
     .build(); 
     
  mRawOptions = new DisplayImageOptions.Builder()
     .cacheOnDisc(true)
     .cacheInMemory(true)
     .cacheInMemory(true)
     .cacheOnDisc(true)
     .considerExifParams(false)
     .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
     .bitmapConfig(Bitmap.Config.RGB_565)
     .build(); 
 }
 
/**
 * Delegates with a null listener, so no callback runs when the load finishes.
 */
public void loadCommonImage(ImageView imageView,String image_url){
	loadCommonImage(imageView,image_url,null);
}

/**
 * The bitmap is cleared first so a recycled list or grid cell does not show its previous picture
 * while the new URL loads.
 */
public void loadCommonImage(ImageView imageView,String image_url,ImageLoadingListener listener){
	// 针对listview,gridview的nocache
	imageView.setImageBitmap(null);
    mImageLoader.displayImage(image_url, imageView, mOptions,listener);  
}

//模板加载
public void loadTemplateImage(ImageView imageView,String image_url){
    // Unlike loadCommonImage, the view's current bitmap stays in place until the new one arrives,
    // and no listener is attached.
    mImageLoader.displayImage(image_url, imageView, mOptions, null);  
}

/**
 * Empties the disc cache, then the memory cache; after this, every URL is fetched from the network
 * again.
 */
public void clearImageCache(){
    mImageLoader.clearDiscCache();
    mImageLoader.clearMemoryCache();
}

/**
 * Passes a border width of 0 to the four-argument overload.
 */
public void loadCircleImage(final ImageView imageView,String image_url,final int radius){
	loadCircleImage(imageView, image_url, radius, 0);
}
		
/**
 * The loader first shows the square RGB_565 bitmap. The completion listener then replaces it with
 * CommonUtil.getCircleBitmap at the given radius.
 */
public void loadCircleImage(final ImageView imageView,String image_url,final int radius,final int borderWidth){
	// 针对listview,gridview的nocache
	imageView.setImageBitmap(null);
    mImageLoader.displayImage(image_url, imageView, mloadAvatarOptions,new SimpleImageLoadingListener(){

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A radius of 0 or less, or a null bitmap, leaves the loader's unshaped image in the
			// view.
			if(radius > 0 && loadedImage != null){
				if(borderWidth == 0){
					((ImageView)view).setImageBitmap(CommonUtil.getCircleBitmap(loadedImage, radius));	
				} else {
					((ImageView)view).setImageBitmap(CommonUtil.getCircleBitmap(loadedImage, radius));
				}				
			}
			
		}
    	
    });  
}

/**
 * Loads with mRawOptions, then crops the result to a width-by-width square and rounds its corners.
 * begin is captured at call time so both log lines measure from this call.
 */
public void loadCornerImage(final ImageView imageView, final int width, String image_url, final int radius){
	// 针对listview,gridview的nocache
	imageView.setImageBitmap(null);
	final long begin = System.currentTimeMillis();
    mImageLoader.displayImage(image_url, imageView, mRawOptions,new SimpleImageLoadingListener(){

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if(radius > 0 && loadedImage != null){
				// Milliseconds from the call until the download completes, logged before any
				// cropping or rounding.
				long end = System.currentTimeMillis()- begin;
				LogUtil.d(
						"--downloadTime::" + end);
					// Both sides of the crop use width; for example, width 200 gives a 200x200
					// bitmap before the corners of the given radius are drawn.
					Bitmap bitmap = CommonUtil.cropBitmap(loadedImage, width,width);
					((ImageView)view).setImageBitmap(CommonUtil.getRoundedCornerBitmap(bitmap, radius));
					// This total also includes cropping and corner rounding, so end2 minus end is
					// the processing time alone.
					long end2 = System.currentTimeMillis()- begin;
					LogUtil.d(
						"--downloadTime total::" + end2);
												
			}
			
		}
    	
    });
}


/**
 * Builds options that use defaultImageRes as the loading, empty-URI and failure placeholder, and a
 * displayer that rounds corners with radius 10.
 */
public void loadEditAvatar(ImageView imageView,String image_url,int defaultImageRes){
	// The field is reset after each call, so this check passes every time and each call builds
	// options with its own defaultImageRes.
	if(mloadEditAvatarOptions == null){
		 mloadEditAvatarOptions = new DisplayImageOptions.Builder()
		 .showImageOnLoading(defaultImageRes)
	     .showImageForEmptyUri(defaultImageRes)
	     .showImageOnFail(defaultImageRes)
	     .resetViewBeforeLoading(false)
	     .cacheInMemory(true)
	     .cacheOnDisc(true)
	     .considerExifParams(false)
	     .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	     .bitmapConfig(Bitmap.Config.RGB_565)
	     .displayer(new RoundedBitmapDisplayer(10))
	     .build(); 
	}
	
	loadImage(imageView, image_url, mloadEditAvatarOptions);
	// Cleared so the next call does not reuse this call's placeholder; the loader has already been
	// handed the options object for this load.
	mloadEditAvatarOptions = null;
}

/**
 * Entry point for callers that supply their own options; it attaches no listener and does not
 * clear the view first.
 */
public void loadImage(ImageView imageView,String image_url,
		DisplayImageOptions options){
    mImageLoader.displayImage(image_url, imageView, options);  
}

/**
 * Keeps the current bitmap until the load finishes and applies no shaping to the result.
 */
public void loadRowImage(ImageView imageView,String image_url){
    mImageLoader.displayImage(image_url, imageView, mRawOptions);  
}

/**
 * Callback for downLoadImage, which loads a bitmap without any ImageView.
 */
public interface LoadImageViewResponse{
    public void loadFinish(Bitmap bitmap);
    public void loadError(String errorMessage);
}

/**
 * Fetches a Bitmap through the same caches as the view loads. Only completion and failure reach
 * the response; the start and cancel callbacks are empty, so a cancelled load calls neither
 * method.
 */
public void downLoadImage(String url, final LoadImageViewResponse response){
	mImageLoader.loadImage(url, mRawOptions, new ImageLoadingListener(){

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			response.loadFinish(loadedImage);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			// Uses the cause's message when an exception is attached, and that message may itself
			// be null; with no cause, the fixed text "error url" is sent instead.
			if(failReason.getCause() != null )
				response.loadError(failReason.getCause().getMessage());
			else
				response.loadError("error url");
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}		
	});
}

//第三方登录接口
public void getWXUserInfo(String access_token,String open_id,JsonHttpResponseHandler response) {
	// Calls the third-party user-info endpoint directly, with its access token and openid as GET
	// query parameters; server() is not used.
	RequestParams params = new RequestParams();
	params.put("access_token",access_token);
	params.put("openid",open_id);
	String api ="https://api.weixin.qq.com/sns/userinfo";
		mAsyncHttpClient.get(api, params, response);
}

/**
 * Creates an account by POST with the client credentials, the current access token, and the SMS
 * code with its sms_id. user_type is fixed to phone.
 */
public void regist(String phone, String pwd, String nickName,String code,String smsId,ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("client_id", "YOUR_CLIENT_ID");
	params.put("client_secret", "YOUR_CLIENT_SECRET");
	params.put("access_token",BaseApplication.mAccessToken);
	params.put("phone", phone);
	params.put("user_type", "phone");
	params.put("password", pwd);
	params.put("nickname", nickName);	
	params.put("code", code);
	params.put("sms_id", smsId);
	String url = server() + "/api/v1/users";
		mAsyncHttpClient.post(url, params, response);
}

//登录
public void login(String name,String pwd,ResponseHandlerInterface response) {
	// OAuth password grant sent to the token endpoint. loginAnony, refreshToken and thirdLogin
	// post to the same URL with other grant types.
	RequestParams params = new RequestParams();
	params.put("client_id", "YOUR_CLIENT_ID");
	params.put("client_secret", "YOUR_CLIENT_SECRET");
	params.put("grant_type", "password");
	
	params.put("username", name);
	params.put("password", pwd);
	String url = server() + "/authz/oauth/token";
	
	// Cookies from any earlier session are dropped before the credentials are posted, so no old
	// session cookie goes with this request.
	mCookiStore.clear();
		mAsyncHttpClient.post(url, params, response);
}

//匿名登录
public void loginAnony(String userId, ResponseHandlerInterface response) {
	// client_credentials grant with type anony and a user_id supplied by the caller; no password
	// is sent.
	RequestParams params = new RequestParams();
	params.put("client_id", "YOUR_CLIENT_ID");
	params.put("client_secret", "YOUR_CLIENT_SECRET");
	params.put("user_id", userId);
	params.put("grant_type", "client_credentials");
	params.put("type", "anony");
	String url = server() + "/authz/oauth/token";
		mAsyncHttpClient.post(url, params, response);
}

/**
 * Exchanges a refresh token at the token endpoint; unlike most calls here, it sends no
 * access_token parameter.
 */
public void refreshToken(String token,ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("client_id", "YOUR_CLIENT_ID");
	params.put("client_secret", "YOUR_CLIENT_SECRET");
	
	params.put("grant_type","refresh_token");
	params.put("refresh_token", token);
	String url = server() + "/authz/oauth/token";
		mAsyncHttpClient.post(url, params, response);
}

//第三方登录
public void thirdLogin(String type,String userId,String nickName,String imgUrl, ResponseHandlerInterface response) {
	// client_credentials grant with type thirdpart. user_id carries the caller's third-party id,
	// and the image URL goes under the key avator_url.
	RequestParams params = new RequestParams();
	params.put("client_id", "YOUR_CLIENT_ID");
	params.put("client_secret", "YOUR_CLIENT_SECRET");
	params.put("user_id", userId);
	
	params.put("grant_type","client_credentials");
	params.put("thirdpart_type",type);
	params.put("nickname", nickName);
	params.put("type", "thirdpart");
	params.put("avator_url", imgUrl);
	String url = server() + "/authz/oauth/token";
		mAsyncHttpClient.post(url, params, response);
}

/**
 * Sends only BaseApplication.mPushClientId as cid, with no access_token parameter.
 */
public void logout(ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("cid",BaseApplication.mPushClientId);
	String url = server() + "/user/logout";
		mAsyncHttpClient.post(url, params, response);
}

//注册时请求验证码
public void getValidateNo(String code,String phone,String type, ResponseHandlerInterface response) {
	// rec_num is the code and the phone joined with no separator; for example, "86" and "1380000"
	// give "861380000".
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	params.put("client_id", "YOUR_CLIENT_ID");
	params.put("client_secret", "YOUR_CLIENT_SECRET");
	params.put("rec_num", code+phone);
	params.put("type", type);
	String url = server() + "/api/v1/sms/captcha";
		mAsyncHttpClient.post(url, params, response);
}

//忘记密码时验证手机有效性
public void resetPasswordValidate(String phone,String code,String smsId, ResponseHandlerInterface response) {
	// Sends the phone, code and sms_id to the /pub/code path with the current token; no password
	// is part of this request.
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	params.put("phone", phone);
	params.put("code", code);
	params.put("sms_id", smsId);
	String url = server() + "/pub/code";
		mAsyncHttpClient.post(url, params, response);
}

//获取用户个人信息
public void getUserInfo(ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	// The q=current_user filter is already in the URL, so get appends access_token after it with
	// an ampersand instead of a second question mark.
	String url = server() + "/api/v1/users?q=current_user";
		mAsyncHttpClient.get(url, params, response);
}

//更新用户信息
public void userUpdate(String nickName,String phone,ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	params.put("nickname", nickName);
	params.put("phone", phone);
	// The same parameters go both into the query string of the PUT URL (URL-encoded) and into the
	// request body, so the server can read them from either place.
	String url = AsyncHttpClient.getUrlWithQueryString(true, server() + "/api/v1/users"+"/"+BaseApplication.mUserId, params);
		mAsyncHttpClient.put(url, params, response);
}

//更新用户头像地址
public void updateAvatar(String url,ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	params.put("avator_url", url);
	// As in userUpdate, both the query string and the PUT body carry the token and the new
	// avator_url.
	String mUrl = AsyncHttpClient.getUrlWithQueryString(true, server() + "/api/v1/users"+"/"+BaseApplication.mUserId, params);
		mAsyncHttpClient.put(mUrl, params, response);
}

//修改密码
public void modifyPassword(String oldPwd,String pwd, ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	params.put("password", pwd);
	params.put("old_password", oldPwd);
	// The old and new password travel only in the PUT body, so no log of URLs records them.
	String url = server() + "/api/v1/users"+"/"+BaseApplication.mUserId;
		mAsyncHttpClient.put(url, params, response);
}

//重置密码
public void resetPassword(String phone,String pwd,String smsId, ResponseHandlerInterface response) {
	// POSTs to the users collection with type change_by_phone, sending the phone and sms_id
	// alongside the new password.
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	params.put("password", pwd);
	params.put("type", "change_by_phone");
	params.put("phone", phone);
	params.put("sms_id", smsId);
	String url = server() + "/api/v1/users";
		mAsyncHttpClient.post(url, params, response);
}

//模板查询   我的模板    公开模板
public void templateQuery(String userId,String value,String exId,int offset,int limit, ResponseHandlerInterface response) {
	// Paged listing where offset and limit are sent as text; for example, offset 20 with limit 10
	// asks for items 21 to 30.
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	params.put("q", value);
	params.put("ex_template_id", exId);
	params.put("user_id", userId);
	params.put("offset", offset);
	params.put("limit", limit);
	String url = server() + "/api/v1/templates";
		mAsyncHttpClient.get(url, params, response);
}

//查询模板详细信息
public void templateDetail(String id, ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	// The template id is joined into the path as given; the only parameter is the token.
	String url = server() + "/api/v1/templates"+"/"+id;
		mAsyncHttpClient.get(url, params, response);
}

//发布模板
public void templateUpload(String name,String desc,String creater,String imgUrl,String isPublic, final ResponseCallBack<Template> response) {
	// The only method here that uses OkHttpClientManager, with a callback typed to Template.
	// is_open is sent as the caller's string, while templateEdit sends a boolean under the key
	// open.
	OkRequestParams params = new OkRequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	params.put("is_open", isPublic);
	params.put("template_name", name);
	params.put("template_desc", desc);
	params.put("creater", creater);
	params.put("image_url", imgUrl);
	String url = server() + "/api/v1/templates";
	OkHttpClientManager.getInstance().asynPost(url, params, response);
}

//编辑模板
public void templateEdit(String id,String name,String desc,boolean isPublic, ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	params.put("template_name", name);
	params.put("template_desc", desc);
	params.put("open", isPublic);
	// The same query-plus-body PUT as userUpdate; the boolean is stored as the text true or false.
	String url = AsyncHttpClient.getUrlWithQueryString(true, server() + "/api/v1/templates"+"/"+id, params);
		mAsyncHttpClient.put(url, params, response);
}

//分类列表
public void categoryList(int size, ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	// The int size is stored as text under templates_size, next to the token.
	params.put("templates_size", size);
	params.put("access_token", BaseApplication.mAccessToken);
	String url = server() + "/api/v1/template_categories";
		mAsyncHttpClient.get(url, params, response);
}

//删除模板
public void templateDelete(String id, ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	String url = server() + "/api/v1/templates"+"/"+id;
		// This delete overload takes no params, so the token is first URL-encoded into the query
		// string.
		mAsyncHttpClient.delete(AsyncHttpClient.getUrlWithQueryString(true, url, params), response);
}

//模板评论
public void templateComment(String id,String creater, String content, ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	params.put("creater", creater);
	params.put("content", content);
	String url = server() + "/api/v1/templates"+"/"+id+"/"+"comments";
		mAsyncHttpClient.post(url, params, response);
}

//评论列表
public void getTemplateComments(String id,int offSet,int limit, ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	params.put("q", "all");
	params.put("offset", offSet);
	params.put("limit", limit);
	String url = server() + "/api/v1/templates"+"/"+id+"/"+"comments";
		mAsyncHttpClient.get(url, params, response);
}

//删除某模板的评论
public void deleteComments(String templateId,String commentId, ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	String url = server() + "/api/v1/templates"+"/"+templateId+"/"+
			"comments"+"/"+commentId;
		// Same pattern as templateDelete, with both the template id and the comment id in the
		// path.
		mAsyncHttpClient.delete(AsyncHttpClient.getUrlWithQueryString(true, url, params), response);
}

//收藏模板
public void templateFavorites(String id, ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	// Sends the stored BaseApplication.mUserId rather than an id taken from the caller.
	params.put("user_id", BaseApplication.mUserId);
	String url = server() + "/api/v1/templates"+"/"+id+"/"
			+"favorites";
		mAsyncHttpClient.post(url, params, response);
}

//删除某模板收藏
public void deleteFavorites(String templateId,String id,
		ResponseHandlerInterface response) {
	// The token is concatenated into the query by hand, without the URL encoding that
	// getUrlWithQueryString applies in templateDelete.
	String url = server() + "/api/v1/templates"+"/"+templateId+"/"
			+"favorites"+"/"+id+"?"+"access_token"+"="+BaseApplication.mAccessToken;
		mAsyncHttpClient.delete(url, response);
}

//请求图片处理
public void picTasks(String templateId,String imgUrl,String creater, ResponseHandlerInterface response) {
	// Posts a processing request that pairs a template id with an image URL; taskStatus below asks
	// the status endpoint about a task_id.
	RequestParams params = new RequestParams();
	params.put("template_id", templateId);
	params.put("image_url", imgUrl);
	params.put("creater", creater);
	params.put("access_token", BaseApplication.mAccessToken);
	String url = server() + "/api/v1/process_pic_tasks";
		mAsyncHttpClient.post(url, params, response);
}

//获取任务状态
public void taskStatus(String task_id, ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("task_id", task_id);
	params.put("access_token", BaseApplication.mAccessToken);
	String url = server() + "/api/v1/pic_tasks_status";
		mAsyncHttpClient.get(url, params, response);
}

//获取缩略图
public void previewTasks(String templateUrl,String imgUrl,String creater, ResponseHandlerInterface response) {
	// Like picTasks, but the template is given by its URL rather than its id.
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	params.put("template_url", templateUrl);
	params.put("image_url", imgUrl);
	params.put("creater", creater);
	
	String url = server() + "/api/v1/preview_tasks";
		mAsyncHttpClient.post(url, params, response);
}

//创建意见
public void feedback(String userId,String content,String imgUrl,String phone, ResponseHandlerInterface response) {
	// user_id comes from the caller here, while feedbackList selects entries with q=current_user.
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	params.put("user_id", userId);
	params.put("content", content);
	params.put("content_image_url", imgUrl);
	params.put("mobile", phone);
	String url = server() + "/api/v1/advices";
		mAsyncHttpClient.post(url, params, response);
}

//用户意见列表
public void feedbackList(int offSet,int limit, ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	params.put("q", "current_user");
	params.put("offset", offSet);
	params.put("limit", limit);
	String url = server() + "/api/v1/advices";
		mAsyncHttpClient.get(url, params, response);
}

//用户意见详情
public void feedbackDetail(String id,
		ResponseHandlerInterface response) {
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	String url = server() + "/api/v1/advices"+"/"+id;
		mAsyncHttpClient.get(url, params, response);
}

//获取上传图片token
public void getSTSToken(ResponseHandlerInterface response){
	// GET of the ossStsToken path carrying only the access token.
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	String url = server() + "/api/v1/ossStsToken";
	mAsyncHttpClient.get(url, params, response);
}

//获取配置参数
public void getTaskParam(ResponseHandlerInterface response){
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	String url = server() + "/api/v1/configs";
	mAsyncHttpClient.get(url, params, response);
}

//获取运营字体
public void getFonts(ResponseHandlerInterface response){
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	String url = server() + "/api/v1/fonts";
	mAsyncHttpClient.get(url, params, response);
}

/**
 * Same shape as getFonts; only the path differs.
 */
public void getFontTemplate(ResponseHandlerInterface response){
	RequestParams params = new RequestParams();
	params.put("access_token", BaseApplication.mAccessToken);
	String url = server() + "/api/v1/font_templates";
	mAsyncHttpClient.get(url, params, response);
}

	/**
	 * Sends the value returned by CommonUtil.getIMEI() as anony_user_id, together with the current
	 * token, in a POST to the offline task path.
	 */
	public void syncTemplate(ResponseHandlerInterface response){
		RequestParams params = new RequestParams();
		params.put("anony_user_id", CommonUtil.getIMEI());
		params.put("access_token", BaseApplication.mAccessToken);
		String url = server() + "/api/v1/offline_process_pic_tasks";
		mAsyncHttpClient.post(url, params, response);
	}
}
