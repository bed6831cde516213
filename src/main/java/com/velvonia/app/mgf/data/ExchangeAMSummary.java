/*
 * Short listing of an exchange message: its text, code, best and translated flags, and translation
 * count.
 */
package com.velvonia.app.mgf.data;

public class ExchangeAMSummary {
    public String msg;
    public String bestYn;
    public String translationYn;
    public Long msgCd;
    public Long translationCnt;
}
