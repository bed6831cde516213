/*
 * Invite reply listing user ids in a list that starts empty.
 */
package com.velvonia.app.mgf.chat.resp;

import com.google.common.collect.Lists;

import java.util.List;

public class RespInvite extends RespBase {
    public List<Long> invites = Lists.newArrayList();
}
