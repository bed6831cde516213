/*
 * Open chat listing with host profile, gender, age, category, language, topic, user count and
 * score. Age is a string here, not a number.
 */
package com.velvonia.app.mgf.data;

public class OpenChatList {

    public Long userId;
    public String genderFlag;
    public String age;
    public String categoryCd;
    public String languageCd;
    public Long loginDtmLong;
    public String profilePicNm;
    public int countUser;
    public String topic;
    public String nation;
    public String name;
    public Long birthday;
    public int score;

}
