/*
 * Shows another user's profile, built from JSON strings passed in the launching Intent. onCreate
 * parses the account, chat-manner rating, language list and country list with Gson.
 * refreshUserInfo then fills the header, counts, tags and texts, and loadDetailsInfo posts the
 * user id to fetch the gift list. The account and the locally stored translation record
 * (UserInfoDb) are shared by the click listeners: tapping a relationship count opens a popup
 * screen, and the translate button runs translate, which asks for a point cost and caches the
 * translated text. onCreate must set mBackgroundImageView, mPhotoAdapter, mPhotoListView,
 * mGiftEmpty and mProgressGift before calling those two methods, because both read these fields.
 */
package com.velvonia.app.mgf.story;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.CircularNetworkImageView;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.TextClock2;
import com.velvonia.app.mgf.adapter.GiftAdapter;
import com.velvonia.app.mgf.adapter.UserProfileAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AccountStory;
import com.velvonia.app.mgf.data.ChatManner;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.data.Gift;
import com.velvonia.app.mgf.data.UserTranslated;
import com.velvonia.app.mgf.membership.MemberShipActivity;
import com.velvonia.app.mgf.util.AgeUtil;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.ExpandableHeightGridView;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.TagUtil.ChipView;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.api.services.translate.model.TranslationsResource;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the GiftAdapter photo listener, but its callback does nothing, so all real click
 * handling goes through the anonymous listeners built below.
 */
public class UserDetailActivity extends TalkActionBarActivity implements GiftAdapter.OnPhotoItemClickListener {

	/**
	 * Parsed from the "country" extra and used only to turn the user's nation code into a display
	 * name; Gson yields null here when the extra is absent.
	 */
	private  List<Country> mCountryList;
	private  List<LanguagesResource> mLanguageList;

	/**
	 * The profile being shown. It is non-null once onCreate passes its guard, and every listener
	 * reads it.
	 */
	private AccountStory mAccountStory;
	/**
	 * Null when the "userManner" extra is absent; the rating views then keep their layout
	 * defaults.
	 */
	private ChatManner mChatManner;
	private FadeInNetworkImageView mBackgroundImageView;
	/**
	 * Kept as a field so onDestroy can unregister the clock it started.
	 */
	private TextClock2 mTextClock;
	/**
	 * Count value, a newline, then the label; getCountFormat depends on the value coming first.
	 */
	public static final String FORMAT_DETAIL_COUNT = "%1$s\n%2$s";
	public static final String FORMAT_RATING_COUNT = "(%1$s)";
	public static final String URL_GIFT_LIST = "https://lb.service.example:9002/meetpeople/people/gift/cnt";

	/**
	 * Created in refreshUserInfo; translate later writes results through it, so refreshUserInfo
	 * must run first.
	 */
	private UserInfoDb mDb;
	/**
	 * The cached translation for this user, replaced by an empty record when none is stored.
	 */
	private UserTranslated mUserTranslate;
	private RecyclerView mPhotoListView;
	private UserProfileAdapter mPhotoAdapter;
	private ExpandableHeightGridView mGridGift;
	private ProgressBar mProgressGift;
	private TextView mGiftEmpty;
	private GiftAdapter mAdapter;
	/**
	 * Request code for the gift shop screen opened from the empty-gift label.
	 */
	private static final int REQ_GIFT_SHOP = 100;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_details);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		Intent i = getIntent();
		String userInfoJson = i.getStringExtra("userInfo");
 		// Without the profile JSON there is nothing to show, and the code below reads
 		// mAccountStory unconditionally, so the screen closes at once.
 		if (userInfoJson == null) {
			finish();
			return;
		}

		mAccountStory = new Gson().fromJson(userInfoJson, AccountStory.class);

		getSupportActionBar().setTitle(mAccountStory.name);

		String strJsonManner = i.getStringExtra("userManner");
		mChatManner = new Gson().fromJson(strJsonManner, ChatManner.class);

		String languageJson = i.getStringExtra("language");
		Type laguageListType = new TypeToken<List<LanguagesResource>>(){}.getType();

		mLanguageList = new Gson().fromJson(languageJson, laguageListType);

		String countryJson = i.getStringExtra("country");
		Type countryListType = new TypeToken<List<Country>>(){}.getType();
		mCountryList = new Gson().fromJson(countryJson, countryListType);
		// Average manner score = score / countUser. For example, a score of 27 from 6 raters shows
		// "4.5" and 4.5 stars. A zero score keeps "0.0" and no stars. Locale.US keeps a dot as the
		// decimal separator.
		if (mChatManner != null) {
			String avg = "0.0";
			float rate = 0;
			if (mChatManner.score != 0) {
				avg = String.format(Locale.US, "%.1f",(float)mChatManner.score / mChatManner.countUser);
				rate = (float)mChatManner.score / mChatManner.countUser;
			}

			((TextView) findViewById(R.id.manner)).setText(String.valueOf(avg));
			((RatingBar) findViewById(R.id.rating)).setRating(rate);

			((TextView) findViewById(R.id.rating_cnt)).setText(String.format(FORMAT_RATING_COUNT,
					String.valueOf(mChatManner.countUser)));

		}

		mBackgroundImageView = (FadeInNetworkImageView)findViewById(R.id.profile_background);
		mBackgroundImageView.setDefaultImageResId(R.drawable.profile_default_background);
		mPhotoAdapter = new UserProfileAdapter(this, mAccountStory.userId, true);
		// Placeholder listener; refreshUserInfo replaces it with one that opens the photo viewer.
		mPhotoAdapter.setOnPhotoClickListener(new UserProfileAdapter.OnPhotoItemClickListener() {
			@Override
			public void onPhotoClicked(String storyId) {
			}
		});
		mPhotoListView = (RecyclerView)findViewById(R.id.profile_list);
		mPhotoListView.setAdapter(mPhotoAdapter);
		mPhotoListView.setOnTouchListener(null);

		mGiftEmpty = (TextView) findViewById(R.id.empty_gift);
		mProgressGift = (ProgressBar) findViewById(R.id.progress_gift);

		// Fills the views first, then starts the gift request, which shows its own spinner.
		refreshUserInfo(mAccountStory);
		loadDetailsInfo();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);

		getMenuInflater().inflate(R.menu.user_page, menu);
		if (mAccountStory != null && mAccountStory.blockYn != null) {
			MenuItem item = menu.findItem(R.id.action_user_block);
			item.setTitle(
					"Y".equalsIgnoreCase(mAccountStory.blockYn) ? R.string.unblock : R.string.block);
		}
		return true;
	}

	private void refreshUserInfo(AccountStory user) {
		if (user == null)
			return;

		// One listener is shared by the four count views and the translate button and branches on
		// view id. A relationship list opens only when relationOpenYn is "Y", and the count stored
		// with setTag below is read back as the popup's count.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.followers:
					case R.id.following:
					case R.id.friends:
					case R.id.penpal:
						if ("Y".equals(mAccountStory.relationOpenYn)) {
							showPopupView(v.getId(), (Integer) v.getTag());
						} else {
							Toast.makeText(UserDetailActivity.this,
									getString(R.string.hide_friend), Toast.LENGTH_LONG).show();
						}
						break;
					case R.id.btn_trans_about_me:
						translate(mAccountStory.introduce, UserInfoDb.TYPE_ABOUT_ME);
						break;
				}
			}
		};

		mDb = new UserInfoDb(this);
		// Looks up any translation already stored for this user id; null when none exists.
		mUserTranslate = mDb.get(mAccountStory.userId);
		ImageLoader imageLoader = ((TalkApp) getApplication()).getImageLoader();
		// The background image URL is built from the user id and the background picture name; the
		// default image set in onCreate shows until it loads.
		mBackgroundImageView.setImageUrl(String.format("https://cdn.service.example/userbackground/%s/%s", user.userId, user.backgroundPicNm), imageLoader);
		
		CircularNetworkImageView profileImg = (CircularNetworkImageView)findViewById(R.id.profile_img);
		profileImg.setDefaultImageResId(R.drawable.ic_profile_default);
		profileImg.setImageUrl(String.format("https://cdn.service.example/userProfile/%s/photo_thumb", user.userId), 
				imageLoader);
		// Tapping the avatar opens the photo viewer with the whole account serialized back to
		// JSON.
		profileImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(UserDetailActivity.this,StoryPhotoviewActivity.class);
				intent.putExtra("jsonAccount", new Gson().toJson(mAccountStory));
				startActivity(intent);
			}
		});
		
		// The age/gender line reads "(age / gender)", with the unknown text in place of the age
		// when there is no birthday.
		if (user.birthday == null) {
			((TextView)findViewById(R.id.age_gender)).setText("("+getString(R.string.unknown)+" / "+user.gender+")");
			((TextView) findViewById(R.id.birthday)).setText(getString(R.string.unknown));
		} else {
			((TextView)findViewById(R.id.age_gender)).setText("(" + AgeUtil.getRealAge(user.birthday) + " / "+user.gender+")");
			((TextView)findViewById(R.id.birthday)).setText(
					DateUtils.getRelativeTimeSpanString(this, user.birthday));
		}

		// The premium badge is only ever made visible here, never hidden again.
		if ("Y".equals(user.membershipYn)) {
			findViewById(R.id.badge_premium).setVisibility(View.VISIBLE);
		}

		((TextView)findViewById(R.id.nation)).setText(LocaleUtil.getDisplayNameByCode(mCountryList,
				user.nation));
		mTextClock = (TextClock2)findViewById(R.id.local_time);
		mTextClock.setTimeZone(user.timeZone);
		
		((TextView)findViewById(R.id.friends)).setText(getCountFormat(
				getString(R.string.friends),
				String.valueOf(user.friendCnt)));
		findViewById(R.id.friends).setOnClickListener(listener);
		findViewById(R.id.friends).setTag(user.friendCnt);

		((TextView)findViewById(R.id.followers)).setText(getCountFormat(
				getString(R.string.followers),
				String.valueOf(user.followCnt)));
		findViewById(R.id.followers).setOnClickListener(listener);
		findViewById(R.id.followers).setTag(user.followCnt);


		((TextView)findViewById(R.id.following)).setText(getCountFormat(
				getString(R.string.following),
				String.valueOf(user.followingCnt)));
		findViewById(R.id.following).setOnClickListener(listener);
		findViewById(R.id.following).setTag(user.followingCnt);

		((TextView)findViewById(R.id.penpal)).setText(getCountFormat(
				getString(R.string.penpal),
				String.valueOf(user.penpalCnt)));
		findViewById(R.id.penpal).setOnClickListener(listener);
		findViewById(R.id.penpal).setTag(user.penpalCnt);
		// The lowercased lives value is used as a drawable resource name; getIdentifier returns 0
		// when nothing matches, which sets no icon.
		if (user.lives != null) {
			int id = getResources().getIdentifier(user.lives.toLowerCase(Locale.ROOT), "drawable",
					getPackageName());
			((TextView) findViewById(R.id.last_login)).setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
		}
		((TextView)findViewById(R.id.language_info)).setText(
				user.nativeLang.toUpperCase()+" > "+user.practiceLang.toUpperCase());

		// The last login time in milliseconds is shown as a medium-style date in the device
		// locale.
		if (user.loginDtmLong != null) {
			String lastLoginString = DateFormat.getDateInstance(DateFormat.MEDIUM,
					Locale.getDefault()).format(new Date(user.loginDtmLong));
			((TextView) findViewById(R.id.last_login)).setText(getString(R.string.last_login,
					lastLoginString));
		}
		else {
			((TextView) findViewById(R.id.last_login)).setText(getString(R.string.unknown));
		}

		((RatingBar)findViewById(R.id.practice_level)).setRating((user.practiceLevel)!=null?
				user.practiceLevel:0);

		// Null, empty or whitespace-only tags show the hint and hide the chip view.
		if (user.tags == null || TextUtils.isEmpty(user.tags.trim())) {
			findViewById(R.id.tag_hint).setVisibility(View.VISIBLE);
			findViewById(R.id.tags).setVisibility(View.GONE);
		} else {
			findViewById(R.id.tag_hint).setVisibility(View.GONE);
			((ChipView)findViewById(R.id.tags)).setChipList(ChipView.extractHashTagTest(user.tags));
		}
		// An empty record lets the checks below run without a null test.
		if (mUserTranslate == null) mUserTranslate = new UserTranslated();
		// A cached translation is shown directly and the button is hidden, so no second paid
		// translation is offered.
		if (mUserTranslate.transAboutme != null) {
			findViewById(R.id.trans_about_me).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.trans_about_me)).setText(mUserTranslate.transAboutme);
			findViewById(R.id.btn_trans_about_me).setVisibility(View.GONE);
		} else if (user.introduce != null && !TextUtils.isEmpty(user.introduce.trim())) {
			findViewById(R.id.btn_trans_about_me).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_trans_about_me).setOnClickListener(listener);
		} else findViewById(R.id.btn_trans_about_me).setVisibility(View.GONE);

		if (user.greeting == null || TextUtils.isEmpty(user.greeting.trim())) {
			((TextView) findViewById(R.id.greeting)).setText(getString(R.string.empty_content));
		} else ((TextView) findViewById(R.id.greeting)).setText(user.greeting);

		if (user.introduce == null || TextUtils.isEmpty(user.introduce.trim())) {
			((TextView)findViewById(R.id.about_me)).setText(getString(R.string.empty_content));
		} else ((TextView)findViewById(R.id.about_me)).setText(user.introduce);

		((TextView)findViewById(R.id.name)).setText(user.name);

		// The gallery skips the default profile picture and null entries. When defaultProfilePic
		// is null, no picture is added at all.
		List<String> picList = Lists.newArrayList();
		if (user.profilePicList != null) {
			for (String pic : user.profilePicList) {
				if (user.defaultProfilePic != null && pic!= null &&
						!user.defaultProfilePic.equals(pic)) {
					picList.add(pic);
				}
			}
		}
		mPhotoAdapter.setItems(picList);
		mPhotoAdapter.setOnPhotoClickListener(new UserProfileAdapter.OnPhotoItemClickListener() {
			@Override
			public void onPhotoClicked(String url) {
				Intent intent = new Intent(UserDetailActivity.this,StoryPhotoviewActivity.class);
				intent.putExtra("jsonAccount", new Gson().toJson(mAccountStory));
				startActivity(intent);
			}
		});
		// Refreshes the adapter 100 ms later through the list view's message queue rather than
		// immediately.
		mPhotoListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPhotoAdapter.notifyDataSetChanged();
			}
		},100);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the screen; the block item returns false when the account or its block
		// flag is missing, and true otherwise.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_user_block:
				if (mAccountStory == null) return false;
				if (mAccountStory.blockYn == null) return false;
				return true;

		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the local-time clock that setTimeZone started in refreshUserInfo.
		if (mTextClock != null) {
			mTextClock.unregister();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void translate(String target, final int type) {
		// Null or whitespace-only text shows a toast and charges nothing.
		if (target == null || target.trim().isEmpty()) {
			Toast.makeText(this, R.string.no_content_to_translate, Toast.LENGTH_LONG).show();
			return;
		}
		// cost: one unit per started block of 25 characters, line breaks excluded
		int point = target.replace("\n","").length();
		// For example, 60 characters give 60/25+1 = 3 units, which are then multiplied by the
		// per-unit price from Points.
		point = point/25+1;
		point *= Points.getTranslatePoint(this);
		// Passes the dialog a runnable that performs the translation and another that opens the
		// membership screen; the dialog decides which one runs.
		Points.showTranslateCostDialog(this, point, new Runnable() {
			@Override
			public void run() {
				final ProgressDialog prog = new ProgressDialog(UserDetailActivity.this);
				prog.setMessage(getString(R.string.translating));
				prog.show();
				TranslateExecutor.RequestForm request = new TranslateExecutor.RequestForm();
				Account account = Account.getSavedAccount(UserDetailActivity.this);
				// Translates into the viewer's own native language, taken from the saved account,
				// not into the profile owner's language.
				request.target = account.nativeLang;
				request.texts = Lists.newArrayList(target);

				TranslateExecutor.translate(UserDetailActivity.this, request,
						new TranslateExecutor.OnTranslatedListener() {
					@Override
					public void onTranslated(List<TranslationsResource> result) {
						prog.dismiss();
						// A null result is treated as a lack of points: the dialog is shown and
						// nothing is stored.
						if (result == null) {
							Points.showNotEnoughPointDialog(UserDetailActivity.this);
							return;
						}
						// The result is stored under the user id and type, so the next
						// refreshUserInfo shows it from the cache. The views updated here are
						// always the about-me ones.
						mDb.insertOrUpdate(mAccountStory.userId,
								result.get(0).getTranslatedText(), type);

						findViewById(R.id.trans_about_me).setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.trans_about_me)).setText(
								result.get(0).getTranslatedText());
						findViewById(R.id.btn_trans_about_me).setVisibility(View.GONE);
					}
				});
			}
		}, null, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(UserDetailActivity.this, MemberShipActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Passes the tapped view id as "kind" so the popup knows which list to show, together with the
	 * viewer's id, the profile's id and name, and the count; request code 50.
	 */
	private void showPopupView(int menuId, int count) {
		Intent intent = new Intent(this, UserStoryPopupActivity.class);
		intent.putExtra("kind", menuId);
		intent.putExtra("myid", Account.getSavedAccount(this).userId);
		intent.putExtra("userId", mAccountStory.userId);
		intent.putExtra("userName", mAccountStory.name);
		intent.putExtra("count", count);
		startActivityForResult(intent, 50);
	}

	/**
	 * For example, cnt "12" and name "Followers" give "12\nFollowers". The span runs from index 3
	 * to 12, so it colours only the label and skips the value and the newline.
	 */
	private SpannableStringBuilder getCountFormat(String cntName, String cnt) {
		SpannableStringBuilder str = new SpannableStringBuilder(String.format(FORMAT_DETAIL_COUNT,
				cnt, cntName));
		str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,
						R.color.g1_black)),
				cnt.length()+1,
				String.format(FORMAT_DETAIL_COUNT,cnt, cntName).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return str;
	}

	/**
	 * Required by GiftAdapter.OnPhotoItemClickListener; it does nothing.
	 */
	@Override
	public void onPhotoClicked(String url) {
	}

	/**
	 * Posts {"userId": ...} to the gift count URL; the spinner stays visible until the success or
	 * error callback hides it.
	 */
	private void loadDetailsInfo() {
		setLoadingGift(true);

		JSONObject json = new JSONObject();
		try {
			json.put("userId", mAccountStory.userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest request = new AutoLoginRequest(this,
				Request.Method.POST,
				URL_GIFT_LIST,
				json.toString(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {

						List<Gift> currentGiftList;
						Type giftListType = new TypeToken<List<Gift>>(){}.getType();
						// Gson returns null for an empty body, and then the empty-gift label is
						// left unchanged.
						currentGiftList = new Gson().fromJson(s, giftListType);
						setLoadingGift(false);

						if (currentGiftList != null) {
							// With no gift the empty text stays visible and becomes a
							// link to the gift shop.
							if (currentGiftList.size() > 0) {
								mGiftEmpty.setVisibility(View.GONE);
							} else {
								mGiftEmpty.setVisibility(View.VISIBLE);
								mGiftEmpty.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// Users whose osFlag is "IOS" get a toast instead of the
										// gift shop.
										if ("IOS".equals(mAccountStory.osFlag)) {
											Toast.makeText(UserDetailActivity.this, getString(R.string.not_support_gift), Toast.LENGTH_LONG).show();
										} else {
											Intent intent = new Intent(UserDetailActivity.this,GiftActivity.class);
											intent.putExtra("userId", mAccountStory.userId);
											intent.putExtra("userName", mAccountStory.name);
											startActivityForResult(intent, REQ_GIFT_SHOP);
										}
									}
								});
							}

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// The spinner is hidden on failure too, so it never stays visible after a
						// network error.
						setLoadingGift(false);

						Toast.makeText(UserDetailActivity.this,
								R.string.network_unstable,
								Toast.LENGTH_LONG).show();
					}
				});
		((TalkApp) getApplication()).getRequestQueue().add(request);
	}

	/**
	 * Toggles only the spinner; the caller handles the empty-gift label.
	 */
	private void setLoadingGift(boolean loading) {
		mProgressGift.setVisibility(loading ? View.VISIBLE : View.GONE);
	}
}
