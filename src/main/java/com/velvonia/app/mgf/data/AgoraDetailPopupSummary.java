/*
 * One popup entry: sort order, agora, comment and opinion codes, a user's name, nation and
 * birthday, content, and good, bad and comment counts with Yn flags.
 */
package com.velvonia.app.mgf.data;

public class AgoraDetailPopupSummary {

    public Integer orderSort;
    public Long agoraCd;
    public Long commentCd;
    public Long opinionCd;

    public String commentFlag;
    public String picNm;
    public String name;
    public String nation;
    public Long birthday;
    public String content;

    public Long userId;
    public Long writeDtm;

    public Integer goodCnt;
    public Integer badCnt;
    public String goodYn;
    public String badYn;
    public Integer commentCnt;
}
