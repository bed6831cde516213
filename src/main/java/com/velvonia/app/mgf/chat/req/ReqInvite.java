/*
 * Invitation payload: a room id and user ids, the list starting empty.
 */
package com.velvonia.app.mgf.chat.req;

import com.google.api.client.util.Lists;

import java.util.List;

public class ReqInvite extends ReqBase {
    public String roomId;
    public List<Long> userIds = Lists.newArrayList();
}
