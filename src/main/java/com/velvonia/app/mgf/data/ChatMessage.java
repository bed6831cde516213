/*
 * A chat message with its text and translation, packet id, room, owner, delivery count, date, file
 * path and a send State.
 */
package com.velvonia.app.mgf.data;

public class ChatMessage {
    public enum State {
        SENDING, DELIVERED, DISPLAYED, FAILED, TEMP_DELIVERED
    }


    public Long id;

    public String message;
    public String messageTrans;

    public String messagePacketId;
    public Long chatRoomId;
    public Long ownerId;

    public Integer countDelivered;

    public Long date;

    public State state;

    public String filePath;

    /**
     * Equal if below 3 members are matched.
     */
    @Override
    public boolean equals(Object o) {
        // Calls equals on this message's own fields, so a null id here throws
        // NullPointerException. A null chatRoomId or messagePacketId also throws once the earlier
        // fields match, while null fields on the other message just give false.
        if (o instanceof ChatMessage) {
            ChatMessage another = (ChatMessage) o;

            return id.equals(another.id)
                    && chatRoomId.equals(another.chatRoomId)
                    && messagePacketId.equals(another.messagePacketId);
        }

        return false;
    }

}
