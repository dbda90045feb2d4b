/*
 * Opens stats.db at schema version 1 and, on first use, creates the stats table with an
 * autoincrement id plus time, level, temperature and voltage columns.
 */
package com.drabevik.pearl.service2.stats;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The readings database used by Stats: one table, stats.
 */
class DB extends SQLiteOpenHelper {

	private static final String NAME = "stats.db";
	private static final int VERSION = 1;

	public DB(Context c) {
		super(c, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE stats (s_id INTEGER PRIMARY KEY AUTOINCREMENT, s_time INTEGER, s_level INTEGER, s_temp INTEGER, s_volt INTEGER)");
	}

	/**
	 * With only version 1 there is no schema change to apply.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
