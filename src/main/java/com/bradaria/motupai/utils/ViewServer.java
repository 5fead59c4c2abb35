/*
 * Keeps one lazily created, process-wide registry of open activities, keyed by each activity's
 * decor view. Every access is synchronized, and addWindow logs each entry it stores.
 */
package com.bradaria.motupai.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @ClassName: ViewServer
 * @Description: 调试用：登记当前打开的窗口（activity 的根视图及标题）
 */
public class ViewServer {

    private static ViewServer sServer;

    /**
     * Keeps insertion order, and the decor view is the key, so adding the same activity again
     * replaces its name instead of adding a second entry; removeWindow uses that same key.
     */
    private final Map<View, String> mWindows = new LinkedHashMap<View, String>();

    public static synchronized ViewServer get(Context context) {
        if (sServer == null) {
            sServer = new ViewServer();
        }
        return sServer;
    }

    public synchronized void addWindow(Activity activity) {
        String name = activity.getTitle() + "/" + activity.getClass().getName();
        mWindows.put(activity.getWindow().getDecorView(), name);
        LogUtil.d("ViewServer addWindow::" + name);
    }

    public synchronized void removeWindow(Activity activity) {
        mWindows.remove(activity.getWindow().getDecorView());
    }
}
