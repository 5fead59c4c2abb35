/*
 * Holds one shared TemplateManager, built eagerly when the class loads and bound to Template
 * through the superclass constructor, so callers reach it through getInstance.
 */
package com.bradaria.motupai.manager;

import com.bradaria.motupai.db.DBManagerImpl;
import com.bradaria.motupai.mode.Template;

/**
 * @ClassName: TemplateManager
 * @Description: 图片模板持久化管理类
 */
public class TemplateManager extends DBManagerImpl{
	public static TemplateManager instance = new TemplateManager(Template.class);

	private TemplateManager() {
		super();
	}

	private TemplateManager(Class<Template> dataClass) {
		super(dataClass);
	}

	public static TemplateManager getInstance() {
		return instance;
	}

}
