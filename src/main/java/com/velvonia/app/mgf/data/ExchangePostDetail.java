/*
 * Full exchange post: every field from ExchangePostSummary, plus the writer's nation and report,
 * blind and notebook flags.
 */
package com.velvonia.app.mgf.data;

public class ExchangePostDetail extends ExchangePostSummary{
    public String userNation;
    public String accuseYn;
    public String blindYn ;
    public String notebookYn ;
}
