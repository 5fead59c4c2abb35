/*
 * Data holder for a local file path and an upload type; the constructor requires the type, chosen
 * from the four constants.
 */
package com.bradaria.motupai.event;

public class GetSTSTokenEvent {
	public GetSTSTokenEvent(int type){
		this.type=type;
	}
	public String mFilePath; // 本地图片路径
	public int type;		// STSAPI使用
	public static final int TYPE_UCROP = 0;		//头像裁剪并且要上传
	public static final int TYPE_TEMPLATE = 1;	//模板上传
	public static final int TYPE_AVATAR = 2;		//头像上传
	public static final int TYPE_FEEDBACK = 3;	//反馈上传
}
