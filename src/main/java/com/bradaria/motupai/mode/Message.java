/*
 * Stored message row keyed by messageId. content_type picks its list, and template_comment_notice
 * marks comment notices. isRead 1 marks a message read, and MessageManager.hasUnread counts any
 * other value as unread.
 */
package com.bradaria.motupai.mode;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * @ClassName: Message
 * @Description: 消息数据结构
 */
@DatabaseTable
public class Message implements BaseModel {
	
	private static final long serialVersionUID = 1L;

	
	@DatabaseField(id = true)
	public long messageId;
	
	@DatabaseField
	public String title;
	
	@DatabaseField
	public String content;
	
	@DatabaseField
	public String createTime;
	
	@DatabaseField
	public String content_type;
	
	@DatabaseField
	public String template_name;

	@DatabaseField
	public String template_id;
	
	@DatabaseField
	public String user_nickname;
	
	@DatabaseField
	public String user_id;
	
	@DatabaseField
	public String comment_id;
	
	@DatabaseField
	public int isRead;
	
	
	

}
