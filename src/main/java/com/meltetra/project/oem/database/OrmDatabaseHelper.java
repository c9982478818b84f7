/*
 * ORMLite helper that creates the table classes listed in TableRegistry. getHelper caches one
 * instance, and close() clears that cache, so the next getHelper builds a new helper and reads the
 * host again. Because the file name includes the host, each server gets its own message store.
 */
package com.meltetra.project.oem.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.apkfuns.logutils.LogUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.meltetra.project.oem.database.table.AvatarTable;
import com.meltetra.project.oem.database.table.MessageTable;
import com.meltetra.project.oem.database.table.ReqJoinTable;
import com.meltetra.project.oem.utils.UserConfig;

import java.sql.SQLException;

/**
 * ORMLite helper whose file name embeds the host, e.g. "meltetra_example.com.db", giving one message
 * store per server.
 */
public class OrmDatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Cached instance returned by getHelper. It is set to null by close().
	 */
	private static OrmDatabaseHelper helper = null;

    /**
     * This public constructor bypasses the cache. The host is read once, at construction.
     */
    public OrmDatabaseHelper(Context context) {
        super(context, String.format("meltetra_%s.db", UserConfig.getHost()),
                null, 1);
    }

	private void createAllTables() {
		for (Class<?> tab : TableRegistry.getTableClassList()) {
			// Each table is dropped and recreated in turn. A failure on one table is logged, and
			// the loop moves on to the next.
			recreateTable(tab);
		}
	}

	private void recreateTable(Class<?> clazz) {
		try {
			// Passing true ignores errors, so a missing table does not abort the recreate.
			TableUtils.dropTable(connectionSource, clazz, true);
			TableUtils.createTable(connectionSource, clazz);

			LogUtils.d("table " + clazz.getSimpleName() + " created");
		} catch (SQLException e) {
			LogUtils.e("create Table <" + clazz.getSimpleName() + "> Exception:", e);
		}
	}

	/**
	 * Creates tables without dropping them first. If a table already exists, createTable throws,
	 * and the error is logged and skipped.
	 */
	private void createTables(Class<?>[] classes) {
		for (Class<?> tab : classes) {
			try {
				TableUtils.createTable(connectionSource, tab);
			} catch (SQLException e) {
				LogUtils.e("create Table <" + tab.getSimpleName() + "> Exception:", e);
			}
		}
	}

	public static synchronized OrmDatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new OrmDatabaseHelper(context);
		}

		return helper;
	}

	@Override
	public void close() {
		super.close();

		// Cleared after super.close() so that getHelper never returns a closed helper.
		helper = null;
		LogUtils.d("close()");
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		LogUtils.d("onCreate()...");
		createAllTables();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// The branch depends only on newVersion. Version 6 adds the ReqJoin and Avatar tables and
		// wipes stored messages. Version 7 wipes only the messages. Any other version drops and
		// recreates every registered table, losing all data.
		LogUtils.d("onUpgrade(), oldVersion=" + oldVersion + " newVersion=" + newVersion);
		
		// version 6 falls through to also recreate the message table
		switch(newVersion) {
			case 6:
				createTables(new Class<?>[]{ReqJoinTable.class, AvatarTable.class});
			case 7:
				recreateTable(MessageTable.class);
				break;
			default:
				createAllTables();
		}
	}

}
