/*
 * Message-fetch reply holding a list of Message records, each carrying routing ids, sender, date
 * and content fields such as sticker, imageUrl and transcription.
 */
package com.velvonia.app.mgf.chat.resp;

import java.util.List;

public class RespGetMessage extends RespBase {

    /**
     * Unlike the collections in sibling types, this list has no initializer and is null until
     * assigned.
     */
    public List<Message> messageList;

    public static class Message {
        public String type;
        public String roomId;
        public String messageId;
        public String message;
        public String fromName;
        public Long fromId;
        public Long date;
        public Long whisperTo;
        public String sticker;
        public String imageUrl;
        public String transcription;
        public String extra1;
        public String correction;
        public String duration;
        public String transliteration;
    }

}
