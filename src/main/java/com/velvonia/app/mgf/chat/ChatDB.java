/*
 * Stores chat rooms and their messages in a local SQLite database with two tables, chat_room and
 * chat_message, linked through the message's chatRoomId column. The constructor opens one writable
 * connection through the nested SQLiteOpenHelper, which creates both tables and an index the first
 * time the file is made; every later call uses that connection until close. Writes and a few reads
 * synchronize on the DB_NAME string constant, and because that literal is interned every instance
 * shares the same lock. Rows are mapped to ChatRoom and ChatMessage objects, a room's latest
 * message is kept as Gson JSON, and inserting a message also moves the room's date, last chat and
 * unread badge forward.
 */
package com.velvonia.app.mgf.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.velvonia.app.mgf.data.ChatMessage;
import com.velvonia.app.mgf.data.ChatMessage.State;
import com.velvonia.app.mgf.data.ChatRoom;
import com.velvonia.app.mgf.data.ChatRoom.Type;
import com.google.api.client.util.Lists;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatDB {
    private static final String DB_NAME = "chat.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file; a higher value
     * runs onUpgrade, whose body leaves the schema as it is.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_NAME_CHAT_ROOM = "chat_room";
    /**
     * One row per conversation, looked up by the jid, type and userId trio; type holds a
     * ChatRoom.Type name, date holds the long from ChatRoom.date, and lastChat is the only
     * nullable column.
     */
    private static final String DB_CREATE_CHAT_ROOM = "CREATE  TABLE IF NOT EXISTS " + TABLE_NAME_CHAT_ROOM + " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, jid TEXT NOT NULL, type TEXT NOT NULL, date NUMERIC NOT NULL, userId INTEGER NOT NULL, lastChat TEXT, opponentId INTEGER NOT NULL, opponentName TEXT NOT NULL, badge INTEGER NOT NULL)";
    public static final String COL_JID = "jid";
    public static final String COL_TYPE = "type";
    public static final String COL_DATE = "date";
    public static final String COL_LAST_CHAT = "lastChat";
    public static final String COL_USER_ID = "userId";
    public static final String COL_OPPONENT_ID = "opponentId";
    public static final String COL_OPPONENT_NAME = "opponentName";
    public static final String COL_BADGE = "badge";

    private static final String TABLE_NAME_CHAT_MESSAGE = "chat_message";
    /**
     * One row per message, tied to its room by chatRoomId; countDelivered has TEXT affinity, so a
     * number written into it is stored as text and getInt in getChatMessageFromCursor converts it
     * back.
     */
    private static final String DB_CREATE_CHAT_MESSAGE = "CREATE  TABLE IF NOT EXISTS " + TABLE_NAME_CHAT_MESSAGE + " (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , ownerId INTEGER NOT NULL , chatRoomId INTEGER NOT NULL, messagePacketId TEXT NOT NULL , message TEXT NOT NULL , messageTrans TEXT , filePath TEXT , state TEXT NOT NULL , countDelivered TEXT NOT NULL , date NUMERIC NOT NULL)";
    /**
     * SQLite can use this index for conditions or ordering that begin with date; the statement has
     * no IF NOT EXISTS, so it depends on onCreate running only once per database file.
     */
    private static final String DB_CREATE_CHAT_MESSAGE_INDEX = "CREATE INDEX idx_chat_message ON " + TABLE_NAME_CHAT_MESSAGE + " (date, state, messagePacketId)";
    public static final String COL_CHATROOM_ID = "chatRoomId";
    /**
     * "_id" is the autoincrement primary key in both tables, so a room id and a message id are
     * separate number ranges.
     */
    public static final String COL_ID = BaseColumns._ID;
    public static final String COL_MESSAGE = "message";
    public static final String COL_MESSAGE_TRANS = "messageTrans";
    public static final String COL_FILEPATH = "filePath";
    public static final String COL_STATE = "state";
    public static final String COL_MESSAGE_PACKET_ID = "messagePacketId";
    public static final String COL_COUNT_DELIVERED = "countDelivered";
    public static final String COL_OWNER_ID = "ownerId";

    private Helper mHelper;
    /**
     * The single connection every method uses; calls made after close() reach a closed database.
     */
    private SQLiteDatabase mDb;
    private Context mContext;

    /**
     * getWritableDatabase creates the file and runs Helper.onCreate when it does not yet exist;
     * doing this under the shared lock keeps two instances from opening it at the same moment.
     */
    public ChatDB(Context context) {
        synchronized (DB_NAME) {
            mContext = context;
            mHelper = new Helper(context);
            mDb = mHelper.getWritableDatabase();
        }
    }

    /**
     * The helper and the connection are closed in separate try blocks so an exception from the
     * first does not skip the second; both exceptions are dropped.
     */
    public void close() {
        synchronized (DB_NAME) {
            try{
                mHelper.close();
            }catch(Exception ex){}

            try{
                mDb.close();
            }catch(Exception ex){}
        }
    }

    /**
     * Runs any SQL against the shared connection without taking the lock; the caller owns the
     * returned cursor and must close it.
     */
    public Cursor rawQuery(String query, String[] params) {
        return mDb.rawQuery(query, params);
    }

    public class Helper extends SQLiteOpenHelper {

        public Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Runs only when the database file is first created; the tables come before the index
         * because the index refers to chat_message.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE_CHAT_ROOM);
            db.execSQL(DB_CREATE_CHAT_MESSAGE);
            db.execSQL(DB_CREATE_CHAT_MESSAGE_INDEX);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. It does not look for an
     * existing room with the same jid, type and user; existRoom performs that lookup. A null
     * lastChat is serialized by Gson as the text "null", which getChatRoomFromCursor turns back
     * into null.
     */
    public long createRoom(ChatRoom room) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();

            values.put(COL_JID, room.jid);
            values.put(COL_TYPE, room.type.name());
            values.put(COL_DATE, room.date);
            values.put(COL_USER_ID, room.userId);
            values.put(COL_OPPONENT_ID, room.opponentId);
            values.put(COL_OPPONENT_NAME, room.opponentName);
            values.put(COL_LAST_CHAT, new Gson().toJson(room.lastChat));
            values.put(COL_BADGE, room.badge);

            return mDb.insert(TABLE_NAME_CHAT_ROOM, null, values);
        }
    }

    /**
     * A room is identified by jid, type name and userId together; a null cursor counts as no
     * match. A null userId becomes the text "null", which matches no stored integer, so the result
     * is false.
     */
    private boolean existRoomInner(Long userId, String jid, Type type) {
        boolean ret = false;
        Cursor cursor = mDb.query(TABLE_NAME_CHAT_ROOM , new String[]{COL_ID}, COL_JID + "=? AND " + COL_TYPE + "=? AND " + COL_USER_ID + "=? ", new String[]{jid, type.name(), String.valueOf(userId)}, null, null, null);

        if(cursor != null){
            ret = (cursor.getCount() != 0);
            cursor.close();
        }

        return ret;
    }

    /**
     * Locked wrapper around existRoomInner; getChatRoomId runs the same query but returns the id
     * and takes no lock.
     */
    public boolean existRoom(Long userId, String jid, Type type) {
        synchronized (DB_NAME) {
            return existRoomInner(userId, jid, type);
        }
    }

    /**
     * Resets the unread counter that insertChat raises by one for each stored message.
     */
    public void clearRoomBadge(Long chatRoomId){
        synchronized (DB_NAME) {
            mDb.execSQL("UPDATE " + TABLE_NAME_CHAT_ROOM + " SET " + COL_BADGE + "=0 WHERE " + COL_ID + "=?", new Object[] {
                    chatRoomId
            });
        }
    }

    /**
     * A null name is skipped because opponentName is NOT NULL. The update matches on jid alone, so
     * every room with that jid is renamed whatever its type or user.
     */
    public void updateRoomOpponentName(String jid, String opponentName){
        synchronized (DB_NAME) {
            if (opponentName != null) {
                mDb.execSQL("UPDATE " + TABLE_NAME_CHAT_ROOM + " SET " + COL_OPPONENT_NAME + "=? WHERE " + COL_JID + "=?", new Object[]{
                        opponentName, jid
                });
            }
        }
    }

    /**
     * Returns how many rows changed, 0 when no message carries that packet id.
     */
    public int updateMessageFilePath(String messagePacketId, String filePath){
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_FILEPATH, filePath);

            return mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_MESSAGE_PACKET_ID + "=?", new String[]{
                    messagePacketId
            });
        }
    }

    /**
     * execSQL reports no row count, so an unknown packet id passes silently.
     */
    public void updateMessage(String messagePacketId, String message){
        synchronized (DB_NAME) {
            mDb.execSQL("UPDATE " + TABLE_NAME_CHAT_MESSAGE + " SET " + COL_MESSAGE + "=? WHERE " + COL_MESSAGE_PACKET_ID + "=?", new Object[]{
                    message, messagePacketId
            });
        }
    }

    /**
     * Keyed by the row id, unlike the other message updates, which use the packet id.
     */
    public void updateTranslatedText(long messageId, String messageTrans){
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_MESSAGE_TRANS, messageTrans);
            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_ID + "=?", new String[]{
                    String.valueOf(messageId)
            });
        }
    }

    /**
     * Returns null when no room matches and the first row's id when several do; unlike existRoom
     * it runs without the lock.
     */
    public Long getChatRoomId(Long userId, String jid, Type type){
        Long chatRoomId = null;

        Cursor cursor = mDb.query(TABLE_NAME_CHAT_ROOM , new String[] {COL_ID}, COL_JID + "=? AND " + COL_TYPE + "=? AND " + COL_USER_ID + "=? ", new String[] {jid, type.name(), String.valueOf(userId)}, null, null, null);

        if(cursor != null){
            if(cursor.moveToFirst()) {
                chatRoomId = cursor.getLong(cursor.getColumnIndex(COL_ID));
            }
            cursor.close();
        }

        return chatRoomId;
    }

    /**
     * Three statements run in order: the room takes the message's date and JSON as its last chat,
     * the room badge rises by one, then the message row is inserted and its new id returned, or -1
     * on failure. They are not wrapped in a transaction, so a failing insert leaves the room
     * changes in place. The badge rises for every call, whoever owns the message.
     */
    public long insertChat(long roomId, ChatMessage chatMessage){
        synchronized (DB_NAME) {
            Gson gson = new Gson();

            ContentValues roomValues = new ContentValues();
            roomValues.put(ChatDB.COL_DATE, chatMessage.date);
            roomValues.put(ChatDB.COL_LAST_CHAT, gson.toJson(chatMessage));
            mDb.update(ChatDB.TABLE_NAME_CHAT_ROOM, roomValues, COL_ID + "=?", new String[] {
                    String.valueOf(roomId)
            });
            // The increment is done in SQL so it starts from the stored value; a badge of 2
            // becomes 3 and no read is needed first.
            mDb.execSQL("UPDATE " + ChatDB.TABLE_NAME_CHAT_ROOM + " SET " + ChatDB.COL_BADGE + "=" + ChatDB.COL_BADGE + "+1" + " WHERE " + ChatDB.COL_ID + "=?", new Object[] {
                    roomId
            });

            ContentValues values = new ContentValues();
            values.put(ChatDB.COL_CHATROOM_ID, roomId);
            values.put(ChatDB.COL_OWNER_ID, chatMessage.ownerId);
            values.put(ChatDB.COL_DATE, chatMessage.date);
            values.put(ChatDB.COL_MESSAGE_PACKET_ID, chatMessage.messagePacketId);
            values.put(ChatDB.COL_STATE, chatMessage.state.name());
            values.put(ChatDB.COL_MESSAGE, chatMessage.message);
            values.put(ChatDB.COL_MESSAGE_TRANS, chatMessage.messageTrans);
            values.put(ChatDB.COL_FILEPATH, chatMessage.filePath);
            values.put(ChatDB.COL_COUNT_DELIVERED, chatMessage.countDelivered);

            return mDb.insert(ChatDB.TABLE_NAME_CHAT_MESSAGE, null, values);
        }
    }

    /**
     * Returns null when no row has the packet id; State.valueOf throws IllegalArgumentException if
     * the stored text is not a State name.
     */
    public ChatMessage.State getMessageState(String messagePacketId){
        ChatMessage.State state = null;
        Cursor cursor = mDb.query(TABLE_NAME_CHAT_MESSAGE , new String[] {COL_STATE}, COL_MESSAGE_PACKET_ID + "=?", new String[] {messagePacketId}, null, null, null);

        if(cursor != null){
            if(cursor.moveToFirst()) {
                state = ChatMessage.State.valueOf(cursor.getString(cursor.getColumnIndex(COL_STATE)));
            }
            cursor.close();
        }

        return state;
    }

    public void setMessageState(ChatMessage.State state, String messagePacketId){
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_STATE, state.name());

            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_MESSAGE_PACKET_ID + "=?", new String[]{
                    messagePacketId
            });
        }
    }

    /**
     * Moves every message in the room that is in prevState to state; for example, all messages of
     * room 5 still in one state switch at once, while messages in other states stay as they are.
     */
    public void setMessageState(long roomId, State prevState, State state){
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_STATE, state.name());

            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_CHATROOM_ID + "=? AND " + COL_STATE + "=?", new String[]{
                    String.valueOf(roomId), prevState.name()
            });
        }
    }

    /**
     * Collects the packet ids of one owner's messages in one room and one state; with no ORDER BY
     * the order is whatever SQLite returns, and an empty list means none matched.
     */
    public List<String> getPacketIds(long chatRoomId, long ownerId, State state){
        Cursor cursor = mDb.query(TABLE_NAME_CHAT_MESSAGE , new String[] {ChatDB.COL_MESSAGE_PACKET_ID}, ChatDB.COL_STATE + "=? AND " + ChatDB.COL_OWNER_ID + "=? AND " + ChatDB.COL_CHATROOM_ID + "=?", new String[] {state.name(), String.valueOf(ownerId), String.valueOf(chatRoomId)}, null, null, null);

        List<String> result = Lists.newArrayList();
        while(cursor.moveToNext()){
            result.add(cursor.getString(cursor.getColumnIndex(ChatDB.COL_MESSAGE_PACKET_ID)));
        }

        cursor.close();
        return result;
    }

    /**
     * Returns null when no message has the packet id, otherwise the room of the first match.
     */
    public Long getChatRoomIdFromPacketId(String messagePacketId){
        Long chatRoomId = null;
        Cursor cursor = mDb.query(TABLE_NAME_CHAT_MESSAGE , new String[] {COL_CHATROOM_ID}, COL_MESSAGE_PACKET_ID + "=?", new String[] {messagePacketId}, null, null, null);

        if(cursor != null){
            if(cursor.moveToFirst()) {
                chatRoomId = cursor.getLong(cursor.getColumnIndex(COL_CHATROOM_ID));
            }
            cursor.close();
        }

        return chatRoomId;
    }

    /**
     * Searches rooms by opponentId alone, across every type and user, and returns the first name
     * found or null.
     */
    public String getOpponentName(long opponentId){
        String ret = null;

        Cursor cursor = mDb.query(TABLE_NAME_CHAT_ROOM , new String[] {COL_OPPONENT_NAME}, COL_OPPONENT_ID + "=?", new String[] {String.valueOf(opponentId)}, null, null, null);
        if(cursor != null){
            if(cursor.moveToFirst()) {
                ret = cursor.getString(cursor.getColumnIndex(COL_OPPONENT_NAME));
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * The file path has to be read before the row is deleted, because the row is the only place it
     * is kept. The file is removed from disk, ignoring File.delete's result, and only then is the
     * row deleted under the lock.
     */
    public void deleteChatMessage(long chatMessageId){
        Cursor cursor = mDb.rawQuery("SELECT " + COL_FILEPATH + " FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_ID + "=?", new String[]{
                String.valueOf(chatMessageId)
        });

        if(cursor != null) {
            while (cursor.moveToNext()) {
                String filePath = cursor.getString(cursor.getColumnIndex(ChatDB.COL_FILEPATH));
                if (filePath != null && !filePath.isEmpty()) {
                    File file = new File(filePath);
                    file.delete();
                }
            }
            cursor.close();
        }

        synchronized (DB_NAME) {
            mDb.delete(TABLE_NAME_CHAT_MESSAGE, COL_ID + "=?", new String[]{String.valueOf(chatMessageId)});
        }
    }

    /**
     * Removes rows in the given state without reading their filePath, so attached files remain on
     * disk.
     */
    public void deleteChatMessage(State state){
        synchronized (DB_NAME) {
            mDb.delete(TABLE_NAME_CHAT_MESSAGE, COL_STATE + "=?", new String[]{
                    state.name()
            });
        }
    }

    /**
     * A packet id may match several rows; the loop deletes the file of each before all of those
     * rows are removed.
     */
    public void deleteChatMessage(String chatMessagePacketId){
        Cursor cursor = mDb.rawQuery("SELECT " + COL_FILEPATH + " FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_MESSAGE_PACKET_ID + "=?", new String[]{
                chatMessagePacketId
        });

        if(cursor != null) {
            while (cursor.moveToNext()) {
                String filePath = cursor.getString(cursor.getColumnIndex(ChatDB.COL_FILEPATH));
                if (filePath != null && !filePath.isEmpty()) {
                    File file = new File(filePath);
                    file.delete();
                }
            }
            cursor.close();
        }

        synchronized (DB_NAME) {
            mDb.delete(TABLE_NAME_CHAT_MESSAGE, COL_MESSAGE_PACKET_ID + "=?", new String[]{
                    chatMessagePacketId
            });
        }
    }

    /**
     * Deletes every message file of the room, then every message row; the chat_room row itself
     * stays.
     */
    public void deleteAllChat(long chatRoomId){
        Cursor cursor = mDb.rawQuery("SELECT " + COL_FILEPATH + " FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_CHATROOM_ID + "=?", new String[]{
                String.valueOf(chatRoomId)
        });

        if(cursor != null) {
            while (cursor.moveToNext()) {
                String filePath = cursor.getString(cursor.getColumnIndex(ChatDB.COL_FILEPATH));
                if (filePath != null && !filePath.isEmpty()) {
                    File file = new File(filePath);
                    file.delete();
                }
            }
            cursor.close();
        }

        synchronized (DB_NAME) {
            mDb.delete(TABLE_NAME_CHAT_MESSAGE, COL_CHATROOM_ID + "=?", new String[]{
                    String.valueOf(chatRoomId)
            });
        }
    }

    /**
     * Messages and their files go first through deleteAllChat, then the room row, so no message is
     * left pointing at a removed room.
     */
    public void deleteRoom(long chatRoomId){
        deleteAllChat(chatRoomId);
        synchronized (DB_NAME) {
            mDb.delete(TABLE_NAME_CHAT_ROOM, COL_ID + "=?", new String[]{
                    String.valueOf(chatRoomId)
            });
        }
    }

    /**
     * Every message of the room, oldest first by date.
     */
    public List<ChatMessage> getAllChatList(long chatRoomId) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_CHATROOM_ID + "=? ORDER BY " + COL_DATE + " ASC", new String[]{
                String.valueOf(chatRoomId)
        });

        ArrayList<ChatMessage> result = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(getChatMessageFromCursor(cursor));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Selects messages whose id is below messageId, keeps the newest limit of them by date, then
     * walks the cursor from last to first so the list comes out oldest first. Example, when dates
     * rise with ids 1 to 10: messageId 8 and limit 3 give the query 7, 6, 5 and the list 5, 6, 7.
     */
    public List<ChatMessage> getChatListUnder(long chatRoomId, long messageId, int limit) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_CHATROOM_ID + "=? AND " + COL_ID + " < ? ORDER BY " + COL_DATE + " DESC LIMIT ?", new String[]{
                String.valueOf(chatRoomId), String.valueOf(messageId), String.valueOf(limit)
        });

        ArrayList<ChatMessage> result = Lists.newArrayList();
        if (cursor != null) {
            if (cursor.moveToLast()) {
                result.add(getChatMessageFromCursor(cursor));
                while (cursor.moveToPrevious()) {
                    result.add(getChatMessageFromCursor(cursor));
                }
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Selects messages whose id is above messageId, oldest first, up to limit; with ids 1 to 10,
     * messageId 8 and limit 3 it returns only 9 and 10.
     */
    public List<ChatMessage> getChatListOver(long chatRoomId, long messageId, int limit) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_CHATROOM_ID + "=? AND " + COL_ID + " > ? ORDER BY " + COL_DATE + " ASC LIMIT ?", new String[]{
                String.valueOf(chatRoomId), String.valueOf(messageId), String.valueOf(limit)
        });

        ArrayList<ChatMessage> result = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(getChatMessageFromCursor(cursor));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * A null room id gives an empty list. Otherwise the newest limit messages are fetched by date
     * descending and read backwards, so the list ends with the most recent message.
     */
    public List<ChatMessage> getRecentChatList(Long chatRoomId, int limit) {
        if(chatRoomId == null){
            return Lists.newArrayList();
        }

        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_CHATROOM_ID + "=? ORDER BY " + COL_DATE + " DESC LIMIT ?", new String[]{
                String.valueOf(chatRoomId), String.valueOf(limit)
        });

        ArrayList<ChatMessage> result = Lists.newArrayList();
        if (cursor != null) {
            if(cursor.moveToLast()) {
                result.add(getChatMessageFromCursor(cursor));
                while (cursor.moveToPrevious()) {
                    result.add(getChatMessageFromCursor(cursor));
                }
            }
            cursor.close();
        }

        return result;
    }

    /**
     * The oldest message by date, or null for a null id or a room with no messages.
     */
    public ChatMessage getFirstChatMessage(Long chatRoomId){
        if(chatRoomId == null){
            return null;
        }

        ChatMessage result = null;
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_CHATROOM_ID + "=? ORDER BY " + COL_DATE + " ASC LIMIT 1", new String[]{
                String.valueOf(chatRoomId)
        });

        if(cursor != null) {
            if(cursor.moveToFirst()){
                result = getChatMessageFromCursor(cursor);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Re-reads the rows whose id lies between the ids of the first and last entries of the given
     * list, so the list must hold its lowest id first. Example: entries with ids 12 and 20 at the
     * ends bring back every row of the room with ids 12 to 20, including rows absent from the list
     * and leaving out deleted ones; with no ORDER BY the order is whatever SQLite returns.
     */
    public List<ChatMessage> getUpdatedChatMessage(Long chatRoomId, List<ChatMessage> chatMessages) {
        List<ChatMessage> result = com.google.common.collect.Lists.newLinkedList();

        if(chatMessages == null || chatMessages.isEmpty() || chatRoomId == null){
            return result;
        }
        String selection = String.format("%s=? AND (%s >= ? AND %s <= ?)", ChatDB.COL_CHATROOM_ID, ChatDB.COL_ID, ChatDB.COL_ID);
        Cursor cursor = mDb.query(TABLE_NAME_CHAT_MESSAGE, null, selection, new String[]{
                String.valueOf(chatRoomId), String.valueOf(chatMessages.get(0).id), String.valueOf(chatMessages.get(chatMessages.size() - 1).id)
        }, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(getChatMessageFromCursor(cursor));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Maps the cursor's current row without moving it; the cursor needs every chat_message column,
     * as SELECT * gives, because getColumnIndex returns -1 for a missing column and the getter
     * then fails.
     */
    public ChatMessage getChatMessageFromCursor(Cursor cursor) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.chatRoomId = cursor.getLong(cursor.getColumnIndex(ChatDB.COL_CHATROOM_ID));
        chatMessage.message = cursor.getString(cursor.getColumnIndex(ChatDB.COL_MESSAGE));
        chatMessage.messagePacketId = cursor.getString(cursor.getColumnIndex(ChatDB.COL_MESSAGE_PACKET_ID));
        chatMessage.messageTrans = cursor.getString(cursor.getColumnIndex(ChatDB.COL_MESSAGE_TRANS));
        chatMessage.date = cursor.getLong(cursor.getColumnIndex(ChatDB.COL_DATE));
        chatMessage.state = ChatMessage.State.valueOf(cursor.getString(cursor.getColumnIndex(ChatDB.COL_STATE)));
        chatMessage.countDelivered = cursor.getInt(cursor.getColumnIndex(ChatDB.COL_COUNT_DELIVERED));
        chatMessage.filePath = cursor.getString(cursor.getColumnIndex(ChatDB.COL_FILEPATH));
        chatMessage.id = cursor.getLong(cursor.getColumnIndex(ChatDB.COL_ID));
        chatMessage.ownerId = cursor.getLong(cursor.getColumnIndex(ChatDB.COL_OWNER_ID));
        return chatMessage;
    }

    /**
     * The user's rooms of one type, most recent activity first, since insertChat sets each room's
     * date to its latest message's date.
     */
    public List<ChatRoom> getChatRoomList(long userId, Type type) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_ROOM + " WHERE " + COL_TYPE + "=? AND " + COL_USER_ID + "=? ORDER BY " + COL_DATE + " DESC", new String[] {type.name(), String.valueOf(userId)});

        ArrayList<ChatRoom> result = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(getChatRoomFromCursor(cursor));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * The finally block closes the cursor even when the room is returned from inside the try; a
     * missing id or null argument gives null.
     */
    public ChatRoom getChatRoom(Long chatRoomId) {
        if(chatRoomId == null){
            return null;
        }

        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_ROOM + " WHERE " + COL_ID + "=?", new String[] {String.valueOf(chatRoomId)});

        try {
            if (cursor.moveToFirst()) {
                return getChatRoomFromCursor(cursor);
            }
        } finally {
            try {
                cursor.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * lastChat is parsed back from Gson JSON; a NULL column or the text "null" yields a null
     * lastChat.
     */
    public ChatRoom getChatRoomFromCursor(Cursor cursor) {
        ChatRoom chatRoom = new ChatRoom();
        chatRoom.id = cursor.getLong(cursor.getColumnIndex(ChatDB.COL_ID));
        chatRoom.type = ChatRoom.Type.valueOf(cursor.getString(cursor.getColumnIndex(ChatDB.COL_TYPE)));
        chatRoom.badge = cursor.getInt(cursor.getColumnIndex(ChatDB.COL_BADGE));
        chatRoom.opponentId = cursor.getLong(cursor.getColumnIndex(ChatDB.COL_OPPONENT_ID));
        chatRoom.opponentName = cursor.getString(cursor.getColumnIndex(ChatDB.COL_OPPONENT_NAME));
        chatRoom.jid = cursor.getString(cursor.getColumnIndex(ChatDB.COL_JID));
        chatRoom.date = cursor.getLong(cursor.getColumnIndex(ChatDB.COL_DATE));
        chatRoom.userId = cursor.getLong(cursor.getColumnIndex(ChatDB.COL_USER_ID));
        chatRoom.lastChat = new Gson().fromJson(cursor.getString(cursor.getColumnIndex(ChatDB.COL_LAST_CHAT)), ChatMessage.class);
        return chatRoom;
    }
}
