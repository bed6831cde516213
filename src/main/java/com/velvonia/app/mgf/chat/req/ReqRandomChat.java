package com.velvonia.app.mgf.chat.req;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Random-chat payload: a tag list starting empty and isMuc defaulting to false.
 */
public class ReqRandomChat extends ReqBase {
    public List<String> tags = Lists.newArrayList();
    public Boolean isMuc = false;
}
