/*
 * Defines the SQLite schema for the app's ORMLite models and how it changes between versions.
 * onCreate builds one table per model class, and onUpgrade either adds only the FreeFont table or
 * drops five tables and rebuilds them through onCreate. ORMLite's open helper runs these callbacks
 * when the database file is first created or when its stored version is below DATABASE_VERSION.
 * Failures are only logged, so opening the database goes on even if a table was not created.
 */
package com.bradaria.motupai.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bradaria.motupai.mode.Category;
import com.bradaria.motupai.mode.FreeFont;
import com.bradaria.motupai.mode.Message;
import com.bradaria.motupai.mode.Photo;
import com.bradaria.motupai.mode.Template;
import com.bradaria.motupai.mode.User;
import com.bradaria.motupai.utils.LogUtil;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * ORM进行SQLite数据库管理的核心类
 * 我们创建自己的处理器继承 OrmLite提供的辅助对象的基类
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    private final static String DATABASE_NAME = "magicshot.db";
    /**
     * Raising this value makes onUpgrade run on devices holding an older file. Because onUpgrade
     * keys on newVersion == 7, a value of 8 would take the drop-and-recreate branch and discard
     * stored rows.
     */
    private final static int DATABASE_VERSION = 7;

    /**
     * Single-argument form that uses the class's database name and version.
     */
    public DBHelper(Context context) {
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public DBHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
                    int databaseVersion) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        LogUtil.d(DATABASE_NAME+"oncreate database");
        // All six creates share one try block, so the first SQLException skips every table after
        // it and is only logged.
        try {
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Template.class);
            TableUtils.createTable(connectionSource, Photo.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, Message.class);
            TableUtils.createTable(connectionSource, FreeFont.class);
        } catch (SQLException e) {
            LogUtil.e(DBHelper.class.getName() + " 创建数据库失败");
            e.printStackTrace();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
        try {
            LogUtil.d(DATABASE_NAME+"onupgrade database new version = "+newVersion+"old version="+oldVersion);
            // A move to version 7 only adds FreeFont and keeps the rows in the other tables; for
            // example, old 6 to new 7 creates FreeFont alone. Any other target version drops five
            // tables and recreates all six through onCreate.
            if (newVersion == 7) {
                TableUtils.createTable(connectionSource, FreeFont.class);
            } else {
                // The true flag tells dropTable to ignore errors, so a table that does not exist
                // yet does not abort the drop sequence.
                TableUtils.dropTable(this.connectionSource, User.class, true);
                TableUtils.dropTable(this.connectionSource, Template.class, true);
                TableUtils.dropTable(this.connectionSource, Photo.class, true);
                TableUtils.dropTable(this.connectionSource, Category.class, true);
                TableUtils.dropTable(this.connectionSource, Message.class, true);
                onCreate(database,connectionSource);
            }
        } catch (Exception e) {
            LogUtil.d(DBHelper.class.getName() + "更新数据库失败");
            e.printStackTrace();
        }
    }

}
