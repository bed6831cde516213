/*
 * One translation history record: source and target codes with results, a date string and post
 * code.
 */
package com.velvonia.app.mgf.data;

public class TransHistory {
    public Long id;
    public String src_code;
    public String src_result;
    public String target_code;
    public String target_result;
    public String date;
    public Long postCd;
}
