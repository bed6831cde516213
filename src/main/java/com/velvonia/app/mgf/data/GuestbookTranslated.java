/*
 * Translated text for one guestbook entry, with translation, entry and post codes and a date.
 */
package com.velvonia.app.mgf.data;

public class GuestbookTranslated {
    public Long translationCd;
    public Long guestBookCd;
    public String translated;
    public Long date;
    public Long postCd;
}
