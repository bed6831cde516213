/*
 * Chat room record that links a user to an opponent and keeps the last message, unread badge count
 * and date. Its type is limited to STANDARD or PENPAL.
 */
package com.velvonia.app.mgf.data;

public class ChatRoom {
    public Long id;
    public Long userId;
    public Type type;

    public Long opponentId;
    public String jid;
    public String opponentName;
    public ChatMessage lastChat;
    public Integer badge;
    public Long date;

    public enum Type {
        STANDARD, PENPAL
    }
}
