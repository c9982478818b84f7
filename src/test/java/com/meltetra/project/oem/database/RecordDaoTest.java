package com.meltetra.project.oem.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.meltetra.project.oem.database.table.UserTable;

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

		found.setPassword("");
		dao.updateEntity(found);
		assertEquals("", dao.queryForId("alice@127.0.0.1").getPassword());

		dao.deleEntity(found);
		assertNull(dao.queryForId("alice@127.0.0.1"));
		assertEquals(0, dao.queryAll().size());
	}
}
