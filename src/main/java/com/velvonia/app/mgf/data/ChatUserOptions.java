/*
 * Per-room user filters: sets of muted and blocked user ids that start empty, plus a single tag
 * target and a single whisper target.
 */
package com.velvonia.app.mgf.data;

import com.google.common.collect.Sets;

import java.util.Set;

public class ChatUserOptions {
    /**
     * Hash sets drop duplicates, so adding the same user id twice keeps one entry.
     */
    public Set<Long> muteUsers = Sets.newHashSet();
    public Set<Long> blockUsers = Sets.newHashSet();
    public Long tagUser;
    public Long whisperUser;
}
