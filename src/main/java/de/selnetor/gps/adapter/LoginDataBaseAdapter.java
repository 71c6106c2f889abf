/*
 * Stores one login, a username and a password, in a SQLite table and reads it back. The
 * constructor only makes the helper; open() fetches the writable database into db, which
 * insertEntry, deleteRows, getUserInfo and close all use, so open must come first and db stays
 * null until it does. The helper runs DATABASE_CREATE the first time the database file is opened.
 */
package de.selnetor.gps.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//*******************************************************************************
//
//  Programm:    LoginDataBaseAdapter
//  Description: Keeps the owner's login in the table LOGIN of the app's SQLite
//               database.
//*******************************************************************************
public class LoginDataBaseAdapter {
	static final String DATABASE_NAME = "login.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which leaves the table as it is.
	 */
	static final int DATABASE_VERSION = 1;
	static final String DATABASE_CREATE = "create table LOGIN (ID integer primary key autoincrement, USERNAME text, PASSWORD text)";

	private SQLiteDatabase db;
	private final DataBaseHelper dbHelper;

	public LoginDataBaseAdapter(Context context) {
		dbHelper = new DataBaseHelper(context);
	}

	public LoginDataBaseAdapter open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		db.close();
	}

	public void insertEntry(String userName, String password) {
		ContentValues newValues = new ContentValues();
		newValues.put("USERNAME", userName);
		newValues.put("PASSWORD", password);
		db.insert("LOGIN", null, newValues);
	}

	public void deleteRows() {
		db.delete("LOGIN", null, null);
	}

	// Username at [0] and password at [1] of the first stored row; both null when none is stored
	public String[] getUserInfo() {
		String[] userInfo = new String[2];
		// Sorted by ID ascending with a limit of "1": after two insertEntry calls with no
		// deleteRows between them, the older row is the one returned.
		Cursor cursor = db.query("LOGIN", new String[] {"USERNAME", "PASSWORD"}, null, null, null, null, "ID", "1");
		if (cursor.moveToFirst()) {
			userInfo[0] = cursor.getString(0);
			userInfo[1] = cursor.getString(1);
		}
		cursor.close();
		return userInfo;
	}

	private static class DataBaseHelper extends SQLiteOpenHelper {
		DataBaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// the first version: nothing to upgrade
		}
	}
}
