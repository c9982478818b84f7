/*
 * Runs raw SQL against a handle taken from DatabaseManager, opening it at the start of each call
 * and releasing it in a finally block. Every write goes through executeWrite, each in its own
 * transaction. Reads go through rawQuery and return a count, one row, or rows as column-name to
 * string maps. Exceptions are rethrown to the caller after the cursor and handle are closed.
 */
package com.meltetra.project.oem.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RawSqlHelper {

	/**
	 * Reassigned at the start of each operation and released through databaseManager when that
	 * operation ends.
	 */
	private SQLiteDatabase database;
	private DatabaseManager databaseManager;

	public RawSqlHelper() {
		// initializeInstance runs before getInstance is used.
		DatabaseManager.initializeInstance();
		databaseManager = DatabaseManager.getInstance();
	}

	public static void reset() {
		DatabaseManager.reset();
	}

	/**
	 * 创建数据库
	 */
	public void careateDB(String sql) {
		this.executeWrite(sql);
	}

	/**
	 * 创建表
	 */
	public void careateTable(String sql) {
		this.executeWrite(sql);

	}

	/**
	 * 统计
	 */
	public int count(String sql, String... args) {
		Cursor cursor = null;
		database = databaseManager.openDatabase();
		// A null or empty args array is passed as null, meaning no bound parameters.
		if (null == args || args.length < 1) {
			cursor = database.rawQuery(sql, null);
		} else {
			cursor = database.rawQuery(sql, args);
		}
		try {
			cursor.moveToNext();
			// Reads column 0 of the first row, e.g. 5 for SELECT COUNT(*) over five rows.
			return cursor.getInt(0);
		} catch (Exception e) {
			throw e;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
			if (null != database) {
				databaseManager.closeDatabase();
			}
		}
	}

	/**
	 * 执行创建一个表的方法
	 */
	public void createTable(String sql) {
		this.executeWrite(sql);
	}

	/**
	 * 删除
	 */
	public void delete(String sql, Object... bindArgs) {
		this.executeWrite(sql, bindArgs);
	}

	/**
	 * 执行写操作包括插入、更新、删除
	 */
	private void executeWrite(String sql, Object... bindArgs) {
		database = databaseManager.openDatabase();
		// 开启事务
		database.beginTransaction();
		try {
			// 标记事务成功
			database.setTransactionSuccessful();
			// bindArgs fill the ? placeholders of sql in order.
			database.execSQL(sql, bindArgs);
		} catch (Exception e) {
			throw e;
		} finally {
			if (null != database) {
				// 关闭事务
				database.endTransaction();
				// 关闭数据库连接
				databaseManager.closeDatabase();
			}
		}
	}

	/**
	 * 删除一个表
	 */
	public void dropTable(String sql) {
		this.executeWrite(sql);
	}

	/**
	 * 插入
	 */
	public void insert(String sql, Object... bindArgs) {
		this.executeWrite(sql, bindArgs);
	}

	/**
	 * 查询列表
	 */
	private List<Map<String, String>> queryRows(String sql, String... selectionArgs) {
		Cursor cursor = null;
		database = databaseManager.openDatabase();
		try {
			if (null != selectionArgs && selectionArgs.length > 0) {
				cursor = database.rawQuery(sql, selectionArgs);
			} else {
				cursor = database.rawQuery(sql, null);
			}
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			// 当cursor还有数据的时候
			while (cursor.moveToNext()) {
				int columnCount = cursor.getColumnCount();
				if (columnCount > 0) {
					Map<String, String> row = new HashMap<String, String>();
					for (int i = 0; i < columnCount; i++) {
						// Every value is read as a string; if two columns share a name, the later
						// one overwrites the earlier in the map.
						row.put(cursor.getColumnName(i), cursor.getString(i));
					}
					rows.add(row);
				}
			}
			return rows;
		} catch (Exception e) {
			throw e;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
			if (null != database) {
				databaseManager.closeDatabase();
			}

		}
	}

	/**
	 * 查询单个对象
	 */
	public Map<String, String> query(String sql, String... selectionArgs) {
		List<Map<String, String>> rows = this.queryRows(sql, selectionArgs);
		// An empty result gives an immutable empty map rather than null.
		return (null != rows && rows.size() > 0) ? rows.get(0) : Collections.<String, String> emptyMap();
	}

	/**
	 * 查询列表
	 */
	public List<Map<String, String>> queryList(String sql, String... selectionArgs) {
		return this.queryRows(sql, selectionArgs);
	}

	/**
	 * 更新
	 */
	public void update(String sql, Object... bindArgs) {
		this.executeWrite(sql, bindArgs);
	}

}
