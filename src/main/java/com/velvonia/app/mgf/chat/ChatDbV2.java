/*
 * Keeps a local SQLite copy of chat rooms and chat messages in two tables: rooms are keyed by a
 * server room id plus the owning user's id, and messages are keyed by room id and message id. The
 * class works as one process-wide instance. initializeInstance creates it and getInstance returns
 * it. openDatabase and closeDatabase reference-count the single SQLiteDatabase handle, and every
 * other method uses that handle, so openDatabase must run first. Most writes and some reads lock
 * on the DB_NAME constant. Room members and the last message are stored as Gson JSON text. The two
 * cursor-mapping helpers rebuild ChatRoomV2 and ChatMessageV2 objects from full rows. Sync,
 * restore and delivered-count methods rewrite several rows inside single transactions.
 */
package com.velvonia.app.mgf.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.manager.ChatService;
import com.velvonia.app.mgf.chat.resp.RespGetEvent;
import com.velvonia.app.mgf.chat.resp.RespGetMessage;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatMessageV2;
import com.velvonia.app.mgf.data.ChatRoomV2;
import com.google.api.client.util.Lists;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatDbV2 {
    /**
     * Also used as the monitor for every synchronized (DB_NAME) block in the class. Java interns
     * string literals, so any code that locks on an equal literal shares this same lock. Nested
     * locking, such as createRoom calling existRoom, works because Java monitors are reentrant.
     */
    private static final String DB_NAME = "chat_v2.db";
    private static final String TABLE_NAME_CHAT_ROOM = "chat_room";
    private static final String TABLE_NAME_CHAT_MESSAGE = "chat_message";


    /**
     * Columns referenced by more than one method. _id is the SQLite row key. Message queries treat
     * a larger _id as a newer message and use it for ordering and paging.
     */
    public static final String COL_ID = "_id";
    public static final String COL_OWNER_USER_ID = "ownerUserId";
    public static final String COL_CREATOR = "creator";
    public static final String COL_TYPE = "type";
    public static final String COL_BADGE = "badge";
    public static final String COL_NOTE ="note";
    /**
     * Per-message counter. increaseMessageDeliveredCount rebuilds it from zero, and
     * messageDelivered lowers it by one, never below zero.
     */
    public static final String COL_COUNT_DELIVERED = "countDelivered";

    /*
    chat room columns
     */
    public static final String COL_ROOM_ID = "roomId";
    /**
     * Room-table column names. Rows in this table are matched by roomId together with ownerUserId,
     * or by roomId alone, depending on the method.
     */
    public static final String COL_TITLE = "title";
    public static final String COL_DATE = "date";
    public static final String COL_IS_MUC = "isMuc";
    public static final String COL_IS_FAVORITE = "isFavorite";
    /**
     * Holds the Gson JSON of the member id list, for example "[5,9]". existSameMemberRoom compares
     * this text directly, so the element order matters.
     */
    public static final String COL_JSON_MEMBERS = "jsonMembers";
    public static final String COL_LAST_CHAT = "lastChat";
    public static final String COL_DISPLAYED_UNTIL = "displayedUntil";
    public static final String COL_RATING = "rating";
    /**
     * Stored as 1 or 0. getNewChatRoomList selects rows where it is 1, and updateRoomStatus and
     * the update path of createRoom reset it to 0.
     */
    public static final String COL_ISNEW = "isNew";
    public static final String COL_LE_STATE = "leState";
    public static final String COL_LE_INFO = "leInfo";
    public static final String COL_TEMP_MESSAGE = "tempMessage";
    public static final String COL_SEND_LANG = "sendLang";
    public static final String COL_RECEIVE_LANG = "receiveLang";
    public static final String COL_PHRASE_LANG = "phraseLang";
    public static final String COL_PHRASE_TARGET_LANG = "phraseTargetLang";

    /*
    chat message columns
     */
    public static final String COL_FROM_ID = "fromId";
    /**
     * Message-table column names. getChatMessageFromCursor reads each of them, so every message
     * query that maps rows must select them all.
     */
    public static final String COL_FROM_NAME = "fromName";
    public static final String COL_MESSAGE_ID = "messageId";
    public static final String COL_STATE = "state";
    public static final String COL_MESSAGE = "message";
    public static final String COL_MESSAGE_TRANS = "messageTrans";
    public static final String COL_MESSAGE_TRANS_GRAY = "messageTransGray";
    public static final String COL_CORRECTION_COLLAPSED = "correctionCollapsed";
    public static final String COL_IMAGE_URL = "imageUrl";
    public static final String COL_IMAGE_LOCAL_PATH = "imageLocalPath";
    public static final String COL_CONTENT_LANG = "contentLang";
    public static final String COL_LE_EVENT_TYPE = "leEventType";
    public static final String COL_STICKER ="sticker";
    public static final String COL_PHRASE = "phrase";

    /**
     * Same column name as COL_TYPE. In the message table it holds a free-form content type string.
     * In the room table COL_TYPE holds a ChatRoomV2.Type enum name, which is read back with
     * Type.valueOf.
     */
    public static final String COL_CONTENT_TYPE = "type";
    public static final String COL_DURATION = "duration";
    public static final String COL_TRANSCRIPTION = "transcription";
    public static final String COL_TRANSLITERATION = "transliteration";
    public static final String COL_CORRECTION = "correction";



    /**
     * Set once by initializeInstance and never cleared. mHelper is static as well and is assigned
     * in the same null check, so the first helper passed in is the one kept.
     */
    private static ChatDbV2 instance;
    private static ChatHelper mHelper;
    private SQLiteDatabase mDb;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase. The handle is fetched when
     * the count goes from 0 to 1 and closed when it drops back to 0.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    /**
     * Needed for the mute check in the sync methods, for the saved account in
     * increaseMessageDeliveredCount, and for the default room title string in updateChatRoom.
     */
    private Context mContext;

    private ChatDbV2 (Context context) {
        synchronized (DB_NAME) {
            mContext = context;
        }
    }

    /**
     * Only the first call has any effect. Later calls with another helper or context are ignored,
     * because both fields are assigned inside the null check.
     */
    public static synchronized void initializeInstance(ChatHelper helper, Context context) {
        if (instance == null) {
            instance = new ChatDbV2(context);
            mHelper = helper;
        }
    }

    /**
     * Throws IllegalStateException until initializeInstance has run once, so startup code must
     * initialize before any caller asks for the instance.
     */
    public static synchronized ChatDbV2 getInstance() {
        if (instance == null) {
            throw new IllegalStateException(ChatDbV2.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    /**
     * Nested calls share one handle. For example, open, open, close, close moves the counter 1, 2,
     * 1, 0: only the first open fetches the database and only the last close closes it. If
     * getWritableDatabase throws, it is tried once more, and a second exception reaches the
     * caller.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if(mOpenCounter.incrementAndGet() == 1) {
            try {
                mDb = mHelper.getWritableDatabase();
            } catch (Exception failure) {
                mDb = mHelper.getWritableDatabase();
            }
        }
        return mDb;
    }

    /**
     * Each call must pair with an earlier openDatabase. mDb.close runs only when this call brings
     * the shared count to zero.
     */
    public synchronized void closeDatabase() {
        if(mOpenCounter.decrementAndGet() == 0) {
            mDb.close();
        }
    }

    /**
     * Plain pass-through with no lock. The caller owns the returned cursor and must close it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    /**
     * A null bindArgs selects the overload without arguments, so SQL without placeholders can run
     * without an empty array being built.
     */
    public void execSql(String sql, Object[] bindArgs) {
        if (bindArgs == null) {
            mDb.execSQL(sql);
        } else {
            mDb.execSQL(sql, bindArgs);
        }
    }

    /**
     * Finds a room owned by memberId whose stored member JSON equals the given member list in its
     * own order or in exact reverse. For example, members [5, 9] match a stored "[5,9]" or
     * "[9,5]", but for [1, 2, 3] a stored "[2,1,3]" does not match. Returns the first matching
     * row, or null.
     */
    private ChatRoomV2 existSameMemberRoom (ChatRoomV2 chatRoom, Long memberId) {
        ChatRoomV2 resultRoom = null;
        List<Long> otherMemberIds = Lists.newArrayList();
        // Copies the members from last to first, which gives the reversed list serialized as the
        // second query argument.
        for (int i = chatRoom.members.size() - 1; i >= 0; i--) {
            otherMemberIds.add(chatRoom.members.get(i));
        }
        synchronized (DB_NAME) {
            Cursor cursor = mDb.query(TABLE_NAME_CHAT_ROOM, null, "(" + COL_JSON_MEMBERS + "= ? OR " + COL_JSON_MEMBERS + " = ?)AND " + COL_OWNER_USER_ID + " =?", new String[] {new Gson().toJson(chatRoom.members), new Gson().toJson(otherMemberIds), String.valueOf(memberId)}, null, null, null);
            if (cursor != null) {
                if ( cursor.moveToNext()) {
                    resultRoom = getChatRoomFromCursor(cursor);
                }
                cursor.close();
            }
        }
        return resultRoom;
    }

    /**
     * Upserts a room. First, if a room with the same members already exists for ownerUserId, that
     * room and its messages are renamed to the new roomId through updateChatRoomId. The existRoom
     * check that follows then finds that row, and the method updates it instead of adding a second
     * one. The return value is the new row id (or -1) on insert, or the number of rows changed on
     * update.
     */
    public long createRoom(ChatRoomV2 chatRoom, Long ownerUserId) {
        ChatRoomV2 chatRoomV2 = existSameMemberRoom(chatRoom, ownerUserId);
        if (chatRoomV2 != null) {
            updateChatRoomId(chatRoomV2.roomId, chatRoom.roomId);
        }
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_ROOM_ID, chatRoom.roomId);
            // type must be non-null. Its enum name is what getChatRoomFromCursor passes back to
            // Type.valueOf.
            values.put(COL_TYPE, chatRoom.type.name());
            values.put(COL_DATE, chatRoom.date);
            values.put(COL_OWNER_USER_ID, chatRoom.ownerUserId);
            values.put(COL_JSON_MEMBERS, new Gson().toJson(chatRoom.members));
            values.put(COL_IS_MUC, chatRoom.isMuc ? 1 : 0);
            values.put(COL_IS_FAVORITE, chatRoom.isFavorite ? 1 : 0);
            values.put(COL_CREATOR, chatRoom.creator);
            // Gson writes a null lastChat as the text "null", which fromJson later turns back into
            // null.
            values.put(COL_LAST_CHAT,  new Gson().toJson(chatRoom.lastChat));
            values.put(COL_BADGE, chatRoom.badge);
            values.put(COL_TITLE, chatRoom.title);
            values.put(COL_DISPLAYED_UNTIL,chatRoom.displayedUntil);
            values.put(COL_RATING, chatRoom.rating);
            values.put(COL_LE_STATE, chatRoom.leState);
            values.put(COL_LE_INFO, chatRoom.leInfo);

            // Room not stored yet for this owner. The new-room flag is set to 1 unless the member
            // list contains 0L, in which case it stays 0.
            if (!existRoom(chatRoom.roomId, ownerUserId)) {
                if (chatRoom.members.contains(0L)) {
                    values.put(COL_ISNEW, 0);
                } else {
                    values.put(COL_ISNEW, 1);
                }
                return mDb.insert(TABLE_NAME_CHAT_ROOM, null, values);
            } else {
                // The existing room is marked as not new. The update matches on room id alone, so
                // every row with this roomId gets these values, including the ownerUserId column.
                values.put(COL_ISNEW, 0);
                return mDb.update(TABLE_NAME_CHAT_ROOM, values, COL_ROOM_ID + "=?", new String[]{chatRoom.roomId});
            }
        }
    }

    /**
     * True when at least one row has this roomId and owner. A null cursor counts as absent.
     */
    public boolean existRoom (String roomId, Long ownerUserId) {
        synchronized (DB_NAME) {
            Cursor cursor = mDb.query(TABLE_NAME_CHAT_ROOM, new String[] {COL_ID}, COL_ROOM_ID + "=? AND " + COL_OWNER_USER_ID + " =?", new String[] {roomId, String.valueOf(ownerUserId)}, null, null, null);
            if (cursor != null) {
                boolean exist = cursor.getCount() != 0;
                cursor.close();
                return exist;
            }
            return false;
        }
    }

    /**
     * Looks across all rooms, because message ids are matched without a room id. This method takes
     * no lock. The sync methods call it from inside their own locked transactions.
     */
    public boolean existMessage (String messageId) {
        Cursor cursor = mDb.query(TABLE_NAME_CHAT_MESSAGE, new String[] {COL_MESSAGE_ID}, COL_MESSAGE_ID + "=?", new String[] {messageId}, null, null, null);
        if (cursor != null) {
            boolean exist = cursor.getCount() != 0;
            cursor.close();
            return exist;
        }
        return false;
    }

    /**
     * Loads only the two newest rows of the room, by _id, and returns true if either row's message
     * text equals the given text. An equal text in an older row is not found, and a null stored
     * message never matches.
     */
    public boolean existEventMessage(String roomId, String message) {
        boolean exist = false;
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_ROOM_ID + " = ? ORDER BY " + COL_ID + " DESC limit 2", new String[] {roomId});
        List<ChatMessageV2> messages = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                messages.add(getChatMessageFromCursor(cursor));
            }
            cursor.close();
        }
        for (ChatMessageV2 m : messages) {
            if (m.message != null && m.message.equals(message)) {
                exist = true;
                break;
            }
        }

        return exist;
    }

    /**
     * Returns the first row with this message id in any room, or null when there is none.
     */
    public ChatMessageV2 getChatMessage(String messageId) {
        ChatMessageV2 message = null;
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_MESSAGE_ID + " = ?", new String[] {messageId});
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            message = getChatMessageFromCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return message;
    }

    /**
     * Writes every message field except contentLang. No duplicate check is made, so each call adds
     * a row. The result is the new _id, or -1 if SQLiteDatabase.insert fails. state must be
     * non-null because its name() is stored.
     */
    public long insertChat(String roomId, ChatMessageV2 chatMessage) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_ROOM_ID, roomId);
            values.put(COL_FROM_ID, chatMessage.fromId);
            values.put(COL_FROM_NAME, chatMessage.fromName);
            values.put(COL_DATE, chatMessage.date);
            values.put(COL_MESSAGE_ID, chatMessage.messageId);
            values.put(COL_STATE, chatMessage.state.name());
            values.put(COL_MESSAGE, chatMessage.message);
            values.put(COL_MESSAGE_TRANS, chatMessage.messageTrans);
            values.put(COL_MESSAGE_TRANS_GRAY, chatMessage.messageTransGray);
            values.put(COL_CORRECTION_COLLAPSED, chatMessage.correctionCollapsed);
            values.put(COL_PHRASE, chatMessage.phrase);
            values.put(COL_NOTE, chatMessage.note);
            values.put(COL_IMAGE_URL, chatMessage.imageUrl);
            values.put(COL_COUNT_DELIVERED, chatMessage.countDelivered);
            values.put(COL_IMAGE_LOCAL_PATH, chatMessage.imageLocalPath);
            values.put(COL_CONTENT_TYPE, chatMessage.type);
            values.put(COL_DURATION, chatMessage.duration);
            values.put(COL_TRANSCRIPTION, chatMessage.transcription);
            values.put(COL_TRANSLITERATION, chatMessage.transliteration);
            values.put(COL_CORRECTION, chatMessage.correction);
            values.put(COL_LE_EVENT_TYPE, chatMessage.leEventType);
            values.put(COL_STICKER, chatMessage.sticker);


            return mDb.insert(TABLE_NAME_CHAT_MESSAGE, null, values);
        }
    }

    /**
     * Same as insertChat, except that leEventType and contentLang are not written. The room id
     * comes from the roomId argument, not from chatMessage.roomId.
     */
    public long insertSyncChat(String roomId, ChatMessageV2 chatMessage) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_ROOM_ID, roomId);
            values.put(COL_FROM_ID, chatMessage.fromId);
            values.put(COL_FROM_NAME, chatMessage.fromName);
            values.put(COL_DATE, chatMessage.date);
            values.put(COL_MESSAGE_ID, chatMessage.messageId);
            values.put(COL_STATE, chatMessage.state.name());
            values.put(COL_MESSAGE, chatMessage.message);
            values.put(COL_MESSAGE_TRANS, chatMessage.messageTrans);
            values.put(COL_MESSAGE_TRANS_GRAY, chatMessage.messageTransGray);
            values.put(COL_CORRECTION_COLLAPSED, chatMessage.correctionCollapsed);
            values.put(COL_IMAGE_URL, chatMessage.imageUrl);
            values.put(COL_COUNT_DELIVERED, chatMessage.countDelivered);
            values.put(COL_IMAGE_LOCAL_PATH, chatMessage.imageLocalPath);
            values.put(COL_DURATION, chatMessage.duration);
            values.put(COL_TRANSCRIPTION, chatMessage.transcription);
            values.put(COL_TRANSLITERATION, chatMessage.transliteration);
            values.put(COL_CORRECTION, chatMessage.correction);
            values.put(COL_STICKER, chatMessage.sticker);
            values.put(COL_CONTENT_TYPE, chatMessage.type);
            values.put(COL_PHRASE, chatMessage.phrase);
            values.put(COL_NOTE, chatMessage.note);


            return mDb.insert(TABLE_NAME_CHAT_MESSAGE, null, values);
        }
    }
    /**
     * Merges server messages in one transaction. Messages from muted senders are skipped. Unknown
     * message ids are built into rows with state DELIVERED and a delivered count of 0. Known ids
     * are re-read from the table, re-inserted after the new ones, and their old rows deleted,
     * which moves them to the end of _id order. For example, stored A with _id 10 and batch [A, B]
     * give B _id 11 and A _id 12, and row 10 is removed. Any exception is printed, and because the
     * transaction is never marked successful, the whole batch rolls back.
     */
    public void syncChat(List<RespGetMessage.Message> chatMessages) {
        synchronized (DB_NAME) {
            try {
                mDb.beginTransaction();
                List<ChatMessageV2> tempChatMessage = Lists.newArrayList();
                for (RespGetMessage.Message message : chatMessages) {
                    if (ChatService.isMuteUser(mContext, message.fromId)) {
                        continue;
                    }
                    // existMessage and getChatMessage run on the same connection, so they see rows
                    // inserted earlier in this uncommitted transaction.
                    if (existMessage(message.messageId)) {
                        // The stored copy is kept, not the server copy, so local fields such as
                        // translations and image paths carry over to the re-inserted row.
                        ChatMessageV2 temp = getChatMessage(message.messageId);
                        tempChatMessage.add(temp);
                        continue;
                    }
                    ChatMessageV2 chatMessage = new ChatMessageV2();
                    chatMessage.fromId = message.fromId;
                    chatMessage.fromName = message.fromName;
                    chatMessage.roomId = message.roomId;
                    chatMessage.messageId = message.messageId;
                    chatMessage.date = message.date;
                    chatMessage.message = message.message;
                    chatMessage.imageUrl = message.imageUrl;
                    chatMessage.state = ChatMessageV2.State.DELIVERED;
                    chatMessage.countDelivered = 0;
                    chatMessage.duration = message.duration;
                    chatMessage.type = message.type;
                    chatMessage.transcription = message.transcription;
                    chatMessage.transliteration = message.transliteration;
                    chatMessage.correction = message.correction;
                    chatMessage.sticker = message.sticker;

                    insertSyncChat(message.roomId, chatMessage);

                }
                // Runs after all new messages are inserted, so the re-inserted existing messages
                // receive the highest _id values of the batch.
                for (ChatMessageV2 message : tempChatMessage) {
                    insertSyncChat(message.roomId, message);
                    // message.id is the old row's _id read by getChatMessageFromCursor. The insert
                    // just above got a fresh _id, so only the old copy is removed.
                    deleteChatMessageForId(message.id);
                }
                mDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                mDb.endTransaction();

            }
        }
    }

    /**
     * Same merge as syncChat, but for ChatMessageV2 objects that are inserted as given, each under
     * its own roomId. Muted senders are skipped, existing ids are moved to the end of _id order,
     * and any exception rolls the whole batch back.
     */
    public void restoreChat(List<ChatMessageV2> chatMessages) {
        synchronized (DB_NAME) {
            try {
                mDb.beginTransaction();
                List<ChatMessageV2> tempChatMessage = Lists.newArrayList();
                for (ChatMessageV2 message : chatMessages) {
                    if (ChatService.isMuteUser(mContext, message.fromId)) {
                        continue;
                    }
                    if (existMessage(message.messageId)) {
                        ChatMessageV2 temp = getChatMessage(message.messageId);
                        tempChatMessage.add(temp);
                        continue;
                    }
                    insertSyncChat(message.roomId, message);
                }
                for (ChatMessageV2 message : tempChatMessage) {
                    insertSyncChat(message.roomId, message);
                    deleteChatMessageForId(message.id);
                }
                mDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                mDb.endTransaction();

            }
        }
    }

    /**
     * For a room with fewer than two members, adds the sender of the newest message not from
     * memberId. The sender is added only if its id is positive and differs from memberId. The
     * room's title, lastChat and date then come from that message, and the room is saved with
     * updateChatRoom. In a multi-user room the title is the sender's name followed by " + " and
     * the member count minus two. For example, members [7] become [7, 12] and the title becomes
     * "Name + 0". The same object is returned, and a null room is returned unchanged.
     */
    public ChatRoomV2 updateRoomByMessage (ChatRoomV2 chatRoom, Long memberId) {
        if (chatRoom == null) {
            return chatRoom;
        }
        if (chatRoom.members.size() < 2) {
            ChatMessageV2 lastOppChatMessage = getLastOppChatMessage(memberId, chatRoom.roomId);
            // memberId must be non-null, because equals is called on it.
            if (lastOppChatMessage != null && lastOppChatMessage.fromId != null && lastOppChatMessage.fromId > 0 && !memberId.equals(lastOppChatMessage.fromId)) {
                chatRoom.members.add(lastOppChatMessage.fromId);
                int size = chatRoom.members.size();
                chatRoom.title = chatRoom.isMuc ? (lastOppChatMessage.fromName + " + " + (size - 2)) : lastOppChatMessage.fromName;
                chatRoom.lastChat = lastOppChatMessage;
                chatRoom.date = lastOppChatMessage.date;
                updateChatRoom(chatRoom.roomId, chatRoom, memberId);
            }
        }

        return chatRoom;
    }

    /**
     * Replaces every room owned by memberAccount with the given list. The delete runs before the
     * transaction begins, so it is not undone if a later insert throws. Each room's date is taken
     * from lastChat.date, so lastChat must be non-null. The LE state, LE info and language columns
     * are not written, so they come back empty.
     */
    public void insertChatRoom(List<ChatRoomV2> chatRooms, Long memberAccount) {
        deleteAllChatRoom(memberAccount);
        synchronized (DB_NAME) {
            try {
                mDb.beginTransaction();
                for (ChatRoomV2 chatRoom : chatRooms) {
                    ContentValues values = new ContentValues();
                    values.put(COL_ROOM_ID, chatRoom.roomId);
                    values.put(COL_TYPE, chatRoom.type.name());
                    values.put(COL_DATE, chatRoom.lastChat.date);
                    values.put(COL_OWNER_USER_ID, chatRoom.ownerUserId);
                    values.put(COL_JSON_MEMBERS, new Gson().toJson(chatRoom.members));
                    values.put(COL_IS_MUC, chatRoom.isMuc ? 1 : 0);
                    values.put(COL_IS_FAVORITE, chatRoom.isFavorite ? 1 : 0);
                    values.put(COL_CREATOR, chatRoom.creator);
                    values.put(COL_LAST_CHAT,  new Gson().toJson(chatRoom.lastChat));
                    values.put(COL_BADGE, chatRoom.badge);
                    values.put(COL_TITLE, chatRoom.title);
                    values.put(COL_DISPLAYED_UNTIL,chatRoom.displayedUntil);
                    values.put(COL_RATING, chatRoom.rating);
                    values.put(COL_ISNEW, chatRoom.isNew);

                    // All of this owner's rows were just deleted. This check can therefore only
                    // match a row inserted earlier in the same loop with the same roomId and an
                    // ownerUserId equal to memberAccount. In that case the later entry overwrites
                    // it.
                    if (existRoom(chatRoom.roomId, memberAccount)) {
                        mDb.update(TABLE_NAME_CHAT_ROOM, values, COL_ROOM_ID + "=?", new String[]{chatRoom.roomId});

                    } else {
                        mDb.insert(TABLE_NAME_CHAT_ROOM, null, values);

                    }
                }
                // Without this call, endTransaction rolls back every insert of the loop. The
                // exception itself still propagates, because there is no catch here.
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Removes a single message. Both the room id and the message id must match.
     */
    public void deleteChatMessage(String roomId, String messageId) {
        synchronized (DB_NAME) {
            mDb.delete(TABLE_NAME_CHAT_MESSAGE, COL_ROOM_ID + "=?" + " AND " + COL_MESSAGE_ID + "=?", new String[] {roomId, messageId});
        }
    }

    /**
     * Removes a row by its _id. The sync methods use this to drop the old copy of a message they
     * re-inserted.
     */
    public void deleteChatMessageForId(Long id) {
        synchronized (DB_NAME) {
            mDb.delete(TABLE_NAME_CHAT_MESSAGE, COL_ID + "=?", new String[] {String.valueOf(id)});
        }
    }

    /**
     * Loops over every room the owner has and deletes messages and room rows by room id alone, so
     * rows with the same roomId under another owner are removed too. Local image files are left on
     * disk.
     */
    public void clearChatDb(Long memberAccount) {
        synchronized (DB_NAME) {
            List<ChatRoomV2> chatRooms = getChatAllRoomList(memberAccount);
            for (ChatRoomV2 chatRoomV2 : chatRooms) {
                mDb.delete(TABLE_NAME_CHAT_MESSAGE, COL_ROOM_ID + "= ?", new String[]{chatRoomV2.roomId});
                mDb.delete(TABLE_NAME_CHAT_ROOM, COL_ROOM_ID + "= ?", new String[]{chatRoomV2.roomId});
            }
        }
    }

    /**
     * Clears a room's messages but keeps the room row. The paths are read before the delete
     * because the rows are gone afterwards. A file that cannot be deleted is ignored, since the
     * boolean result of File.delete is not checked.
     */
    public void deleteAllChat(String roomId, boolean deleteImage) {
        synchronized (DB_NAME) {
            Cursor cursor = mDb.rawQuery("SELECT " + COL_IMAGE_LOCAL_PATH + " FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_ROOM_ID + "=?", new String[]{roomId});
            if (cursor != null) {
                if (deleteImage) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.getColumnIndex(COL_IMAGE_LOCAL_PATH));
                        if (path != null && !path.isEmpty()) {
                            File file = new File(path);
                            file.delete();
                        }
                    }
                }
                cursor.close();
            }
            mDb.delete(TABLE_NAME_CHAT_MESSAGE, COL_ROOM_ID + "=?", new String[]{roomId});
        }
    }

    /**
     * Same steps and effect as deleteAllChat: it optionally deletes the stored local files, then
     * deletes all messages of the room by room id.
     */
    public void deleteAllChatMsg(String roomId, boolean deleteImage) {
        synchronized (DB_NAME) {
            Cursor cursor = mDb.rawQuery("SELECT " + COL_IMAGE_LOCAL_PATH + " FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_ROOM_ID + "=?", new String[]{roomId});
            if (cursor != null) {
                if (deleteImage) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.getColumnIndex(COL_IMAGE_LOCAL_PATH));
                        if (path != null && !path.isEmpty()) {
                            File file = new File(path);
                            file.delete();
                        }
                    }
                }
                cursor.close();
            }
            mDb.delete(TABLE_NAME_CHAT_MESSAGE, COL_ROOM_ID + "=?", new String[]{roomId});
        }
    }

    /**
     * Removes only room rows of this owner. Their messages stay in the message table.
     */
    private void deleteAllChatRoom (long memberId) {
        synchronized (DB_NAME) {
            mDb.delete(TABLE_NAME_CHAT_ROOM, COL_OWNER_USER_ID+ "=?", new String[] {String.valueOf(memberId)});
        }
    }

    /**
     * Messages and their local files are removed first, matched by room id alone. Then only this
     * owner's room row is removed.
     */
    public void deleteRoom(String roomId, Long memberAccount) {
        deleteAllChat(roomId, true);
        synchronized (DB_NAME) {
            mDb.delete(TABLE_NAME_CHAT_ROOM, COL_ROOM_ID + "=? AND " +COL_OWNER_USER_ID + "=?", new String[]{roomId,String.valueOf(memberAccount)});
        }
    }

    /**
     * For each RANDOM-type room owned by memberId that has a non-empty room id, deletes its
     * messages and local files through deleteAllChat. Then one statement removes all of those room
     * rows. When the owner has no RANDOM rooms, nothing changes.
     */
    public void deleteRandomChatRoom (Long memberId) {
        synchronized (DB_NAME) {
            Cursor cursor = mDb.query(TABLE_NAME_CHAT_ROOM, null, COL_OWNER_USER_ID + "=? AND " + COL_TYPE + "=?", new String[]{String.valueOf(memberId), ChatRoomV2.Type.RANDOM.name()}, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        ChatRoomV2 chatRoom = getChatRoomFromCursor(cursor);
                        if (chatRoom != null && chatRoom.roomId != null && !chatRoom.roomId.isEmpty()) {
                            deleteAllChat(chatRoom.roomId, true);
                        }
                    }
                    mDb.delete(TABLE_NAME_CHAT_ROOM, COL_OWNER_USER_ID + "=? AND " + COL_TYPE + "=?", new String[]{String.valueOf(memberId), ChatRoomV2.Type.RANDOM.name()});

                }
                cursor.close();
            }
        }
    }
    /**
     * Lists this owner's RANDOM-type rooms in no set order. The method takes no lock.
     */
    public List<ChatRoomV2> getRandomChatRooms(Long ownerId) {
        Cursor cursor = mDb.query(TABLE_NAME_CHAT_ROOM, null, COL_OWNER_USER_ID + "=? AND " + COL_TYPE + "=?", new String[] {String.valueOf(ownerId), ChatRoomV2.Type.RANDOM.name()}, null, null, null);
        List<ChatRoomV2> chatRooms = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                chatRooms.add(getChatRoomFromCursor(cursor));
            }
            cursor.close();
        }

        return chatRooms;
    }

    /**
     * First deletes the local image files of every message in roomIdFrom. Then it moves those
     * messages to roomIdTo by rewriting their room id. Room rows are not touched.
     */
    public void updateMessagesParent(String roomIdFrom, String roomIdTo) {
        synchronized (DB_NAME) {
            Cursor cursor = mDb.rawQuery("SELECT " + COL_IMAGE_LOCAL_PATH + " FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_ROOM_ID + "=?", new String[] {roomIdFrom});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(COL_IMAGE_LOCAL_PATH));
                    if (path != null && !path.isEmpty()) {
                        File file = new File(path);
                        file.delete();
                    }
                }
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put(COL_ROOM_ID, roomIdTo);
            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_ROOM_ID + "=?", new String[] {roomIdFrom});
        }
    }

    /**
     * Returns every message of the room, oldest _id first. Each message's extra holds the room's
     * type, which falls back to STANDARD when the room row is missing.
     */
    public List<ChatMessageV2> getAllChatList(String roomId) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_ROOM_ID + "=? ORDER BY " + COL_ID + " ASC", new String[] {roomId});
        ChatRoomV2.Type type = getChatRoomType(roomId);
        List<ChatMessageV2> chatMessages = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ChatMessageV2 chatMessage = getChatMessageFromCursor(cursor);
                chatMessage.extra = type;

                chatMessages.add(chatMessage);
            }
            cursor.close();
        }

        return chatMessages;
    }

    /**
     * Pages backwards. The query takes the newest `limit` rows below chatId, and the cursor is
     * then walked from last to first so the list comes out in ascending order. For example, with
     * _id 1 to 10, chatId 8 and limit 3, the query yields 7, 6, 5 and the list is 5, 6, 7.
     */
    public List<ChatMessageV2> getChatListUnder(String roomId, long chatId, int limit) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_ROOM_ID + "=? AND "+ COL_ID + " < ? ORDER BY " + COL_ID + " DESC LIMIT ?", new String[] {roomId, String.valueOf(chatId), String.valueOf(limit)});
        List<ChatMessageV2> chatMessages = Lists.newArrayList();
        if (cursor != null) {
            if (cursor.moveToLast()) {
                chatMessages.add(getChatMessageFromCursor(cursor));
                while (cursor.moveToPrevious()) {
                    chatMessages.add(getChatMessageFromCursor(cursor));
                }
            }
            cursor.close();
        }
        return chatMessages;
    }

    /**
     * Pages forwards: up to `limit` rows with _id above chatId, in ascending order. For example,
     * chatId 8 and limit 3 over _id 1 to 12 gives 9, 10, 11.
     */
    public List<ChatMessageV2> getChatListOver(String roomId, long chatId, int limit) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_ROOM_ID + "=? AND "+ COL_ID + " > ? ORDER BY " + COL_ID + " ASC LIMIT ?", new String[] {roomId, String.valueOf(chatId), String.valueOf(limit)});
        List<ChatMessageV2> chatMessages = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                chatMessages.add(getChatMessageFromCursor(cursor));
            }
            cursor.close();
        }
        return chatMessages;
    }

    /**
     * Same forward paging as getChatListOver, plus the room type in each message's extra. Passing
     * the last _id of one page as chatId returns the next page.
     */
    public List<ChatMessageV2> getBackupList(String roomId, long chatId, int limit) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_ROOM_ID + "=? AND "+ COL_ID + " > ? ORDER BY " + COL_ID + " ASC LIMIT ?", new String[] {roomId, String.valueOf(chatId), String.valueOf(limit)});
        ChatRoomV2.Type type = getChatRoomType(roomId);
        List<ChatMessageV2> chatMessages = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ChatMessageV2 chatMessage = getChatMessageFromCursor(cursor);
                chatMessage.extra = type;
                chatMessages.add(chatMessage);
            }
            cursor.close();
        }
        return chatMessages;
    }

    /**
     * Returns the newest `limit` messages, oldest first, using the same reverse walk as
     * getChatListUnder. A null room id gives an empty list.
     */
    public List<ChatMessageV2> getRecentChatList(String roomId, int limit) {
        if (roomId == null) {
            return Lists.newArrayList();
        }
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_ROOM_ID + "=? ORDER BY " +COL_ID+ " DESC LIMIT ?", new String[] {roomId, String.valueOf(limit)});
        List<ChatMessageV2> chatMessages = Lists.newArrayList();
        if(cursor != null) {
            if (cursor.moveToLast()) {
                chatMessages.add(getChatMessageFromCursor(cursor));
                while (cursor.moveToPrevious()) {
                    chatMessages.add(getChatMessageFromCursor(cursor));
                }
            }
            cursor.close();
        }
        return chatMessages;
    }

    /**
     * Orders by date, not _id, so the result is the earliest-dated message. That can differ from
     * the lowest _id after the sync methods have re-inserted rows.
     */
    public ChatMessageV2 getFirstChatMessage (String roomId) {
        if (roomId == null) {
            return null;
        }
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_ROOM_ID + "=? ORDER BY " +COL_DATE+ " ASC LIMIT 1", new String[] {roomId});
        ChatMessageV2 chatMessage = null;
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                chatMessage = getChatMessageFromCursor(cursor);
            }
            cursor.close();
        }
        return chatMessage;
    }

    /**
     * Returns fresh table copies of the given messages whose stored row has changed. Entries that
     * are null or have id -1 are dropped. The table is then queried for the room's rows whose _id
     * lies between the smallest and largest remaining ids. A row is reported when the in-memory
     * fromName, state or countDelivered is non-null and differs from it, or when its stored
     * translation is non-null and differs from the in-memory one. Each in-memory messageId must be
     * non-null.
     */
    public List<ChatMessageV2> getUpdatedChatMessage(final String roomId, List<ChatMessageV2> chatMessages) {
        List<ChatMessageV2> updatedChatMessages = com.google.common.collect.Lists.newLinkedList();

        if (chatMessages == null || chatMessages.isEmpty()) {
            return updatedChatMessages;
        }

        if (roomId == null) {
            return updatedChatMessages;
        }

        Collection<ChatMessageV2> collectionChatMessageV2 = Collections2.filter(chatMessages, new Predicate<ChatMessageV2>() {
            @Override
            public boolean apply(ChatMessageV2 input) {
                return input != null && input.id != -1L;
            }
        });

        if (collectionChatMessageV2.isEmpty()) {
            return updatedChatMessages;
        }

        List<ChatMessageV2> listChatMessageV2 = com.google.common.collect.Lists.newArrayList(collectionChatMessageV2);

        int size = listChatMessageV2.size();

        // The first and last elements only seed the bounds. The scan below replaces them, so the
        // input need not be sorted. For example, ids [40, 42, 41] give min 40 and max 42.
        long min = listChatMessageV2.get(0).id;
        long max = listChatMessageV2.get(size - 1).id;

        for (ChatMessageV2 m : listChatMessageV2) {
            if (m.id < min) {
                min = m.id;
            }

            if (m.id > max) {
                max = m.id;
            }
        }

        String whereClause = String.format("%s=? AND (%s >= ? AND %s <= ?)", COL_ROOM_ID, COL_ID, COL_ID);

        String selectionArgs[] = {roomId, String.valueOf(min), String.valueOf(max)};

        Cursor cursor = mDb.query(TABLE_NAME_CHAT_MESSAGE, null, whereClause, selectionArgs, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                final ChatMessageV2 cursorChatMessage = getChatMessageFromCursor(cursor);

                for (ChatMessageV2 m : listChatMessageV2) {
                    // Matches by message id, not _id. After the first match is compared, the inner
                    // loop stops, so a duplicated message id is checked only once per row.
                    if (!m.messageId.equals(cursorChatMessage.messageId)) {
                        continue;
                    }

                    boolean fromNameUpdated = false;
                    boolean stateUpdated = false;
                    boolean countDeliveredUpdated = false;
                    boolean translatedTextUpdated = false;

                    if (m.fromName != null && !m.fromName.equals(cursorChatMessage.fromName)) {
                        fromNameUpdated = true;
                    }

                    if (m.state != null && !m.state.equals(cursorChatMessage.state)) {
                        stateUpdated = true;
                    }

                    if (m.countDelivered != null && !m.countDelivered.equals(cursorChatMessage.countDelivered)) {
                        countDeliveredUpdated = true;
                    }

                    // The translation is compared from the stored side. A translation that appears
                    // in or changes in the table is reported, but a stored translation that became
                    // null is not.
                    if (cursorChatMessage.messageTrans != null && !cursorChatMessage.messageTrans.equals(m.messageTrans)) {
                        translatedTextUpdated = true;
                    }

                    if ((fromNameUpdated)
                            || (stateUpdated)
                            || (countDeliveredUpdated)
                            || (translatedTextUpdated)) {
                        updatedChatMessages.add(cursorChatMessage);
                    }

                    break;
                }
            }
            cursor.close();
        }

        return updatedChatMessages;
    }

    /**
     * Newest message in the room, by _id, whose sender differs from memberId, or null.
     * SQLiteDatabase.query appends the selection after WHERE, so the ORDER BY and LIMIT placed in
     * it still take effect.
     */
    public ChatMessageV2 getLastOppChatMessage(Long memberId, String roomId) {
        Cursor cursor = mDb.query(TABLE_NAME_CHAT_MESSAGE, null, COL_ROOM_ID + "=? AND " + COL_FROM_ID + "!=?" + " ORDER BY " +COL_ID+ " DESC LIMIT 1", new String[] {roomId, String.valueOf(memberId)}, null, null, null);
        ChatMessageV2 chatMessage = null;
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                chatMessage = getChatMessageFromCursor(cursor);
            }
            cursor.close();
        }
        return chatMessage;
    }

    /**
     * Newest message of the room by _id, or null for an empty room. The ORDER BY is placed inside
     * the selection, as in getLastOppChatMessage.
     */
    public ChatMessageV2 getLastMessage(String roomId) {
        Cursor cursor = mDb.query(TABLE_NAME_CHAT_MESSAGE, null, COL_ROOM_ID + "=?  ORDER BY " +COL_ID+ " DESC LIMIT 1", new String[] {roomId}, null, null, null);
        ChatMessageV2 chatMessage = null;
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                chatMessage = getChatMessageFromCursor(cursor);
            }
            cursor.close();
        }
        return chatMessage;
    }

    /**
     * Needs a cursor over full message rows. getColumnIndex returns -1 for a column that was not
     * selected, and the getter then fails, so queries that pick single columns cannot use this
     * mapper. State.valueOf throws on a missing or unknown state name. correctionCollapsed is true
     * only for a stored 1. extra is left unset.
     */
    private ChatMessageV2 getChatMessageFromCursor(Cursor cursor) {
        ChatMessageV2 chatMessage = new ChatMessageV2();
        chatMessage.fromId = cursor.getLong(cursor.getColumnIndex(COL_FROM_ID));
        chatMessage.fromName = cursor.getString(cursor.getColumnIndex(COL_FROM_NAME));
        chatMessage.roomId = cursor.getString(cursor.getColumnIndex(COL_ROOM_ID));
        chatMessage.message = cursor.getString(cursor.getColumnIndex(COL_MESSAGE));
        chatMessage.messageId = cursor.getString(cursor.getColumnIndex(COL_MESSAGE_ID));
        chatMessage.messageTrans = cursor.getString(cursor.getColumnIndex(COL_MESSAGE_TRANS));
        chatMessage.messageTransGray = cursor.getString(cursor.getColumnIndex(COL_MESSAGE_TRANS_GRAY));
        chatMessage.correctionCollapsed = cursor.getInt(cursor.getColumnIndex(COL_CORRECTION_COLLAPSED)) == 1;
        chatMessage.date = cursor.getLong(cursor.getColumnIndex(COL_DATE));
        chatMessage.state = ChatMessageV2.State.valueOf(cursor.getString(cursor.getColumnIndex(COL_STATE)));
        chatMessage.countDelivered = cursor.getInt(cursor.getColumnIndex(COL_COUNT_DELIVERED));
        chatMessage.imageLocalPath = cursor.getString(cursor.getColumnIndex(COL_IMAGE_LOCAL_PATH));
        chatMessage.imageUrl = cursor.getString(cursor.getColumnIndex(COL_IMAGE_URL));
        chatMessage.id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        chatMessage.type = cursor.getString(cursor.getColumnIndex(COL_CONTENT_TYPE));
        chatMessage.duration = cursor.getString(cursor.getColumnIndex(COL_DURATION));
        chatMessage.transcription = cursor.getString(cursor.getColumnIndex(COL_TRANSCRIPTION));
        chatMessage.transliteration = cursor.getString(cursor.getColumnIndex(COL_TRANSLITERATION));
        chatMessage.correction = cursor.getString(cursor.getColumnIndex(COL_CORRECTION));
        chatMessage.phrase = cursor.getString(cursor.getColumnIndex(COL_PHRASE));
        chatMessage.note = cursor.getString(cursor.getColumnIndex(COL_NOTE));
        chatMessage.contentLang = cursor.getString(cursor.getColumnIndex(COL_CONTENT_LANG));
        chatMessage.leEventType = cursor.getString(cursor.getColumnIndex(COL_LE_EVENT_TYPE));
        chatMessage.sticker = cursor.getString(cursor.getColumnIndex(COL_STICKER));

        return chatMessage;
    }

    /**
     * Rooms of one type for this owner, newest date first. The finally block closes the cursor
     * even if mapping a row throws.
     */
    public List<ChatRoomV2> getChatRoomList(long memberAccount, ChatRoomV2.Type type) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_ROOM + " WHERE " + COL_TYPE + "=? AND " + COL_OWNER_USER_ID + "=?" + " ORDER BY " + COL_DATE + " DESC", new String[] {type.name(), String.valueOf(memberAccount)});
        List<ChatRoomV2> chatRooms = Lists.newArrayList();
        if(cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    chatRooms.add(getChatRoomFromCursor(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return chatRooms;
    }

    /**
     * Runs the same query as getChatRoomList(long, Type) and returns the same rooms in the same
     * order.
     */
    public List<ChatRoomV2> getUnusedChatRoomList(long memberAccount, ChatRoomV2.Type type) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_ROOM + " WHERE " + COL_TYPE + "=? AND " + COL_OWNER_USER_ID + "=?" + " ORDER BY " + COL_DATE + " DESC", new String[] {type.name(), String.valueOf(memberAccount)});
        List<ChatRoomV2> chatRooms = Lists.newArrayList();
        if(cursor != null) {
            while (cursor.moveToNext()) {
                chatRooms.add(getChatRoomFromCursor(cursor));
            }
            cursor.close();
        }
        return chatRooms;
    }

    /**
     * STANDARD and PENPAL rooms of this owner, newest date first. RANDOM rooms and any other types
     * are left out.
     */
    public List<ChatRoomV2> getChatRoomList(long memberAccount) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_ROOM + " WHERE (" + COL_TYPE + "=? or " + COL_TYPE + "=?) and " + COL_OWNER_USER_ID + "=?" + " ORDER BY " + COL_DATE + " DESC", new String[] {ChatRoomV2.Type.STANDARD.name(), ChatRoomV2.Type.PENPAL.name(), String.valueOf(memberAccount)});
        List<ChatRoomV2> chatRooms = Lists.newArrayList();
        if(cursor != null) {
            while (cursor.moveToNext()) {
                chatRooms.add(getChatRoomFromCursor(cursor));
            }
            cursor.close();
        }
        return chatRooms;
    }

    /**
     * Same selection and order as getChatRoomList(long). The table alias "a" is not referenced
     * anywhere else in the query.
     */
    public List<ChatRoomV2> getEnableChatRoomList(long memberAccount) {
        Cursor cursor = mDb.rawQuery("SELECT * from "  + TABLE_NAME_CHAT_ROOM + " as a WHERE (" + COL_TYPE + "=? or " + COL_TYPE + "=?) and " + COL_OWNER_USER_ID + "=?" + " ORDER BY " + COL_DATE + " DESC", new String[] {ChatRoomV2.Type.STANDARD.name(), ChatRoomV2.Type.PENPAL.name(), String.valueOf(memberAccount)});
        List<ChatRoomV2> chatRooms = Lists.newArrayList();
        if(cursor != null) {
            while (cursor.moveToNext()) {
                chatRooms.add(getChatRoomFromCursor(cursor));
            }
            cursor.close();
        }
        return chatRooms;
    }

    /**
     * STANDARD and PENPAL rooms still flagged new, newest first. The flag is set by createRoom for
     * a first insert and cleared by updateRoomStatus.
     */
    public List<ChatRoomV2> getNewChatRoomList(long memberAccount) {
        Cursor cursor = mDb.rawQuery("SELECT * from "  + TABLE_NAME_CHAT_ROOM + " as a WHERE (" + COL_TYPE + "=? or " + COL_TYPE + "=?) and " + COL_OWNER_USER_ID + "=?" + " AND " + COL_ISNEW + " = 1" + " ORDER BY " + COL_DATE + " DESC", new String[] {ChatRoomV2.Type.STANDARD.name(), ChatRoomV2.Type.PENPAL.name(), String.valueOf(memberAccount)});
        List<ChatRoomV2> chatRooms = Lists.newArrayList();
        if(cursor != null) {
            while (cursor.moveToNext()) {
                chatRooms.add(getChatRoomFromCursor(cursor));
            }
            cursor.close();
        }
        return chatRooms;
    }

    /**
     * Every room of the owner, of any type, newest date first. clearChatDb uses this list to
     * decide which room ids to wipe.
     */
    public List<ChatRoomV2> getChatAllRoomList(long memberAccount) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_ROOM + " WHERE "+ COL_OWNER_USER_ID + "=?" + " ORDER BY " + COL_DATE + " DESC", new String[] {String.valueOf(memberAccount)});
        List<ChatRoomV2> chatRooms = Lists.newArrayList();
        if(cursor != null) {
            while (cursor.moveToNext()) {
                chatRooms.add(getChatRoomFromCursor(cursor));
            }
            cursor.close();
        }
        return chatRooms;
    }

    /**
     * Same rows as getChatAllRoomList, without an ORDER BY, so the order is whatever SQLite
     * returns.
     */
    public List<ChatRoomV2> getAllChatRoomList(Long ownerUserId) {
        Cursor cursor = mDb.query(TABLE_NAME_CHAT_ROOM, null, COL_OWNER_USER_ID + "=?", new String[] {String.valueOf(ownerUserId)}, null, null, null);
        List<ChatRoomV2> chatRooms = Lists.newArrayList();
        if(cursor != null) {
            while (cursor.moveToNext()) {
                chatRooms.add(getChatRoomFromCursor(cursor));
            }
            cursor.close();
        }
        return chatRooms;
    }
    /**
     * Renames a room id in both tables inside one transaction, so the room and its messages stay
     * linked. It matches on room id alone, across owners. If either update throws, both are rolled
     * back and the exception propagates.
     */
    public void updateChatRoomId(String fromId, String id) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_ROOM_ID, id);
            try {
                mDb.beginTransaction();
                mDb.update(TABLE_NAME_CHAT_ROOM, values, COL_ROOM_ID + "=?", new String[]{fromId});
                mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_ROOM_ID + "=?", new String[]{fromId});
                mDb.setTransactionSuccessful();
            }finally {
                mDb.endTransaction();

            }
        }
    }

    /**
     * Overwrites the row for (roomId, memberAccount) with the fields of chatRoom, including
     * chatRoom.roomId. A different id there renames the room row but not its messages. A null
     * lastChat leaves the stored one in place, and a null title is replaced with the app's "new
     * chat" string. Owner, new flag, LE state, LE info and temp message are not written.
     */
    public void updateChatRoom(String roomId, ChatRoomV2 chatRoom, Long memberAccount) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_ROOM_ID, chatRoom.roomId);
            values.put(COL_TYPE, chatRoom.type.name());
            values.put(COL_DATE, chatRoom.date);
            values.put(COL_JSON_MEMBERS, new Gson().toJson(chatRoom.members));
            values.put(COL_IS_MUC, chatRoom.isMuc ? 1 : 0);
            values.put(COL_IS_FAVORITE, chatRoom.isFavorite ? 1 : 0);
            values.put(COL_CREATOR, chatRoom.creator);
            if (chatRoom.lastChat != null) {
                values.put(COL_LAST_CHAT, new Gson().toJson(chatRoom.lastChat));
            }
            values.put(COL_BADGE, chatRoom.badge);
            if (chatRoom.title == null) {
                values.put(COL_TITLE, mContext.getString(R.string.new_chat));
            } else {
                values.put(COL_TITLE, chatRoom.title);
            }

            values.put(COL_DISPLAYED_UNTIL, chatRoom.displayedUntil);
            values.put(COL_RATING, chatRoom.rating);
            values.put(COL_SEND_LANG, chatRoom.sendLang);
            values.put(COL_RECEIVE_LANG, chatRoom.receiveLang);
            values.put(COL_PHRASE_LANG, chatRoom.phraseLang);
            values.put(COL_PHRASE_TARGET_LANG, chatRoom.phraseTargetLang);
            mDb.update(TABLE_NAME_CHAT_ROOM, values, COL_ROOM_ID + "=? AND " + COL_OWNER_USER_ID + " =? ", new String[]{roomId, String.valueOf(memberAccount)});
        }
    }

    /**
     * First one-to-one room of the given type owned by memberAccount whose member list contains
     * toMemberId, or null. The query has no ORDER BY, so when several rooms match, the row order
     * from SQLite decides which one is returned.
     */
    public ChatRoomV2 getChatRoom(Long memberAccount, Long toMemberId, ChatRoomV2.Type type) {
        ChatRoomV2 chatRoom = null;
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_ROOM + " WHERE "+ COL_OWNER_USER_ID + "=? AND " + COL_TYPE + "=? AND " + COL_IS_MUC + "=0 ", new String[] {String.valueOf(memberAccount), type.name()});
        if(cursor != null) {
            while (cursor.moveToNext()) {
                ChatRoomV2 tempRoom = getChatRoomFromCursor(cursor);
                if (tempRoom.members != null && tempRoom.members.contains(toMemberId)) {
                    chatRoom = tempRoom;
                    break;
                }
            }
            cursor.close();
        }
        return chatRoom;
    }

    /**
     * Single room for this id and owner, or null. The finally block closes the cursor on both
     * outcomes.
     */
    public ChatRoomV2 getChatRoom(String roomId, Long memberId) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_ROOM + " WHERE " + COL_ROOM_ID + "=? AND "+ COL_OWNER_USER_ID + " = ?", new String[] {roomId, String.valueOf(memberId)});
        try {
            return cursor.moveToFirst() ? getChatRoomFromCursor(cursor) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks a room up by its _id row key instead of by room id, with no owner filter.
     */
    public ChatRoomV2 getChatRoom(Long id) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT_ROOM + " WHERE " + COL_ID + "=?", new String[] {String.valueOf(id)});
        try {
            return cursor.moveToFirst() ? getChatRoomFromCursor(cursor) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Defaults to STANDARD when no room row has this id. Otherwise it returns the first matching
     * row's type, matched by room id alone. String.valueOf turns a null roomId into the text
     * "null".
     */
    private ChatRoomV2.Type getChatRoomType(String roomId) {
        ChatRoomV2.Type type = ChatRoomV2.Type.STANDARD;
        Cursor cursor = mDb.rawQuery("SELECT " + COL_TYPE + " FROM " + TABLE_NAME_CHAT_ROOM + " WHERE "  + COL_ROOM_ID + "=?", new String[] {String.valueOf(roomId)});
        try {
            if (cursor.moveToFirst()) {
                type = ChatRoomV2.Type.valueOf(cursor.getString(cursor.getColumnIndex(COL_TYPE)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return type;
    }

    /**
     * Lowers the delivered counter when a message is reported as displayed. The displayed
     * message's row is looked up first. If the room is not found for this owner, the method stops.
     * If the message id is not stored in the room, moveToFirst fails and no row changes.
     */
    public void messageDelivered(String roomId, String messageGroupId, Long memberAccount) {
        Cursor cursor = mDb.query(TABLE_NAME_CHAT_MESSAGE, new String[]{COL_ID}, COL_ROOM_ID + "=? AND " + COL_MESSAGE_ID + "=?", new String[]{roomId, messageGroupId}, null, null, null);
        ChatRoomV2 chatRoom = getChatRoom(roomId, memberAccount);
        if (chatRoom == null) {
            cursor.close();
            return;
        }
        synchronized (DB_NAME) {
            if (cursor != null) {
                if (chatRoom.isMuc) {
                    if (cursor.moveToFirst()) {
                        Long rowIdLarge = cursor.getLong(cursor.getColumnIndex(COL_ID));
                        Long rowIdSmall = getChatLastId(roomId);
                        if (rowIdSmall > 0) {
                            // The CASE lowers each count by one but never below zero. For example,
                            // 2 becomes 1, 1 becomes 0, and 0 stays 0.
                            mDb.execSQL("UPDATE " + TABLE_NAME_CHAT_MESSAGE + " SET " + COL_COUNT_DELIVERED + " = CASE WHEN " + COL_COUNT_DELIVERED + " > 0 THEN " + COL_COUNT_DELIVERED + "-1 ELSE 0 END WHERE " + COL_ROOM_ID + "=? AND " + COL_ID + " between ? AND ?", new Object[]{roomId, rowIdSmall, rowIdLarge});
                        } else {
                            mDb.execSQL("UPDATE " + TABLE_NAME_CHAT_MESSAGE + " SET " + COL_COUNT_DELIVERED + " = CASE WHEN " + COL_COUNT_DELIVERED + " > 0 THEN " + COL_COUNT_DELIVERED + "-1 ELSE 0 END WHERE " + COL_ROOM_ID + "=? AND " + COL_ID + " <= ?", new Object[]{roomId, rowIdLarge});
                        }
                    }
                } else {
                    // One-to-one room: the displayed message and every earlier message in the
                    // room, by _id, are decremented.
                    if (cursor.moveToFirst()) {
                        Long rowIdLarge = cursor.getLong(cursor.getColumnIndex(COL_ID));
                        Long rowIdSmall = getChatLastId(roomId);
                        mDb.execSQL("UPDATE " + TABLE_NAME_CHAT_MESSAGE + " SET " + COL_COUNT_DELIVERED + " = CASE WHEN " + COL_COUNT_DELIVERED + " > 0 THEN " + COL_COUNT_DELIVERED + "-1 ELSE 0 END WHERE " + COL_ROOM_ID + "=? AND " + COL_ID + " <= ?", new Object[]{roomId, rowIdLarge});
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Rebuilds every delivered counter of the room from zero in one transaction. It first adds m -
     * 1 passes, then one pass for each member other than the saved account. For each member,
     * messages with a higher _id than the member's displayed message gain one, while every message
     * gains one when the member has no entry or that message is not stored. For example, with _id
     * 1 to 5, m = 1, member A displayed up to _id 3 and member B having no entry, the counts
     * become 1, 1, 1, 2, 2.
     */
    public void increaseMessageDeliveredCount(String roomId, String messageGroupId, int m, Set<Long> memberIds, RespGetEvent.RoomEvent roomEvent) {
        synchronized (DB_NAME){
            try{
                mDb.beginTransaction();
                // Resetting first makes the result independent of earlier counts, so repeated
                // calls with the same input give the same numbers.
                mDb.execSQL("UPDATE " + TABLE_NAME_CHAT_MESSAGE + " SET " + COL_COUNT_DELIVERED + "=0 WHERE " + COL_ROOM_ID + "=?", new Object[]{roomId});
                // Runs m - 1 times, so m of 1 or less adds nothing. Each pass raises counts by one
                // for the messages chosen below.
                for (int i = 0; i < m - 1; i++) {
                    // Without a message id, every message of the room gains one on this pass.
                    if (messageGroupId == null) {
                        mDb.execSQL("UPDATE " + TABLE_NAME_CHAT_MESSAGE  + " SET " + COL_COUNT_DELIVERED + "=" + COL_COUNT_DELIVERED + "+1 WHERE " + COL_ROOM_ID + "=?", new Object[] {roomId});
                    } else {
                        Cursor cursor = null;
                        try {
                            cursor = mDb.query(TABLE_NAME_CHAT_MESSAGE, new String[]{COL_ID}, COL_ROOM_ID + "=? AND " + COL_MESSAGE_ID + "=?", new String[]{roomId, messageGroupId}, null, null, null);
                            if (cursor != null) {
                                if (cursor.getCount() != 0) {
                                    if (cursor.moveToFirst()) {
                                        Long rowId = cursor.getLong(cursor.getColumnIndex(COL_ID));
                                        Long chatLastId = getChatLastId(roomId);
                                        // only messages after the displayed one are counted
                                        if (chatLastId >= rowId && chatLastId != 0) {
                                            mDb.execSQL("UPDATE " + TABLE_NAME_CHAT_MESSAGE + " SET " + COL_COUNT_DELIVERED + "=" + COL_COUNT_DELIVERED + "+1 WHERE " + COL_ID + " > ? AND " + COL_ROOM_ID + " = ?", new Object[]{String.valueOf(rowId), roomId});
                                        } else {
                                            mDb.execSQL("UPDATE " + TABLE_NAME_CHAT_MESSAGE + " SET " + COL_COUNT_DELIVERED + "=" + COL_COUNT_DELIVERED + "+1 WHERE " + COL_ROOM_ID + " = ?", new Object[]{roomId});
                                        }
                                    }
                                } else {
                                    // The message id is not stored locally. The _id > 0 condition
                                    // selects the room's rows with a positive _id, so each of them
                                    // gains one.
                                    mDb.execSQL("UPDATE " + TABLE_NAME_CHAT_MESSAGE + " SET " + COL_COUNT_DELIVERED + "=" + COL_COUNT_DELIVERED + "+1 WHERE " + COL_ID + " > ? AND " + COL_ROOM_ID + " = ?", new Object[]{"0", roomId});
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
                // memberIds is iterated as given. The saved account's own user id is skipped, so
                // the local user never counts toward a message.
                for (Long memberId : memberIds) {
                    if (memberId.equals(Account.getSavedAccount(mContext).userId)) {
                        continue;
                    }
                    // roomEvent.displayedMap must be non-null. A member missing from it is treated
                    // as having displayed nothing.
                    String displayedUntilGroupId = roomEvent.displayedMap.get(memberId);
                    if (displayedUntilGroupId == null) {
                        mDb.execSQL("UPDATE " + TABLE_NAME_CHAT_MESSAGE + " SET " + COL_COUNT_DELIVERED + "=" + COL_COUNT_DELIVERED + "+1 WHERE " + COL_ROOM_ID + "=?", new Object[] {roomId});
                        continue;
                    }
                    Cursor cursor = null;
                    try {
                        cursor = mDb.query(TABLE_NAME_CHAT_MESSAGE, new String[]{COL_ID}, COL_ROOM_ID + "=? AND " + COL_MESSAGE_ID + "=?", new String[]{roomId, displayedUntilGroupId}, null, null, null);
                        if (cursor != null) {
                            if (cursor.getCount() != 0) {
                                if (cursor.moveToFirst()) {
                                    Long rowId = cursor.getLong(cursor.getColumnIndex(COL_ID));
                                    Long chatLastId = getChatLastId(roomId);
                                    // A row found here has an _id no larger than the room's
                                    // maximum, so usually only messages after the displayed one
                                    // gain one.
                                    if (chatLastId >= rowId && chatLastId != 0) {
                                        mDb.execSQL("UPDATE " + TABLE_NAME_CHAT_MESSAGE + " SET " + COL_COUNT_DELIVERED + "=" + COL_COUNT_DELIVERED + "+1 WHERE " + COL_ID + " > ? AND " + COL_ROOM_ID + " = ?", new Object[]{String.valueOf(rowId), roomId});
                                    } else {
                                        mDb.execSQL("UPDATE " + TABLE_NAME_CHAT_MESSAGE + " SET " + COL_COUNT_DELIVERED + "=" + COL_COUNT_DELIVERED + "+1 WHERE " + COL_ROOM_ID + " = ?", new Object[]{roomId});
                                    }
                                }
                            } else {
                                mDb.execSQL("UPDATE " + TABLE_NAME_CHAT_MESSAGE + " SET " + COL_COUNT_DELIVERED + "=" + COL_COUNT_DELIVERED + "+1 WHERE " + COL_ID + " > ? AND " + COL_ROOM_ID + " = ?", new Object[]{"0", roomId});
                            }
                        }
                    }finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                }
                // Marks the reset and all increments to commit together. An exception skips this,
                // so the room's counts keep their old values.
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Runs without the DB_NAME lock, unlike the other overloads. A null imageUrl leaves the stored
     * URL in place. date is always written, so a null date stores NULL, which the mapper reads
     * back as 0.
     */
    public void updateMessageState(String roomId, String groupId, String type, ChatMessageV2.State status, Long date, String imageUrl) {
        ContentValues values = new ContentValues();
        values.put(COL_STATE, status.name());
        values.put(COL_CONTENT_TYPE, type);

        if (imageUrl != null) {
            values.put(COL_IMAGE_URL, imageUrl);
        }

        values.put(COL_DATE, date);
        mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_ROOM_ID + "=? AND " + COL_MESSAGE_ID + "=?", new String[]{roomId,groupId});
    }


    /**
     * Overwrites the local image path even when it is null, together with state and content type.
     */
    public void updateMessageState(String roomId, String groupId, String type, ChatMessageV2.State status, String imageLocalPath) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_STATE, status.name());
            values.put(COL_CONTENT_TYPE, type);
            values.put(COL_IMAGE_LOCAL_PATH, imageLocalPath);
            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_ROOM_ID + "=? AND " + COL_MESSAGE_ID + "=?", new String[]{roomId,groupId});
        }
    }

    /**
     * The only shown writer of the content language column, which getChatMessageFromCursor reads
     * back into contentLang.
     */
    public void updateMessageLang(String roomId, String groupId, String lang) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_CONTENT_LANG, lang);
            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_ROOM_ID + "=? AND " + COL_MESSAGE_ID + "=?", new String[]{roomId,groupId});
        }
    }

    /**
     * Changes only the state. Its enum name must be one that State.valueOf accepts when the row is
     * read back.
     */
    public void updateMessageState(String roomId, String groupId, ChatMessageV2.State status) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_STATE, status.name());
            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_ROOM_ID + "=? AND " + COL_MESSAGE_ID + "=?", new String[]{roomId,groupId});
        }
    }

    /**
     * Sets rating to 1 on every row with this room id, for all owners.
     */
    public void updateRating(String roomId) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_RATING, 1);
            mDb.update(TABLE_NAME_CHAT_ROOM, values, COL_ROOM_ID + "=?", new String[]{roomId});
        }
    }

    public void updateMessageImageUrl(String roomId, String groupId, String imageUrl, String type) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_IMAGE_URL, imageUrl);
            values.put(COL_CONTENT_TYPE, type);
            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_ROOM_ID + "=? AND " + COL_MESSAGE_ID + "=?", new String[]{roomId,groupId});
        }
    }

    /**
     * Changes the message's date. This affects getFirstChatMessage, which orders by date, but not
     * the paging methods, which order by _id.
     */
    public void updateMessageDate(String roomId, String groupId, Long date) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_DATE, date);
            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_ROOM_ID + "=? AND " + COL_MESSAGE_ID + "=?", new String[]{roomId, groupId});
        }
    }

    /**
     * Needs a cursor over full room rows. Members and lastChat are parsed back from their JSON
     * text, and a stored "null" yields null. Type.valueOf throws on an unknown type name. Boolean
     * columns are true only for a stored 1.
     */
    public ChatRoomV2 getChatRoomFromCursor(Cursor cursor) {
        ChatRoomV2 chatRoom = new ChatRoomV2();
        chatRoom.id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        chatRoom.creator = cursor.getLong(cursor.getColumnIndex(COL_CREATOR));
        chatRoom.ownerUserId = cursor.getLong(cursor.getColumnIndex(COL_OWNER_USER_ID));
        chatRoom.type = ChatRoomV2.Type.valueOf(cursor.getString(cursor.getColumnIndex(COL_TYPE)));
        chatRoom.badge = cursor.getInt(cursor.getColumnIndex(COL_BADGE));
        chatRoom.roomId = cursor.getString(cursor.getColumnIndex(COL_ROOM_ID));
        chatRoom.members = new Gson().fromJson(cursor.getString(cursor.getColumnIndex(COL_JSON_MEMBERS)), new TypeToken<List<Long>>(){}.getType());
        chatRoom.title = cursor.getString(cursor.getColumnIndex(COL_TITLE));
        chatRoom.date = cursor.getLong(cursor.getColumnIndex(COL_DATE));
        chatRoom.isMuc = cursor.getInt(cursor.getColumnIndex(COL_IS_MUC)) == 1;
        chatRoom.isFavorite = cursor.getInt(cursor.getColumnIndex(COL_IS_FAVORITE)) == 1;
        chatRoom.lastChat = new Gson().fromJson(cursor.getString(cursor.getColumnIndex(COL_LAST_CHAT)), ChatMessageV2.class);
        chatRoom.displayedUntil = cursor.getString(cursor.getColumnIndex(COL_DISPLAYED_UNTIL));
        chatRoom.rating = cursor.getInt(cursor.getColumnIndex(COL_RATING));
        chatRoom.isNew = cursor.getInt(cursor.getColumnIndex(COL_ISNEW));
        chatRoom.leState = cursor.getInt(cursor.getColumnIndex(COL_LE_STATE));
        chatRoom.leInfo = cursor.getString(cursor.getColumnIndex(COL_LE_INFO));
        chatRoom.tempMessage = cursor.getString(cursor.getColumnIndex(COL_TEMP_MESSAGE));
        chatRoom.sendLang = cursor.getString(cursor.getColumnIndex(COL_SEND_LANG));
        chatRoom.receiveLang = cursor.getString(cursor.getColumnIndex(COL_RECEIVE_LANG));
        chatRoom.phraseLang = cursor.getString(cursor.getColumnIndex(COL_PHRASE_LANG));
        chatRoom.phraseTargetLang = cursor.getString(cursor.getColumnIndex(COL_PHRASE_TARGET_LANG));

        return chatRoom;
    }

    /**
     * Resets the badge for every row with this room id, whatever the owner.
     */
    public void clearRoomBadge(String roomId) {
        synchronized (DB_NAME) {
            mDb.execSQL("UPDATE " + TABLE_NAME_CHAT_ROOM + " SET " + COL_BADGE + "=0 WHERE " + COL_ROOM_ID + "=?", new Object[]{roomId});
        }
    }

    /**
     * Changes here are reported by getUpdatedChatMessage, which compares the stored translation
     * with the in-memory copy.
     */
    public void updateTranslatedText(String roomId, String groupId, String translatedText) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_MESSAGE_TRANS, translatedText);
            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_ROOM_ID + "=? AND " + COL_MESSAGE_ID + "=?", new String[]{roomId,groupId});
        }
    }

    public void updateGrayTranslatedText(String roomId, String groupId, String translatedText) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_MESSAGE_TRANS_GRAY, translatedText);
            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_ROOM_ID + "=? AND " + COL_MESSAGE_ID + "=?", new String[]{roomId, groupId});
        }
    }

    /**
     * Addresses the message by _id and stores 1 or 0, which the mapper reads back as true only for
     * 1.
     */
    public void updateCorrectionCollapsed(Long id, boolean collapsed) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_CORRECTION_COLLAPSED, collapsed ? 1 : 0);
            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_ID + "=?", new String[] {String.valueOf(id)});
        }
    }

    /**
     * Stores the last displayed message id on every room row with this room id.
     * getChatRoomFromCursor reads it back as displayedUntil.
     */
    public void updateLastDisplayedMessageId(String roomId, String lastChatId) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_DISPLAYED_UNTIL, lastChatId);
            mDb.update(TABLE_NAME_CHAT_ROOM, values, COL_ROOM_ID + "=?", new String[]{roomId});
        }
    }

    /**
     * Returns the highest _id in the room. max() always yields one row, and for a room with no
     * messages its NULL is read as 0, so 0 means the room has no messages. A query error is
     * printed and also returns 0.
     */
    public long getChatLastId (String roomId) {
        synchronized (DB_NAME) {
            Cursor cursor = mDb.rawQuery("select max(_id) from " + TABLE_NAME_CHAT_MESSAGE + " where " + COL_ROOM_ID + " =?", new String[]{roomId});
            long chatId = 0;
            try {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    chatId = cursor.getInt(0);
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return chatId;
        }
    }

    /**
     * Like the other per-message setters below, this one matches by message id alone, so a message
     * id stored in several rooms is changed in all of them.
     */
    public void updateTranscription(String groupId, String transcription) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_TRANSCRIPTION, transcription);
            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_MESSAGE_ID + "=?", new String[]{groupId});
        }
    }

    /**
     * Overwrites the transliteration of every row with this message id. A null value stores NULL.
     */
    public void updateTransliteration(String groupId, String transliteration) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_TRANSLITERATION, transliteration);
            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_MESSAGE_ID + "=?", new String[]{groupId});
        }
    }

    /**
     * Overwrites the correction text for this message id across rooms. The collapsed flag is a
     * separate column set by updateCorrectionCollapsed.
     */
    public void updateCorrection(String groupId, String correction) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_CORRECTION, correction);
            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_MESSAGE_ID + "=?", new String[]{groupId});
        }
    }
    /**
     * Stores the phrase for this message id. insertChat and insertSyncChat also write it, and the
     * mapper reads it back.
     */
    public void updatePhrase(String groupId, String phrase) {
        synchronized (DB_NAME){
            ContentValues values = new ContentValues();
            values.put(COL_PHRASE, phrase);
            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_MESSAGE_ID + "=?" , new String[]{groupId});
        }
    }

    /**
     * Stores the note for this message id in every room where that id occurs.
     */
    public void updateNote(String groupId, String note) {
        synchronized (DB_NAME){
            ContentValues values = new ContentValues();
            values.put(COL_NOTE, note);
            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_MESSAGE_ID + "=?" , new String[]{groupId});
        }
    }

    /**
     * Duration is stored as a string, the same way the insert methods and the mapper handle it.
     */
    public void updateDuration(String groupId, String duration) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_DURATION, duration);
            mDb.update(TABLE_NAME_CHAT_MESSAGE, values, COL_MESSAGE_ID + "=?", new String[]{groupId});
        }
    }

    @Override
    public void finalize() throws Throwable {
        mDb.close();
        super.finalize();
    }

    /**
     * Clears the new flag for every row with this room id, which removes the room from
     * getNewChatRoomList.
     */
    public void updateRoomStatus(String roomId) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_ISNEW, 0);
            mDb.update(TABLE_NAME_CHAT_ROOM, values, COL_ROOM_ID + "=?", new String[]{roomId});
        }
    }

    /**
     * Sets both LE columns together, for every owner's row with this room id.
     */
    public void updateLeState(String roomId, String leInfo, int leState) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_LE_STATE, leState);
            values.put(COL_LE_INFO, leInfo);
            mDb.update(TABLE_NAME_CHAT_ROOM, values, COL_ROOM_ID + "=?", new String[]{roomId});
        }
    }

    /**
     * The only shown writer of the temp message column, which getChatRoomFromCursor reads into
     * tempMessage.
     */
    public void updateRoomTempMessage(String roomId, String message) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_TEMP_MESSAGE, message);
            mDb.update(TABLE_NAME_CHAT_ROOM, values, COL_ROOM_ID + "=?", new String[]{roomId});
        }
    }

    /**
     * Unlike most room setters, this one is limited to the given owner's row. updateChatRoom
     * writes these same two columns as well.
     */
    public void updateChatRoomLanguage(String roomId, String phraseLang, String phraseTargetLang, Long ownerUserId) {
        synchronized (DB_NAME) {
            ContentValues values = new ContentValues();
            values.put(COL_PHRASE_LANG, phraseLang);
            values.put(COL_PHRASE_TARGET_LANG, phraseTargetLang);
            mDb.update(TABLE_NAME_CHAT_ROOM, values, COL_ROOM_ID + "=? AND " + COL_OWNER_USER_ID + " =? ", new String[]{roomId, String.valueOf(ownerUserId)});
        }
    }

    /**
     * Counts this sender's messages in the room. count() always returns one row, and any exception
     * is ignored, so 0 is returned when the query fails.
     */
    public int getMessageCount(String roomId, Long senderId) {
        int messageCount = 0;
        Cursor cursor = mDb.rawQuery("SELECT count(" + COL_ID + ") as messageCount FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_ROOM_ID + " = ? AND "+ COL_FROM_ID + " =?", new String[] {roomId, String.valueOf(senderId)});
        try {
            if (cursor.moveToFirst()) {
                messageCount = cursor.getInt(cursor.getColumnIndex("messageCount"));
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messageCount;
    }

    /**
     * Counts all messages in the room. It returns 0 for an empty room and also when the query
     * throws.
     */
    public int getMessageCount(String roomId) {
        int messageCount = 0;
        Cursor cursor = mDb.rawQuery("SELECT count(" + COL_ID + ") as messageCount FROM " + TABLE_NAME_CHAT_MESSAGE + " WHERE " + COL_ROOM_ID + " = ?", new String[] {roomId});
        try {
            if (cursor.moveToFirst()) {
                messageCount = cursor.getInt(cursor.getColumnIndex("messageCount"));
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messageCount;
    }
}
