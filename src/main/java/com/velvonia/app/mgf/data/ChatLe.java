/*
 * Public-field holder for a two-speaker chat state: a state code, type, terms, per-speaker do
 * values and terms, a last date and a start message id.
 */
package com.velvonia.app.mgf.data;

public class ChatLe {

    public final static int FIRST_SPEAKER = 1;
    public final static int SECOND_SPEAKER = 2;

    public int state;
    public String type;
    public String terms;
    public Long speaker;

    public Long lastDate;

    public int firstSpeakerDo;
    public String firstSpeakerTerms;
    public int secondSpeakerDo;
    public String secondSpeakerTerms;

    public String startMessageId;

}
