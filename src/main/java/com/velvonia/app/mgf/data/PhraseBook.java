/*
 * One phrase in a language with main and sub category codes and names, transliteration, a note
 * code, and favourite and note markers.
 */
package com.velvonia.app.mgf.data;

public class PhraseBook {
    public Long id;
    public String categoryMstCd;
    public String categoryMstNm;
    public String categorySubCd;
    public String categorySubNm;
    public String phraseCd;
    public String languageCd;
    public String phrase;
    public String transliteration;
    public Integer noteCd;
    /**
     * Primitive booleans, so a phrase is unmarked until set.
     */
    public boolean isFavorite;
    public boolean isNote;
}
