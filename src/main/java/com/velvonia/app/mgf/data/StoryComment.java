/*
 * Extends CommentBase with the guestbook, story and host ids.
 */
package com.velvonia.app.mgf.data;

public class StoryComment extends CommentBase {
    public Long guestBookCd;
    public Long storyCd;
    public Long hostUserId;

    public Integer type; // 1/2 comment reply
}
