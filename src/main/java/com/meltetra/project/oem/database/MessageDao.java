/*
 * Stores chat messages per conversation (other_jid) and per signed-in user (user_id from
 * UserConfig.getPid()). Rows whose type is "1" are left out of the history, last-message and
 * unread queries, and are read and cleared only through getUnsendMessage and cleanUnsendMessage.
 * Read state is the string isreaded, "0" or "1". Bulk writes go through callBatchTasks or a
 * transaction on the helper's connection source. Errors are logged and not thrown, and list
 * queries fall back to an empty list.
 */
package com.meltetra.project.oem.database;

import com.apkfuns.logutils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.meltetra.project.oem.database.table.MessageTable;
import com.meltetra.project.oem.utils.UserConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class MessageDao {
	private Dao<MessageTable, Integer> messageDao;
	private OrmDatabaseHelper databaseHelper;

	public MessageDao(OrmDatabaseHelper databaseHelper) {
		try {
			if (messageDao == null) {
				messageDao = databaseHelper.getDao(MessageTable.class);
			}

			this.databaseHelper = databaseHelper;
		} catch (SQLException e) {
			LogUtils.e(e);
		}
	}

	public void batchInsert(final List<MessageTable> messages) {
		try {
			// The creates run inside one batch call. An exception thrown part way through stops
			// the loop, so the remaining messages are not inserted, and the error is only logged.
			messageDao.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws SQLException {
					for (MessageTable message : messages) {
						messageDao.create(message);
					}
					return null;
				}
			});
		} catch (Exception e) {
			LogUtils.e(e);
		}

	}

	/**
	 * Deletes the current user's messages in every conversation, including those with type "1".
	 */
	public void cleanHistoryMessage() {
		try {
			com.j256.ormlite.stmt.DeleteBuilder<MessageTable, Integer> deleteBuilder = messageDao
					.deleteBuilder();
			deleteBuilder.where().eq("user_id",
					UserConfig.getPid());
			deleteBuilder.delete();
		} catch (SQLException e) {
			LogUtils.e(e);
		}
	}

	public void cleanHistoryMessage(String jid) {
		try {
			com.j256.ormlite.stmt.DeleteBuilder<MessageTable, Integer> deleteBuilder = messageDao
					.deleteBuilder();

			deleteBuilder.where().eq("other_jid", jid)
					.and().eq("user_id", UserConfig.getPid());

			deleteBuilder.delete();
		} catch (SQLException e) {
			LogUtils.e(e);
		}
	}

	/**
	 * Deletes only the type "1" rows of one conversation and keeps its history.
	 */
	public void cleanUnsendMessage(String jid) {
		try {
			com.j256.ormlite.stmt.DeleteBuilder<MessageTable, Integer> deleteBuilder = messageDao
					.deleteBuilder();

			deleteBuilder.where().eq("other_jid", jid)
					.and().eq("user_id", UserConfig.getPid())
					.and().eq("type", "1");

			deleteBuilder.delete();
		} catch (SQLException e) {
			LogUtils.e(e);
		}
	}

	public MessageTable createEntity(MessageTable messageTable) {
		try {
			return messageDao.createIfNotExists(messageTable);
		} catch (SQLException e) {
			LogUtils.e(e);
			return null;
		}
	}

	/**
	 * Pages backwards through history, skipping currentSize * step + localSize of the newest rows.
	 * For example, currentSize 2, step 20 and localSize 5 skip 45 rows and return the next 20,
	 * which are the 46th to 65th newest.
	 */
	public List<MessageTable> getHistoryMessage(String jid, long currentSize,
			long step, long localSize) {
		List<MessageTable> messageList = null;

		try {
			com.j256.ormlite.stmt.QueryBuilder<MessageTable, Integer> queryBuilder = messageDao
					.queryBuilder();
			// The offset and limit apply after the descending create_time sort, so each page holds
			// older messages than the page before it.
			queryBuilder.offset(currentSize * step + localSize).limit(step)
					.orderBy("create_time", false);

			com.j256.ormlite.stmt.Where<MessageTable, Integer> where = queryBuilder
					.where();
			where.eq("other_jid", jid).and()
					.eq("user_id", UserConfig.getPid()).and()
					.ne("type", "1");

			messageList = where.query();

			if (messageList != null && messageList.size() > 0) {
				// Reversed so that the page reads from oldest to newest, although it was fetched
				// newest first.
				Collections.reverse(messageList);
			}
		} catch (Exception e) {
			LogUtils.e(e);
		}

		return null == messageList ? new ArrayList<MessageTable>()
				: messageList;
	}

	public MessageTable getLastMessage(String jid) {
		MessageTable lastMessage = null;

		try {
			com.j256.ormlite.stmt.QueryBuilder<MessageTable, Integer> queryBuilder = messageDao
					.queryBuilder();
			queryBuilder.orderBy("create_time", false);

			com.j256.ormlite.stmt.Where<MessageTable, Integer> where = queryBuilder
					.where();
			where.eq("other_jid", jid).and()
					.eq("user_id", UserConfig.getPid()).and()
					.ne("type", "1");

			// Because create_time is sorted descending, the first row is the newest one. It is
			// null when there are no messages or when the query fails.
			lastMessage = where.queryForFirst();
		} catch (Exception e) {
			LogUtils.e(e);
		}

		return lastMessage;
	}

	public List<MessageTable> getUnreadMessage(String jid) {
		List<MessageTable> messageList = null;
		try {
			com.j256.ormlite.stmt.QueryBuilder<MessageTable, Integer> queryBuilder = messageDao
					.queryBuilder();
			// Sorted ascending, so unread messages come back oldest first.
			queryBuilder.orderBy("create_time", true);

			com.j256.ormlite.stmt.Where<MessageTable, Integer> where = queryBuilder
					.where();
			where.eq("other_jid", jid).and()
					.eq("isreaded", "0").and()
					.eq("user_id", UserConfig.getPid()).and().ne("type",
							"1");

			messageList = where.query();
		} catch (Exception e) {
			LogUtils.e(e);
		}

		return null == messageList ? new ArrayList<MessageTable>()
				: messageList;
	}

	public List<MessageTable> getUnsendMessage(String jid) {
		List<MessageTable> messageList = null;
		try {
			com.j256.ormlite.stmt.QueryBuilder<MessageTable, Integer> queryBuilder = messageDao
					.queryBuilder();

			com.j256.ormlite.stmt.Where<MessageTable, Integer> where = queryBuilder
					.where();
			where.eq("other_jid", jid)
					.and().eq("user_id", UserConfig.getPid())
					.and()
					.eq("type", "1");

			messageList = where.query();
		} catch (Exception e) {
			LogUtils.e(e);
		}

		return null == messageList ? new ArrayList<MessageTable>()
				: messageList;
	}

	/**
	 * Checks for a duplicate by uuid for the current user. A SQL error returns false, the same as
	 * not found.
	 */
	public boolean isExistMessage(String uuid) {
		try {
			com.j256.ormlite.stmt.QueryBuilder<MessageTable, Integer> queryBuilder = messageDao
					.queryBuilder();

			com.j256.ormlite.stmt.Where<MessageTable, Integer> where = queryBuilder
					.where();
			where.eq("uuid", uuid)
					.and()
					.eq("user_id", UserConfig.getPid());

			return null != where.queryForFirst();
		} catch (SQLException e) {
			LogUtils.e(e);
		}

		return false;
	}

	public void markToReadedById(final List<MessageTable> messages) {
		try {
			// All updates commit together or not at all. Each object's isreaded is set to "1" in
			// memory before its update, so on a rollback the objects passed in still hold "1".
			TransactionManager.callInTransaction(
					databaseHelper.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws SQLException {
							for (MessageTable message : messages) {
								message.setIsreaded("1");
								messageDao.update(message);
							}
							return null;
						}
					});
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	public void updateEntity(MessageTable messageTable) {
		try {
			// ORMLite matches the row by the entity's id.
			messageDao.update(messageTable);
		} catch (SQLException e) {
			LogUtils.e(e);
		}
	}
}
