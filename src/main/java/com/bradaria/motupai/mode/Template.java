/*
 * Stored image template keyed by template_id. It holds the name, description, type, image and
 * thumbnail URLs, creator details, use count, creation time and favorite_id. Every field except
 * serialVersionUID is mapped as a column.
 */
package com.bradaria.motupai.mode;

import com.bradaria.motupai.mode.response.BaseResponse;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * @ClassName: Template
 * @Description: 图片模板数据结构
 */
 @DatabaseTable
public class Template extends BaseResponse implements BaseModel{
	private static final long serialVersionUID = 1L;
	
	@DatabaseField(id = true)
	public String template_id;
	
	@DatabaseField( )
	public String template_name;
	
	@DatabaseField( )
	public String creater_nickname;
	
	@DatabaseField( )
	public String creater_avator_url;
	
	@DatabaseField()
	public String template_desc;
	
	@DatabaseField( )
	public String type;
	
	@DatabaseField()
	public String thumbnail_url;
	
	@DatabaseField()
	public String image_url;
	
	@DatabaseField( )
	public int used_count;

	@DatabaseField( )
	public String creater_id;

	@DatabaseField( )
	public String creater_name;

	@DatabaseField()
	public String  create_datetime;

	@DatabaseField()
	public String favorite_id;

	//"open":true
	@DatabaseField()
	public boolean open;


}
