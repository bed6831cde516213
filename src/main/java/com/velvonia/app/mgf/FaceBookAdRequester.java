/*
 * Keeps pools of ready-to-show native ad views for three placements, using the same
 * preload-and-poll pattern with capped Guava queues. Each request method loads a native ad. Once
 * it loads, the listener builds a View in one of two ways: the story placement uses a rendered
 * template, while the others inflate a row layout filled with the ad's title, call to action and
 * icon or media. It then adds the AdChoices badge, registers the view for clicks and impressions,
 * and offers it to the placement's queue. Each getter logs the pool size, starts one refill load
 * and polls, returning null when nothing is ready.
 */
package com.velvonia.app.mgf;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.google.common.collect.EvictingQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class FaceBookAdRequester {

    private static final String TAG = "FaceBookAdRequester";
    /**
     * Each pool holds at most five views; offering another evicts the oldest.
     */
    public static Queue<View> storyQueue = EvictingQueue.create(5);
    public static Queue<View> meetPeopleQueue = EvictingQueue.create(5);
    public static Queue<View> recommendQueue = EvictingQueue.create(5);


    public static void requestStoryAd(final Context context){
        final NativeAd nativeAd = new NativeAd(context, "YOUR_FACEBOOK_STORY_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The listener belongs to this one NativeAd, so callbacks for any other ad object
                // are ignored.
                if (ad != nativeAd) {
                    return;
                }

                NativeAdViewAttributes attributes = new NativeAdViewAttributes()
                        .setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                        .setTitleTextColor(ContextCompat.getColor(context, R.color.g1_black))
                        .setButtonTextColor(ContextCompat.getColor(context, R.color.white))
                        .setButtonColor(ContextCompat.getColor(context, R.color.orange_default));

                // Builds the whole view from the SDK template at its 400 height, using the colors
                // set just above.
                View adView = NativeAdView.render(context, nativeAd, NativeAdView.Type.HEIGHT_400, attributes);



                // With no view list, the whole rendered view is registered for clicks.
                nativeAd.registerViewForInteraction(adView);
                storyQueue.offer(adView);

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // ALL asks the SDK to cache images and media before onAdLoaded, so queued views display
        // without further loading.
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }




    public static void requestMeetAd(final Context context){
        final NativeAd nativeAd = new NativeAd(context, "YOUR_FACEBOOK_MEET_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (ad != nativeAd) {
                    return;
                }

                // Inflated with no parent; the caller attaches it later as a list row.
                RelativeLayout adView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.row_people_ad, null);

                ImageView adIconImage = (ImageView) adView.findViewById(R.id.native_ad_icon);
                TextView adName = (TextView) adView.findViewById(R.id.name);
                TextView adActionButton = (TextView) adView.findViewById(R.id.btn_action);

                adName.setText(nativeAd.getAdTitle());
                adActionButton.setText(nativeAd.getAdCallToAction());
                // The icon is fetched asynchronously, so the row may first appear without it.
                NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), adIconImage);



                // The final argument asks for the expandable form of the badge.
                AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
                // Optionally add the AdChoicesView to your ad view to indicate that it's a Facebook ad.
                if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN){
                    adChoicesView.setBackground(ContextCompat.getDrawable(context, R.color.agora_image_back));
                }
                else
                    adChoicesView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.agora_image_back));

                RelativeLayout.LayoutParams adChoiceParams = (RelativeLayout.LayoutParams) adChoicesView.getLayoutParams();
                // Pins the badge to the top-right corner. A 4 dp margin becomes pixels through
                // density, for example 12 px at density 3.0.
                adChoiceParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                adChoiceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                // A generated id is needed so the action button can be laid out relative to the
                // badge.
                adChoicesView.setId(ViewCompat.generateViewId());
                float density = context.getResources().getDisplayMetrics().density;
                adChoiceParams.topMargin = (int) (density * 4.0f);
                adChoiceParams.leftMargin = (int) (density * 4.0f);

                adView.addView(adChoicesView, adChoiceParams);




                // Stretches the action button from the parent's left edge up to the badge, so the
                // two never overlap.
                RelativeLayout.LayoutParams adActionParams = (RelativeLayout.LayoutParams) adActionButton.getLayoutParams();
                adActionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                adActionParams.addRule(RelativeLayout.LEFT_OF, adChoicesView.getId());
                adActionButton.setLayoutParams(adActionParams);



                // Only the name and icon respond to taps here; the action button is not
                // registered.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(adName);
                clickableViews.add(adIconImage);

                nativeAd.registerViewForInteraction(adView, clickableViews);

                meetPeopleQueue.offer(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }


    public static void requestRecommendAd(final Context context){
        final NativeAd nativeAd = new NativeAd(context, "YOUR_FACEBOOK_RECOMMEND_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // This is the only placement that logs load errors; the others drop them silently.
                Log.e("AdRequester", "error=" + adError.toString());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (ad != nativeAd) {
                    return;
                }

                RelativeLayout adView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.row_recommend_partner_ad, null);

                MediaView adMediaView = (MediaView) adView.findViewById(R.id.ad_view);
                TextView adSubTitle = (TextView) adView.findViewById(R.id.ad_name);
                TextView adTitle = (TextView) adView.findViewById(R.id.ad_description);
                TextView adActionButton = (TextView) adView.findViewById(R.id.btn_action);

                // Video creatives start playing automatically in the media view.
                nativeAd.setMediaViewAutoplay(true);


                adSubTitle.setText(nativeAd.getAdSubtitle());
                adTitle.setText(nativeAd.getAdTitle());
                adActionButton.setText(nativeAd.getAdCallToAction());

                adMediaView.setNativeAd(nativeAd);
                // Raised above its siblings so the media is drawn on top of any overlapping row
                // content.
                adMediaView.bringToFront();


                AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
                // Optionally add the AdChoicesView to your ad view to indicate that it's a Facebook ad.
                if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN){
                    adChoicesView.setBackground(ContextCompat.getDrawable(context, R.color.agora_image_back));
                }
                else
                    adChoicesView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.agora_image_back));

                RelativeLayout.LayoutParams adChoiceParams = (RelativeLayout.LayoutParams) adChoicesView.getLayoutParams();
                adChoiceParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                // Unlike the meet row, the badge sits in the top-left corner here, with the same 4
                // dp margins.
                adChoiceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                float density = context.getResources().getDisplayMetrics().density;
                adChoiceParams.topMargin = (int) (density * 4.0f);
                adChoiceParams.leftMargin = (int) (density * 4.0f);

                adView.addView(adChoicesView, adChoiceParams);





                // The subtitle, media and action button are clickable; the title is not.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(adSubTitle);
                clickableViews.add(adMediaView);
                clickableViews.add(adActionButton);

                nativeAd.registerViewForInteraction(adView, clickableViews);

                recommendQueue.offer(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }


    /**
     * The size is logged before the poll. The refill load started here finishes later, so it only
     * serves a later call.
     */
    public static View getStoryAd(Context context){
        Log.d(TAG, "getStory Ad : " + storyQueue.size());
        requestStoryAd(context);
        return FaceBookAdRequester.storyQueue.poll();
    }

    public static View getMeetAd(Context context){
        Log.d(TAG, "getMeet Ad : " + meetPeopleQueue.size());
        requestMeetAd(context);
        return FaceBookAdRequester.meetPeopleQueue.poll();
    }

    public static View getRecommendAd(Context context){
        Log.d(TAG, "getRecommend Ad : " + recommendQueue.size());
        requestRecommendAd(context);
        return FaceBookAdRequester.recommendQueue.poll();
    }
}
