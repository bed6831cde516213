/*
 * Random-chat reply carrying only the inherited status.
 */
package com.velvonia.app.mgf.chat.resp;

public class RespRandomChat extends RespBase {
}
