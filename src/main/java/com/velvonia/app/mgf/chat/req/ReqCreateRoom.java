/*
 * Room-creation payload: a room type plus user ids, whose list starts empty rather than null.
 */
package com.velvonia.app.mgf.chat.req;

import com.google.api.client.util.Lists;

import java.util.List;

public class ReqCreateRoom extends ReqBase {
    public String roomType;
    public List<Long> userIds = Lists.newArrayList();
}
