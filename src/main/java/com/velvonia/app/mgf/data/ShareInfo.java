package com.velvonia.app.mgf.data;

/**
 * type decides whether code is a post code or a story code.
 */
public class ShareInfo {
    public String type; // P post Code S Story Code
    public Long code;
    public Long date;
}
