/*
 * Profile data for a friend popup: friend type, languages, introduction, time zone, last login and
 * contact name, alongside name and nation.
 */
package com.velvonia.app.mgf.data;

public class FriendshipPopupSummary {
    public Long userId;
    public String friendType;
    public String name;
    public String nation;
    public String nativeLang;
    public String practiceLang;
    public String introduce;
    public String timeZone;
    public Long birthday;
    public String message;
    public Long loginDtmLong;
    public String contactName;
}
