/*
 * Exercises RecordDao over the app's database helper on a plain Application. One account row is
 * created, read, updated and deleted, and another is found through a where clause built from an
 * EqualsClause. The helper is closed after each test.
 */
package com.meltetra.project.oem.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.query.EqualsClause;
import com.meltetra.project.oem.database.table.UserTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The saved accounts that the login screen lists. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordDaoTest {
	private final DatabaseHelper helper = DatabaseHelper.getHelper(RuntimeEnvironment.getApplication());

	@After
	public void close() {
		helper.close();
	}

	@Test
	public void savedAccountIsStoredFoundUpdatedAndDeleted() {
		RecordDao dao = new RecordDao(helper);
		dao.createOrUpdateEntity(new UserTable("alice@127.0.0.1", "alice", "secret", "127.0.0.1", "5222"));

		UserTable found = dao.queryForId("alice@127.0.0.1");
		assertEquals("alice", found.getLoginName());
		assertEquals(1, dao.queryAll().size());

		// The password is emptied in memory and written back, and reading it again shows the empty
		// value.
		found.setPassword("");
		dao.updateEntity(found);
		assertEquals("", dao.queryForId("alice@127.0.0.1").getPassword());

		dao.deleEntity(found);
		// After the delete, queryForId returns null for the id rather than throwing.
		assertNull(dao.queryForId("alice@127.0.0.1"));
		assertEquals(0, dao.queryAll().size());
	}

	/** A name with a quote is compared as a value, not read as SQL. */
	@Test
	public void savedAccountIsFoundByANameWithAQuote() throws Exception {
		new RecordDao(helper).createOrUpdateEntity(new UserTable("o'neil@127.0.0.1", "o'neil", "secret", "127.0.0.1", "5222"));
		BaseDaoImpl<UserTable, String> users = helper.getDao(UserTable.class);
		// The clause compares the login_name column with the quoted name, using that column's
		// field type.
		EqualsClause byName = new EqualsClause("login_name", users.getTableInfo().getFieldTypeByColumnName("login_name"), "o'neil");
		StringBuilder sql = new StringBuilder();
		List<ArgumentHolder> args = new ArrayList<ArgumentHolder>();
		// The clause writes its SQL text into sql and any arguments into args, and both go to
		// raw() below. One row back with the right id shows the quoted name matched.
		byName.appendSql(helper.getConnectionSource().getDatabaseType(), null, sql, args);

		List<UserTable> found = users.queryBuilder().where().raw(sql.toString(), args.toArray(new ArgumentHolder[0])).query();
		assertEquals(1, found.size());
		assertEquals("o'neil@127.0.0.1", found.get(0).getUserId());
	}
}
