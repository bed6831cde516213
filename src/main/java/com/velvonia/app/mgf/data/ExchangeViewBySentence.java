/*
 * Post viewed sentence by sentence: each sequence number pairs a native and a practice sentence
 * with its corrections.
 */
package com.velvonia.app.mgf.data;

import java.util.List;

public class ExchangeViewBySentence {
    public Long seqNo;
    public String nativeSentence;
    public String practiceSentence;
    public List<Corrections> correctList;

    /**
     * Each correction records its text, the corrector's name and a blind flag.
     */
    public static class Corrections {
        public String correction;
        public String name;
        public String blindYn;
    }
}
