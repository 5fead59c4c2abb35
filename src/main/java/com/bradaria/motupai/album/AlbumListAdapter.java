/*
 * Binds album entries to rows of the popup list, showing the name, the image count, a selection
 * mark and a cover loaded from the album's first image file. The owner sets the list with setData
 * and receives row taps through AdapterCallBack, with the album and its position. The adapter
 * itself never changes which album is selected.
 */
package com.bradaria.motupai.album;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.HttpManager;

import java.util.List;

/**
 * 相册列表：封面、名称、张数，选中的相册带标记。点击时回调 AdapterCallBack。
 */
public class AlbumListAdapter extends BaseAdapter {

	public interface AdapterCallBack {
		void onItemClick(ImageBucket imageBucket, int position);
	}

	LayoutInflater mInflater;
	List<ImageBucket> mDataList;
	AdapterCallBack mAdapterCallBack;

	public AlbumListAdapter() {
		mInflater = LayoutInflater.from(BaseApplication.mContext);
	}

	public void setData(List<ImageBucket> list) {
		mDataList = list;
		notifyDataSetChanged();
	}

	public void setAdatperCallBack(AdapterCallBack callBack) {
		mAdapterCallBack = callBack;
	}

	@Override
	public int getCount() {
		// With no data set yet, the list reports zero rows instead of dereferencing null.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are recycled; the holder keeps the four child views, so findViewById runs only when
		// a row is first inflated.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.album_list_item, parent, false);
			viewHolder.cover = (ImageView) convertView.findViewById(R.id.album_list_item_cover);
			viewHolder.name = (TextView) convertView.findViewById(R.id.album_list_item_name);
			viewHolder.count = (TextView) convertView.findViewById(R.id.album_list_item_count);
			viewHolder.selected = convertView.findViewById(R.id.album_list_item_selected);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final ImageBucket bucket = mDataList.get(position);
		viewHolder.name.setText(bucket.bucketName);
		viewHolder.count.setText(String.valueOf(bucket.imageList.size()));
		// INVISIBLE keeps the mark's space reserved in the row, while GONE would remove it from
		// layout.
		viewHolder.selected.setVisibility(bucket.isSelected ? View.VISIBLE : View.INVISIBLE);
		if (bucket.imageList.size() > 0) {
			// 封面取相册的第一张（最新的）
			HttpManager.getInstance().loadCommonImage(viewHolder.cover, "file://" + bucket.imageList.get(0).imagePath);
		} else {
			// Clears any cover left on a recycled row when this album has no images.
			viewHolder.cover.setImageBitmap(null);
		}
		// The listener is replaced on every bind, so a recycled row reports its current album and
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAdapterCallBack != null) {
					mAdapterCallBack.onItemClick(bucket, position);
				}
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView cover;
		TextView name;
		TextView count;
		View selected;
	}
}
