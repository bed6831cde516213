/*
 * Profile summary for a user's page with language, introduction and friend fields, and a message
 * with its index.
 */
package com.velvonia.app.mgf.data;

public class MyPageSummary {
    public Long userId;
    public String name;
    public String nation;
    public String nativeLang;
    public String practiceLang;
    public String introduce;
    public String timeZone;
    /**
     * birthday, loginDtmLong and writeDtm are primitive longs, so unset values read as 0, while
     * the boxed date stays null.
     */
    public long birthday;
    public String friendYn;
    public long loginDtmLong;
    public Long date;
    public String msg;
    public Integer idx ;
    public long writeDtm;
}
