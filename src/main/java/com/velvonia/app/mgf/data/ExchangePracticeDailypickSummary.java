/*
 * One user's practice entry for a daily theme, sharing the dailyPickCd field with
 * ExchangePracticeDailypick. It holds author details, content, blind and best flags, vote counts
 * with the viewer's flags, and a sort order.
 */
package com.velvonia.app.mgf.data;

public class ExchangePracticeDailypickSummary {
    public Long userId;
    public String name;
    public String nation;
    public String blindYn;
    public Long dailyPickPracticeCd ;
    public Long dailyPickCd;
    public String practiceLang;
    public String content;
    public Long writeDtm;
    public String bestYn;
    public Integer goodCnt;
    public Integer badCnt;
    public String goodYn;
    public String badYn;
    public Integer orderSort;
    public Long birthday;
}
