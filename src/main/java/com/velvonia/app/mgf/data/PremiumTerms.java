/*
 * Premium term with order number, term and type codes, term label and price.
 */
package com.velvonia.app.mgf.data;

public class PremiumTerms {
    public Integer seqNo;
    public String termCd;
    public String typeCd;
    public String term;
    public Integer price;
}
