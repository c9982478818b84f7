/*
 * Stores and looks up avatar rows of AvatarTable through an ORMLite Dao keyed by String, logging
 * SQL errors instead of throwing them.
 */
package com.meltetra.project.oem.database;

import com.apkfuns.logutils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.meltetra.project.oem.database.table.AvatarTable;

import java.sql.SQLException;

/**
 * 对应AvatarTable的Dao操作类
 */
public class VCardDao {
	/**
	 * VCard对应的dao读取对象
	 */
	private Dao<AvatarTable, String> dao;

	public VCardDao(OrmDatabaseHelper databasehelper) {
		try {
			if(dao==null){
				dao = databasehelper.getDao(AvatarTable.class);
			}
		} catch (SQLException e) {
			LogUtils.e(e);
		}
	}

	/**
	 * 创建或者更新
	 */
	public void createOrUpdateEntity(AvatarTable bean) {
		try {
			// Overwrites the row with the same primary key, or inserts a new one.
			dao.createOrUpdate(bean);
		} catch (SQLException e) {
			LogUtils.e(e);
		}
	}
	
	/**
	 * 根据jid获取实体
	 */
	public AvatarTable getAvatar(String jid){
		AvatarTable avatarTable=null;
		try {
			Where<AvatarTable, String> where = dao.queryBuilder().where();
			where.eq("jid", jid);
			// Returns the first row whose jid matches, or null when none matches or the query
			// fails.
			avatarTable=where.queryForFirst();
		} catch (SQLException e) {
			LogUtils.e(e);
		}
		return avatarTable;
	}
}
