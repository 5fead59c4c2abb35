/*
 * Template category row keyed by category_id. The templates list has no @DatabaseField, so ORMLite
 * does not store it, and it starts as an empty list on each new object.
 */
package com.bradaria.motupai.mode;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: Category
 * @Description: 图片模板分类数据结构
 */
@DatabaseTable
public class Category  implements BaseModel{

	private static final long serialVersionUID = 1L;
	@DatabaseField(id = true)
	public String category_id;
	
	@DatabaseField( )
	public String category_name;
	
	@DatabaseField()
	public String category_icon_url;

	public List<Template> templates = new ArrayList<Template>();

}
