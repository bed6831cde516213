/*
 * Payload submitting correction text for a given message in a room.
 */
package com.velvonia.app.mgf.chat.req;

public class ReqCorrection extends ReqBase {
    public String roomId;
    public String messageId;
    public String correction;
}
