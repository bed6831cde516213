/*
 * Holds one user's practice, correction and translation flags.
 */
package com.velvonia.app.mgf.data;

public class TodayOption {
    public Long userId;
    public String practiceYn;
    public String correctionYn;
    public String translationYn;
}
