// Stand-in for Facebook Audience Network, which no registry here serves with its dependencies: an ad never fills.
package com.facebook.ads;

/** Why a load failed. */
public class AdError {
    /** No ad to give; error code 1001. */
    public static final AdError NO_FILL = new AdError(1001, "No fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "AdError " + errorCode + ": " + errorMessage;
    }
}
