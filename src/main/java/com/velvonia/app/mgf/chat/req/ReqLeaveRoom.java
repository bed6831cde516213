/*
 * Leave payload: room ids in a list that starts empty rather than null.
 */
package com.velvonia.app.mgf.chat.req;

import com.google.common.collect.Lists;

import java.util.List;

public class ReqLeaveRoom extends ReqBase {
    public List<String> roomIds = Lists.newArrayList();
}
