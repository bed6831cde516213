/*
 * Announcement entry with code, title, platform flag, write time, version and content.
 */
package com.velvonia.app.mgf.data;

public class NoticeSummary {
    public Long noticeCd;
    public String title;
    public String osFlag;
    public Long writeDtm;
    public String version;
    public String content;
}
