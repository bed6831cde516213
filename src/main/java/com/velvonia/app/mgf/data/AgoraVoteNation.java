/*
 * Vote count for one nation.
 */
package com.velvonia.app.mgf.data;

public class AgoraVoteNation {

    public Integer voteCnt;
    public String nation;
}
