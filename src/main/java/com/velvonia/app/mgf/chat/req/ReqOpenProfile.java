/*
 * Payload with the room id for an open-profile request.
 */
package com.velvonia.app.mgf.chat.req;

public class ReqOpenProfile extends ReqBase {
    public String roomId;
}
