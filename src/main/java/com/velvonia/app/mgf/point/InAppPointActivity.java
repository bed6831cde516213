/*
 * Sells point packages through in-app billing and has a points server credit them. onCreate shows
 * a loading state, fetches the user's balance, and starts IabHelper setup. When setup succeeds,
 * the server's item list fills the ListView, and only then is the owned inventory queried. Each
 * owned non-subscription purchase, and each new purchase started by tapping a row, goes through
 * the same background sequence: report it to the server, verify its payload, ask the server to
 * consume it, and only then consume it through the helper on the UI thread, which finally
 * refreshes the balance. The helper created in onCreate is shared by every listener and disposed
 * in onDestroy.
 */
package com.velvonia.app.mgf.point;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.point.util.IabHelper;
import com.velvonia.app.mgf.point.util.IabResult;
import com.velvonia.app.mgf.point.util.Inventory;
import com.velvonia.app.mgf.point.util.Purchase;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DialogUtil;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own row click listener, so tapping a list row starts a purchase.
 */
public class InAppPointActivity extends TalkActionBarActivity implements OnItemClickListener {
	private static final String TAG = "InAppPointActivity";
	/**
	 * Because this constant is true, every logDebug call writes to Log.d.
	 */
	private static final boolean LOG_ENABLED = true;
	private static final String URL_PURCHASED = "https://lb.points.example:9002/point/ina/purchased";

	private static final String URL_CONSUME = "https://lb.points.example:9002/point/ina/consume";
	/**
	 * Passed to launchPurchaseFlow as the request code for the purchase screen.
	 */
	private static final int REQ_CODE_PURCHASE = 20134;
	private static final String URL_PURCHASE_LIST = "https://lb.points.example:9002/point/ina/list";
	private static final String URL_VERIFY_PAYLOAD = "https://lb.points.example:9002/point/ina/verify/payload";

	

	private ListView mListView;
	private ProgressBar mProgressBar;
	private TextView mInfo;
	
	private TextView mPointInfo;
	private TalkApp mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (TalkApp) getApplication();
		
		setContentView(R.layout.fragment_in_app_billing);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		mPointInfo = (TextView) findViewById(R.id.my_point);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mInfo = (TextView) findViewById(R.id.info);
		// The helper must exist before startSetup runs; each listener returns early when it is
		// null.
		mIabHelper = new IabHelper(this, null);
		// The list stays hidden until the inventory listener, the consume listener or a failure
		// path hides the progress bar again.
		setLoading(true);
		// The balance request does not depend on billing setup, so the balance still loads on a
		// device that cannot buy.
		refreshPoint();

		// Setup is asynchronous; the flow continues in mIabSetupListener.
		mIabHelper.startSetup(mIabSetupListener);
	}

	/**
	 * With true, the message replaces both the progress bar and the list; with false, progress and
	 * list are shown together and the message is hidden.
	 */
	private void showInfoText(boolean infoOnly) {
		mProgressBar.setVisibility(infoOnly ? View.GONE : View.VISIBLE);
		mListView.setVisibility(infoOnly ? View.GONE : View.VISIBLE);
		mInfo.setVisibility(infoOnly ? View.VISIBLE : View.GONE);
	}

	private IabHelper mIabHelper;

	/**
	 * POSTs with no body and expects a JSON array of PointItem. The callback runs only after the
	 * adapter is set. On a parse exception or a network error the unstable-network message is
	 * shown and the callback never runs, so the inventory is not queried.
	 */
	private void initPurchaseList(final Runnable callback) {
		AutoLoginRequest purchaseListRequest = new AutoLoginRequest(this, Request.Method.POST, URL_PURCHASE_LIST, null, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					List<PointItem> itemList = new Gson().fromJson(response, new TypeToken<List<PointItem>>() {
					}.getType());
					mListView.setAdapter(new PointAdapter(itemList));
					if(callback != null) {
						callback.run();
					}
				} catch (Exception e) {
					showInfoText(true);
					mInfo.setText(R.string.network_unstable);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				showInfoText(true);
				mInfo.setText(R.string.network_unstable);
			}
		});
		TalkApp app = (TalkApp) getApplication();
		app.getRequestQueue().add(purchaseListRequest);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Only sets up the bar as an up-navigation bar with the purchase title; no menu items are
		// inflated.
		ActionBar actionBar = getSupportActionBar();

		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
		actionBar.setTitle(R.string.purchase);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button ends the screen with RESULT_OK, the same as back.
			setResult(RESULT_OK);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Toggles only the progress bar and the list; the info text is left as it is.
	 */
	private void setLoading(boolean loading) {
		mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
	}

	// Listener that's called when we finish querying the items we own
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (mIabHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				logDebug("Query inventory failed.");
				return;
			}

			logDebug("Query inventory was successful.");

			List<Purchase> purchases = inventory.getAllPurchases();
			// With nothing owned, the list is enabled at once.
			if (purchases == null || purchases.isEmpty()) {
				setLoading(false);
				logDebug("Initial inventory query finished; enabling main UI.");
				return;
			}

			// Report and consume any purchases that were left unconsumed
			int len = purchases.size();
			// Each purchase gets its own thread because the three server calls block. The loop
			// does not wait for them, so the list is enabled before they finish. For example, two
			// pending purchases give two threads, two consumeAsync calls and two balance
			// refreshes.
			for (int i = 0; i < len; i++) {
				final Purchase purchase = purchases.get(i);
				if ("subs".equals(purchase.getItemType())) {
					continue;
				}
				new Thread(new Runnable() {

					@Override
					public void run() {
						// The report's return value is ignored. Only payload verification and the
						// server consume call decide whether the purchase is consumed through the
						// helper.
						sendPurchasedInfo(purchase);
						if(verifyDeveloperPayload(purchase)) {
							if(sendConsumeRequest(purchase)) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// consumeAsync is called on the UI thread through
										// runOnUiThread, after the server consume call has
										// returned true.
										mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
									}
								});
							}
						}
					}
				}).start();
			}
			setLoading(false);
		}
	};

	// Callback for when a consumption is finished
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Runs whether or not consumption succeeded, so the balance is refreshed and the list
			// re-enabled in both cases.
			logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

			refreshPoint();						
			setLoading(false);
		}
	};

	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
			// onActivityResult hands the result to the helper from a background thread, so this
			// listener may be called off the UI thread; the work is moved onto it here.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					logDebug("Purchase finished: " + result + ", purchase: " + purchase);
					if (mIabHelper == null)
						return;

					// On failure nothing is sent to the server and the list is shown again.
					if (result.isFailure()) {
						logDebug("Error purchasing: " + result);
						setLoading(false);
						return;
					}
					new Thread(new Runnable() {

						@Override
						public void run() {
							sendPurchasedInfo(purchase);
							// The && short-circuits: if verification fails, no consume request is
							// sent and the user sees the auth-failure alert. On success the
							// progress bar stays until the consume listener hides it.
							if(verifyDeveloperPayload(purchase) && sendConsumeRequest(purchase)) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
										logDebug("Purchase successful.");
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										DialogUtil.alertMessage(InAppPointActivity.this, R.string.purchase_auth_fail, null);
										setLoading(false);										
									}
								});
							}
							

						}
					}).start();
				}
			});
		}
	};
	private IabHelper.OnIabSetupFinishedListener mIabSetupListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			// A failed setup replaces the list with a cannot-purchase message, and the item list
			// is never requested.
			if (!result.isSuccess()) {
				showInfoText(true);
				mInfo.setText(R.string.cant_purchase_device);
				return;
			}

			if (mIabHelper == null)
				return;

			// The inventory query is chained after the item list load, so leftover purchases are
			// handled only once rows are shown.
			initPurchaseList(new Runnable() {

				@Override
				public void run() {
					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					mIabHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		}
	};

	private void refreshPoint() {
		// Shows 0 until the response arrives.
		mPointInfo.setText(getString(R.string.my_point_colon) + " 0");
		AutoLoginRequest myPointRequest = new AutoLoginRequest(this, Request.Method.POST, "https://lb.points.example:9002/user/point", null, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// The literal response false means an error. Otherwise the text is parsed as an
				// integer and grouped in US format, e.g. 12345 becomes 12,345.
				if ("false".equals(response)) {
					mPointInfo.setText(getString(R.string.my_point_colon) + " Err");
				} else {
					String point = NumberFormat.getInstance(Locale.US).format(Integer.valueOf(response));
					mPointInfo.setText(getString(R.string.my_point_colon) + " " + point);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mPointInfo.setText(getString(R.string.my_point_colon) + " Err");
			}
		});
		mApp.getRequestQueue().add(myPointRequest);
	}
	/**
	 * Does blocking network I/O, so callers run it on worker threads, as both listeners do. It
	 * posts a JSON object with orderId and developerPayload and returns true only when the first
	 * response line is exactly true. An empty line or any exception gives false.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		// The order id and developer payload are posted to the server, which checks that the purchase data is intact
		JSONObject jo = new JSONObject();
		try {
			jo.put("orderId", p.getOrderId());
			jo.put("developerPayload", p.getDeveloperPayload());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(URL_VERIFY_PAYLOAD);
			conn = (HttpsURLConnection) url.openConnection();
			// Connections use the socket factory of the application's SSLContext rather than the
			// default one.
			conn.setSSLSocketFactory(mApp.getSSLContext().getSocketFactory());
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");

			OutputStream out = conn.getOutputStream();
			out.write(jo.toString().getBytes("UTF-8"));
			out.flush();

			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			// Only the first line of the response is read.
			String result = rd.readLine();
			if (!TextUtils.isEmpty(result)) {
				out.close();
				rd.close();
				boolean success = "true".equals(result);
				return success;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}
	/**
	 * Posts the whole Purchase as Gson JSON; the return value follows the same true-only rule as
	 * verifyDeveloperPayload.
	 */
	boolean sendPurchasedInfo(Purchase p) {
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(URL_PURCHASED);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setSSLSocketFactory(mApp.getSSLContext().getSocketFactory());
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");

			OutputStream out = conn.getOutputStream();
			out.write(new Gson().toJson(p).getBytes("UTF-8"));
			out.flush();

			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String result = rd.readLine();
			if (!TextUtils.isEmpty(result)) {
				out.close();
				rd.close();
				boolean success = "true".equals(result);
				return success;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}
	
	/**
	 * Same request pattern as sendPurchasedInfo, sent to the consume endpoint. A true result is
	 * what allows the caller to consume through the helper.
	 */
	boolean sendConsumeRequest(Purchase p) {
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(URL_CONSUME);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setSSLSocketFactory(mApp.getSSLContext().getSocketFactory());
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");

			OutputStream out = conn.getOutputStream();
			out.write(new Gson().toJson(p).getBytes("UTF-8"));
			out.flush();

			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String result = rd.readLine();
			if (!TextUtils.isEmpty(result)) {
				out.close();
				rd.close();
				boolean success = "true".equals(result);
				return success;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The result is handled off the UI thread; the purchase listener moves its work back onto
		// that thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mIabHelper.handleActivityResult(requestCode, resultCode, data);
			}
		}).start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the helper once the activity is gone.
		mIabHelper.dispose();
	}
	/**
	 * Encodes keyLength random bytes as unpadded URL-safe base64; 16 bytes, which are 128 bits,
	 * give 22 characters.
	 */
	public static String makeRandomKey(int keyLength) {
		SecureRandom random = new SecureRandom();
	    byte bytes[] = new byte[keyLength];
	    random.nextBytes(bytes);
	    return BaseEncoding.base64Url().omitPadding().encode(bytes);
	}

	/**
	 * Gson fills these fields from matching JSON keys; productId is the id passed to
	 * launchPurchaseFlow.
	 */
	public static class PointItem {
		public String productId;
		public String title;
		public String description;
		public String price;
	}

	public class PointAdapter extends BaseAdapter {
		private List<PointItem> mList;

		public PointAdapter(List<PointItem> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given; a new row is inflated without a parent.
			if (convertView == null) {
				convertView = LayoutInflater.from(InAppPointActivity.this).inflate(R.layout.row_iab_point, null);
			}
			PointItem item = mList.get(position);

			TextView titleView = (TextView) convertView.findViewById(R.id.title);
			TextView priceView = (TextView) convertView.findViewById(R.id.price);
			TextView descView = (TextView) convertView.findViewById(R.id.desc);

			// The title is followed by the points label, and the description by the extra-points
			// label.
			titleView.setText(item.title + " " + getString(R.string.points));
			priceView.setText(item.price);
			descView.setText(item.description + " " + getString(R.string.extra_points));
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		setLoading(true);
		// A new 16-byte payload is made for each tap. It is not stored here; it reaches
		// verifyDeveloperPayload through the returned purchase.
		String payload = makeRandomKey(16);
		PointItem purchaseItem = (PointItem) mListView.getItemAtPosition(position);
		mIabHelper.launchPurchaseFlow(this, purchaseItem.productId, REQ_CODE_PURCHASE, mPurchaseFinishedListener, payload);
		
	}

	private void logDebug(String msg) {
		if (LOG_ENABLED)
			Log.d(TAG, msg);
	}

	@Override
	public void onBackPressed() {
		// Back also ends the screen with RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}
}
