/*
 * One vote entry's sequence number and a user's basic profile fields.
 */
package com.velvonia.app.mgf.data;

public class AgoraVoteInfo {

    public Integer seqNo;
    public Long userId;
    public Long birthday;
    public String name;
    public String nation;
    public String profilePicNm;
}
