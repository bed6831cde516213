/*
 * Feature flags as strings for story, exchange, correction, pen-pal search and meeting features,
 * with an index and correction and autoblind counts.
 */
package com.velvonia.app.mgf.data;

public class ServerChecker {
    public String storyFlag;
    public String languageExchangeCorrectionFlag;
    public String languageExchangeFlag;
    public String languageExchangeOenPostFlag;
    public String languageExchangePenpalSearchFlag;
    public String meetingFlag;
    public Long idx ;
    public Integer correctionCnt;
    public Integer autoblindCnt;

}
