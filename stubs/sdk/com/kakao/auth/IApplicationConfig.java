// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
package com.kakao.auth;

import android.app.Activity;
import android.content.Context;

public interface IApplicationConfig {
    Activity getTopActivity();

    Context getApplicationContext();
}
