/*
 * Shows the device's images in a grid and lets the user pick one, or switch albums through a popup
 * list under the title bar. add() builds the fragment with the container id and a type, initArgs
 * reads them back, and initView fills the grid from AlbumHelper, but only the first time the views
 * are created. A grid tap reaches selectPicture through ImageGridAdapter's handler-posted
 * callback. selectPicture posts a SelectPictureEvent carrying the path and type, then moves on
 * according to the type. The popup reads AlbumHelper's cached album list, and mSelectPosition
 * keeps the popup's selected mark in step with the album shown in the grid.
 */
package com.bradaria.motupai.album;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ImageView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.event.SelectPictureEvent;
import com.bradaria.motupai.template.TemplateUploadFragment;
import com.bradaria.motupai.utils.LogUtil;
import com.yalantis.ucrop.UCropActivity;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * 本地相册：选一张图片后发出 SelectPictureEvent{filePath, type}。
 * type：1 首页/相机，进入图片制作；2 设置头像；3 上传模板，进入模板上传；4 意见反馈配图。
 * 2、4 由发起的界面接收事件，本页随即关闭。
 */
@EFragment(R.layout.album_fragment)
public class AlbumFragment extends BaseFragment {

	static final String TAG = "album";

	/**
	 * Set in onCreateView and true only while the views have not been bound yet, so initView skips
	 * its one-time setup when a retained root view is reused.
	 */
	boolean mIsFirstLoad = true;
	int mType;
	/**
	 * Index into AlbumHelper's album list of the album shown in the grid; 0 is the all-images
	 * entry that AlbumHelper always puts first.
	 */
	int mSelectPosition = 0;
	LayoutInflater mInflater;
	ImageGridAdapter mImageGridAdapter;
	private PopupWindow mAlbumPopup;

	@ViewById(R.id.album_fragment_root)
	RelativeLayout mRootLayout;
	@ViewById(R.id.album_title_layout)
	RelativeLayout mAlbumTitleLayout;
	@ViewById(R.id.album_title)
	TextView mTitleTxt;
	@ViewById(R.id.album_select_icon)
	ImageView mSelectIcon;
	@ViewById(R.id.album_grid_view)
	GridView mGridView;

	/**
	 * The container id is stored as fragment_id, so backAction and TemplateUploadFragment.add
	 * later act on the same container; BaseApplication.mCurrentActivity must be a BaseActivity for
	 * the cast below.
	 */
	public static void add(int containerViewId, int type) {
		Bundle bundle = new Bundle();
		bundle.putInt("fragment_id", containerViewId);
		bundle.putInt("type", type);
		Fragment fragment = Fragment.instantiate(BaseApplication.mContext, AlbumFragment_.class.getName(), bundle);
		((BaseActivity) BaseApplication.mCurrentActivity).add(containerViewId, fragment, TAG);
	}

	@Override
	public void initArgs(Bundle args) {
		if (args != null) {
			mFragmentId = args.getInt("fragment_id");
			mType = args.getInt("type");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		super.onCreateView(inflater, container, savedInstanceState);
		LogUtil.d("--mBaseLayout==" + mRootLayout);
		// mRootLayout stays null until the views have been bound once. When it is already set, it
		// is detached from its old parent below, because a view that still has a parent cannot be
		// attached again.
		mIsFirstLoad = mRootLayout == null;
		if (mRootLayout != null && mRootLayout.getParent() != null) {
			((ViewGroup) mRootLayout.getParent()).removeView(mRootLayout);
		}
		return mRootLayout;
	}

	@AfterViews
	public void initView() {
		if (mIsFirstLoad) {
			// 根布局吃掉点击，避免点到下层界面
			mRootLayout.setOnClickListener(null);
			AlbumHelper.getHelper().init(BaseApplication.mContext);
			// Passing true re-queries the media store, so images added since the last visit
			// appear; it also rebuilds the album list that the popup later reads from the cache.
			List<ImageItem> images = AlbumHelper.getHelper().getImagesAllList(true);
			// Item height 0 makes each cell as tall as the grid's column width, giving square
			// cells; taps are delivered through mHandler.
			mImageGridAdapter = new ImageGridAdapter(mInflater, images, mHandler, 0);
			mImageGridAdapter.setTextCallback(new ImageGridAdapter.ActionCallback() {
				@Override
				public void onItemClick(String path) {
					selectPicture(path);
				}
			});
			mGridView.setAdapter(mImageGridAdapter);
		}
	}

	public void selectPicture(String path) {
		LogUtil.d("--album select type::" + mType + ",path::" + path);
		SelectPictureEvent event = new SelectPictureEvent();
		event.filePath = path;
		event.type = mType;
		// The event goes out for every type before navigating. Types 1 and 3 then open the crop
		// screen or the template upload screen, and every other type, including 2 and 4, just
		// closes this page.
		EventBus.getDefault().post(event);
		switch (mType) {
			case 1:
				UCropActivity.start(getActivity(), path);
				break;
			case 3:
				TemplateUploadFragment.add(mFragmentId, path);
				break;
			default:
				backAction(mFragmentId);
				break;
		}
	}

	@Click({R.id.album_title_back, R.id.album_title, R.id.album_select_icon})
	public void actionClick(View view) {
		switch (view.getId()) {
			case R.id.album_title_back:
				backAction(mFragmentId);
				break;
			case R.id.album_title:
			case R.id.album_select_icon:
				showAlbumPop();
				break;
		}
	}

	/**
	 * 标题下方弹出相册列表，选中后网格换成该相册的图片
	 */
	public void showAlbumPop() {
		// Tapping the title or the arrow while the popup is showing closes it instead of opening a
		// second one.
		if (mAlbumPopup != null && mAlbumPopup.isShowing()) {
			mAlbumPopup.dismiss();
			return;
		}
		View albumLayout = mInflater.inflate(R.layout.album_pop, null);
		// The popup fills the screen below the title bar; for example, a 1920 px screen with a 144
		// px title gives 1776 px.
		int height = BaseApplication.mScreenHeight - BaseApplication.getResDimen(R.dimen.common_title_height);
		mAlbumPopup = new PopupWindow(albumLayout, BaseApplication.mScreenWidth, height);
		ListView listView = (ListView) albumLayout.findViewById(R.id.album_pop_list);
		AlbumListAdapter adapter = new AlbumListAdapter();
		// Uses the cached albums (refresh false) and marks only the entry at mSelectPosition as
		// selected; the click handler below changes these same list objects.
		final List<ImageBucket> bucketList = AlbumHelper.getHelper().getImagesBucketList(false, mSelectPosition);
		adapter.setData(bucketList);
		adapter.setAdatperCallBack(new AlbumListAdapter.AdapterCallBack() {
			@Override
			public void onItemClick(ImageBucket imageBucket, int position) {
				// Clears the old mark before setting the new one, so choosing the current album
				// again leaves it selected: going from 2 to 2 clears index 2 and then sets it.
				bucketList.get(mSelectPosition).isSelected = false;
				bucketList.get(position).isSelected = true;
				mSelectPosition = position;
				mImageGridAdapter.setData(imageBucket.imageList);
				mTitleTxt.setText(imageBucket.bucketName);
				mAlbumPopup.dismiss();
			}
		});
		listView.setAdapter(adapter);
		mSelectIcon.setImageResource(R.drawable.header_sub_close);
		mAlbumPopup.setFocusable(true);
		// A background plus outside-touchable lets a tap outside the popup dismiss it, and
		// focusable lets the back key close it.
		mAlbumPopup.setBackgroundDrawable(new BitmapDrawable());
		mAlbumPopup.setOutsideTouchable(true);
		mAlbumPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mSelectIcon.setImageResource(R.drawable.header_sub_open);
			}
		});
		// The Y offset equals the title bar's height, which puts the popup's top edge just below
		// the title bar.
		mAlbumPopup.showAtLocation(mRootLayout, Gravity.NO_GRAVITY, 0, mAlbumTitleLayout.getHeight());
	}

	@Override
	public void clear() {
	}
}
