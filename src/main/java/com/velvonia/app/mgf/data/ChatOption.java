/*
 * Bundle of matching preferences and opponent attributes for a chat. Flags are kept as strings,
 * while age and rating are numeric.
 */
package com.velvonia.app.mgf.data;

public class ChatOption {
    public String gender;
    public String lives;
    public String nativeLang;
    public String practiceLang;
    public String opponentNation;
    public String nation;
    public String friendYn;
    public int age;
    public float ratingScore;
    public String followingYn;
}
