/*
 * Lets the user correct a practice post sentence by sentence, with the post button showing the
 * points a correction earns. loadSentences fetches the post's sentences using the "postCode" extra
 * and builds one row per sentence. Each row keeps its untouched original; when its editor loses
 * focus, it diffs the edit against that original and stores a struck-through original and an
 * underlined correction in the shared Sentence. The isCorrectComplete flag ties the rows to the
 * post button: a pending edit must be turned into tags by a blur before onPostClicked may run.
 * Posting then passes the penalty check and sends one entry per sentence, keyed by the server's
 * sequence numbers.
 */
package com.velvonia.app.mgf.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.DiffMatchPatch;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.ToolbarActivity;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ExchangeViewBySentence;
import com.velvonia.app.mgf.data.Sentence;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.PenaltyChecker;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.Pref;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Corrects a practice post sentence by sentence. The post's sentences are loaded by code, each
 * edit is turned into "<strike:>" and "<under:>" tags, and the corrections are posted per
 * sentence. The caller gets the corrected text back under "correct".
 */
public class ProofreadWriteActivity extends ToolbarActivity {
    private static final String URL_VIEW_BY_SENTENCE = "https://lb.service.example:9002/le/post/view/bysentence";
    private static final String URL_CORRECTION_WRITE = "https://lb.service.example:9002/le/correction/registration";

    /**
     * Code of the post being corrected; -1 means the extra was missing, and the screen closes at
     * once.
     */
    private long mPostCode;
    private ProgressBar mProgress;
    private View mBox;
    private LinearLayout mProofreadingBox;
    private View mRoot;
    /**
     * When checked, postCorrection leaves uncorrected sentences out of both the request and the
     * returned text.
     */
    private CheckBox mProofreadingCheckCorrecting;
    private Button mBtnPost;

    /**
     * The entry at position i holds the sentence whose index is i + 1. seqNos keeps the post's
     * sequence number of each entry in the same order.
     */
    private List<Sentence> sentences = Lists.newArrayList();
    private List<Long> seqNos = Lists.newArrayList();
    /**
     * False while a row's text has changed but its focus listener has not yet built the tags.
     */
    private boolean isCorrectComplete = true;

    public ProofreadWriteActivity() {
        super(R.string.do_correction);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.exchange_activity_proofread_write);

        mPostCode = getIntent().getLongExtra("postCode", -1);
        if (mPostCode == -1) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mProgress = (ProgressBar) findViewById(R.id.exchange_progress);
        mBox = findViewById(R.id.exchange_box);
        mRoot = findViewById(R.id.exchange_root);
        mProofreadingBox = (LinearLayout) findViewById(R.id.exchange_proofreading_box);
        mProofreadingCheckCorrecting = (CheckBox) findViewById(R.id.exchange_show_corrected_only);
        mBtnPost = (Button) findViewById(R.id.exchange_btn_post);
        // The button label includes the reward from Points.getPostCorrectionPoint.
        mBtnPost.setText(getString(R.string.do_correction_earn_point, String.valueOf(Points.getPostCorrectionPoint(this))));

        mBtnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with an edit still pending only clears focus, so the row builds its tags;
                // the next tap posts.
                if (isCorrectComplete) {
                    onPostClicked();
                } else {
                    clearFocus();
                }
            }
        });

        loadSentences();
    }

    private void setLoading(boolean isLoading) {
        mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mBox.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    private void loadSentences() {
        // The form stays hidden until the sentences arrive. A network error closes the screen
        // rather than showing the form again.
        setLoading(true);
        JSONObject params = new JSONObject();
        try {
            params.put("postCd", mPostCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_VIEW_BY_SENTENCE,
                params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setLoading(false);
                List<ExchangeViewBySentence> list = null;
                try {
                    // Any parse failure leaves list null, which is handled the same as an empty
                    // reply: the screen closes.
                    list = new Gson().fromJson(response, new TypeToken<List<ExchangeViewBySentence>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (list == null || list.isEmpty()) {
                    Toast.makeText(ProofreadWriteActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // Indexes start at 1 and follow reply order. seqNos gets the matching server
                // sequence number at the same position, which postCorrection relies on.
                int idx = 1;
                for (ExchangeViewBySentence item : list) {
                    Sentence sentence = new Sentence();
                    // A missing sentence becomes an empty string, so the row's equals and diff
                    // calls always have a value.
                    sentence.sentence = item.practiceSentence == null ? "" : item.practiceSentence;
                    sentence.index = idx++;
                    sentences.add(sentence);
                    seqNos.add(item.seqNo);
                    mProofreadingBox.addView(createAndAddView(sentence, R.layout.row_proofreading));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ProofreadWriteActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                finish();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    private View createAndAddView(final Sentence sentence, int rowResId) {
        // Each row is inflated unattached, and loadSentences adds it to the list box. The Sentence
        // is stored as the row's tag.
        final View parent = LayoutInflater.from(this).inflate(rowResId, null, false);
        // Every diff compares against the untagged original, even after sentence.sentence holds
        // tags.
        final String originalSentence = sentence.sentence;
        parent.setTag(sentence);

        final RelativeLayout itemProofreadingBox = (RelativeLayout) parent.findViewById(R.id.proofreading_box);
        final TextView itemSourceSentence = (TextView) parent.findViewById(R.id.source_sentence);
        final TextView itemCp = (TextView) parent.findViewById(R.id.proofreading_cp);
        final EditText itemEdtProofreading = (EditText) parent.findViewById(R.id.edit_proofreading);

        itemSourceSentence.setText(sentence.sentence);
        itemEdtProofreading.setText(sentence.sentence);
        itemSourceSentence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemProofreadingBox.setVisibility(View.VISIBLE);
                itemEdtProofreading.requestFocus();
                // After the clear button has emptied the editor, reopening the row starts again
                // from the original sentence.
                if (TextUtils.isEmpty(itemEdtProofreading.getText().toString())) {
                    itemEdtProofreading.setText(originalSentence);
                }
            }
        });

        itemEdtProofreading.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change marks the edit as pending, including the setText calls this class
                // makes. Only a blur, or a clear with nothing focused, marks it complete again. So
                // just focusing a row, whose handler sets text, makes the next post tap clear
                // focus instead of posting.
                isCorrectComplete = false;
            }
        });

        itemEdtProofreading.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                // On focus the editor shows the text without tags and the source line returns to
                // the untagged original, so tags are never edited by hand.
                if (isFocused) {
                    parent.setBackgroundResource(R.drawable.shape_bg_green);
                    ((EditText) view).setText(Emoticons.removeProofreadingTags(((EditText) view).getText().toString()));
                    itemSourceSentence.setText(originalSentence);
                    return;
                }

                parent.setBackgroundResource(R.drawable.shape_bg_white_gray_line);
                String edited = ((EditText) view).getText().toString();
                // An empty or unchanged edit restores the row to its original state.
                if (originalSentence.equals(edited) || TextUtils.isEmpty(edited)) {
                    itemSourceSentence.setText(originalSentence);
                    itemProofreadingBox.setVisibility(View.GONE);
                    itemCp.setVisibility(View.GONE);
                    // The correction icon is looked up by name at runtime and shown at the end of
                    // the source line again.
                    int resId = getResources().getIdentifier("docorrection_ic", "drawable", getPackageName());
                    itemSourceSentence.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
                    sentence.sentence = originalSentence;
                    sentence.isCorrection = false;
                    isCorrectComplete = true;
                    return;
                }

                // Builds two strings from one diff of the original against the untagged edit.
                // Equal text goes to both; deleted text goes only to the original as <strike:...>;
                // inserted text goes only to the correction as <under:...>. For instance, if the
                // diff yields EQUAL "I ", DELETE "is", INSERT "am", the original becomes "I
                // <strike:is>" and the correction "I <under:am>".
                StringBuffer originBuilder = new StringBuffer();
                StringBuffer changeBuilder = new StringBuffer();
                for (DiffMatchPatch.Diff diff : new DiffMatchPatch().diffMain(originalSentence,
                        Emoticons.removeProofreadingTags(edited), true)) {
                    if (diff.operation.equals(DiffMatchPatch.Operation.EQUAL)) {
                        originBuilder.append(diff.text);
                        changeBuilder.append(diff.text);
                    } else if (diff.operation.equals(DiffMatchPatch.Operation.DELETE)) {
                        originBuilder.append("<strike:" + diff.text + ">");
                    } else if (diff.operation.equals(DiffMatchPatch.Operation.INSERT)) {
                        changeBuilder.append("<under:" + diff.text + ">");
                    }
                }

                // Both views receive the tagged strings through
                // Emoticons.applyEmoticonInBackground for display.
                Emoticons.applyEmoticonInBackground(itemEdtProofreading, changeBuilder.toString(), false, null, ProofreadWriteActivity.this);
                Emoticons.applyEmoticonInBackground(itemSourceSentence, originBuilder.toString(), false, null, ProofreadWriteActivity.this);

                // From here the Sentence holds the tagged original, not the plain one.
                // originalSentence keeps the plain text for later diffs and resets.
                sentence.sentence = originBuilder.toString();
                sentence.correction = changeBuilder.toString();
                sentence.isCorrection = true;
                itemCp.setVisibility(View.VISIBLE);
                itemSourceSentence.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                isCorrectComplete = true;
            }
        });

        parent.findViewById(R.id.proofreading_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemSourceSentence.setText(originalSentence);
                // An empty editor makes the next blur treat the row as uncorrected.
                itemEdtProofreading.setText("");
                // The setText("") above fired the watcher and marked the edit pending. With no row
                // focused no blur will follow, so the flag is reset here; with a row focused, that
                // row's blur resets it.
                if (mProofreadingBox.getFocusedChild() == null) {
                    isCorrectComplete = true;
                }
                sentence.sentence = originalSentence;
                sentence.correction = "";
                sentence.isCorrection = false;
                itemCp.setVisibility(View.GONE);
            }
        });

        return parent;
    }

    /**
     * Dropping focus runs the focused row's listener, which builds its tags.
     */
    private void clearFocus() {
        // Does nothing when no row has focus. Otherwise it also runs the root view's click
        // handling as though it were tapped.
        if (mProofreadingBox.getFocusedChild() != null) {
            mProofreadingBox.getFocusedChild().clearFocus();
            mRoot.performClick();
        }
    }

    /**
     * Nothing is posted unless at least one sentence is corrected. With "corrected only" checked,
     * only corrected sentences are sent; otherwise the others go along unchanged.
     */
    private void onPostClicked() {
        boolean isCorrect = false;
        for (Sentence sentence : sentences) {
            if (sentence.isCorrection) {
                isCorrect = true;
                break;
            }
        }
        if (!isCorrect) {
            Toast.makeText(this, R.string.input_content, Toast.LENGTH_LONG).show();
            return;
        }

        // If Pref refuses the action, its message is shown and nothing is posted.
        if (Pref.isPossibleFunction(this, 3)) {
            checkPenalty();
        } else {
            Pref.showMessage(this, 3);
        }
    }

    private void checkPenalty() {
        // The whole form is hidden during the penalty check and the post. Each failure branch
        // shows it again, while success closes the screen.
        setLoading(true);
        PenaltyChecker.loadChatManner(this, Account.getSavedAccount(this).userId, new Runnable() {
            @Override
            public void run() {
                if (PenaltyChecker.possible) {
                    postCorrection();
                } else {
                    setLoading(false);
                    Toast.makeText(ProofreadWriteActivity.this, R.string.deport, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void postCorrection() {
        final StringBuffer content = new StringBuffer();
        JSONArray correctList = new JSONArray();
        JSONObject params = new JSONObject();
        try {
            // sentences and seqNos share positions, so index i picks the matching sequence number
            // even when rows are skipped.
            for (int i = 0; i < sentences.size(); i++) {
                Sentence sentence = sentences.get(i);
                if (!sentence.isCorrection && mProofreadingCheckCorrecting.isChecked()) {
                    continue;
                }
                // Corrected sentences send their correction with <under:> tags, and the others
                // send their text unchanged.
                String correction = sentence.isCorrection ? sentence.correction : sentence.sentence;
                correctList.put(new JSONObject().put("seqNo", seqNos.get(i)).put("correction", correction));

                // Example: a first sentence with tagged original "I <strike:is>" and correction "I
                // <under:am>", followed by an unchanged "Bye.", gives "I <strike:is>\nI
                // <under:am>\nBye.". With "corrected only" checked, it is just the first two
                // lines.
                if (content.length() > 0) {
                    content.append("\n");
                }
                content.append(sentence.isCorrection ? sentence.sentence + "\n" + sentence.correction : sentence.sentence);
            }
            params.put("postCd", mPostCode);
            params.put("correctSentList", correctList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, URL_CORRECTION_WRITE,
                params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                setLoading(false);
                // Only a reply reading "true", in any letter case, counts as success. The built
                // text then goes back to the caller under
                // ExchangePracticeDetailActivity.EXTRA_CORRECT.
                if (Boolean.parseBoolean(response)) {
                    Toast.makeText(ProofreadWriteActivity.this, R.string.post_completed, Toast.LENGTH_LONG).show();
                    Intent data = new Intent();
                    data.putExtra(ExchangePracticeDetailActivity.EXTRA_CORRECT, content.toString());
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    Toast.makeText(ProofreadWriteActivity.this, R.string.posting_failed, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure shows the form again with the corrections kept, so the user
                // can retry.
                setLoading(false);
                Toast.makeText(ProofreadWriteActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }
}
