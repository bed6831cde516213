/*
 * Keeps static pools of preloaded AdMob ads, one per placement, each a Guava EvictingQueue holding
 * at most five. The request methods create an ad and start its load, and offer it to the matching
 * queue only after it loads. The getters start one new load to refill the pool, then poll, so they
 * hand out an ad loaded earlier, or null if none is ready. chatQueue is public and is filled only
 * by requestChatAd.
 */
package com.velvonia.app.mgf;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.common.collect.EvictingQueue;

import java.util.Queue;

public class AdMobAdRequester {

    private static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";

    private static final String ADMOB_AD_UNIT_ID_TYPE_STORY = "YOUR_ADMOB_STORY_AD_UNIT_ID";
    private static final String ADMOB_AD_UNIT_ID_TYPE_CHAT = "YOUR_ADMOB_CHAT_AD_UNIT_ID";
    private static final String ADMOB_AD_UNIT_ID_TYPE_FULL =  "YOUR_ADMOB_FULLSCREEN_AD_UNIT_ID";


    /**
     * A sixth offer evicts the oldest queued ad, so the oldest preload is dropped rather than the
     * newest.
     */
    public static Queue<NativeExpressAdView> storyQueue = EvictingQueue.create(5);
    public static Queue<NativeExpressAdView> chatQueue = EvictingQueue.create(5);
    public static Queue<InterstitialAd> fullQueue = EvictingQueue.create(5);


    public static void requestStoryAd(final Context context){
        final NativeExpressAdView ads = new NativeExpressAdView(context);
        // Native express size in dp, width 360 by height 440.
        ads.setAdSize(new AdSize(360, 440));
        ads.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        ads.setAdUnitId(ADMOB_AD_UNIT_ID_TYPE_STORY);
        // AbsListView params let the view be used directly as a list row.
        ads.setLayoutParams(new android.widget.AbsListView.LayoutParams(
                android.widget.AbsListView.LayoutParams.WRAP_CONTENT,
                android.widget.AbsListView.LayoutParams.WRAP_CONTENT));
        AdRequest adRequest = new AdRequest.Builder().build();
        ads.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {


                // Queued only once loaded, so polled views are always ready to display.
                storyQueue.offer(ads);

                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // A failed load queues nothing; the pool simply does not grow.
                super.onAdFailedToLoad(i);
            }
        });
        ads.loadAd(adRequest);
    }


    public static void requestChatAd(final Context context){
        final NativeExpressAdView ads = new NativeExpressAdView(context);
        ads.setAdSize(new AdSize(360, 100));
        ads.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        ads.setAdUnitId(ADMOB_AD_UNIT_ID_TYPE_CHAT);
        ads.setLayoutParams(new android.widget.AbsListView.LayoutParams(
                android.widget.AbsListView.LayoutParams.WRAP_CONTENT,
                android.widget.AbsListView.LayoutParams.WRAP_CONTENT));
        AdRequest adRequest = new AdRequest.Builder().build();
        ads.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                chatQueue.offer(ads);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });
        ads.loadAd(adRequest);
    }

    public static void requestFullscreenAd(final Context context){
        final InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(ADMOB_AD_UNIT_ID_TYPE_FULL);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // No failure handler is set, so a failed interstitial is just not queued.
                fullQueue.offer(interstitialAd);
            }
        });

        interstitialAd.loadAd(adRequest);
    }

    /**
     * loadAd completes later, so the ad started here can never be the one returned by this poll;
     * an empty queue returns null.
     */
    public static InterstitialAd getFullscreenAd(Context context){
        requestFullscreenAd(context);
        return fullQueue.poll();
    }


    public static NativeExpressAdView getStoryAd(Context context){
        requestStoryAd(context);
        return storyQueue.poll();
    }

}
