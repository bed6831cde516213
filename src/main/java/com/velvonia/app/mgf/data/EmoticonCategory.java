/*
 * Sticker category with sticker count, price, and yes/no flags for new, free and purchased. It
 * also holds ordering numbers and write and buy times as Long values.
 */
package com.velvonia.app.mgf.data;

public class EmoticonCategory {
    public Long id;
    public String categoryCd;
    public String typeCd;
    public String categoryNm;
    public Integer stickerCnt;
    public String newYn;
    public String freeYn;
    public Integer price;
    public String purchaseYn;
    public Integer seqNo;
    public Long writeDtmLong;
    public Long buyDtmLong;
    public Integer stickerOrder ;
    public String temp1 ;
    public String temp2 ;
}
