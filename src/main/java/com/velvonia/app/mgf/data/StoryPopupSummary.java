/*
 * Bundles what a story popup shows: story and comment ids, the writer's profile details, gift and
 * price amounts, and the corrections made to the comment.
 */
package com.velvonia.app.mgf.data;

import java.util.List;

public class StoryPopupSummary {
    /**
     * One correction text, with its own correctCd and the postCd it belongs to.
     */
    public static class StoryCommentCorrections {
        public long correctCd;
        public long postCd;
        public String correction;
    }

    public Long guestBookCd;
    public Long hostUserId;
    public Long storyCd;
    public Long userId;
    public Long commentCd;
    public String name;
    public String content; // story content
    public String message; // comment message
    public String nation;
    public Long birthday;
    public String introduce;
    public String followYn;
    public Long giftPoint;
    public String timeZone;
    public Long loginDtmLong;
    public Long price;
    public String giftCd;
    public Long writeDtm;
    public List<StoryCommentCorrections> correctionListForStoryComments;
}
