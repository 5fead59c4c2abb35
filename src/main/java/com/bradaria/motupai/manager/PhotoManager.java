/*
 * Holds one shared PhotoManager, built eagerly when the class loads and bound to Photo through the
 * superclass constructor, reached through getInstance.
 */
package com.bradaria.motupai.manager;

import com.bradaria.motupai.db.DBManagerImpl;
import com.bradaria.motupai.mode.Photo;

/**
 * @ClassName: PhotoManager
 * @Description: 照片持久化管理类
 */
public class PhotoManager extends DBManagerImpl{
	public static PhotoManager instance = new PhotoManager(Photo.class);

	private PhotoManager() {
		super();
	}

	private PhotoManager(Class<Photo> dataClass) {
		super(dataClass);
	}

	public static PhotoManager getInstance() {
		return instance;
	}

}
