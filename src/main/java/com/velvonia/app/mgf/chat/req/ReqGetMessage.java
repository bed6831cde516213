/*
 * Message-fetch payload holding lastMessageMap, a string-to-string map that starts empty, not
 * null.
 */
package com.velvonia.app.mgf.chat.req;

import com.google.common.collect.Maps;

import java.util.Map;

public class ReqGetMessage extends ReqBase {
    public Map<String, String> lastMessageMap = Maps.newHashMap();
}
