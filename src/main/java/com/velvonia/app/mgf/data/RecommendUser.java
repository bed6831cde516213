/*
 * Recommended user with id, name, gender, join time, nation, birthday and profile picture name.
 */
package com.velvonia.app.mgf.data;

public class RecommendUser {
    public Long userId;
    public String name;
    public String gender;
    public Long joinDtmLong;
    public String nation;
    public Long birthday;
    public String profilePicNm;
}
