// Stand-in for the Tencent QQ open SDK, written for this project's build (not the vendor's code).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
