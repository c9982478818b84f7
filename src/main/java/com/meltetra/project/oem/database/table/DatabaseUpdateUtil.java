package com.meltetra.project.oem.database.table;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.misc.JavaxPersistence;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.util.Arrays;
import java.util.List;

/**
 * 数据库更新操作
 */
public class DatabaseUpdateUtil {
	// 枚举 标识操作
	public enum OPERATION_TYPE {
		ADD, // 添加字段
		DELETE // 删除字段
	}

	// 获取表名
	private static <T> String getTableName(Class<T> clazz) {
		// A non-empty annotation tableName wins. Otherwise the JPA entity name is used, and
		// failing that the lower-cased simple name, so a plain class named UserTable maps to
		// "usertable".
		DatabaseTable table = clazz.getAnnotation(DatabaseTable.class);
		if (table != null && table.tableName() != null && table.tableName().length() > 0) {
			return table.tableName();
		} else {
			String name = JavaxPersistence.getEntityName(clazz);
			if (name == null) {
				name = clazz.getSimpleName().toLowerCase();
			}
			return name;
		}
	}

	// 根据表名获取字段名
	private static String[] getColumnNames(SQLiteDatabase db, String tableName) {
		String[] columnNames = null;
		Cursor cursor = null;
		try {
			// 查询获得游标
			cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
			if (cursor != null) {
				// 获得列名在结果集所在的列索引
				int columnIndex = cursor.getColumnIndex("name");
				if (columnIndex == -1) {
					return null;
				}
				// 定义String数组，用来存放列名
				int index = 0;
				columnNames = new String[cursor.getCount()];
				// 将光标移动到第一行
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// 依次取出每列的名称
					String columnName = cursor.getString(columnIndex);
					// 添加到数组中
					columnNames[index] = columnName;
					index++;
					// 光标移动到下一行
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return columnNames;
	}

	/**
	 * Same steps as upgradeTable, except the isreaded column is moved to the end of the copy and
	 * converted. The text "isreaded," is removed from the list, and the column is filled by a CASE
	 * that gives '1' for a true old value and '0' otherwise, including NULL.
	 */
	public static <T> void upgradeMessageTable(SQLiteDatabase db, ConnectionSource connectionSource, Class<T> entityClass, OPERATION_TYPE type) {
		// 获取表名称
		String tableName = getTableName(entityClass);
		// 开启事务
		db.beginTransaction();
		try {
			// The rename must come first because the new table takes the original name. For
			// example, tb_message is renamed to tb_message_temp.
			String temporaryTable = tableName + "_temp";
			// A 修改表名(备份旧表)
			db.execSQL(" ALTER TABLE " + tableName + " RENAME TO " + temporaryTable);
			// B 创建新表
			try {
				// Only the first generated CREATE statement is run. If building or running it
				// throws, TableUtils.createTable creates the table instead.
				List<String> createTableSqls = TableUtils.getCreateTableStatements(connectionSource, entityClass);
				db.execSQL(createTableSqls.get(0));
			} catch (Exception e) {
				e.printStackTrace();
				TableUtils.createTable(connectionSource, entityClass);
			}
			// C导入数据到新表
			String columns = "";
			// ADD takes the columns from the old table, since they all exist in the new one when
			// fields were only added. DELETE takes them from the new table, whose columns all
			// exist in the old one.
			if (type == OPERATION_TYPE.ADD) {
				// 获取表全部字段
				columns = Arrays.toString(getColumnNames(db, temporaryTable)).replace("[", "").replace("]", "");
			} else if (type == OPERATION_TYPE.DELETE) {
				// 获取表全部字段
				columns = Arrays.toString(getColumnNames(db, tableName)).replace("[", "").replace("]", "");
			} else {
				// Only a null type reaches here. The outer catch swallows the exception, so the
				// transaction ends without being marked successful.
				throw new IllegalArgumentException();
			}
			
			String otherColumns = columns.replace("isreaded,", "");
			// Example: the list "id, other_jid, isreaded, user_id" becomes "id, other_jid,
			// user_id". The INSERT then targets those columns plus isreaded, and the SELECT
			// supplies the CASE value last to match.
			db.execSQL(" INSERT INTO " + tableName + "(" + otherColumns + ", isreaded) "+
					  "SELECT " + otherColumns + ", (case when isreaded then '1' else '0' end) FROM " + temporaryTable);
			db.execSQL("DROP TABLE IF EXISTS " + temporaryTable);
			// This is only reached if every statement succeeded. Any exception skips it, so
			// endTransaction rolls back the statements run on db.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * A generic rebuild that copies the same column list into the new table unchanged.
	 */
	public static <T> void upgradeTable(SQLiteDatabase db, ConnectionSource connectionSource, Class<T> entityClass, OPERATION_TYPE type) {
		// 获取表名称
		String tableName = getTableName(entityClass);
		// 开启事务
		db.beginTransaction();
		try {
			String temporaryTable = tableName + "_temp";
			// A 修改表名(备份旧表)
			db.execSQL(" ALTER TABLE " + tableName + " RENAME TO " + temporaryTable);
			// B 创建新表
			try {
				List<String> createTableSqls = TableUtils.getCreateTableStatements(connectionSource, entityClass);
				db.execSQL(createTableSqls.get(0));
			} catch (Exception e) {
				e.printStackTrace();
				TableUtils.createTable(connectionSource, entityClass);
			}
			// C导入数据到新表
			String columns = "";
			if (type == OPERATION_TYPE.ADD) {
				// 获取表全部字段
				columns = Arrays.toString(getColumnNames(db, temporaryTable)).replace("[", "").replace("]", "");
			} else if (type == OPERATION_TYPE.DELETE) {
				// 获取表全部字段
				columns = Arrays.toString(getColumnNames(db, tableName)).replace("[", "").replace("]", "");
			} else {
				throw new IllegalArgumentException();
			}
			// The same list names the INSERT targets and the SELECT sources, so values match by
			// column name. For example, "id, user_id" copies t_temp.id into t.id. New columns left
			// out of the list take their defaults.
			db.execSQL("INSERT INTO " + tableName + "(" + columns + ")" + "SELECT " + columns + " FROM " + temporaryTable);
			db.execSQL("DROP TABLE IF EXISTS " + temporaryTable);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
}
