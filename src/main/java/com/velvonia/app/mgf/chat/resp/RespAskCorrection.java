/*
 * Correction-request reply echoing the message text, source, room, message and user ids, and
 * sender details.
 */
package com.velvonia.app.mgf.chat.resp;

public class RespAskCorrection extends RespBase {
    public String message;
    public String source;
    public String roomId;
    public String messageId;
    public Long userId;
    public Long fromId;
    public String fromName;
}
