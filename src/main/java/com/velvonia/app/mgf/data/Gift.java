/*
 * Gift item with sender details, message, count and price.
 */
package com.velvonia.app.mgf.data;

public class Gift {
    public String giftCd;
    public String message;
    public Long userId;
    public String name;
    public String nation;
    public Long writeDtm;
    public Long birthday;
    public Long giftCnt;
    public Integer price;
    /**
     * isFree, type and giftPoint start as false, 0 and 0, so they are not null on a new instance.
     */
    public Boolean isFree = false;
    public Integer type = 0;

    public Integer giftPoint = 0;
}
