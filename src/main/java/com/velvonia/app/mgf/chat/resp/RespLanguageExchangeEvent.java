/*
 * Language-exchange event reply giving speaker, sender, state, type, room, opponent and terms.
 */
package com.velvonia.app.mgf.chat.resp;

import com.velvonia.app.mgf.data.ChatUser;

public class RespLanguageExchangeEvent extends RespBase {
    public static final int STATE_START = 0;
    public static final int STATE_PROCESS = 1;
    public static final int STATE_COMPLETE = 2;
    public static final int STATE_LEAVE = 3;
    public Long speaker;
    public Long fromId;
    /**
     * Defaults to 0, equal to STATE_START, whenever it is never assigned.
     */
    public int state;
    public String type;
    public String roomId;
    public ChatUser opponent;
    public String terms;
}
