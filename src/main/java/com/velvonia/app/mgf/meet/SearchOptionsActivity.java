/*
 * Lets the user edit a set of search filters that arrive as JSON, and returns the edited set as
 * JSON. onCreate reads the options from the launching intent and builds the age spinners with
 * their order checks. initializeValues then copies each option into a widget and starts two
 * asynchronous loads, countries through a Handler and translation languages through a listener;
 * these fill the location, nation and language spinners and restore their selections. The chosen
 * Country or LanguagesResource of each list spinner is kept as that spinner's tag, so the OK
 * handler reads tags rather than positions when it writes the options back. The foreigner checkbox
 * and the nation spinner reset each other, so a specific nation and a foreigner search are not
 * both left set.
 */
package com.velvonia.app.mgf.meet;

import android.content.DialogInterface;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.data.SearchOptions;
import com.velvonia.app.mgf.me.ProfileActivity;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.google.api.client.util.Lists;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;

/**
 * Started for a result; the caller must put the options JSON under BUNDLE_KEY_JSON_OPTIONS or the
 * screen closes at once with an error toast.
 */
public class SearchOptionsActivity extends TalkActionBarActivity implements View.OnClickListener {

	/**
	 * Extra key used both for the incoming options and for the returned ones.
	 */
	public static final String BUNDLE_KEY_JSON_OPTIONS = "jsonOptions";

	/**
	 * Ages on offer run from AGE_MIN up to AGE_MAX - 1, so spinner position p holds age p + 1; for
	 * example position 0 is age 1 and position 99 is age 100.
	 */
	private static final int AGE_MIN = 1;
	private static final int AGE_MAX = 101;

	/**
	 * Filled by the country fetch and null until then; while it is null, finishOptionSetting
	 * leaves nation and lives untouched.
	 */
	private List<Country> mCountryList;
	/**
	 * Filled by the language fetch and null until then, in which case the incoming language codes
	 * are returned unchanged.
	 */
	private List<LanguagesResource> mLangList; // Google Translation

	/**
	 * For the location, nation and language spinners, the current selection is also stored as the
	 * view's tag.
	 */
	private Spinner mLocation;
	private Spinner mNation;
	private Spinner mLangNative;
	private Spinner mLangPractice;

	private CheckBox mCountryRestiction;
	private RadioGroup chatOption;

	private RadioGroup genderOption;

	private Spinner mStartAgeSpinner;
	private Spinner mEndAgeSpinner;
    private EditText mTags;

	/**
	 * Parsed from the intent in onCreate and overwritten field by field in finishOptionSetting
	 * before being serialized back.
	 */
	private SearchOptions mOptions;

	/**
	 * The tags that arrived with the options, held here after being removed from mOptions.
	 */
	private String tags;

	/** Last valid position, restored when the age range gets out of order */
	private int mStartAgeBack = AGE_MIN + 9;
	/** Last valid position, restored when the age range gets out of order */
	private int mEndAgeBack = AGE_MIN + 39;

	/** Previous nation spinner position; -1 until the first selection. */
	private int mBeforePos = -1;

	public static final String TYPE_PENPAL = "penpal";
	public static final String TYPE_MEET_PEOPLE = "meetpeople";
	public static final String KEY_TYPE = "type";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_options);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		if(toolbar != null) {
			setSupportActionBar(toolbar);
		}

		findViewById(R.id.btn_ok).setOnClickListener(this);

		mStartAgeSpinner = (Spinner) findViewById(R.id.spinner_age_start);
		mEndAgeSpinner = (Spinner) findViewById(R.id.spinner_age_end);
		// One list of ages, shared by both age spinners.
		List<Integer> ages = Lists.newArrayList();
		for (int i = AGE_MIN; i < AGE_MAX; i++) {
			ages.add(Integer.valueOf(i));
		}
		mStartAgeSpinner.setAdapter(new ArrayAdapter<Integer>(SearchOptionsActivity.this, R.layout.simple_list_item_1,
				ages));
		mEndAgeSpinner.setAdapter(new ArrayAdapter<Integer>(SearchOptionsActivity.this, R.layout.simple_list_item_1, ages));

		mTags = (EditText) findViewById(R.id.edt_tags);

		// Focusing the tags field first checks the saved account; if the account has no tags, a
		// dialog asks the user to set them in the profile.
		mTags.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					final Account account;
					account = Account.getSavedAccount(SearchOptionsActivity.this);

					String tags = account.tags;
					if (!existTags(tags)) {
						askSetTags();
					}
				}
			}
		});


		mNation = (Spinner) findViewById(R.id.spinner_nation);
		mLocation = (Spinner) findViewById(R.id.spinner_locate);
		mLangNative = (Spinner) findViewById(R.id.spinner_lang_native);
		mLangPractice = (Spinner) findViewById(R.id.spinner_lang_practice);
		mCountryRestiction = (CheckBox) findViewById(R.id.search_foreigner_check);

		genderOption = (RadioGroup) findViewById(R.id.gender_group);
		chatOption = (RadioGroup) findViewById(R.id.chat_option);


		Intent intent = getIntent();
		if (intent != null) {
			// Without options the screen toasts, finishes and returns before any listener or
			// initializeValues runs, since those read mOptions.
			String jsonOpts = intent.getStringExtra(BUNDLE_KEY_JSON_OPTIONS);
			if (jsonOpts == null) {
				Toast.makeText(SearchOptionsActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			Gson gson = new Gson();
			mOptions = gson.fromJson(jsonOpts, SearchOptions.class);

			// The incoming tags are moved out of mOptions into the EditText, whose text decides the
			// tags that are returned.
			tags = mOptions.tags;
			mOptions.tags = null;
			mTags.setText(tags);

		}

        mStartAgeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) parent.getChildAt(0);
                if (tv != null) {
                    // Only position 7 (AGE_MIN + 6), which is age 8, is drawn in black; every
                    // other position is drawn in red.
                    tv.setTextColor(getResources().getColor(position != AGE_MIN + 6 ? R.color.red : R.color.black_default));
                }

                // If the new start would pass the end, the start snaps back to the last valid
                // value. The setSelection call fires this listener again with the old position,
                // which passes the check and is recorded. Example: with the end at position 29
                // (age 30), picking position 40 (age 41) reverts to mStartAgeBack.
                if (mEndAgeSpinner.getSelectedItemPosition() < position) {
                    mStartAgeSpinner.setSelection(mStartAgeBack);
                    Toast.makeText(SearchOptionsActivity.this, getString(R.string.must_lower_than_to_age), Toast.LENGTH_LONG).show();
                } else {
                    mStartAgeBack = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mEndAgeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) parent.getChildAt(0);
                if (tv != null) {
                    // Only position 89 (AGE_MAX - 12), which is age 90, stays black.
                    tv.setTextColor(getResources().getColor(position != AGE_MAX - 12 ? R.color.red : R.color.black_default));
                }

                // Mirror of the start check: an end below the current start reverts to mEndAgeBack
                // and shows a warning.
                if (mStartAgeSpinner.getSelectedItemPosition() > position) {
                    mEndAgeSpinner.setSelection(mEndAgeBack);
                    Toast.makeText(SearchOptionsActivity.this, getString(R.string.must_higher_than_from_age), Toast.LENGTH_LONG).show();
                } else {
                    mEndAgeBack = position;
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


		// Runs after the age listeners are attached, and only when mOptions was parsed.
		initializeValues();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated here; this only styles the action bar with a back arrow and the
		// screen title.
		ActionBar actionbar = getSupportActionBar();
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionbar.setTitle(R.string.search_options);
		actionbar.setHomeAsUpIndicator(R.drawable.ic_ab_back);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			// The back arrow closes the screen without calling setResult, so the caller receives
			// no edited options.
			case android.R.id.home:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}



	/**
	 * Initialize widget's status
	 */
	private void initializeValues() {
		// Out-of-range ages are clamped so the selections below stay within the 100-entry list;
		// for example, fromAge 0 becomes 1 (position 0) and toAge 120 becomes 100 (position 99).
		if (mOptions.fromAge < AGE_MIN) {
			mOptions.fromAge = AGE_MIN;
		}

		if (mOptions.toAge >= AGE_MAX) {
			mOptions.toAge = AGE_MAX - 1;
		}

		//chat group init
		if (mOptions.chatOption == null || mOptions.chatOption.isEmpty()) {
			// Null or empty means no filter; "Y" selects on, and any other value selects off.
			chatOption.check(R.id.chat_all);
		} else if ("Y".equals(mOptions.chatOption)) {
			chatOption.check(R.id.chat_on);
		} else {
			chatOption.check(R.id.chat_off);
		}

		//gender group init
		if (mOptions.gender == null || mOptions.gender.isEmpty()) {
			// Null or empty selects all; "M" selects male, and any other value, not only "F",
			// selects female.
			genderOption.check(R.id.gender_all);
		} else if ("M".equals(mOptions.gender)) {
			genderOption.check(R.id.gender_male);
		} else {
			genderOption.check(R.id.gender_female);
		}

		// Subtracting one turns an age into its spinner position.
		mStartAgeSpinner.setSelection(mOptions.fromAge - 1);
		mEndAgeSpinner.setSelection(mOptions.toAge - 1);
		// A foreigner value other than "Y", including null, leaves the box unchecked.
		mCountryRestiction.setChecked("Y".equals(mOptions.foreigner));

		// Shared by both language spinners. Position 0 is the prepended "all" entry and clears the
		// tag; any other position p stores mLangList entry p - 1, which finishOptionSetting reads
		// back as a language code.
		android.widget.AdapterView.OnItemSelectedListener langItemListener = new android.widget.AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
				TextView tv = (TextView) parent.getChildAt(0);
				if (tv != null) {
					tv.setTextColor(getResources().getColor(position > 0 ? R.color.red : R.color.black_default));
				}

				if (parent.equals(mLangNative) || parent.equals(mLangPractice)) {
					if (position == 0) {
						parent.setTag(null);
					} else {
						parent.setTag(mLangList.get(position - 1));
					}
				}

			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
			}
		};

		mLangNative.setOnItemSelectedListener(langItemListener);
		mLangPractice.setOnItemSelectedListener(langItemListener);

		// Country names load asynchronously, and the handler receives the list in msg.obj.
		LocaleUtil.fetchCountry(SearchOptionsActivity.this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				@SuppressWarnings("unchecked")
				List<Country> list = (List<Country>) msg.obj;
				mCountryList = list;
				// Entry 0 is "all", so country i of mCountryList sits at position i + 1; both
				// spinners use this same list.
				List<String> countryList = com.google.common.collect.Lists.newArrayList();
				countryList.add(getString(R.string.all));
				for (Country c : mCountryList) {
					countryList.add(c.getName());
				}

				mLocation.setAdapter(new ArrayAdapter<String>(SearchOptionsActivity.this, R.layout.simple_list_item_1,
						countryList));

				if (mOptions.lives != null) {
					// Counting from 1 skips the "all" entry; lives is matched against country
					// codes ignoring case, and if nothing matches the selection stays at position
					// 0.
					int i = 1;
					for (Country c : mCountryList) {
						if (mOptions.lives.equalsIgnoreCase(c.getCode())) {
							mLocation.setSelection(i);
							break;
						}
						i++;
					}
				}

				mNation.setAdapter(new ArrayAdapter<String>(SearchOptionsActivity.this, R.layout.simple_list_item_1,
						countryList));

				if (mOptions.nation != null) {
					int i = 1;
					for (Country c : mCountryList) {
						if (mOptions.nation.equalsIgnoreCase(c.getCode())) {
							mNation.setSelection(i);
							break;
						}
						i++;
					}
				}

			}
		});
		// A foreigner search resets nation and location to "all".
		if ("Y".equals(mOptions.foreigner)) {
			mNation.setSelection(0);
			mLocation.setSelection(0);
		}
		mLocation.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
				TextView tv = (TextView) parent.getChildAt(0);
				if (tv != null) {
					tv.setTextColor(getResources().getColor(position > 0 ? R.color.red : R.color.black_default));
				}
				// Same tag scheme as the language spinners: position 0 clears the tag, and
				// position p stores country p - 1.
				if (position == 0) {
					parent.setTag(null);
				} else {
					parent.setTag(mCountryList.get(position - 1));
				}
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
			}
		});
		mNation.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
				TextView tv = (TextView) parent.getChildAt(0);
				if (tv != null) {
					tv.setTextColor(getResources().getColor(position > 0 ? R.color.red : R.color.black_default));
				}

				// mBeforePos is -1 only for the first callback, which comes from restoring the
				// saved nation, so that restore does not uncheck the foreigner box; any later
				// choice of a specific nation does uncheck it.
				if (mBeforePos != -1 && position != 0) {
					if(mCountryRestiction.isChecked()) {
						mCountryRestiction.setChecked(false);
					}
				}
				if (position == 0) {
					parent.setTag(null);
				} else {
					parent.setTag(mCountryList.get(position - 1));
				}
				mBeforePos = position;
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
			}
		});

		// Checking the box moves nation to "all"; that callback arrives with position 0, so it
		// never unchecks the box again. Unchecking the box leaves the nation as it is.
		mCountryRestiction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					mNation.setSelection(0);
				}
			}
		});

		// Language names are requested in the device's language, so the list labels follow
		// Locale.getDefault().
		TranslateExecutor.getLanguages(SearchOptionsActivity.this, Locale.getDefault().getLanguage(),
				new TranslateExecutor.OnLanguagesListener() {

					@Override
					public void onFetchLanguages(List<LanguagesResource> languages) {
						mLangList = languages;
						List<String> langList = com.google.common.collect.Lists.newArrayList();
						langList.add(getString(R.string.all));
						for (LanguagesResource r : mLangList) {
							langList.add(r.getName());
						}

						mLangNative.setAdapter(new ArrayAdapter<String>(SearchOptionsActivity.this,
								R.layout.simple_list_item_1, langList));
						mLangPractice.setAdapter(new ArrayAdapter<String>(SearchOptionsActivity.this,
								R.layout.simple_list_item_1, langList));
						// cou counts the selections restored so far, and pos starts at 1 to skip
						// "all". Once both the native and practice codes are found, the loop stops
						// early. These codes are compared exactly, not ignoring case as country
						// codes are.
						int cou = 0;
						int pos = 1;
						for (LanguagesResource r : mLangList) {
							if (mOptions.nativeLang != null && mOptions.nativeLang.equals(r.getLanguage())) {
								cou++;
								mLangNative.setSelection(pos);

							}
							if (mOptions.practiceLang != null && mOptions.practiceLang.equals(r.getLanguage())) {
								cou++;
								mLangPractice.setSelection(pos);

							}
							if (cou >= 2) {
								break;
							}
							pos++;
						}
					}
				});

	}

	@Override
	public void onClick(View view) {

		// Only the OK button is wired to this listener.
		switch (view.getId()) {
			case R.id.btn_ok:
				finishOptionSetting();
				break;
		}
	}

	/**
	 * Finish this activity, returning the chosen options.
	 */
	private void finishOptionSetting() {
		// The selected item is the Integer age itself, so its text parses straight back; for
		// example, position 19 gives 20.
		mOptions.fromAge = Integer.valueOf(mStartAgeSpinner.getSelectedItem().toString());
		mOptions.toAge = Integer.valueOf(mEndAgeSpinner.getSelectedItem().toString());

		// Country and language fields are replaced only once their lists have loaded; before that
		// the incoming values are kept, so an early OK does not clear them.
		if (mCountryList != null) {
			Country nation = (Country) mNation.getTag();
			mOptions.nation = nation == null ? null : nation.getCode();
			Country lives = (Country) mLocation.getTag();
			mOptions.lives = lives == null ? null : lives.getCode();
		}

		mOptions.chatOption = getChatOption();

		mOptions.gender = getGenderOption();

		String tags = mTags.getText().toString();
		// Empty text becomes null in the options, while the raw text, which may be empty, is still
		// sent separately under "TAGS".
		mOptions.tags = (tags == null || tags.isEmpty()) ? null : tags.length() >= 1 ? tags : null;

		if (mLangList != null) {
			LanguagesResource nativeLan = (LanguagesResource) mLangNative.getTag();

			mOptions.nativeLang = nativeLan == null ? null : nativeLan.getLanguage();
			LanguagesResource practiceLan = (LanguagesResource) mLangPractice.getTag();

			mOptions.practiceLang = practiceLan == null ? null : practiceLan.getLanguage();
		}

		// Always written as "Y" or "N", never null, unlike the chat and gender options.
		mOptions.foreigner = mCountryRestiction.isChecked() ? "Y" : "N";

		Intent result = new Intent();
		result.putExtra(BUNDLE_KEY_JSON_OPTIONS, new Gson().toJson(mOptions));
		result.putExtra("TAGS", tags);

		setResult(RESULT_OK, result);
		finish();
	}

	private void askSetTags() {
		// Both buttons clear the field's focus, so focusing it again repeats the account check.
		TalkDialog.Builder builder = new TalkDialog.Builder(this);
		builder.setTitle(R.string.notification);
		builder.setMessage(getString(R.string.need_tag));

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mTags.clearFocus();
				// OK opens the profile screen and passes the id of the spinner it should focus
				// first.
				Intent intent = new Intent(SearchOptionsActivity.this, ProfileActivity.class);
				intent.putExtra("initFocusView", R.id.spinner_born);
				startActivity(intent);
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mTags.clearFocus();
			}
		});
		builder.show();
	}

	/**
	 * True exactly when tags is non-null and non-empty.
	 */
	private boolean existTags(String tags) {
		if (tags == null) {
			return false;
		}

		if (tags.isEmpty()) {
			return false;
		}

		return tags.length() >= 1;
	}


	/**
	 * Maps the checked radio button back to its stored value: "all" gives null, on gives "Y" and
	 * off gives "N". If no known button is checked, the result is also null.
	 */
	private String getChatOption() {
		String chatOp = null;

		switch (chatOption.getCheckedRadioButtonId()) {
			case R.id.chat_all:
				chatOp = null;
				break;
			case R.id.chat_on:
				chatOp = "Y";
				break;
			case R.id.chat_off:
				chatOp = "N";
				break;
		}

		return chatOp;
	}

	/**
	 * Same mapping for gender: "all" gives null, male gives "M" and female gives "F".
	 */
	private String getGenderOption() {
		String genderOp = null;

		switch (genderOption.getCheckedRadioButtonId()) {
			case R.id.gender_all:
				genderOp = null;
				break;
			case R.id.gender_male:
				genderOp = "M";
				break;
			case R.id.gender_female:
				genderOp = "F";
				break;
		}

		return genderOp;
	}

}
