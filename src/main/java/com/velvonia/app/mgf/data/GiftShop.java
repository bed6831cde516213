/*
 * Shop category with its code, item count and list of Gift entries.
 */
package com.velvonia.app.mgf.data;

import java.util.List;

public class GiftShop {
    public String categoryCd;
    public Integer categoryCnt;
    public List<Gift> gifts;
}
