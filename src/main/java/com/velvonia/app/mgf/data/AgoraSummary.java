/*
 * An agora's listing data: title, country, age range, panel count, category and status codes,
 * opinion count, and poll and profile flags.
 */
package com.velvonia.app.mgf.data;

public class AgoraSummary {

    public Long agoraCd;
    public String title;
    public String country;
    public Integer ageStart;
    public Integer ageEnd;
    public Integer panelCnt;
    public Integer picNm;


    public String categoryCd;
    public String statusFlag;
    public Integer opinionCnt;

    public String pollFlag;
    public String pollChoiceType;
    public String genderFlag;
    public String panelConditionFlag;
    public String profileOpenFlag;
}
