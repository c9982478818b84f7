/*
 * Wraps an ORMLite DAO for ReqJoinTable rows, taken from the OrmDatabaseHelper passed to the
 * constructor. Both queries are limited to rows whose user_id matches UserConfig.getPid(). Every
 * method catches and logs its own exception, so callers never see a failure and instead get a
 * fallback value: null, an empty list, 0, or nothing.
 */
package com.meltetra.project.oem.database;

import com.apkfuns.logutils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.meltetra.project.oem.database.table.ReqJoinTable;
import com.meltetra.project.oem.utils.UserConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class JoinRequestDao {
	private Dao<ReqJoinTable, Integer> joinRequestDao;

	public JoinRequestDao(OrmDatabaseHelper databaseHelper) {
		try {
			if (joinRequestDao == null) {
				joinRequestDao = databaseHelper.getDao(ReqJoinTable.class);
			}
		} catch (SQLException e) {
			LogUtils.e(e);
		}
	}

	public ReqJoinTable createEntity(ReqJoinTable reqJoin) {
		try {
			// ORMLite's createIfNotExists looks the row up by its id first and returns the stored
			// row, without inserting, when one already exists.
			return joinRequestDao.createIfNotExists(reqJoin);
		} catch (SQLException e) {
			LogUtils.e(e);
			return null;
		}
	}

	public List<ReqJoinTable> getReqJoinlist() {
		List<ReqJoinTable> reqlist = null;

		try {
			com.j256.ormlite.stmt.QueryBuilder<ReqJoinTable, Integer> queryBuilder = joinRequestDao
					.queryBuilder();
			// Passing false sorts by last_time in descending order, so the newest request comes
			// first.
			queryBuilder.orderBy("last_time", false);
			com.j256.ormlite.stmt.Where<ReqJoinTable, Integer> where = queryBuilder
					.where();
			where.eq("user_id", UserConfig.getPid());
			reqlist = where.query();
		} catch (Exception e) {
			LogUtils.e(e);
			// Returns an empty list on failure, so callers can iterate without a null check.
			reqlist = new ArrayList<ReqJoinTable>();
		}

		return reqlist;
	}

	public int getUntreatedNumber() {
		int num = 0;

		try {
			com.j256.ormlite.stmt.QueryBuilder<ReqJoinTable, Integer> queryBuilder = joinRequestDao
					.queryBuilder();
			com.j256.ormlite.stmt.Where<ReqJoinTable, Integer> where = queryBuilder
					.where();
			where.eq("user_id", UserConfig.getPid())
					.and()
					.eq("status", 0);
			// Loads every matching row only to count them, so the count costs as much as a full
			// query. An error also yields 0, the same as no matching rows.
			num = where.query().size();
		} catch (Exception e) {
			LogUtils.e(e);
		}

		return num;
	}

	public void updateEntity(ReqJoinTable reqJoin) {
		try {
			// ORMLite matches the row to update by its id.
			joinRequestDao.update(reqJoin);
		} catch (SQLException e) {
			LogUtils.e(e);
		}
	}
}
