/*
 * Performs a one-time migration of chat rooms and messages from the old ChatDB into ChatDbV2.
 * integrate shows a non-cancelable progress dialog over the splash activity and runs the copy on a
 * new thread. After the copy returns, it saves the preference flag read by isIntegrated, then
 * dismisses the dialog and runs the callback on the UI thread. Callers use isIntegrated to decide
 * whether integrate is needed.
 */
package com.velvonia.app.mgf.chat.manager;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.SplashActivity;
import com.velvonia.app.mgf.chat.ChatDB;
import com.velvonia.app.mgf.chat.ChatDbV2;
import com.velvonia.app.mgf.chat.ChatHelper;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatMessage;
import com.velvonia.app.mgf.data.ChatMessageV2;
import com.velvonia.app.mgf.data.ChatRoom;
import com.velvonia.app.mgf.data.ChatRoomV2;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.google.common.collect.Lists;

public class ChatIntegrator {
    /**
     * Held only while the dialog is built and the thread is started; the copy itself runs on that
     * thread, outside the lock.
     */
    private static final Object SYNC_INTEGRATE = new Object();

    public static boolean isIntegrated(Context context) {
        // Returns false until integrate has saved the flag.
        return (Boolean) Pref.load(context, "pref_key_bool_integrate_chat_v2", false);
    }

    public static void integrate(final SplashActivity activity, final Runnable doneCallback) {
        synchronized (SYNC_INTEGRATE) {
            // Avoids showing a dialog over an activity that is already going away; in that case
            // the callback is never run.
            if (activity.isFinishing())
                return;

            TalkDialog.Builder builder = new TalkDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle(R.string.info);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            ProgressBar progressBar = new ProgressBar(activity);
            root.addView(progressBar);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = 10;
            TextView label = new TextView(activity);
            label.setText(R.string.db_upgrading);
            root.addView(label, lp);
            builder.setContentView(root);
            final TalkDialog dialog = builder.create();
            dialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    copyOldDataToNewDb(activity);
                    // The flag is saved once copyOldDataToNewDb returns, even if individual rooms
                    // or messages failed, because those failures are caught inside it.
                    Pref.save(activity, "pref_key_bool_integrate_chat_v2", true);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            if (doneCallback != null)
                                doneCallback.run();
                        }
                    });
                }
            }).start();
        }
    }

    private static void copyOldDataToNewDb(Context context) {
        ChatDB chatDb = new ChatDB(context);
        ChatDbV2.initializeInstance(new ChatHelper(context), context);
        ChatDbV2.getInstance().openDatabase();
        ChatDbV2 chatDb2 = ChatDbV2.getInstance();

        Cursor c = chatDb.rawQuery("SELECT * FROM chat_room", null);
        // With no old rooms, both databases are closed and nothing in V2 is deleted.
        if (c.getCount() == 0) {
            c.close();
            chatDb.close();
            chatDb2.closeDatabase();
            return;
        }

        // Keeps V2 rows whose roomId starts with 'room'. Migrated rooms use the old numeric id, so
        // they fall into the deleted set, and a rerun starts from empty instead of adding
        // duplicates.
        chatDb2.execSql("DELETE FROM chat_room WHERE roomId NOT LIKE 'room%' ", null);
        chatDb2.execSql("DELETE FROM chat_message WHERE roomId NOT LIKE 'room%' ", null);

        while (c.moveToNext()) {
            ChatRoom cr = chatDb.getChatRoomFromCursor(c);
            ChatRoomV2 crv2 = new ChatRoomV2();
            // The V2 type is matched by enum constant name, so ChatRoomV2.Type needs a constant
            // with the same name as each old type.
            crv2.type = ChatRoomV2.Type.valueOf(cr.type.name());
            crv2.date = cr.date;
            crv2.badge = cr.badge;
            // Old rooms are always one-to-one: the opponent comes first, then the local user.
            crv2.members = Lists.newArrayList(new Long[]{cr.opponentId, cr.userId});
            crv2.isMuc = false;
            crv2.isFavorite = false;
            crv2.ownerUserId = cr.userId;
            // The title is the opponent's name followed by " (Old version)", which marks migrated
            // rooms in the list.
            crv2.title = cr.opponentName + " (Old version)";
            // Example: old room id 42 becomes roomId "42", which the delete above matches on a
            // later run.
            crv2.roomId = String.valueOf(cr.id);

            ChatMessageV2 cmv2 = new ChatMessageV2();
            // The stored last message is rebuilt only when the old room had one; otherwise
            // lastChat stays unset.
            if (cr.lastChat != null) {
                cmv2.message = cr.lastChat.message;
                cmv2.messageId = cr.lastChat.messagePacketId;
                cmv2.messageTrans = cr.lastChat.messageTrans;
                cmv2.date = cr.lastChat.date;
                cmv2.fromId = cr.opponentId;
                cmv2.fromName = cr.opponentName;
                // TEMP_DELIVERED has no counterpart and becomes DELIVERED; every other state maps
                // by name.
                cmv2.state = ChatMessageV2.State.valueOf((ChatMessage.State.TEMP_DELIVERED.equals(cr.lastChat.state) ? ChatMessage.State.DELIVERED : cr.lastChat.state).name());
                cmv2.roomId = crv2.roomId;
                cmv2.countDelivered = 1;
                crv2.lastChat = cmv2;
            }

            try {
                // If room creation fails, that room and all its messages are skipped by the
                // continue.
                chatDb2.createRoom(crv2, Account.getSavedAccount(context).userId);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            // Messages are selected by the old room id, so each one's chatRoomId equals cr.id and
            // the roomId set below matches crv2.roomId.
            Cursor cc = chatDb.rawQuery("SELECT * FROM chat_message WHERE chatRoomId=?", new String[]{String.valueOf(cr.id)});
            while (cc.moveToNext()) {
                ChatMessage cm = chatDb.getChatMessageFromCursor(cc);
                ChatMessageV2 cmv22 = new ChatMessageV2();
                cmv22.message = cm.message;
                cmv22.messageId = cm.messagePacketId;
                cmv22.messageTrans = cm.messageTrans;
                cmv22.date = cm.date;
                // The sender id comes from each message, but the sender name is always the
                // opponent's, even for the user's own messages.
                cmv22.fromId = cm.ownerId;
                cmv22.fromName = cr.opponentName;
                cmv22.state = ChatMessageV2.State.valueOf((ChatMessage.State.TEMP_DELIVERED.equals(cm.state) ? ChatMessage.State.DELIVERED : cm.state).name());
                cmv22.roomId = String.valueOf(cm.chatRoomId);
                cmv22.countDelivered = 1;

                try {
                    // A failed insert is printed and the loop moves on to the next message.
                    chatDb2.insertChat(cmv22.roomId, cmv22);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cc.close();
        }

        // Both databases are closed only after every room has been processed.
        c.close();
        chatDb.close();
        chatDb2.closeDatabase();
    }

}
