package com.velvonia.app.mgf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.adapter.TranslatorAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.TransHistory;
import com.velvonia.app.mgf.exchange.ExchangePracticeDetailActivity;
import com.velvonia.app.mgf.exchange.ExchangeWritePostActivity;
import com.velvonia.app.mgf.util.ListPopupWindow;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.TranslatorDb;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.api.services.translate.model.TranslationsResource;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

/**
 * Translator: two languages with a direction arrow, an input, and the history of past
 * translations. Started for a result, it hands back the last translation as "translate_result".
 */
public class TranslatorActivity extends TalkActionBarActivity implements View.OnClickListener {

    private TextView mSrcLang;
    private TextView mTargetLang;
    private ImageButton mArrow;
    private EditText mInput;
    private TextView mResult;
    private Button mBtnApply;
    private ProgressBar mProgress;
    private TranslatorAdapter mAdapter;

    private TranslatorDb mDb;
    private List<LanguagesResource> mLanguages;

    private String mSrcCode;
    private String mTargetCode;
    /**
     * true translates from the left (source) language to the right (target) one.
     */
    private boolean mLeftToRight;
    private String mTranslated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_translator);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
            actionBar.setTitle(R.string.translator);
        }

        mSrcLang = (TextView) findViewById(R.id.translator_src_lang);
        mTargetLang = (TextView) findViewById(R.id.translator_target_lang);
        mArrow = (ImageButton) findViewById(R.id.translator_arrow);
        mInput = (EditText) findViewById(R.id.translator_input);
        mResult = (TextView) findViewById(R.id.translator_result);
        mBtnApply = (Button) findViewById(R.id.translator_apply);
        mProgress = (ProgressBar) findViewById(R.id.progress);

        mSrcLang.setOnClickListener(this);
        mTargetLang.setOnClickListener(this);
        mArrow.setOnClickListener(this);
        mBtnApply.setOnClickListener(this);
        findViewById(R.id.translator_translate).setOnClickListener(this);

        Account account = Account.getSavedAccount(this);
        mSrcCode = (String) Pref.load(this, "pref_key_str_translator_src", account.nativeLang);
        mTargetCode = (String) Pref.load(this, "pref_key_str_translator_target", account.practiceLang);
        mLeftToRight = (boolean) Pref.load(this, "pref_key_bool_translator_arrow", true);

        String input = getIntent().getStringExtra("translate_input");
        if (input != null) {
            mInput.setText(input);
            mInput.setSelection(mInput.length());
        }
        mResult.setVisibility(View.GONE);
        mBtnApply.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);

        mDb = new TranslatorDb(this);

        mAdapter = new TranslatorAdapter(this);
        mAdapter.setList(mDb.getAll());
        mAdapter.setOnDeleteClickListener(new TranslatorAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClicked(long tranCd) {
                mDb.delete(tranCd);
                refreshHistory();
            }
        });
        mAdapter.setOnCorrectionClickListener(new TranslatorAdapter.OnCorrectionClickListener() {
            @Override
            public void onCorrectionClicked(TransHistory history) {
                // The correction request is written on its own screen; the translation is put on
                // the clipboard so it can be pasted there.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.translator), history.target_result));
                Toast.makeText(TranslatorActivity.this, R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(TranslatorActivity.this, ExchangeWritePostActivity.class));
            }
        });
        mAdapter.setOnCorrectionViewClickListener(new TranslatorAdapter.OnCorrectionViewClickListener() {
            @Override
            public void onCorrectionViewClicked(long postCd, long tranCd) {
                Intent intent = new Intent(TranslatorActivity.this, ExchangePracticeDetailActivity.class);
                intent.putExtra(ExchangePracticeDetailActivity.EXTRA_KEY_ITEM_ID, postCd);
                intent.putExtra(ExchangePracticeDetailActivity.EXTRA_KEY_POST_TYPE_ID, "practice_me");
                startActivity(intent);
            }
        });
        ((ListView) findViewById(R.id.list)).setAdapter(mAdapter);

        refreshLanguages();
        TranslateExecutor.getLanguages(this, Locale.getDefault().getLanguage(), new TranslateExecutor.OnLanguagesListener() {
            @Override
            public void onFetchLanguages(List<LanguagesResource> languages) {
                mLanguages = languages;
                mAdapter.setLangList(languages);
                mAdapter.notifyDataSetChanged();
                refreshLanguages();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDb != null) {
            mDb.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.translator_src_lang:
                selectLanguage(v, true);
                break;
            case R.id.translator_target_lang:
                selectLanguage(v, false);
                break;
            case R.id.translator_arrow:
                mLeftToRight = !mLeftToRight;
                Pref.save(this, "pref_key_bool_translator_arrow", mLeftToRight);
                refreshLanguages();
                break;
            case R.id.translator_translate:
                translate();
                break;
            case R.id.translator_apply:
                Intent data = new Intent();
                data.putExtra("translate_result", mTranslated);
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }

    private void selectLanguage(View anchor, final boolean source) {
        final ListPopupWindow[] popup = new ListPopupWindow[1];
        popup[0] = TranslateExecutor.showLanguageSelector(anchor, Locale.getDefault().getLanguage(), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LanguagesResource lang = (LanguagesResource) view.getTag();
                popup[0].dismiss();
                if (lang == null) {
                    return;
                }
                TranslateExecutor.addLruLanguage(TranslatorActivity.this, lang.getLanguage());
                if (source) {
                    mSrcCode = lang.getLanguage();
                    Pref.save(TranslatorActivity.this, "pref_key_str_translator_src", mSrcCode);
                } else {
                    mTargetCode = lang.getLanguage();
                    Pref.save(TranslatorActivity.this, "pref_key_str_translator_target", mTargetCode);
                }
                refreshLanguages();
            }
        });
    }

    private void refreshLanguages() {
        mSrcLang.setText(mSrcCode == null ? getString(R.string.select) : TranslateExecutor.getDisplayNameByCode(mLanguages, mSrcCode));
        mTargetLang.setText(mTargetCode == null ? getString(R.string.select) : TranslateExecutor.getDisplayNameByCode(mLanguages, mTargetCode));
        mArrow.setRotation(mLeftToRight ? 0 : 180);
    }

    private void refreshHistory() {
        mAdapter.setList(mDb.getAll());
        mAdapter.notifyDataSetChanged();
    }

    private void translate() {
        final String text = mInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, R.string.no_content_to_translate, Toast.LENGTH_SHORT).show();
            return;
        }
        final String from = mLeftToRight ? mSrcCode : mTargetCode;
        final String to = mLeftToRight ? mTargetCode : mSrcCode;
        if (from == null || to == null) {
            Toast.makeText(this, R.string.select, Toast.LENGTH_SHORT).show();
            return;
        }
        if (from.equals(to)) {
            Toast.makeText(this, R.string.same_language, Toast.LENGTH_SHORT).show();
            return;
        }

        TranslateExecutor.RequestForm form = new TranslateExecutor.RequestForm();
        form.source = from;
        form.target = to;
        form.texts = Lists.newArrayList(text);

        mProgress.setVisibility(View.VISIBLE);
        TranslateExecutor.translate(this, form, new TranslateExecutor.OnTranslatedListener() {
            @Override
            public void onTranslated(List<TranslationsResource> translations) {
                mProgress.setVisibility(View.GONE);
                if (isFinishing()) {
                    return;
                }
                // A null result means the translation was not made (not enough points).
                if (translations == null || translations.isEmpty()) {
                    Points.showNotEnoughPointDialog(TranslatorActivity.this);
                    return;
                }
                mTranslated = translations.get(0).getTranslatedText();
                mResult.setText(mTranslated);
                mResult.setVisibility(View.VISIBLE);
                mBtnApply.setVisibility(getCallingActivity() != null ? View.VISIBLE : View.GONE);

                TransHistory history = new TransHistory();
                history.src_code = from;
                history.src_result = text;
                history.target_code = to;
                history.target_result = mTranslated;
                mDb.insert(history);
                refreshHistory();
            }
        });
    }
}
