/*
 * Corrections grouped by one corrector: their profile, the correction strings as a list, best and
 * blind flags, vote counts with the viewer's flags, and the correction code.
 */
package com.velvonia.app.mgf.data;

import java.util.List;

public class ExchangeViewByUser {
    public Long userId ;
    public String name;
    public String nation;
    public String bestYn;
    public String blindYn;
    public List<String> correctionList;
    public Long birthday;
    public Long writeDtm;
    public Long goodCnt;
    public Long badCnt;
    public String goodYn;
    public String badYn;
    public Long correctCd;
}
