/*
 * Payload naming a room and message id to report as displayed.
 */
package com.velvonia.app.mgf.chat.req;

public class ReqDisplayed extends ReqBase {
    public String roomId;
    public String messageId;
}
