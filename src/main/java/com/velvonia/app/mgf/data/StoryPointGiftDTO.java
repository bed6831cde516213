package com.velvonia.app.mgf.data;

/**
 * A point gift given on a story, as the gift tab of the story popup receives it.
 */
public class StoryPointGiftDTO {
    private Long userId;
    private String name;
    private String nation;
    private String giftCd;
    private Long giftPoint;
    private Long price;
    private String message;
    private Long writeDtm;

    public Long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getNation() {
        return nation;
    }

    public String getGiftCd() {
        return giftCd;
    }

    public Long getGiftPoint() {
        return giftPoint;
    }

    public Long getPrice() {
        return price;
    }

    public String getMessage() {
        return message;
    }

    public Long getWriteDtm() {
        return writeDtm;
    }
}
