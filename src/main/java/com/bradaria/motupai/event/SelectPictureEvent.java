package com.bradaria.motupai.event;

/**
 * An unset type defaults to 0, which opens the editing screen after picking.
 */
public class SelectPictureEvent {
	public String filePath; // 本地文件路径
	public int type; // 选择图片后的跳入的界面标识
	// 0：默认情况下，跳入编辑界面
	// 1：设置个人头像，跳入裁剪界面
	// 2：选择模板界面，跳入编辑界面
}
