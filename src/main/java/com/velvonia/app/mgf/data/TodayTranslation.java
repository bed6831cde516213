/*
 * Extends ExchangeRequestSummary with content and a profile picture name.
 */
package com.velvonia.app.mgf.data;

public class TodayTranslation extends ExchangeRequestSummary {
    public String content;
    public String profilePicNm;
}
