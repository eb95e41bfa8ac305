/*
 * Opens the named SQLite file through SQLiteOpenHelper, which calls onCreate only when the file is
 * new, so the userinfo table is made once.
 */
package com.solvovex.rsmc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. Table userinfo holds the users that have logged on
 * (username is the ID card number); the login of the larger app writes it.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {

	public MyDatabaseHelper(Context context, String name, int version) {
		// null selects the default cursor factory.
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table userinfo (username text, rqlb text, logontime integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
