/*
 * Collects four sign-up choices (native language, practice language, practice level and nation)
 * through tap-opened dialogs, storing each chosen code in a field and setting its label's color to
 * g1_black. Language and country lists are fetched asynchronously through TranslateExecutor and
 * LocaleUtil and cached in mLanguages and mCountries. A Runnable passed to loadLanguageInfo or
 * loadNationInfo runs once its list is stored, so a dialog opens only after its data exists.
 * onCreateView prefetches both lists and preselects the nation from the user's country. The host
 * reads the result through isValid and the getters, and can show an error with setInvalidMessage.
 */
package com.velvonia.app.mgf.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.google.api.client.util.Lists;
import com.google.api.services.translate.model.LanguagesResource;

import java.util.List;
import java.util.Locale;

/**
 * Fragment for the first sign-up step; every tappable label routes through onClick, which opens
 * the dialog that fills the matching code field.
 */
public class SignUpStep1Fragment extends Fragment implements View.OnClickListener {

	private TextView	 	mNative;
	private TextView 		mPractice;
	private TextView 		mPracticeLevel;
	private TextView		mNation;
	
	private TextView		mInvalidMessage;

	private Context 		mContext;
	
	/**
	 * Cached lookup lists; null until the first successful fetch, and each dialog reads them
	 * directly, so a dialog must only be shown from a load callback.
	 */
	private List<LanguagesResource> mLanguages;
	private List<Country> 			mCountries;
	
	/**
	 * Selected values, null until the user picks one; isValid checks them in declaration order,
	 * and the level holds a 1-based index as a string.
	 */
	private String			mNativeLang;
	private String 			mPracticeLang;
	private String			mPracticeLangLevel;
	private String			mNationCode;
	
	/**
	 * All selections start null so isValid reports the first missing choice until the user fills
	 * it.
	 */
	public SignUpStep1Fragment(){
		super();
		
		mNativeLang = null;
		mPracticeLang = null;
		mPracticeLangLevel = null;
		mNationCode = null;
		
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The attached context is kept for resources, toasts and every dialog built here.
		this.mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the view is not attached to container here and the
		// fragment manager adds it.
		View view = inflater.inflate(R.layout.fragment_signup_step1, null);

		mNation = view.findViewById(R.id.nation);
		mNative = view.findViewById(R.id.native_lang);
		mPractice = view.findViewById(R.id.practice_lang);
		mPracticeLevel = view.findViewById(R.id.practice_lang_level);

		mInvalidMessage = view.findViewById(R.id.invalid_message);

		mNation.setOnClickListener(this);
		mNative.setOnClickListener(this);
		mPractice.setOnClickListener(this);
		mPracticeLevel.setOnClickListener(this);
		
		// Prefetches languages with no callback, so a later tap on a language label can find
		// mLanguages cached and open its dialog at once.
		loadLanguageInfo(null);
		// Once countries arrive, the user's country code from LocaleUtil is matched against the
		// list; no code or no match leaves the nation unselected.
		loadNationInfo(new Runnable() {
			@Override
			public void run() {
				String country_code = LocaleUtil.getUserCountry(mContext);
				if(country_code == null){
					return;
				}
				
				// getDisplayNameByCode returns null for an unknown code, which is what keeps
				// mNationCode empty in that case.
				if(getDisplayNameByCode(mCountries, country_code) != null) {
					mNation.setText(getDisplayNameByCode(mCountries, country_code));
					mNation.setTextColor(ContextCompat.getColor(mContext, R.color.g1_black));
					mNationCode = country_code;
				}
			}
		});
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		
	}

	@Override
	public void onClick(final View v) {
		switch(v.getId()){
		case R.id.nation:
			loadNationInfo(new Runnable() {
				@Override
				public void run() {
					showNationDialog();
				}
			});
			break;
		case R.id.native_lang:
		case R.id.practice_lang:
			loadLanguageInfo(new Runnable() {
				@Override
				public void run() {
					// The tapped view's id tells the dialog which of the two language fields to
					// fill.
					showLanguageDialog(v.getId());
				}
			});
			break;
		case R.id.practice_lang_level:
			String[] tmp = mContext.getResources().getStringArray(R.array.practice_level);
			
			// the first entry of the array is not offered as a choice
			int cnt = 0;
			// The first string-array entry is skipped, so a four-entry array yields three choices;
			// an empty array would give a negative length here.
			final String[] levels = new String[tmp.length - 1];
			for(String item : tmp){
				
				if(cnt == 0) { cnt++; continue; }
				
				levels[cnt-1] = item;
				
				cnt++;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setItems(levels, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mPracticeLevel.setText(levels[which]);
					// Stored as which + 1 so it matches the entry's position in the full array:
					// tapping the first offered item stores "1", the array's second entry.
					mPracticeLangLevel = String.valueOf(which + 1);
					mPracticeLevel.setTextColor(ContextCompat.getColor(mContext, R.color.g1_black));
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		}
	}
	
	private void loadLanguageInfo(final Runnable languageCallback){
		// With languages cached, the callback runs synchronously and no fetch is made.
		if(mLanguages != null) {
			if(languageCallback != null)
				languageCallback.run();
		} else {
			// The device language is passed to the fetch, presumably to get language names in that
			// language.
			String user_lang = Locale.getDefault().getLanguage();
			TranslateExecutor.getLanguages(mContext, user_lang, new TranslateExecutor.OnLanguagesListener() {
				@Override
				public void onFetchLanguages(List<LanguagesResource> langs) {
					// A null or empty result shows a toast and leaves mLanguages null, so the
					// callback never runs and the next tap fetches again.
					if(langs == null || langs.isEmpty()) {
						Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
					}else {
						setLanguages(langs, languageCallback);
					}
				}
			});
		}
	}
	/**
	 * Unlike languages, countries are fetched on every call, even when mCountries is already set.
	 */
	private void loadNationInfo(final Runnable localeCallback){
		LocaleUtil.fetchCountry(mContext, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// A null payload shows a toast and skips the callback; otherwise the message
				// object is cast to the country list.
				if(msg.obj == null) {
					Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
				}else {
					setCountries((List<Country>) msg.obj, localeCallback);
				}
			}
		});
	}
	
	/**
	 * Replaces the cached country list, then runs the callback if given; the parameter shadows the
	 * field, hence this.mCountries.
	 */
	public void setCountries(List<Country> mCountries, Runnable callback){
		this.mCountries = mCountries;
		if(callback != null)
			callback.run();
	}
	/**
	 * Same as setCountries for the language list.
	 */
	public void setLanguages(List<LanguagesResource> mLanguages, Runnable callback) {
		this.mLanguages = mLanguages;
		if(callback != null)
			callback.run();
	}
	
	private void showLanguagePopup(final int viewId){
		CharSequence[] list = new CharSequence[mLanguages.size()];
		int cnt = 0;
		for(LanguagesResource resourse : mLanguages){
			list[cnt] = resourse.getName();
			cnt++;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setItems(list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(viewId) {
				case R.id.native_lang:
					mNative.setText(TranslateExecutor.getDisplayNameByCode(mLanguages, mLanguages.get(which).getLanguage()));
					mNative.setTextColor(ContextCompat.getColor(mContext, R.color.g1_black));
					mNativeLang = mLanguages.get(which).getLanguage();
					break;
				case R.id.practice_lang:
					mPractice.setText(TranslateExecutor.getDisplayNameByCode(mLanguages, mLanguages.get(which).getLanguage()));
					mPractice.setTextColor(ContextCompat.getColor(mContext, R.color.g1_black));
					mPracticeLang = mLanguages.get(which).getLanguage();
					break;
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * @return 
	 *		&lt;0&gt; all valid
	 * 		&lt;1&gt; native language missing
	 * 		&lt;2&gt; practice language missing
	 * 		&lt;3&gt; practice level missing
	 * 		&lt;4&gt; nation missing
	 * 		&lt;5&gt; native and practice language are the same
	 */
	public int isValid() {
		// Checks run in order and the first failure wins; the same-language test comes last and
		// only runs once both codes are non-empty, so equals cannot meet a null.
		if(TextUtils.isEmpty(mNativeLang)) {
			return SignUpActivity.INVALID_NATIVE_LANG;
		}
		else if(TextUtils.isEmpty(mPracticeLang)) {
			return SignUpActivity.INVALID_PRACTICE_LANG;
		}
		else if(TextUtils.isEmpty(mPracticeLangLevel)) {
			return SignUpActivity.INVALID_LANGUAGE_LEVEL;
		}
		else if(TextUtils.isEmpty(mNationCode)){
			return SignUpActivity.INVALID_NATION_CODE;
		}
		else if(mNativeLang.equals(mPracticeLang)) {
			return SignUpActivity.INVALID_SAME_LANGUAGE;
		}
		
		return SignUpActivity.VALID_OK;
	}
	
	public String getNativeLang(){
		return this.mNativeLang;
	}
	public String getPracticeLang(){
		return this.mPracticeLang;
	}
	public String getPracticeLevel(){
		return this.mPracticeLangLevel;
	}
	public String getNation(){
		return this.mNationCode;
	}
	
	/**
	 * Visibility and text are set together, so hiding keeps the last message text in the view.
	 */
	public void setInvalidMessage(String message, boolean show){
		mInvalidMessage.setVisibility(show ? View.VISIBLE : View.GONE);
		mInvalidMessage.setText(message);
	}
	
	/**
	 * Case-insensitive match on the country code; the first match wins, and a null list or no
	 * match returns null.
	 */
	private String getDisplayNameByCode(List<Country> countries, String codes){
		if(countries != null) {
			for(Country country : countries) {
				if(country.getCode().equalsIgnoreCase(codes)){
					return country.getName();
				}
			}
		}
		return null;
	}
	
	/**
	 * Searchable language picker: rows hold language names in mLanguages order, and typing filters
	 * them through the adapter's filter.
	 */
	private void showLanguageDialog(final int viewId) {
		final List<String> list = Lists.newArrayList();
		for(LanguagesResource resource : mLanguages)
			list.add(resource.getName());
		
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dlg_searchable);
		// Transparent window background lets only the dlg_searchable layout's own drawing show,
		// and the window is placed at the top of the screen.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setGravity(Gravity.TOP);
		
		final TextView btnCancel = (TextView) dialog.findViewById(R.id.init_word);
		final EditText searchWord = (EditText) dialog.findViewById(R.id.search);
		final ListView listView = (ListView) dialog.findViewById(R.id.list_view);
		
		listView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, list));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// After filtering, a row's position no longer indexes mLanguages, so the tapped
				// row's text is mapped back to a language code by name.
				String code = TranslateExecutor.getCodeByName(mLanguages, ((TextView)view).getText().toString());
				switch (viewId) {
					case R.id.native_lang:
						mNative.setText(TranslateExecutor.getDisplayNameByCode(mLanguages, code));
						mNative.setTextColor(ContextCompat.getColor(mContext, R.color.g1_black));
						mNativeLang = code;
						dialog.dismiss();
						break;
					
					case R.id.practice_lang:
						mPractice.setText(TranslateExecutor.getDisplayNameByCode(mLanguages, code));
						mPractice.setTextColor(ContextCompat.getColor(mContext, R.color.g1_black));
						mPracticeLang = code;
						dialog.dismiss();
						break;
				}
			}
		});
		
		// The clear button empties the search box, hides itself and resets the filter so every
		// language is listed again.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchWord.setText("");
				btnCancel.setVisibility(View.GONE);
				((ArrayAdapter<String>)listView.getAdapter()).getFilter().filter("");
			}
		});
		
		// Each text change refilters the list; the clear button stays visible only while the
		// search text is non-empty.
		searchWord.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				((ArrayAdapter<String>)listView.getAdapter()).getFilter().filter(s);
				if(s.length() > 0) {
					btnCancel.setVisibility(View.VISIBLE);
				} else {
					btnCancel.setVisibility(View.GONE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		dialog.show();
	}
	
	/**
	 * Same searchable layout as the language picker, but rows come from mCountries names and
	 * selection stores the country code.
	 */
	private void showNationDialog() {
		final CharSequence[] list = new CharSequence[mCountries.size()];
		int cnt = 0;
		for(Country country : mCountries){
			list[cnt] = country.getName();
			cnt++;
		}
		
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		dialog.setContentView(R.layout.dlg_searchable);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setGravity(Gravity.TOP);
		
		final TextView btnCancel = (TextView) dialog.findViewById(R.id.init_word);
		final EditText searchWord = (EditText) dialog.findViewById(R.id.search);
		final ListView listView = (ListView) dialog.findViewById(R.id.list_view);
		
		listView.setAdapter(new ArrayAdapter<CharSequence>(mContext, android.R.layout.simple_list_item_1, list));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list may be filtered, so look the country up by its shown name
				int index=0;
				// Scans the unfiltered name list for the tapped text; if the filter leaves one row
				// at position 0 that is the 57th country, the loop stops with index 56, and
				// duplicate names resolve to the first.
				for(CharSequence name : list){
					if(name.equals(((TextView)view).getText().toString())){
						break;
					}
					index++;
				}
				mNation.setText(mCountries.get(index).getName());
				mNation.setTextColor(ContextCompat.getColor(mContext, R.color.g1_black));
				// The code, not the shown name, is what getNation later returns.
				mNationCode = mCountries.get(index).getCode();
				dialog.dismiss();
			}
		});
		
		// Clears the search and restores the full country list, as in the language picker.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchWord.setText("");
				btnCancel.setVisibility(View.GONE);
				((ArrayAdapter<CharSequence>)listView.getAdapter()).getFilter().filter("");
			}
		});
		
		// Refilters on every keystroke and toggles the clear button by whether any search text
		// remains.
		searchWord.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				((ArrayAdapter<CharSequence>)listView.getAdapter()).getFilter().filter(s);
				
				if(s.length() > 0) {
					btnCancel.setVisibility(View.VISIBLE);
				} else {
					btnCancel.setVisibility(View.GONE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		dialog.show();
	}
}
