/*
 * Summary row for a user's exchange activity. It combines profile fields, points and comment count
 * with the request or message content, its two type fields and its codes.
 */
package com.velvonia.app.mgf.data;

public class ExchangeMySummary {
    public Long userId ;
    public String name;
    public String nation;
    public Long birthday;
    public String bestYn;
    public String nativeLang;
    public String practiceLang;
    public Long point;
    public String picNm ;
    public Long commentCnt;
    public String reqContentType;
    public Long msgCd;
    public Long writeDtm;
    public String content;
    public String reqType;
    public Long translationReqCd;
    public Long translationCd;
}
