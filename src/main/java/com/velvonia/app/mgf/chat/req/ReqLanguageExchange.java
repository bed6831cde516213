/*
 * Language-exchange payload carrying a room id plus state, terms and type as strings.
 */
package com.velvonia.app.mgf.chat.req;

public class ReqLanguageExchange extends ReqBase {
    public String roomId;
    public String state;
    public String terms;
    public String type;
}
