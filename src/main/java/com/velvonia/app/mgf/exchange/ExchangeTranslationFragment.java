/*
 * Shows a two-page translation screen: a ViewPager holding a request-list fragment and a "my" list
 * fragment, kept in step with a TabView, plus an optional bottom guide for choosing a practice
 * language. The pager adapter records each page fragment it creates or restores in mFragmentMap,
 * and doRefresh and onActivityResult look fragments up there to reload their lists. In the guide,
 * confirming a language runs a fixed chain: post the saved profile with the new practice language,
 * fetch the account again, then reload the request list and remove the guide. Results from the
 * write and detail screens decide which lists reload.
 */
package com.velvonia.app.mgf.exchange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TabView;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class ExchangeTranslationFragment extends MainFragment {

	/**
	 * Tab indices double as ViewPager positions and as TabView order, since initTab adds the tabs
	 * in this order.
	 */
	public static final int TAB_REQUEST_TRANSLATION = 0;
	public static final int TAB_MY_TRANSLATION = 1;

	/**
	 * Tab that the delayed task in onViewCreated selects; the "tabPositionSecondary" argument
	 * replaces it before that task runs.
	 */
	private int mInitTabPosition = TAB_REQUEST_TRANSLATION;

	private Context mContext;
	private View mProgress;
	private ViewPager mViewPager;
	private TranslatePagerAdapter mAdapter;

	private Spinner mLangPractice;
	private List<LanguagesResource> mLangList;
	/**
	 * Maps pager position to its live fragment; filled by both getItem and instantiateItem so that
	 * lookups also work for fragments restored from saved state.
	 */
	private Map<Integer, Fragment> mFragmentMap = Maps.newHashMap();

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		mContext = activity;
		// Only a MainActivity host receives the section title; other hosts attach silently.
		if (activity instanceof MainActivity) {
			((MainActivity) activity)
					.onSectionAttached(mContext.getString(R.string.translate_market));
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle saveInstanceState) {
		return inflater.inflate(R.layout.activity_exchange_common, null);
	}

	@Override
	public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle bundle = getArguments();

		mProgress = view.findViewById(R.id.progress);
		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
		mAdapter = new TranslatePagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mInitTabPosition);
		// With only two pages, this keeps both page fragments instantiated, so doRefresh can reach
		// either one while the other is shown.
		mViewPager.setOffscreenPageLimit(2);
		// Swipes move the tab highlight here, and the tab listener in initTab moves the pager, so
		// either control keeps the other in step.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int i) {
				((TabView) view.findViewById(R.id.tabview)).selectTab(i);
			}
		});
		initTab(view);

		//두개의언어가 동일할때 가이드 메세지 출력
		checkLanguageSettings(view);

		if (bundle != null) {
			// getInt returns 0 when the key is absent, which falls back to
			// TAB_REQUEST_TRANSLATION.
			int position = bundle.getInt("tabPositionSecondary");
			mInitTabPosition = position;

		}
		// The 200 ms delay lets the task read mInitTabPosition after the arguments above have been
		// applied.
		mViewPager.postDelayed(new Runnable() {
			@Override
			public void run() {
				((TabView) view.findViewById(R.id.tabview)).selectTab(mInitTabPosition);
			}
		}, 200);
	}

	private void initTab(View view) {
		TabView tab = (TabView) view.findViewById(R.id.tabview);
		TabView.Tab item  = tab.newTab();
		// The drawable is looked up by name at runtime; getIdentifier returns 0 when no resource
		// with that name exists.
		item.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().
				getIdentifier("selector_tab_post", "drawable", mContext.getPackageName()), 0, 0, 0);
		// Tabs are added request first, then "my", matching TAB_REQUEST_TRANSLATION and
		// TAB_MY_TRANSLATION.
		tab.addTab(item);

		item  = tab.newTab();
		item.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().
				getIdentifier("selector_tab_mypost", "drawable", mContext.getPackageName()), 0, 0, 0);
		tab.addTab(item);
		tab.setTabListener(new TabView.TabListener() {
			public void onTabSelected(TabView.Tab tab, int position) {
				mViewPager.setCurrentItem(position);
			}

			public void onTabUnselected(TabView.Tab tab, int position) { }

			public void onTabReselected(TabView.Tab tab, int position) {
			}
		});
	}


	/**
	 * Progress and pager are never visible at the same time: true shows only the spinner, false
	 * shows only the pager.
	 */
	public void setLoading(boolean loading) {
		mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mViewPager.setVisibility(loading ? View.GONE : View.VISIBLE);
	}

	/**
	 * Scrolls with animation to the page and, when refresh is true, reloads that page's list
	 * through doRefresh.
	 */
	public void setPage(int position, boolean refresh) {
		mViewPager.setCurrentItem(position, true);
		if (refresh)
			doRefresh(position);
	}

	public void doRefresh(int position) {
		// This relies on the adapter having already stored a fragment for this position. Position 0
		// holds a request fragment and position 1 holds a "my" fragment.
		Fragment f = mFragmentMap.get(position);
		// Any position other than the two tab constants does nothing.
		if (position == TAB_REQUEST_TRANSLATION) //요청 번역
			((ExchangeTranslationRequestFragment) f).refreshListView(true, false, null);
		else if (position == TAB_MY_TRANSLATION) //내통번역
			((ExchangeTranslationMyFragment) f).refreshListView();
	}

	/**
	 * 두개의언어가 동일할때 가이드 메세지 출력
	 */
	private void checkLanguageSettings(View view) {
		Account account = Account.getSavedAccount(mContext);

		// The guide appears only when both codes are non-empty and equal: "ko"/"ko" shows it,
		// while "ko"/"en" or an empty practice language does not.
		if (account != null
				&& !TextUtils.isEmpty(account.nativeLang)
				&& !TextUtils.isEmpty(account.practiceLang)
				&& account.nativeLang.equals(account.practiceLang)) {
			setGuideOption((RelativeLayout) view.findViewById(R.id.le));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if ( requestCode == ExchangeTranslationRequestFragment.REQ_CODE_WRITE_TRANSLATE ) {

				// A new translation was written: reload the request list, then open the new post's
				// detail screen.
				doRefresh( TAB_REQUEST_TRANSLATION );	//요청번역리스트 새로고침

				//요청글등록 결과를 받는다. - 새로 올린 게시물을 보여줘야한다.
				long postCd= data.getLongExtra("translationReqCd", -1);
				Intent intent = new Intent(mContext, ExchangeTranslationRequestDetailActivity.class);
				intent.putExtra("translationReqCd", postCd);
				startActivityForResult(intent, ExchangeTranslationRequestFragment.REQ_CODE_DETAIL);
			}
			if ( requestCode == ExchangeTranslationRequestFragment.REQ_CODE_WRITE_TRANSLATE_REQUEST && mContext != null ) {
				doRefresh(TAB_REQUEST_TRANSLATION);	//요청번역리스트 새로고침
				// After a translation request is posted, the request list reloads, and the view
				// switches to the "my" tab and reloads it too.
				setPage(TAB_MY_TRANSLATION, true);
			}

		} else if ( resultCode == ExchangeTranslationRequestDetailActivity.RESULT_CODE_REQUEST_DELETED ) {
			// A deleted request can appear in both lists, so both are reloaded.
			doRefresh(TAB_REQUEST_TRANSLATION);//요청번역리스트 새로고침
			doRefresh(TAB_MY_TRANSLATION);//내통번역리스트 새로고침
		}

		// Checked regardless of the branches above; both extras must be present (not -1) before
		// the single row is updated in place instead of reloading the whole list.
		if ( requestCode == ExchangeTranslationRequestFragment.REQ_CODE_DETAIL && resultCode == ExchangeTranslationRequestDetailActivity.RESULT_CODE_COUNT_CHANGED ) {
			if ( data == null ) return;

			long replyCd =data.getLongExtra("translationReqCd",-1);
			long replyCnt=data.getLongExtra("commentCnt",-1);

			if ( replyCd != -1 && replyCnt != -1 ) {
				((ExchangeTranslationRequestFragment)mFragmentMap.get(TAB_REQUEST_TRANSLATION)).
						listRefresh(replyCd, replyCnt);
			}
		}
	}


	/**
	 * 연습언어 선택 가이드
	 * 
	 * @param parentView 상위 뷰 
	 */
	private void setGuideOption (final RelativeLayout parentView) {
		// Inflates the guide, wires its OK button and spinner, loads the language names
		// asynchronously, and adds the guide to the parent at full size, aligned to the bottom.
		final LayoutInflater layoutInflater = 
				(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// R.layout.bottom_language_exchange : 가이드 SubLayout
		final RelativeLayout guideView = (RelativeLayout) layoutInflater.inflate(R.layout.bottom_language_exchange, null);
		
		// 가이드 레이아웃을 맨 앞으로
		View exchangeGuide = guideView.findViewById(R.id.language_exchange_guider);
		exchangeGuide.bringToFront();
		
		// 하단부 확인 버튼 클릭시의 동작 지정
		View exchangeButton = guideView.findViewById(R.id.btn_ok);
		exchangeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveFirstPractice(parentView, guideView);
			}
		});
		
		// 추가 연습언어 Spinner
		mLangPractice = (Spinner) guideView.findViewById(R.id.spinner_lang_practice);
		
		// Languages are requested for the device's default language code.
		String lang = Locale.getDefault().getLanguage();
		TranslateExecutor.getLanguages(mContext, lang, new TranslateExecutor.OnLanguagesListener() {
			@Override
			public void onFetchLanguages(List<LanguagesResource> list) {
				// Index 0 of the spinner is the "select" prompt, so spinner position i maps to
				// mLangList.get(i - 1).
				mLangList = list;
				
				List<String> strList = Lists.newArrayList();
				if (isAdded()) {
					strList.add(mContext.getString(R.string.select));
				}
				
				
				Iterator it = mLangList.iterator();
				while (it.hasNext()) {
					LanguagesResource lr = (LanguagesResource) it.next();
					strList.add(lr.getName());
				}
				
				// Each fetch replaces the spinner's adapter with a fresh list.
				ArrayAdapter<String> p_adapter = new ArrayAdapter<String>(mContext, R.layout.simple_list_item_1, strList);
				mLangPractice.setAdapter(p_adapter);
			}
		});
		
		AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Position 0 clears the tag and disables OK; any other position enables OK and
				// stores the chosen language as the spinner's tag.
				switch (i) {
				case 0:
					adapterView.setTag(null);
					
					guideView.findViewById(R.id.btn_ok).setEnabled(false);	// 스피너에서 아무것도 선택되지 않았을 때 확인 비활성화
					guideView.findViewById(R.id.btn_ok).setBackgroundColor(getResources().getColor(R.color.le_hint));
					break;
					
				default:
					guideView.findViewById(R.id.btn_ok).setEnabled(true);	// 스피너에 아무것이나 선택되었을 때 확인 버튼 활성화
					guideView.findViewById(R.id.btn_ok).setBackgroundColor(getResources().getColor(R.color.orange_default));
					// Example: position 3 stores mLangList.get(2), the third language fetched.
					adapterView.setTag(mLangList.get(i - 1));
					break;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) { }
		};
		mLangPractice.setOnItemSelectedListener(spinnerListener);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// ALIGN_PARENT_BOTTOM pins the guide to the bottom of the parent layout.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		parentView.addView(guideView, params);
	}
	
	public void saveFirstPractice(final RelativeLayout parentView, final View v) {
		Spinner spinner = (Spinner) v.findViewById(R.id.spinner_lang_practice);
		// Position 0 is the prompt entry, so nothing has been chosen yet.
		if (spinner.getSelectedItemPosition() == 0) {
			Toast.makeText(mContext, R.string.select_practice_language, Toast.LENGTH_LONG).show();
			return; 
		}
		
		// The tag holds the LanguagesResource stored by the spinner listener in setGuideOption.
		LanguagesResource lang = (LanguagesResource) mLangPractice.getTag();

		// Picking the user's own native language as the practice language is rejected, which keeps
		// the guide on screen.
		if (lang != null && Account.getSavedAccount(mContext).nativeLang.equals(lang.getLanguage())) {
			Toast.makeText(mContext, R.string.same_language, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Steps run in order: profile update, then account reload, then list refresh and guide
		// removal; if either network step fails, its callback never fires and the guide stays.
		requestAccountUpdate(lang.getLanguage(), new Runnable() {
			@Override
			public void run() {
				refreshUserInfo(new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						doRefresh(TAB_REQUEST_TRANSLATION);
						parentView.removeView(v);
					}
				});
			}
		});
	}

	/**
	 * Sends a multipart form in which practiceLang is always present and each other profile field
	 * is sent only if it is non-null in the saved account. On a non-empty response, the response
	 * is saved as the account and callback runs; an empty response or a network error only shows a
	 * toast.
	 */
	public void requestAccountUpdate(final String practiceLang, final Runnable callback) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		Account acc = Account.getSavedAccount(mContext);

		builder.setCharset(Charsets.UTF_8);
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		// Each text part is labelled text/plain with UTF-8, so non-ASCII names and introductions
		// are encoded correctly.
		ContentType cty = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(),
				Charsets.UTF_8);

		builder.addTextBody("practiceLang", practiceLang, cty);

		if (acc.name != null)
			builder.addTextBody("name", acc.name, cty);
		if (acc.nation != null)
			builder.addTextBody("nation", acc.nation, cty);
		if (acc.lives != null)
			builder.addTextBody("lives", acc.lives, cty);
		if (acc.nativeLang != null)
			builder.addTextBody("nativeLang", acc.nativeLang, cty);
		if (acc.introduce != null)
			builder.addTextBody("introduce", acc.introduce, cty);
		if (acc.greeting != null)
			builder.addTextBody("greeting", acc.greeting, cty);
		if (acc.gender != null)
			builder.addTextBody("gender", acc.gender, cty);
		if (acc.tags != null) // 태그정보
			builder.addTextBody("tags", acc.tags, cty);


		// Queued on the application's shared Volley queue, which delivers the listeners below
		// asynchronously.
		AutoLoginRequest request = new AutoLoginRequest(mContext,
				Request.Method.POST,
				"https://app.example:9002/user/update",
				builder.build(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (response == null || TextUtils.isEmpty(response)) {
							if (mContext != null)
								Toast.makeText(mContext, R.string.network_unstable,
										Toast.LENGTH_SHORT).show();
						} else {
							if (mContext != null)
								Toast.makeText(mContext, R.string.profile_updated, Toast.LENGTH_LONG)
									.show();

							Account.saveAccount(mContext, response);
							Account.saveAccount(mContext, response);
							if (callback != null)
								callback.run();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(mContext, R.string.network_unstable,
								Toast.LENGTH_SHORT).show();
					}
				});
		((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
	}

	/**
	 * Shows the progress view, posts with no body, and hides progress on both success and error.
	 * On success the parsed Account becomes the obj of a message sent to callback.
	 */
	public void refreshUserInfo(final Handler callback) {
		setLoading(true);
		
		AutoLoginRequest request = new AutoLoginRequest(mContext,
				Request.Method.POST,
				"https://app.example:9002/user/account",
				null,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						setLoading(false);
						try {
							Gson gson = new Gson();
							// Parsing comes before saving, so a response that Gson cannot parse
							// throws into the catch block, and the account is neither saved nor
							// forwarded.
							Account account = gson.fromJson(response, Account.class);
							Account.saveAccount(mContext, response);

							if (callback != null) {
								Message m = callback.obtainMessage();
								m.obj = account;
								callback.sendMessage(m);
							}
						} catch (Exception e) {
							Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG)
								.show();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						setLoading(false);
						Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG)
							.show();
					}
				});
		((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
	}

	public class TranslatePagerAdapter extends FragmentStatePagerAdapter {

		public TranslatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f ;

			if (position == TAB_REQUEST_TRANSLATION) {
				f = new ExchangeTranslationRequestFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("tabPosition", position);
				f.setArguments(bundle);
			} else {
				f = new ExchangeTranslationMyFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("tabPosition", position);
				f.setArguments(bundle);
			}
			mFragmentMap.put(position, f);

			return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentStatePagerAdapter can hand back a fragment restored from saved state without
			// calling getItem, so the map is updated here as well.
			Fragment f = (Fragment) super.instantiateItem(container, position);
			mFragmentMap.put(position, f);
			return f;
		}

		@Override
		public int getCount() {
			// Two pages, one per tab added in initTab.
			return 2;
		}
	}
}
