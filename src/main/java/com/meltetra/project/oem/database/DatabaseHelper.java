/*
 * Opens the SQLite database through ORMLite as one shared instance and creates or rebuilds its
 * only managed table, UserTable.
 */
package com.meltetra.project.oem.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.apkfuns.logutils.LogUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.meltetra.project.oem.database.table.UserTable;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    // 数据库名称
    private static final String DATABASE_NAME = "meltetra.db";
    // 数据库版本号
    private static final int DATABASE_VERSION = 1;
    // 当前应用的Databasehelper实例对象
    private static DatabaseHelper instance = null;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized, so concurrent first calls build a single instance; the first caller's context
     * is kept and later contexts are ignored until close.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void close() {
        super.close();
        // Clearing the instance makes the next getHelper call build a fresh helper instead of
        // returning the closed one.
        instance = null;
    }

    @Override
    /**
     * 创建数据库
     */
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            LogUtils.d("onCreate");
            TableUtils.createTable(connectionSource, UserTable.class);
        } catch (SQLException e) {
            LogUtils.e("Can't create database", e);
            // Wrapping the error in RuntimeException makes opening the database fail instead of
            // going on without the table.
            throw new RuntimeException(e);
        }
    }

    @Override
    /**
     * 数据库升级
     */
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            LogUtils.d("onUpgrade");
            // The true flag ignores errors such as a missing table; every UserTable row is lost,
            // because onCreate recreates the table empty.
            TableUtils.dropTable(connectionSource, UserTable.class, true);
            // after we drop the old databases, we create the new ones
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            LogUtils.e("Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }


}
