/*
 * One sticker entry with its index, sticker code, type, and the code and name of its category.
 */
package com.velvonia.app.mgf.data;

public class Emoticon {
    public Long index;
    public String categoryCd;
    public String stickerCd;
    public String typeCd;
    public String category;
    public String categoryNm;
}
