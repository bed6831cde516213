/*
 * Send-message reply adding a type, a delivered date and an image URL to the status.
 */
package com.velvonia.app.mgf.chat.resp;

public class RespSendMessage extends RespBase {
    public String type;
    public Long deliveredDate;
    public String imageUrl;
}
