/*
 * Translated text with the poll, agora, opinion, comment and correction codes it belongs to, plus
 * a date.
 */
package com.velvonia.app.mgf.data;

public class AgoraTranslated {

    public String translated;
    public Long pollCd;
    public Long agoraCd;
    public Long opinionCd;
    public Long commentCd;
    public Long correctionCd;
    public Long date;

}
