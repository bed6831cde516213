/*
 * Keeps notifications in a local SQLite table behind one process-wide instance, which
 * initializeInstance must create before getInstance is called. The database handle mDb is shared
 * and reference-counted: openDatabase opens it on the first call and closeDatabase closes it when
 * the count returns to zero. Every query and write method uses mDb, so it needs an open handle.
 * insertOrUpdate matches rows by notification ID and bumps their badge count, and getAll returns
 * one user's rows newest first while trimming the table to MAX_NOTIFICATION rows.
 */
package com.velvonia.app.mgf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.Notification;
import com.velvonia.app.mgf.fcm.FcmJobService;
import com.google.api.client.util.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Local storage for notifications.
 */
public class NotificationDb {

    final private static String DB_NAME = "notification.db";

    /**
     * Row cap enforced only inside getAll, which returns at most this many rows and deletes older
     * ones.
     */
    private static final int MAX_NOTIFICATION = 99;

    //################ DB Table Field Name ####################################################################################################################################################################     

    private static final String TABLE_NAME_NOTIFICATION = "notification";

    /**
     * COL_ID is the row key used by updState and updateBadge, while COL_NOTIFICATION_ID is the key
     * that insertOrUpdate, get, exist and delete match on.
     */
    public final static String
            /** 고유 ID */ COL_ID = "_id"
            /** 사용자 ID */, COL_USER_ID = "userId"
            /** 게시글 ID */, COL_NOTIFICATION_ID = "notificationId"
            /** 이미지 경로 */, COL_FILEPATH = "filePath"
            /** 상태 */, COL_ACTION = "action"
            /** 내용 */, COL_MESSAGE = "message"
            /** 타이블 */, COL_TITLE = "title"
            /** 날짜 (UTC) */, COL_DATE = "date"
            /** 타입 */, COL_TYPE = "notificationType"
            /** 새 알림 유무 */, COL_BADGE = "badge"
            , COL_IS_NEW = "isNew"
            , COL_IS_READ = "isRead";

    //################ DB ACCESS ####################################################################################################################################################################     

    synchronized public final static void initializeInstance(NotificationDbHelper dbHelper, Context context) {
        // Only the first call has any effect, so a later call with another helper or context is
        // ignored.
        if (instance == null) {
            instance = new NotificationDb(context);
            mHelper = dbHelper;
        }
    }

    synchronized public final static NotificationDb getInstance() {
        if (instance == null) {
            // Fails fast so callers see a missing initializeInstance call instead of a null
            // instance.
            throw new IllegalStateException(NotificationDb.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    private NotificationDb(Context context) {
        // Locks on the same DB_NAME constant as exist, existUpdate and insertOrUpdate, so all of
        // them share one lock.
        synchronized(DB_NAME) {
            mContext = context;
        }
    }
    
    private static NotificationDb instance;
    private static NotificationDbHelper mHelper;
    private Context mContext;
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private SQLiteDatabase mDb;
    
    synchronized public SQLiteDatabase openDatabase() {
        // Only the caller that raises the count from 0 to 1 opens the database, and every later
        // caller gets the same mDb.
        if(mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            try {
                mDb = mHelper.getWritableDatabase();    
            } catch (Exception e) {
                // Retries once after any exception, and a second failure reaches the caller.
                mDb = mHelper.getWritableDatabase();    
            }
        }
        return mDb;
    } 

    synchronized public void closeDatabase() {
        // The handle closes only when the last opener releases it, and mDb keeps the closed object
        // until the next first open replaces it.
        if(mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            mDb.close();

        }
    }
    
    /**
     * Runs on the shared handle, and the caller must close the returned cursor.
     */
    public Cursor rawQuery(String query, String[] selectionArgs) {
        return mDb.rawQuery(query, selectionArgs);
    }

    //################ DB UTILITY ####################################################################################################################################################################     

    /**
     * 데이터 존재 여부 check
     */
    public boolean exist(int notificationId) {
        synchronized(DB_NAME) {
            // Counts a row only if its badge is above zero, so a row reset by updateBadge reads as
            // absent here but present in existUpdate.
            Cursor cursor = mDb.query(TABLE_NAME_NOTIFICATION, new String[]{COL_NOTIFICATION_ID}, COL_NOTIFICATION_ID + "=? AND " + COL_BADGE + " > 0", new String[]{String.valueOf(notificationId)}, null, null, null);
            if (cursor != null) {
                boolean exist = cursor.getCount() != 0;
                cursor.close();
                return exist;
            }

            return false;
        }
    }

    /**
     * 데이터 존재 여부 check
     */
    public boolean existUpdate(int notificationId) {
        synchronized(DB_NAME) {
            Cursor cursor = mDb.query(TABLE_NAME_NOTIFICATION, new String[]{COL_NOTIFICATION_ID}, COL_NOTIFICATION_ID + "=?", new String[]{String.valueOf(notificationId)}, null, null, null);
            if (cursor != null) {
                boolean exist = cursor.getCount() != 0;
                cursor.close();
                return exist;
            }

            return false;
        }
    }

    public boolean hasNewNotification() {
        // Has no user filter, so a new row of any user makes this true.
        Cursor cursor = mDb.query(TABLE_NAME_NOTIFICATION, new String[]{COL_NOTIFICATION_ID}, COL_IS_NEW + "=?", new String[]{"1"}, null, null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count > 0;
    }

    public void setAllNotificationAsRead() {
        ContentValues cv = new ContentValues();
        cv.put(COL_IS_NEW, 0);
        // A null where clause clears isNew on every row, which makes hasNewNotification false
        // until the next insert or badge bump.
        mDb.update(TABLE_NAME_NOTIFICATION, cv,null,null);
    }

    public void insertOrUpdate(Notification notification) {
        insertOrUpdate(notification, false);
    }

    public void insertOrUpdate(Notification notification, boolean badgeYn) {
        synchronized(DB_NAME) {
            ContentValues cv = new ContentValues();
            //noinspection ConstantConditions
            if(notification.action != null && notification.action.contains("anytalk://")) {
                notification.action = notification.action.replace("anytalk://","anygram://");
            }

            cv.put(COL_USER_ID, Account.getSavedAccount(mContext).userId);
            cv.put(COL_NOTIFICATION_ID, notification.notificationId);
            cv.put(COL_TYPE, notification.type);
            cv.put(COL_TITLE, notification.title);
            cv.put(COL_DATE, notification.date);
            cv.put(COL_MESSAGE, notification.message);
            cv.put(COL_ACTION, notification.action);
            cv.put(COL_FILEPATH, notification.filePath);

            // An existing row gets its content columns overwritten. Only when badgeYn is set does
            // it also get badge = stored badge + 1 and become new and unread; otherwise its flags
            // stay as they were.
            if (existUpdate(notification.notificationId)) {
                if(badgeYn) {
                    // Reads the stored badge through get, which returns the newest row with this
                    // notification ID.
                    cv.put(COL_BADGE, get(notification.notificationId).badge + 1);
                    cv.put(COL_IS_NEW, 1);
                    cv.put(COL_IS_READ, 0);
                }

                mDb.update(TABLE_NAME_NOTIFICATION, cv, COL_NOTIFICATION_ID + "=?", new String[]{String.valueOf(notification.notificationId)});
            } else {
                // A new row starts one above the incoming badge, so a badge of 0 is stored as 1,
                // marked new and unread.
                cv.put(COL_BADGE, notification.badge + 1);
                cv.put(COL_IS_NEW, 1);
                cv.put(COL_IS_READ, 0);
                mDb.insert(TABLE_NAME_NOTIFICATION, null, cv);
            }
        }
    }

    public void delete(int notificationId) {
        mDb.delete(TABLE_NAME_NOTIFICATION, COL_NOTIFICATION_ID + "=?", new String[]{String.valueOf(notificationId)});
    }


    public void deleteAll() {
        mDb.delete(TABLE_NAME_NOTIFICATION, null, null);
    }


    /**
     * Looks columns up by name, so it works with the SELECT * cursors built by getAll and get.
     */
    private Notification getNotificationFromCursor(Cursor cursor) {
        Notification n = new Notification();
        n.userId = cursor.getLong(cursor.getColumnIndex(COL_USER_ID));
        n.notificationId = cursor.getInt(cursor.getColumnIndex(COL_NOTIFICATION_ID));
        n.type = cursor.getString(cursor.getColumnIndex(COL_TYPE));

        n.date = cursor.getLong(cursor.getColumnIndex(COL_DATE));
        n.title = cursor.getString(cursor.getColumnIndex(COL_TITLE));
        n.message = cursor.getString(cursor.getColumnIndex(COL_MESSAGE));
        n.action = cursor.getString(cursor.getColumnIndex(COL_ACTION));
        n.filePath = cursor.getString(cursor.getColumnIndex(COL_FILEPATH));

        n.badge = cursor.getInt(cursor.getColumnIndex(COL_BADGE));
        n.isNew = cursor.getInt(cursor.getColumnIndex(COL_IS_NEW));
        n.isRead = cursor.getInt(cursor.getColumnIndex(COL_IS_READ));
        n.id = cursor.getLong(cursor.getColumnIndex(COL_ID));

        return n;
    }

    public void deleteGroup(FcmJobService.NOTIFICATION_GROUP group) {
        String[] types = FcmJobService.getNotificationGroupArray(group);
        // A null type list removes the whole table.
        if (types==null)
            deleteAll();
        else {
            StringBuilder where = new StringBuilder();
            where.append(COL_TYPE);
            // OTHERS deletes every type outside the listed set, while any other group deletes only
            // the listed types.
            if (group== FcmJobService.NOTIFICATION_GROUP.OTHERS)
                where.append(" NOT IN (");
            else
                where.append(" IN (");

            // Adds one placeholder per type, so three types give "notificationType IN (?,?,?)"
            // bound to the types array.
            for (int i=0; i<types.length; i++) {
                if (i>0)
                    where.append(",");
                where.append("?");
            }
            where.append(")");

            mDb.delete(TABLE_NAME_NOTIFICATION, where.toString(), types);
        }
    }

    public List<Notification> getAll(long userId) {
        // Only rows of the given user are read, newest date first.
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_NOTIFICATION + " WHERE " + COL_USER_ID + "=? ORDER BY " + COL_DATE + " DESC", new String[]{String.valueOf(userId)});
        ArrayList<Notification> list = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(getNotificationFromCursor(cursor));
            }
            cursor.close();
        }

        // With 120 rows, index 99 is the hundredth newest. Every row dated at or before it is
        // deleted for all users, and only the first 99 are returned.
        if(list.size() > MAX_NOTIFICATION) {
            mDb.delete(TABLE_NAME_NOTIFICATION, COL_DATE + " <= ?", new String[]{String.valueOf(list.get(MAX_NOTIFICATION).date)});
            return list.subList(0, MAX_NOTIFICATION);
        }

        return list;
    }

    public Notification get(int notificationId) {
        // If several rows share the ID, the newest one is returned. If none match, the result is
        // null.
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_NOTIFICATION + " WHERE " + COL_NOTIFICATION_ID + "=? ORDER BY " + COL_DATE + " DESC", new String[]{String.valueOf(notificationId)});
        try {
            if (!cursor.moveToFirst())
                return null;
            return getNotificationFromCursor(cursor);
        } finally {
            try {
                // Closing runs in finally, so the cursor is released on both the null and the
                // found path.
                cursor.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updState(Long id, String state, boolean isRead) {
        ContentValues cv = new ContentValues();
        cv.put(COL_IS_READ, isRead ? 1 : 0);
        cv.put(COL_MESSAGE, state);
        // Matches on the row _id and stores the given state text in the message column, replacing
        // the original message.
        mDb.update(TABLE_NAME_NOTIFICATION, cv, COL_ID + "=?", new String[]{String.valueOf(id)});
    }

    public void updateBadge(Long id) {
        ContentValues cv = new ContentValues();
        // Setting the badge to 0 hides the row from exist, but a later insertOrUpdate with badgeYn
        // counts up again from 0.
        cv.put(COL_BADGE, 0);
        mDb.update(TABLE_NAME_NOTIFICATION, cv, COL_ID + "=?", new String[]{String.valueOf(id)});
    }
}
