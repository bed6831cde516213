/*
 * Maps sku to purchase, filled through addPurchase; a second purchase with the same sku replaces
 * the first.
 */
package com.velvonia.app.mgf.point.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchases the user owns, keyed by sku.
 */
public class Inventory{

    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    void addPurchase( Purchase p ){
        mPurchaseMap.put( p.getSku(), p );
    }

    /**
     * Returns a new list on each call, in HashMap order, so callers can change it without touching
     * the map.
     */
    public List<Purchase> getAllPurchases(){
        return new ArrayList<Purchase>( mPurchaseMap.values() );
    }

}
