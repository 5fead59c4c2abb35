/*
 * Relays the Tencent SDK's complete, error and cancel callbacks to a Handler, as Messages tagged
 * with ON_COMPLETE, ON_ERROR or ON_CANCEL. The response or UiError travels in obj, so the
 * Handler's thread does the real work. Once cancel() has been called, every later callback is
 * dropped. Callbacks post to the Handler given to the three-argument constructor.
 */
package com.bradaria.motupai.share;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class BaseUIListener implements IUiListener {

    private Context mContext;
    private String mScope;
    private Handler mHandler;
    /**
     * 请求回调的常量
     */
    public static final int ON_COMPLETE = 0x00;
    public static final int ON_ERROR = 0x01;
    public static final int ON_CANCEL = 0x02;
    /**
     * Set only by cancel() and never cleared here, so a cancelled listener stays silent for good.
     * Make a new one for a new request.
     */
    private boolean mIsCaneled;

    public BaseUIListener(Context context) {
        this.mContext = context;
    }

    public BaseUIListener(Context context, Handler handler, String scope) {
        this.mContext = context;
        this.mScope = scope;
        mHandler = handler;
    }

    public void cancel() {
        mIsCaneled = true;
    }

    @Override
    public void onComplete(Object response) {
        if (mIsCaneled) return;
        // obtainMessage takes a pooled Message already targeted at mHandler, so sendMessage
        // delivers it to that Handler's looper thread.
        Message msg = mHandler.obtainMessage();
        msg.what = ON_COMPLETE;
        msg.obj = response;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onError(UiError e) {
        if (mIsCaneled) return;
        Message msg = mHandler.obtainMessage();
        msg.what = ON_ERROR;
        msg.obj = e;
        mHandler.sendMessage(msg);

    }

    @Override
    public void onCancel() {
        if (mIsCaneled) return;
        Message msg = mHandler.obtainMessage();
        // A cancel carries no payload, so obj is left unset and the receiver must switch on what
        // alone.
        msg.what = ON_CANCEL;
        mHandler.sendMessage(msg);
    }

    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }
}
