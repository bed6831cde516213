/*
 * Phrasebook category per language with main and sub codes and names, phrase and subcategory
 * counts, and a sort number.
 */
package com.velvonia.app.mgf.data;

public class PhraseBookCategory {
    public String categoryMstCd;
    public String categoryMstNm;
    public String categorySubCd;
    public String categorySubNm;
    public Integer phraseNum;
    public Integer seqNo;
    public String languageCd;
    public Integer subCategoryNum;
    public String temp1 ;
    public String temp2 ;
}
