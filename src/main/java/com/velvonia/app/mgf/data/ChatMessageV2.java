/*
 * Plain mutable record for one chat message. It holds sender, text, correction and translation
 * fields, media references, timestamps and a delivery state. Its only behaviour is equality by
 * message identifier.
 */
package com.velvonia.app.mgf.data;

public class ChatMessageV2 {
    /**
     * Room type carried with the message. It uses the enum declared on ChatRoomV2, so changing
     * those constants also affects messages.
     */
    public ChatRoomV2.Type extra;
    public Long fromId;
    public String fromName;
    public String message;
    public String correction;
    public String note;
    public String phrase;
    public String transliteration;
    public String contentLang;
    public Boolean correctionCollapsed;
    public String roomId;
    public String messageId;
    public Integer countDelivered;
    public String leEventType;
    public CharSequence tempEventMessage;
    public String tempMessage;
    public Long date;
    public String type;
    public Long id;
    public String sticker;
    public String imageUrl;
    public String imageLocalPath ;

    public String duration;
    public String transcription;
    public String messageTrans;
    public String messageTransGray;

    /**
     * Delivery progress of a message. Nothing in this class moves a message between these values;
     * the public state field is set from outside.
     */
    public enum State {
        SENDING, DELIVERED, DISPLAYED, FAILED
    }

    public State state;

    @Override
    public boolean equals(Object o) {
        // Equality looks only at messageId, so two instances with the same identifier but
        // different text or state compare equal. Any object that is not a ChatMessageV2 is
        // unequal.
        if (o instanceof ChatMessageV2) {
            ChatMessageV2 other = (ChatMessageV2) o;
            return this.messageId.equals(other.messageId);
        }
        return false;
    }
}
