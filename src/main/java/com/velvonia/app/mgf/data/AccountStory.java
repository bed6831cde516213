/*
 * Extends Account with relation flags kept as Yn strings, follow, friend, like and gift counts,
 * story text, and login and write times.
 */
package com.velvonia.app.mgf.data;

public class AccountStory extends Account {

    public String blockYn;
    public Long idx;
    public String penpalYn;
    public String friendYn;
    public String likeYn;
    public String relationOpenYn;

    public String myStory;
    public String msg;
    public Long writeDtm;
    public Long loginDtmLong;

    public Integer price;
    public Integer followCnt;
    public Integer penpalCnt;
    public Integer friendCnt;
    public Integer likeCnt;
    public Integer followingCnt;

    public Integer likeOthersCnt;
    public String followingYn;
    public String followYn;

    public String giftCd;
    public Integer giftCnt;

    public String profilePicNm;
}
