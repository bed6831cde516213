/*
 * Lets the user choose story type, popularity period, nation, language and hashtag for the story
 * feed. onCreate decodes the incoming options, fills the fixed spinners and the hashtag box, then
 * loadNationAndLanguage fills the two remaining spinners when their lists arrive asynchronously.
 * The OK button runs finishOptionSetting, which writes the picker positions back into the same
 * StorySearchOptions object and returns it as JSON. mOptions is the one copy, read when pickers
 * are filled and written when the screen closes.
 */
package com.velvonia.app.mgf.story;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.ToolbarActivity;
import com.velvonia.app.mgf.data.Country;
import com.velvonia.app.mgf.data.StorySearchOptions;
import com.velvonia.app.mgf.util.LocaleUtil;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;

/**
 * Edits the story feed filters. The options come in and go back as JSON under "jsonOptions"; tab
 * is returned unchanged. A hashtag also opens the hashtag search results.
 */
public class StorySearchOptionsActivity extends ToolbarActivity implements View.OnClickListener {

    /**
     * The same key carries the options in the start intent, the result intent and the hashtag
     * search intent.
     */
    public static final String BUNDLE_KEY_JSON_OPTIONS = "jsonOptions";

    private Spinner mSpinnerType;
    private Spinner mSpinnerPeriod;
    private Spinner mSpinnerNation;
    private Spinner mSpinnerLanguage;
    private EditText mEdtHashTag;

    /**
     * Null until fetched; finishOptionSetting treats null as "keep the stored nation and
     * language".
     */
    private List<Country> mCountryList;
    private List<LanguagesResource> mLangList;

    private StorySearchOptions mOptions;

    public StorySearchOptionsActivity() {
        super(R.string.search_options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.story_activity_search_options);

        String jsonOptions = getIntent().getStringExtra(BUNDLE_KEY_JSON_OPTIONS);
        // Without the extra, or when Gson reads the text as null (as for an empty string), the
        // defaults below apply.
        if (jsonOptions != null) {
            mOptions = new Gson().fromJson(jsonOptions, StorySearchOptions.class);
        }
        if (mOptions == null) {
            mOptions = new StorySearchOptions();
        }
        // The feed calls equals on both, so neither may stay null.
        if (mOptions.type == null) {
            mOptions.type = StorySearchOptions.StoryType.ALL;
        }
        if (mOptions.popularity == null) {
            mOptions.popularity = StorySearchOptions.Popularity.ALL;
        }

        mSpinnerType = (Spinner) findViewById(R.id.spinner_story_type);
        mSpinnerPeriod = (Spinner) findViewById(R.id.spinner_story_period);
        mSpinnerNation = (Spinner) findViewById(R.id.spinner_nation);
        mSpinnerLanguage = (Spinner) findViewById(R.id.spinner_story_language);
        mEdtHashTag = (EditText) findViewById(R.id.edt_story_hashtag);
        findViewById(R.id.btn_ok).setOnClickListener(this);

        // The array entries follow the enum order, so a position is the ordinal.
        mSpinnerType.setAdapter(ArrayAdapter.createFromResource(this, R.array.story_search_types, R.layout.simple_list_item_1));
        mSpinnerType.setSelection(mOptions.type.ordinal());
        mSpinnerPeriod.setAdapter(ArrayAdapter.createFromResource(this, R.array.story_search_periods, R.layout.simple_list_item_1));
        mSpinnerPeriod.setSelection(mOptions.popularity.ordinal());
        // hashTag may be null; the box is then empty.
        mEdtHashTag.setText(mOptions.hashTag);

        loadNationAndLanguage();
    }

    /**
     * Position 0 of the nation and language pickers is "All"; position n is list item n - 1.
     */
    private void loadNationAndLanguage() {
        // Both lists load independently, so either spinner may fill first, or not at all.
        LocaleUtil.fetchCountry(this, new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                // A failed fetch leaves the spinner without items and mCountryList null.
                if (msg.obj == null) {
                    return;
                }
                mCountryList = (List<Country>) msg.obj;
                List<String> names = Lists.newArrayList();
                names.add(getString(R.string.all));
                int selection = 0;
                for (int i = 0; i < mCountryList.size(); i++) {
                    Country c = mCountryList.get(i);
                    names.add(c.getName());
                    // Codes match ignoring case, and with several matches the last one wins.
                    // Example: list [KR, JP] with nation "jp" gives selection 2.
                    if (mOptions.nation != null && mOptions.nation.equalsIgnoreCase(c.getCode())) {
                        selection = i + 1;
                    }
                }
                mSpinnerNation.setAdapter(new ArrayAdapter<String>(StorySearchOptionsActivity.this, R.layout.simple_list_item_1, names));
                mSpinnerNation.setSelection(selection);
            }
        });

        TranslateExecutor.getLanguages(this, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
            @Override
            public void onFetchLanguages(List<LanguagesResource> list) {
                if (list == null) {
                    return;
                }
                mLangList = list;
                List<String> names = Lists.newArrayList();
                names.add(getString(R.string.all));
                int selection = 0;
                for (int i = 0; i < mLangList.size(); i++) {
                    LanguagesResource lang = mLangList.get(i);
                    names.add(lang.getName());
                    // Language codes must match exactly, unlike nation codes.
                    if (mOptions.language != null && mOptions.language.equals(lang.getLanguage())) {
                        selection = i + 1;
                    }
                }
                mSpinnerLanguage.setAdapter(new ArrayAdapter<String>(StorySearchOptionsActivity.this, R.layout.simple_list_item_1, names));
                mSpinnerLanguage.setSelection(selection);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            finishOptionSetting();
        }
    }

    /**
     * Nation and language keep their old values while their lists have not loaded.
     */
    private void finishOptionSetting() {
        // Math.max turns -1, the position when a spinner has no selection, into 0 so the enum
        // array is not indexed out of range.
        mOptions.type = StorySearchOptions.StoryType.values()[Math.max(0, mSpinnerType.getSelectedItemPosition())];
        mOptions.popularity = StorySearchOptions.Popularity.values()[Math.max(0, mSpinnerPeriod.getSelectedItemPosition())];

        if (mCountryList != null) {
            int position = mSpinnerNation.getSelectedItemPosition();
            // Position 0 is "All", stored as null; position n maps back to list item n - 1.
            mOptions.nation = position > 0 ? mCountryList.get(position - 1).getCode() : null;
        }
        if (mLangList != null) {
            int position = mSpinnerLanguage.getSelectedItemPosition();
            mOptions.language = position > 0 ? mLangList.get(position - 1).getLanguage() : null;
        }

        // Every "#" is removed, not only a leading one: " #travel " becomes "travel", and "a#b"
        // becomes "ab".
        String hashTag = mEdtHashTag.getText().toString().trim().replace("#", "");
        mOptions.hashTag = hashTag.isEmpty() ? null : hashTag;

        String jsonOptions = new Gson().toJson(mOptions);
        // The feed itself does not filter by hashtag, so a hashtag search is shown in its own
        // result screen.
        if (mOptions.hashTag != null) {
            // The search screen starts first; this screen then still returns the options and
            // closes, so the feed receives them too.
            Intent search = new Intent(this, StoryTagSearchActivity.class);
            search.putExtra(BUNDLE_KEY_JSON_OPTIONS, jsonOptions);
            startActivity(search);
        }

        Intent result = new Intent();
        result.putExtra(BUNDLE_KEY_JSON_OPTIONS, jsonOptions);
        setResult(RESULT_OK, result);
        finish();
    }
}
