/*
 * One opinion or comment under an agora, with profile fields, vote counts and goodYn/badYn flags.
 * opinionCommentList nests entries of this same type, so the data forms a tree.
 */
package com.velvonia.app.mgf.data;

import java.util.List;

public class AgoraDetailSummary {

    public Integer orderSort;
    public Long agoraCd;
    public Long commentCd;
    public Long opinionCd;

    public String commentFlag;
    public String picNm;
    public String name;
    public String nation;
    public String nativeLang;
    public Long birthday;
    public String type;
    public String opinion;

    public Long userId;
    public Long writeDtm;

    public Integer goodCnt;
    public Integer badCnt;
    public String goodYn;
    public String badYn;
    public Integer commentCnt;

    public Integer seqNo;
    public String content;

    // has one more depth
    public List<AgoraDetailSummary> opinionCommentList;

}
