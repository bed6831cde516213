/*
 * Room-creation reply adding a room id to the inherited status.
 */
package com.velvonia.app.mgf.chat.resp;

public class RespCreateRoom extends RespBase {
    public String roomId;
}
