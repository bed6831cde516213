/*
 * One daily pick entry: code, theme, practice flag and content.
 */
package com.velvonia.app.mgf.data;

public class TodayDailyPick {
    public int dailyPickCd;
    public String theme;
    public String practiceYn;
    public String content;
}
