/*
 * Language-exchange reply with sender, state, type, terms, room and opponent user.
 */
package com.velvonia.app.mgf.chat.resp;

import com.velvonia.app.mgf.data.ChatUser;

public class RespLanguageExchange extends RespBase {
    public static final int STATE_REQUEST = 0;
    public static final int STATE_AGREE = 1;
    public static final int STATE_DISAGREE = 2;
    public Long fromId;
    /**
     * A new instance leaves state at 0, which equals STATE_REQUEST until the field is assigned.
     */
    public int state;
    public String type;
    public String terms;
    public String roomId;
    public ChatUser opponent;

    public RespLanguageExchange(String status) {
        this.status = status;
    }
}
