/*
 * Serves as a screen that shows one AdMob interstitial and then closes itself. It starts loading
 * in onCreate, shows the ad as soon as it loads, and finishes if the load fails or once the user
 * closes the ad. No content view is set, so the window stays blank until the ad appears.
 */
package com.velvonia.app.mgf;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class FullScreenAdActivity extends Activity {

    InterstitialAd mInterstitial;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before anything is shown, so the blank window has no title bar.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mInterstitial = new InterstitialAd(this);
        mInterstitial.setAdUnitId("YOUR_ADMOB_FULLSCREEN_AD_UNIT_ID");

        // Set an AdListener.
        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Shown straight from the load callback; the activity has no other content to
                // display first.
                mInterstitial.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Finishing on failure keeps the user from being left on an empty screen.
                finish();
            }


            @Override
            public void onAdClosed() {
                finish();
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
            .build();
        mInterstitial.loadAd(adRequest);
    }


}
