// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceConfig {
    public static boolean isAppInstalled(String packageName, Context context) {
        if (packageName == null || context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
