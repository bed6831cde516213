/*
 * Exchange post in list form with author, title, practice and native content and the first
 * sentence of each. It also holds points and correction flags and counts, and ExchangePostDetail
 * extends it.
 */
package com.velvonia.app.mgf.data;

public class ExchangePostSummary {
    public Long postCd ;
    public Long userId ;
    public String name;
    public String nation;
    public String title;
    public String practiceLang;
    public String practiceContent;
    public String nativeLang;
    public String nativeContent;
    /**
     * Boxed numbers here default to null, so reading point, correctCnt or correctionAllow into a
     * primitive needs a null check first.
     */
    public Integer point;
    public Long writeDtm;
    public Long birthday;
    public String bestYn;
    public String correctYn;
    public Integer correctCnt;
    public String correctPoint;
    public String reqFlag;
    public Integer correctionAllow;
    public String firstPracticeSentence;
    public String firstNativeSentence;
}
