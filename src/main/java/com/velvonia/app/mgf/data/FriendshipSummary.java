/*
 * Row in a friends list with profile fields, follow and friend flags, invitation state, and
 * contact name and phone.
 */
package com.velvonia.app.mgf.data;

public class FriendshipSummary {
    /**
     * Primitive, so rows not marked default to false.
     */
    public boolean isTitle;
    public Long userId;
    public String name;
    public String nation;
    public String nativeLang;
    public String practiceLang;
    public String introduce;
    public String timeZone;
    public Long birthday;
    public String followingYn;
    public String message;
    public String followEachYn;
    public Long loginDtmLong;
    public String friendYn;
    public String invitationFlag;
    public String contactsName;
    public String phone;
}
