/*
 * One answer to a translation request. It holds author details, content, message and translation
 * codes, vote counts with the viewer's yes/no flags, best and blind flags, and a sort order.
 */
package com.velvonia.app.mgf.data;

public class ExchangeRequestDetailSummary {
    public Long userId ;
    public String name;
    public String nation;
    public String practiceLang;
    public String content;
    public Long writeDtm;
    public Long birthday;
    public Long msgCd;
    public Long translationCd;
    public Integer goodCnt;
    public Integer badCnt;
    public String goodYn;
    public String badYn;
    public String bestYn;
    public Integer orderSort;
    public String blindYn;
    public Long translationRedCd;
}
