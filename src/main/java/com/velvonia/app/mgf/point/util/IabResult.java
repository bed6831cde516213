/*
 * Pairs a billing response code with readable text; only the OK code counts as success and every
 * other code is failure.
 */
package com.velvonia.app.mgf.point.util;

/**
 * Result of an in-app billing operation: a billing response code and a message.
 */
public class IabResult {

    int mResponse;
    String mMessage;

    public IabResult( int response, String message ){
        mResponse = response;
        // A null or blank message falls back to the code's description alone; otherwise the
        // description is appended, e.g. code 3 with "Billing service unavailable on device." gains
        // " (response: 3:Billing Unavailable)".
        if( message == null || message.trim().length() == 0 ){
            mMessage = IabHelper.getResponseDesc( response );
        } else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc( response ) + ")";
        }
    }

    public int getResponse(){
        return mResponse;
    }

    public String getMessage(){
        return mMessage;
    }

    public boolean isSuccess(){
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure(){
        return !isSuccess();
    }

    public String toString(){
        return "IabResult: " + getMessage();
    }

}
