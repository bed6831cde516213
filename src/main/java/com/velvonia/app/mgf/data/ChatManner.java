/*
 * Public-field holder for chat manner data: scores and rating, age and gender options, and penalty
 * days and time.
 */
package com.velvonia.app.mgf.data;

public class ChatManner {

    public String chatYn;
    public String relation;
    public float scoreFromMe;

    public String rating;
    public int countUser;

    public int score;
    public String startAge;
    public String endAge;
    public String gender;
    public String newChatOption;

    public int penaltyDays;
    public int scoreCount;
    public long penaltyDtmLong;
}
