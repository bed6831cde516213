/*
 * Payload reporting a language-exchange state for a room, with the speaker's id.
 */
package com.velvonia.app.mgf.chat.req;

public class ReqLanguageExchangeEvent extends ReqBase {
    public String roomId;
    public String state;
    public Long speaker;
}
