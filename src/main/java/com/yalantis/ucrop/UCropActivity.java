/*
 * Hosts the image-making screen. start builds a crop intent for a local file that points back at
 * this activity. onCreate puts the first UCropFragment into the root layout, and the back key pops
 * fragments off the inherited stack one at a time before it finishes.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.utils.CommonUtil;

import java.io.File;

/**
 * 图片制作界面的容器：UCropFragment 及其上的文字编辑、模板画廊都加在 mRootId 上。
 * 参数由 UCrop 的构建器按它的公开键（UCrop.EXTRA_*、UCrop.Options.EXTRA_*）放入 intent，UCropFragment 按同样的键读取。
 */
public class UCropActivity extends BaseActivity {

    private RelativeLayout mRootLayout;

    /**
     * 输出文件按当前毫秒时间命名；三个tab都只允许缩放，不允许自由裁剪。
     */
    public static void start(Activity activity, String path) {
        // The output goes to the app's photo save folder under a millisecond name, so successive
        // starts write separate files.
        Uri destinationUri = Uri.fromFile(new File(CommonUtil.getTakePhotoSavePath(), System.currentTimeMillis() + ".jpeg"));
        Uri sourceUri = Uri.fromFile(new File(path));
        UCrop.Options options = new UCrop.Options();
        options.setAllowedGestures(UCropFragment.SCALE, UCropFragment.SCALE, UCropFragment.SCALE);
        options.setFreeStyleCropEnabled(false);
        // UCrop.getIntent 指向 com.yalantis.ucrop.UCropActivity，即本类
        Intent intent = UCrop.of(sourceUri, destinationUri).withOptions(options).getIntent(activity);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);
        mRootLayout = (RelativeLayout) findViewById(R.id.fragment_activity_root);
        // mRootId is the inherited container id that later fragment adds and the back handling
        // both use, so it must be set before UCropFragment.add runs.
        mRootId = mRootLayout.getId();
        UCropFragment.add(null, getIntent(), mRootId);
    }

    @Override
    public void initArgs() {
    }

    @Override
    public void clear() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键：栈里多于一个时退回上一个，否则关闭
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For example, with the crop fragment plus a text editor on top, the size is 2 and
            // back removes the editor; a second back then sees size 1 and finishes. Returning true
            // keeps the superclass from also handling the key.
            if (mFragmentStack.size() > 1) {
                remove(mRootId, mFragmentStack.get(mFragmentStack.size() - 1));
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
