/*
 * Payload asking for a correction of one chat message, identified by room and message id.
 */
package com.velvonia.app.mgf.chat.req;

public class ReqAskCorrection extends ReqBase {
    public String message;
    public String messageId;
    public String source;
    public String roomId;
    public Long userId;
    public String fromName;
}
