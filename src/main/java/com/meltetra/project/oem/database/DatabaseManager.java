package com.meltetra.project.oem.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meltetra.project.oem.BeemApplication;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Database open helper manager. To make sure only one instance of database
 * access method exists.
 */
public class DatabaseManager {

	/**
	 * Reference-counts opens of one shared writable database so concurrent users do not close it
	 * under each other.
	 */
	private static DatabaseManager instance;
	private static SQLiteOpenHelper openHelper;
	private AtomicInteger openCount = new AtomicInteger();
	private SQLiteDatabase database;

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(
					DatabaseManager.class.getSimpleName()
							+ " is not initialized, call initializeInstance(..) method first.");
		}
		return instance;
	}

	/**
	 * Must run before getInstance(); the helper it binds is the one for the host current at first
	 * call.
	 */
	public static synchronized void initializeInstance() {
		if (instance == null) {
			instance = new DatabaseManager();

			openHelper = OrgDatabaseHelper.getInstance(BeemApplication
					.getContext());
		}
	}
	
	/**
	 * Not synchronized, unlike the other static methods; the helper is closed only after the
	 * instance is cleared.
	 */
	public static void reset() {
		OrgDatabaseHelper.reset();
		instance = null;
		if (openHelper != null) {
			openHelper.close();
		}
	}

	/**
	 * Closes the database once the last opener has released it.
	 */
	public synchronized void closeDatabase() {
		// Every openDatabase() must be matched by exactly one call here; an extra call drives the
		// count below zero and the database never closes again.
		if (openCount.decrementAndGet() == 0) {
			database.close();
		}
	}

	/**
	 * @return the shared writable database, opened on first use
	 */
	public synchronized SQLiteDatabase openDatabase() {
		// Only the first opener fetches the database; later openers share it until the count drops
		// back to zero.
		if (openCount.incrementAndGet() == 1) {
			database = openHelper.getWritableDatabase();
		}
		return database;
	}
}
