/*
 * One media-store image: its id, its file path and an optional thumbnail path.
 */
package com.bradaria.motupai.album;

/**
 * 媒体库中的一张图片
 */
public class ImageItem {
	public String imageId;
	public String imagePath; // 图片文件路径
	public String thumbnailPath; // 缩略图路径，没有时为空
}
