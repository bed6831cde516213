/*
 * Male and female vote counts for one age range.
 */
package com.velvonia.app.mgf.data;

public class AgoraVoteGenderAge {

    public String ageRange;
    public Integer voteMaleCnt;
    public Integer voteFemaleCnt;
}
