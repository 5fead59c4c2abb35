/*
 * Holds one shared CategoryManager, built eagerly when the class loads and bound to Category
 * through the superclass constructor. The private constructors leave getInstance as the way to
 * reach it.
 */
package com.bradaria.motupai.manager;

import com.bradaria.motupai.db.DBManagerImpl;
import com.bradaria.motupai.mode.Category;

/**
 * @ClassName: CategoryManager
 * @Description: 图片模板分类管理类
 */
public class CategoryManager extends DBManagerImpl{
	public static CategoryManager instance = new CategoryManager(Category.class);

	private CategoryManager() {
		super();
	}

	private CategoryManager(Class<Category> dataClass) {
		super(dataClass);
	}

	public static CategoryManager getInstance() {
		return instance;
	}

}
