/*
 * Builds the account and options screen: a profile header, a paged notice list grouped by notice
 * code, and help, logout and menu links in a footer, all inside one ExpandableListView. Context,
 * saved account and image loader come from onAttach, so onCreateView relies on onAttach having
 * already run. Each server call goes through AutoLoginRequest on the app's request queue and hands
 * its result back by a Runnable callback. Notice pages are regrouped into mTitle and mChild, two
 * collections the fragment shares with NoticeAdapter. Resetting the manner score checks the user's
 * points first, then clears the score on the server and reloads it.
 */
package com.velvonia.app.mgf.me;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.BrowserActivity;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.NoticeAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatManner;
import com.velvonia.app.mgf.data.NoticeSummary;
import com.velvonia.app.mgf.friend.FriendActivity;
import com.velvonia.app.mgf.point.EarnPointActivity;
import com.velvonia.app.mgf.support.NoticeActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.api.client.util.Maps;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOptionFragment extends Fragment implements View.OnClickListener {
	/**
	 * Notice pages are fetched by POST from this endpoint, with the page number in the JSON body.
	 */
	private static final String URL_NOTICE_LIST = "https://lb.talkservice.example:9002/notice/list";
	/**
	 * Maps a help button's view id to the page BrowserActivity opens; only the five ids set in the
	 * static block have entries.
	 */
	private static final Map<Integer, String> urlMap = Maps.newHashMap();
	/**
	 * Request codes for activities started for a result; settings and birthday are started through
	 * the parent fragment, so their results go there.
	 */
	public static final int REQ_CODE_BIRTHDAY_VIEW = 500;
	public static final int REQ_CODE_SHOW_POPUP_VIEW = 200;
	public static final int REQ_CODE_SHOW_GIFT_VIEW = 300;
	public static final int REQ_CHANGE_EMAIL = 400;

	public static final int REQ_CODE_RECOMMEND_VIEW = 600;

	/**
	 * Point balance from the last successful getMyPoint call; it stays 0 until a call succeeds and
	 * keeps its old value when a call fails.
	 */
	private int mMyPoint = 0;
	private Context mContext;
	private TalkApp mApp;
	private ImageLoader mImageLoader;

	private TextView mBtnResetManner;
	private ExpandableListView mListView;
	/**
	 * Notice code mapped to every notice in that group, title item included; NoticeAdapter reads
	 * it as child rows.
	 */
	private HashMap<Long, List<NoticeSummary>> mChild = Maps.newHashMap();
	/**
	 * First notice of each run of equal notice codes, in server order; these are the adapter's
	 * group rows.
	 */
	private List<NoticeSummary> mTitle = Lists.newArrayList();
	/**
	 * Collects up to the first three notices of each loaded page, appended on every load and never
	 * cleared.
	 */
	private List<NoticeSummary> mRawList = Lists.newArrayList();
	private NoticeAdapter mAdapter;
	private TextView mName;
	private TextView mAge;
	private TextView mEmail;
	private RatingBar mRating;
	private TextView mManner;
	private TextView mRatingCnt;
	private Account mAccount;
	private ProgressBar mProgress;
	private LinearLayout mNoticeBox;
	private RelativeLayout mMyInfoBox;
	private TextView mBtnNoticeMore;
	private View mHeaderView;
	private View mFooterView;

	private TextView mBtnSetting;
	private TextView mBtnAccount;
	private TextView mBtnGift;
	private TextView mBtnShare;
	private TextView mBtnFriend;
	private TextView mBtnBirthday;
	private TextView mBtnHiddenList;
	private TextView mBtnRecommend;
	private TextView mBtnHelpUserGuide;
	private TextView mBtnHelpSafetyGuide;
	private TextView mBtnHelpTerms;
	private TextView mBtnHelpPrivacy;
	private TextView mBtnHelpContactUs;
	private TextView mBtnHelpAbout;

	static {
		// Contact-us has no entry here; onClick sends it to an email intent instead.
		urlMap.put(R.id.btn_help_user_guide, "http://www.talkservice.example/support/usage.html");
		urlMap.put(R.id.btn_help_safety_guide, "http://www.talkservice.example/support/safety_guide.html");
		urlMap.put(R.id.btn_help_terms, "http://www.talkservice.example/support/terms.html");
		urlMap.put(R.id.btn_help_privacy, "http://www.talkservice.example/support/privacy_policy.html");
		urlMap.put(R.id.btn_help_about, "http://www.talkservice.example/support/about.html");
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflates with no parent, so the root view takes no layout params from the container.
		View view = inflater.inflate(R.layout.fragment_option, null);
		// mContext is set in onAttach, which the fragment lifecycle runs before onCreateView.
		mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.fragment_option_header, null);
		mFooterView = LayoutInflater.from(mContext).inflate(R.layout.fragment_option_footer, null);

		mMyInfoBox = (RelativeLayout) mHeaderView.findViewById(R.id.my_info_box);
		mMyInfoBox.setOnClickListener(this);
		mName = (TextView) mHeaderView.findViewById(R.id.name);
		mAge = (TextView) mHeaderView.findViewById(R.id.age);
		mEmail = (TextView) mHeaderView.findViewById(R.id.email);
		mManner = (TextView) mHeaderView.findViewById(R.id.manner);
		mRatingCnt = (TextView) mHeaderView.findViewById(R.id.rating_cnt);
		mBtnResetManner = (TextView) mHeaderView.findViewById(R.id.btn_reset_manner);
		mBtnResetManner.setOnClickListener(this);
		mRating = (RatingBar) mHeaderView.findViewById(R.id.rating);

		mBtnSetting = (TextView) mHeaderView.findViewById(R.id.btn_option_setting);
		mBtnAccount = (TextView) mHeaderView.findViewById(R.id.btn_option_profile);
		mBtnGift = (TextView) mHeaderView.findViewById(R.id.btn_option_gift);
		mBtnShare = (TextView) mHeaderView.findViewById(R.id.btn_option_share);
		mBtnFriend = (TextView) mHeaderView.findViewById(R.id.btn_option_friend);
		mBtnBirthday = (TextView) mHeaderView.findViewById(R.id.btn_option_birthday);
		mBtnHiddenList = (TextView) mHeaderView.findViewById(R.id.btn_option_hidden_list);
		mBtnRecommend = (TextView) mHeaderView.findViewById(R.id.btn_option_recommend);
		mBtnNoticeMore = (TextView) mHeaderView.findViewById(R.id.notice_more);

		mBtnHelpUserGuide = (TextView) mFooterView.findViewById(R.id.btn_help_user_guide);
		mBtnHelpSafetyGuide = (TextView) mFooterView.findViewById(R.id.btn_help_safety_guide);
		mBtnHelpTerms = (TextView) mFooterView.findViewById(R.id.btn_help_terms);
		mBtnHelpPrivacy = (TextView) mFooterView.findViewById(R.id.btn_help_privacy);
		mBtnHelpAbout = (TextView) mFooterView.findViewById(R.id.btn_help_about);
		mBtnHelpContactUs = (TextView) mFooterView.findViewById(R.id.btn_help_contact_us);

		mFooterView.findViewById(R.id.logout).setOnClickListener(this);

		mListView = (ExpandableListView) view.findViewById(R.id.notice_list);
		// The adapter gets the same mTitle and mChild objects that splitRawList later clears and
		// refills.
		mAdapter = new NoticeAdapter(mContext, mTitle, mChild);
		mProgress = (ProgressBar) view.findViewById(R.id.progress_notice);
		// Header and footer are added before setAdapter, which older ListView versions require.
		mListView.addHeaderView(mHeaderView);
		mListView.addFooterView(mFooterView);
		mListView.setAdapter(mAdapter);
		// Loads page 0 with the progress bar shown and the list hidden until the response arrives.
		refreshListView(0, true, null);

		mBtnSetting.setOnClickListener(this);
		mBtnAccount.setOnClickListener(this);
		mBtnGift.setOnClickListener(this);
		mBtnShare.setOnClickListener(this);
		mBtnFriend.setOnClickListener(this);
		mBtnBirthday.setOnClickListener(this);
		mBtnHiddenList.setOnClickListener(this);
		mBtnRecommend.setOnClickListener(this);
		mBtnNoticeMore.setOnClickListener(this);

		mBtnHelpUserGuide.setOnClickListener(this);
		mBtnHelpSafetyGuide.setOnClickListener(this);
		mBtnHelpTerms.setOnClickListener(this);
		mBtnHelpPrivacy.setOnClickListener(this);
		mBtnHelpAbout.setOnClickListener(this);
		mBtnHelpContactUs.setOnClickListener(this);

		FadeInNetworkImageView profileImage = (FadeInNetworkImageView) view.findViewById(R.id.image_profile);
		profileImage.setDefaultImageResId(R.drawable.ic_profile_default);
		// The thumbnail path is built from the saved account's user id; the default drawable shows
		// until the network image loads.
		profileImage.setImageUrl(String.format("https://cdn.talkservice.example/userProfile/%s/photo_thumb", mAccount.userId), mImageLoader);
		mName.setText(mAccount.name);
		mAge.setText(DateUtil.getAge(mAccount.birthday));
		mEmail.setText(mAccount.email);
		// Asks for the current user's own manner score, with the same id sent as both userId and
		// fromId.
		loadChatManner(mAccount.userId, null);

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Saved account and image loader are cached here for onCreateView and the request helpers.
		mContext = context;
		mAccount = Account.getSavedAccount(mContext);
		this.mApp = (TalkApp) getActivity().getApplication();
		mImageLoader = this.mApp.getImageLoader();
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; ids with no case do nothing.
		switch(v.getId()) {
			case R.id.btn_option_profile:
				startActivity(new Intent(mContext, AccountManagementActivity.class));
				break;
			case R.id.btn_option_gift:
				Intent giftIntent = new Intent(mContext, MyGiftActivity.class);
				startActivityForResult(giftIntent, REQ_CODE_SHOW_GIFT_VIEW);
				break;
			case R.id.btn_option_setting:
				Intent settingIntent = new Intent(mContext, SettingsActivity.class);
				// Started from the parent fragment, so NewMyPageFragment receives the REQ_SETTINGS
				// result rather than this fragment.
				getParentFragment().startActivityForResult(settingIntent, NewMyPageFragment.REQ_SETTINGS);
				break;
			// Needs the parent fragment to be a NewMyPageFragment, or the cast throws
			// ClassCastException.
			case R.id.btn_option_share:
				((NewMyPageFragment) getParentFragment()).recommendFriend();
				break;
			case R.id.btn_option_friend:
				Intent intent = new Intent(mContext, FriendActivity.class);
				mContext.startActivity(intent);
				break;
			case R.id.btn_option_hidden_list:
				// Opens the popup activity in hidden-newsfeed mode; its result reaches this
				// fragment's onActivityResult, which only calls super.
				Intent popupIntent = new Intent(mContext, MyPagePopupActivity.class);
				popupIntent.putExtra("type", MyPagePopupActivity.TYPE_HIDDEN_NEWSFEED);
				startActivityForResult(popupIntent, REQ_CODE_SHOW_POPUP_VIEW);
				break;
			case R.id.btn_option_birthday:
				Intent birthdayIntent = new Intent(mContext, BirthDayActivity.class);
				getParentFragment().startActivityForResult(birthdayIntent, REQ_CODE_BIRTHDAY_VIEW);
				break;
			case R.id.btn_option_recommend:
				Intent recommIntent = new Intent(mContext, RecommendActivity.class);
				startActivityForResult(recommIntent, REQ_CODE_RECOMMEND_VIEW);
				break;
			case R.id.btn_reset_manner:
				// Reads the reset cost before fetching the balance, so the dialog can compare the
				// two when the points reply arrives.
				final int initPoint = Points.getChatMannerInitPoint(mContext);
				// The dialog is built only in the callback, once the balance request has either
				// succeeded or failed.
				getMyPoint(new Runnable() {
					@Override
					public void run() {
						TalkDialog.Builder dialogBuilder = new TalkDialog.Builder(mContext);
						dialogBuilder.setTitle(R.string.chat_manner_init);
						dialogBuilder.setMessage(mContext.getString(R.string.chat_restrain_info, initPoint, mMyPoint));
						// With a cost of 100 and a balance of 40 the positive button opens
						// EarnPointActivity; with a balance of 100 or more it clears the score.
						if (mMyPoint < initPoint) {
							dialogBuilder.setPositiveButton(R.string.earn_point, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(mContext, EarnPointActivity.class));
								}
							});
						} else {
							dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// After the clear request ends, whether it succeeded, was
									// refused or failed, the score is reloaded so the header shows
									// the server's value.
									initChatManner(new Runnable() {
										@Override
										public void run() {
											loadChatManner(Account.getSavedAccount(mContext).userId, null);
										}
									});
								}
							});
						}
						dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Do Nothing
							}
						});
						dialogBuilder.show();
					}
				});
				break;
			case R.id.my_info_box:
				Intent profileIntent = new Intent(mContext, ProfileActivity.class);
				// Tells ProfileActivity which field to focus first, here the greeting editor.
				profileIntent.putExtra("initFocusView", R.id.edt_greeting);
				startActivity(profileIntent);
				break;
			case R.id.notice_more:
				Intent noticeIntent = new Intent(mContext, NoticeActivity.class);
				mContext.startActivity(noticeIntent);
				break;
			case R.id.btn_help_contact_us:
				// ACTION_SENDTO with a mailto URI limits the chooser to email apps; startActivity
				// throws if no app can handle it.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@talkservice.example"));
				// Subject looks like "[AppName v1.2]", using the app name and the package version
				// name.
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("[%s v%s]", mContext.getString(R.string.app_name), getVersionName()));
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(emailIntent);
				break;
			case R.id.btn_help_terms:
			case R.id.btn_help_privacy:
			case R.id.btn_help_about:
			case R.id.btn_help_user_guide:
			case R.id.btn_help_safety_guide:
				// All five help buttons share one browser screen; the URL comes from urlMap by the
				// clicked id.
				Intent browserIntent = new Intent(getActivity(), BrowserActivity.class);
				browserIntent.putExtra("url", urlMap.get(v.getId()));
				startActivity(browserIntent);
				break;
			case R.id.logout:
				TalkDialog.Builder dialogBuilder = new TalkDialog.Builder(mContext);
				dialogBuilder.setTitle(R.string.info);
				dialogBuilder.setMessage(R.string.ask_logout);
				// Confirming casts the context to MainActivity, so this only works while that
				// activity hosts the fragment; cancel just closes the dialog.
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MainActivity) mContext).logout(false);
					}
				});
				dialogBuilder.setNegativeButton(android.R.string.cancel, null);
				dialogBuilder.show();
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fetches the point balance and stores it in mMyPoint, then runs the callback on success and
	 * on error alike.
	 */
	private void getMyPoint(final Runnable callback) {
		final String urlPoint = "https://lb.talkservice.example:9002/user/point";
		AutoLoginRequest newRequest = new AutoLoginRequest(getActivity(),
				Request.Method.POST, urlPoint, null,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A body of "false" means no balance and is stored as 0; any other body is
						// parsed as an integer, and non-numeric text throws.
						if ("false".equals(response)) {
							mMyPoint = 0;
						} else {
							mMyPoint = Integer.valueOf(response);
						}
						if (null != callback) {
							callback.run();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (null != callback) {
							callback.run();
						}
					}
				}
		);
		this.mApp.getRequestQueue().add(newRequest);
	}

	/**
	 * Asks the server to clear the user's manner score; a reply of "false" means it refused and
	 * any other reply counts as success.
	 */
	private void initChatManner(final Runnable callback) {
		String url = "https://lb.talkservice.example:9002/ch/manner/score/clear";
		AutoLoginRequest newRequest = new AutoLoginRequest(getActivity(),
				Request.Method.POST, url, null,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if ("false".equals(response)) {
							Toast.makeText(mContext, R.string.failed_manner_init, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mContext, R.string.success_manner_init, Toast.LENGTH_SHORT).show();
						}

						// The callback runs on success, on refusal and on network error, so the
						// caller always gets to refresh.
						if (null != callback) {
							callback.run();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (null != callback) {
							callback.run();
						}
					}
				}
		);
		this.mApp.getRequestQueue().add(newRequest);
	}

	/**
	 * Fetches the manner score of userId as seen from the saved account and shows it in the header
	 * rating views.
	 */
	private void loadChatManner(long userId, final Runnable callback) {
		String url = "https://lb.talkservice.example:9002/ch/manner/score/user/plusmyscore";

		JSONObject jsonObject = new JSONObject();
		try {
			// If building the JSON fails, the callback runs here and the request is still sent
			// with whatever the object holds.
			jsonObject.put("userId", userId);
			jsonObject.put("fromId", mAccount.userId);
		} catch (JSONException e) {
			e.printStackTrace();
			if (null != callback) {
				callback.run();
			}
		}

		AutoLoginRequest newRequest = new AutoLoginRequest(mContext,
				Request.Method.POST, url, jsonObject.toString(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						ChatManner chatManner = new Gson().fromJson(response, ChatManner.class);

						if (null != chatManner) {
							String score = "0.0";
							float rating = 0;
							// A zero score skips the division, so "0.0" and an empty rating show
							// even when countUser is 0.
							if (chatManner.score != 0) {
								// The average is total score over raters, shown with one decimal
								// in US format: score 45 with 10 raters gives "4.5" and 4.5 stars.
								score = String.format(Locale.US, "%.1f", (float) chatManner.score / chatManner.countUser);
								rating = (float) chatManner.score / chatManner.countUser;
							}
							mManner.setText(score);
							// Rater count follows the average as " / 10".
							mRatingCnt.setText(" / ".concat(String.valueOf(chatManner.countUser)));
							mRating.setRating(rating);
						}

						if (null != callback) {
							callback.run();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (null != callback) {
							callback.run();
						}

						// Any network error is reported with a long toast after the callback runs.
						Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
					}
				}
		);
		this.mApp.getRequestQueue().add(newRequest);
	}

	/**
	 * Regroups a page into titles and children by consecutive notice code: codes 5, 5, 7 give
	 * titles [first 5, 7] with children 5→[both], 7→[the 7].
	 */
	private void splitRawList(List<NoticeSummary> notices) {
		mTitle.clear();
		mChild.clear();
		for (NoticeSummary item : notices) {
			// Only the previous title is compared, so codes 5, 7, 5 make three titles, and the
			// last 5 replaces the stored child list for key 5.
			if (mTitle.isEmpty() || !item.noticeCd.equals(mTitle.get(mTitle.size() - 1).noticeCd)) {
				mTitle.add(item);
				List<NoticeSummary> list = Lists.newArrayList();
				list.add(item);
				mChild.put(item.noticeCd, list);
			} else {
				// The title item was also put first in its own child list, so each group's
				// children include the notice shown as its header.
				mChild.get(item.noticeCd).add(item);
			}
		}
	}

	/**
	 * Progress bar and list are always shown one at a time, never together.
	 */
	private void setLoading(boolean isLoading) {
		mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		mListView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
	}

	/**
	 * Loads one notice page and rebuilds the grouped list from it; isNew shows the spinner during
	 * the request, and the callback runs only when the page has notices.
	 */
	public synchronized void refreshListView(final int index, boolean isNew, final Runnable callback) {
		if (isNew) {
			setLoading(true);
		}
		// The has-more flag is cleared before the request and set again only after a non-empty
		// page arrives.
		mAdapter.setHasMoreItemsEnd(false);

		JSONObject jsonObject = new JSONObject();
		try {
			// The body tells the server which platform's notices to return and which page,
			// starting at 0.
			jsonObject.put("osFlag", "AND");
			jsonObject.put("page", index);
		} catch (Exception e) {
			// Do nothing
		}
		AutoLoginRequest lb = new AutoLoginRequest(mContext,
				com.android.volley.Request.Method.POST,
				URL_NOTICE_LIST,
				jsonObject.toString(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The spinner is hidden before parsing, so an unparsable reply leaves the
						// list visible with its old contents.
						setLoading(false);
						List<NoticeSummary> noticeList = null;
						try {
							Gson gson = new Gson();
							Type rliType = new TypeToken<List<NoticeSummary>>() {}.getType();
							noticeList = gson.fromJson(response, rliType);
						} catch (Exception e) {
							return;
						}

						if (noticeList != null && !noticeList.isEmpty()) {
							int count = 0;
							// The count stops the loop after three items: indexes 0, 1 and 2 are
							// added, then count 3 breaks.
							for (NoticeSummary item : noticeList) {
								if (count > 2) {
									break;
								}
								mRawList.add(item);
								count++;
							}
							// Grouping uses the whole page, not just the items kept in mRawList.
							splitRawList(noticeList);
							// Setting the adapter again after refreshListBy makes the list redraw
							// with the new groups.
							mAdapter.setHasMoreItemsEnd(true);
							mAdapter.refreshListBy(mTitle, mChild);
							mListView.setAdapter(mAdapter);
							if (callback != null) {
								callback.run();
							}
						} else {
							// An empty or null page clears the list with fresh empty collections
							// and leaves has-more false.
							mAdapter.refreshListBy(new ArrayList<NoticeSummary>(), new HashMap<Long, List<NoticeSummary>>());
							mListView.setAdapter(mAdapter);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						setLoading(false);
						Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
					}
				}
		);
		this.mApp.getRequestQueue().add(lb);
	}

	/**
	 * Version name from the package manager for the support email subject.
	 */
	private String getVersionName() {
		try {
			return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Turns the checked lookup failure into an unchecked exception, so a missing package
			// crashes the click.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
