/*
 * Full-screen viewer for one image URL. show starts it from the current activity with the URL as
 * an extra, and onCreate loads that URL into an image view whose height is set to the screen
 * width. A progress overlay stays visible only while the load is running. A touch that reaches the
 * activity closes it and recycles the shared header bitmap held by BaseApplication.
 */
package com.bradaria.motupai.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.HttpManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class BigHeaderActivity extends Activity {

    RelativeLayout mRootLayout;
    RelativeLayout mLoadingLayout;

    public static void show(String url) {
        Intent intent = new Intent(BaseApplication.mCurrentActivity, BigHeaderActivity.class);
        intent.putExtra("url", url);
        BaseApplication.mCurrentActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.big_header);
        mRootLayout = (RelativeLayout) findViewById(R.id.big_header_root);
        ImageView imageView = (ImageView) findViewById(R.id.big_header_image);
        // Fixing the height to the screen width in pixels before any image arrives keeps the slot
        // size stable while loading.
        imageView.getLayoutParams().height = BaseApplication.mScreenWidth;
        mLoadingLayout = (RelativeLayout) findViewById(R.id.big_header_progress);
        // Without an intent no load starts, and the overlay keeps whatever visibility the layout
        // gives it.
        if (getIntent() != null) {
            String path = getIntent().getStringExtra("url");
            HttpManager.getInstance().loadCommonImage(imageView, path, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    mLoadingLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Every way the load can end (failed, completed or cancelled) hides the
                    // overlay, so it cannot stay on screen.
                    mLoadingLayout.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mLoadingLayout.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    mLoadingLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches not consumed by child views land here. The shared bitmap is recycled and
        // then nulled so no other screen draws a recycled bitmap, and returning true consumes the
        // event.
        finish();
        if (BaseApplication.mHeaderBM != null) {
            BaseApplication.mHeaderBM.recycle();
            BaseApplication.mHeaderBM = null;
        }
        return true;
    }
}
