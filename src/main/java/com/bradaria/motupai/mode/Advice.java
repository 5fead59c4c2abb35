/*
 * A feedback thread; buildList turns the user's own original post into the first conversation
 * entry. It creates response_list when that is null and copies content, author id and name, time
 * and image into a new AdviceDetail with type 1. It then inserts that entry at index 0, ahead of
 * any responses already listed. Each call prepends another copy.
 */
package com.bradaria.motupai.mode;

import com.bradaria.motupai.base.BaseApplication;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: Advice
 * @Description: 意见反馈消息数据结构
 */
@DatabaseTable
public class Advice  implements BaseModel{
	private static final long serialVersionUID = 1L;
	public String advice_id;
	public String recent_response;
	public String recent_response_by_id;
	public String recent_response_by_name;
	public String recent_response_by_nickname;
	public String recent_response_by_avator_url;
	public String recent_response_datetime;
	public String recent_response_image_url;
	public String create_datetime;

	public String user_id;
	public String user_name;
	public String content;
	public String content_image_url;

	public List<AdviceDetail> response_list;

	/**
	 * 构造对话框list
	 */
	public void buildList(){
		if(response_list == null){
			response_list = new ArrayList<AdviceDetail>();
		}
		AdviceDetail adviceDetail = new AdviceDetail();
		adviceDetail.response = content;
		// The avatar and nickname come from the session user, not from the advice, so
		// BaseApplication.mCurrentUser must be non-null here or this throws NullPointerException.
		adviceDetail.response_by_avator_url = BaseApplication.mCurrentUser.avator_url;
		adviceDetail.response_by_id = user_id;
		adviceDetail.response_by_name = user_name;
		adviceDetail.response_by_nickname = BaseApplication.mCurrentUser.nickname;
		adviceDetail.response_datetime = create_datetime;
		adviceDetail.response_image_url = content_image_url;
		adviceDetail.type = 1;// 自己发的
		response_list.add(0,adviceDetail);
	}
}
