/*
 * Holds the sender id and session that request subclasses inherit; both start null.
 */
package com.velvonia.app.mgf.chat.req;

public class ReqBase {
    public Long fromId;
    public String session;
}
