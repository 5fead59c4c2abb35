/*
 * One album: its media-store bucket id and name, its images newest first, and the popup's
 * selection flag.
 */
package com.bradaria.motupai.album;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册（媒体库中的一个文件夹）
 */
public class ImageBucket {
	public String bucketId;
	public String bucketName;
	public List<ImageItem> imageList = new ArrayList<ImageItem>();
	public boolean isSelected; // 当前选中的相册
}
