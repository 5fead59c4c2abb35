/*
 * Binds image items to grid cells, loading each image from its file path, and sizes cells either
 * to a fixed height or to the grid's column width. A tap posts the callback through the handler
 * passed in, so onItemClick runs on that handler's thread after the current touch handling
 * returns. setData swaps the whole list, which AlbumFragment does when an album is picked.
 */
package com.bradaria.motupai.album;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.HttpManager;

import java.util.List;

/**
 * 相册图片网格。点击一张图片时经 mHandler 回调 ActionCallback.onItemClick(图片路径)。
 */
public class ImageGridAdapter extends BaseAdapter {

	public interface ActionCallback {
		void onItemClick(String path);
	}

	LayoutInflater mInflater;
	List<ImageItem> mDataList;
	Handler mHandler;
	/** 格子高度(px)，0 表示与列宽相同（正方形） */
	int mItemHeight;
	ActionCallback mActionCallback;

	public ImageGridAdapter(LayoutInflater inflater, List<ImageItem> list, Handler handler, int itemHeight) {
		mInflater = inflater;
		mDataList = list;
		mHandler = handler;
		mItemHeight = itemHeight;
	}

	public void setTextCallback(ActionCallback callback) {
		mActionCallback = callback;
	}

	public void setData(List<ImageItem> list) {
		mDataList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList == null ? 0 : mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.album_grid_item, parent, false);
		}
		imageView = (ImageView) convertView.findViewById(R.id.album_grid_item_image);
		int height = mItemHeight;
		// With no fixed height, the column width is used; for example, 240 px columns give 240 px
		// tall, square cells. Before the grid has a column width, the cell's layout params are
		// left unchanged.
		if (height <= 0 && parent instanceof GridView) {
			height = ((GridView) parent).getColumnWidth();
		}
		if (height > 0) {
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
		}
		final ImageItem item = mDataList.get(position);
		HttpManager.getInstance().loadCommonImage(imageView, "file://" + item.imagePath);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback is checked at tap time, so a callback set after binding still
				// receives taps.
				if (mActionCallback != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mActionCallback.onItemClick(item.imagePath);
						}
					});
				}
			}
		});
		return convertView;
	}
}
