/*
 * Models one row of a story list, carrying the story's text, media, sharing, counts, location and
 * comment preview fields. getPublicType turns a SCOPE_ code into a display label, and
 * getContentType sorts rows into CONTENT_TYPE or AD_TYPE.
 */
package com.velvonia.app.mgf.data;

public class StorySummary {
    public static final String SCOPE_OPEN_PUBLIC = "A";
    public static final String SCOPE_PAGE_PUBLIC = "G";
    public static final String SCOPE_FRIENDS = "F";
    public static final String SCOPE_PRIVATE = "P";
    public static final int CONTENT_TYPE = 0;
    public static final int AD_TYPE = 1;

    /**
     * Maps a scope code to a label by position, so textArr needs four labels ordered open public,
     * page public, friends, private; for example, "F" returns textArr[2]. Unknown or null codes
     * return an empty string, and a shorter array throws ArrayIndexOutOfBoundsException for the
     * later codes.
     */
    public static String getPublicType(String type, String[] textArr) {
        int index;
        if (SCOPE_OPEN_PUBLIC.equals(type)) {
            index = 0;
        } else if (SCOPE_PAGE_PUBLIC.equals(type)) {
            index = 1;
        } else if (SCOPE_FRIENDS.equals(type)) {
            index = 2;
        } else if (SCOPE_PRIVATE.equals(type)) {
            index = 3;
        } else {
            return "";
        }
        return textArr[index];
    }

    /**
     * String format codes, separate from the int CONTENT_TYPE and AD_TYPE values above.
     */
    public static final String CONTENT_TYPE_TEXT = "TXT";
    public static final String CONTENT_TYPE_YOUTUBE = "YTU";
    public static final String CONTENT_TYPE_IMAGE = "PIC";
    public static final String CONTENT_TYPE_GIF = "GAN";

    public Long storyCd;
    public Long userId;
    public String name;
    public String oriName;
    public String nation;
    public String nativeLang;
    public String practiceLang;
    public String content;
    public Object nativeAd;
    public int contentType;
    public String youTubeUrl;
    public Long writeDtm;
    public String picNm;
    public Long translationReqCd;
    public String categoryCd;
    public Long sharedMyStoryCd;
    public Long oriUserId;
    public String profileYn;
    public String defaultProfileYn;
    public String sharedYn;
    public String sharedFromMe; // Y,N
    public String typeCd; // A Agora G Green L Le X Ad
    public Long postCd;
    public Integer likeCnt;
    public Integer commentCnt;
    public Integer downCnt;
    public Integer sharedCnt;
    public Integer giftCnt;
    public Integer assuseCnt;
    public Long hostUserId;
    public Long guestBookCd;
    /**
     * Holds one of the SCOPE_ codes that getPublicType reads.
     */
    public String publicType; // A public G Green Friends F Private P
    public String likeYn;
    public String downYn; // It preserves only on guestbook

    public Long giftPoint; // it has gift point charged

    public Double latitude;
    public Double longitude;

    public StoryComment[] commentList; // it preserves only on story list

    /**
     * 0 gives CONTENT_TYPE and any other number, e.g. 2, gives AD_TYPE.
     */
    public int getContentType() {
        boolean isText = contentType == 0;
        return isText ? CONTENT_TYPE : AD_TYPE;
    }
}
