/*
 * Records that a post or story was shared, at most once per type and code pair, stamped with the
 * time of the first record. Callers can check exist first or just call insert, which ignores
 * repeats.
 */
package com.velvonia.app.mgf.story;

import android.content.ContentValues;
import android.content.Context;

import com.velvonia.app.mgf.util.LocalDb;

/**
 * Local log of SNS shares; type is "P" for a post code, "S" for a story code.
 */
public class ShareDb extends LocalDb {
    private static final String DB_NAME = "share.db";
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

    public ShareDb(Context context) {
        super(context, DB_NAME, DB_CREATE_SHARE);
    }

    public boolean exist(String type, long code) {
        return exist(TABLE_NAME_SHARE, COL_TYPE + "=? AND " + COL_CODE + "=?", type, String.valueOf(code));
    }

    public void insert(String type, long code) {
        // Locks on the interned DB_NAME string so the exist check and the insert act as one step
        // across threads; without it, two callers could both pass the check and write duplicate
        // rows.
        synchronized (DB_NAME) {
            if (exist(type, code)) {
                return;
            }
            ContentValues cv = new ContentValues();
            cv.put(COL_TYPE, type);
            cv.put(COL_CODE, code);
            // The date is set only on the first insert; later shares of the same code leave it
            // unchanged.
            cv.put(COL_DATE, System.currentTimeMillis());
            mDb.insert(TABLE_NAME_SHARE, null, cv);
        }
    }
}
