/*
 * Creates and versions the SQLite file that holds saved notifications. A fresh install gets the
 * full table and an index on notificationId and date from onCreate. A database at version 1 or
 * earlier goes through onUpgrade instead, which adds the isRead column that the create statement
 * already includes.
 */
package com.velvonia.app.mgf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "notification.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, passing the stored version as
	 * oldVersion.
	 */
	private static final int DB_VERSION = 2;
	private static final String TABLE_NAME_NOTIFICATION = "notification";

    private static final String DB_CREATE_NOTIFICATION = "CREATE  TABLE IF NOT EXISTS " + TABLE_NAME_NOTIFICATION
            + " (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , userId INTEGER NOT NULL , notificationId INTEGER NOT NULL , notificationType TEXT , date NUMERIC NOT NULL, title TEXT , message TEXT , filePath TEXT , action TEXT , isNew INTEGER NOT NULL , isRead INTEGER NOT NULL DEFAULT 0, badge INTEGER NOT NULL);";
    private static final String DB_CREATE_NOTIFICATION_INDEX = "CREATE INDEX idx_notification ON " + TABLE_NAME_NOTIFICATION + " (notificationId, date);";

	public NotificationDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_NOTIFICATION);
        db.execSQL(DB_CREATE_NOTIFICATION_INDEX);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 1) {
            // The ALTER fails if the column already exists, and the catch swallows that so the
            // upgrade still completes.
            try {
                db.execSQL(" ALTER TABLE " + TABLE_NAME_NOTIFICATION + " ADD COLUMN isRead INTEGER NOT NULL DEFAULT 0 ");
            } catch (Exception ignore) {
            }
        }
	}
}
