package com.bradaria.motupai.event;

/**
 * type defaults to 0, the user-defined template case, when left unassigned.
 */
public class TemplateUploadEvent {
	public String name; // 上传Object名称
	public String filePath; // 本地文件路径
	public int type; // 上传文件模板类型
	// 0：用户自定义模版
	// 1：从图库“背景”进入编辑界面时切图
	// 2：保存草稿箱
	// 3： 保存已有草稿箱
	// 4： 每一个部件的蒙版
	// 5： 长点击发送原图
}
