/*
 * Reads and writes friend-request rows of AddFriendTable through an ORMLite Dao, limiting every
 * query to the logged-in user's id from UserConfig. Each method catches its failure and logs it,
 * then answers with null, an empty list or zero instead of throwing.
 */
package com.meltetra.project.oem.database;

import com.apkfuns.logutils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.meltetra.project.oem.database.table.AddFriendTable;
import com.meltetra.project.oem.utils.UserConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 对应AddFriendTable的Dao操作类
 */
public class AddFriendDao {

	private Dao<AddFriendTable, Integer> dao;

	public AddFriendDao(OrmDatabaseHelper databasehelper) {
		try {
			if (dao == null) {
				// If getDao throws SQLException, the error is only logged and dao stays null for
				// this instance.
				dao = databasehelper.getDao(AddFriendTable.class);
			}
		} catch (SQLException e) {
			LogUtils.e(e);
		}
	}

	// 添加好友表
	public AddFriendTable createEntity(AddFriendTable addFriendTable) {
		try {
			// createIfNotExists returns the stored row when one with the same id already exists
			// and otherwise inserts the argument; after a SQLException the method returns null.
			addFriendTable = dao.createIfNotExists(addFriendTable);
		} catch (SQLException e) {
			LogUtils.e(e);
			addFriendTable = null;
		}
		return addFriendTable;
	}

	// 返回好友列表
	public List<AddFriendTable> getAddFriendlist() {
		List<AddFriendTable> list = null;
		try {
			QueryBuilder<AddFriendTable, Integer> queryBuilder = dao.queryBuilder();
			// false sorts descending, so the row with the latest last_time comes first.
			queryBuilder.orderBy("last_time", false);
			Where<AddFriendTable, Integer> where = queryBuilder.where();
			where.eq("user_id", UserConfig.getPid());
			list = where.query();
		}catch (Exception e) {
			LogUtils.e(e);
			if (list == null) {
				list = new ArrayList<>();
			}
		}
		return list;
	}

    public int getUntreatedNumber() {
        try {
            Where<AddFriendTable, Integer> where = dao.queryBuilder().where();
            where.eq("user_id", UserConfig.getPid())
                    .and().eq("status", 0);
            // The rows with status 0 are all loaded and counted by list size; any exception gives
            // 0.
            return where.query().size();
        } catch (Exception e) {
            LogUtils.e(e);
            return 0;
        }
    }


    // 更新好友状态
	public void updateEntity(AddFriendTable addFriendTable) {
		try {
			dao.update(addFriendTable);
		} catch (SQLException e) {
			LogUtils.e(e);
		}
	}
}
