/*
 * Local SQLite store of translated comment text, one row per comment code, with a save time and an
 * optional post code. The constructor opens a writable database through the inner Helper, which
 * creates the table on first use and adds the post code column when upgrading from version 1.
 * insertOrUpdate and exist run under a lock on the DB_NAME constant. As an interned string
 * literal, that lock is shared by every instance. Reads build CommentTranslated objects from
 * cursor rows.
 */
package com.velvonia.app.mgf.story;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvonia.app.mgf.data.CommentTranslated;
import com.google.api.client.util.Lists;

import java.util.List;

public class CommentDb {
    private static final String TABLE_NAME_COMMENT = "comment";
    public static final String COL_ID = "_id";
    public static final String COL_COMMENT_CODE = "commentCode";
    public static final String COL_DATE = "date";
    public static final String COL_TRANSLATED = "translated";
    public static final String COL_POSTCD = "postCode";

    /**
     * Comment code and date are required; translated text and post code may be null.
     */
    private static final String DB_CREATE_COMMENT = "CREATE " +
            " TABLE IF NOT EXISTS " + TABLE_NAME_COMMENT + " (" +
            COL_ID + " INTEGER PRIMARY KEY " +
            " AUTOINCREMENT " +
            " NOT NULL , " +
            COL_COMMENT_CODE + " NUMERIC NOT NULL" + " , " +
            COL_POSTCD + " NUMERIC DEFAULT NULL" + ", " +
            COL_DATE + " NUMERIC NOT NULL" + ", " +
            COL_TRANSLATED + " TEXT" + "); " +
            "CREATE INDEX " +
            "idx_" + TABLE_NAME_COMMENT + " ON " + TABLE_NAME_COMMENT + " (" + COL_COMMENT_CODE + ", " + COL_DATE + ");";
    private static final String DB_NAME = "comment.db";
    private static final int DB_VERSION = 2;
    private SQLiteDatabase mDb;
    private Helper mHelper;

    public class Helper extends SQLiteOpenHelper {

        public Helper(Context context) {
            super(context, CommentDb.DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE_COMMENT);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Covers every older version, so a version-1 database gains the postCode column that
            // DB_CREATE_COMMENT already includes for new databases.
            if (oldVersion <= 1) {
                db.execSQL(" ALTER"
                        + " TABLE " + TABLE_NAME_COMMENT + " ADD COLUMN "
                        + COL_POSTCD + " NUMERIC DEFAULT NULL");
            }
        }
    }


    /**
     * getWritableDatabase creates or upgrades the file here, so construction can do disk work and
     * throws if the database cannot be opened.
     */
    public CommentDb(Context context) {
        synchronized (DB_NAME) {
            mHelper = new Helper(context);
            mDb = mHelper.getWritableDatabase();
        }
    }

    /**
     * Each close is tried on its own and exceptions are swallowed, so calling close on a store
     * that is already partly closed does not throw.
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

    public boolean isOpened() {
        return mDb != null && mHelper != null && mDb.isOpen();
    }

    /**
     * Exposes the database directly; the caller owns the returned Cursor and must close it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    private boolean exist(long commentCode) {
        boolean ret = false;
        synchronized (DB_NAME) {
            Cursor cursor = mDb.query(TABLE_NAME_COMMENT,
                    new String[]{COL_COMMENT_CODE}, COL_COMMENT_CODE + "=?",
                    new String[]{String.valueOf(commentCode)},
                    null, null, null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    ret = true;
                }
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Keyed by comment code, the date is always refreshed to now. A null translated leaves the
     * stored text unchanged on update and null on insert. postCode is written even when null,
     * which clears any earlier value.
     */
    public void insertOrUpdate(long idx_comment, String translated, String postCode) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_COMMENT_CODE, Long.valueOf(idx_comment));
            values.put(COL_DATE, Long.valueOf(System.currentTimeMillis()));
            if (translated != null) {
                values.put(COL_TRANSLATED, translated);
            }
            // NUMERIC affinity stores a well-formed string such as "42" as an integer, which
            // matches the long that getCommentTranslatedFromCursor reads back.
            values.put(COL_POSTCD, postCode);

            // exist takes the same lock again, which works because Java monitors are reentrant.
            if (exist(idx_comment)) {
                mDb.update(TABLE_NAME_COMMENT, values,
                        COL_COMMENT_CODE + "=?", new String[]{String
                                        .valueOf(idx_comment)}
                );
            } else {
                mDb.insert(TABLE_NAME_COMMENT, null, values);
            }
        }
    }

    public void delete(long commentCode) {
        mDb.delete(TABLE_NAME_COMMENT, COL_COMMENT_CODE + "=?",
                new String[]{String.valueOf(commentCode)});
    }

    private CommentTranslated getCommentTranslatedFromCursor(Cursor cursor) {
        CommentTranslated data = new CommentTranslated();
        data.commentCode = cursor.getLong(cursor.getColumnIndex(COL_COMMENT_CODE));
        data.date = cursor.getLong(cursor.getColumnIndex(COL_DATE));
        data.translated = cursor.getString(cursor.getColumnIndex(COL_TRANSLATED));
        data.postCode = cursor.getLong(cursor.getColumnIndex(COL_POSTCD));

        return data;
    }

    /**
     * Rows come back newest first by save time; an empty table gives an empty list, never null.
     */
    public List<CommentTranslated> getAll() {
        Cursor c = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_COMMENT
                + " ORDER BY " + COL_DATE + " DESC", null);

        List<CommentTranslated> data = Lists.newArrayList();

        if (c != null) {
            while (c.moveToNext()) {
                CommentTranslated d = getCommentTranslatedFromCursor(c);
                data.add(d);
            }

            c.close();
        }

        return data;
    }

    /**
     * Returns the newest row for the code, or null when there is none. The cursor is closed even
     * if reading the row throws.
     */
    public CommentTranslated get(long commentCode) {
        Cursor c = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_COMMENT
                + " WHERE " + COL_COMMENT_CODE
                + "=? ORDER BY " + COL_DATE + " DESC", new String[]{String.valueOf(commentCode)});

        CommentTranslated data = null;

        try {
            if (c != null && c.moveToFirst()) {
                data = getCommentTranslatedFromCursor(c);
            }
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    /**
     * Returns the comment code of the first matching row, or -1 when none match. When several rows
     * share the post code, which one comes first is not defined.
     */
    public long getCommentCdByPostCd(long postCode) {
        Cursor c = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_COMMENT
                + " WHERE " + COL_POSTCD
                + "=?", new String[]{String.valueOf(postCode)});

        long CommentCd = -1;

        try {
            if (c != null && c.moveToFirst()) {
                CommentCd = c.getLong(c.getColumnIndex(COL_COMMENT_CODE));
            }
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return CommentCd;
    }
}
