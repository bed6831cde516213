/*
 * Saved note entry, either a chat message or a phrasebook phrase as marked by typeCd, with
 * original text, translation, correction data and usage fields.
 */
package com.velvonia.app.mgf.data;

public class ChatNote {

    //constant
    public static final String TYPE_MSG = "MSG";
    public static final String TYPE_PHRASEBOOK = "PRB";

    // base information
    public String targetLang;
    public String oriLang;

    // used attributes
    public Long postCd;
    public Long writerId;
    public Long chatNoteCd;
    public Long userId;
    public Long writeDtmLong;
    public String profilePicNm;

    /**
     * Expected to hold one of the two TYPE_ constants declared above, though nothing here enforces
     * it.
     */
    public String typeCd;  // "MSG", "PRB"
    public String oriText;
    public String transliteration;
    public String translation;
    public String correctionJson;
    public String memo;
    public String audioFileNm;
    public String favoriteYn;
    public String duration;
    public int useCnt;
}
