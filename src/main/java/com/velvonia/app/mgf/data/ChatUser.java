/*
 * Per-user chat profile with identity, nation and practice language. The whisper, tag and mute
 * markers are boxed Booleans and may be null.
 */
package com.velvonia.app.mgf.data;

public class ChatUser {
    public Boolean whisper;
    public Boolean tag;
    public Long userId;
    public Long birthday;
    public String name;
    public String nation;
    public String practiceLang;
    public Boolean mute;

}
