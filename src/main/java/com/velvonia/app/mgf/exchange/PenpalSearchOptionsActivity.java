/*
 * Edits a penpal search filter that arrives as JSON and sends the edited filter back as JSON.
 * onCreate reads the caller's intent, deserialises the SearchOptions and wires up the two age
 * spinners. initializeValues then clamps the ages and pushes the stored values into the radio
 * groups, spinners and checkbox. The country and language lists load asynchronously, and each
 * selection is kept as the spinner's tag, so finishOptionSetting reads tags rather than positions.
 * Pressing OK serialises the updated options into the result intent with RESULT_OK, while the Up
 * button only finishes.
 */
package com.velvonia.app.mgf.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.data.SearchOptions;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.google.api.client.util.Lists;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;

public class PenpalSearchOptionsActivity extends TalkActionBarActivity implements android.view.View.OnClickListener {
    /**
     * The age spinners hold ages AGE_MIN through AGE_MAX - 1 (1 to 100), so a spinner position
     * equals age - AGE_MIN and AGE_MAX itself is exclusive.
     */
    private static final int AGE_MIN = 1;
    private static final int AGE_MAX = 101;
	/**
	 * Intent extra that selects the mode; only the value "meetpeople" shows the
	 * country-restriction checkbox.
	 */
	public static final String KEY_TYPE = "type";
	/**
	 * Extra key used both for the incoming options JSON and for the JSON returned in the result
	 * intent.
	 */
	public static final String BUNDLE_KEY_JSON_OPTIONS = "jsonOptions";


	private Spinner mStartAgeSpinner;
	private Spinner mEndAgeSpinner;
	private RadioGroup genderOption;
    private RadioGroup chatOption;
    private Spinner mNation;
    private Spinner mLangNative;
    private Spinner mLangPractice;

	private CheckBox mCountryRestiction;
    private View mLocation;
	
    /**
     * Filled when the country fetch completes; entry i sits at spinner position i + 1 because
     * position 0 is the "All" item.
     */
    private List<Country> mCountryList;
    /**
     * Filled when the language fetch completes and shared by both language spinners, with the same
     * one-position offset for "All".
     */
    private List<LanguagesResource> mLangList;

    /**
     * Deserialised from the intent in onCreate and changed in place; finishOptionSetting writes it
     * back as the result.
     */
    private SearchOptions mOptions;

    /**
     * Last accepted spinner positions, used to undo a selection that would invert the age range;
     * 10 and 40 stand for ages 11 and 41 until a valid choice is recorded.
     */
    private int mStartAgeBack = 10;
    private int mEndAgeBack = 40;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_options);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		
		findViewById(R.id.btn_ok).setOnClickListener(this);
		mStartAgeSpinner = (Spinner) findViewById(R.id.spinner_age_start);
		mEndAgeSpinner = (Spinner) findViewById(R.id.spinner_age_end);

		List<Integer> ageList = Lists.newArrayList();
		// Positions 0..99 hold ages 1..100.
		for (int i = AGE_MIN; i < AGE_MAX; i ++) {ageList.add(i);}
		mStartAgeSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_1, ageList));
		mEndAgeSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_1, ageList));

		new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setSelected(true);
			}
		};

		findViewById(R.id.tag_container).setVisibility(View.GONE);
		findViewById(R.id.chat_option_box).setVisibility(View.GONE);

		mNation = (Spinner) findViewById(R.id.spinner_nation);
        mLocation = findViewById(R.id.locate_box);
		mLocation.setVisibility(View.GONE);
		mLangNative = (Spinner) findViewById(R.id.spinner_lang_native);
		mLangPractice = (Spinner) findViewById(R.id.spinner_lang_practice);
		
		mCountryRestiction = (CheckBox) findViewById(R.id.search_foreigner_check);
		genderOption = (RadioGroup) findViewById(R.id.gender_group);
        chatOption = (RadioGroup) findViewById(R.id.chat_option);
		Intent data = getIntent();
		if (data != null) {
			String type = data.getStringExtra(KEY_TYPE);
			// Only the meetpeople mode offers the country restriction, and the checkbox's
			// visibility later decides how foreigner is written back.
			if ("meetpeople".equals(type)) {
				mCountryRestiction.setVisibility(View.VISIBLE);
			}
			else {
				mCountryRestiction.setVisibility(View.GONE);
			}
            String jsonOptions = data.getStringExtra(BUNDLE_KEY_JSON_OPTIONS);
            // Without options there is nothing to edit; returning here keeps initializeValues from
            // running with a null mOptions.
            if (jsonOptions == null) {
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            else {
                mOptions = new Gson().fromJson(jsonOptions, SearchOptions.class);
            }
		}

		mStartAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				TextView tv = (TextView) parent.getChildAt(0);
				if(tv != null){
					tv.setTextColor(getResources().getColor((position != 7) ? R.color.red : R.color.black_default));
				}
				// Rejects a start age above the current end age. For example, with the end at
				// position 39 (age 40), choosing position 50 (age 51) snaps back to mStartAgeBack
				// and shows a toast; otherwise the new position becomes the fallback.
				if (mEndAgeSpinner.getSelectedItemPosition() < position) {
					mStartAgeSpinner.setSelection(mStartAgeBack);
					Toast.makeText(PenpalSearchOptionsActivity.this, getString(R.string.must_lower_than_to_age), Toast.LENGTH_LONG).show();
				}
				else {
					mStartAgeBack = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mEndAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				TextView tv = (TextView) parent.getChildAt(0);
				if(tv != null){
					tv.setTextColor(getResources().getColor((position != 89) ? R.color.red: R.color.black_default));
				}
				// Mirror check for the end spinner: an end age below the start age is reverted to
				// mEndAgeBack.
				if (mStartAgeSpinner.getSelectedItemPosition() > position) {
					mEndAgeSpinner.setSelection(mEndAgeBack);
					Toast.makeText(PenpalSearchOptionsActivity.this, getString(R.string.must_higher_than_from_age), Toast.LENGTH_LONG).show();
				}
				else {
					mEndAgeBack = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

        initializeValues();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Sets up the toolbar as a back-navigable bar titled with the search options string; no
		// menu items are inflated, and returning true keeps the menu shown.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		actionBar.setTitle(R.string.search_options);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
		
		return true;
	}
	
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    int itemId = item.getItemId();
	    switch (itemId) {
	      // Respond to the action bar's Up/Home button
	      case android.R.id.home:
	        // Leaving through Up sets no result, so the caller receives RESULT_CANCELED and the
	        // edits are discarded.
	        finish();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	  }

    private void initializeValues() {
        // Missing ages default to the full range, and out-of-range ends are clamped; for example,
        // fromAge 0 becomes 1 and toAge 150 becomes 100.
        if (mOptions.fromAge == null) {
            mOptions.fromAge = AGE_MIN;
        }
        if (mOptions.toAge == null) {
            mOptions.toAge = AGE_MAX - 1;
        }
        if (mOptions.fromAge < AGE_MIN) {
            mOptions.fromAge = AGE_MIN;
        }
        if (mOptions.toAge >= AGE_MAX) {
            mOptions.toAge = AGE_MAX - 1;
        }
        // A null or empty gender means no filter; any value other than "M" selects female.
        if (mOptions.gender == null || mOptions.gender.isEmpty()) {
            genderOption.check(R.id.gender_all);
        }
        else {
            if ("M".equals(mOptions.gender)) {
                genderOption.check(R.id.gender_male);
            }
            else {
                genderOption.check(R.id.gender_female);
            }
        }
        // Same scheme for chat: "Y" is on, and any other non-empty value is off.
        if (mOptions.chatOption == null || mOptions.chatOption.isEmpty()) {
            chatOption.check(R.id.chat_all);
        }
        else {
            if ("Y".equals(mOptions.chatOption)) {
                chatOption.check(R.id.chat_on);
            }
            else {
                chatOption.check(R.id.chat_off);
            }
        }
        // Converts ages back to positions, e.g. age 25 becomes position 24.
        mStartAgeSpinner.setSelection(mOptions.fromAge - AGE_MIN);
        mEndAgeSpinner.setSelection(mOptions.toAge - AGE_MIN);
        // The checkbox is checked unless foreigner is exactly "N", so a missing value counts as
        // checked.
        mCountryRestiction.setChecked(!"N".equals(mOptions.foreigner));


        // One listener serves the nation spinner and both language spinners. It tells them apart
        // by parent and stores the chosen object as the spinner's tag, with null for the "All"
        // item at position 0.
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				TextView tv = (TextView) parent.getChildAt(0);
				if(tv != null){
					tv.setTextColor(getResources().getColor((position > 0) ? R.color.red: R.color.black_default));
				}
				
				if (parent.equals(mNation)) {
                    if (position == 0) {
                        parent.setTag(null);
                    }
                    else {
                        // Subtracts one to skip the "All" entry.
                        parent.setTag(mCountryList.get(position - 1));
                    }
				}
				else if (parent.equals(mLangNative) || parent.equals(mLangPractice)) {
                    if (position == 0) {
                        parent.setTag(null);
                    }
                    else {
                        parent.setTag(mLangList.get(position - 1));
                    }
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		
		mNation.setOnItemSelectedListener(listener);
		mLangNative.setOnItemSelectedListener(listener);
		mLangPractice.setOnItemSelectedListener(listener);

		// The handler receives the fetched country list in msg.obj. It rebuilds the spinner with
		// "All" first, then selects the stored nation by a case-insensitive code match.
		LocaleUtil.fetchCountry(this, new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				mCountryList = (List<Country>) msg.obj;
				List<String> list = com.google.common.collect.Lists.newArrayList();
				list.add(getString(R.string.all));
				for (Country c : mCountryList) {
					list.add(c.getName());
				}
				mNation.setAdapter(new ArrayAdapter<String>(PenpalSearchOptionsActivity.this, R.layout.simple_list_item_1, list));

				if (mOptions.nation != null) {
                    // Starts at 1 because position 0 is "All"; if no country matches, the spinner
                    // stays on "All".
                    int index = 1;
					for (Country c : mCountryList) {
						if (mOptions.nation.equalsIgnoreCase(c.getCode())) {
							mNation.setSelection(index);
							break;
						}
                        index ++;
					}
				}
            }
		});
		
		// Languages are requested with names in the device's default language, and both language
		// spinners get the same list and positions.
		TranslateExecutor.getLanguages(this, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
			
			@Override
			public void onFetchLanguages(List<LanguagesResource> list) {
				
				mLangList = list;
				List<String> langNames = com.google.common.collect.Lists.newArrayList();
				langNames.add(getString(R.string.all));
				for (LanguagesResource lang : mLangList) {
					langNames.add(lang.getName());
				}
				mLangNative.setAdapter(new ArrayAdapter<String>(PenpalSearchOptionsActivity.this, R.layout.simple_list_item_1, langNames));
				mLangPractice.setAdapter(new ArrayAdapter<String>(PenpalSearchOptionsActivity.this, R.layout.simple_list_item_1, langNames));
				
				// count reaches 2 once both stored languages are found, which ends the scan early;
				// if native and practice hold the same code, that single entry counts twice.
				int count = 0;
                int index = 1;
				for (LanguagesResource lang : mLangList) {
					if (mOptions.nativeLang != null && mOptions.nativeLang.equals(lang.getLanguage())) {
						count ++;
						mLangNative.setSelection(index);
					}
					if (mOptions.practiceLang != null && mOptions.practiceLang.equals(lang.getLanguage())) {
						count ++;
						mLangPractice.setSelection(index);
					}
					if (count >= 2) {
						break;
					}
					index ++;
				}
			}
		});
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_ok:
            finishOptionSetting();
            break;
		}		
	}

    /**
     * Ages are parsed from the displayed item text rather than taken from positions. Country and
     * language come from the spinner tags, which are null for "All" or if the lists have not
     * loaded. foreigner is "N" only when the visible country-restriction checkbox is unchecked,
     * and "Y" otherwise.
     */
    private void finishOptionSetting() {
        mOptions.gender = getGenderOption();
        mOptions.fromAge = Integer.valueOf(mStartAgeSpinner.getSelectedItem().toString());
        mOptions.toAge = Integer.valueOf(mEndAgeSpinner.getSelectedItem().toString());
        mOptions.chatOption = getChatOption();
        Country nation = (Country) mNation.getTag();
        mOptions.nation = (nation == null) ? null : nation.getCode();
        LanguagesResource lang = (LanguagesResource) mLangNative.getTag();
        mOptions.nativeLang = (lang == null) ? null : lang.getLanguage();
        lang = (LanguagesResource) mLangPractice.getTag();
        mOptions.practiceLang = (lang == null) ? null : lang.getLanguage();
        mOptions.foreigner = (mCountryRestiction.getVisibility() == View.VISIBLE && !mCountryRestiction.isChecked()) ? "N" : "Y";

        Intent result = new Intent();
        // The result goes back under the same key the options arrived with.
        result.putExtra(BUNDLE_KEY_JSON_OPTIONS, new Gson().toJson(mOptions));
        setResult(RESULT_OK, result);
        finish();
	}

    /**
     * Maps the checked button to "M", "F" or null; null stands for all genders and also covers the
     * case where no button is checked.
     */
    private String getGenderOption() {
        int id = genderOption.getCheckedRadioButtonId();

        switch (id) {
            case R.id.gender_male:
                return "M";
            case R.id.gender_female:
                return "F";
            case R.id.gender_all:
                return null;
        }

        return null;
    }

    /**
     * Maps the checked button to "Y", "N" or null, where null means no chat filter or no checked
     * button.
     */
    private String getChatOption() {
        int id = chatOption.getCheckedRadioButtonId();

        switch (id) {
            case R.id.chat_on:
                return "Y";
            case R.id.chat_off:
                return "N";
            case R.id.chat_all:
                return null;
        }

        return null;
    }
}
