/*
 * Stores chat-message corrections locally in one SQLite table, keyed by room id, message id and
 * post id. Each row keeps its corrections as a JSON array of strings, written with Gson on insert
 * and update and parsed back into a ChatCorrection on read. The constructor opens a writable
 * database through Helper at once, so callers use the instance directly and call close when done.
 * rawQuery and execSql give raw access to the same connection.
 */
package com.velvonia.app.mgf.exchange;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvonia.app.mgf.data.ChatCorrection;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class PostDb {

    private static final String TABLE_NAME_CHAT_CORRECTION = "chat_correction";
    public static final String COL_ID = "_id";
    public static final String COL_CORRECTIONS_JSON = "correctionsJson";
    public static final String COL_POST_ID = "postId";
    public static final String COL_ROOM_ID = "roomId";
    public static final String COL_MESSAGE_ID = "messageId";
	private static final String DB_NAME = "post.db";
	private static final int DB_VERSION = 1;
	/**
	 * postId, roomId and messageId are mandatory; the corrections JSON may be null, which reads
	 * back as an empty list.
	 */
	private static final String DB_CREATE_CHAT_CORRECTION =
			"CREATE  TABLE IF NOT EXISTS " + TABLE_NAME_CHAT_CORRECTION + " ("+
			COL_ID+" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL"+
			" , "+COL_POST_ID+" INTEGER NOT NULL"+
			" , "+COL_ROOM_ID+" TEXT NOT NULL"+
			", "+COL_MESSAGE_ID+" TEXT NOT NULL"+
			" , "+COL_CORRECTIONS_JSON+" TEXT);";
	/**
	 * Composite index led by roomId, serving lookups by room or by room plus message.
	 */
	private static final String DB_CREATE_CHAT_CORRECTION_INDEX =
			"CREATE INDEX idx_for_search ON "+TABLE_NAME_CHAT_CORRECTION+" ("+ COL_ROOM_ID +", "+COL_MESSAGE_ID+", "+COL_POST_ID+");";

	/**
	 * Creates the table and its search index the first time post.db is opened.
	 */
	public class Helper extends SQLiteOpenHelper {

		public Helper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE_CHAT_CORRECTION);
			db.execSQL(DB_CREATE_CHAT_CORRECTION_INDEX);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one schema version exists.
		}
		
	}

	private Gson mGson = new Gson();
	private Context mContext;
	private SQLiteDatabase mDb;
	private Helper mHelper;

	public PostDb(Context c) {
		// The lock is the DB_NAME constant, a single shared string, so construction and close are
		// serialised across every PostDb instance.
		synchronized (DB_NAME) {
			mContext = c;
			mHelper = new Helper(mContext);
			mDb = mHelper.getWritableDatabase();
		}
	}

	public void close() {
		synchronized (DB_NAME) {
			// Each close is wrapped separately, so a failure in one still lets the other run; the
			// exceptions are ignored.
			try {
				mHelper.close();
			} catch (Exception e) {
			}
			try {
				mDb.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns an open cursor that the caller must close.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return mDb.rawQuery(sql, selectionArgs);
	}

	public void execSql(String sql, Object[] bindArgs) {
		// null means no bind arguments, so the one-argument execSQL is used instead of passing
		// null through.
		if (bindArgs == null) {
			mDb.execSQL(sql);
		} else {
			mDb.execSQL(sql, bindArgs);
		}
	}

	/**
	 * Corrections are stored as a JSON array string such as ["a","b"]. No uniqueness is enforced,
	 * so inserting the same room and message twice leaves two rows.
	 */
	public void insertChatCorrection(String roomId, String messageId, Long postId, List<String> jsonCorrections) {
		ContentValues cv = new ContentValues();
		cv.put(COL_POST_ID, postId);
		cv.put(COL_ROOM_ID, roomId);
		cv.put(COL_MESSAGE_ID, messageId);
		cv.put(COL_CORRECTIONS_JSON, mGson.toJson(jsonCorrections));
		mDb.insert(TABLE_NAME_CHAT_CORRECTION, null, cv);
	}

	public void updateCorrections(Long postId, List<String> jsonCorrections) {
		ContentValues cv = new ContentValues();
		cv.put(COL_CORRECTIONS_JSON, mGson.toJson(jsonCorrections));
		// Rewrites the JSON of every row with this postId.
		mDb.update(TABLE_NAME_CHAT_CORRECTION, cv, COL_POST_ID + "=?", new String[]{String.valueOf(postId)});
	}

	public void deleteChatCorrection(String roomId, String messageId) {
		// Removes every row for this room and message pair.
		mDb.delete(TABLE_NAME_CHAT_CORRECTION, COL_ROOM_ID + "=? AND " + COL_MESSAGE_ID + "=?", new String[]{roomId, messageId});
	}

	public void deleteChatCorrections(String roomId) {
		mDb.delete(TABLE_NAME_CHAT_CORRECTION, COL_ROOM_ID + "=?", new String[]{roomId});
	}

	public ChatCorrection getChatCorrection(String roomId, String messageId) {
		// Only the first matching row is returned, and null when none match; the cursor is closed
		// either way.
		Cursor cursor = mDb.query(TABLE_NAME_CHAT_CORRECTION, null, COL_ROOM_ID + "=? AND " + COL_MESSAGE_ID + "=?", new String[]{roomId, messageId}, null, null, null);
		ChatCorrection cc = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				cc = getChatCorrectionByCursor(cursor);
			}
			cursor.close();
		}
		return cc;
	}

	public ChatCorrection getChatCorrection(Long postId) {
		Cursor cursor = mDb.query(TABLE_NAME_CHAT_CORRECTION, null, COL_POST_ID + "=?", new String[]{String.valueOf(postId)}, null, null, null);
		ChatCorrection cc = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				cc = getChatCorrectionByCursor(cursor);
			}
			cursor.close();
		}
		return cc;
	}

	private ChatCorrection getChatCorrectionByCursor(Cursor cursor) {
		ChatCorrection cc = new ChatCorrection();
		cc.id = cursor.getLong(cursor.getColumnIndex(COL_ID));
		cc.postId = cursor.getLong(cursor.getColumnIndex(COL_POST_ID));
		cc.roomId = cursor.getString(cursor.getColumnIndex(COL_ROOM_ID));
		cc.messageId = cursor.getString(cursor.getColumnIndex(COL_MESSAGE_ID));
		String json = cursor.getString(cursor.getColumnIndex(COL_CORRECTIONS_JSON));
		// A null JSON column yields an empty list rather than null.
		if (json == null) {
			cc.corrections = Lists.newArrayList();
		}
		else {
			cc.corrections = mGson.fromJson(json, new TypeToken<List<String>>() {}.getType());
		}
		return cc;
	}
}
