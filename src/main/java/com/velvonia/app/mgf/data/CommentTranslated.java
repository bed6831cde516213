/*
 * Translated text for one comment, tied to its comment and post codes, with a date.
 */
package com.velvonia.app.mgf.data;

public class CommentTranslated {
    public Long commentCode;
    public String translated;
    public Long date;
    public Long postCode;
}
