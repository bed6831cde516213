/*
 * Extends ExchangePostSummary with corrected content and a profile picture name.
 */
package com.velvonia.app.mgf.data;

public class TodayPost extends ExchangePostSummary {
    public String correctContent;
    public String profilePicNm;
}
