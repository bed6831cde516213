/*
 * Pen-pal listing row that mixes profile data, online and friend flags, tags and practice level
 * with message, request and block details.
 */
package com.velvonia.app.mgf.data;

public class ExchangePenpalSummary {
    public Long userId;
    public String name;
    public String nation;
    public String nativeLang;
    public String practiceLang;
    /**
     * birthday and requestDtm are primitive longs, and countUser and score are primitive ints, so
     * absent values read as 0. The boxed fields such as date and writeDtm stay null instead.
     */
    public long birthday;
    public String picNm;
    public String timeZone;
    public Long date;
    public String friendYn;
    public String introduce;
    public String onlineYn;
    public String tags;
    public Integer practiceLevel;
    public String title;
    public String message;
    public Long msgCd;
    public Long oriMsgCd;
    public String msg;
    public String correctionYn;
    public String blockYn;
    public String msgType;
    public Long writeDtm;
    public String statusFlag;
    public Integer idx ;
    public long requestDtm;
    public int countUser;
    public int score;
}
