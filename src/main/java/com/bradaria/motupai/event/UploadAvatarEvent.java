package com.bradaria.motupai.event;

/**
 * type 0 is the only listed value and is also the field's default.
 */
public class UploadAvatarEvent {
	public String name; // 上传Object名称
	public String filePath; // 本地文件路径
	public int type; // 上传文件模板类型
					 // 0： 更新用户头像
}
