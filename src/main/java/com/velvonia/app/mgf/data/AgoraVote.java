/*
 * One poll choice with its vote count, sequence number and myChoiceYN flag.
 */
package com.velvonia.app.mgf.data;

public class AgoraVote {

    public Integer voteCnt;
    public Long pollCd;
    public Long agoraCd;
    public String choice;
    public Integer seqNo;

    public String myChoiceYN;
}
