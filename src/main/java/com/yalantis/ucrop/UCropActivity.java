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
 * 参数按 UCropFragment 读取的 "LDH." 键放入 intent。
 */
public class UCropActivity extends BaseActivity {

    private RelativeLayout mRootLayout;

    /**
     * 输出文件按当前毫秒时间命名；三个tab都只允许缩放，不允许自由裁剪。
     */
    public static void start(Activity activity, String path) {
        Uri destinationUri = Uri.fromFile(new File(CommonUtil.getTakePhotoSavePath(), System.currentTimeMillis() + ".jpeg"));
        Uri sourceUri = Uri.fromFile(new File(path));
        Intent intent = new Intent(activity, UCropActivity.class);
        intent.putExtra("LDH.InputUri", sourceUri);
        intent.putExtra("LDH.OutputUri", destinationUri);
        intent.putExtra("LDH.AllowedGestures", new int[]{UCropFragment.SCALE, UCropFragment.SCALE, UCropFragment.SCALE});
        intent.putExtra("LDH.FreeStyleCrop", false);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);
        mRootLayout = (RelativeLayout) findViewById(R.id.fragment_activity_root);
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
