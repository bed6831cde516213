/*
 * Daily practice theme with its code, date, whether the user practised it, and counts of practices
 * and languages.
 */
package com.velvonia.app.mgf.data;

public class ExchangePracticeDailypick {
    public Long dailyPickCd;
    public String practiceYn;
    public Long dateOfTheme;
    public Integer practiceCnt;
    public String theme;
    public Integer languageCnt;
}
