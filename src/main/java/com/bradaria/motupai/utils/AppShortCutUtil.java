/*
 * Sends the launcher broadcast that asks for a home-screen shortcut to be removed.
 */
package com.bradaria.motupai.utils;

import android.content.Context;
import android.content.Intent;

import com.bradaria.motupai.R;

/**
 * @ClassName: AppShortCutUtil
 * @Description: 桌面快捷方式
 */
public class AppShortCutUtil {

    private static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    /**
     * 删除启动 clazz 的桌面快捷方式
     */
    public static void deleteShortCut(Context context, Class<?> clazz) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClass(context, clazz);
        // The shortcut is identified by the app name together with a MAIN/LAUNCHER intent for
        // clazz; whether anything is removed depends on the launcher that receives the broadcast.
        Intent shortcut = new Intent(ACTION_UNINSTALL_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        context.sendBroadcast(shortcut);
    }
}
