/*
 * Parses one purchase's JSON into fields and keeps the raw JSON and signature alongside them; only
 * the type, order id, sku and payload have getters.
 */
package com.velvonia.app.mgf.point.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase. The whole object is posted to the server with Gson, so the field names
 * are the wire format.
 */
public class Purchase{

    String mItemType;  // IabHelper.ITEM_TYPE_INAPP or IabHelper.ITEM_TYPE_SUBS
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase( String itemType, String jsonPurchaseInfo, String signature ) throws JSONException{
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // A malformed string throws JSONException here; missing keys do not, since every read
        // below uses opt with an empty-string or zero default.
        JSONObject o = new JSONObject( mOriginalJson );
        mOrderId = o.optString( "orderId" );
        mPackageName = o.optString( "packageName" );
        mSku = o.optString( "productId" );
        mPurchaseTime = o.optLong( "purchaseTime" );
        mPurchaseState = o.optInt( "purchaseState" );
        mDeveloperPayload = o.optString( "developerPayload" );
        // Reads "token" first and falls back to "purchaseToken", so either key fills mToken; with
        // neither it is the empty string.
        mToken = o.optString( "token", o.optString( "purchaseToken" ) );
        mSignature = signature;
    }

    public String getItemType(){
        return mItemType;
    }

    public String getOrderId(){
        return mOrderId;
    }

    public String getSku(){
        return mSku;
    }

    public String getDeveloperPayload(){
        return mDeveloperPayload;
    }

    @Override
    public String toString(){
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }

}
