/*
 * One entry in a feedback conversation: the response text, an optional image, the time and author
 * details, with type marking which party sent it.
 */
package com.bradaria.motupai.mode;

/**
 * @ClassName: AdviceDetail
 * @Description: 意见反馈对话条目数据结构
 */
public class AdviceDetail  implements BaseModel{
	public String response;
	public String response_by_id;
	public String response_by_name;
	public String response_by_nickname;
	public String response_by_avator_url;
	public String response_datetime;
	public String response_image_url;
	public int type = 0;//0为另外一方发的，1为自己发的

}
