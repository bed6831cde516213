package com.velvonia.app.mgf.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A local SQLite database at version 1, opened writable when made. Every lock is on the database's
 * name, a string constant, so all instances for one name share one monitor.
 */
public abstract class LocalDb {
    protected final String mName;
    private final SQLiteOpenHelper mHelper;
    protected final SQLiteDatabase mDb;

    /** Runs the create statements when the database file is new; there is no migration. */
    protected LocalDb(Context context, String name, final String... create) {
        mName = name;
        synchronized (name) {
            mHelper = new SQLiteOpenHelper(context, name, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (String sql : create) {
                        db.execSQL(sql);
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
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

    /** Whether the table holds a row that matches where. */
    protected boolean exist(String table, String where, String... args) {
        synchronized (mName) {
            Cursor cursor = mDb.query(table, new String[]{"_id"}, where, args, null, null, null);
            if (cursor != null) {
                boolean exist = cursor.getCount() != 0;
                cursor.close();
                return exist;
            }
        }
        return false;
    }

    protected interface Reader<T> {
        T read(Cursor cursor);
    }

    /** The first row the query gives, read by reader, or null when there is none. */
    protected <T> T first(Reader<T> reader, String sql, String... args) {
        Cursor cursor = mDb.rawQuery(sql, args);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return reader.read(cursor);
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
