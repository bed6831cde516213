/*
 * Describes one managed story display entry; categoryCd is meant to hold TYPE_SUBJECT or
 * TYPE_RESULT.
 */
package com.velvonia.app.mgf.data;

public class StoryManageSubject {
    public static final String TYPE_SUBJECT = "T";
    public static final String TYPE_RESULT = "R";
    public Long displayCd;
    public String displayFlag;
    public String categoryCd; // T Question R Result
    public String dateOfTheme;
    public String theme; // Subject text
}
