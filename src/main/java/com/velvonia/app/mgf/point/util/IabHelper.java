/*
 * Offers the billing calls the app makes (setup, inventory query, purchase flow, consume,
 * dispose), each with a fixed outcome. startSetup must run once before the other operations;
 * checkSetupDone enforces that and also rejects any use after dispose. Setup, inventory and
 * consume answers are posted to the main looper, so their listeners run later on the UI thread and
 * not inside the call, while the purchase flow answers at once. Every outcome is wrapped in an
 * IabResult whose text comes from getResponseDesc.
 */
package com.velvonia.app.mgf.point.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * In-app billing helper.
 *
 * Stand-in: Google Play's billing service can't be had in this build, so this helper answers
 * "unpaid". Setup succeeds (the server product list still shows), the inventory holds no
 * purchases, every purchase flow ends with a failure result and no Purchase, consuming fails,
 * and nothing is ever granted. The base64 key is not used to verify anything: purchases are
 * verified by the server (/point/ina/verify/payload).
 */
public class IabHelper{

    private static final String TAG = "IabHelper";

    /**
     * Response codes used here and described by getResponseDesc; any other code gets the default
     * Unknown description.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Application context, so the helper does not keep the calling Activity; dispose sets it to
     * null.
     */
    Context mContext;
    /**
     * These two flags drive checkSetupDone: startSetup sets the first, and dispose clears it and
     * sets the second for good.
     */
    boolean mSetupDone = false;
    boolean mDisposed = false;
    /**
     * Bound to the main looper so every posted listener call runs on the UI thread, whichever
     * thread made the request.
     */
    Handler mHandler = new Handler( Looper.getMainLooper() );

    public interface OnIabSetupFinishedListener{
        void onIabSetupFinished( IabResult result );
    }

    public interface QueryInventoryFinishedListener{
        void onQueryInventoryFinished( IabResult result, Inventory inv );
    }

    public interface OnIabPurchaseFinishedListener{
        void onIabPurchaseFinished( IabResult result, Purchase info );
    }

    public interface OnConsumeFinishedListener{
        void onConsumeFinished( Purchase purchase, IabResult result );
    }

    /**
     * The key argument is ignored.
     */
    public IabHelper( Context ctx, String base64PublicKey ){
        mContext = ctx.getApplicationContext();
    }

    public void startSetup( final OnIabSetupFinishedListener listener ){
        // After dispose this check passes again, since dispose clears mSetupDone, but the new
        // listener is never called because post drops work once disposed.
        if( mSetupDone ) throw new IllegalStateException( "IAB helper is already set up." );
        // Marked done before the listener runs, so operations called right after startSetup
        // returns already pass checkSetupDone.
        mSetupDone = true;
        post( new Runnable(){
            public void run(){
                if( listener != null ){
                    listener.onIabSetupFinished( new IabResult( BILLING_RESPONSE_RESULT_OK, "Setup successful." ) );
                }
            }
        } );
    }

    public void queryInventoryAsync( final QueryInventoryFinishedListener listener ){
        checkSetupDone( "queryInventory" );
        post( new Runnable(){
            public void run(){
                if( listener != null ){
                    // Always a new, empty Inventory, so callers find no owned purchases.
                    listener.onQueryInventoryFinished( new IabResult( BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful." ), new Inventory() );
                }
            }
        } );
    }

    public void launchPurchaseFlow( Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData ){
        launchPurchaseFlow( act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData );
    }

    public void launchSubscriptionPurchaseFlow( Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData ){
        launchPurchaseFlow( act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData );
    }

    void launchPurchaseFlow( Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData ){
        checkSetupDone( "launchPurchaseFlow" );
        // Answers on the caller's thread without starting any activity, so requestCode never comes
        // back through onActivityResult for this helper.
        Log.d( TAG, "Purchase of " + sku + " (" + itemType + ") refused: no billing service." );
        if( listener != null ){
            // The Purchase argument is null, so listeners must check the result before reading it.
            listener.onIabPurchaseFinished( new IabResult( BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device." ), null );
        }
    }

    /**
     * No purchase flow is ever started, so no activity result belongs to this helper.
     */
    public boolean handleActivityResult( int requestCode, int resultCode, Intent data ){
        return false;
    }

    public void consumeAsync( final Purchase purchase, final OnConsumeFinishedListener listener ){
        checkSetupDone( "consume" );
        post( new Runnable(){
            public void run(){
                if( listener != null ){
                    // Puts the sku in the message for a non-null purchase and "null" otherwise, so
                    // a null purchase does not throw here.
                    listener.onConsumeFinished( purchase, new IabResult( BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Error consuming sku " + ( purchase == null ? null : purchase.getSku() ) ) );
                }
            }
        } );
    }

    public void dispose(){
        mSetupDone = false;
        mDisposed = true;
        // Drops listener calls still queued, so none run after dispose.
        mHandler.removeCallbacksAndMessages( null );
        mContext = null;
    }

    public static String getResponseDesc( int code ){
        switch( code ){
            case BILLING_RESPONSE_RESULT_OK:
                return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_ERROR:
                return "6:Error";
            default:
                // For example, 2 gives "2:Unknown".
                return code + ":Unknown";
        }
    }

    void checkSetupDone( String operation ){
        if( mDisposed ) throw new IllegalStateException( "IabHelper was disposed of, so it cannot perform " + operation );
        if( !mSetupDone ) throw new IllegalStateException( "IAB helper is not set up. Can't perform " + operation );
    }

    void post( Runnable r ){
        // Once disposed, work is dropped silently instead of queued.
        if( !mDisposed ) mHandler.post( r );
    }

}
