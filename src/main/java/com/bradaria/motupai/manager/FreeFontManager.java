/*
 * Keeps the local FreeFont table in step with a fetched list and reads it back. merge only adds
 * fonts whose font_id is not stored yet. getFreeFontList returns every stored font ordered by
 * font_id descending.
 */
package com.bradaria.motupai.manager;

import com.bradaria.motupai.db.DBManagerImpl;
import com.bradaria.motupai.mode.FreeFont;

import java.sql.SQLException;
import java.util.List;

/**
 * @ClassName: FreeFontManager
 * @Description: 免费字库持久化管理类
 */
public class FreeFontManager extends DBManagerImpl{
    public static FreeFontManager instance = new FreeFontManager(FreeFont.class);

	private FreeFontManager() {
		super();
	}

	private FreeFontManager(Class<FreeFont> dataClass) {
		super(dataClass);
	}

	public static FreeFontManager getInstance() {
		return instance;
	}

	public void merge(List<FreeFont> freeFontList){
        if(freeFontList != null && freeFontList.size()>0){
            int m = freeFontList.size();
            for(int i=0;i<m;i++){
                FreeFont freeFont = freeFontList.get(i);
                FreeFont cacheFont = (FreeFont) queryById(freeFont.font_id);
                // A font is inserted only when the lookup returns null; a stored match is left
                // unchanged, so its localPath and status survive the merge.
                if(cacheFont == null){
                    //本地不存在该字体，存入数据库
                    insert(freeFont);
                }
            }
        }
	}

	public List<FreeFont> getFreeFontList(){
		// Stays null when the query throws, so callers must handle null as well as an empty list.
		List<FreeFont> resultList = null;
		try {
			 resultList = dao.queryBuilder().orderBy("font_id", false).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return resultList;
	}

}
