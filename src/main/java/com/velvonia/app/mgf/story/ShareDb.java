package com.velvonia.app.mgf.story;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local log of SNS shares; type is "P" for a post code, "S" for a story code.
 */
public class ShareDb {
    private static final String DB_NAME = "share.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME_SHARE = "share";
    public static final String COL_ID = "_id";
    public static final String COL_TYPE = "type";
    public static final String COL_CODE = "code";
    public static final String COL_DATE = "date";

    private static final String DB_CREATE_SHARE = "CREATE  TABLE IF NOT EXISTS " + TABLE_NAME_SHARE +
            " (" + COL_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , " +
            COL_TYPE + " TEXT NOT NULL , " +
            COL_CODE + " NUMERIC NOT NULL , " +
            COL_DATE + " NUMERIC NOT NULL)";

    private Helper mHelper;
    private SQLiteDatabase mDb;

    public ShareDb(Context context) {
        synchronized (DB_NAME) {
            mHelper = new Helper(context);
            mDb = mHelper.getWritableDatabase();
        }
    }

    public void close() {
        try {
            mHelper.close();
        } catch (Exception e) {
        }

        try {
            mDb.close();
        } catch (Exception e) {
        }
    }

    public boolean exist(String type, long code) {
        synchronized (DB_NAME) {
            Cursor cursor = mDb.query(TABLE_NAME_SHARE, new String[]{COL_CODE}, COL_TYPE + "=? AND " + COL_CODE + "=?", new String[]{type, String.valueOf(code)}, null, null, null);
            if (cursor != null) {
                boolean b = cursor.getCount() != 0;
                cursor.close();
                return b;
            }
        }
        return false;
    }

    public void insert(String type, long code) {
        synchronized (DB_NAME) {
            if (exist(type, code)) {
                return;
            }
            ContentValues cv = new ContentValues();
            cv.put(COL_TYPE, type);
            cv.put(COL_CODE, code);
            cv.put(COL_DATE, System.currentTimeMillis());
            mDb.insert(TABLE_NAME_SHARE, null, cv);
        }
    }

    public class Helper extends SQLiteOpenHelper {

        public Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE_SHARE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
