/*
 * Template task status message: title and content_type, with task details in the inner Extra
 * class, including task id, result image URL, template id, success time, description and code.
 */
package com.bradaria.motupai.mode;

import com.bradaria.motupai.mode.response.BaseResponse;
import com.j256.ormlite.table.DatabaseTable;

/**
 * @ClassName: TaskStatus
 * @Description: 模板任务状态数据结构
 */
@DatabaseTable
public class TaskStatus  extends BaseResponse implements BaseModel{

	private static final long serialVersionUID = 1L;
	
	public class Extra implements BaseModel{
		public String task_id;
		public String image_url;
		public String template_id;
		public String success_datetime;
		public String description;
		public String code;

	}
	
	public String title;
	public String content_type;
	public Extra extras;

}
