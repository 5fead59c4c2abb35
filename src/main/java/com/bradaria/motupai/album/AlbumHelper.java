/*
 * Reads every image from the external media store, newest first, groups the images by album, and
 * caches the result in a process-wide singleton. init must supply a ContentResolver before the
 * first get call, because buildImagesBucketList queries through it. Both getters rebuild the cache
 * when asked to or when nothing has been built yet. They share the same image objects: the first
 * album entry's list is the very list that getImagesAllList returns.
 */
package com.bradaria.motupai.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.bradaria.motupai.utils.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 从媒体库读取图片，按相册（BUCKET）分组。结果缓存，refresh 为 true 或尚未读取时重新查询。
 */
public class AlbumHelper {

	private static AlbumHelper instance;

	ContentResolver mContentResolver;

	/** 第一项为“所有图片”，其后按相册 */
	List<ImageBucket> mBucketList = new ArrayList<ImageBucket>();
	List<ImageItem> mAllList = new ArrayList<ImageItem>();
	boolean hasBuild = false;

	private AlbumHelper() {
	}

	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		if (mContentResolver == null) {
			mContentResolver = context.getContentResolver();
		}
	}

	/**
	 * 所有图片，新的在前
	 */
	public List<ImageItem> getImagesAllList(boolean refresh) {
		if (refresh || !hasBuild) {
			buildImagesBucketList();
		}
		return mAllList;
	}

	/**
	 * 相册列表，selected 位置的相册标记为选中
	 */
	public List<ImageBucket> getImagesBucketList(boolean refresh, int selected) {
		if (refresh || !hasBuild) {
			buildImagesBucketList();
		}
		for (int i = 0; i < mBucketList.size(); i++) {
			// Any index outside the list, such as -1, leaves every album unselected.
			mBucketList.get(i).isSelected = i == selected;
		}
		return mBucketList;
	}

	void buildImagesBucketList() {
		String[] columns = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
		List<ImageItem> allList = new ArrayList<ImageItem>();
		// The LinkedHashMap keeps albums in order of first appearance; because rows arrive newest
		// first, the album holding the most recent image comes first.
		Map<String, ImageBucket> bucketMap = new LinkedHashMap<String, ImageBucket>();
		Cursor cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor gives empty lists but still produces the all-images entry, so the album
		// list always has at least one element.
		if (cursor != null) {
			int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			int bucketIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
			int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			int bucketNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			while (cursor.moveToNext()) {
				ImageItem item = new ImageItem();
				item.imageId = cursor.getString(idIndex);
				item.imagePath = cursor.getString(pathIndex);
				String bucketId = cursor.getString(bucketIdIndex);
				ImageBucket bucket = bucketMap.get(bucketId);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketId = bucketId;
					bucket.bucketName = cursor.getString(bucketNameIndex);
					bucketMap.put(bucketId, bucket);
				}
				bucket.imageList.add(item);
				allList.add(item);
			}
			cursor.close();
		}
		// The all-images entry has no bucketId, and its list is the same object as mAllList.
		ImageBucket all = new ImageBucket();
		all.bucketName = "所有图片";
		all.imageList = allList;
		// New list objects replace the old ones, so an adapter still holding a previous list keeps
		// showing the old data until it is given the new one.
		mBucketList = new ArrayList<ImageBucket>();
		mBucketList.add(all);
		mBucketList.addAll(bucketMap.values());
		mAllList = allList;
		hasBuild = true;
		LogUtil.d("--album images::" + allList.size() + ",buckets::" + bucketMap.size());
	}
}
