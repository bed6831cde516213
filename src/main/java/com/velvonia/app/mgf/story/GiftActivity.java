/*
 * Shows the gift shop for one recipient and lets the user send them a gift paid for with points.
 * onCreate reads the recipient from the intent, then loadGifts fetches the category list and hands
 * control to setView, which builds one horizontal row per category. Tapping a gift runs
 * invalidatePoint to refresh the user's balance, then buyGift opens a dialog that offers either
 * the purchase or a route to earning points. Confirming calls purchaseGift, which posts the
 * recipient, gift code and comment and closes the dialog when the server answers. All network
 * calls go through the application's shared Volley queue, so their callbacks run later on the main
 * thread.
 */
package com.velvonia.app.mgf.story;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.GiftShopAdapter;
import com.velvonia.app.mgf.data.GiftShop;
import com.velvonia.app.mgf.me.Gifts;
import com.velvonia.app.mgf.point.EarnPointActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.HorizontalListView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GiftActivity extends TalkActionBarActivity {
	private static final String URL_GIFTSHOP_LIST = "https://lb.talkapp.example:9002/gift/shop/list";
	private static final String URL_GIFTSHOP_BUY = "https://lb.talkapp.example:9002/gift/shop/buy";

	/**
	 * Category list parsed from the shop response; each entry carries its code, count and gifts,
	 * and setView reads it only after loadGifts has filled it.
	 */
	List<GiftShop> list;
	
	/**
	 * Recipient of the gift, taken from the launching intent; the id is sent with each purchase
	 * and the name appears in the success toast.
	 */
	long mUserId;
	String mUserName;
	/**
	 * Latest point balance. It stays 0 until invalidatePoint has run, and each gift tap refreshes
	 * it before the dialog compares it with the price.
	 */
	int mMypoint;

	/**
	 * Dialog and its child views are rebuilt on every buyGift call; purchaseGift later reads
	 * mDialogComment from the most recent one.
	 */
	private Dialog mDialog;

	private ImageView mDialogImageView;
	private TextView mDialogTitle;
	private TextView mDialogPoint;
	private TextView mDialogInfo;
	private EditText mDialogComment;
	
	private Button btnCancel;
	private Button btnOk;

	
	LinearLayout mListView; 
	
	boolean isLoading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gift);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		Intent intent = getIntent();
		mUserId = intent.getLongExtra("userId", -1);
		mUserName = intent.getStringExtra("userName");

		// The screen needs a positive user id and a non-null name; an intent without either asks
		// the activity to finish.
		if (mUserId < 1 || mUserName == null) {
			finish();
		}
		
		getSupportActionBar().setTitle(R.string.gift);
		mListView = (LinearLayout)findViewById(R.id.gift_list);
		// Rows are only built after the list has arrived, because setView iterates the list field
		// that this request fills.
		loadGifts(new Runnable() {
			@Override
			public void run() {
				setView();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setHomeAsUpIndicator(R.drawable.ic_ab_back);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void setTitle(String title) {
		getSupportActionBar().setTitle(title);
	}
	
	/**
	 * Posts to the shop list endpoint with no body and parses the reply into list; callback runs
	 * only when the result is a non-empty list, and a network error shows a toast instead.
	 */
	private void loadGifts(final Runnable callback) {
		AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_GIFTSHOP_LIST, null,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

				        try
				        {
				        	// A reply that does not parse raises an exception that is swallowed
				        	// here, so list keeps its earlier value.
				        	list = new Gson().fromJson(response, new TypeToken<ArrayList<GiftShop>>(){}.getType());
				        }
				        catch (Exception e){
				        }

					// A null or empty list skips the callback, so the screen adds no rows.
					if (list == null || list.isEmpty()) {
						return;
					}

					if (callback != null) {
						callback.run();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Toast.makeText(GiftActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
				}
			});

		((TalkApp) getApplication()).getRequestQueue().add(request);
	}
	
	/**
	 * Inflates one item layout per category, fills its header and its own adapter, and appends it
	 * to the vertical container in list order.
	 */
	private void setView() {

		for (GiftShop category : list) {
			
			// Categories whose code equals DEF, in any case, get no row.
			if ("DEF".equalsIgnoreCase(category.categoryCd))
			{
				continue;
			}
			
			View child = getLayoutInflater().inflate(R.layout.activity_gift_item, null);
			TextView tvCategory = (TextView) child.findViewById(R.id.gift_category);
			// The header joins the localized category name with its count, so a category named
			// Flowers with a count of 12 reads Flowers(12).
			tvCategory.setText(String.format("%1$s(%2$d)", getGiftCategory(category.categoryCd), category.categoryCnt));
			final HorizontalListView horizontalListView =  (HorizontalListView)child.findViewById(R.id.horizontal_list);

			GiftShopAdapter adapter = new GiftShopAdapter(GiftActivity.this);
			// Clicked item
			adapter.setOnPhotoClickListener(new GiftShopAdapter.OnPhotoItemClickListener() {
				@Override
				public void onPhotoClicked(final String giftId, final int price) {
					// The tap starts the purchase flow only when this row's isScrolling() returns
					// true; the balance is refreshed first so buyGift compares the price against a
					// current value.
					if(horizontalListView.isScrolling()) {
						invalidatePoint(new Runnable() {
							@Override
							public void run() {
								buyGift(giftId, price);
							}
						});
					}
				}
			});

			adapter.setItems(category.gifts);
			horizontalListView.setAdapter(adapter);

			mListView.addView(child);

		}		
	}
	
	/**
	 * Looks up a display name through two parallel resource arrays: a code at index i maps to the
	 * name at index i, so a match on the third code returns the third name. A code that matches
	 * nothing, including null, returns Unknown.
	 */
	private String getGiftCategory( String giftCode ){
		String gift_code[] = this.getResources().getStringArray(R.array.gift_code);
		String gift_name[] = this.getResources().getStringArray(R.array.gift_category);

		int index = 0;
		for (String code : gift_code) {
			if ( code.equals(giftCode) ) {
				return gift_name[index];
			}
			index++;
		}

		return "Unknown";
	}
	
	/**
	 * Builds the purchase dialog in one of two modes chosen by comparing mMypoint with price, and
	 * wires both buttons before showing it.
	 */
	private void buyGift(final String giftId, final int price) {

		mDialog = new Dialog(this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mDialog.setContentView(R.layout.dlg_buy_gift);

		btnCancel = (Button) mDialog.findViewById(R.id.negativeButton);
		btnOk = (Button) mDialog.findViewById(R.id.positiveButton);
		mDialogTitle = (TextView) mDialog.findViewById(R.id.title);
		mDialogPoint = (TextView) mDialog.findViewById(R.id.gift_price);
		mDialogInfo = (TextView) mDialog.findViewById(R.id.gift_info);
		mDialogComment = (EditText) mDialog.findViewById(R.id.gift_comment);
		mDialogImageView = (ImageView) mDialog.findViewById(R.id.gift_image);

		// For example, a balance of 25 against a price of 30 hides the image, price and comment
		// and offers a link to earning points; a balance of 30 or more shows the normal purchase
		// view.
		if(mMypoint < price) {
			mDialogTitle.setText(getString(R.string.not_enough_points));
			btnOk.setText(getString(R.string.earn_point));

			mDialogImageView.setVisibility(View.GONE);
			mDialogPoint.setVisibility(View.GONE);
			mDialogComment.setVisibility(View.GONE);
			mDialogInfo.setText(getString(R.string.not_enough_points_earn_point) + "\n (" 
					+ getString(R.string.format_mypoint_point_str,String.valueOf(mMypoint)) +")");
		}
		else {

			mDialogTitle.setText(getString(R.string.gift));
			btnOk.setText(getString(android.R.string.ok));

			mDialogComment.setVisibility(View.VISIBLE);
			mDialogImageView.setVisibility(View.VISIBLE);
			mDialogPoint.setVisibility(View.VISIBLE);
			mDialogPoint.setText(price + "p");
			mDialogInfo.setVisibility(View.GONE);
			mDialogImageView.setImageResource(R.drawable.ic_profile_default);
			// The default profile picture stays in place until setGiftImage supplies the gift's
			// own image.
			Gifts.setGiftImage(mDialogImageView, giftId, null, GiftActivity.this);
		}

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The same comparison picks the action, so the button's meaning always matches the
				// mode that was drawn.
				if(mMypoint < price) {
					startActivity(new Intent(GiftActivity.this, EarnPointActivity.class));					
					mDialog.dismiss();	
				}
				else {
					purchaseGift(giftId, new Runnable() {
						@Override
						public void run() {
							mDialog.dismiss();
						}
					});
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		if (!mDialog.isShowing()) {
			mDialog.show();
		}

	}
	
	/**
	 * Fetches the balance as a plain-text number and stores it in mMypoint; a reply of false, or
	 * any network error, sets it to 0, and callback runs in every case.
	 */
	private void invalidatePoint(final Runnable callback) {
		AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, "https://lb.talkapp.example:9002/user/point", null,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						if("false".equals(response)){
							mMypoint = 0;
						}
						else {
							// Any reply other than false must be an integer string; 120 becomes a
							// balance of 120.
							mMypoint = Integer.parseInt(response);
						}

						if (callback != null) {
							callback.run();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mMypoint = 0;

						if (callback != null) {
							callback.run();
						}
					}
				});

		((TalkApp) getApplication()).getRequestQueue().add(request);
	}

	/**
	 * Sends the recipient id, the gift code and the dialog comment as JSON, toasts the outcome,
	 * and then runs callback whether the request succeeds or fails.
	 */
	private void purchaseGift(String giftId , final Runnable callback) {
		JSONObject params = new JSONObject();
		try {
			params.put("toUserId", mUserId);
			params.put("giftCd", giftId);
			// mDialogComment comes from the dialog built by buyGift, so this method is only
			// reached from that dialog's OK button.
			params.put("msg", mDialogComment.getText().toString());
		} catch (Exception e) {}

		AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_GIFTSHOP_BUY, params.toString(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Boolean.valueOf is true only for the text true in any case; every other
						// reply counts as a failed gift.
						if(Boolean.valueOf(response))
						{
							Toast.makeText(GiftActivity.this, getString(R.string.success_gift, mUserName), Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(GiftActivity.this, getString(R.string.failed_gift), Toast.LENGTH_SHORT).show();
						}
						
						// Running callback on both paths lets the caller close the dialog after
						// any result.
						if (callback != null) {
							callback.run();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(GiftActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();

						if (callback != null) {
							callback.run();
						}
					}
				});

		((TalkApp) getApplication()).getRequestQueue().add(request);
	}
}
