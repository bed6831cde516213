/*
 * Pairs a sequence number with a vote count, both defaulting to 0.
 */
package com.velvonia.app.mgf.data;

public class Stats {
    public int seqNo;
    public int voteCnt;
}
