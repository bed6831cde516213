/*
 * Per-user counts of new activity; compared with WhatsNew it also carries feedCnt, and unset
 * counts stay 0.
 */
package com.velvonia.app.mgf.data;

public class TodayWhatNew {
    public Long userId;
    public int letterCnt;
    public int penpalRequestCnt;
    public int friendRequestCnt;
    public int followCnt;
    public int friendCnt;
    public int penpalCnt;
    public int feedCnt;
    public int giftCnt;
    public int likeCnt;
}
