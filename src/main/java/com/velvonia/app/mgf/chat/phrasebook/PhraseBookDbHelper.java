/*
 * Creates and upgrades the local phrasebook SQLite database through SQLiteOpenHelper: the
 * framework calls onCreate once for a new file to build five tables for categories,
 * sub-categories, phrases, favourites and per-phrase info, and calls onUpgrade when the stored
 * version is below DB_VERSION.
 */
package com.velvonia.app.mgf.chat.phrasebook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PhraseBookDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes the next open call onUpgrade with the stored and new versions.
     */
    private static final int DB_VERSION = 2;

    /**
     * Each DB_CREATE constant holds a CREATE TABLE IF NOT EXISTS statement followed by a CREATE
     * INDEX statement in a single string.
     */
    private static final String DB_CREATE_PHRASEBOOK_CATEGORY = "CREATE  TABLE IF NOT EXISTS phrasebook_category (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , categoryMstCd TEXT NOT NULL , categoryMstNm TEXT NOT NULL , languageCd TEXT NOT NULL , seqNo INTEGER NOT NULL , temp1 TEXT, temp2 TEXT); " +
            "CREATE INDEX idx_phrasebook_category ON phrasebook_category (categoryMstCd, languageCd);";
    private static final String DB_CREATE_PHRASEBOOK_SUB_CATEGORY = "CREATE  TABLE IF NOT EXISTS phrasebook_sub_category (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , categoryMstCd TEXT NOT NULL , categoryMstNm TEXT, categorySubCd TEXT NOT NULL , categorySubNm TEXT NOT NULL , languageCd TEXT NOT NULL , seqNo INTEGER NOT NULL , temp1 TEXT, temp2 TEXT); " +
            "CREATE INDEX idx_phrasebook_sub_category ON phrasebook_sub_category (categoryMstCd, languageCd, categorySubCd);";
    private static final String DB_CREATE_PHRASEBOOK = "CREATE  TABLE IF NOT EXISTS phrasebook (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , categoryMstCd TEXT NOT NULL , categoryMstNm TEXT NOT NULL , categorySubCd TEXT NOT NULL , categorySubNm TEXT NOT NULL , languageCd TEXT NOT NULL , phraseCd TEXT NOT NULL, phrase TEXT NOT NULL, transliteration TEXT, temp1 TEXT, temp2 TEXT); " +
            "CREATE INDEX idx_phrasebook ON phrasebook (phraseCd);";
    /**
     * isNote defaults to 0 when an insert omits it, while date and phrase must always be given.
     */
    private static final String DB_CREATE_PHRASEBOOK_FAVORITE = "CREATE  TABLE IF NOT EXISTS phrasebook_favorite (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , languageCd TEXT NOT NULL , phraseCd TEXT NOT NULL, isNote INTEGER DEFAULT 0, date NUMERIC NOT NULL , phrase TEXT NOT NULL); " +
            "CREATE INDEX idx_phrasebook_favorite ON phrasebook_favorite (phraseCd, languageCd);";
    private static final String DB_CREATE_PHRASEBOOK_INFO = "CREATE  TABLE IF NOT EXISTS phrasebook_info (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , phraseCd TEXT NOT NULL, languageCd TEXT NOT NULL , isFavorite INTEGER DEFAULT 0, isNote INTEGER DEFAULT 0);" +
            "CREATE INDEX idx_phrasebook_info ON phrasebook_favorite (phraseCd, languageCd);";

    public PhraseBookDbHelper(Context context) {
        super(context, "phrasebook.db", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_PHRASEBOOK_CATEGORY);
        db.execSQL(DB_CREATE_PHRASEBOOK_SUB_CATEGORY);
        db.execSQL(DB_CREATE_PHRASEBOOK);
        db.execSQL(DB_CREATE_PHRASEBOOK_FAVORITE);
        db.execSQL(DB_CREATE_PHRASEBOOK_INFO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: a database stored at version 1 opened with DB_VERSION 2 gives oldVersion 1,
        // which passes, so phrasebook_info is added; other tables are left as they are.
        if (oldVersion <= 1) {
            db.execSQL(DB_CREATE_PHRASEBOOK_INFO);
        }
    }
}
