package com.bradaria.motupai.event;

/**
 * type defaults to 0, the avatar change, when the sender leaves it unset.
 */
public class UpdateAlbumEvent {
	public String name; // 上传Object名称(objectName)
	public String filePath; // 本地文件路径
	public int type; // 上传文件模板类型
					 // 0：用户修改头像
	                 // 1；用户反馈
}
