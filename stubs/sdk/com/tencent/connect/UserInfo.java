// Stand-in for the Tencent QQ open SDK, written for this project's build (not the vendor's code).
// No service is called: answers with the "umeng.identity" setting (see Tencent) and cancels when
// it is unset. Keys as the QQ user-info answer names them: ret, nickname, figureurl_qq_2.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    public void getUserInfo(IUiListener listener) {
        String[] identity = Tencent.identity();
        if (identity == null) {
            listener.onCancel();
            return;
        }
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("nickname", identity[1]);
            response.put("figureurl_qq_2", identity[2]);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
            return;
        }
        listener.onComplete(response);
    }
}
