/*
 * Shows short text toasts from an instance the factory creates, and cancels the toast that
 * instance last showed before making the next one.
 */
package com.bradaria.motupai.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * @ClassName: ToastUtils
 * @Description: 提示框工具，同一实例只保留一个 Toast
 */
public class ToastUtils {

    private Toast mToast;

    public static ToastUtils createToastConfig() {
        return new ToastUtils();
    }

    /**
     * root 为空时直接显示文字提示
     */
    public void ToastShow(Context context, ViewGroup root, String text) {
        // The first call has nothing to cancel yet.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        mToast.show();
    }
}
