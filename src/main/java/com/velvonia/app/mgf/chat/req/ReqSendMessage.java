/*
 * Send-message payload: room, message id, text and sender name, plus sticker, whisperTo, duration
 * and extra1 fields that stay null unless set.
 */
package com.velvonia.app.mgf.chat.req;

public class ReqSendMessage extends ReqBase {
    public String roomId;
    public String messageId;
    public String message;
    public String fromName;
    public String sticker;
    public Long whisperTo;
    public String duration;
    public String extra1;
}
