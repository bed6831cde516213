package com.velvonia.app.mgf.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema of the V2 chat store read and written by ChatDbV2. The old store "chat.db" belongs to
 * ChatDB and is only read for the migration. No column is NOT NULL: rooms are written with a null
 * lastChat and messages without a type, and the cursor readers expect every column to exist.
 */
public class ChatHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "chat_v2.db";
    private static final int DB_VERSION = 1;

    private static final String DB_CREATE_CHAT_ROOM = "CREATE TABLE IF NOT EXISTS chat_room ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "roomId TEXT, "
            + "ownerUserId INTEGER, "
            + "creator INTEGER, "
            + "type TEXT, "
            + "date INTEGER, "
            + "isMuc INTEGER, "
            + "isFavorite INTEGER, "
            + "jsonMembers TEXT, "
            + "lastChat TEXT, "
            + "badge INTEGER, "
            + "title TEXT, "
            + "displayedUntil TEXT, "
            + "rating INTEGER, "
            + "isNew INTEGER, "
            + "leState INTEGER, "
            + "leInfo TEXT, "
            + "tempMessage TEXT, "
            + "sendLang TEXT, "
            + "receiveLang TEXT, "
            + "phraseLang TEXT, "
            + "phraseTargetLang TEXT)";

    private static final String DB_CREATE_CHAT_MESSAGE = "CREATE TABLE IF NOT EXISTS chat_message ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "roomId TEXT, "
            + "fromId INTEGER, "
            + "fromName TEXT, "
            + "date INTEGER, "
            + "messageId TEXT, "
            + "state TEXT, "
            + "message TEXT, "
            + "messageTrans TEXT, "
            + "messageTransGray TEXT, "
            + "correctionCollapsed INTEGER, "
            + "phrase TEXT, "
            + "note TEXT, "
            + "imageUrl TEXT, "
            + "countDelivered INTEGER, "
            + "imageLocalPath TEXT, "
            + "type TEXT, "
            + "duration TEXT, "
            + "transcription TEXT, "
            + "transliteration TEXT, "
            + "correction TEXT, "
            + "leEventType TEXT, "
            + "sticker TEXT, "
            + "contentLang TEXT)";

    public ChatHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_CHAT_ROOM);
        db.execSQL(DB_CREATE_CHAT_MESSAGE);
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_chat_room_room_id ON chat_room (roomId, ownerUserId)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_chat_message_room_id ON chat_message (roomId)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_chat_message_message_id ON chat_message (messageId)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
