/*
 * Polling schedule for a template task: four staged intervals, then an interval and a count for
 * later retries. No field is mapped as a column.
 */
package com.bradaria.motupai.mode;

import com.j256.ormlite.table.DatabaseTable;

/**
 * @ClassName: TaskParam
 * @Description: 模板任务轮询数据结构
 */
@DatabaseTable
public class TaskParam implements BaseModel{
	private static final long serialVersionUID = 1L;
	
	public int first_interval;
	public int second_interval;
	public int third_interval;
	public int forth_interval;
	public int other_retry_interval;
	public int other_retry_count;
	

}
