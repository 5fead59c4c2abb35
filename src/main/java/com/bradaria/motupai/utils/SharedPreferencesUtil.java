/*
 * Persists login, OAuth and app-wide settings in Android SharedPreferences files. Each method
 * opens its file by name and either writes through an Editor and commits, or reads with a fixed
 * default. Account data lives in ACCOUNT_PREFERENCES, while client id, group id and the first-open
 * flag live in COMMON_PREFERENCES, so clearAccount leaves those intact. Qzone and WeChat OAuth
 * results each get their own file, stamped with a bind time that isTokenExpried adds to
 * expires_in. The context comes from BaseApplication.mContext, BaseApplication.mCurrentActivity or
 * the caller; files are per app and keyed by name, so a value saved through one context is read
 * back through another.
 */
package com.bradaria.motupai.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.bradaria.motupai.base.BaseApplication;

/**
 * Shared preference set operations.
 */


public class SharedPreferencesUtil {

    /**
     * File names: account data that clearAccount wipes together, and common data that outlives it.
     */
    private static final String ACCOUNT_PREFERENCES = "account_preferences";
    private static final String COMMON_PREFERENCES = "common_preferences";
    private static final String MY_ACCOUNT = "MY_ACCOUNT";
    private static final String MY_PASSWORD = "MY_PASSWORD";
    private static final String SAVE_PHOTO = "SAVE_PHOTO";
    private static final String GROUP_ID = "group_id";
    private static final String MESSAGE_COUNT = "message_count";
    private static final String CLIENT_ID = "client_id";
    private static final String WEIBO_USER_INFO = "weibo_user_info";
    private static final String WECHAT_USER_INFO = "wechat_user_info";
    /**
     * Public because they double as file names for isTokenExpried and clear, each file holding one
     * provider's token keys.
     */
    public static final String QZONE_OAUTH_INFO = "qzone_oauth_info";
    public static final String WECHAT_OAUTH_INFO = "wechat_oauth_info";
    /**
     * Key handed to AESEncryptor.decrypt when reading MY_PASSWORD.
     */
    private static final String ENCRYPT_SEED = "ENCRYPT_SEED_PLACEHOLDER";
    private static final String IS_FIRST_OPEN = "is_first_open";
    /**
     * Used both as a file name and as the single key inside that file.
     */
    public static final String OSS_EXPIRED = "oss_expired";
    private static final String RECOMMEND_GROUP = "recommend_group";
    private static final String LOGIN_TYPE = "login_type";

    /**
     * Stores the Qzone token fields under literal keys that getQzoneInfo and isTokenExpried read
     * back; commit writes synchronously before returning, so a read right after sees the values.
     */
    public static void saveQzoneAuth(String accessToken, String openId, String expiresIn) {

        SharedPreferences sp = BaseApplication.mContext.getSharedPreferences(QZONE_OAUTH_INFO, android.content.Context.MODE_APPEND);
        Editor edit = sp.edit();
        edit.putString("access_token", accessToken);
        edit.putString("openid", openId);
        edit.putString("expires_in", expiresIn);
        // Bind time is the current epoch milliseconds as a decimal string, the base that
        // isTokenExpried adds expires_in to.
        edit.putString("BIND_TIME", System.currentTimeMillis() + "");
        edit.commit();

    }

    /**
     * key must be one of the literals written by saveQzoneAuth, such as "openid"; an unknown or
     * never-saved key yields "".
     */
    public static String getQzoneInfo(String key) {
        SharedPreferences sp = BaseApplication.mContext.getSharedPreferences(QZONE_OAUTH_INFO, Context.MODE_APPEND);
        return sp.getString(key, "");

    }


    /**
     * Same layout as the Qzone file plus refresh_token, kept in the WECHAT_OAUTH_INFO file.
     */
    public static void saveWechatAuthInfo(String accessToken, String openId, String expiresIn, String refreshToken) {
        SharedPreferences sp = BaseApplication.mContext.getSharedPreferences(WECHAT_OAUTH_INFO, android.content.Context.MODE_APPEND);
        Editor edit = sp.edit();
        edit.putString("access_token", accessToken);
        edit.putString("openid", openId);
        edit.putString("refresh_token", refreshToken);
        edit.putString("expires_in", expiresIn);
        edit.putString("BIND_TIME", System.currentTimeMillis() + "");
        edit.commit();
    }

    public static String getWechatAuthInfo(String key) {
        SharedPreferences sp = BaseApplication.mContext.getSharedPreferences(WECHAT_OAUTH_INFO, Context.MODE_APPEND);
        return sp.getString(key, "");

    }

    /**
     * name selects the file, normally QZONE_OAUTH_INFO or WECHAT_OAUTH_INFO; whatever
     * CommonUtil.checkExpried returns for the summed time is returned as is.
     */
    public static boolean isTokenExpried(String name) {
        SharedPreferences sp = BaseApplication.mContext.getSharedPreferences(name, Context.MODE_APPEND);

        String expriesIn = sp.getString("expires_in", "0");
        String bindTime = sp.getString("BIND_TIME", "0");
        // Missing keys read as "0", so an unbound provider sums to 0; bound at 1000000 with
        // expires_in "7200" gives 1007200. Long.valueOf throws NumberFormatException for a
        // non-numeric stored value, and nothing here catches it.
        long expries = Long.valueOf(expriesIn) + Long.valueOf(bindTime);
        return CommonUtil.checkExpried(expries);
    }

    /**
     * Reads the stored OSS expiry, "0" when never saved, and leaves the comparison to
     * CommonUtil.checkOSSExpried.
     */
    public static boolean isOSSExpried() {
        SharedPreferences sp = BaseApplication.mContext.getSharedPreferences(OSS_EXPIRED, Context.MODE_APPEND);

        String expries = sp.getString(OSS_EXPIRED, "0");

        return CommonUtil.checkOSSExpried(expries);
    }

    /**
     * Overwrites the single value isOSSExpried reads; the string is stored as given.
     */
    public static void saveOSSExpried(String expries) {
        SharedPreferences sp = BaseApplication.mContext.getSharedPreferences(OSS_EXPIRED, android.content.Context.MODE_APPEND);
        Editor editor = sp.edit();
        editor.putString(OSS_EXPIRED, expries);
        editor.commit();
    }

    /**
     * Empties every key of the named file in one commit; clearing an OAuth file removes BIND_TIME
     * and expires_in, so isTokenExpried then sums to 0.
     */
    public static void clear(String name) {
        SharedPreferences sp = BaseApplication.mContext.getSharedPreferences(name, android.content.Context.MODE_APPEND);
        Editor edit = sp.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Save weibo user info.
     *
     * @param weiboUserInfo
     */

    public static void saveWeiboUseInfo(String weiboUserInfo) {
        // Written through the application context but read back through the current activity; both
        // resolve to the same per-app file by name.
        SharedPreferences sp = BaseApplication.mContext.getSharedPreferences(ACCOUNT_PREFERENCES, android.content.Context.MODE_APPEND);
        Editor editor = sp.edit();
        editor.putString(WEIBO_USER_INFO, weiboUserInfo);
        editor.commit();
    }

    /**
     * Get weibo user info.
     */

    public static String getWeiboUserInfo() {
        // Requires BaseApplication.mCurrentActivity to be set, as do the other methods that use
        // it; "" means nothing is stored.
        SharedPreferences sp = BaseApplication.mCurrentActivity.getSharedPreferences(ACCOUNT_PREFERENCES, (android.content.Context.MODE_APPEND));
        return sp.getString(WEIBO_USER_INFO, "");
    }

    /**
     * Save wechat user info.
     *
     * @param wechatUserInfo
     */


    public static void saveWechatUseInfo(String wechatUserInfo) {
        SharedPreferences sp = BaseApplication.mCurrentActivity.getSharedPreferences(ACCOUNT_PREFERENCES, (android.content.Context.MODE_APPEND));
        Editor editor = sp.edit();
        editor.putString(WECHAT_USER_INFO, wechatUserInfo);
        editor.commit();
    }

    /**
     * Get wechat user info.
     */


    public static String getWechatUserInfo() {
        SharedPreferences sp = BaseApplication.mCurrentActivity.getSharedPreferences(ACCOUNT_PREFERENCES, (android.content.Context.MODE_APPEND));
        return sp.getString(WECHAT_USER_INFO, "");
    }

    /**
     * Save message count.
     *
     * @param context
     * @param msgCount
     */

    public static void saveMessageCount(Context context, int msgCount) {
        // Uses the caller's context, so it works without a current activity.
        SharedPreferences sp = context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_APPEND);
        Editor editor = sp.edit();
        editor.putInt(MESSAGE_COUNT, msgCount);
        editor.commit();
    }

    /**
     * Get message count.
     */

    public static int getMessageCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_APPEND);
        // 0 when no count was ever saved or after clearAccount.
        return sp.getInt(MESSAGE_COUNT, 0);
    }

    /**
     * Save clientId.
     *
     * @param context
     * @param clientId
     */

    public static void saveClientId(Context context, String clientId) {
        // Common file, so the client id survives clearAccount.
        SharedPreferences sp = context.getSharedPreferences(COMMON_PREFERENCES, Context.MODE_APPEND);
        Editor editor = sp.edit();
        editor.putString(CLIENT_ID, clientId);
        editor.commit();
    }

    /**
     * Get clientId.
     */

    public static String getClientId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(COMMON_PREFERENCES, Context.MODE_APPEND);
        return sp.getString(CLIENT_ID, "");
    }

    /**
     * Save groupId.
     *
     * @param context
     * @param groupId
     */

    public static void saveGroupId(Context context, String groupId) {
        SharedPreferences sp = context.getSharedPreferences(COMMON_PREFERENCES, Context.MODE_APPEND);
        Editor editor = sp.edit();
        editor.putString(GROUP_ID, groupId);
        editor.commit();
    }

    /**
     * Get groupId.
     *
     * @param context
     */

    public static String getGroupId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(COMMON_PREFERENCES, Context.MODE_APPEND);
        return sp.getString(GROUP_ID, "");
    }

    /**
     * Stores the JSON text as one opaque string without parsing or checking it.
     */
    public static void setRecommendGroup(Context context, String groupJsonStr) {
        SharedPreferences sp = context.getSharedPreferences(COMMON_PREFERENCES, Context.MODE_APPEND);
        Editor editor = sp.edit();
        editor.putString(RECOMMEND_GROUP, groupJsonStr);
        editor.commit();
    }

    /**
     * Save the photo local.
     *
     * @param isSave
     */


    public static void setSavePhoto(boolean isSave) {
        // Account file, so clearAccount resets this flag to its read default of false.
        SharedPreferences sp = BaseApplication.mCurrentActivity.getSharedPreferences(ACCOUNT_PREFERENCES, (android.content.Context.MODE_APPEND));
        Editor editor = sp.edit();
        editor.putBoolean(SAVE_PHOTO, isSave);
        editor.commit();
    }

    /**
     * Get save photo sststus.
     */
    public static boolean getSavePhoto() {
        SharedPreferences sp = BaseApplication.mCurrentActivity.getSharedPreferences(ACCOUNT_PREFERENCES, (android.content.Context.MODE_APPEND));
        return sp.getBoolean(SAVE_PHOTO, false);
    }


    /**
     * Clear the account preferences.
     */

    public static void clearAccount() {
        // Wipes every account key at once: the social user info, message count, save-photo flag,
        // account, password and login type; the common and OAuth files are untouched.
        SharedPreferences pref = BaseApplication.mCurrentActivity.getSharedPreferences(ACCOUNT_PREFERENCES,
                (android.content.Context.MODE_APPEND));
        Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }


    /**
     * Get account.
     */

    public static String getLoginAccount() {
        SharedPreferences sp = BaseApplication.mCurrentActivity.getSharedPreferences(ACCOUNT_PREFERENCES, (android.content.Context.MODE_APPEND));
        return sp.getString(MY_ACCOUNT, "");

    }

    /**
     * Get the decrypted login password, or "" if none is stored or decryption fails.
     */

    public static String getLoginPassword() {
        SharedPreferences sp = BaseApplication.mCurrentActivity.getSharedPreferences(ACCOUNT_PREFERENCES, (android.content.Context.MODE_APPEND));
        // The stored value is ciphertext; empty means no password, and decryption is skipped since
        // there is nothing to decrypt.
        String password = sp.getString(MY_PASSWORD, "");
        if (!TextUtils.isEmpty(password)) {
            try {
                password = AESEncryptor.decrypt(ENCRYPT_SEED, password);

            } catch (Exception e) {
                // Any decryption failure is logged and collapsed to "", so callers see the same
                // result as when no password is stored.
                LogUtil.d("ex.getmessage" + e.getMessage());
                password = "";

            }
        }

        return password;
    }

    public static void setFirstOpen(boolean isFirst) {
        // Writes through the current activity while isFirstOpen reads through mContext; both reach
        // the COMMON_PREFERENCES file.
        SharedPreferences sp = BaseApplication.mCurrentActivity.getSharedPreferences(COMMON_PREFERENCES, (android.content.Context.MODE_APPEND));
        Editor editor = sp.edit();
        editor.putBoolean(IS_FIRST_OPEN, isFirst);
        editor.commit();
    }

    public static boolean isFirstOpen() {
        // Before the application context is set this reports false instead of opening preferences.
        if (BaseApplication.mContext == null) {
            return false;
        }
        SharedPreferences sp = BaseApplication.mContext.getSharedPreferences(COMMON_PREFERENCES, (android.content.Context.MODE_APPEND));
        // Defaults to true, so a fresh install counts as a first open until setFirstOpen(false) is
        // saved.
        return sp.getBoolean(IS_FIRST_OPEN, true);
    }


    /**
     * Get the login type, -1 if none is stored.
     */

    public static int getLoginType() {
        SharedPreferences sp = BaseApplication.mCurrentActivity.getSharedPreferences(ACCOUNT_PREFERENCES, android.content.Context.MODE_APPEND);
        // Also -1 after clearAccount, since the type lives in the account file.
        return sp.getInt(LOGIN_TYPE, -1);
    }

}
