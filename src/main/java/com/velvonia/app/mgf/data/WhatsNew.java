/*
 * Per-user counts of new activity, each defaulting to 0; TodayWhatNew without feedCnt.
 */
package com.velvonia.app.mgf.data;

public class WhatsNew {
    public Long userId;
    public int letterCnt;
    public int penpalRequestCnt;
    public int friendRequestCnt;
    public int followCnt;
    public int friendCnt;
    public int penpalCnt;
    public int giftCnt;
    public int likeCnt;

}
