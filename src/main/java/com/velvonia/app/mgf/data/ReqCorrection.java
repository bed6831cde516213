/*
 * Correction request with request and user codes and two lists of string maps, one for sentences
 * and one for corrected sentences.
 */
package com.velvonia.app.mgf.data;

import com.google.api.client.util.Lists;

import java.util.HashMap;
import java.util.List;

public class ReqCorrection {
    public String reqCd;
    public String postUserId;
    /**
     * Both lists start empty, built with the Google API client Lists helper, so maps can be added
     * right away.
     */
    public List<HashMap<String, String>> sentList = Lists.newArrayList();
    public List<HashMap<String, String>> correctSentList = Lists.newArrayList();
}
