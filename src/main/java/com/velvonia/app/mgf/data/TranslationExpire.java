/*
 * Pairs a currentDate value with a translation count.
 */
package com.velvonia.app.mgf.data;

public class TranslationExpire {
    public long currentDate;
    public int translationCount;
}
