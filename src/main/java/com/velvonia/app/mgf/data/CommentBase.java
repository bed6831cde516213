/*
 * Comment with author details, content and write time, plus any corrections attached to it as
 * nested records.
 */
package com.velvonia.app.mgf.data;

import java.util.List;

public class CommentBase {
    public Long commentCd;
    public Long userId;
    public String nation;
    public String name;
    public String content;
    public Long writeDtm;
    public List<StoryCommentCorrections> correctionListForStoryComments;

    /**
     * Each correction carries primitive post and correction codes, so unset codes read as 0 rather
     * than null.
     */
    public static class StoryCommentCorrections {
        public long postCd;
        public long correctCd;
        public String correction;
    }
}
