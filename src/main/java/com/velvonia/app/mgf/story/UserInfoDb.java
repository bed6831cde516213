/*
 * Keeps per-user translated greeting and about-me text in a local SQLite table, opened through the
 * inner SQLiteOpenHelper when the object is built. Writes go through insertOrUpdate, which checks
 * for an existing row and then updates or inserts it. That happens under a lock on the DB_NAME
 * constant, so every instance shares one lock. Readers fetch one user's newest row or all rows,
 * and listing all rows also prunes the table to the newest MAX_TRANSLATE_RESULT entries. The
 * caller owns the instance and should call close when finished.
 */
package com.velvonia.app.mgf.story;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvonia.app.mgf.data.UserTranslated;
import com.google.api.client.util.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * 유저 정보 번역 정보 저장 <br/>
 * 
 */
public class UserInfoDb {

	private static final String TABLE_NAME_USER = "user";
	public static final String COL_ID = "_id";
	public static final String COL_USER_ID = "userId";
	public static final String COL_TRANSLATED_GREETING = "translated_greeting";
	public static final String COL_TRANSLATED_ABOUTME = "translated_about_me";

	public static final int TYPE_GREETING = 1;
	public static final int TYPE_ABOUT_ME = 2;

	private static final String DB_NAME = "user.db";
	private static final int DB_VERSION = 1;

	/**
	 * Row cap applied by getAll after it has read every row.
	 */
	private static final int MAX_TRANSLATE_RESULT = 1000;

	private static final String DB_CREATE_USER = "CREATE  TABLE IF NOT EXISTS "
			+ TABLE_NAME_USER + " (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , "
			+ COL_USER_ID + " NUMERIC NOT NULL , "
			+ COL_TRANSLATED_GREETING + " TEXT , "
			+ COL_TRANSLATED_ABOUTME + " TEXT); " 
			+ "CREATE INDEX key_index ON " + TABLE_NAME_USER + " (" + COL_USER_ID + ");";

	private SQLiteDatabase mDb;
	private Helper mHelper;

	public UserInfoDb(Context context) {
		// DB_NAME is an interned string literal, so every instance in the process locks the same
		// monitor here and in exist and insertOrUpdate.
		synchronized (DB_NAME) {
			mHelper = new Helper(context);
			mDb = mHelper.getWritableDatabase();
		}
	}

	public void close() {
		// The helper is closed before the database handle, and each close swallows its own
		// exception so that a failure in one does not skip the other.
		try {
			mHelper.close();
		} catch (Exception e) {
		}

		try {
			mDb.close();
		} catch (Exception e) {
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return mDb.rawQuery(sql, selectionArgs);
	}

	/** 저장 유무 */
	private boolean exist(long userId) {
		synchronized (DB_NAME) {
			boolean res = false;

			Cursor c = mDb.query(TABLE_NAME_USER, new String[]{ COL_USER_ID },
					COL_USER_ID + "=?",
					new String[]{ String.valueOf(userId) }, null, null, null);
			if (c != null) {
				res = c.getCount() != 0;
				c.close();
			}

			return res;
		}
	}
	
	/** 저장 또는 수정 */
	public void insertOrUpdate(long userId, String text, int type) {
		// Only the column chosen by type is put, so an update leaves the other translation as it
		// was. Any type other than TYPE_GREETING writes the about-me column, and null text is
		// stored as an empty string. exist is called while this lock is held, which Java monitors
		// allow because they are reentrant.
		synchronized (DB_NAME) {
			ContentValues cv = new ContentValues();
			cv.put(
					type == TYPE_GREETING ? COL_TRANSLATED_GREETING : COL_TRANSLATED_ABOUTME, 
					text == null ? "" : text);
			cv.put(COL_USER_ID, userId);

			if (exist(userId)) {
				mDb.update(TABLE_NAME_USER, cv, COL_USER_ID + "=?",
						new String[] { String.valueOf(userId) });
			} else {
				mDb.insert(TABLE_NAME_USER, null, cv);
			}
		}
	}

	public void delete(long id) {
		// Deletes by the row key _id, not by user id.
		mDb.delete(TABLE_NAME_USER, COL_ID + "=?", new String[] { String.valueOf(id) });
	}

	private UserTranslated getTranslatedFromCursor(Cursor c) {
		UserTranslated translated = new UserTranslated();

		translated.cd = c.getLong(c.getColumnIndex(COL_ID));
		translated.userId = c.getInt(c.getColumnIndex(COL_USER_ID));
		translated.transGreeting = c.getString(c.getColumnIndex(COL_TRANSLATED_GREETING));
		translated.transAboutme = c.getString(c.getColumnIndex(COL_TRANSLATED_ABOUTME));

		return translated;
	}
	
	public List<UserTranslated> getAll() {
		Cursor c = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_USER + " ORDER BY " + COL_ID + " DESC", null);
		ArrayList<UserTranslated> list = Lists.newArrayList();

		if (c != null) {
			while (c.moveToNext()) {
				list.add(getTranslatedFromCursor(c));
			}

			c.close();
		}

		// Example: 1005 rows with ids 1 to 1005 are listed as 1005 down to 1. Index 1000 holds id
		// 5, so ids 1 to 5 are deleted and 1000 rows remain, yet the returned list still holds all
		// 1005 entries.
		if (list.size() > MAX_TRANSLATE_RESULT) {
			mDb.delete(TABLE_NAME_USER,
					COL_ID + " <= ?",
					new String[] { String.valueOf(list.get(MAX_TRANSLATE_RESULT).cd) });
		}

		return list;
	}
	
	public UserTranslated get(long userId) {
		Cursor c = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_USER + " WHERE " + COL_USER_ID
				+ " = ? ORDER BY " + COL_ID + " DESC",
				new String[] { String.valueOf(userId) });

		try {
			// Rows are ordered by _id descending, so the first one is the latest inserted for this
			// user; with no row the result is null.
			if (c.moveToFirst()) {
				return getTranslatedFromCursor(c);
			}
			return null;
		} finally {
			try {
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public class Helper extends SQLiteOpenHelper {

		public Helper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE_USER);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

}
