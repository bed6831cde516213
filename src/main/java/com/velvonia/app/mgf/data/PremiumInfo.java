/*
 * Premium membership state: expiry time, subscription and membership flags, term and type codes,
 * and a pay type code. The two PAY_TYPE constants name pay type values.
 */
package com.velvonia.app.mgf.data;

public class PremiumInfo {
    public static final String PAY_TYPE_SUBS = "";
    public static final String PAY_TYPE_POINT = "PNT";

    public Long expireDtm;
    public String subsYn;
    public String membershipYn;
    public String termCd;
    public String typeCd;
    public String payTypeCd;
}
