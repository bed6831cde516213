/*
 * Shows the user's social lists (friends, following or followers, pen pals, blocked users) in one
 * pull-to-refresh list, picked by the tab passed in the arguments, and lets rows act on a user
 * through confirmation dialogs and server calls. The lists load through setListViewFromUrl, which
 * posts a page number, plus a name filter after a search, and either replaces or appends adapter
 * items depending on the shared page counter. Infinite scroll, pull-to-refresh, search and most
 * row actions all go back through it. On the friend tab three counters drive clickable boxes that
 * open a popup activity, whose result writes the counts back. The floating button chains
 * friend-list syncs, posted in batches of up to 100, before refreshing those counters, and no list
 * loads until the language list has arrived for the adapter.
 */
package com.velvonia.app.mgf.friend;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.FriendshipCommonAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AccountStory;
import com.velvonia.app.mgf.data.FriendshipSummary;
import com.velvonia.app.mgf.sns.SnsRequestActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.fab.FloatingActionButton;
import com.velvonia.app.mgf.util.fab.ShowHideOnScroll;
import com.velvonia.app.mgf.util.permission.PermissionChecker;
import com.velvonia.app.mgf.util.tedpermission.PermissionListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every row-action listener of FriendshipCommonAdapter, but setListViewFromUrl
 * registers on the adapter only the ones that fit the current tab.
 */
public class NFriendshipFragment extends MainFragment
		implements FriendshipCommonAdapter.OnUnblockClickedListener,
		FriendshipCommonAdapter.OnDisconnectPenpalClickedListener,
		FriendshipCommonAdapter.OnDeleteFriendClickedListener,
		FriendshipCommonAdapter.OnFollowClickListener,
		FriendshipCommonAdapter.OnRequestFriendClickListener,
		FriendshipCommonAdapter.OnRequestPenpalFriendClickListener {

	/**
	 * Server endpoints; every request in this class is a POST sent through AutoLoginRequest on the
	 * application's shared request queue.
	 */
	public static final String URL_FRIEND_MAY_KNOW_COUNT = "https://api.talkserver.example:9002/fs/anytalk/friend/may/count";
	private static final String URL_PENPAL_FRIEND_REQUEST = "https://api.talkserver.example:9002/fs/penpal/friend/request";
	public static final String URL_PENPAL_DELETE = "https://api.talkserver.example:9002/le/penpal/delete";
	public static final String URL_MY_POINT = "https://api.talkserver.example:9002/user/point";
	public static final String URL_CHAT_MANNER_CLEAR = "https://api.talkserver.example:9002/ch/manner/score/clear";
	public static final String URL_BLOCK_LIST = "https://api.talkserver.example:9002/fs/block/list";
	public static final String URL_UNBLOCK = "https://api.talkserver.example:9002/fs/block/delete";
	private static final String URL_CONTACTS_SYNC = "https://api.talkserver.example:9002/fs/contact/sync/phone";
	private static final String URL_GOOGLE_SYNC = "https://api.talkserver.example:9002/fs/contact/sync/google";
	private static final String URL_FACEBOOK_SYNC = "https://api.talkserver.example:9002/fs/contact/sync/facebook";
	public static final String URL_NEW_FRIEND_COUNT = "https://api.talkserver.example:9002/fs/contact/all/friend/count";
	public static final String URL_REQUEST_FRIEND_COUNT = "https://api.talkserver.example:9002/fs/anytalk/friend/request/count";
	public static final String URL_PENPAL_LIST = "https://api.talkserver.example:9002/le/penpal/list";
	public static final String URL_USER_FOLLOW = "https://api.talkserver.example:9002/user/follow/";
	private static final String URL_DELETE_FRIEND = "https://api.talkserver.example:9002/fs/anytalk/friend/delete";
	public static final String URL_EACHFOLLOW_FRIEND_REQUEST = "https://api.talkserver.example:9002/fs/follow/friend/request";
	private static final String URL_FOLLOWING_LIST = "https://api.talkserver.example:9002/fs/following/list";
	private static final String URL_FOLLOWER_LIST = "https://api.talkserver.example:9002/fs/follower/list";
	private static final String URL_ANYGRAM_FRIEND_LIST = "https://api.talkserver.example:9002/fs/anytalk/friend/list";

	/**
	 * Request code for FriendRequestPopupActivity; onActivityResult reads the three returned
	 * counts only with RESULT_OK and non-null data.
	 */
	public static final int REQ_CODE_SHOW_POPUP_VIEW = 1000;
	/**
	 * Request code for InviteActivity; any result, whatever its resultCode, hides the three boxes
	 * and refetches the counts.
	 */
	public static final int REQ_CODE_INVITE_VIEW = 1001;

	/**
	 * Filled by getPenpalList just before a pen pal is removed.
	 */
	private List<FriendshipSummary> mPenpalList;
	/**
	 * Main tab, overwritten from the tabPosition argument; getUrl, getMessageIfEmpty and the
	 * listener setup in setListViewFromUrl all switch on it.
	 */
	private Integer mTab = FriendshipFragment.TAB_FRIEND;
	/**
	 * The three counts come from the count requests or from the popup result; showFriendFunction
	 * shows each box only when its count is above zero.
	 */
	private int mRequestCount = 0;
	private int mNewFriendCount = 0;
	private int mFriendMayknowCount = 0;
	/**
	 * Hides and shows the FAB as the list is dragged; showFriendFunction disables it off the
	 * friend tab.
	 */
	private ShowHideOnScroll mShowHideOnScroll;
	private Context mContext;
	private FriendshipCommonAdapter mAdapter;
	private ProgressBar mProgress;
	private ImageButton mBtnSearch;
	private ImageButton mBtnCancel;
	private PullToRefreshListView mListView;
	private EditText mEdtSearch;
	private FloatingActionButton mFab;
	private TextView mBlind;
	private TextView mInfoText;
	private TextView mFriendRequest;
	private TextView mFriendJoinAnygram;
	private TextView mFriendMayKnow;
	private RelativeLayout mFriendRequestBox;
	private RelativeLayout mFriendJoinAnygramBox;
	private RelativeLayout mFriendMayKnowBox;
	private TextView mSubTabLeft;
	private TextView mSubTabRight;
	private LinearLayout mTabBox;
	/**
	 * Profile of the signed-in user, loaded by loadUserInfo on the follow tab; setList reads its
	 * following and follower counts for the sub-tab titles.
	 */
	private AccountStory mAccount;
	private TalkApp mApp;
	/**
	 * Languages from TranslateExecutor, handed to the adapter before the first list load.
	 */
	private List<LanguagesResource> mLangList;
	/**
	 * Batch window [start, end) into the list being synced, plus cnt, the count of answered
	 * batches; sync resets start and cnt, and all batch callbacks of one sync share them.
	 */
	private int start = 0;
	private int end = 0;
	private int cnt = 0;
	/**
	 * Endpoint of the last list request; a request to a different URL restarts paging at 0.
	 */
	private String currentUrl = "";
	private ProgressBar mListEndProgress;
	/**
	 * Next page to request; each successful list response increments it, so after the first load
	 * it is 1 and reaching the end of the list asks for page 1.
	 */
	private int page = 0;
	/**
	 * While true, the list request also carries the search box text as name; search turns it on
	 * and only the cancel button turns it off.
	 */
	private boolean useSearchBtn = false;
	/**
	 * Holds either the subTab argument, used as a popup tab, or after changeTab the view id of the
	 * chosen follow sub-tab; getUrl and getMessageIfEmpty treat any value other than R.id.btn_1 as
	 * the follower list.
	 */
	private Integer mSubTab;
	/**
	 * Set by setLoadingSync while a friend sync runs and read through isLoading.
	 */
	private boolean mLoading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onAttach runs before onCreateView, so mContext is already set and its application object
		// can be cast here.
		mApp = (TalkApp) mContext.getApplicationContext();
		// The window resizes for the soft keyboard instead of panning.
		if (getActivity() != null)
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		return inflater.inflate(R.layout.fragment_new_friendship, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		mListView = (PullToRefreshListView) view.findViewById(R.id.list);
		mBlind = (TextView) view.findViewById(R.id.load_blind);
		mAdapter = new FriendshipCommonAdapter(mContext);
		mInfoText = (TextView) view.findViewById(R.id.info_text);

		mFriendRequest = (TextView) view.findViewById(R.id.new_friend_request);
		mFriendJoinAnygram = (TextView) view.findViewById(R.id.new_friend_join);
		mFriendMayKnow = (TextView) view.findViewById(R.id.friend_may_know);
		mFriendRequestBox = (RelativeLayout) view.findViewById(R.id.new_friend_request_box);
		mFriendJoinAnygramBox = (RelativeLayout) view.findViewById(R.id.new_friend_join_box);
		mFriendMayKnowBox = (RelativeLayout) view.findViewById(R.id.friend_may_know_box);

		mSubTabLeft = (TextView) view.findViewById(R.id.btn_1);
		mSubTabRight = (TextView) view.findViewById(R.id.btn_2);
		mTabBox = (LinearLayout) view.findViewById(R.id.friend_tab_box);

		// All three boxes share one listener, which picks the popup tab from the view id.
		mFriendRequestBox.setOnClickListener(mFriendFuncOnclickListener);
		mFriendJoinAnygramBox.setOnClickListener(mFriendFuncOnclickListener);
		mFriendMayKnowBox.setOnClickListener(mFriendFuncOnclickListener);

		mSubTabLeft.setOnClickListener(mSubTabClickedListener);
		mSubTabRight.setOnClickListener(mSubTabClickedListener);

		mBtnSearch = (ImageButton) view.findViewById(R.id.btn_search);
		mBtnCancel = (ImageButton) view.findViewById(R.id.btn_cancel);

		mBtnSearch.setOnClickListener(mTextSearchClickListener);
		mBtnCancel.setOnClickListener(mTextSearchClickListener);
		// Reset so that, when no arguments arrive, no follow sub-tab counts as selected yet.
		mSubTab = null;

		mEdtSearch = (EditText) view.findViewById(R.id.edt_search);
		// The cancel button is visible exactly while the search box holds text.
		mEdtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0)
					mBtnCancel.setVisibility(View.VISIBLE);
				else
					mBtnCancel.setVisibility(View.GONE);
			}
		});
		mEdtSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mEdtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the soft keyboard or a hardware Enter key runs a search: paging
				// restarts, the name filter is switched on, the list reloads with the spinner and
				// the keyboard is hidden; returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					page = 0;
					useSearchBtn = true;
					setListViewFromUrl(true, getUrl(), null);
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEdtSearch.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		mFab = (FloatingActionButton) view.findViewById(R.id.fab);
		view.findViewById(R.id.btn_invite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(mContext, InviteActivity.class), REQ_CODE_INVITE_VIEW);
			}
		});
		// The footer ProgressBar stays in the list; only its visibility changes around each
		// next-page load.
		mListEndProgress = new ProgressBar(mContext);
		mListView.getRefreshableView().addFooterView(mListEndProgress);
		// Near the end of the items the next page is requested without the full-screen spinner;
		// setListViewFromUrl runs the callback on success and on error, so the footer is hidden
		// either way.
		mAdapter.setOnCloseToEndListener(new BaseLazyLoadAdapter.OnCloseToEndListener() {

			@Override
			public boolean onCloseToEnd(long itemId, int index) {
				mListEndProgress.setVisibility(View.VISIBLE);
				setListViewFromUrl(false, getUrl(), new Runnable() {
					@Override
					public void run() {
							mListEndProgress.setVisibility(View.GONE);
					}
				});

				return true;
			}
		});

		mShowHideOnScroll = new ShowHideOnScroll(mFab);
		mListView.setOnTouchListener(mShowHideOnScroll);
		// Pull-to-refresh resets page to 0; with the same URL and showProgress false the reply
		// replaces the items, and the callback ends the refresh animation.
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 0;
				setListViewFromUrl(false, getUrl(), new Runnable() {
					@Override
					public void run() {
						refreshView.onRefreshComplete();
					}
				});
			}
		});

		// The FAB asks for contact permission, then syncs friend sources one after another, each
		// sync starting only after the previous one has reported back.
		mFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PermissionChecker permissionChecker = PermissionChecker.getInstance();
				permissionChecker.setPermissions(Manifest.permission.READ_CONTACTS);
				permissionChecker.setMessage(getString(R.string.permission_denied_read_contacts));

				permissionChecker.setListener(new PermissionListener() {
					@Override
					public void onPermissionGranted() {
						// 이 메소드가 호출될 경우 권한 요청이 허용되었음을 의미합니다.
						Log.d("Permission", "onPermissionGranted");
						// Granted path: Facebook (F), then Google (G), then phone contacts (A),
						// after which the blind is lifted and the counts are fetched.
						setLoadingSync(true);
						sync("F", new Runnable() {
							@Override
							public void run() {
								sync("G", new Runnable() {
									@Override
									public void run() {
										sync("A", new Runnable() {
											@Override
											public void run() {
												setLoadingSync(false);
												// The new-friend count and then the may-know count
												// run in sequence so that, once both are known, the
												// first box they made visible is opened as a popup;
												// the join box takes precedence over the may-know
												// box.
												getNewFriendCount(new Runnable() {
													@Override
													public void run() {
														getFriendMayKnowCount(new Runnable() {
															@Override
															public void run() {
																if (mFriendJoinAnygramBox.getVisibility() == View.VISIBLE) {
																	mFriendJoinAnygramBox.performClick();
																} else if (mFriendMayKnowBox.getVisibility() == View.VISIBLE) {
																	mFriendMayKnowBox.performClick();
																}
															}
														});
													}
												});
												// The request count is fetched in parallel with the
												// chain above and takes no part in choosing the
												// popup.
												getFriendRequestCount(null);
											}
										});
									}
								});
							}
						});
					}

					@Override
					public void onPermissionDenied(ArrayList<String> deniedPermissions) {
						// 이 메소드가 호출될 경우 권한 요청이 거부되었음을 의미합니다.
						// 이 때 어떤 권한이 거부되었는지 리스트로 전해줍니다.
						Log.d("Permission", "onPermissionDenied, list="+deniedPermissions.toString());
						// Without contact permission only the Facebook and Google syncs run; the
						// follow-up counts and popup choice match the granted path.
						sync("F", new Runnable() {
							@Override
							public void run() {
								sync("G", new Runnable() {
									@Override
									public void run() {
										setLoadingSync(false);
										getNewFriendCount(new Runnable() {
											@Override
											public void run() {
												getFriendMayKnowCount(new Runnable() {
													@Override
													public void run() {
														if (mFriendJoinAnygramBox.getVisibility() == View.VISIBLE) {
															mFriendJoinAnygramBox.performClick();
														} else if (mFriendMayKnowBox.getVisibility() == View.VISIBLE) {
															mFriendMayKnowBox.performClick();
														}
													}
												});
											}
										});
										getFriendRequestCount(null);

									}
								});
							}
						});
					}
				});
				permissionChecker.checkPermissions(mContext);
			}
		});

		// When scrolling stops and the FAB is hidden, it is shown again; a failing first call is
		// retried once, and a second failure is not caught.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					if (!mFab.isShown()) {
						try {
							mShowHideOnScroll.onScrollDown();
						} catch (Exception e) {
							mShowHideOnScroll.onScrollDown();
						}
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows on the block tab open only a notice dialog, not the user's profile.
				if (mTab == FriendshipFragment.TAB_BLOCK) {
					showBlockUserProfile();
				} else {
					// The footer progress view was added without a data object, so clicking it
					// yields null and nothing opens.
					Account account = (Account) mListView.getRefreshableView().getItemAtPosition(position);
					if (account == null)
						return;
					Intent intent = new Intent(mContext, UserStoryActivity.class);
					intent.putExtra("userId", account.userId);
					startActivity(intent);
				}
			}
		});

		// Arguments pick the main tab and, when subTab is above 0, open the popup on that tab at
		// once; that subTab value then stays in mSubTab.
		Bundle args = getArguments();
		if (args != null) {
			mTab = args.getInt("tabPosition", FriendshipFragment.TAB_FRIEND);
			mSubTab = args.getInt("subTab", 0);
			if (mSubTab > 0) {
				showPopupView(mSubTab);
			}
		}
		// The sub-tab strip shows only on the follow tab; FAB and counter boxes only on the friend
		// tab.
		showTab(mTab == FriendshipFragment.TAB_FOLLOW);
		showFriendFunction(mTab == FriendshipFragment.TAB_FRIEND);
		// 언어 리스트를 받아온 뒤 loadUserInfo()나 setListViewFromUrl()를 호출한다.
		setLangList(new Runnable() {
			@Override
			public void run() {
				mAdapter.setmLangList(mLangList);
				// The follow tab loads the profile first, and its reply selects the following
				// sub-tab, which loads that list; other tabs load their list directly, and the
				// friend tab also fetches its three counts.
				if (mTab == FriendshipFragment.TAB_FOLLOW) {
					loadUserInfo(Account.getSavedAccount(mContext).userId, true);
				} else {
					if (mTab == FriendshipFragment.TAB_FRIEND) {
						getFriendRequestCount(null);
						getNewFriendCount(null);
						getFriendMayKnowCount(null);
					}
					setListViewFromUrl(true, getUrl(), null);
				}
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept for all later calls and request callbacks; a MainActivity host also receives the
		// section title.
		mContext = context;
		if (mContext instanceof MainActivity) {
			((MainActivity) mContext).onSectionAttached(mContext.getString(R.string.friendship));
		}
	}

	/**
	 * Swaps the full-screen spinner with the list; the info text is hidden in both cases, so only
	 * setInfoText brings an empty message back.
	 */
	private void setLoading(boolean loading) {
		mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
		mInfoText.setVisibility(View.GONE);
	}

	/**
	 * Sync state: hides the FAB and shows the blind overlay while busy, and records the flag for
	 * isLoading.
	 */
	private void setLoadingSync(boolean loading) {
		mFab.setVisibility(loading ? View.GONE : View.VISIBLE);
		mBlind.setVisibility(loading ? View.VISIBLE : View.GONE);
		mLoading = loading;
	}

	/**
	 * Shows only the message and hides spinner and list; used when the first page comes back
	 * empty.
	 */
	private void setInfoText(String text) {
		mInfoText.setText(text);
		mInfoText.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Posts the user id to unblock; on success the id is also dropped from the block list kept in
	 * preferences as JSON, and the block list reloads from page 0 with the spinner.
	 */
	@Override
	public void onUnblockClicked(final long userId) {
		setLoading(true);
		JSONObject json = new JSONObject();
		try {
			json.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest req = new AutoLoginRequest(mContext
				, Request.Method.POST
				, URL_UNBLOCK
				, json.toString()
				, new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				setLoading(false);

				// 차단한 사용자 리스트 갱신
				Type listType = new TypeToken<List<Long>>(){}.getType();
				// Gson turns the stored JSON array into a List<Long>; a missing preference gives
				// null and the list stays null.
				List<Long> blockList = new Gson().fromJson((String) Pref.load(mContext, "pref_key_str_my_block_list", null), listType);
				if (blockList != null && blockList.size() > 0) {
					// userId is a long, which cannot narrow to remove(int), so this calls
					// remove(Object) on the boxed value and deletes the id itself, not an index.
					blockList.remove(userId);
				}
				// When nothing was stored, the null list is written back as the JSON null.
				Pref.save(mContext, "pref_key_str_my_block_list", new Gson().toJson(blockList));

				setListViewFromUrl(true, URL_BLOCK_LIST, null);
			}
		}
				, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				setLoading(false);
				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
			}
		});
		mApp.getRequestQueue().add(req);
	}


	@Override
	public void onDisconnectClicked(final long userId) {
		askRemovePenpal(userId);
	}

	/**
	 * After confirmation the pen pal list is fetched first, then the removal is posted, and only
	 * after the removal succeeds does the pen pal list reload with the spinner.
	 */
	private void askRemovePenpal(final long userId) {
		TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.ask_remove_penpal);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setLoading(true);
				getPenpalList(new Runnable() {
					@Override
					public void run() {
		removePenpal(userId, new Runnable() {
			@Override
			public void run() {
						// 펜팔 인연 끊은 후 리스트 다시 가져오도록 하기
						setListViewFromUrl(true, URL_PENPAL_LIST, null);
						setLoading(false);
					}
				});
			}
		});
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}


	/**
	 * The callback runs only on success; on error the spinner is hidden and a toast shown, so a
	 * caller's reload does not happen.
	 */
	private void removePenpal(long userId, final Runnable callback) {
		JSONObject json = new JSONObject();
		try {
			json.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AutoLoginRequest req = new AutoLoginRequest(mContext
				, Request.Method.POST
				, URL_PENPAL_DELETE
				, json.toString()
				, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				setLoading(false);
				if (callback != null)
					callback.run();
			}
		}
				, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				setLoading(false);
				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
			}
		});
		mApp.getRequestQueue().add(req);
	}

	/**
	 * Languages are requested in the device's language code, for example "en", and the callback
	 * runs once TranslateExecutor delivers them.
	 */
	private void setLangList(final Runnable callback) {
		String targetLang = Locale.getDefault().getLanguage();
		TranslateExecutor.getLanguages(mContext, targetLang, new TranslateExecutor.OnLanguagesListener() {
			@Override
			public void onFetchLanguages(List<LanguagesResource> langList) {
				mLangList = langList;

				if (callback != null)
					callback.run();
			}
		});
	}

	/**
	 * The guard fields are set in onViewCreated, so calls before that return without changes.
	 */
	private void showFriendFunction(boolean showFunction) {
		if (null == mFriendJoinAnygram || null == mFriendRequest)
			return;

		if (showFunction) {
			mShowHideOnScroll.setEnable(true);
			mFab.setVisibility(View.VISIBLE);
		}
		else {
			mShowHideOnScroll.setEnable(false);
			mFab.setVisibility(View.GONE);
		}

		// Each box needs both the friend tab and a positive count; a count of 0 hides it even on
		// the friend tab.
		if (mRequestCount > 0)
			mFriendRequestBox.setVisibility(showFunction ? View.VISIBLE : View.GONE);
		else
			mFriendRequestBox.setVisibility(View.GONE);

		if (mNewFriendCount > 0)
			mFriendJoinAnygramBox.setVisibility(showFunction ? View.VISIBLE : View.GONE);
		else
			mFriendJoinAnygramBox.setVisibility(View.GONE);

		if (mFriendMayknowCount > 0)
			mFriendMayKnowBox.setVisibility(showFunction ? View.VISIBLE : View.GONE);
		else
			mFriendMayKnowBox.setVisibility(View.GONE);
	}

	private void showTab(boolean showTab) {
		if (mTabBox != null)
			mTabBox.setVisibility(showTab ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reloads a follow sub-list: tab 1 with a loaded profile retitles both sub-tabs with their
	 * counts and loads the chosen one; any other call only hides and reshows the strip.
	 */
	private void setList(int tab) {
		showTab(false);
		// Needs mAccount from loadUserInfo; a profile without followingCnt leaves the list as it
		// is.
		if (tab == 1 && mAccount.followingCnt != null) {
			mSubTabLeft.setText(mContext.getString(R.string.sub_tab_title, getTitle(URL_FOLLOWING_LIST), String.valueOf(mAccount.followingCnt)));
			mSubTabRight.setText(mContext.getString(R.string.sub_tab_title, getTitle(URL_FOLLOWER_LIST), String.valueOf(mAccount.followCnt)));
			if (mSubTab == R.id.btn_1) {
				setListViewFromUrl(true, URL_FOLLOWING_LIST, null);
			} else {
				setListViewFromUrl(true, URL_FOLLOWER_LIST, null);
			}
		}
		showTab(true);
	}

	/**
	 * Maps the main tab, and on the follow tab the sub-tab, to a list endpoint; an unknown tab
	 * gives an empty URL.
	 */
	private String getUrl() {
		switch (mTab) {
			case FriendshipFragment.TAB_FRIEND:
				return URL_ANYGRAM_FRIEND_LIST;
			case FriendshipFragment.TAB_FOLLOW:
				if (mSubTab == R.id.btn_1)
					return URL_FOLLOWING_LIST;
				else return URL_FOLLOWER_LIST;
			case FriendshipFragment.TAB_PENPAL:
				return URL_PENPAL_LIST;
			case FriendshipFragment.TAB_BLOCK:
				return URL_BLOCK_LIST;
			default:
				return "";
		}
	}
	/**
	 * Empty-list message for the current tab; an empty string once the fragment has no activity.
	 */
	private String getMessageIfEmpty() {
		if (getActivity() == null)
			return "";
		switch (mTab) {
			case FriendshipFragment.TAB_FRIEND:
				return mContext.getString(R.string.empty_friends);
			case FriendshipFragment.TAB_FOLLOW:
				if (mSubTab == R.id.btn_1)
					return mContext.getString(R.string.empty_following);
				else return mContext.getString(R.string.empty_follower);
			case FriendshipFragment.TAB_PENPAL:
				return mContext.getString(R.string.empty_penpal_friends);
			case FriendshipFragment.TAB_BLOCK:
				return mContext.getString(R.string.empty_blocked_list);
			default:
				return "";
		}
	}

	/**
	 * Central list loader: showProgress forces page 0 and the spinner; otherwise paging continues
	 * from page unless url differs from the last request.
	 */
	private void setListViewFromUrl(boolean showProgress, final String url, final Runnable callback) {
		if (showProgress) {
			page = 0;
			setLoading(true);
		}

		// Example: after following pages up to page 2, a request for the follower URL with
		// showProgress false sends page 0 instead of 2.
		if (!currentUrl.equals(url))
			page = 0;
		currentUrl = url;

		// The body is {"page": n}, plus "name" with the search text while useSearchBtn is on.
		JSONObject json = new JSONObject();
		try {
			json.put("page", page);
			if (useSearchBtn)
				json.put("name", mEdtSearch.getText().toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest req = new AutoLoginRequest(mContext
				, Request.Method.POST
				, url
				, json
				, new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (mContext == null)
					return;
				setLoading(false);
				// The callback runs before parsing, so footer and refresh indicators clear even
				// when the result is empty.
				if (callback != null)
					callback.run();

				// Gson returns null for an empty body; both branches below treat null like an
				// empty list.
				List<FriendshipSummary> result = new Gson().fromJson(response, new TypeToken<ArrayList<FriendshipSummary>>(){}.getType());

				// Registers only the row actions of this tab; tab value 4 gets friend requests
				// only, and the follow tab gets friend requests and follow.
				if (mTab == FriendshipFragment.TAB_FRIEND)
					mAdapter.setOnDeleteFriendClickedListener(NFriendshipFragment.this);
				else if (mTab == FriendshipFragment.TAB_PENPAL) {
					mAdapter.setOnDisconnectPenpalClickedListener(NFriendshipFragment.this);
					mAdapter.setOnRequestPenpalFriendClickListener(NFriendshipFragment.this);
				} else if (mTab == FriendshipFragment.TAB_BLOCK) {
					mAdapter.setOnUnblockClickedListener(NFriendshipFragment.this);
				} else if (mTab == 4)
					mAdapter.setOnRequestFriendClickListener(NFriendshipFragment.this);
				else if (mTab == FriendshipFragment.TAB_FOLLOW) {
					mAdapter.setOnRequestFriendClickListener(NFriendshipFragment.this);
					mAdapter.setOnFollowClickListener(NFriendshipFragment.this);
				}
				// A first page replaces the items and reattaches the adapter, or, when empty,
				// shows the empty message and stops paging; a later page appends, and an empty
				// later page only stops paging.
				if (page == 0) {
					if (result == null || result.isEmpty()) {
						setInfoText(getMessageIfEmpty());
						mAdapter.setHasMoreItemsEnd(false);
					} else {
						mAdapter.setHasMoreItemsEnd(true);
						mAdapter.setItems(result);
						mListView.setAdapter(mAdapter);
					}
				} else {
					if (result == null || result.isEmpty())
						mAdapter.setHasMoreItemsEnd(false);
					else
						mAdapter.addItems(result);
				}

				// Follower rows use the adapter's mode 4 whatever mTab is; every other list passes
				// mTab.
				if (url.equals(URL_FOLLOWER_LIST))
					mAdapter.setEnableUnblockButton(true, 4);
				else
					mAdapter.setEnableUnblockButton(true, mTab);
				mListView.setTag(mAdapter);
				// page advances only on a successful response, so after an error the same page is
				// requested again next time.
				page = page + 1;
			}
		}
				, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				setLoading(false);
				if (callback != null)
					callback.run();
				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
			}
		});
		mApp.getRequestQueue().add(req);
	}

	/**
	 * Posts a follow for the user; on a true reply the follow sub-list reloads through setList,
	 * otherwise a failure toast appears.
	 */
	@Override
	public void onFollowClicked(final long userId, final int tapType) {
		setLoading(true);
		JSONObject json = new JSONObject();
		try {
			json.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Pref.isPossibleFunction with 2 gates the call; when it returns false the spinner is
		// hidden and nothing is sent.
		if (!Pref.isPossibleFunction(mContext, 2)) {
			setLoading(false);
			return;
		}

		AutoLoginRequest req = new AutoLoginRequest(mContext
				, Request.Method.POST
				, "https://api.talkserver.example:9002/user/follow/add"
				, json.toString()
				, new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// Boolean.parseBoolean is true only for "true", ignoring case; any other body
					// counts as failure.
					if (Boolean.parseBoolean(response)) {
						// tapType 4 reloads through setList(1); any other value reaches
						// setList(2), which only hides and reshows the tab strip.
						setList(tapType == 4 ? 1 : 2);
						setLoading(false);
					} else {
						Toast.makeText(mContext, R.string.request_failed, Toast.LENGTH_LONG).show();
						setLoading(false);
					}
				} catch (Exception e) {
					setLoading(false);
					Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
				}
			}

		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				setLoading(false);
				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
			}
		});
		mApp.getRequestQueue().add(req);
	}

	/**
	 * Confirmation dialog; only OK sends the friend request, cancel just closes it.
	 */
	@Override
	public void onFriendRequest(final long userId) {
		TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
		builder.setTitle(R.string.info);
		builder.setMessage(R.string.ask_request_friend);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestFriend(userId);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * Same confirmation text as a regular friend request, but OK sends a pen pal friend request.
	 */
	@Override
	public void onPenpalFriendRequest(final long userId) {
		TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
		builder.setTitle(R.string.info);
		builder.setMessage(R.string.ask_request_friend);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestPenpalFriend(userId);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	@Override
	public void onDeleteFriendClicked(final long userId) {
		TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
		builder.setTitle(R.string.info);
		builder.setMessage(R.string.ask_delete_friend);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteFriend(userId);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * On a true reply the pen pal list reloads with its own spinner; any other reply hides the
	 * spinner and shows a failure toast.
	 */
	private void requestPenpalFriend(long userId) {
		setLoading(true);
		JSONObject json = new JSONObject();
		try {
			json.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest req = new AutoLoginRequest(mContext
				, Request.Method.POST
				, URL_PENPAL_FRIEND_REQUEST
				, json.toString()
				, new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (Boolean.parseBoolean(response)) {
					setListViewFromUrl(true, URL_PENPAL_LIST, null);
				} else {
					Toast.makeText(mContext, R.string.request_failed, Toast.LENGTH_LONG).show();
					setLoading(false);
				}
			}

		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				setLoading(false);
				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
			}
		});
		mApp.getRequestQueue().add(req);

	}

	/**
	 * Friend request from the follow tab; a true reply refreshes the follow sub-list through
	 * setList(1).
	 */
	private void requestFriend(long userId) {
		setLoading(true);
		JSONObject json = new JSONObject();
		try {
			json.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest req = new AutoLoginRequest(mContext
				, Request.Method.POST
				, URL_EACHFOLLOW_FRIEND_REQUEST
				, json.toString()
				, new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (Boolean.parseBoolean(response)) {
					setList(1);
					setLoading(false);
				} else {
					Toast.makeText(mContext, R.string.request_failed, Toast.LENGTH_LONG).show();
					setLoading(false);
				}
			}

		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				setLoading(false);
				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
			}
		});
		mApp.getRequestQueue().add(req);
	}

	/**
	 * The body key is friendId, unlike the userId used by the other actions; after a successful
	 * delete the friend list reloads, and only once that reload answers are the three counts
	 * refetched.
	 */
	private void deleteFriend(long userId) {
		setLoading(true);
		JSONObject json = new JSONObject();
		try {
			json.put("friendId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest req = new AutoLoginRequest(mContext
				, Request.Method.POST
				, URL_DELETE_FRIEND
				, json.toString()
				, new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (Boolean.parseBoolean(response)) {
					setListViewFromUrl(true, URL_ANYGRAM_FRIEND_LIST, new Runnable() {
						@Override
						public void run() {
							getFriendMayKnowCount(null);
							getNewFriendCount(null);
							getFriendRequestCount(null);
							setLoading(false);
						}
					});
				} else {
					Toast.makeText(mContext, R.string.request_failed, Toast.LENGTH_LONG).show();
					setLoading(false);
				}
			}

		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				setLoading(false);
				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
			}
		});
		mApp.getRequestQueue().add(req);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQ_CODE_SHOW_POPUP_VIEW && resultCode == Activity.RESULT_OK){
			if(data != null){
				// Counts from the popup replace the local ones; a missing extra reads as 0 and
				// hides its box.
				mRequestCount = data.getIntExtra("requestCount", 0);
				mNewFriendCount = data.getIntExtra("newFriendCount", 0);
				mFriendMayknowCount = data.getIntExtra("friendMayKnowCount", 0);

				if(mRequestCount == 0)
					mFriendRequestBox.setVisibility(View.GONE);
				if(mNewFriendCount == 0)
					mFriendJoinAnygramBox.setVisibility(View.GONE);
				if(mFriendMayknowCount == 0)
					mFriendMayKnowBox.setVisibility(View.GONE);

				// All three texts are updated, including those of hidden boxes.
				mFriendRequest.setText(mContext.getString(R.string.friend_request, String.valueOf(mRequestCount)));
				mFriendJoinAnygram.setText(mContext.getString(R.string.friend_join_anygram, String.valueOf(mNewFriendCount)));
				mFriendMayKnow.setText(mContext.getString(R.string.friend_may_know, String.valueOf(mFriendMayknowCount)));

				// 친구 리스트 새로고침
				setListViewFromUrl(true, URL_ANYGRAM_FRIEND_LIST, null);
			}
		} else if(requestCode == REQ_CODE_INVITE_VIEW){
			// Invite result, whatever its code: all boxes are hidden, then each count request
			// shows its box again if the server reports more than zero.
			mFriendRequestBox.setVisibility(View.GONE);
			mFriendMayKnowBox.setVisibility(View.GONE);
			mFriendJoinAnygramBox.setVisibility(View.GONE);

			getNewFriendCount(null);
			getFriendRequestCount(null);
			getFriendMayKnowCount(null);
		}
	}

	/**
	 * Posts with no body and expects a plain integer; a count above 0 shows the join box with the
	 * number, while 0 leaves its visibility unchanged. A non-numeric reply makes Integer.parseInt
	 * throw before the callback runs; a network error still runs the callback, so chained steps go
	 * on.
	 */
	private void getNewFriendCount(final Runnable callback) {
		AutoLoginRequest req = new AutoLoginRequest(mContext
				, Request.Method.POST
				, URL_NEW_FRIEND_COUNT
				, null
				, new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				if (mContext == null)
					return;

				mNewFriendCount = Integer.parseInt(response);
				if (mNewFriendCount > 0) {
					mFriendJoinAnygramBox.setVisibility(View.VISIBLE);
					mFriendJoinAnygram.setText(mContext.getString(R.string.friend_join_anygram, String.valueOf(mNewFriendCount)));
				}
				if (callback != null)
					callback.run();
			}

		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (callback != null)
					callback.run();
			}
		});
		mApp.getRequestQueue().add(req);
	}

	/**
	 * Same pattern for pending friend requests: a positive count updates the text and shows the
	 * request box; errors still run the callback.
	 */
	private void getFriendRequestCount(final Runnable callback) {
		AutoLoginRequest req = new AutoLoginRequest(mContext
				, Request.Method.POST
				, URL_REQUEST_FRIEND_COUNT
				, null
				, new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				if (mContext == null)
					return;

				mRequestCount = Integer.parseInt(response);
				if (mRequestCount > 0) {
					mFriendRequest.setText(mContext.getString(R.string.friend_request, String.valueOf(mRequestCount)));
					mFriendRequestBox.setVisibility(View.VISIBLE);
				}
				if (callback != null)
					callback.run();
			}

		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (callback != null)
					callback.run();
			}
		});
		mApp.getRequestQueue().add(req);
	}

	private void getFriendMayKnowCount(final Runnable callback) {
		AutoLoginRequest req = new AutoLoginRequest(mContext
				, Request.Method.POST
				, URL_FRIEND_MAY_KNOW_COUNT
				, null
				, new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				if (mContext == null)
					return;

				// An empty reply returns without running the callback, so a chain waiting on it,
				// such as the FAB's popup step, stops here.
				if (response == null || TextUtils.isEmpty(response))
					return;

				mFriendMayknowCount = Integer.parseInt(response);
				if (mFriendMayknowCount > 0) {
					mFriendMayKnowBox.setVisibility(View.VISIBLE);
					mFriendMayKnow.setText(mContext.getString(R.string.friend_may_know, String.valueOf(mFriendMayknowCount)));
				}
				if (callback != null)
					callback.run();
			}

		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (callback != null)
					callback.run();
			}
		});
		mApp.getRequestQueue().add(req);
	}

	/**
	 * Maps each counter box to its FriendRequestPopupActivity tab; other view ids do nothing.
	 */
	private View.OnClickListener mFriendFuncOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.new_friend_request_box:
					showPopupView(FriendRequestPopupActivity.TAB_FRIEND_REQUEST);
					break;
				case R.id.new_friend_join_box:
					showPopupView(FriendRequestPopupActivity.TAB_NEW_FRIEND);
					break;
				case R.id.friend_may_know_box:
					showPopupView(FriendRequestPopupActivity.TAB_FRIEND_MAY_KNOW);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * The counts are passed so the popup starts from the values shown here and can hand updated
	 * ones back; inside a MainActivity the request is started on that activity, so the result is
	 * delivered to the activity first.
	 */
	private void showPopupView(int tab) {
		if (mContext != null) {
			Intent popupIntent = new Intent(mContext, FriendRequestPopupActivity.class);
			popupIntent.putExtra("tab", tab);
			popupIntent.putExtra("requestCount", mRequestCount);
			popupIntent.putExtra("newFriendCount",mNewFriendCount);
			popupIntent.putExtra("friendMayKnowCount",mFriendMayknowCount);
			if (mContext instanceof MainActivity) {
				((MainActivity) mContext).startActivityForResult(popupIntent, REQ_CODE_SHOW_POPUP_VIEW);
			} else {
				startActivityForResult(popupIntent, REQ_CODE_SHOW_POPUP_VIEW);
			}
		}
	}

	/**
	 * Switching sub-tab clears the search text but leaves useSearchBtn as it was, so an active
	 * filter goes on sending an empty name.
	 */
	private View.OnClickListener mSubTabClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mEdtSearch.setText("");
			switch (v.getId()) {
				case R.id.btn_1:
					changeTab(R.id.btn_1);
					break;
				case R.id.btn_2:
					changeTab(R.id.btn_2);
					break;
			}
		}
	};

	/**
	 * Choosing the active sub-tab does nothing; otherwise the chosen side gets the white drawable
	 * and the other the gray one, mSubTab becomes the clicked view id, and the list reloads
	 * through setList.
	 */
	private void changeTab(int tab) {
		if (tab == mSubTab)
			return;

		// The padding is read before the backgrounds change, because setBackgroundDrawable can
		// replace a view's padding with the drawable's own padding.
		int originPaddingLeft = mSubTabLeft.getPaddingLeft();
		int originPaddingTop = mSubTabLeft.getPaddingTop();
		int originPaddingRight = mSubTabLeft.getPaddingRight();
		int originPaddingBottom = mSubTabLeft.getPaddingBottom();

		if (tab == R.id.btn_1) {
			mSubTabLeft.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_agora_tab_left_white));
			mSubTabRight.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_agora_tab_right_gray));
			mSubTab = R.id.btn_1;
		} else {
			mSubTabLeft.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_agora_tab_left_gray));
			mSubTabRight.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_agora_tab_right_white));
			mSubTab = R.id.btn_2;
		}
		// Both tabs receive the left tab's saved padding.
		mSubTabLeft.setPadding(originPaddingLeft, originPaddingTop, originPaddingRight, originPaddingBottom);
		mSubTabRight.setPadding(originPaddingLeft, originPaddingTop, originPaddingRight, originPaddingBottom);
		// On the follow tab this is setList(1), which loads the sub-list; elsewhere setList(2)
		// only hides and reshows the strip.
		setList(mTab == FriendshipFragment.TAB_FOLLOW ? 1 : 2);
	}

	/**
	 * Posts one batch of phone contacts as {"contacts": [{phone, contactName}], "seq": n}, where
	 * seq is the 1-based batch number from sync; the callback runs on error and on success while
	 * mContext is set, so sync can count the batch as answered.
	 */
	private void friendSyncContacts(List<Account> account, final int seq, final Runnable callback) {
		JSONObject json = new JSONObject();
		JSONArray contacts = new JSONArray();
		try {
			for (Account a : account) {
				JSONObject contact = new JSONObject();
				contact.put("phone", a.phoneNumber);
				contact.put("contactName", a.name);
				contacts.put(contact);
			}
			json.put("contacts", contacts);
			json.put("seq", seq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		AutoLoginRequest req = new AutoLoginRequest(mContext
				, Request.Method.POST
				, URL_CONTACTS_SYNC
				, json.toString()
				, new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (mContext == null)
					return;
				if (callback != null)
					callback.run();
			}
		}
				, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (callback != null)
					callback.run();
				error.printStackTrace();
				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
			}
		});
		((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(req);
	}

	/**
	 * Same batch format as friendSyncContacts, except each contact carries googleId taken from
	 * plusId.
	 */
	private void friendSyncGooogle(final List<Account> account, final int seq, final Runnable callback) {
		JSONObject json = new JSONObject();
		JSONArray contacts = new JSONArray();
		try {
			for (Account a : account) {
				JSONObject contact = new JSONObject();
				contact.put("googleId", a.plusId);
				contact.put("contactName", a.name);
				contacts.put(contact);
			}
			json.put("contacts", contacts);
			json.put("seq", seq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		AutoLoginRequest req = new AutoLoginRequest(mContext
				, Request.Method.POST
				, URL_GOOGLE_SYNC
				, json.toString()
				, new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (mContext == null)
					return;
				if (callback != null)
					callback.run();
			}
		}
				, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (callback != null)
					callback.run();
				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
			}
		});
		((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(req);
	}

	/**
	 * Facebook variant of the same batch format: each contact carries facebookId.
	 */
	private void friendSyncFacebook(final List<Account> account, final int seq, final Runnable callback) {
		JSONObject json = new JSONObject();
		JSONArray contacts = new JSONArray();
		try {
			for (Account a : account) {
				JSONObject contact = new JSONObject();
				contact.put("facebookId", a.facebookId);
				contact.put("contactName", a.name);
				contacts.put(contact);
			}
			json.put("contacts", contacts);
			json.put("seq", seq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		AutoLoginRequest req = new AutoLoginRequest(mContext
				, Request.Method.POST
				, URL_FACEBOOK_SYNC
				, json.toString()
				, new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (mContext == null)
					return;
				if (callback != null)
					callback.run();

			}
		}
				, new com.android.volley.Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (callback != null)
							callback.run();
						Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
					}
				});
		((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(req);
	}

	/**
	 * Fetches one source's friend list through SnsRequestActivity (A phone contacts, G Google, F
	 * Facebook) and posts it in batches of up to 100; callback runs once after every batch has
	 * answered, or at once for an empty list or a non-OK result.
	 */
	private void sync(String type, final Runnable callback) {
		// start and cnt are fields shared by every batch callback of this call, reset so a new
		// sync begins at item 0 with no answers counted.
		start = 0;
		cnt = 0;
		SnsRequestActivity.getFriends(mContext, type, new SnsRequestActivity.OnSnsResponseListener() {
			@Override
			public void onSnsResponse(final String type, final int requestCode, int resultCode, String response) {
				if (resultCode == Activity.RESULT_OK) {
					final List<Account> list;
					// A null response counts as an empty list.
					if (response == null)
						list = Lists.newArrayList();
					else
						list = new Gson().fromJson(response, new TypeToken<List<Account>>() {
						}.getType());
					final int size = list.size();
					// No entries: no request is sent and the chain continues at once.
					if (size == 0)
						callback.run();
					else {
						// 친구의 인원이 백명 넘어가면 100인원씩 끊어서 보낸다. -> 100명씩 끊어서 요청을 그만큼 보내자
						int round = 1;
						if (size > 100) {
							// size / 100 is integer division, so round becomes 1 + size / 100; for
							// 250 entries round is 3 and the first window is [0, 100).
							round += Math.round(size / 100);
							end = 100;
						} else {
							end = size;
						}

						// Each pass sends list.subList(start, end), then slides the window by 100
						// and clamps it to size; for 250 the batches are [0,100), [100,200) and
						// [200,250). All batches are queued at once, and only the counting
						// callbacks wait for their answers.
						for (int i = 0; i < round; i++) {
							// Copied per pass so each callback compares against the total number
							// of batches.
							final int finalRound = round;
							if ("A".equals(type)) {
								friendSyncContacts(list.subList(start, end), i + 1, new Runnable() {
									@Override
									public void run() {
										// cnt counts answered batches; the last answer of this
										// round goes on with the FAB chain.
										if (cnt == (finalRound - 1)) {
											// Example with round 3: the first two answers raise
											// cnt to 1 and 2, and the third finds cnt == 2, resets
											// it and runs callback.
											cnt = 0;
											callback.run();
										} else
											cnt++;
									}
								});
							} else if ("G".equals(type)) {
								friendSyncGooogle(list.subList(start, end), i + 1, new Runnable() {
									@Override
									public void run() {
										if (cnt == (finalRound - 1)) {
											cnt = 0;
											callback.run();
										} else
											cnt++;
									}
								});
							} else if ("F".equals(type)) {
								friendSyncFacebook(list.subList(start, end), i + 1, new Runnable() {
									@Override
									public void run() {
										if (cnt == (finalRound - 1)) {
											cnt = 0;
											callback.run();
										} else
											cnt++;
									}
								});
							}
							start += 100;
							end = start + 100;
							if (end > size)
								end = size;
						}
					}
				} else {
					// A cancelled or failed fetch moves the chain on without syncing this source.
					if (callback != null)
						callback.run();
				}
			}
		});
	}

	/**
	 * Tells callers whether a friend sync is running, as recorded by setLoadingSync.
	 */
	public boolean isLoading() {
		return mLoading;
	}

	/**
	 * Stores the pen pal list in mPenpalList; the callback runs on success and on error, so the
	 * removal in askRemovePenpal goes ahead either way.
	 */
	private void getPenpalList(final Runnable callback) {
		// 펜팔 친구 목록을 가져옴
		AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, URL_PENPAL_LIST
				, null, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				if (mContext == null)
					return;

				mPenpalList = new Gson().fromJson(response, new TypeToken<ArrayList<FriendshipSummary>>(){}.getType());

				if (callback != null)
					callback.run();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (callback != null)
					callback.run();
				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
			}
		});

		mApp.getRequestQueue().add(request);
	}

	/**
	 * Loads the user's profile into mAccount, then selects the following sub-tab, which loads its
	 * list.
	 */
	private void loadUserInfo(long userId, boolean showLoading) {
		if (showLoading)
			setLoading(true);
		JSONObject json = new JSONObject();
		try {
			json.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest req = new AutoLoginRequest(mContext
				, Request.Method.POST
				, "https://api.talkserver.example:9002/meetpeople/people"
				, json.toString()
				, new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				if (mContext == null)
					return;

				// An empty reply ends with the spinner off and a toast, leaving mAccount as it
				// was.
				if (TextUtils.isEmpty(response)) {
					setLoading(false);
					Toast.makeText(mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
					return;
				}
				mAccount = new Gson().fromJson(response, AccountStory.class);
				// changeTab returns early when mSubTab already equals R.id.btn_1, and then no list
				// loads here.
				changeTab(R.id.btn_1);
				setLoading(false);
			}
		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				setLoading(false);
				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
			}
		});
		mApp.getRequestQueue().add(req);
	}

	/**
	 * Cancel only clears the box and the name filter and does not reload; search restarts at page
	 * 0 with the filter on and the spinner shown.
	 */
	private View.OnClickListener mTextSearchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btn_cancel:
					mEdtSearch.setText("");
					mBtnCancel.setVisibility(View.GONE);
					useSearchBtn = false;
					break;
				case R.id.btn_search:
					page = 0;
					useSearchBtn = true;
					setListViewFromUrl(true, getUrl(), null);
					break;
			}
		}
	};

	/**
	 * Sub-tab label for a follow endpoint; any other URL gives the literal "error".
	 */
	private String getTitle(String url) {
		String title;
		if (URL_FOLLOWING_LIST.equals(url)) {
			title = mContext.getString(R.string.following);
		} else if (URL_FOLLOWER_LIST.equals(url)){
			title = mContext.getString(R.string.followers);
		} else {
			title = "error";
		}
		return title;
	}

	/**
	 * Blocked users' profiles are not opened; OK only dismisses the notice.
	 */
	public void showBlockUserProfile() {
		TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
		builder.setTitle(R.string.info);
		builder.setMessage(mContext.getString(R.string.message_blocked_user_page));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}
}
