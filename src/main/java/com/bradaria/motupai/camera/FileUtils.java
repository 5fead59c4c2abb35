/*
 * Picks and creates the directory returned by makeAppDir, preferring the app's external cache
 * directory and falling back to the internal one.
 */
package com.bradaria.motupai.camera;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 应用文件目录
 */
public class FileUtils {

    private Context mContext;

    public FileUtils(Context context) {
        mContext = context;
    }

    /**
     * 裁剪等图片的存放目录：外部存储可用时用应用的外部缓存目录，否则用内部缓存目录。不存在时创建，返回路径。
     */
    public String makeAppDir() {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = mContext.getExternalCacheDir();
        }
        // getExternalCacheDir can return null even when storage reports mounted, so the internal
        // cache covers both cases.
        if (dir == null) {
            dir = mContext.getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }
}
