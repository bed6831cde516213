/*
 * Shows a pull-to-refresh list of people found by posting the current SearchOptions as JSON to the
 * people search endpoint, one page per request, and adds a native ad entry after each page for
 * accounts whose membershipYn is not "Y". Options are loaded from Pref when the view is created,
 * edited in SearchOptionsActivity, and returned through onActivityResult, which restarts at page 0
 * and saves them once that search ends. Page 0 replaces the adapter items, and later pages are
 * appended when the adapter reports it is close to the end and the last page held at least 100
 * entries. A guide panel built by setGuideOption fills spinners from async language and country
 * sources, sends the user's own languages and country to the account update endpoint, and then
 * stores the chosen meet filters and restarts the search.
 */
package com.velvonia.app.mgf.meet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.FaceBookAdRequester;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.PeoplesPhotoAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.data.SearchOptions;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.client.util.Lists;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's click listener and its close-to-end listener, so paging and opening a
 * profile both go through this fragment.
 */
public class MeetPeopleFragment extends MainFragment implements PeoplesPhotoAdapter.OnPeopleClickListener, BaseLazyLoadAdapter.OnCloseToEndListener {
	/**
	 * All three places that open SearchOptionsActivity use this code, and onActivityResult handles
	 * only this code.
	 */
	private static final int REQUEST_CODE_SEARCH_OPTION = 0;
	public static final String URL_PEOPLE_SEARCH = "https://api.talkservice.example:9002/meetpeople/search";
	private PullToRefreshListView mListView;
	private PeoplesPhotoAdapter mAdapter;
	private SearchOptions mOptions;
    private Context mContext;
	/**
	 * Zero-based page index sent as "page". It is reset to 0 on refresh and on new options, and
	 * incremented only by onCloseToEnd.
	 */
	private int mCurrentPage;
	/**
	 * Size of the last non-empty page. An empty page leaves it unchanged.
	 */
	private int mCurrentContentSize;
    private ProgressBar mFooterProgress;
    private TextView mInfoText;
    private Button mBtnSearchOption;
	/**
	 * Both lists arrive asynchronously in setGuideOption. Spinner positions are offset from their
	 * indexes by the header entries put in front of them.
	 */
	private List<LanguagesResource> mLangList;
	private List<Country> mCountryList;
	private RelativeLayout guideView;
	private Spinner mLangNative, mLangPractice, mCountry, mMeetLangNative, mMeetCountry;
	private Account mAccount;
	/**
	 * Tags returned by SearchOptionsActivity. searchPeople copies them into mOptions.tags before
	 * every request, so they stay null until the first result.
	 */
	private String tempTags;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent. The fragment manager attaches the returned view.
		return inflater.inflate(R.layout.fragment_meet_people, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mOptions = new SearchOptions();
		// mContext is already set because onAttach runs before onViewCreated.
		mAccount = Account.getSavedAccount(mContext);
		String savedOptions = (String) Pref.load(mContext, "pref_key_str_meet_people_options", null);
		if(savedOptions != null) {
			mOptions = new Gson().fromJson(savedOptions, SearchOptions.class);
			// Saved options that have no foreigner value lose their language filters and fall back
			// to "Y".
			if(mOptions.foreigner == null) {
				mOptions.nativeLang = mOptions.practiceLang = null;
				mOptions.foreigner = "Y";
			}
		} else {
			// With nothing saved, the first search has no nation, language or gender filter, ages
			// 8 to 90, and foreigner "Y".
			mOptions.nation = mOptions.nativeLang = mOptions.practiceLang = null;
			mOptions.fromAge = 8;
			mOptions.toAge = 90;
			mOptions.gender = null;
			mOptions.foreigner = "Y";
		}

		mListView = (PullToRefreshListView) view.findViewById(R.id.list);
        mInfoText = (TextView) view.findViewById(R.id.info_text);
        mBtnSearchOption = (Button) view.findViewById(R.id.search_partner);
        // setInfoText makes this button visible only when page 0 comes back empty.
        mBtnSearchOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, SearchOptionsActivity.class);
                intent.putExtra("jsonOptions", new Gson().toJson(mOptions));
                intent.putExtra("type", "meetpeople");
                startActivityForResult(intent, REQUEST_CODE_SEARCH_OPTION);
            }
        });

		// Must run before searchPeople, because it creates mFooterProgress, which searchPeople
		// shows immediately.
		initListView(mListView);
		mAdapter = new PeoplesPhotoAdapter(mContext);
		mAdapter.setOnPeopleClickListener(this);
		mAdapter.setOnCloseToEndListener(this);
		mListView.setAdapter(mAdapter);

		mCurrentPage = 0;
        // Loads page 0 with no completion callback.
        searchPeople(mCurrentPage, null);

		Bundle bundle = getArguments();
        // With "showSearch" set, the options screen opens right away even though the initial
        // search has already been queued.
        if(bundle != null && bundle.getBoolean("showSearch", false)) {
            Intent intent = new Intent(mContext, SearchOptionsActivity.class);
            intent.putExtra("jsonOptions", new Gson().toJson(mOptions));
            intent.putExtra("type", "meetpeople");
            startActivityForResult(intent, REQUEST_CODE_SEARCH_OPTION);
        }
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
        // Kept for every request and toast. The response callbacks check it for null before using
        // it.
        mContext = context;
		((MainActivity) context).onSectionAttached(mContext.getString(R.string.meet_people));
	}

	/**
	 * Builds the request body from a copy of mOptions plus the page number and queues it. The
	 * callback runs on response or error, and page 0 decides between replacing the list and
	 * showing the empty-state text.
	 */
	private void searchPeople(final int page, final Runnable searchFinished) {
        // Returns before the view or footer exist if the fragment is not attached.
        if(mContext == null) return;
        mOptions.tags = tempTags;
        // The Gson round trip gives a separate object, so clearing foreigner below changes only
        // the request and not mOptions.
        String savedJson = new Gson().toJson(mOptions);
		SearchOptions option = new Gson().fromJson(savedJson, new TypeToken<SearchOptions>(){}.getType());

		mFooterProgress.setVisibility(View.VISIBLE);
		JSONObject jsonObject = null;
		try {
			// "N" means no foreigner filter, so it is left out of the request
			if(mOptions.foreigner != null) {
				if("N".equals(mOptions.foreigner)) {
					option.foreigner = null;
				}
			}
            // If conversion fails, jsonObject stays null and the user gets the network toast
            // instead of a request.
            jsonObject = new JSONObject((new Gson()).toJson(option));
		} catch(JSONException e) {
			e.printStackTrace();
		}

		if(jsonObject == null) {
			Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
		} else {
			try {
				// Adds the page number next to the option fields, for example "page":2 for the
				// third page.
				jsonObject.put("page", page);
			} catch(JSONException e) {
				e.printStackTrace();
			}
			// The body is sent as a JSON string, and the response is parsed as a JSON array of
			// Account.
			AutoLoginRequest request = new AutoLoginRequest(mContext, com.android.volley.Request.Method.POST, URL_PEOPLE_SEARCH, jsonObject.toString(), new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						if(mContext == null) return;
						// Stays an empty list if parsing throws. Gson can still return null for
						// empty input, and the checks below handle that.
						List<Account> fetched = Lists.newArrayList();
						try {
							fetched = new Gson().fromJson(response, new TypeToken<ArrayList<Account>>() {
							}.getType());
						} catch(Exception e) {
							e.printStackTrace();
						}

                        // The empty-state text shows only for an empty first page. An empty later
                        // page leaves the existing list visible.
                        setInfoText(page == 0 && (fetched == null || fetched.isEmpty()));

						if(fetched != null && !fetched.isEmpty()) {
							// Page 0 replaces the items and later pages are appended. In both
							// cases one ad entry is tried after the page.
							if(page == 0) {
								mAdapter.setItems(fetched);
								addNativeAd();
							} else {
								mAdapter.addItems(fetched);
								addNativeAd();
							}
							mCurrentContentSize = fetched.size();
							// Redraws the list 200 ms later rather than immediately.
							mListView.postDelayed(new Runnable() {
								@Override
								public void run() {
									mAdapter.notifyDataSetInvalidated();
									mAdapter.notifyDataSetChanged();
								}
							}, 200L);

						} else {
							// Any empty page, first or later, calls setHasMoreItemsEnd(false) and
							// leaves the items unchanged.
							mAdapter.setHasMoreItemsEnd(false);
						}
					} finally {
						if(searchFinished != null) {
                            searchFinished.run();
                        }
						mFooterProgress.setVisibility(View.GONE);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					// The error path does the same cleanup as a response but shows no message and
					// leaves the items alone.
					if(searchFinished != null) {
                        searchFinished.run();
                    }
					mFooterProgress.setVisibility(View.GONE);
				}
			});

			// Requests go through the application-wide Volley queue.
			TalkApp app = (TalkApp) mContext.getApplicationContext();
			RequestQueue requestQueue = app.getRequestQueue();
			requestQueue.add(request);
		}
	}

	/**
	 * Skipped for members whose membershipYn is "Y". The ad entry is an Account with userId -1,
	 * contentType 1 and the ad view attached, and it is added only if getMeetAd returned a view.
	 */
	private void addNativeAd() {
		if("Y".equals(mAccount.membershipYn)) return;
		View ad = FaceBookAdRequester.getMeetAd(mContext);
		if(ad != null) {
			Account nativeAdItem = new Account();
			nativeAdItem.userId = (long) -1;
			nativeAdItem.contentType = 1;
			nativeAdItem.nativeAd = ad;
			mAdapter.addAdItem(nativeAdItem);
		}
	}

    /**
     * true hides the list and shows the info text and search button. For example, an empty page 0
     * passes true, and any non-empty page passes false.
     */
    private void setInfoText(boolean showInfoText) {
        mListView.setVisibility(showInfoText ? View.GONE : View.VISIBLE);
        mInfoText.setVisibility(showInfoText ? View.VISIBLE : View.GONE);
        mBtnSearchOption.setVisibility(showInfoText ? View.VISIBLE : View.GONE);
    }

	/**
	 * The footer spinner goes into the inner ListView. The refresh listener is set on the passed
	 * view, which is mListView in the only call shown.
	 */
	private void initListView(final PullToRefreshListView view) {
		mFooterProgress = new ProgressBar(mContext);
        mListView.getRefreshableView().addFooterView(mFooterProgress);
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull restarts at page 0. The callback ends the refresh animation after either
				// a response or an error.
				mCurrentPage = 0;
				searchPeople(mCurrentPage, new Runnable() {
					@Override
					public void run() {
						view.onRefreshComplete();
					}
				});
			}
		});
	}

	@Override
	public void onPeopleClicked(Account item) {
		Intent intent = new Intent(mContext, UserStoryActivity.class);
		// UserStoryActivity receives the tapped account's userId. Ad entries carry -1 here.
		intent.putExtra("userId", item.userId);
		startActivity(intent);
	}

    /**
     * Removes the guide panel if one was built and records the guide flag before opening the
     * options screen.
     */
    public void openSearchOptions() {
        if(guideView != null) {
            RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.meet_people);
            layout.removeView(guideView);
            Pref.save(mContext, "pref_key_bool_user_meet_people_guide", true);
        }

        Intent intent = new Intent(mContext, SearchOptionsActivity.class);
        intent.putExtra("jsonOptions", new Gson().toJson(mOptions));
        intent.putExtra("type", "meetpeople");
        startActivityForResult(intent, REQUEST_CODE_SEARCH_OPTION);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results or results for other request codes leave the options and list
		// unchanged.
		if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SEARCH_OPTION) {
			if(data != null) {
				String resultOptions = data.getStringExtra("jsonOptions");
				if(resultOptions != null) {
					// The returned options replace mOptions wholesale. The tags arrive in a
					// separate "TAGS" extra.
					mOptions = new Gson().fromJson(resultOptions, SearchOptions.class);
					tempTags = data.getStringExtra("TAGS");
					// Clears the list before the new page 0 arrives.
					mAdapter.setItems(null);
                    mFooterProgress.setVisibility(View.VISIBLE);
					mCurrentPage = 0;
					// The options are saved only after this search finishes, whether it succeeded
					// or failed.
					searchPeople(mCurrentPage, new Runnable() {
                        @Override
                        public void run() {
                            mFooterProgress.setVisibility(View.GONE);
                            // The saved JSON includes the tags that searchPeople copied in from
                            // tempTags.
                            Pref.save(mContext, "pref_key_str_meet_people_options", new Gson().toJson(mOptions));
                        }
                    });
				}
			}
		}
	}

	@Override
	public boolean onCloseToEnd(long id, int position) {
        // Only a full page leads to another request. For example, a last page of 100 loads the
        // next page, while 60 stops paging. Returns true either way.
        if(mCurrentContentSize >= 100) {
            searchPeople(++mCurrentPage, null);
        }
		return true;
	}

	/**
	 * Builds the first-use panel. Countries and languages load asynchronously into the spinners,
	 * and OK validates the selections, updates the account, then applies the meet filters.
	 */
	private void setGuideOption(final RelativeLayout parentView) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		guideView = (RelativeLayout) inflater.inflate(R.layout.bottom_meet_people, null);
        guideView.findViewById(R.id.meet_people_guide).bringToFront();
		guideView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Position 0 of each spinner is a header prompt, so it counts as nothing selected.
				// The checks run in order and stop at the first failure.
				if(mCountry.getSelectedItemPosition() == 0) {
					Toast.makeText(getActivity(), getActivity().getString(R.string.select_user_country), Toast.LENGTH_SHORT).show();
					return;
				}

                if(mLangNative.getSelectedItemPosition() == 0) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_your_native_language), Toast.LENGTH_SHORT).show();
                    return;
                }

                if(mLangPractice.getSelectedItemPosition() == 0) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_your_practice_language), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Comparing positions works because both spinners list the same languages in the
                // same order behind one header.
                if(mLangNative.getSelectedItemPosition() == mLangPractice.getSelectedItemPosition()) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.same_language_meetpeople), Toast.LENGTH_SHORT).show();
                    return;
                }

				String nativeLang, practiceLang, country;
                // Subtracts the single header. For example, position 3 maps to mLangList index 2.
                nativeLang = mLangList.get(mLangNative.getSelectedItemPosition() - 1).getLanguage();
                practiceLang = mLangList.get(mLangPractice.getSelectedItemPosition() - 1).getLanguage();
                country = mCountryList.get(mCountry.getSelectedItemPosition() - 1).getCode();
                // saveFirstOptionMenu runs only after a non-empty update response.
                requestAccountUpdate(nativeLang, practiceLang, country, new Runnable() {
					@Override
					public void run() {
						saveFirstOptionMenu(parentView, guideView);
					}
				});
			}
		});

		mLangNative = (Spinner) guideView.findViewById(R.id.spinner_lang_native);
		mLangPractice = (Spinner) guideView.findViewById(R.id.spinner_lang_practice);
		mCountry = (Spinner) guideView.findViewById(R.id.spinner_country);
		mMeetLangNative = (Spinner) guideView.findViewById(R.id.spinner_meet_lang_native);
		mMeetCountry = (Spinner) guideView.findViewById(R.id.spinner_meet_country);

		// Receives the country list from LocaleUtil.fetchCountry in msg.obj, on the thread that
		// created this Handler.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mCountryList = (List<Country>) msg.obj;
				List<String> items = Lists.newArrayList();
				List<String> items_meet = Lists.newArrayList();
                // Header entries are added only while the fragment is attached.
                if(isAdded()) {
                    items.add(getString(R.string.select_user_country));
                    // The meet list has two headers, "all foreign country" and "all", so
                    // saveFirstOptionMenu subtracts 2 from its position.
                    items_meet.add(getString(R.string.all_foreign_country));
                    items_meet.add(getString(R.string.all));
                }

				for(Country country : mCountryList) {
					items.add(country.getName());
					items_meet.add(country.getName());
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.simple_title_item_1, items);
				ArrayAdapter<String> adapter_meet = new ArrayAdapter<String>(mContext, R.layout.simple_title_item_1, items_meet);
				adapter.setDropDownViewResource(R.layout.simple_list_item_1);
				adapter_meet.setDropDownViewResource(R.layout.simple_list_item_1);
				mCountry.setAdapter(adapter);
				mMeetCountry.setAdapter(adapter_meet);

				// Starts at 1 to skip the header. For example, an account nation matching the
				// third country selects position 3. The match ignores case.
				if(mAccount.nation != null) {
					int pos = 1;
					for(Country country : mCountryList) {
						if(mAccount.nation.equalsIgnoreCase(country.getCode())) {
							mCountry.setSelection(pos);
							break;
						}
						pos++;
					}
				}
			}
		};
		LocaleUtil.fetchCountry(mContext, handler);

		// Language names are requested in the device's default language.
		TranslateExecutor.getLanguages(mContext, Locale.getDefault().getLanguage(),
				new TranslateExecutor.OnLanguagesListener() {
					@Override
					public void onFetchLanguages(List<LanguagesResource> languages) {
						mLangList = languages;
						List<String> items = Lists.newArrayList();
						List<String> items2 = Lists.newArrayList();
						List<String> allItems = Lists.newArrayList();
						List<String> allItems2 = Lists.newArrayList();
                        if(isAdded()) {
                            items.add(mContext.getString(R.string.language_to_native));
                            items2.add(mContext.getString(R.string.language_to_practice));
                            allItems.add(mContext.getString(R.string.all));
                            allItems2.add(mContext.getString(R.string.all));
                        }

						for(LanguagesResource lang : mLangList) {
							items.add(lang.getName());
							items2.add(lang.getName());
							allItems.add(lang.getName());
							allItems2.add(lang.getName());
						}
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.simple_title_item_1, items);
						ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(mContext, R.layout.simple_title_item_1, items2);
						ArrayAdapter<String> allAdapter2 = new ArrayAdapter<String>(mContext, R.layout.simple_title_item_1, allItems2);
						adapter.setDropDownViewResource(R.layout.simple_list_item_1);
						adapter2.setDropDownViewResource(R.layout.simple_list_item_1);
						allAdapter2.setDropDownViewResource(R.layout.simple_list_item_1);
						mLangNative.setAdapter(adapter);
						mLangPractice.setAdapter(adapter2);
						mMeetLangNative.setAdapter(allAdapter2);

						// pos starts at 1 for the header. find counts matches for the meet, native
						// and practice spinners, and the loop ends once it reaches 3.
						int pos = 1;
						int find = 0;
						for(LanguagesResource lang : mLangList) {
							// The meet spinner is preselected from the saved search's
							// practiceLang, while the other two come from the account.
							if(mOptions.practiceLang != null && mOptions.practiceLang.equals(lang.getLanguage())) {
								find++;
								mMeetLangNative.setSelection(pos);
							}
							if(mAccount.nativeLang != null && mAccount.nativeLang.equals(lang.getLanguage())) {
								find++;
								mLangNative.setSelection(pos);
							}
							if(mAccount.practiceLang != null && mAccount.practiceLang.equals(lang.getLanguage())) {
								find++;
								mLangPractice.setSelection(pos);
							}
							if(find >= 3) break;
							pos++;
						}
					}
				});

		// Stores the chosen LanguagesResource or Country in the spinner's tag, or null for a
		// header. saveFirstOptionMenu later reads the meet language from the tag.
		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if(adapterView.equals(mLangNative) || adapterView.equals(mLangPractice)) {
					if(i == 0) {
						adapterView.setTag(null);
					} else {
						adapterView.setTag(mLangList.get(i - 1));
                        // True only for mLangPractice. Picking a practice language copies the same
                        // position into the meet spinner, since both lists have one header.
                        if(!adapterView.equals(mLangNative) && adapterView.equals(mLangPractice)) {
							mMeetLangNative.setSelection(i);
						}
					}
				} else if(adapterView.equals(mMeetLangNative)) {
					if(i == 0) {
						adapterView.setTag(null);
					} else {
						adapterView.setTag(mLangList.get(i - 1));
					}
				} else if(adapterView.equals(mCountry)) {
					if(i == 0) {
						adapterView.setTag(null);
					} else {
						adapterView.setTag(mCountryList.get(i - 1));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		};
		mLangNative.setOnItemSelectedListener(listener);
		mLangPractice.setOnItemSelectedListener(listener);
		mMeetLangNative.setOnItemSelectedListener(listener);

		// The panel fills the parent and is aligned to its bottom.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		parentView.addView(guideView, params);
	    // The guide flag is saved as soon as the panel is shown, not when it is completed.
	    Pref.save(mContext, "pref_key_bool_user_meet_people_guide", true);
	}

	/**
	 * Turns the panel's meet selections into mOptions, saves them, restarts the search at page 0
	 * and removes the panel.
	 */
	public void saveFirstOptionMenu(final RelativeLayout parentView, final View snackBar) {
		LanguagesResource lang = (LanguagesResource) mMeetLangNative.getTag();
		// The meet language becomes the native language filter, and the practice language filter
		// is cleared.
		mOptions.nativeLang = lang == null? null: lang.getLanguage();
		mOptions.practiceLang = null;
		// Position 0 gives "Y". Any other position gives "N", which searchPeople leaves out of the
		// request.
		mOptions.foreigner = mMeetCountry.getSelectedItemPosition() == 0? "Y": "N";
		// the first two entries of the meet country spinner are "all foreign" and "all"
		if(mMeetCountry.getSelectedItemPosition() > 1) {
			// Example: position 4 maps to mCountryList index 2.
			mOptions.nation = mCountryList.get(mMeetCountry.getSelectedItemPosition() - 2).getCode();
		} else {
			mOptions.nation = null;
		}

		String savedJson = new Gson().toJson(mOptions);
		Pref.save(mContext, "pref_key_str_meet_people_options", savedJson);
        // Reloads mOptions from the JSON that was just saved.
        mOptions = new Gson().fromJson(savedJson, SearchOptions.class);

		mAdapter.setItems(null);
		mCurrentPage = 0;
		searchPeople(mCurrentPage, null);

        parentView.removeView(snackBar);

        // showAd is called only when the context is a MainActivity.
        if(mContext instanceof MainActivity) {
            ((MainActivity) mContext).showAd();
        }
	}

	/**
	 * Sends a UTF-8 multipart form, where the country fills both "nation" and "lives". Other
	 * profile fields are copied from the saved account only when they are non-null.
	 */
	public void requestAccountUpdate(final String nativeLanguage, final String practiceLanguage, String country, final Runnable callback) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setCharset(Charsets.UTF_8);
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);
		builder.addTextBody("practiceLang", practiceLanguage, contentType);
		builder.addTextBody("nativeLang", nativeLanguage, contentType);
		builder.addTextBody("nation", country, contentType);
        builder.addTextBody("lives", country, contentType);
        if(mAccount.name != null) {
            builder.addTextBody("name", mAccount.name, contentType);
        }
        if(mAccount.introduce != null) {
            builder.addTextBody("introduce", mAccount.introduce, contentType);
        }
        if(mAccount.greeting != null) {
            builder.addTextBody("greeting", mAccount.greeting, contentType);
        }
        if(mAccount.gender != null) {
            builder.addTextBody("gender", mAccount.gender, contentType);
        }
        if(mAccount.tags != null) {
            builder.addTextBody("tags", mAccount.tags, contentType);
        }

		// Posts to the user update endpoint, and a non-empty response body is stored as the saved
		// account.
		AutoLoginRequest request = new AutoLoginRequest(mContext, com.android.volley.Request.Method.POST, "https://api.talkservice.example:9002/user/update", builder.build(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// An empty body shows the network toast and skips the callback.
				if(response == null || TextUtils.isEmpty(response)) {
					if(mContext != null) {
						Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
					}
				} else {
					if(mContext != null) {
						Toast.makeText(mContext, R.string.profile_updated, Toast.LENGTH_LONG).show();
					}

					// The account is saved before the callback so later reads see the updated
					// profile.
					Account.saveAccount(mContext, response);
					if(callback != null) {
						callback.run();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
                // On error the callback does not run, so the guide panel stays on screen.
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
			}
		});

		// Uses the same application-wide queue as the search requests.
		TalkApp app = (TalkApp) mContext.getApplicationContext();
		RequestQueue requestQueue = app.getRequestQueue();
		requestQueue.add(request);
	}

}
