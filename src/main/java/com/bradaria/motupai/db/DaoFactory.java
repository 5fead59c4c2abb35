/*
 * Holds the process-wide DBHelper and hands out ORMLite Daos from it. The eagerly built singleton
 * gets the helper from OpenHelperManager, and getDao asks that helper for a class's Dao, returning
 * null if the lookup throws.
 */
package com.bradaria.motupai.db;

import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.utils.LogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

/**
 * Dao工厂类，生成Dao实例
 */
@SuppressWarnings("rawtypes")
public class DaoFactory {

    private static DaoFactory instance = new DaoFactory();
    DBHelper dbHelper = null;

    private DaoFactory() {
        // This runs when the class loads, so BaseApplication.mContext must already be set before
        // DaoFactory is first used.
        getHelper();
    }

    public static DaoFactory getInstance() {
        return instance;
    }

    public DBHelper getHelper() {
        LogUtil.d("get helper dbhelper== " + dbHelper);
        // The helper is created only on the first call and then reused.
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(BaseApplication.mContext, DBHelper.class);
            LogUtil.d("gethelper init dbhelper finish ");
        }
        return dbHelper;
    }

    public Dao<?, ?> getDao(@SuppressWarnings("rawtypes") Class clazz) {
        Dao dao = null;
        try {
            dao = dbHelper.getDao(clazz);
        } catch (Exception e) {
            LogUtil.d("getDao" + e.getMessage());
            e.printStackTrace();
        }
        return dao;
    }
}
