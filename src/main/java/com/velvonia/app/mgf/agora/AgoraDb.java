package com.velvonia.app.mgf.agora;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velvonia.app.mgf.data.AgoraTranslated;
import com.velvonia.app.mgf.util.LocalDb;

/**
 * Local SQLite cache of translated debate texts. A row belongs to one agora title, opinion, comment
 * or poll choice; the other codes stay -1. correctionCd is -1 until a correction is posted.
 */
public class AgoraDb extends LocalDb {
    private static final String DB_NAME = "agora.db";
    private static final String TABLE_NAME_AGORA = "agora";
    public static final String COL_ID = "_id";
    public static final String COL_AGORA_CODE = "agoraCd";
    public static final String COL_OPINION_CODE = "opinionCd";
    public static final String COL_COMMENT_CODE = "commentCd";
    public static final String COL_POLL_CODE = "pollCd";
    public static final String COL_CORRECTION_CODE = "correctionCd";
    public static final String COL_TRANSLATED = "translated";
    public static final String COL_DATE = "date";

    public static final int TYPE_AGORA = 1;
    public static final int TYPE_OPINION = 2;
    public static final int TYPE_COMMENT = 3;
    public static final int TYPE_POLL = 4;
    public static final int TYPE_CORRECTION = 5;

    private static final String DB_CREATE_AGORA = "CREATE  TABLE IF NOT EXISTS " + TABLE_NAME_AGORA +
            " (" + COL_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , " +
            COL_AGORA_CODE + " NUMERIC DEFAULT -1, " +
            COL_OPINION_CODE + " NUMERIC DEFAULT -1, " +
            COL_COMMENT_CODE + " NUMERIC DEFAULT -1, " +
            COL_POLL_CODE + " NUMERIC DEFAULT -1, " +
            COL_CORRECTION_CODE + " NUMERIC DEFAULT -1, " +
            COL_TRANSLATED + " TEXT, " +
            COL_DATE + " NUMERIC NOT NULL)";

    public AgoraDb(Context context) {
        super(context, DB_NAME, DB_CREATE_AGORA);
    }

    public boolean isOpened() {
        return mDb != null && mDb.isOpen();
    }

    private static String getColumn(int type) {
        switch (type) {
            case TYPE_AGORA:
                return COL_AGORA_CODE;
            case TYPE_OPINION:
                return COL_OPINION_CODE;
            case TYPE_COMMENT:
                return COL_COMMENT_CODE;
            case TYPE_POLL:
                return COL_POLL_CODE;
            default:
                return COL_CORRECTION_CODE;
        }
    }

    /**
     * Stores the translation for the one code that is not -1, replacing any row kept for it.
     */
    public void insert(long agoraCd, long opinionCd, long commentCd, long pollCd, long correctionCd, String translated) {
        String column;
        long code;
        if (agoraCd != -1) {
            column = COL_AGORA_CODE;
            code = agoraCd;
        } else if (opinionCd != -1) {
            column = COL_OPINION_CODE;
            code = opinionCd;
        } else if (commentCd != -1) {
            column = COL_COMMENT_CODE;
            code = commentCd;
        } else {
            column = COL_POLL_CODE;
            code = pollCd;
        }

        synchronized (DB_NAME) {
            ContentValues cv = new ContentValues();
            cv.put(COL_AGORA_CODE, agoraCd);
            cv.put(COL_OPINION_CODE, opinionCd);
            cv.put(COL_COMMENT_CODE, commentCd);
            cv.put(COL_POLL_CODE, pollCd);
            cv.put(COL_CORRECTION_CODE, correctionCd);
            cv.put(COL_TRANSLATED, translated == null ? "" : translated);
            cv.put(COL_DATE, System.currentTimeMillis());
            mDb.delete(TABLE_NAME_AGORA, column + "=?", new String[]{String.valueOf(code)});
            mDb.insert(TABLE_NAME_AGORA, null, cv);
        }
    }

    /**
     * Sets the correction code of the row for the given type and code; -1 clears it.
     */
    public void updateCorrection(int type, long code, long correctionCd) {
        synchronized (DB_NAME) {
            ContentValues cv = new ContentValues();
            cv.put(COL_CORRECTION_CODE, correctionCd);
            mDb.update(TABLE_NAME_AGORA, cv, getColumn(type) + "=?", new String[]{String.valueOf(code)});
        }
    }

    private AgoraTranslated getAgoraTranslatedFromCursor(Cursor cursor) {
        AgoraTranslated at = new AgoraTranslated();
        at.agoraCd = cursor.getLong(cursor.getColumnIndex(COL_AGORA_CODE));
        at.opinionCd = cursor.getLong(cursor.getColumnIndex(COL_OPINION_CODE));
        at.commentCd = cursor.getLong(cursor.getColumnIndex(COL_COMMENT_CODE));
        at.pollCd = cursor.getLong(cursor.getColumnIndex(COL_POLL_CODE));
        at.correctionCd = cursor.getLong(cursor.getColumnIndex(COL_CORRECTION_CODE));
        String translated = cursor.getString(cursor.getColumnIndex(COL_TRANSLATED));
        at.translated = translated == null ? "" : translated;
        at.date = cursor.getLong(cursor.getColumnIndex(COL_DATE));
        return at;
    }

    /**
     * type 1 agora, 2 opinion, 3 comment, 4 poll choice, 5 correction code. Returns null when no
     * row matches.
     */
    public AgoraTranslated get(long code, int type) {
        return first(this::getAgoraTranslatedFromCursor, "SELECT * FROM " + TABLE_NAME_AGORA + " WHERE " + getColumn(type) + "=? ORDER BY " + COL_DATE + " DESC", String.valueOf(code));
    }
}
