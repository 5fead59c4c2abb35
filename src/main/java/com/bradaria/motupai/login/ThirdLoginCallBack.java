/*
 * Callback for third-party login: authorization result, obtained credentials, or an error message.
 */
package com.bradaria.motupai.login;

public interface ThirdLoginCallBack {
    void onAuthComplete(boolean success);

    void onSuccess(int type, String id, String token, int expires, String thirdUid);

    void onFailed(String error);

}
