/*
 * Photo record keyed by taskId. Only taskId carries @DatabaseField, so ORMLite does not store
 * srcPath, savePath or image_url, though they stay in the serialized object.
 */
package com.bradaria.motupai.mode;

import com.bradaria.motupai.mode.response.BaseResponse;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * @ClassName: Photo
 * @Description: 照片持久化数据结构
 */
@DatabaseTable
public class Photo extends BaseResponse implements BaseModel {

	private static final long serialVersionUID = 1L;

    @DatabaseField(id = true)
    public String taskId;
    /**
     * 原图路径
     */
    public String srcPath;

    /**
     * 图片路径
     */
    public String savePath;

    /**
     * 图片下载地址
     */
    public String image_url;
}
