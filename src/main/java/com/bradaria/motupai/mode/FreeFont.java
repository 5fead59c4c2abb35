/*
 * Stored free font keyed by font_id, with names, sample text, download URL and local path. status
 * holds STATUS_NOT_DOWNLOAD (0) or STATUS_DOWNLOADED (1). FreeFontManager.merge never overwrites
 * stored rows, so these local fields survive a refresh.
 */
package com.bradaria.motupai.mode;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * @ClassName: FreeFont
 * @Description: 免费字库数据结构
 */
@DatabaseTable
public class FreeFont implements BaseModel{

    public static final int STATUS_NOT_DOWNLOAD = 0;
    public static final int STATUS_DOWNLOADED = 1;

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	public String font_id;

	@DatabaseField
	public String cn_name;
	
	@DatabaseField
	public String en_name;
	
	@DatabaseField
	public String sample_text;

	@DatabaseField
	public String localPath;
	
	@DatabaseField
	public String font_url;

	@DatabaseField
	public int status;

}
