/*
 * Stores translation results for guestbook entries in a local SQLite table keyed by guestbook
 * code. The constructor opens a writable database through the inner helper, and later calls use
 * that one connection until close(). The constructor, exist and insertOrUpdate lock on the DB_NAME
 * string constant, which all instances share. insertOrUpdate uses exist to choose between an
 * update and an insert. getAll also trims the table to about the newest MAX_TRANSLATE_RESULT rows
 * each time it reads.
 */
package com.velvonia.app.mgf.guestbook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvonia.app.mgf.data.GuestbookTranslated;
import com.google.api.client.util.Lists;

import java.util.List;

public class GuestBookDb {
    private static final String DB_NAME = "guestbook.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME_GUESTBOOK = "guestbook";
    /**
     * The date column holds the epoch milliseconds written by insertOrUpdate, and getAll and get
     * sort on it.
     */
    private static final String DB_CREATE_GUESTBOOK =
            "CREATE  TABLE IF NOT EXISTS guestbook " +
                    "(_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , " +
                    "guestBookCd NUMERIC NOT NULL , " +
                    "date NUMERIC NOT NULL, " +
                    "postCode NUMERIC DEFAULT NULL, " +
                    "translationCode NUMERIC DEFAULT NULL, " +
                    "translated TEXT); " +
                    "CREATE INDEX idx_gb ON guestbook (guestBookCd, date);";
    /**
     * Row cap applied by getAll: when more rows exist, the row at this index and every row dated
     * at or before it are deleted.
     */
    private static final int MAX_TRANSLATE_RESULT = 1000;
    public static final String COL_ID = "_id";
    public static final String COL_GUESTBOOK_CODE = "guestBookCd";
    public static final String COL_DATE = "date";
    public static final String COL_TRANSLATED = "translated";
    public static final String COL_POSTCD = "postCode";
    public static final String COL_TRANSLATIONCD = "translationCode";

    private Helper mHelper;
    private SQLiteDatabase mDb;

    public GuestBookDb(Context context) {
        // Uses the same lock as exist and insertOrUpdate, so opening does not interleave with
        // those writes from another instance.
        synchronized (DB_NAME) {
            mHelper = new Helper(context);
            mDb = mHelper.getWritableDatabase();
        }

    }

    /**
     * Closes the helper and then the connection, ignoring any exception from either so one failure
     * does not skip the other; the instance cannot be used afterwards.
     */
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

    /**
     * Runs caller-supplied SQL on the shared connection; the caller must close the returned
     * cursor.
     */
    public Cursor rawQuery(String query, String[] args) {
        return mDb.rawQuery(query, args);
    }

    /**
     * True when at least one row has this code; a null cursor counts as no row.
     */
    private boolean exist(long guestCd) {
        synchronized (DB_NAME) {
            Cursor cursor = mDb.query(TABLE_NAME_GUESTBOOK, new String[]{COL_GUESTBOOK_CODE}, "guestBookCd=?", new String[]{String.valueOf(guestCd)}, null, null, null);
            if (cursor != null) {
                boolean b = cursor.getCount() != 0;
                cursor.close();
                return b;
            }
        }
        return false;
    }

    /**
     * A null trans, or a postCd or translationCd of -1, is left out of the values, so an update
     * keeps the stored value; the date is always reset to now. Example: insertOrUpdate(7, null, 3,
     * -1) on an existing code 7 changes only date and postCode.
     */
    public void insertOrUpdate(long guestCd, String trans, long postCd, long translationCd) {
        synchronized (DB_NAME) {
            ContentValues cv = new ContentValues();
            cv.put(COL_GUESTBOOK_CODE, guestCd);
            cv.put(COL_DATE, System.currentTimeMillis());
            if (trans != null) cv.put(COL_TRANSLATED, trans);
            if (postCd != -1) cv.put(COL_POSTCD, postCd);
            if (translationCd != -1) cv.put(COL_TRANSLATIONCD, translationCd);
            if (exist(guestCd)) {
                mDb.update(TABLE_NAME_GUESTBOOK, cv, "guestBookCd=?", new String[]{String.valueOf(guestCd)});
            } else {
                // New rows get an empty translation instead of null when none was given; postCode
                // and translationCode keep their NULL defaults.
                if (trans == null) cv.put(COL_TRANSLATED, "");
                mDb.insert(TABLE_NAME_GUESTBOOK, null, cv);
            }
        }
    }

    public void delete(long guestCd) {
        mDb.delete(TABLE_NAME_GUESTBOOK, "guestBookCd=?", new String[]{String.valueOf(guestCd)});
    }

    /**
     * Maps the current row; the cursor must contain every column named here, as SELECT * does.
     */
    private GuestbookTranslated getGuestBookTranslatedFromCursor(Cursor cursor) {
        GuestbookTranslated gbt = new GuestbookTranslated();
        gbt.guestBookCd = cursor.getLong(cursor.getColumnIndex(COL_GUESTBOOK_CODE));
        gbt.date = cursor.getLong(cursor.getColumnIndex(COL_DATE));
        gbt.translated = cursor.getString(cursor.getColumnIndex(COL_TRANSLATED));
        gbt.postCd = cursor.getLong(cursor.getColumnIndex(COL_POSTCD));
        gbt.translationCd = cursor.getLong(cursor.getColumnIndex(COL_TRANSLATIONCD));
        return gbt;
    }

    public List<GuestbookTranslated> getAll() {
        String query = "SELECT * FROM " + TABLE_NAME_GUESTBOOK + " ORDER BY " + COL_DATE + " DESC";
        Cursor cursor = mDb.rawQuery(query, null);
        List<GuestbookTranslated> gbts = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                gbts.add(getGuestBookTranslatedFromCursor(cursor));
            }
            cursor.close();
        }
        //Clear database internally
        if (gbts.size() > MAX_TRANSLATE_RESULT) {
            // Example: with 1005 rows, index 1000 is the 1001st newest, so that row and the four
            // older ones are deleted, leaving 1000 when dates are distinct. The returned list was
            // read before the delete and still holds all 1005.
            long d = gbts.get(MAX_TRANSLATE_RESULT).date;
            mDb.delete(TABLE_NAME_GUESTBOOK, COL_DATE + " <= ?", new String[]{String.valueOf(d)});
        }
        return gbts;
    }

    /**
     * Returns the newest row for the code, or null when there is none; the cursor is closed on
     * both paths.
     */
    public GuestbookTranslated get(long guestBookCd) {
        String query = "SELECT * FROM " + TABLE_NAME_GUESTBOOK + " WHERE " + COL_GUESTBOOK_CODE + "=?" + " ORDER BY " + COL_DATE + " DESC";
        Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(guestBookCd)});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return getGuestBookTranslatedFromCursor(cursor);
        } finally {
            try {
                cursor.close();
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
            db.execSQL(DB_CREATE_GUESTBOOK);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //NOP
        }
    }
}
