/*
 * Reply to a template task request, carrying the polling schedule and example_params as a raw
 * string.
 */
package com.bradaria.motupai.mode;

import com.j256.ormlite.table.DatabaseTable;

/**
 * @ClassName: TaskResponse
 * @Description: 模板任务数据结构
 */
@DatabaseTable
public class TaskResponse implements BaseModel{
	private static final long serialVersionUID = 1L;
	public TaskParam polling_params;
	
	public String example_params;

}
