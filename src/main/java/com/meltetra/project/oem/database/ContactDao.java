/*
 * Manages RecentMessageTable rows, the per-user recent-contact list, through an ORMLite Dao keyed
 * by String. Rows are written by ChatMessageRepository through createOrUpdateEntity. The query
 * methods and most delete methods filter by the logged-in user's pid, so one table can hold
 * several users' lists. Every method catches SQLException and logs or prints it, so callers never
 * see a checked error.
 */
package com.meltetra.project.oem.database;

import com.apkfuns.logutils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.meltetra.project.oem.database.table.RecentMessageTable;
import com.meltetra.project.oem.utils.UserConfig;

import java.sql.SQLException;
import java.util.List;

/**
 * 对应RecentMessageTable的Dao操作类
 */
public class ContactDao {

    private Dao<RecentMessageTable, String> dao;

    public ContactDao(OrmDatabaseHelper databasehelper) {
        try {
            if (dao == null) {
                // A failed getDao is only logged, which leaves dao null.
                dao = databasehelper.getDao(RecentMessageTable.class);
            }
        } catch (SQLException e) {
            LogUtils.e(e);
        }
    }

    /**
     * 创建或者更新
     */
    public void createOrUpdateEntity(RecentMessageTable bean) {
        try {
            // Inserts, or overwrites the row with the same primary key, which saveRecentMessage
            // sets to jid plus pid.
            dao.createOrUpdate(bean);
        } catch (SQLException e) {
            LogUtils.e(e);
        }
    }

    /**
     * 删除该登录用户的所有最近联系记录
     */
    public void deleteAll() {
        try {
            // Only the current user's rows are removed; other users' entries in the same table
            // remain.
            DeleteBuilder<RecentMessageTable, String> deleteBuilder = dao.deleteBuilder();
            Where<RecentMessageTable, String> where = deleteBuilder.where();
            where.eq("user_id", UserConfig.getPid());
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除
     */
    public void deleteById(String id) {
        try {
            // The match is on the primary key alone, so id must already include the pid suffix
            // built in saveRecentMessage, e.g. "a@h7" rather than "a@h".
            dao.deleteById(id);
        } catch (SQLException e) {
            LogUtils.e(e);
        }
    }

    /**
     * 删除
     */
    public void deleteByJid(String jid) {
        try {
            DeleteBuilder<RecentMessageTable, String> deleteBuilder = dao.deleteBuilder();
            Where<RecentMessageTable, String> where = deleteBuilder.where();

            where.eq("other_jid", jid).and().eq("user_id", UserConfig.getPid());
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除
     */
    public void deleteByOtherName(String username) {
        try {
            DeleteBuilder<RecentMessageTable, String> deleteBuilder = dao.deleteBuilder();
            Where<RecentMessageTable, String> where = deleteBuilder.where();

            where.eq("username", username).and().eq("user_id", UserConfig.getPid());
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取联系人中第一个实体数据的最后消息展示内容
     */
    public String getContactContent(String jid) {
        String content = null;
        try {
            // Reads the current user's first row for this jid. The result stays null if there is
            // no such row or the query throws SQLException.
            Where<RecentMessageTable, String> where = dao.queryBuilder().where();
            where.eq("user_id", UserConfig.getPid()).and()
                    .eq("other_jid", jid);
            List<RecentMessageTable> items = where.query();
            if (!items.isEmpty())
                content = items.get(0).getContent();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return content;
    }

    public List<RecentMessageTable> getContactList() {
        List<RecentMessageTable> list = null;
        try {
            QueryBuilder<RecentMessageTable, String> qb = dao.queryBuilder();
            // Descending on last_time, so the newest conversation comes first.
            qb.orderBy("last_time", false);
            Where<RecentMessageTable, String> where = qb.where();
            where.eq("user_id", UserConfig.getPid()).and()
                    .ne("other_jid", UserConfig.getJid());
            list = where.query();
        } catch (SQLException e) {
            LogUtils.e(e);
        }
        // Returns null, not an empty list, when the query throws SQLException.
        return list;
    }

}
