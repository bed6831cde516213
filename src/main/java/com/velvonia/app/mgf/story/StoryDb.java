package com.velvonia.app.mgf.story;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velvonia.app.mgf.data.StoryTranslated;
import com.velvonia.app.mgf.util.LocalDb;

/**
 * Local SQLite cache of translated stories, one row per storyCd, with the correction post, the
 * translation request and the local report mark.
 */
public class StoryDb extends LocalDb {
    private static final String DB_NAME = "story.db";
    private static final String TABLE_NAME_STORY = "story";
    public static final String COL_ID = "_id";
    public static final String COL_STORY_CODE = "storyCode";
    public static final String COL_DATE = "date";
    public static final String COL_TRANSLATED = "translated";
    public static final String COL_POSTCD = "postCode";
    public static final String COL_TRANSLATIONCD = "translationCode";
    public static final String COL_REPORT = "isReport";

    private static final String DB_CREATE_STORY =
            "CREATE  TABLE IF NOT EXISTS " + TABLE_NAME_STORY +
                    " (" + COL_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , " +
                    COL_STORY_CODE + " NUMERIC NOT NULL , " +
                    COL_DATE + " NUMERIC NOT NULL, " +
                    COL_POSTCD + " NUMERIC DEFAULT NULL, " +
                    COL_TRANSLATIONCD + " NUMERIC DEFAULT NULL, " +
                    COL_REPORT + " INTEGER DEFAULT 0, " +
                    COL_TRANSLATED + " TEXT)";

    public StoryDb(Context context) {
        super(context, DB_NAME, DB_CREATE_STORY,
                "CREATE INDEX idx_" + TABLE_NAME_STORY + " ON " + TABLE_NAME_STORY + " (" + COL_STORY_CODE + ", " + COL_DATE + ")");
    }

    /**
     * A null translated or a postCd or translationCd of -1 keeps the stored value; 0 clears it. A
     * new row gets "" for a null translated.
     */
    public void insertOrUpdate(long storyCd, String translated, long postCd, long translationCd) {
        ContentValues cv = new ContentValues();
        if (translated != null) cv.put(COL_TRANSLATED, translated);
        if (postCd != -1) cv.put(COL_POSTCD, postCd);
        if (translationCd != -1) cv.put(COL_TRANSLATIONCD, translationCd);
        save(storyCd, cv);
    }

    /**
     * Marks the story as reported, creating its row when there is none.
     */
    public void updateReport(long storyCd) {
        ContentValues cv = new ContentValues();
        cv.put(COL_REPORT, 1);
        save(storyCd, cv);
    }

    /** Writes cv, dated now, to the story's row, or to a new row with "" for a missing translated. */
    private void save(long storyCd, ContentValues cv) {
        synchronized (DB_NAME) {
            cv.put(COL_STORY_CODE, storyCd);
            cv.put(COL_DATE, System.currentTimeMillis());
            if (exist(TABLE_NAME_STORY, COL_STORY_CODE + "=?", String.valueOf(storyCd))) {
                mDb.update(TABLE_NAME_STORY, cv, COL_STORY_CODE + "=?", new String[]{String.valueOf(storyCd)});
            } else {
                if (!cv.containsKey(COL_TRANSLATED)) cv.put(COL_TRANSLATED, "");
                mDb.insert(TABLE_NAME_STORY, null, cv);
            }
        }
    }

    private StoryTranslated getStoryTranslatedFromCursor(Cursor cursor) {
        StoryTranslated st = new StoryTranslated();
        st.storyCode = cursor.getLong(cursor.getColumnIndex(COL_STORY_CODE));
        st.date = cursor.getLong(cursor.getColumnIndex(COL_DATE));
        String translated = cursor.getString(cursor.getColumnIndex(COL_TRANSLATED));
        st.translated = translated == null ? "" : translated;
        st.postCd = cursor.getLong(cursor.getColumnIndex(COL_POSTCD));
        st.translationCd = cursor.getLong(cursor.getColumnIndex(COL_TRANSLATIONCD));
        st.isReport = cursor.getInt(cursor.getColumnIndex(COL_REPORT)) == 1;
        return st;
    }

    /**
     * Returns the row for the code, or null when there is none.
     */
    public StoryTranslated get(long storyCd) {
        return first(this::getStoryTranslatedFromCursor, "SELECT * FROM " + TABLE_NAME_STORY + " WHERE " + COL_STORY_CODE + "=? ORDER BY " + COL_DATE + " DESC", String.valueOf(storyCd));
    }
}
