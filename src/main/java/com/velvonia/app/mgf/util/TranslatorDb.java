/*
 * Keeps translation history in a local SQLite table, one row per translation, holding source and
 * target codes and texts, a creation date and a post code. The constructor opens a writable
 * database through the nested SQLiteOpenHelper, and the other methods use that handle until close.
 * Opening and insert lock on the DB_NAME string constant, which every instance in the process
 * shares. Update, delete and reads take no lock. getAll also trims the table, so it never returns
 * more than 99 rows.
 */
package com.velvonia.app.mgf.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvonia.app.mgf.data.TransHistory;
import com.google.api.client.util.Lists;

import java.util.List;

public class TranslatorDb {


	/**
	 * Column names are stored in existing database files. DB_VERSION is 1 and onUpgrade does
	 * nothing, so renaming a column breaks tables already created.
	 */
	public static final String COL_ID = "_id";
	public static final String COL_DATE = "date";
	public static final String COL_SRC_LANG_CODE = "src_lang_code";
	public static final String COL_TARGET_LANG_CODE = "target_lang_code";
	public static final String COL_SRC_LANG_RESULT = "src_lang_result";
	public static final String COL_TARGET_LANG_RESULT = "code_lang_reuslt";
	public static final String COL_POST_CD = "postCd";
	
	
	private static final String DB_NAME = "translator.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME_TRANSLATOR = "translator";
	
	/**
	 * The date column defaults to SQLite's CURRENT_DATE, a UTC YYYY-MM-DD string, and postCd
	 * defaults to 0. insert sets neither, so each new row takes these defaults.
	 */
	private static final String DB_CREATE_TRANSLATOR = new StringBuilder()
		.append("CREATE TABLE IF NOT EXISTS ")
		.append(TABLE_NAME_TRANSLATOR)
		.append(" (")
		.append(COL_ID).append(" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ")
		.append(", ").append(COL_DATE).append(" DATE DEFAULT CURRENT_DATE")
		.append(", ").append(COL_SRC_LANG_CODE).append(" TEXT ")
		.append(", ").append(COL_TARGET_LANG_CODE).append(" TEXT ")
		.append(", ").append(COL_SRC_LANG_RESULT).append(" TEXT ")
		.append(", ").append(COL_TARGET_LANG_RESULT).append(" TEXT ")
		.append(", ").append(COL_POST_CD).append(" INTEGER DEFAULT 0")
		.append(")")
		.toString();

	private Context mContext;
	private Helper mHelper;

	private SQLiteDatabase mDb;

	public TranslatorDb(Context context) {
		mContext = context;

		synchronized (DB_NAME) {
			mHelper = new Helper(mContext);
			// On first use, getWritableDatabase creates the table through Helper.onCreate.
			mDb = mHelper.getWritableDatabase();				
		}
	}


	/**
	 * Each close is tried separately and its failure is ignored; calls on the closed database then
	 * fail.
	 */
	public void close() {
		try {
			mHelper.close();
		} catch (Exception _e) {
		}
		try {
			mDb.close();
		} catch (Exception _e) {
		}
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return mDb.rawQuery(sql, selectionArgs);
	}

	/**
	 * Insert
	 * @param translator
	 */
	public void insert(TransHistory translator) {
		synchronized (DB_NAME) {
			// Capacity for the four values below; id, date and postCd come from column defaults.
			ContentValues cv = new ContentValues(4);
			cv.put(COL_SRC_LANG_CODE, translator.src_code); // 0
			cv.put(COL_SRC_LANG_RESULT, translator.src_result); // 1
			cv.put(COL_TARGET_LANG_CODE, translator.target_code); // 2
			cv.put(COL_TARGET_LANG_RESULT, translator.target_result); // 3
			mDb.insert(TABLE_NAME_TRANSLATOR, null, cv);
		}
	}

	/**
	 * If no row matches, nothing is updated and nothing is reported.
	 */
	public void updatePostCode(long id, long posCode) {
		ContentValues cv = new ContentValues(1);
		cv.put(COL_POST_CD, posCode);
		mDb.update(TABLE_NAME_TRANSLATOR, cv, COL_ID+"=?", new String[]{String.valueOf(id)});
	}


	/**
	 * <pre>
	 * 	DELETE FROM translator WHERE COL_ID = 5
	 * </pre>
	 */
	public int delete(long id) {
		// Returns the number of rows removed, 0 or 1, since the id is the primary key.
		return mDb.delete(TABLE_NAME_TRANSLATOR, COL_ID+"=?", new String[]{String.valueOf(id)});
	}

	/**
	 * <pre>
	 *  DELETE ALL
	 * </pre>
	 */
	public void deleteAll() {
		mDb.delete(TABLE_NAME_TRANSLATOR, null, null);
	}



	/**
	 * Looks columns up by name, so it works with any query that selects all of them, such as
	 * SELECT *.
	 */
	private TransHistory getTranslatorFromCursor(Cursor cursor) {
		TransHistory translator = new TransHistory();
		translator.id = cursor.getLong(cursor.getColumnIndex(COL_ID)) ;
		translator.date = cursor.getString(cursor.getColumnIndex(COL_DATE));
		translator.src_code = cursor.getString(cursor.getColumnIndex(COL_SRC_LANG_CODE));
		translator.src_result = cursor.getString(cursor.getColumnIndex(COL_SRC_LANG_RESULT));
		translator.target_code = cursor.getString(cursor.getColumnIndex(COL_TARGET_LANG_CODE));
		translator.target_result = cursor.getString(cursor.getColumnIndex(COL_TARGET_LANG_RESULT));
		translator.postCd = cursor.getLong(cursor.getColumnIndex(COL_POST_CD));
		return translator;
	}

	/**
	 * Max 99
	 */
	public List<TransHistory> getAll() {
		// Rows come newest first by id. With more than MAX_TRANSLATE rows, rows with an id at or
		// below the 100th row's id are deleted and the first 99 returned. The delete goes by id,
		// so kept rows sharing that day stay.
		Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_TRANSLATOR + " ORDER BY " + COL_ID + " DESC", null);

		List<TransHistory> t = Lists.newArrayList();
		if (cursor!=null) {
			while(cursor.moveToNext()) {
				t.add(getTranslatorFromCursor(cursor));
			}
			cursor.close();
		}

		// Example: ids 1 to 105 give t.get(99) with id 6, so ids 1 to 6 are deleted and ids 105
		// down to 7 are returned as a subList view of t.
		if (t.size()>MAX_TRANSLATE) {
			mDb.delete(TABLE_NAME_TRANSLATOR, COL_ID+" <= ?", new String[]{String.valueOf(t.get(MAX_TRANSLATE).id)});
			return t.subList(0, MAX_TRANSLATE);
		}
		return t;
	}
	private static final int MAX_TRANSLATE =99;

	/**
	 * Returns null when no row has this id.
	 */
	public TransHistory get(long id) {
		String sql = "SELECT * FROM " + TABLE_NAME_TRANSLATOR + " WHERE "+COL_ID+" =?";

		Cursor cursor = mDb.rawQuery(sql, new String[]{String.valueOf(id)});

		TransHistory translator=null;
		if (cursor!=null) {
			if (cursor.moveToFirst()) {
				translator = getTranslatorFromCursor(cursor);
			}
			cursor.close();
		}

		return translator;
	}



	public class Helper extends SQLiteOpenHelper {
		public Helper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE_TRANSLATOR);
		}

		/**
		 * Empty, so raising DB_VERSION would leave the existing table unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

}
