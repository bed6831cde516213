/*
 * Lets the user proofread a penpal message and send the correction back. The message arrives as
 * JSON in the "summary" intent extra, and initSentence splits its text into sentences, giving each
 * one a Sentence entry and an editable row. When a row's editor loses focus, a character diff
 * between the original and the edited text is stored in that row's Sentence as marked-up source
 * and correction strings. sendMessage builds the reply from the sentences list plus an optional
 * comment and posts it as multipart form data, resending when the server answers anything but
 * "true". The rows and sendMessage share the sentences list, which is addressed by Sentence.index
 * - 1, and the isCorrectComplete flag, which decides whether pressing send uploads or only ends an
 * edit in progress.
 */
package com.velvonia.app.mgf.exchange;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.inputmethod.InputMethodManager;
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
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.ExchangePenpalSummary;
import com.velvonia.app.mgf.data.Sentence;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.client.util.Lists;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class ExchangePenpalMessageCorrectionActivity extends TalkActionBarActivity implements View.OnClickListener {
  /**
   * Sent as the msgType form field, marking the outgoing message as a correction of the message
   * identified by oriMsgCd.
   */
  public static final String TYPE_DOCORRECTION = "DC";
  public static final String URL_MESSAGE_WRITE = "https://api.penpal.example:9002/fs/penpal/msg/send";
  /**
   * Tag put on every upload request so that askCancelUploading can cancel all of them at once
   * through the shared request queue.
   */
  private static final int TAG_REQUEST_POST = 1;

  private Button mSend;
  private TextView mReceiver, mTitle;
  private EditText mComment;
  private CheckBox mProofreadingCheckCorrecting;
  private View mRoot;

  /**
   * 여러개의 문장을 입력할 수 있는 Layout
   */
  private LinearLayout mProofreadingBox;

  /**
   * 팬팔 글
   */
  private ExchangePenpalSummary mSummary;

  private ProgressBar mPostProgress;
  /**
   * True from setPosting(true) until a success, a network error or a user cancel; while it is set,
   * onBackPressed asks before leaving.
   */
  private boolean isUploading = false;

  private void setPosting(boolean posting) {
    mPostProgress.setVisibility(posting ? View.VISIBLE : View.GONE);
    isUploading = posting;
  }

  /**
   * Shown when back is pressed during an upload; choosing yes cancels the tagged requests, resets
   * the progress bar and clears the uploading state, while no only closes the dialog.
   */
  private void askCancelUploading() {
    TalkDialog.Builder builder = new TalkDialog.Builder(this);

    builder.setTitle(R.string.notification);
    builder.setMessage(R.string.ask_cancel_upload);

    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        TalkApp app = (TalkApp) getApplication();
        app.getRequestQueue().cancelAll(TAG_REQUEST_POST);
        mPostProgress.setProgress(0);
        setPosting(false);
      }
    });

    builder.setNegativeButton(android.R.string.no, null);
    builder.show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_exchange_message_correction);

    Toolbar toolbar = findViewById(R.id.toolbar);
    if (toolbar != null) setSupportActionBar(toolbar);

    // 전달된 Data Model을 획득
    Intent intent = getIntent();

    // Without a summary there is nothing to correct, and every later step reads mSummary, so the
    // activity closes before any views are set up.
    if (intent == null){
      finish();
      return;
    }
    else {

      if (intent.getStringExtra("summary") == null){
        finish();
        return;
      }
      else {

        Gson gson = new Gson();

        // Rebuilds the summary object from the JSON string; title, name, userId, msgCd and msg are
        // read from it later.
        mSummary = gson.fromJson(intent.getStringExtra("summary"), new TypeToken<ExchangePenpalSummary>() {}.getType());

      }

    }

    mPostProgress = findViewById(R.id.progress_post);
    mPostProgress.setVisibility(View.GONE);

    mProofreadingBox = findViewById(R.id.proofreading_box);
    mComment = findViewById(R.id.comment);
    mRoot = findViewById(R.id.main_layout);

    mReceiver = findViewById(R.id.receiver);
    mTitle = findViewById(R.id.title);

    mSend = findViewById(R.id.btn_send);

    findViewById(R.id.toolbar).bringToFront();

    mSend.setOnClickListener(this);
    mProofreadingCheckCorrecting = findViewById(R.id.show_correcting_content);

    mTitle.setText(mSummary.title);

    mReceiver.setText(mSummary.name);

    // Must run after mSummary is parsed and mProofreadingBox is found, because it reads the
    // message text and adds its rows to that box.
    initSentence();

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // No menu items are inflated; this only sets the action bar up as a back arrow, and returning
    // true makes the menu show.
    ActionBar actionbar = getSupportActionBar();

    actionbar.setHomeButtonEnabled(true);
    actionbar.setDisplayHomeAsUpEnabled(true);
    actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    actionbar.setHomeAsUpIndicator(R.drawable.ic_ab_back);

    return true;
  }

  @Override
  public void onBackPressed() {
    // During an upload, back asks for confirmation instead of closing.
    if (isUploading == true)
      askCancelUploading();
    else
      super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home closes the activity right away, even during an upload, and the item is still passed to
    // the superclass.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.btn_send:
      sendMessage();
      break;
    }

  }

  /**
   * Counts failed (non-"true") responses for the whole life of the activity; it is never reset, so
   * later sends share the same budget.
   */
  private int retry_cont = 0;
  private final int MAX_RETRY_COUNT = 3;
  /**
   * When isCorrectComplete is false, a row's editor was changed while focused and has not yet lost
   * focus, so this only calls clearFocus; the focus loss records the diff and sets the flag, and a
   * second press then uploads.
   */
  private void sendMessage(){
    String content = "";

    if (isCorrectComplete) {
      StringBuffer sb = new StringBuffer();

      for (Sentence mSentence : sentences) {
        // With the checkbox on, only corrected sentences are sent, each as source markup, a
        // newline, then the correction. With it off, every sentence is sent and uncorrected ones
        // appear as plain text.
        if (mProofreadingCheckCorrecting.isChecked()) {
          if (mSentence.isCorrection)
            sb.append(mSentence.sentence + "\n" + mSentence.correction);

        } else {
          if (mSentence.isCorrection)
            sb.append(mSentence.sentence + "\n" + mSentence.correction);
          else
            sb.append(mSentence.sentence);

        }

        // Adds a newline after every appended sentence, so the last character is always a newline;
        // the substring below drops it. For example, with it off, "A" plus corrected "B" to "B2"
        // gives "A\nB\nB2".
        if (!mProofreadingCheckCorrecting.isChecked() || mSentence.isCorrection)
          sb.append("\n");

      }

      // An empty result only shows a toast here; content stays empty and the check below decides
      // whether to go on.
      if (!TextUtils.isEmpty(sb)) {
        StringBuffer sb2 = new StringBuffer(sb.substring(0, sb.length() - 1));
        content = sb2.toString();

      } else
        Toast.makeText(this, R.string.input_content, Toast.LENGTH_LONG).show();

      // iscontinue stays true only when no sentence holds a correction; the send is refused only
      // if there is also no comment.
      boolean iscontinue = true;
      if (sentences != null) {
        for (Sentence mSentence : sentences) {
          if (mSentence.isCorrection) {
            iscontinue = false;
            break;

          }

        }

        if ((TextUtils.isEmpty(mComment.getText())) && (iscontinue)) {
          Toast.makeText(this, R.string.input_content, Toast.LENGTH_LONG).show();
          return;
        }

      }

      setPosting(true);

      // The comment follows the sentence text after a blank line and is prefixed with the
      // "<img:s>" marker.
      if (!TextUtils.isEmpty(mComment.getText())) {
        content += "\n\n<img:s>" + mComment.getText();
      }

      // All five fields are sent as UTF-8 plain-text parts.
      MultipartEntityBuilder builder = MultipartEntityBuilder.create();
      builder.setCharset(Charsets.UTF_8);
      builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE );

      ContentType type = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);
      builder.addTextBody("msg", String.valueOf(content), type);
      builder.addTextBody("toUserId", String.valueOf(mSummary.userId), type);
      builder.addTextBody("title", String.valueOf(mTitle.getText()), type);
      builder.addTextBody("msgType", String.valueOf(TYPE_DOCORRECTION), type);
      builder.addTextBody("oriMsgCd", String.valueOf(mSummary.msgCd), type);

      AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST,
          URL_MESSAGE_WRITE, builder.build(), new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {

          // Success is signalled only by the exact response body "true"; any other body counts as
          // a failure.
          if ("true".equals(response)) {
            setPosting(false);

            Toast.makeText(ExchangePenpalMessageCorrectionActivity.this, R.string.completed, Toast.LENGTH_LONG).show();

            setResult(Activity.RESULT_OK);
            finish();

          } else {// 실패처리

            // Failures while retry_cont is 0, 1 and 2 each start a fresh sendMessage and then
            // raise the count, so the fourth failure, with the count at 3, shows send_failed and
            // closes the activity. That makes at most four attempts in total.
            if (retry_cont >= MAX_RETRY_COUNT) {// MAX_RETRY_COUNT 만큼 재전송 안될경우

              Toast.makeText(ExchangePenpalMessageCorrectionActivity.this, R.string.send_failed, Toast.LENGTH_LONG).show();
              finish();
            } else
              sendMessage();// 재전송

            retry_cont++;

            try {
              // Pauses for 100 ms on the thread delivering the response, after the retry has
              // already been queued.
              Thread.sleep(100);
            } catch (Exception e) {
            }

          }

        }

      }, new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
          // Network errors end the upload state without any retry, unlike non-"true" responses.
          setPosting(false);

          Toast.makeText(ExchangePenpalMessageCorrectionActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
        }

      });

      // The progress bar's maximum is the request's body length, cast to int.
      mPostProgress.setMax((int) request.getContentLength());

      request.setOnContentSentListener(new AutoLoginRequest.OnContentSentListener() {

        @Override
        public void onContentSent(int contentLength, int totalSentLength) {
          mPostProgress.setProgress(contentLength);
        }

      });

      // The tag must be set before the request is queued so that askCancelUploading can cancel it.
      request.setTag(TAG_REQUEST_POST);
      ((TalkApp) getApplication()).getRequestQueue().add(request);

    } else
      clearFocus();

  }

  private void hideKeyboard(View v) {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
  }

  /**
   * Shows the correction guide dialog for a given seq until its "don't show again" preference is
   * saved. The preference key is built from seq, so each seq keeps its own choice, and only the
   * negative button saves it.
   */
  private void showMyPage(Long seq) {
    final String dontShowCode = "penpal_correct_guide_" + seq;
    boolean isShow = (boolean) Pref.load(this, "pref_key_bool_dont_show_again_" + dontShowCode, false);

    if (isShow == false) {
      TalkDialog.Builder builder = new TalkDialog.Builder(this);

      builder.setTitle(R.string.correct_guide_title);
      builder.setMessage(getString(R.string.correct_guide_txt));
      builder.setDontShowAgain(true);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      builder.setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          Pref.save(ExchangePenpalMessageCorrectionActivity.this, "pref_key_bool_dont_show_again_" + dontShowCode, true);
        }
      });
      builder.show();

    }

  }

  /**
   * The pattern matches a sentence as one character that is not a terminator, then text up to and
   * including the first '.', '?', '!' or newline. Each match is removed from tot and the matcher
   * is rebuilt on what remains, so the next search starts at the front of the shortened text. For
   * example, "Hi there. How are you" yields "Hi there." and then, since no terminator is left, the
   * remainder "How are you" as sentence 2.
   */
  private void initSentence() {
    SpannableStringBuilder tot = new SpannableStringBuilder(mSummary.msg);
    Pattern pattern = Pattern.compile("[^.!?](?i)[^.?!\n]*?\\b[^.?!\n]*[.?!\n]");

    Matcher matcher = pattern.matcher(mSummary.msg);
    int idx = 1;
    int s = 0;
    int e = 0;
    while (matcher.find()) {
      s = matcher.start();
      e = matcher.end();
      CharSequence substr = matcher.group();

      try {
        Sentence mSentence = new Sentence();
        // Trims Unicode space-separator characters from both ends and removes the platform line
        // separator.
        mSentence.sentence = substr.toString().replaceAll("(^\\p{Z}+|\\p{Z}+$)", "").replaceAll(System.getProperty("line.separator"), "");
        // Indexes start at 1 and match the sentence's position in the list plus one; the row
        // listeners rely on this to reach their entry by index - 1.
        mSentence.index = idx;
        sentences.add(mSentence);

        View child = createAndAddView(mSentence, R.layout.row_proofreading);
        mProofreadingBox.addView(child);

        tot = tot.replace(s, e, "");

        matcher = pattern.matcher(tot);
        idx++;

      } catch (Exception err) {
      }

    }

    // Any non-empty text left after the last terminated sentence becomes one final sentence.
    if (!TextUtils.isEmpty(tot)) {
      Sentence mSentence = new Sentence();
      mSentence.sentence = tot.toString().replaceAll("(^\\p{Z}+|\\p{Z}+$)", "").replaceAll(System.getProperty("line.separator"), "");
      mSentence.index = idx;
      sentences.add(mSentence);

      View child = createAndAddView(mSentence, R.layout.row_proofreading);
      mProofreadingBox.addView(child);

    }

  }

  /**
   * Holds the same Sentence objects that the rows capture, so edits made through a row are seen
   * here.
   */
  private List<Sentence> sentences = Lists.newArrayList();
  /**
   * False while an edit is pending in a focused row editor; each row's focus-loss handler sets it
   * back to true.
   */
  private boolean isCorrectComplete = true; // 교정 완료 여부

  private View createAndAddView(final Sentence mSentence, int resId) {
    final View child = LayoutInflater.from(this).inflate(resId, null, false);
    // org is the sentence text as it was when the row was built; every reset and every diff
    // compares against it, not against later marked-up text.
    final String org = mSentence.sentence;

    child.setTag(mSentence);

    final RelativeLayout itemProofreadingBox = child.findViewById(R.id.proofreading_box);
    final TextView itemSourceSentence = child.findViewById(R.id.source_sentence);
    final TextView itemProofreadingClear = child.findViewById(R.id.proofreading_clear);
    final TextView itemProofreadingCp = child.findViewById(R.id.proofreading_cp);
    final EditText itemEdtProofreading = child.findViewById(R.id.edit_proofreading);

    itemSourceSentence.setText(mSentence.sentence);
    itemEdtProofreading.setText(mSentence.sentence);

    itemSourceSentence.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Tapping the source sentence opens the editor and refills it with the original if it was
        // emptied, for example by the clear button.
        itemProofreadingBox.setVisibility(View.VISIBLE);
        itemEdtProofreading.requestFocus();

        if (TextUtils.isEmpty(itemEdtProofreading.getText().toString())) {
          itemEdtProofreading.setText(org);
        }

      }
    });

    itemEdtProofreading.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Any edit made while the field has focus, including the programmatic setText calls on
        // focus, marks the correction as pending until focus leaves the field.
        if (itemEdtProofreading.hasFocus())
          isCorrectComplete = false;

      }
    });

    itemEdtProofreading.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {

          child.setBackgroundResource(R.drawable.shape_bg_green);
          ((EditText) v).setText(Emoticons.removeProofreadingTags(((EditText) v).getText().toString()));

          itemSourceSentence.setText(org); // 원본 문장
        } else {

          child.setBackgroundResource(R.drawable.shape_bg_white_gray_line);

          // A changed, non-empty editor is turned into markup: EQUAL chunks go to both strings,
          // DELETE chunks go only to the source as <strike:...>, and INSERT chunks go only to the
          // correction as <under:...>. For example, EQUAL "He go", INSERT "es", EQUAL " home"
          // gives the source "He go home" and the correction "He go<under:es> home".
          if (!org.equals(((EditText) v).getText().toString()) && !TextUtils.isEmpty(((EditText) v).getText().toString())) {
            StringBuffer srcText = new StringBuffer("");
            StringBuffer updateText = new StringBuffer("");

            DiffMatchPatch diff = new DiffMatchPatch();
            List<DiffMatchPatch.Diff> linkedList = diff.diffMain(org, Emoticons.removeProofreadingTags(((EditText) v).getText().toString()), true);

            Iterator<DiffMatchPatch.Diff> it = linkedList.iterator();
            while (it.hasNext()) {
              DiffMatchPatch.Diff diffchunk = it.next();

              if (diffchunk.operation.equals(DiffMatchPatch.Operation.EQUAL)) {
                srcText.append(diffchunk.text);
                updateText.append(diffchunk.text);

              } else if (diffchunk.operation.equals(DiffMatchPatch.Operation.DELETE))
                srcText.append("<strike:" + diffchunk.text + ">");
              else if (diffchunk.operation.equals(DiffMatchPatch.Operation.INSERT))
                updateText.append("<under:" + diffchunk.text + ">");

            }

            Emoticons.applyEmoticonInBackground(itemEdtProofreading, updateText.toString(), false, null, ExchangePenpalMessageCorrectionActivity.this);
            Emoticons.applyEmoticonInBackground(itemSourceSentence, srcText.toString(), false, null, ExchangePenpalMessageCorrectionActivity.this);

            // The list slot holds this row's own Sentence, so target is mSentence, and the set
            // call puts the same object back.
            Sentence target = sentences.get(mSentence.index - 1);
            target.sentence = srcText.toString();
            target.correction = updateText.toString();
            target.isCorrection = true;

            sentences.set(target.index - 1, target);

            itemProofreadingCp.setVisibility(View.VISIBLE);
            // Removes the icon that marks an uncorrected sentence.
            itemSourceSentence.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            isCorrectComplete = true; // 교정 완료

          } else {

            itemSourceSentence.setText(org);
            itemProofreadingBox.setVisibility(View.GONE);
            itemProofreadingCp.setVisibility(View.GONE);
            // The icon is looked up by resource name at run time.
            itemSourceSentence.setCompoundDrawablesWithIntrinsicBounds(0, 0, getResources().getIdentifier("docorrection_ic", "drawable", getPackageName()), 0);

            mSentence.sentence = org;
            mSentence.correction = "";
            mSentence.isCorrection = false;
            sentences.set(mSentence.index - 1, mSentence);

            isCorrectComplete = true; // 교정 안했거나 원본으로 복귀
          }

        }

      }

    });

    itemProofreadingClear.setOnClickListener(new View.OnClickListener() {

      // Clears the correction and empties the editor; the next tap on the source sentence refills
      // it with the original.
      @Override
      public void onClick(View v) {
        itemSourceSentence.setText(org);
        itemEdtProofreading.setText("");

        Sentence target = mSentence;
        target.sentence = org;
        target.correction = "";
        target.isCorrection = false;

        sentences.set(mSentence.index - 1, target);

        itemProofreadingCp.setVisibility(View.GONE);
      }

    });

    return child;
  }

  private void clearFocus() {
    // getFocusedChild returns the row that contains the focused editor; clearing its focus fires
    // that editor's focus-loss handler, which records the diff and sets isCorrectComplete.
    if (mProofreadingBox.getFocusedChild() != null) {
      mProofreadingBox.getFocusedChild().clearFocus();
      mRoot.performClick();
    }

  }

}
