/*
 * Wraps an ORMLite DAO for UserTable rows with String ids, obtained from the DatabaseHelper passed
 * in. Errors are logged, not thrown. queryAll and queryForId return null when a query fails.
 */
package com.meltetra.project.oem.database;

import com.apkfuns.logutils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.meltetra.project.oem.database.table.UserTable;

import java.sql.SQLException;
import java.util.List;

public class RecordDao {
	private Dao<UserTable, String> recordDao;

	public RecordDao(DatabaseHelper databaseHelper) {
		try {
			if (recordDao == null) {
				recordDao = databaseHelper.getDao(UserTable.class);
			}
		} catch (SQLException e) {
			LogUtils.e(e);
		}
	}

	public void createOrUpdateEntity(UserTable recordTable) {
		try {
			// Inserts when no row has this id, and updates the existing row otherwise.
			recordDao.createOrUpdate(recordTable);
		} catch (SQLException e) {
			LogUtils.e(e);
		}
	}

	public void deleEntity(UserTable recordTable) {
		try {
			// Deletes the row whose id matches the given object.
			recordDao.delete(recordTable);
		} catch (SQLException e) {
			LogUtils.e(e);
		}
	}

	public List<UserTable> queryAll() {
		List<UserTable> recordTables = null;
		try {
			// Null means the query failed. An empty list means no rows exist.
			recordTables = recordDao.queryForAll();
		} catch (SQLException e) {
			LogUtils.e(e);
		}

		return recordTables;

	}

	public UserTable queryForId(String jid) {
		UserTable recordTable = null;

		try {
			// Null both when no row has this jid and when the query fails.
			recordTable = recordDao.queryForId(jid);
		} catch (SQLException e) {
			LogUtils.e(e);
		}

		return recordTable;
	}

	public void updateEntity(UserTable recordTable) {
		try {
			recordDao.update(recordTable);
		} catch (SQLException e) {
			LogUtils.e(e);
		}
	}
}
