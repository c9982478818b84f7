/*
 * Plain SQLiteOpenHelper that creates three organization tables, for accounts, departments and
 * users, in a database named by a prefix plus the host from UserConfig. getInstance builds one
 * shared helper per host, and reset clears it. DatabaseManager calls getInstance when it
 * initializes and reset when it resets. At version 1, an upgrade drops and recreates all three
 * tables, so any stored organization data is discarded.
 */
package com.meltetra.project.oem.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meltetra.project.oem.utils.UserConfig;

public class OrgDatabaseHelper extends SQLiteOpenHelper{
	/**
	 * Shared helper, built lazily and kept until reset() clears it.
	 */
	private static OrgDatabaseHelper instance;
	private static String databaseName = "MeltetraOrg_";
	
	private OrgDatabaseHelper(Context context) {
		// The version is fixed at 1. onUpgrade runs only if this number is raised above the
		// version stored in the database file.
		super(context, databaseName, null, 1);
	}
	
	public synchronized static OrgDatabaseHelper getInstance(Context context) {
		if (null == instance) {
			// The host is read only when the instance is first built. A later host change has no
			// effect until reset().
			String host = UserConfig.getHost();
			// The name is appended to, not assigned, so reset() must restore the prefix before the
			// next call or the host is added twice, e.g. "MeltetraOrg_hostAhostB".
			databaseName += host;
			
			instance = new OrgDatabaseHelper(context);
		}
		return instance;
	}
	
	/**
	 * Clears the cached helper without closing it. DatabaseManager.reset closes the old helper
	 * separately.
	 */
	public static void reset() {
		databaseName = "MeltetraOrg_";
		instance = null;
	}

	public void createTable(SQLiteDatabase db){
		// accountid is both the primary key and covered by a UNIQUE constraint, and accountname is
		// also unique, so inserting a second account with the same name fails.
		db.execSQL("CREATE TABLE [meltetra_org_table] (" 
				+ "[accountid] INTEGER NOT NULL PRIMARY KEY," 
				+ "[accountname] TEXT UNIQUE," 
				+ "[country] TEXT, " 
				+ "[industry] TEXT, " 
				+ "[district] TEXT, " 
				+ "[accountnameext] TEXT, " 
				+ "[province] TEXT, " 
				+ "[subindustry] TEXT, " 
				+ "[memo] TEXT, " 
				+ "[city] TEXT, " 
				+ "[addr] TEXT, "
				+ "[homeurl] TEXT, "
				+ "[builddate] TEXT, "
				+ "[orgSyncanchor] TEXT, "
	            + "CONSTRAINT MEM_KEY UNIQUE(accountid)" + ");");

		// parentid and accountid are plain integer columns, with no foreign key constraints.
		db.execSQL("CREATE TABLE [meltetra_org_dept_table] ("
				+ "[id] INTEGER PRIMARY KEY," 
				+ "[name] TEXT," 
				+ "[mapping] TEXT, " 
				+ "[showindex] INTEGER, "
				+ "[info] TEXT, " 
				+ "[remak] TEXT, "
				+ "[parentid] INTEGER, " 
				+ "[accountid] INTEGER," 
				+ "[createdate] TEXT, " 
	            + "CONSTRAINT MEM_KEY UNIQUE(id)" + ");");

		// Users are keyed by jid text, not by a number.
		db.execSQL("CREATE TABLE [meltetra_org_user_table] ("
				+ "[jid] TEXT NOT NULL PRIMARY KEY,"
				+ "[loginname] TEXT," 
				+ "[username] TEXT, "
				+ "[usernameshort] TEXT, "
				+ "[nickname] INTEGER, " 
				+ "[title] TEXT, " 
				+ "[sex] TEXT, " 
				+ "[tel] TEXT, " 
				+ "[telext] TEXT, " 
				+ "[mobile] TEXT, " 
				+ "[gender] TEXT, " 
				+ "[email] TEXT, " 
				+ "[departmentid] INTEGER, "
				+ "[departmentmapping] TEXT, "
				+ "[showindex] INTEGER, " 
				+ "[isheader] INTEGER, "
				+ "[accountid] INTEGER,"
				+ "[photo] TEXT," 
				+ "[pid] INTEGER, " 
				
	            + "CONSTRAINT MEM_KEY UNIQUE(jid)" + ");");
	}
	
	public void dropTable(SQLiteDatabase db){
		String dropOrgTableSql = String.format("DROP TABLE IF EXISTS %s",
				"meltetra_org_table");
		String dropDeptTableSql = String.format("DROP TABLE IF EXISTS %s",
				"meltetra_org_dept_table");
		String dropUserTableSql = String.format("DROP TABLE IF EXISTS %s",
				"meltetra_org_user_table");
		// IF EXISTS lets the drop succeed even when a table is missing.
		db.execSQL(dropOrgTableSql);
		db.execSQL(dropDeptTableSql);
		db.execSQL(dropUserTableSql);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The tables must be dropped first, because createTable uses CREATE TABLE without IF NOT
		// EXISTS and fails on existing tables.
		dropTable(db);
		createTable(db);
	}

}
