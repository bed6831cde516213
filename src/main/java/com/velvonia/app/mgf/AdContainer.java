/*
 * Shows one banner ad slot that picks its ad networks from a list fetched from a server, and falls
 * back through that list when a load fails. useCustomAds posts a Volley request, turns the JSON
 * array of network names into mAdSequence, and starts a Handler loop that fires every 55 seconds
 * and requests the first entry whenever the slot is not already on index 0. Each AdMob load result
 * comes back through handleAdRequestResult. On success it keeps only that view and pushes the next
 * check back. On failure it moves to the next index, or tears everything down and hides the slot
 * once past the end. When the saved account has membership "Y", nothing is fetched and the view
 * hides itself. The host calls handlePause, handleResume and destroy to stop, restart and end the
 * loop.
 */
package com.velvonia.app.mgf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.velvonia.app.mgf.data.Account;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

public class AdContainer extends RelativeLayout {
	private final static String WAKE_LOCK_TAG = "com.velvonia.app.mgf.POWER";
	private static final int AD_KIND_ADMOB = 0;
	private static final int AD_KIND_INMOBI = 1;
	
	private AdView mAdmob;
	/**
	 * Time between checks, 55 000 ms; each successful load also restarts this countdown.
	 */
	private static final long AD_CHECK_DELAY = 55 * 1000;
	/**
	 * Ordered ad kinds to try; an index into this array is the "ord" used below. The server list
	 * replaces it, and a missing or unreadable list gives two AdMob entries.
	 */
	private int[] mAdSequence = new int[]{0, 0};
	/**
	 * -1 until the first attempt. The check loop only re-requests while this is not 0, so ticks
	 * after the first entry is showing only reschedule themselves.
	 */
	private int mCurrentAdOrd = -1;
	/**
	 * Set by destroy(); a list answer arriving afterwards no longer starts the check loop.
	 */
	private boolean mDestroyed = false;
	/**
	 * Built with no Looper argument, so it posts to the looper of the thread that constructs the
	 * view.
	 */
	private final Handler mAdCheckHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			synchronized (mAdCheckHandler) {
				// Assumes the view was inflated with an Activity context; any other Context fails
				// the cast.
				if (getContext() != null) {
					((Activity) getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mCurrentAdOrd != 0) {
								try {
									// For an AdMob kind this returns at once if a banner already
									// exists, so repeated ticks never stack banners.
									requestAd(mAdSequence[0]);
								} catch (Exception e) {
									e.printStackTrace();
								}
						
							}
						}
					});
				}
				// Rescheduled every time, so the loop runs until handlePause or destroy removes
				// message 0.
				mAdCheckHandler.sendEmptyMessageDelayed(0, AD_CHECK_DELAY);
			}
		}
	};
	
	public AdContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isRemoveAd()) {
			useCustomAds();
		}
	}
	
	public AdContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AdContainer(Context context) {
		this(context, null);
	}
	
	/**
	 * adOrd is the index the result belongs to. Example: with the default sequence [0, 0],
	 * getOrdByAdKind gives 1; a failure makes it 2, which is not below the length 2, so the ads
	 * are destroyed and the slot hides.
	 */
	private void handleAdRequestResult(int adKind, int adOrd, boolean success, View adView) {
		synchronized (this) {
			// mAdmob may already be null after a teardown; a late callback then has nothing to act
			// on.
			if (adView == null) {
				return;
			}
			if (success) {
				synchronized (mAdCheckHandler) {
					// Drops any pending check and schedules a fresh one, so the next retry is a
					// full delay after this success.
					mAdCheckHandler.removeMessages(0);
					mAdCheckHandler.sendEmptyMessageDelayed(0, AD_CHECK_DELAY);
				}
				setVisibility(View.VISIBLE);
				if (mCurrentAdOrd == adOrd) {
					adView.setVisibility(View.VISIBLE);
				} else {
					// Walks backwards because each removal shifts the indices of later children.
					for (int i = getChildCount() - 1; i >= 0; i--) {
						View v = getChildAt(i);
						if (!v.equals(adView)) {
							removeFromAdContainer(v);
						}
					}
					adView.setVisibility(View.VISIBLE);
				}
				adView.bringToFront();
				mCurrentAdOrd = adOrd;
			} else {	// fail
				// Destroys and nulls mAdmob, so the next AdMob request can build a new banner.
				removeFromAdContainer(adView);
				adOrd++;
				if (adOrd >= mAdSequence.length) {
					destroyAds();
					setVisibility(View.GONE);
				} else {
					try {
						// Only the AdMob kind builds a view in requestAd; any other kind adds
						// nothing, and no result callback follows.
						requestAd(mAdSequence[adOrd]);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mCurrentAdOrd = adOrd;
				}
			}
		}
	}
	
	private void removeFromAdContainer(View adView) {
		// Only AdView children are handled, and it always removes mAdmob, not necessarily the view
		// passed in.
		if (adView instanceof AdView) {
			try {
				mAdmob.destroy();
				removeView(mAdmob);
				mAdmob = null;
			}catch (Exception e) {
				e.printStackTrace();
			}
		} 
	}
	
	/**
	 * Synchronized on this, like handleAdRequestResult, so a request and a result handler never
	 * interleave.
	 */
	private synchronized void requestAd(int kind) throws Exception {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		// Only the AdMob kind is served here; the mAdmob guard keeps at most one banner in the
		// container.
		if (kind == AD_KIND_ADMOB) {
			if (mAdmob != null) {
				return ;
			}
			mAdmob = new AdView(getContext());
			mAdmob.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
			mAdmob.setAdSize(AdSize.BANNER);
			addView(mAdmob, params);
			// The listener reports both outcomes back through handleAdRequestResult.
			mAdmob.setAdListener(new AdmobListener());
			
			AdRequest adRequest = new AdRequest.Builder()
			.build();
			mAdmob.loadAd(adRequest);
		} 
	}
	
	private void destroyAds() {
		if (mAdmob != null) {
			try {
				mAdmob.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			} 
			mAdmob = null;
		}
		removeAllViews();
	}

	public class AdmobListener extends AdListener {

		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
			// The ord is recomputed from the current sequence rather than remembered from the
			// request.
			handleAdRequestResult(AD_KIND_ADMOB, getOrdByAdKind(AD_KIND_ADMOB), false, mAdmob);
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			handleAdRequestResult(AD_KIND_ADMOB, getOrdByAdKind(AD_KIND_ADMOB), true, mAdmob);
		}
	}
	
	private void setAdSequenceAsDefault() {
		mAdSequence = new int[2];
		mAdSequence[0] = AD_KIND_ADMOB;
		mAdSequence[1] = AD_KIND_ADMOB;
	}
	
	/**
	 * Posts to the ad-list endpoint and expects a JSON string array such as ["admob","inmobi"]. A
	 * null reply, a reply not starting with "[", or a network error installs the default sequence.
	 * An empty array keeps the current one. Every path that is not cancelled by destroy starts the
	 * check loop at once.
	 */
	public void useCustomAds() {
		StringRequest req = new StringRequest(Method.POST, 
				"https://ads.example:9002/ad-list",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (mDestroyed) {
							return;
						}
						if (response == null || !response.startsWith("[")) {
							setAdSequenceAsDefault();
						} else {
							String[] nameArr = new Gson().fromJson(response, String[].class);
							int nameArrSize = nameArr.length;
							if (nameArrSize != 0) {
								mAdSequence = new int[nameArrSize];
								for (int i=0; i < nameArrSize; i++) {
									mAdSequence[i] = getAdKindByAdName(nameArr[i]);
								}
							}
						}
						mAdCheckHandler.sendEmptyMessage(0);
					}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (mDestroyed) {
					return;
				}
				setAdSequenceAsDefault();
				mAdCheckHandler.sendEmptyMessage(0);
			}
		});
		
		((TalkApp) ((Activity) getContext()).getApplication()).getRequestQueue().add(req);
	}
	
	public int getAdKindByAdName(String name) {
		if (name.equals("admob")) {
			return AD_KIND_ADMOB;
		} else if (name.equals("inmobi")) {
			return AD_KIND_INMOBI;
		}
		// Unknown names fall back to the AdMob kind.
		return 0;
	}
	
	/**
	 * Returns the index of the last entry in the first run of the given kind, or -1 if the kind is
	 * absent. Examples: [1, 0, 0] gives 2, and [0, 1, 0] gives 0.
	 */
	private int getOrdByAdKind(int kind) {
		int res = -1;
		int adSeqLength = mAdSequence.length;
		for (int i=0; i < adSeqLength; i++) {
			if (mAdSequence[i] == kind) {
				if (i + 1 >= adSeqLength || mAdSequence[i + 1] != kind) {
					res = i;
					break;
				}
			}
		}
		return res;
	}

	/**
	 * Stops the check loop and frees the banner. Member accounts had neither, so they skip that
	 * work.
	 */
	public void destroy() {
		mDestroyed = true;
		try {
			if (!isRemoveAd()) {
				try {
					synchronized (mAdCheckHandler) {
						mAdCheckHandler.removeMessages(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				destroyAds();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels pending checks and pauses the banner. A resume restarts both.
	 */
	public void handlePause() {
		try {
			if (!isRemoveAd()) {
				synchronized (mAdCheckHandler) {
					mAdCheckHandler.removeMessages(0);
					if (mAdmob != null) {
						mAdmob.pause();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void handleResume() {
		if (!isRemoveAd()) {
			synchronized (mAdCheckHandler) {
				// Triggers an immediate check, which then reschedules itself every 55 seconds.
				mAdCheckHandler.sendEmptyMessage(0);
				if (mAdmob != null) {
					mAdmob.resume();
				}
			}
		}
	}
	
	/**
	 * Reads the saved account on every call. For members it also hides the view as a side effect.
	 * A null context counts as a non-member.
	 */
	private boolean isRemoveAd() {
		if (getContext() == null) {
			return false;
		}
		Account a = Account.getSavedAccount(getContext());
		if (!"Y".equals(a.membershipYn)) {
			return false;
		} else {
			// 멤버쉽 회원은 광고 제거.
			setVisibility(View.GONE);
			return true;
		}
	}
	
	public void hideAd() {
		setVisibility(View.GONE);
	}
	
	public void showAd() {
		setVisibility(View.VISIBLE);
	}
}
