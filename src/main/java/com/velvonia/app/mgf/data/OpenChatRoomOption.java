/*
 * Option set for an open chat room identified by openChatCd: gender, language, category, age,
 * topic and login time.
 */
package com.velvonia.app.mgf.data;

public class OpenChatRoomOption {
    public String genderFlag;
    public Long openChatCd;
    public String languageCd;
    public Long loginDtmLong;
    public String topic;
    public String categoryCd;
    public String age;
}
