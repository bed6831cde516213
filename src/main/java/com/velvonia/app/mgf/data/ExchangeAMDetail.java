/*
 * One reply in an exchange message thread. It holds author details, content, good and bad vote
 * counts with the viewer's yes/no flags, a best flag, a sort order and translation codes.
 */
package com.velvonia.app.mgf.data;

public class ExchangeAMDetail {
    public Long userId ;
    public String name;
    public String nation;
    public String practiceLang;
    public String content;
    public Long writeDtm;
    public Long birthday;
    public Long msgCd;
    public Long goodCnt;
    public Long badCnt;
    public String goodYn;
    public String badYn;
    /**
     * Capitalised as BestYn, unlike bestYn elsewhere, so any mapping by field name must use this
     * exact spelling.
     */
    public String BestYn;
    public Long orderSort;
    public String msg;
    public Long translationCd;
    public Long translationReqCd;
}
