/*
 * Wraps an IabResult in a checked exception: every constructor ends in the (IabResult, Exception)
 * one, which uses the result's message as the exception message and keeps the result for
 * getResult, so a null result throws there.
 */
package com.velvonia.app.mgf.point.util;

/**
 * IabResult 를 담는 Exception
 */
public class IabException extends Exception{

    IabResult mResult;

    public IabException( IabResult result ){
        this( result, null );
    }

    public IabException( int response, String message ){
        this( new IabResult( response, message ) );
    }

    public IabException( IabResult result, Exception cause ){
        super( result.getMessage(), cause );
        mResult = result;
    }

    public IabException( int response, String message, Exception cause ){
        this( new IabResult( response, message ), cause );
    }

    public IabResult getResult(){
        return mResult;
    }

}
