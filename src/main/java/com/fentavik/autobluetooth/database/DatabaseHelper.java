/*
 * Provides one process-wide SQLiteOpenHelper for autobluetooth.db. The table of timestamped log
 * lines is created when the file is first opened and rebuilt when the version changes.
 */
package com.fentavik.autobluetooth.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database, creating the autobluetooth_log table on first use.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "autobluetooth.db";
	private static final int DATABASE_VERSION = 1;
	private static DatabaseHelper instance;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized DatabaseHelper getInstance(Context context) {
		// Keeping the application context means the singleton holds no activity. synchronized
		// stops two threads from building two helpers.
		if (instance == null) instance = new DatabaseHelper(context.getApplicationContext());
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE autobluetooth_log (log_timestamp INTEGER, log_text TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards every stored log row before the table is recreated.
		db.execSQL("DROP TABLE IF EXISTS autobluetooth_log");
		onCreate(db);
	}
}
