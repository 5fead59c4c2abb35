/*
 * Plain data holder carrying a cover image URL and a server task id.
 */
package com.bradaria.motupai.event;

public class PushEvent {
	public String imgUrl; // 新模版封面图，如果本地已经有封面图了就不用下载
	public String taskId; // 任务服务器id
}
