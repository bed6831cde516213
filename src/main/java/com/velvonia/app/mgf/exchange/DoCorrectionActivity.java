/*
 * Lets a user proofread a post sentence by sentence and post the result as a comment on its story.
 * onCreate reads the text and ids from the intent, and initSentence splits the text into one
 * editable row per sentence, each backed by a Sentence in the shared sentences list. Row listeners
 * turn an edit into tagged source and correction text when the editor loses focus, and keep
 * isCorrectComplete in step with edits not yet committed. The post button assembles the tagged
 * text, then checkPenalty, writeComment and loadComment run in turn before the activity finishes
 * with the refreshed comment list; reqPost may also send a correction request.
 */
package com.velvonia.app.mgf.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.DiffMatchPatch;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ReqCorrection;
import com.velvonia.app.mgf.data.Sentence;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.PenaltyChecker;
import com.velvonia.app.mgf.util.Pref;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.client.util.Lists;
import com.google.api.client.util.Maps;
import com.google.common.base.Charsets;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class DoCorrectionActivity extends TalkActionBarActivity {
    /**
     * Endpoint for the correction request that reqPost sends after a successful comment; it gets a
     * Gson JSON body, not multipart.
     */
    public static final String URL_REQ_CORRECTION =
            "https://lb.service.example:9002/le/post/registration/with/correction" ;
    
    /**
     * Story id from the "storyCd" extra; -1 means the extra was absent, and onCreate then closes
     * the activity.
     */
    private Long mStoryCd ;
    /**
     * Poster id from the "postUserId" extra, also defaulting to -1; unlike mStoryCd it is not
     * checked, so reqPost can send "-1".
     */
    private Long mPostUserId ;
    private ProgressBar mProgressBar ;
    private View mBox ;
    private TextView mBtnPost ;
    private LinearLayout mProofreadingBox ;
    private RelativeLayout mRoot ;
    /**
     * Raw response of the comment-list request, filled by loadComment and returned to the caller
     * as the "jsonComments" result extra.
     */
    private String mCommentList ;
    private CheckBox mProofreadingCheckCorrecting ;
    /**
     * One Sentence per row in mProofreadingBox, in display order; Sentence.index is 1-based, so
     * rows address their entry with index - 1.
     */
    private List<Sentence> sentences = Lists.newArrayList() ;
    /**
     * Cleared by any text change in a row's editor, set again when that editor loses focus and the
     * row is committed, or when a row is cleared while nothing in the box holds focus; the post
     * button only submits while it is true.
     */
    private boolean isCorrectComplete = true ;
    /**
     * Text being proofread with emoticons removed; sentences are split from it and the post check
     * compares against it.
     */
    private String mSourceContent = "" ;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_proofreading);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
        }
        
        Intent intent = getIntent() ;
        mSourceContent = intent.getStringExtra("sourceContent") ;
        mStoryCd = intent.getLongExtra("storyCd", -1L);
        mPostUserId = intent.getLongExtra("postUserId", -1L);
        
        // Emoticons are stripped before splitting so rows and the equality check in the post
        // handler both work on the same plain text.
        mSourceContent = Emoticons.removeEmoticons(mSourceContent, DoCorrectionActivity.this) ;
        
        // Nothing to proofread or no story to attach a comment to, so the screen closes without
        // setting a result.
        if (TextUtils.isEmpty(mSourceContent) || 
                mStoryCd == -1L) {
            finish() ;
            return ;
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mBox = findViewById(R.id.box);
        mBtnPost = (TextView) findViewById(R.id.btn_ok);
        mProofreadingCheckCorrecting = (CheckBox) findViewById(R.id.show_correcting_content);
        mProofreadingBox = (LinearLayout) findViewById(R.id.proofreading_box);
        mRoot = (RelativeLayout) findViewById(R.id.root_root);
        
        mBtnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While an editor holds unsaved edits the first tap only calls clearFocus, which
                // commits the edit through the row's focus listener; a second tap posts.
                if (isCorrectComplete) {
                    // sb is what gets posted and ends every sentence with a newline; sb2 holds the
                    // same text without those newlines and feeds only the checks below.
                    StringBuffer sb = new StringBuffer() ;
                    StringBuffer sb2 = new StringBuffer() ;
                    boolean isCorrect = false ;
                    for (Sentence sentence : sentences) {
                        if (mProofreadingCheckCorrecting.isChecked()) {
                            if (sentence.isCorrection) {
                                sb.append(sentence.sentence + "\n" + sentence.correction) ;
                                sb2.append(sentence.sentence + "\n" + sentence.correction) ;
                                isCorrect = true ;
                            }
                        } else {
                            if (sentence.isCorrection) {
                                sb.append(sentence.sentence + "\n" + sentence.correction) ;
                                sb2.append(sentence.sentence + "\n" + sentence.correction) ;
                                isCorrect = true ;
                            } else {
                                sb.append(sentence.sentence) ;
                                sb2.append(sentence.sentence) ;
                            }
                        }
                        sb.append("\n") ;
                    }
                    
                    // With no corrected sentence the tap does nothing and shows no message.
                    if (!isCorrect) {
                        return ;
                    }
                    
                    // Blank text, text equal to the source once emoticons are removed, or no
                    // sentences at all gives the input_content toast; otherwise the penalty check
                    // decides whether posting goes on.
                    if (TextUtils.isEmpty(sb2.toString().trim()) || 
                            mSourceContent.equals(Emoticons.removeEmoticons(sb2.toString(), DoCorrectionActivity.this)) ||
                            sentences.size() <= 0) {
                        Toast.makeText(DoCorrectionActivity.this, R.string.input_content, Toast.LENGTH_LONG).show();
                    } else {
                        checkPenalty(sb.toString()) ;
                    }
                    
                } else {
                    clearFocus() ;
                }
            }
        }) ;
        
        // Runs after the views are found because it adds rows to mProofreadingBox.
        initSentence() ;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Configures the action bar instead of inflating menu items; returning true keeps the menu
        // shown.
        final ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setTitle(R.string.do_correction);
        ab.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes without setResult, so the caller gets no data.
            case android.R.id.home:
                finish() ;
                return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Swaps progress bar and content box; each network step turns it on and its success or error
     * path turns it off.
     */
    private void setLoading(boolean isLoading) {
        mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mBox.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }
    
    /**
     * Splits mSourceContent into sentences, one editable row each. Example: "Hi there. How are
     * you?" first matches "Hi there.", leaving " How are you?", whose match trims to "How are
     * you?"; rows 1 and 2 result and nothing is left over.
     */
    private void initSentence() {
        SpannableStringBuilder ssb = new SpannableStringBuilder(mSourceContent);
        
        // A match starts at a character that is not a terminator and runs to the next '.', '?',
        // '!' or newline, which stays in the sentence.
        final Pattern sentencePatternRegex = Pattern.compile("[^.!?](?i)[^.?!\n]*?\\b[^.?!\n]*[.?!\n]");
        
        Matcher sentenceMatcher = sentencePatternRegex.matcher(mSourceContent) ;
        
        int idx = 1 ;
        // Each found sentence is cut out of the buffer and matching restarts on the remainder
        while (sentenceMatcher.find()) {
            // These offsets index the matcher's current input, which always equals ssb, since the
            // first matcher runs over mSourceContent before anything is removed.
            final int startIdx = sentenceMatcher.start() ;
            final int endIdx = sentenceMatcher.end() ;
            
            String mSentence = sentenceMatcher.group() ;
            try {
                Sentence sentence = new Sentence() ;
                // Strips leading and trailing Unicode separator characters (spaces, not tabs) and
                // then every platform line separator, such as a newline that ended the match.
                sentence.sentence = mSentence.toString().replaceAll("(^\\p{Z}+|\\p{Z}+$)", "").
                        replaceAll(System.getProperty("line.separator"), "") ;
                sentence.index = idx ;
                sentences.add(sentence) ;
                View v = createAndAddView(sentence, R.layout.row_proofreading);
                mProofreadingBox.addView(v);
                ssb = ssb.replace(startIdx, endIdx, "") ;
                
                sentenceMatcher = sentencePatternRegex.matcher(ssb) ;
                idx++ ;
            } catch (Exception e) {}
        }
        
        // Text after the last terminator, like a final sentence without punctuation, becomes one
        // more row with the next index; a remainder of spaces alone still yields a row whose
        // sentence trims to empty.
        if (!TextUtils.isEmpty(ssb)) {
            Sentence sentence = new Sentence() ;
            sentence.sentence = ssb.toString().replaceAll("(^\\p{Z}+|\\p{Z}+$)", "").
                    replaceAll(System.getProperty("line.separator"), "") ;
            sentence.index = idx ;
            sentences.add(sentence) ;
            View v = createAndAddView(sentence, R.layout.row_proofreading);
            mProofreadingBox.addView(v);
        }
    }

    /**
     * All listeners close over this Sentence and the text captured here, so every later diff is
     * taken against the sentence as first split, never against an earlier correction.
     */
    private View createAndAddView(final Sentence sentence, int rowResId) {
        LayoutInflater inflater = LayoutInflater.from(this) ;
        final View parent = inflater.inflate(rowResId, null, false);
        final String originalSentence = sentence.sentence ;
        parent.setTag(sentence) ;
        
        final RelativeLayout itemProofreadingBox = (RelativeLayout) parent.findViewById(R.id.proofreading_box) ;
        final TextView itemSourceSentence = (TextView) parent.findViewById(R.id.source_sentence) ;
        final TextView itemCp = (TextView) parent.findViewById(R.id.proofreading_cp) ;
        final EditText itemEdtProofreading = (EditText) parent.findViewById(R.id.edit_proofreading) ;
        
        itemSourceSentence.setText(sentence.sentence) ;
        itemEdtProofreading.setText(sentence.sentence) ;
        // Tapping the source opens the editor and refills it with the original if it was emptied,
        // as the clear button does.
        itemSourceSentence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemProofreadingBox.setVisibility(View.VISIBLE) ;
                itemEdtProofreading.requestFocus() ;
                if (TextUtils.isEmpty(itemEdtProofreading.getText().toString())) {
                    itemEdtProofreading.setText(originalSentence) ;
                }
            }
        }) ;
        
        itemEdtProofreading.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
            
            @Override
            public void afterTextChanged(Editable editable) {
                // Also fires on programmatic setText, such as the refill on tap or tag stripping
                // on focus gain, so just opening a row leaves the post pending until focus leaves
                // it.
                isCorrectComplete = false ;
            }
        }) ;
        
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                // Focus leaving the editor commits the row's edit into its Sentence; focus
                // arriving restores plain text for editing.
                if (!isFocused) {
                    
                    parent.setBackgroundResource(R.drawable.shape_bg_white_gray_line);
                    
                    // An unchanged or empty editor reverts the row: no correction, cp label hidden
                    // and the edit icon restored.
                    if (originalSentence.equals(((EditText) view).getText().toString()) || 
                            TextUtils.isEmpty(((EditText) view).getText().toString())) {
                        itemSourceSentence.setText(originalSentence) ;
                        itemProofreadingBox.setVisibility(View.GONE) ;
                        itemCp.setVisibility(View.GONE) ;
                        // The icon is looked up by name at runtime; getIdentifier returns 0 if no
                        // such drawable exists, which leaves the right-hand drawable empty.
                        int resId = getResources().getIdentifier("docorrection_ic", "drawable", getPackageName());
                        itemSourceSentence.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
                        sentence.sentence = originalSentence ;
                        sentence.correction = "" ;
                        sentence.isCorrection = false ;
                        // Stores the reset Sentence back into its slot so the post handler sees it
                        // as uncorrected.
                        sentences.set(sentence.index - 1, sentence) ;
                        isCorrectComplete = true ;
                    } else {
                        // Mark removed text with strike tags in the source and added text with under tags in the correction
                        final StringBuffer originBuilder = new StringBuffer("") ;
                        final StringBuffer changeBuilder = new StringBuffer("") ;
                        
                        // Proofreading tags are removed from the editor text first so they are not
                        // counted as edits.
                        for (DiffMatchPatch.Diff diff : new DiffMatchPatch().diffMain(originalSentence, 
                                Emoticons.removeProofreadingTags(((EditText) view).getText().toString()), true)) {
                            if (diff.operation.equals(DiffMatchPatch.Operation.EQUAL)) {
                                originBuilder.append(diff.text) ;
                                changeBuilder.append(diff.text) ;
                            }
                            else if (diff.operation.equals(DiffMatchPatch.Operation.DELETE)) {
                                originBuilder.append("<strike:" + diff.text + ">") ;
                            }
                            else if (diff.operation.equals(DiffMatchPatch.Operation.INSERT)) {
                                changeBuilder.append("<under:" + diff.text + ">") ;
                            }
                        }
                        
                        // Both tagged strings go to Emoticons.applyEmoticonInBackground for
                        // display in the editor and the source view.
                        Emoticons.applyEmoticonInBackground(itemEdtProofreading,
                                changeBuilder.toString(), false, null, DoCorrectionActivity.this);
                        Emoticons.applyEmoticonInBackground(itemSourceSentence,
                                originBuilder.toString(), false, null, DoCorrectionActivity.this);
                        
                        // The entry at index - 1 now holds the tagged source and correction,
                        // exactly the fields the post handler concatenates.
                        Sentence se = sentences.get(sentence.index - 1) ;
                        se.sentence = originBuilder.toString() ;
                        se.correction = changeBuilder.toString() ;
                        se.isCorrection = true ;
                        
                        sentences.set(se.index - 1, se) ;
                        itemCp.setVisibility(View.VISIBLE) ;
                        itemSourceSentence.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        // Marks the row committed; the post button checks this flag on its next
                        // tap.
                        isCorrectComplete = true ;
                    }
                } else {
                    // Green background marks the row being edited, and the source view drops its
                    // tags and shows the original sentence while editing.
                    parent.setBackgroundResource(R.drawable.shape_bg_green);
                    ((EditText) view).setText(Emoticons.removeProofreadingTags(((EditText) view).getText().toString()));
                    itemSourceSentence.setText(originalSentence) ;
                }
            }
        } ;
        
        itemEdtProofreading.setOnFocusChangeListener(listener);
        
        // Resets the row to uncorrected and empties the editor; the next tap on the source text
        // refills it.
        parent.findViewById(R.id.proofreading_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemSourceSentence.setText(originalSentence) ;
                itemEdtProofreading.setText("") ;
                sentence.sentence = originalSentence ;
                sentence.correction = "" ;
                sentence.isCorrection = false ;
                sentences.set(sentence.index - 1, sentence) ;
                itemCp.setVisibility(View.GONE) ;
                // The setText above has just cleared the flag through the TextWatcher; it comes
                // back here only when no row in the box holds focus, otherwise the focused
                // editor's focus loss restores it.
                if (mProofreadingBox.getFocusedChild() == null) {
                    isCorrectComplete = true ;
                }
            }
        }) ;
        
        return parent ;
    }

    /**
     * Makes the focused row's editor give up focus, which runs its focus listener and commits the
     * edit, then triggers a click on the root layout; with no focused row it does nothing.
     */
    private void clearFocus() {
        if (mProofreadingBox.getFocusedChild() != null) {
            mProofreadingBox.getFocusedChild().clearFocus();
            mRoot.performClick() ;
        }
    }
    
    /**
     * Fetches page 0 of the story's comments and keeps the raw response; the callback runs before
     * loading is switched off and only on success, so on error the activity stays open with a
     * toast.
     */
    private synchronized void loadComment(final Runnable callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("storyCd", mStoryCd);
            jsonObject.put("page", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        AutoLoginRequest request = new AutoLoginRequest(DoCorrectionActivity.this,
                Request.Method.POST,
                "https://lb.service.example:9002/story/comment/list",
                jsonObject.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mCommentList = response;
                        
                        if (callback != null)
                            callback.run();
                        
                        setLoading(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        setLoading(false);
                        Toast.makeText(getApplication(),
                                R.string.network_unstable,
                                Toast.LENGTH_LONG).show();
                    }
                }
        );
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }

    /**
     * Posts the assembled correction as a multipart comment; an empty string returns before
     * loading is shown.
     */
    private void writeComment(final String content) {
        if (content == null || content.isEmpty()) {
            return;
        }
        
        setLoading(true);
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // Both text parts are sent as text/plain in UTF-8 so text in any script survives the
        // multipart encoding.
        builder.setCharset(Charsets.UTF_8);
        ContentType responseContentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);
        builder.addTextBody("storyCd", String.valueOf(mStoryCd), responseContentType);
        builder.addTextBody("content", content, responseContentType);
        
        AutoLoginRequest request = new AutoLoginRequest(DoCorrectionActivity.this,
                Request.Method.POST,
                "https://lb.service.example:9002/story/comment/add",
                builder.build(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Success is a body that Boolean.parseBoolean reads as true, meaning
                        // "true" in any letter case; any other body is handled like a network
                        // error.
                        if (Boolean.parseBoolean(response)) {
                            // After a successful post the comment list is reloaded and handed back
                            // with isDataChanged, then the activity finishes.
                            loadComment(new Runnable() {
                                @Override
                                public void run() {
                                    Intent data = new Intent();
                                    data.putExtra("storyCd", mStoryCd);
                                    data.putExtra("jsonComments", mCommentList);
                                    data.putExtra("isDataChanged", true);
                                    setResult(RESULT_OK, data);
                                    finish();
                                }
                            });
                            
                            // Queued alongside the reload: sources under 500 characters for which
                            // Pref allows a correction on this story also send one through
                            // reqPost, whose outcome does not affect the result.
                            if (mSourceContent.length() < 500 && Pref.isPossibleStoryCorrection(DoCorrectionActivity.this, mStoryCd)) {
                                reqPost(content) ;
                            }
                        } else {
                            setLoading(false);
                            Toast.makeText(DoCorrectionActivity.this,
                                    R.string.network_unstable,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        setLoading(false);
                        Toast.makeText(DoCorrectionActivity.this,
                                R.string.network_unstable,
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );
        ((TalkApp) getApplication()).getRequestQueue().add(request) ;
    }

    /**
     * Wraps the whole source as one practice entry with an empty native text and the whole posted
     * comment as one correction entry, serializes it with Gson and sends it; both listeners are
     * empty, so success and failure alike are ignored.
     */
    private void reqPost(String content) {
        ReqCorrection reqCorrection = new ReqCorrection() ;
        reqCorrection.reqCd = String.valueOf(mStoryCd) ;
        reqCorrection.postUserId = String.valueOf(mPostUserId) ;
        HashMap<String, String> m = Maps.newHashMap() ;
        m.put("native", "") ;
        m.put("practice", mSourceContent) ;
        reqCorrection.sentList.add(m);
        HashMap<String, String> m2 = Maps.newHashMap() ;
        m2.put("correction", content) ;
        reqCorrection.correctSentList.add(m2);
        
        Gson gson = new Gson() ;
        String json = gson.toJson(reqCorrection) ;
        
        AutoLoginRequest request = new AutoLoginRequest(DoCorrectionActivity.this,
                Request.Method.POST, URL_REQ_CORRECTION, json,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }
        );
        ((TalkApp) getApplication()).getRequestQueue().add(request) ;
    }


    /**
     * First step of posting: loading is shown, the saved account's chat-manner state is loaded,
     * and the callback reads PenaltyChecker.possible to either post the comment or stop with the
     * deport toast.
     */
    private void checkPenalty(final String correct) {
        setLoading(true);

        PenaltyChecker.loadChatManner(DoCorrectionActivity.this,
                Account.getSavedAccount(DoCorrectionActivity.this).userId,
                new Runnable() {
                    @Override
                    public void run() {
                        if (PenaltyChecker.possible) {
                            writeComment(correct) ;
                        } else {
                            setLoading(false);
                            Toast.makeText(DoCorrectionActivity.this,
                                    R.string.deport,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
