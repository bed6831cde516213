/*
 * Payload asking for the events of one room, identified by roomId.
 */
package com.velvonia.app.mgf.chat.req;

public class ReqGetEvent extends ReqBase {
    public String roomId;
}
