/*
 * One translated story text with its codes and report flag.
 */
package com.velvonia.app.mgf.data;

public class StoryTranslated {
    public Long postCd;
    public String translated;
    public Long translationCd;
    public Long storyCode;
    public Long date;
    public Boolean isReport;
}
