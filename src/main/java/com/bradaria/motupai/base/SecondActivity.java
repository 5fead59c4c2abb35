/*
 * A single activity hosts one of several fragments, picked by an int "type" extra. Each static
 * goto method first writes its arguments into static fields and then starts the activity, and
 * onCreate reads those fields to add the matching fragment to the root layout. The back key pops
 * the fragment stack, and when only one fragment is left it posts UpdateTemplateEvent and
 * finishes.
 */
package com.bradaria.motupai.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.bradaria.motupai.R;
import com.bradaria.motupai.album.AlbumFragment;
import com.bradaria.motupai.event.UpdateTemplateEvent;
import com.bradaria.motupai.template.MyTemplateFragment;
import com.bradaria.motupai.template.TemplateDetailFragment;
import com.bradaria.motupai.template.TemplateListFragment;

import de.greenrobot.event.EventBus;

/**
 *  SecondActivity提供 带有表单布局的 所有Fragment 的主容器
 */
public class SecondActivity extends BaseActivity {

	private RelativeLayout mRootLayout;
	int mType;
	Handler mHandler;
	/**
	 * Static fields carry arguments from the goto methods into onCreate. They must be set before
	 * show, and a later call overwrites the values of an earlier one.
	 */
	static String mTempId;
	static String mCategoryType;
	static String mTemplateName;
	static int mAlbumType;

	/**
	 * SecondActivity 为以下Fragment 提供activity容器布局
	 * 1、TemplateListFragment 模板列表
	 * 2、TemplateDetailFragment 模板详情
	 * 3、MyTemplateFragment 我的模板
	 * 4、AlbumFragment 本地相册
	 */
	public static void show(int type) {
		// Started from BaseApplication.mCurrentActivity, so that activity must be set at call
		// time.
		Intent intent = new Intent(BaseApplication.mCurrentActivity, SecondActivity.class);
		intent.putExtra("type",type);
		BaseApplication.mCurrentActivity.startActivity(intent);
	}

	public static void gotoMyTemplate(){
		// Type codes: 1 is the album, 3 the template detail, 4 the template list, 5 my templates.
		// Any other code adds no fragment.
		show(5);
	}

	public static void gotoTemplateDetail(String id){
		mTempId = id;
		show(3);
	}

	public static void gotoTemplateList(String categoryType,String templateName){
		mTemplateName = templateName;
		mCategoryType = categoryType;
		show(4);
	}

	public static void gotoAlbum(int type){
		mAlbumType = type;
		show(1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);

		mHandler = new Handler();

		mRootLayout = (RelativeLayout)findViewById(R.id.fragment_activity_root);
		// mRootId is the container id passed to every fragment add and remove in this activity.
		mRootId = mRootLayout.getId();

		if(getIntent()!=null){
			mType = getIntent().getIntExtra("type",0);
			switch (mType){
				case 3 :
					TemplateDetailFragment.add(mRootId, mTempId);
					break;
				case 4 :
					TemplateListFragment.add(mRootId, mCategoryType, mTemplateName);
					break;
				case 5 :
					MyTemplateFragment.add(mRootId);
					break;
				case 1 :
					AlbumFragment.add(mRootId, mAlbumType);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void initArgs() {
	}

	@Override
	public void clear() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With more than one fragment on the stack, back removes the top one. Otherwise it
			// notifies listeners and closes the activity.
			if (mFragmentStack.size() > 1) {
				remove(mRootId, mFragmentStack.get(mFragmentStack.size() - 1));
			} else {

				EventBus.getDefault().post(new UpdateTemplateEvent());
				finish();
			}
		}
		// Returns false for every key, back included.
		return false;
	}
}
