// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

/** The WeChat callback screen. No WeChat answer ever arrives here, so it closes at once. */
public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
