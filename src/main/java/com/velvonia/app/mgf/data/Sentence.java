/*
 * One sentence at an index position, with whether it has a correction and the correction text.
 */
package com.velvonia.app.mgf.data;

public class Sentence {
    public int index;
    public String sentence;
    public boolean isCorrection;
    public String correction;
}
