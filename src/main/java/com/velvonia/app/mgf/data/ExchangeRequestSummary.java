/*
 * Translation request in list form: requester profile, requested content and its type, points, the
 * number of translations and the code of the best one.
 */
package com.velvonia.app.mgf.data;

public class ExchangeRequestSummary {
    public Long userId;
    public String name;
    public String nation;
    public String nativeLang;
    public String practiceLang;
    public String reqContent;
    public String reqContentType;
    public String picNm;
    public Long writeDtm ;
    public Long birthday;
    public String translationYn ;
    public Long bestTranslationCd;
    public Long point;
    public Long translationCnt;
    public Long translationReqCd;
}
