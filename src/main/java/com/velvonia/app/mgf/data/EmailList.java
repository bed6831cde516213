/*
 * One email registered by a user, with its sns type and registration time kept as a string.
 */
package com.velvonia.app.mgf.data;

public class EmailList {

    public Long userId;
    public String snsType;
    public String email;
    public String regDtm;
}
