/*
 * Stores and reads a phrase book in a local SQLite database: master categories, sub-categories and
 * phrases per language code, plus an info table holding note and favorite flags per phrase and a
 * favorites table holding timestamped copies of favorited phrases. One shared instance is created
 * by initializeInstance with a helper, and openDatabase must run before any query or write,
 * because every method goes through the mDb handle it sets. Writes check for a row by code and
 * language, then update or insert; the list versions do this inside one transaction. Private
 * mappers turn cursor rows into PhraseBook and PhraseBookCategory objects, each expecting the
 * columns of a particular query.
 */
package com.velvonia.app.mgf.chat.phrasebook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvonia.app.mgf.data.PhraseBook;
import com.velvonia.app.mgf.data.PhraseBookCategory;
import com.google.api.client.util.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PhraseBookDb {

    /**
     * Table and column names are built into every SQL string below, so a rename here must match
     * the schema the helper creates.
     */
    public static final String DB_NAME = "phrasebook.db";
    public static final String TABLE_NAME_CATEGORY = "phrasebook_category";
    public static final String TABLE_NAME_SUB_CATEGORY = "phrasebook_sub_category";
    public static final String TABLE_NAME_PHRASEBOOK = "phrasebook";
    public static final String TABLE_NAME_PHRASEBOOK_INFO = "phrasebook_info";
    public static final String TABLE_NAME_PHRASEBOOK_FAVORITE = "phrasebook_favorite";

    /**
     * The language column exists in every table and is part of every lookup key, so the same code
     * can appear once per language.
     */
    public static final String COL_SEQ = "seqNo";
    public static final String COL_PHRASEBOOK = "phrase";
    public static final String COL_PHRASEBOOK_CD = "phraseCd";
    public static final String COL_LANGUAGE = "languageCd";
    public static final String COL_CATEGORY_ID = "categoryMstCd";
    public static final String COL_CATEGORY_NAME = "categoryMstNm";
    public static final String COL_SUB_CATEGORY_ID = "categorySubCd";
    public static final String COL_SUB_CATEGORY_NAME = "categorySubNm";
    public static final String COL_DATE = "date";
    public static final String COL_TEMP_1 = "temp1";
    public static final String COL_TEMP_2 = "temp2";
    public static final String COL_NOTE = "isNote";
    public static final String COL_FAVORITE = "isFavorite";
    public static final String COL_TRANSLITERATION = "transliteration";

    /**
     * Set once by initializeInstance; getInstance throws until then.
     */
    private static PhraseBookDb instance;
    /**
     * Static, and assigned only on the first initializeInstance call; later calls with a different
     * helper are ignored.
     */
    private static PhraseBookDbHelper mHelper;
    /**
     * Null until the first openDatabase call; every query method dereferences it without a check.
     */
    private SQLiteDatabase mDb;
    private Context mContext;

    private PhraseBookDb(Context context) {
        // Locks the shared DB_NAME string, the same monitor used by the write and existence
        // methods below.
        synchronized (DB_NAME) {
            mContext = context;
        }
    }

    /**
     * Only the first call has any effect; later calls leave both the instance and the helper as
     * they were.
     */
    public static synchronized void initializeInstance(PhraseBookDbHelper helper, Context context) {
        if (instance == null) {
            instance = new PhraseBookDb(context);
            mHelper = helper;
        }
    }

    public static synchronized PhraseBookDb getInstance() {
        if (instance == null) {
            throw new IllegalStateException(PhraseBookDb.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Counts open calls not yet matched by closeDatabase, so nested users share one handle.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    /**
     * Only the call that raises the count from 0 to 1 asks the helper for a handle; later calls
     * return the cached one.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            try {
                mDb = mHelper.getWritableDatabase();
            } catch (Exception ignore) {
                // A failure of the first attempt is retried once; if the retry also throws, the
                // exception reaches the caller and the count stays raised.
                mDb = mHelper.getWritableDatabase();
            }
        }
        return mDb;
    }

    public synchronized void closeDatabase() {
        // The handle is closed only when the last outstanding open is matched, e.g. open, open,
        // close leaves it open and a second close shuts it.
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            mDb.close();
        }
    }

    /**
     * Gives callers direct SQL access on the same handle; the caller must close the returned
     * cursor.
     */
    public Cursor rawQuery(String query, String[] params) {
        return mDb.rawQuery(query, params);
    }

    /**
     * True when at least one master category row has this code and language; null cursor counts as
     * absent.
     */
    public boolean existCategory(String categorymstcd, String languagecd) {
        synchronized (DB_NAME) {
            boolean result = false;
            Cursor cursor = mDb.query(TABLE_NAME_CATEGORY, new String[]{COL_CATEGORY_ID},
                    COL_CATEGORY_ID + "=? AND " + COL_LANGUAGE + " =?", new String[]{
                            categorymstcd, languagecd}, null, null, null);

            if (cursor != null) {
                result = !(cursor.getCount() == 0);
                cursor.close();
            }
            return result;
        }
    }

    /**
     * Same check for sub-categories; the parent category code is not part of the match.
     */
    public boolean existSubCategory(String subcategorycd, String languagecd) {
        synchronized (DB_NAME) {
            boolean result = false;
            Cursor cursor = mDb.query(TABLE_NAME_SUB_CATEGORY, new String[]{COL_SUB_CATEGORY_ID},
                    COL_SUB_CATEGORY_ID + "=? AND " + COL_LANGUAGE + "=?", new String[]{subcategorycd,
                            languagecd}, null, null, null);

            if (cursor != null) {
                result = !(cursor.getCount() == 0);
                cursor.close();
            }
            return result;
        }
    }

    /**
     * Looks up a phrase by phrase code and language in the phrase table, used to choose update or
     * insert.
     */
    public boolean existPhrase(String phrasecd, String languagecd) {
        synchronized (DB_NAME) {
            boolean result = false;
            Cursor cursor = mDb.query(TABLE_NAME_PHRASEBOOK, new String[]{COL_PHRASEBOOK_CD},
                    COL_PHRASEBOOK_CD + "=? AND " + COL_LANGUAGE + " =?", new String[]{phrasecd,
                            languagecd}, null, null, null);
            if (cursor != null) {
                result = !(cursor.getCount() == 0);
                cursor.close();
            }
            return result;
        }
    }

    /**
     * Checks the info table, which holds note and favorite flags, separate from the phrase text.
     */
    public boolean existPhraseInfo(String phrasecd, String languagecd) {
        synchronized (DB_NAME) {
            boolean result = false;
            Cursor cursor = mDb.query(TABLE_NAME_PHRASEBOOK_INFO, new String[]{COL_PHRASEBOOK_CD},
                    COL_PHRASEBOOK_CD + "=? AND " + COL_LANGUAGE + " =?", new String[]{phrasecd,
                            languagecd}, null, null, null);
            if (cursor != null) {
                result = !(cursor.getCount() == 0);
                cursor.close();
            }
            return result;
        }
    }

    /**
     * Each category row also gets the number of sub-categories sharing its code and language, via
     * a correlated subquery, e.g. three matching sub-category rows give subCategoryCount 3.
     */
    public List<PhraseBookCategory> getMasterCategoryList(String languagecd) {
        String query = "SELECT _id, " + COL_CATEGORY_ID + ", " + COL_CATEGORY_NAME + ", "
                + COL_LANGUAGE + ", " + COL_SEQ + ", " + COL_TEMP_1 + ", "
                + COL_TEMP_2 + ", (SELECT count(_id) FROM " + TABLE_NAME_SUB_CATEGORY
                + " WHERE " + COL_CATEGORY_ID + " = B." + COL_CATEGORY_ID + " AND "
                + COL_LANGUAGE + " =?) as subCategoryCount FROM " + TABLE_NAME_CATEGORY
                + " B WHERE " + COL_LANGUAGE + " = ? ORDER BY " + COL_SEQ + " ASC";
        // The first argument binds the subquery's language and the second the outer WHERE; both
        // are the same code so counts never mix languages.
        Cursor cursor = mDb.rawQuery(query, new String[]{languagecd, languagecd});
        List<PhraseBookCategory> categories = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                categories.add(getMasterCategoryFromCursor(cursor));
            }
            cursor.close();
        }
        return categories;
    }

    /**
     * Needs the subCategoryCount alias, so it only fits cursors from getMasterCategoryList.
     */
    private PhraseBookCategory getMasterCategoryFromCursor(Cursor cursor) {
        PhraseBookCategory category = new PhraseBookCategory();
        category.categoryMstCd = cursor.getString(cursor.getColumnIndex(COL_CATEGORY_ID));
        category.categoryMstNm = cursor.getString(cursor.getColumnIndex(COL_CATEGORY_NAME));
        category.languageCd = cursor.getString(cursor.getColumnIndex(COL_LANGUAGE));
        category.subCategoryNum = cursor.getInt(cursor.getColumnIndex("subCategoryCount"));
        category.seqNo = cursor.getInt(cursor.getColumnIndex(COL_SEQ));
        category.temp1 = cursor.getString(cursor.getColumnIndex(COL_TEMP_1));
        category.temp2 = cursor.getString(cursor.getColumnIndex(COL_TEMP_2));
        return category;
    }

    /**
     * Reads the phaseCount alias produced by getSubCategoryList; the spelling must match that
     * query exactly.
     */
    private PhraseBookCategory getSubCategoryFromCursor(Cursor cursor) {
        PhraseBookCategory category = new PhraseBookCategory();
        category.categoryMstCd = cursor.getString(cursor.getColumnIndex(COL_CATEGORY_ID));
        category.categorySubCd = cursor.getString(cursor.getColumnIndex(COL_SUB_CATEGORY_ID));
        category.categorySubNm = cursor.getString(cursor.getColumnIndex(COL_SUB_CATEGORY_NAME));
        category.languageCd = cursor.getString(cursor.getColumnIndex(COL_LANGUAGE));
        category.seqNo = cursor.getInt(cursor.getColumnIndex(COL_SEQ));
        category.temp1 = cursor.getString(cursor.getColumnIndex(COL_TEMP_1));
        category.temp2 = cursor.getString(cursor.getColumnIndex(COL_TEMP_2));
        category.phraseNum = cursor.getInt(cursor.getColumnIndex("phaseCount"));
        return category;
    }

    /**
     * Expects full phrase-table rows, as from SELECT * on the phrase table; note and favorite
     * flags are not read here.
     */
    private PhraseBook getPhraseBookFromCursor(Cursor cursor) {
        PhraseBook phraseBook = new PhraseBook();
        phraseBook.categoryMstCd = cursor.getString(cursor.getColumnIndex(COL_CATEGORY_ID));
        phraseBook.categoryMstNm = cursor.getString(cursor.getColumnIndex(COL_CATEGORY_NAME));
        phraseBook.categorySubCd = cursor.getString(cursor.getColumnIndex(COL_SUB_CATEGORY_ID));
        phraseBook.categorySubNm = cursor.getString(cursor.getColumnIndex(COL_SUB_CATEGORY_NAME));
        phraseBook.languageCd = cursor.getString(cursor.getColumnIndex(COL_LANGUAGE));
        phraseBook.phrase = cursor.getString(cursor.getColumnIndex(COL_PHRASEBOOK));
        phraseBook.phraseCd = cursor.getString(cursor.getColumnIndex(COL_PHRASEBOOK_CD));
        phraseBook.transliteration = cursor.getString(cursor.getColumnIndex(COL_TRANSLITERATION));

        return phraseBook;
    }

    /**
     * Maps an info-table row; any positive note value counts as a note, e.g. 0 gives false and 4
     * gives true.
     */
    private PhraseBook getPhraseBookInfoFromCursor(Cursor cursor) {
        PhraseBook phraseBook = new PhraseBook();
        phraseBook.languageCd = cursor.getString(cursor.getColumnIndex(COL_LANGUAGE));
        phraseBook.phraseCd = cursor.getString(cursor.getColumnIndex(COL_PHRASEBOOK_CD));
        phraseBook.noteCd = cursor.getInt(cursor.getColumnIndex(COL_NOTE));
        if (cursor.getInt(cursor.getColumnIndex(COL_NOTE)) > 0) {
            phraseBook.isNote = true;
        } else {
            phraseBook.isNote = false;
        }
        if (cursor.getInt(cursor.getColumnIndex(COL_FAVORITE)) > 0) {
            phraseBook.isFavorite = true;
        } else {
            phraseBook.isFavorite = false;
        }

        return phraseBook;
    }

    /**
     * Rows come only from the favorites table, so every phrase built here is marked favorite
     * without reading a column.
     */
    private PhraseBook getFavorFromCursor(Cursor cursor) {
        PhraseBook phraseBook = new PhraseBook();
        phraseBook.languageCd = cursor.getString(cursor.getColumnIndex(COL_LANGUAGE));
        phraseBook.phrase = cursor.getString(cursor.getColumnIndex(COL_PHRASEBOOK));
        phraseBook.phraseCd = cursor.getString(cursor.getColumnIndex(COL_PHRASEBOOK_CD));
        phraseBook.noteCd = cursor.getInt(cursor.getColumnIndex(COL_NOTE));
        if (cursor.getInt(cursor.getColumnIndex(COL_NOTE)) > 0) {
            phraseBook.isNote = true;
        } else {
            phraseBook.isNote = false;
        }

        phraseBook.isFavorite = true;

        return phraseBook;
    }

    /**
     * Must be paired with endTransaction on the same thread.
     */
    public void startTransaction() {
        mDb.beginTransaction();
    }

    /**
     * Marks success before ending, so everything done since startTransaction is committed; there
     * is no rollback path through this pair.
     */
    public void endTransaction() {
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    /**
     * Upserts the whole list in one transaction keyed by category code and language; temp columns
     * are not written, so an update keeps their stored values.
     */
    public void updateMasterCategory(List<PhraseBookCategory> list, String languagecd) {
        synchronized (DB_NAME) {
            mDb.beginTransaction();
            try {
            for (PhraseBookCategory category : list) {
                //Insert or Update
                ContentValues values = new ContentValues();
                values.put(COL_CATEGORY_ID, category.categoryMstCd);
                values.put(COL_CATEGORY_NAME, category.categoryMstNm);
                values.put(COL_SEQ, category.seqNo);
                values.put(COL_LANGUAGE, languagecd);
                // Runs on the same connection inside the transaction, so it sees rows inserted
                // earlier in this loop: a list with the same code twice inserts once, then
                // updates.
                if (existCategory(category.categoryMstCd, languagecd)) {
                    mDb.update(TABLE_NAME_CATEGORY, values, COL_CATEGORY_ID + "=? AND " +
                                    COL_LANGUAGE + " =?",
                            new String[]{String.valueOf(category.categoryMstCd), languagecd});
                } else {
                    mDb.insert(TABLE_NAME_CATEGORY, null, values);
                }
            }
            // If any update or insert throws, this is skipped and the finally block rolls back
            // every row of the list.
            mDb.setTransactionSuccessful();
            } finally {
            mDb.endTransaction();
            }
        }
    }

    /**
     * Upserts sub-categories keyed by sub-category code and language; the parent code and name are
     * overwritten on update, so a sub-category can move to another master category.
     */
    public void updateSubCategory(List<PhraseBookCategory> list, String languagecd) {
        synchronized (DB_NAME) {
            mDb.beginTransaction();
            try {
            for (PhraseBookCategory category : list) {
                //Insert or Update
                ContentValues values = new ContentValues();
                values.put(COL_CATEGORY_ID, category.categoryMstCd);
                values.put(COL_CATEGORY_NAME, category.categoryMstNm);
                values.put(COL_SUB_CATEGORY_ID, category.categorySubCd);
                values.put(COL_SUB_CATEGORY_NAME, category.categorySubNm);
                values.put(COL_SEQ, category.seqNo);
                values.put(COL_LANGUAGE, languagecd);
                if (existSubCategory(category.categorySubCd, languagecd)) {
                    mDb.update(TABLE_NAME_SUB_CATEGORY, values, COL_SUB_CATEGORY_ID + "=? AND " +
                                    COL_LANGUAGE + " =?",
                            new String[]{String.valueOf(category.categorySubCd), languagecd});
                } else {
                    mDb.insert(TABLE_NAME_SUB_CATEGORY, null, values);
                }
            }

            // Reached only when every row succeeded; otherwise endTransaction rolls back the whole
            // batch.
            mDb.setTransactionSuccessful();
            } finally {
            mDb.endTransaction();
            }
        }
    }

    /**
     * Bulk upsert of phrases keyed by phrase code and language, all or nothing per call.
     */
    public void updatePhraseBook(List<PhraseBook> phrases, String languagecd) {
        synchronized (DB_NAME) {
            mDb.beginTransaction();
            try {
            for (PhraseBook phraseBook : phrases) {
                ContentValues values = new ContentValues();
                values.put(COL_CATEGORY_ID, phraseBook.categoryMstCd);
                values.put(COL_CATEGORY_NAME, phraseBook.categoryMstNm);
                values.put(COL_SUB_CATEGORY_ID, phraseBook.categorySubCd);
                values.put(COL_SUB_CATEGORY_NAME, phraseBook.categorySubNm);
                values.put(COL_PHRASEBOOK_CD, phraseBook.phraseCd);
                values.put(COL_PHRASEBOOK, phraseBook.phrase);
                values.put(COL_TRANSLITERATION, phraseBook.transliteration);
                values.put(COL_LANGUAGE, languagecd);
                if (existPhrase(phraseBook.phraseCd, languagecd)) {
                    mDb.update(TABLE_NAME_PHRASEBOOK, values, COL_PHRASEBOOK_CD + "=? AND " +
                                    COL_LANGUAGE + " =?",
                            new String[]{String.valueOf(phraseBook.phraseCd), languagecd});
                } else {
                    mDb.insert(TABLE_NAME_PHRASEBOOK, null, values);
                }
            }
            mDb.setTransactionSuccessful();
            } finally {
            mDb.endTransaction();
            }
        }
    }

    /**
     * Returns the sub-categories of one master category, ordered by seqNo, each with its count of
     * phrases in the same language.
     */
    public List<PhraseBookCategory> getSubCategoryList(String category_mst_id, String languagecd) {
        String query = "SELECT _id, " + COL_CATEGORY_ID + ", " + COL_CATEGORY_NAME + ", " + COL_SUB_CATEGORY_ID + ", " + COL_SUB_CATEGORY_NAME + ", " + COL_LANGUAGE + ", " + COL_SEQ + ", " + COL_TEMP_1 + ", "
                + COL_TEMP_2 + ", (SELECT count(_id) FROM " + TABLE_NAME_PHRASEBOOK + " WHERE " + COL_SUB_CATEGORY_ID + " = B." + COL_SUB_CATEGORY_ID + " AND " + COL_LANGUAGE + " =?) as phaseCount FROM " + TABLE_NAME_SUB_CATEGORY + " B WHERE " + COL_CATEGORY_ID + " =? AND " + COL_LANGUAGE + " = ? ORDER BY " + COL_SEQ + " ASC";
        // Bind order follows the placeholders: subquery language first, then the master code and
        // language of the outer WHERE.
        Cursor cursor = mDb.rawQuery(query, new String[]{languagecd, category_mst_id, languagecd});
        List<PhraseBookCategory> categories = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                categories.add(getSubCategoryFromCursor(cursor));
            }
            cursor.close();
        }
        return categories;
    }

    /**
     * Counts phrases in one sub-category and language; returns 0 when the cursor is null or has no
     * row.
     */
    private Integer getPhraseCount(String categorySubCd, String languagecd) {
        String query = "SELECT count(*) FROM " + TABLE_NAME_PHRASEBOOK + " WHERE " + COL_SUB_CATEGORY_ID + " =? AND " + COL_LANGUAGE + " = ? ";
        Cursor cursor = mDb.rawQuery(query, new String[]{categorySubCd, languagecd});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                cursor.close();
                return count;
            }
            cursor.close();
        }
        return 0;
    }

    /**
     * Ordered by row id, so phrases come back in insertion order rather than seqNo.
     */
    public List<PhraseBook> getPhraseBookList(String category_sub_id, String languagecd) {
        String query = "SELECT * FROM " + TABLE_NAME_PHRASEBOOK + " WHERE " + COL_SUB_CATEGORY_ID + " = ? AND " + COL_LANGUAGE + " = ? ORDER BY _ID ASC";
        Cursor cursor = mDb.rawQuery(query, new String[]{category_sub_id, languagecd});
        List<PhraseBook> phrases = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                phrases.add(getPhraseBookFromCursor(cursor));
            }
            cursor.close();
        }
        return phrases;
    }

    /**
     * Returns an empty PhraseBook rather than null when no info row exists, so callers see false
     * flags and null codes in that case.
     */
    public PhraseBook getPhraseBookInfo(String phrasecd, String languagecd) {
        String query = "SELECT * FROM " + TABLE_NAME_PHRASEBOOK_INFO + " WHERE " + COL_PHRASEBOOK_CD + " = ? AND " + COL_LANGUAGE + " = ?";
        Cursor cursor = mDb.rawQuery(query, new String[]{phrasecd, languagecd});
        PhraseBook phrase = new PhraseBook();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                phrase = getPhraseBookInfoFromCursor(cursor);
            }
            cursor.close();
        }
        return phrase;
    }

    /**
     * Matches on phrase code in any language and maps only the first row found; an empty
     * PhraseBook comes back when there is none.
     */
    public PhraseBook getPhraseBook(String phraseCd) {
        String query = "SELECT * FROM " + TABLE_NAME_PHRASEBOOK + " WHERE " + COL_PHRASEBOOK_CD + " =?";
        Cursor cursor = mDb.rawQuery(query, new String[]{phraseCd});
        PhraseBook phrase = new PhraseBook();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                phrase = getPhraseBookFromCursor(cursor);
            }
            cursor.close();
        }
        return phrase;
    }

    /**
     * The phrase's isFavorite flag is the desired new state, not the stored one.
     */
    public void setFavorite(PhraseBook phrase, String languagecd) {
        synchronized (DB_NAME) {
            if (!phrase.isFavorite) {
                // Unfavoriting removes the favorites row first, then decides whether the info row
                // is still needed.
                mDb.delete(PhraseBookDb.TABLE_NAME_PHRASEBOOK_FAVORITE, COL_PHRASEBOOK_CD + "=? AND " + COL_LANGUAGE + " =? ", new String[]{phrase.phraseCd, languagecd});

                // A phrase that still has a note keeps its info row with the favorite flag
                // cleared; with no note the info row holds nothing, so it is deleted.
                if (phrase.isNote) {
                    ContentValues valuesInfo = new ContentValues();
                    valuesInfo.put(COL_FAVORITE, 0);
                    mDb.update(TABLE_NAME_PHRASEBOOK_INFO, valuesInfo, COL_PHRASEBOOK_CD + "=? AND " + COL_LANGUAGE + " =? ", new String[]{phrase.phraseCd, languagecd});
                } else {
                    mDb.delete(PhraseBookDb.TABLE_NAME_PHRASEBOOK_INFO, COL_PHRASEBOOK_CD + "=? AND " + COL_LANGUAGE + " =? ", new String[]{phrase.phraseCd, languagecd});
                }
            } else {

                ContentValues valuesFavor = new ContentValues();
                valuesFavor.put(COL_PHRASEBOOK_CD, phrase.phraseCd);
                valuesFavor.put(COL_PHRASEBOOK, phrase.phrase);
                valuesFavor.put(COL_LANGUAGE, languagecd);
                valuesFavor.put(COL_NOTE, phrase.noteCd);
                // Insert time in milliseconds, used by getFavorPhraseList sort 1 and refreshed by
                // updatePhraseFavor.
                valuesFavor.put(COL_DATE, System.currentTimeMillis());

                // Inserted without an existence check, so calling this twice with isFavorite true
                // stores two favorite rows.
                mDb.insert(TABLE_NAME_PHRASEBOOK_FAVORITE, null, valuesFavor);

                // The info row is updated in place if present so an existing note value survives;
                // otherwise a new row is made with the phrase's note and favorite 1.
                if (existPhraseInfo(phrase.phraseCd, languagecd)) {
                    ContentValues valuesInfo = new ContentValues();
                    valuesInfo.put(COL_FAVORITE, 1);
                    mDb.update(TABLE_NAME_PHRASEBOOK_INFO, valuesInfo, COL_PHRASEBOOK_CD + "=? AND " + COL_LANGUAGE + " =? ", new String[]{phrase.phraseCd, languagecd});
                } else {
                    ContentValues valuesInFo = new ContentValues();
                    valuesInFo.put(COL_PHRASEBOOK_CD, phrase.phraseCd);
                    valuesInFo.put(COL_LANGUAGE, languagecd);
                    valuesInFo.put(COL_NOTE, phrase.noteCd);
                    valuesInFo.put(COL_FAVORITE, 1);
                    mDb.insert(TABLE_NAME_PHRASEBOOK_INFO, null, valuesInFo);
                }
            }
        }
    }

    /**
     * Single-phrase upsert on the same key as the list version, without a transaction.
     */
    public void updatePhraseBook(PhraseBook phrase, String languagecd) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_CATEGORY_ID, phrase.categoryMstCd);
            values.put(COL_CATEGORY_NAME, phrase.categoryMstNm);
            values.put(COL_SUB_CATEGORY_ID, phrase.categorySubCd);
            values.put(COL_SUB_CATEGORY_NAME, phrase.categorySubNm);
            values.put(COL_PHRASEBOOK_CD, phrase.phraseCd);
            values.put(COL_PHRASEBOOK, phrase.phrase);
            values.put(COL_TRANSLITERATION, phrase.transliteration);
            values.put(COL_LANGUAGE, languagecd);
            if (existPhrase(phrase.phraseCd, languagecd)) {
                mDb.update(TABLE_NAME_PHRASEBOOK, values, COL_PHRASEBOOK_CD + "=? AND " +
                                COL_LANGUAGE + " =?",
                        new String[]{String.valueOf(phrase.phraseCd), languagecd});
            } else {
                mDb.insert(TABLE_NAME_PHRASEBOOK, null, values);
            }
        }
    }

    /**
     * Writes the note value to the info row, or 0 when isNote is false; noteCd must be non-null
     * whenever isNote is true.
     */
    public void updatePhraseNote(PhraseBook phrase, String languagecd) {
        synchronized (DB_NAME) {

            ContentValues values = new ContentValues();
            if (phrase.isNote) {
                values.put(COL_NOTE, phrase.noteCd.intValue());
            } else {
                values.put(COL_NOTE, 0);
            }
            // An existing row gets only its note column changed; a new row is created with
            // favorite 0, since the phrase has no info row yet.
            if (existPhraseInfo(phrase.phraseCd, languagecd)) {
                mDb.update(TABLE_NAME_PHRASEBOOK_INFO, values, COL_PHRASEBOOK_CD + "=? AND " + COL_LANGUAGE + " =?",
                        new String[]{String.valueOf(phrase.phraseCd), String.valueOf(languagecd)});
            } else {
                values.put(COL_PHRASEBOOK_CD, phrase.phraseCd);
                values.put(COL_LANGUAGE, languagecd);
                values.put(COL_FAVORITE, 0);
                mDb.insert(TABLE_NAME_PHRASEBOOK_INFO, null, values);
            }
        }
    }

    /**
     * Mirrors the note onto the favorites copy so the favorites list shows the same note state; no
     * row is added if the phrase is not a favorite.
     */
    public void updatePhraseFavorNote(PhraseBook phrase, String languagecd) {
        synchronized (DB_NAME) {

            ContentValues values = new ContentValues();
            if (phrase.isNote) {
                values.put(COL_NOTE, phrase.noteCd.intValue());
            } else {
                values.put(COL_NOTE, 0);
            }
            mDb.update(TABLE_NAME_PHRASEBOOK_FAVORITE, values, COL_PHRASEBOOK_CD + "=? AND " + COL_LANGUAGE + " =?",
                    new String[]{String.valueOf(phrase.phraseCd), languagecd});
        }
    }

    /**
     * Favorite state is read from the favorites table, not from the flag in the info table.
     */
    public boolean isFavorite(String phraseCd, String languagecd) {
        synchronized (DB_NAME) {

            boolean result = false;
            Cursor cursor = mDb.query(TABLE_NAME_PHRASEBOOK_FAVORITE, new String[]{COL_PHRASEBOOK_CD},
                    COL_PHRASEBOOK_CD + "=? AND " + COL_LANGUAGE + " =?", new String[]{phraseCd,
                            languagecd}, null, null, null);
            if (cursor != null) {
                result = !(cursor.getCount() == 0);
                cursor.close();
            }
            return result;

        }
    }

    /**
     * Sort codes: 1 newest favorited or refreshed first by date, 2 latest inserted row first, 3
     * phrase text descending, 4 phrase text ascending.
     */
    public List<PhraseBook> getFavorPhraseList(int sort) {
        StringBuffer query = new StringBuffer();
        query.append(" ORDER BY ");
        switch (sort) {
            case 1:
                query.append(" DATE DESC");
                break; //latest
            case 2:
                query.append(" _ID" + " desc");
                break;
            case 3:
                query.append(" " + COL_PHRASEBOOK + " desc");
                break; //desc
            case 4:
                query.append(" " + COL_PHRASEBOOK + " asc");
                break; //asc
        }

        // Lists favorites of every language, as no language filter is applied.
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_PHRASEBOOK_FAVORITE + query.toString(), null);
        List<PhraseBook> phrases = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                phrases.add(getFavorFromCursor(cursor));
            }
            cursor.close();
        }
        return phrases;
    }

    /**
     * Substring match on phrase text across all languages, e.g. key "tea" matches "green tea
     * please".
     */
    public List<PhraseBook> getSearchList(String key) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_PHRASEBOOK + " WHERE " + COL_PHRASEBOOK + " LIKE ?", new String[]{"%" + key + "%"});
        List<PhraseBook> phrases = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                phrases.add(getPhraseBookFromCursor(cursor));
            }
            cursor.close();
        }
        return phrases;
    }

    /**
     * Touches only the favorites table and does not lock DB_NAME; the info row's favorite flag is
     * left as it was.
     */
    public void removeFavor(String phrasecd, String languagecd) {
        mDb.delete(PhraseBookDb.TABLE_NAME_PHRASEBOOK_FAVORITE, COL_PHRASEBOOK_CD + "=? AND " + COL_LANGUAGE + " =? ", new String[]{phrasecd, languagecd});

    }

    /**
     * Refreshes the favorite's date so sort 1 in getFavorPhraseList moves it to the top.
     */
    public void updatePhraseFavor(PhraseBook phrase, String languagecd) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_DATE, System.currentTimeMillis());

            mDb.update(TABLE_NAME_PHRASEBOOK_FAVORITE, values, COL_PHRASEBOOK_CD + "=? AND " + COL_LANGUAGE + " =?",
                    new String[]{phrase.phraseCd, languagecd});
        }
    }

    /**
     * Returns how many phrases are stored for a language, 0 when none; a zero result shows that
     * language's data has not been loaded.
     */
    public Integer checkPhraseBook(String languagecd) {
        String query = "SELECT count(*) FROM " + TABLE_NAME_PHRASEBOOK + " WHERE " + COL_LANGUAGE + " = ? ";
        Cursor cursor = mDb.rawQuery(query, new String[]{languagecd});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                cursor.close();
                return count;
            }
            cursor.close();
        }
        return 0;
    }
}
