/*
 * Holds one template comment: its id, text, creation time and the creator's id, names and avatar.
 * No field is mapped to a database column.
 */
package com.bradaria.motupai.mode;

import com.j256.ormlite.table.DatabaseTable;

/**
 * @ClassName: Comment
 * @Description: 图片模板相应的评论对象
 */
@DatabaseTable
public class Comment  implements BaseModel{
	private static final long serialVersionUID = 1L;

	public String comment_id;

	public String creater_id;

	public String creater_name;

	public String creater_nickname;

	public String creater_avator_url;

	public String content;

	public String create_datetime;
}
