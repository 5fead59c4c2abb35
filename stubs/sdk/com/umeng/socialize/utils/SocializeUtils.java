// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class SocializeUtils {
    /** Opens the market page of a package (throws when there is no activity or no market). */
    public static void openApplicationMarket(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        activity.startActivity(intent);
    }
}
