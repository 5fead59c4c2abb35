/*
 * Static helpers used across the app: response error checks, unit and date conversion, device and
 * network queries, bitmap transforms, file saving and the share panel. Most methods read the
 * application context and screen metrics from BaseApplication, so those fields must be set before
 * the helpers are called. The image helpers chain together: cameraBitmap and convertBmp prepare
 * camera shots, saveImage writes them and addToGallery registers them, while cropBitmap feeds
 * getRoundedCornerBitmap inside getCircleBitmap.
 */
package com.bradaria.motupai.utils;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.mode.response.BaseResponse;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import org.apache.http.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * @ClassName: CommonUtil
 * @Description: 通用工具方法（校验、日期、图片、文件、网络）
 */
public class CommonUtil {

    /**
     * Pattern used when getDateStr is given no format.
     */
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * 授权服务器拒绝 token 时返回的 error
     */
    private static final String INVALID_TOKEN = "invalid_token";
    private static final String APP_DIR = "motupai";
    private static final String LOGO_NAME = "logo.png";

    /**
     * 分享面板中的平台（BaseApplication 中配置的平台）及其名称
     */
    private static final SHARE_MEDIA[] SHARE_PLATFORMS = {SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA, SHARE_MEDIA.QZONE, SHARE_MEDIA.TWITTER};
    /**
     * Indexed in parallel with SHARE_PLATFORMS; both arrays must keep the same order and length
     * for showShareDialog.
     */
    private static final int[] SHARE_PLATFORM_NAMES = {R.string.share_weixin, R.string.share_sina, R.string.share_qzone, R.string.share_twitter};

    private CommonUtil() {
    }

    /**
     * null、非 0 的 code、error 字段或错误列表都算出错；空响应不算。
     */
    public static boolean hasError(BaseResponse response) {
        if (response == null) {
            return true;
        }
        // For example, a response with code 0, error_code 0, no error text and an empty or null
        // errorList passes; setting any one of those makes it fail.
        return response.code != 0 || response.error_code != 0 || !TextUtils.isEmpty(response.error)
                || (response.errorList != null && response.errorList.size() > 0);
    }

    /**
     * token 被拒绝时需要重新登录
     */
    public static boolean needLogin(BaseResponse response) {
        // An exact, case-sensitive comparison with the error field.
        return response != null && INVALID_TOKEN.equals(response.error);
    }

    public static int dip2px(float dpValue) {
        // Adding 0.5 before truncating rounds positive values to the nearest integer: 70dp at
        // density 3 gives 210, and 2dp at density 1.5 gives 3.5, which truncates to 3.
        return (int) (dpValue * BaseApplication.mDensity + 0.5f);
    }

    public static String getDateStr(Date date, String format) {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads.
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    public static String getDateStr(Date date) {
        return getDateStr(date, DEFAULT_DATE_FORMAT);
    }

    public static String getDateStr(Calendar calendar) {
        return getDateStr(calendar.getTime());
    }

    public static String getDateStr(Calendar calendar, String format) {
        return getDateStr(calendar.getTime(), format);
    }

    /**
     * 设备号；取不到时用 ANDROID_ID
     */
    public static String getIMEI() {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) BaseApplication.mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception here, such as a missing phone permission, is logged and the ANDROID_ID
            // fallback is used; the result can still be null.
            id = tm.getDeviceId();
        } catch (Exception e) {
            LogUtil.d("getIMEI::" + e.getMessage());
        }
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(BaseApplication.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id;
    }

    /**
     * 渠道号，取 manifest 中 application 的 meta-data TD_CHANNEL_ID
     */
    public static String getChannelValue() {
        try {
            ApplicationInfo info = BaseApplication.mContext.getPackageManager().getApplicationInfo(
                    BaseApplication.mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // Returns null when the meta-data bundle is absent, the key is missing or the
                // package lookup fails.
                return info.metaData.getString("TD_CHANNEL_ID");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean checkMobile(String mobile) {
        // Requires eleven digits, a first digit of 1 and a second digit from 3 to 9: 13812345678
        // passes, while 12812345678 and 1381234567 fail.
        return mobile != null && Pattern.matches("^1[3-9]\\d{9}$", mobile);
    }

    /**
     * expries 为毫秒时间点，已过返回 true
     */
    public static boolean checkExpried(long expries) {
        // A time exactly equal to now already counts as expired.
        return System.currentTimeMillis() >= expries;
    }

    /**
     * expries 为 STS 的 expiration（UTC，如 2016-01-01T08:00:00Z）；已过或无法解析返回 true
     */
    public static boolean checkOSSExpried(String expries) {
        // With this pattern, a value with fractional seconds such as 08:00:00.000Z, or a null
        // string, cannot be parsed and is reported as expired.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return checkExpried(format.parse(expries).getTime());
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 有可用网络时返回 true
     */
    public static boolean checkNetWorkStatus() {
        return isNetWorkEnable(BaseApplication.mContext);
    }

    public static boolean isNetWorkEnable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Returns false when there is no active network.
        return info != null && info.isConnected();
    }

    public static boolean isRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process whose name equals the package name is checked, and only
                // foreground importance counts.
                if (process.processName.equals(context.getPackageName())
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 按名字（不区分大小写）取响应头的值，没有时返回 null
     */
    public static String getHeaderStr(Header[] headers, String name) {
        if (headers != null) {
            for (Header header : headers) {
                // When a name repeats, the first matching header wins.
                if (name.equalsIgnoreCase(header.getName())) {
                    return header.getValue();
                }
            }
        }
        return null;
    }

    public static InputStream getInputStream(String path) throws IOException {
        // The caller must close the stream.
        return new FileInputStream(path);
    }

    /**
     * 拍照及临时图片的保存目录，不存在时创建
     */
    public static String getTakePhotoSavePath() {
        // A motupai folder at the root of external storage, used both by camera shots and by
        // crops.
        File dir = new File(Environment.getExternalStorageDirectory(), APP_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    /**
     * 以 jpg 保存到 dir，返回文件路径，失败返回 null
     */
    public static String saveImage(String dir, Bitmap bitmap) {
        // The file is named after the current millisecond, so two saves to one directory in the
        // same millisecond use the same file and the later one overwrites it.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    // Errors on close are ignored, and the path is still returned.
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static String saveTakePhoto(Context context, Bitmap bitmap) {
        return saveImage(getTakePhotoSavePath(), bitmap);
    }

    /**
     * 临时图片存到应用缓存目录
     */
    public static String saveTemp(Context context, Bitmap bitmap) {
        // Unlike saveTakePhoto, this writes to the internal cache instead of external storage.
        return saveImage(context.getCacheDir().getPath(), bitmap);
    }

    /**
     * 通知媒体库扫描该文件
     */
    public static void inserMideaLibrary(Context context, String path) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    /**
     * 把图片登记到系统相册
     */
    public static void addToGallery(Context context, String path, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        // With an empty name, the display name falls back to the file's own name.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, TextUtils.isEmpty(name) ? new File(path).getName() : name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // The MediaStore row is inserted first, then a scan broadcast is sent for the same file.
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        inserMideaLibrary(context, path);
    }

    /**
     * 相机数据解码后旋转 rotate 度，再缩放为 width x height
     */
    public static Bitmap cameraBitmap(byte[] data, int width, int height, int rotate) {
        Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // Scales to exactly width x height without keeping proportions. A 4000x3000 JPEG rotated
        // 90 degrees becomes 3000x4000 and then 1080x1440, which is the same 3:4 shape.
        return Bitmap.createScaledBitmap(rotated, width, height, true);
    }

    /**
     * 水平镜像（前置摄像头）
     */
    public static Bitmap convertBmp(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // A scale of -1 on x mirrors the image horizontally; createBitmap places the mirrored
        // pixels back into a bitmap of the same size.
        matrix.postScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 缩放后从中心裁出 width x height
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int width, int height) {
        // Example, 2000x1500 to 200x200: scale = max(0.1, 0.133) = 0.133, so the source window is
        // 1500x1500 at x 250, y 0, which is then scaled down to 200x200.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int w = Math.round(width / scale);
        int h = Math.round(height / scale);
        int x = (bitmap.getWidth() - w) / 2;
        int y = (bitmap.getHeight() - h) / 2;
        Bitmap cropped = Bitmap.createBitmap(bitmap, Math.max(x, 0), Math.max(y, 0),
                Math.min(w, bitmap.getWidth()), Math.min(h, bitmap.getHeight()));
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rounded rectangle acts as a mask. SRC_IN then keeps the bitmap's pixels only where
        // the mask was drawn, leaving the corners transparent.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * 从中心裁成直径 2 * radius 的圆形
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap, int radius) {
        // The side is exactly 2 * radius, so a corner radius of half the side turns the rounded
        // rectangle into a circle.
        Bitmap square = cropBitmap(bitmap, radius * 2, radius * 2);
        return getRoundedCornerBitmap(square, radius);
    }

    /**
     * 按屏幕宽度缩小读取本地图片
     */
    public static Bitmap resizeBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Only the width is considered. With a 4000-wide file and a 1080 screen, 4000/2 = 2000 ≥
        // 1080 gives sample 2, then 4000/4 = 1000 < 1080 stops the loop, so the image decodes 2000
        // wide. The mScreenWidth > 0 check ends the loop when the screen width is unknown, since
        // every quotient would otherwise be at least 0.
        while (options.outWidth / (sample * 2) >= BaseApplication.mScreenWidth && BaseApplication.mScreenWidth > 0) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 读取 assets 中的字体，没有时用默认字体
     */
    public static Typeface getAssertTypeFace(String name) {
        try {
            return Typeface.createFromAsset(BaseApplication.mContext.getAssets(), name);
        } catch (Exception e) {
            LogUtil.d("getAssertTypeFace::" + name + " " + e.getMessage());
            // Any failure, such as a missing asset, falls back to Typeface.DEFAULT.
            return Typeface.DEFAULT;
        }
    }

    public static String getVersion() {
        try {
            return BaseApplication.mContext.getPackageManager()
                    .getPackageInfo(BaseApplication.mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package lookup fails.
            return "";
        }
    }

    /**
     * 超过 length 个字符时截断
     */
    public static String subStr(String str, int length) {
        // Counts Java chars: subStr("abcdef", 4) gives "abcd", and null or short strings come back
        // unchanged.
        if (str != null && str.length() > length) {
            return str.substring(0, length);
        }
        return str;
    }

    private static File getLogoFile() {
        // Lives in internal storage, so getLogoImagePath and saveLogoImagePath refer to the same
        // file.
        return new File(BaseApplication.mContext.getFilesDir(), LOGO_NAME);
    }

    /**
     * 已保存的 logo 图片路径，没有时返回 ""
     */
    public static String getLogoImagePath() {
        File file = getLogoFile();
        return file.exists() ? file.getPath() : "";
    }

    /**
     * 把 logo 存成图片文件（分享缺省图），返回路径
     */
    public static String saveLogoImagePath() {
        Drawable logo = BaseApplication.mContext.getResources().getDrawable(R.drawable.logo);
        // Each side is at least 48dp; a drawable without an intrinsic size reports -1, so the 48dp
        // minimum applies.
        int w = Math.max(logo.getIntrinsicWidth(), dip2px(48));
        int h = Math.max(logo.getIntrinsicHeight(), dip2px(48));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        logo.setBounds(0, 0, w, h);
        logo.draw(new Canvas(bitmap));
        File file = getLogoFile();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        // The path is returned even when writing failed; each call overwrites the previous logo
        // file.
        return file.getPath();
    }

    /**
     * 填充分享面板（share_pop）的平台按钮并显示；点击后通过友盟分享图片、标题、内容和链接
     */
    public static void showShareDialog(LinearLayout dialogView, final Dialog dialog, LayoutInflater inflater,
                                       final String img, final String title, final String content, final String url) {
        LinearLayout platforms = (LinearLayout) dialogView.findViewById(R.id.share_pop_platforms);
        // Old buttons are removed so repeated calls do not add duplicates.
        platforms.removeAllViews();
        for (int i = 0; i < SHARE_PLATFORMS.length; i++) {
            final SHARE_MEDIA platform = SHARE_PLATFORMS[i];
            TextView item = (TextView) inflater.inflate(R.layout.share_pop_item, platforms, false);
            item.setText(SHARE_PLATFORM_NAMES[i]);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before sharing starts, and the share uses whichever
                    // activity is current at the time of the click.
                    dialog.dismiss();
                    ShareAction action = new ShareAction(BaseApplication.mCurrentActivity).setPlatform(platform)
                            .withTitle(title).withText(content).withTargetUrl(url).setCallback(SHARE_LISTENER);
                    // An image is attached only when img is non-empty; the title, text and link
                    // are always set.
                    if (!TextUtils.isEmpty(img)) {
                        action.withMedia(new UMImage(BaseApplication.mContext, img));
                    }
                    action.share();
                }
            });
            platforms.addView(item);
        }
        dialog.show();
    }

    /**
     * One listener is shared by all share actions, and every outcome shows a toast.
     */
    private static final UMShareListener SHARE_LISTENER = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            BaseApplication.showToast(R.string.share_success);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            BaseApplication.showToast(R.string.share_failed);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            BaseApplication.showToast(R.string.share_cancel);
        }
    };
}
