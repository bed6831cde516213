/*
 * Shows the comment thread of one agora opinion in a vertical slide-out popup, and lets the user
 * write, translate and submit comments for correction. onCreate reads the agora and opinion codes
 * from the intent, wires the list adapter, emoticon panel, slider and editors, then loads the
 * comments with a JSON POST. A send goes through checkPenalty, which consults PenaltyChecker
 * before writeComment posts a multipart body and reloads the list. Translation fills a second
 * editor, and while that editor is open its text is the one sent. mIsDataChanged is set by a
 * successful post or delete; on back or slider close it decides whether the comment count and
 * opinion code are returned with RESULT_OK.
 */
package com.velvonia.app.mgf.agora;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.AgoraDetailPopupAdapter;
import com.velvonia.app.mgf.chat.emoticon.EmoticonLayout;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AgoraDetailPopupSummary;
import com.velvonia.app.mgf.data.AgoraTranslated;
import com.velvonia.app.mgf.exchange.ExchangePracticeDetailActivity;
import com.velvonia.app.mgf.story.VerticalSliderLayout;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.KEditText;
import com.velvonia.app.mgf.util.PenaltyChecker;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.ProgressBarDialog;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.services.translate.model.TranslationsResource;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
@description :광장 게시물 코멘트 채팅  레이아웃 클레스
*/



public class AgoraDetailPopupActivity extends Activity implements View.OnClickListener, AgoraDetailPopupAdapter.OnDeleteClickListener, AgoraDetailPopupAdapter.OnCorrectionViewClickListener, AgoraDetailPopupAdapter.OnCorrectionClickListener {

    /**
     * Endpoint for adding a comment. writeComment posts the agora code, opinion code and content
     * to it as multipart text parts.
     */
    public static final String URL_AGORA_WRITE_COMMENT = "https://lb.service.example:9002/agora/opinion/comment/add";
    /**
     * Endpoint for the comment list. refreshListView posts a JSON body holding only opinionCd and
     * expects a JSON array of comment summaries back.
     */
    private static final String URL_AGORA_COMMENT_LIST = "https://lb.service.example:9002/agora/opinion/comment/list";
    /**
     * Endpoint for registering a correction request. oCorrectionClick posts one translated and
     * original sentence pair to it and expects a numeric code in reply.
     */
    private static final String URL_CORRECTION = "https://lb.service.example:9002/le/post/registration/common";
    /**
     * Request code for the correction detail screen. onActivityResult reacts to it only when that
     * screen reports RESULT_CODE_POST_DELETED.
     */
    private static final int REQ_CODE_SHOW_CORRECTION_VIEW_TYPE_AGORA = 1;
    /**
     * Request code whose RESULT_OK carries a "translate_result" string, which onActivityResult
     * places in the translation editor.
     */
    private static final int REQ_TRANSLATE = 2;

    /**
     * Slide-out container. Closing it ends the activity, and its touch callback decides whether a
     * drag moves the popup or scrolls the list.
     */
    private VerticalSliderLayout mSlider;

    private ListView mListView;
    private ProgressBar mProgress;
    /**
     * Shown in place of the send button while a comment is being checked and posted.
     */
    private ProgressBar mSendingProgress;
    private ProgressBar mListEndProgress;

    /**
     * Main comment editor. A watcher in initializeInputMethod caps its text at 200 counted
     * characters.
     */
    private KEditText mEdtComment;
    /**
     * Holds translated text. It is visible only while mIsOpenedTranslateEditor is true.
     */
    private KEditText mEdtMessageTrans;
    private TextView mCommentLength;
    private TextView mInfoTextView;
    /**
     * True while the translation editor is visible. checkPenalty and writeComment then take the
     * text to send from mEdtMessageTrans instead of mEdtComment.
     */
    private boolean mIsOpenedTranslateEditor = false;
    /**
     * Set after a successful post or delete. When it is false, leaving the popup sets no result,
     * so the caller gets the default RESULT_CANCELED.
     */
    private boolean mIsDataChanged = false;
    /**
     * True while a list request is in flight. Both scroll checks return false during that time, so
     * the slider treats the list as unable to scroll.
     */
    private boolean mIsLoading = false;

    private ImageButton mBtnSendComment;

    private ImageButton mBtnTranslate;
    private ImageButton mBtnCloseMessageTrans;
    private ImageButton mSelectEmoticon;

    /**
     * Both codes default to -1 when the intent lacks them, and onCreate finishes immediately in
     * that case.
     */
    private long mAgoraCd;
    private long mOpinionCd;
    private Account mAccount;


    /**
     * Local store of translations and correction codes keyed by comment, read by the adapter
     * callbacks and onActivityResult.
     */
    private AgoraDb mAgoraDb;

    private AgoraDetailPopupAdapter adapter;
    private ProgressBarDialog mProgDlg;

    /**
     * Comment whose correction view was last opened. onActivityResult reads its commentCd, so
     * oCorrectionViewClick must set it before that screen starts.
     */
    private AgoraDetailPopupSummary mAgoraDetailPopupSummary;

    private View mRoot;
    InputMethodManager mInputManager;
    /**
     * Snapshot of the adapter items taken after a successful delete.
     */
    private List<AgoraDetailPopupSummary> mCommentlist;
    private EmoticonLayout mEmoticonLayout;

    /**
     * Read from the "profileOpenFlag" extra and passed to the adapter.
     */
    private boolean isAnonymous = false;
    /**
     * 1 means the main editor and 2 means the translation editor. emoticonAnimation uses it to
     * decide which editor gets focus and the keyboard back.
     */
    private int mCurrentEdit = 1;
    /**
     * Height gap measured while the keyboard is hidden. It is subtracted from the first measured
     * keyboard gap to size the emoticon panel.
     */
    private int mKeyboardHeightDiff = 0;
    /**
     * Set once the keyboard height has been measured. After that the layout listener stops
     * measuring, and the emoticon button can swap the panel for the keyboard.
     */
    private boolean isSetKeyboardHeight = false;

    /**
    @parameter :전화면의 정보를 불러온다
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agora_detail_popup);

        Intent intent = getIntent();
        // -1 is the sentinel for a missing extra and is checked just below.
        mAgoraCd = intent.getLongExtra("agoraCd", -1);
        mOpinionCd = intent.getLongExtra("opinionCd", -1);

        isAnonymous = intent.getBooleanExtra("profileOpenFlag", false);

        // Without both codes no list can be requested, so the activity cancels and returns before
        // any view is bound.
        if (mAgoraCd == -1 || mOpinionCd == -1) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // The saved account supplies the source and target languages for translateEdtMessage.
        mAccount = Account.getSavedAccount(this);
        mAgoraDb = new AgoraDb(this);

        mSlider = (VerticalSliderLayout) findViewById(R.id.slider);

        mListView = (ListView) findViewById(R.id.list);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mSendingProgress = (ProgressBar) findViewById(R.id.sending_progress);

        mBtnSendComment = (ImageButton) findViewById(R.id.btn_send_comment);
        mEdtComment = (KEditText) findViewById(R.id.edt_comment);
        mEdtMessageTrans = (KEditText) findViewById(R.id.message_trans);
        mCommentLength = (TextView) findViewById(R.id.comment_length);
        mInfoTextView = (TextView) findViewById(R.id.info_text);

        mBtnTranslate = (ImageButton) findViewById(R.id.btn_translate);
        mSelectEmoticon = (ImageButton) findViewById(R.id.select_image);
        mEmoticonLayout = (EmoticonLayout) findViewById(R.id.emoticon_layout);

        mBtnTranslate.setOnClickListener(this);

        mBtnCloseMessageTrans = (ImageButton) findViewById(R.id.btn_close_message_trans);
        mBtnCloseMessageTrans.setOnClickListener(this);

        // Built in code and hidden, without being added to the layout here.
        mListEndProgress = new ProgressBar(this);
        mListEndProgress.setVisibility(View.GONE);

        mProgDlg = new ProgressBarDialog(this);

        // The adapter reports deletes, correction requests and correction view taps back to this
        // activity through the three listener interfaces.
        adapter = new AgoraDetailPopupAdapter(this);
        adapter.setOnDeleteClickListener(this);
        adapter.setOnCorrecionClickListener(this);
        adapter.setOnCorrecionViewClickListener(this);
        adapter.setAnonymous(this.isAnonymous);
        mListView.setAdapter(adapter);
        mListView.setOnItemSelectedListener(null);
        mBtnSendComment.setOnClickListener(this);
        mSelectEmoticon.setOnClickListener(this);

        // The counter starts at zero against the same 200-character limit that the length watcher
        // enforces.
        mCommentLength.setText("(0/200)");

        // mRoot has to be assigned before initializeInputMethod, because that method calls
        // setListenerToRootView, which attaches to mRoot.
        mRoot = findViewById(R.id.root_view);
        initializeEmoticonLayout();
        initSlider();
        initializeInputMethod();
        // initialize=true shows the spinner and sends the first list request.
        refreshListView(true, false, null);
    }

    @Override
    public void onBackPressed() {
        // While the emoticon panel is up, the first back press only hides the keyboard and the
        // panel and rotates the emoticon icon back. The activity stays open.
        if (mEmoticonLayout != null && mEmoticonLayout.isShowing()) {

            mInputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

            // The panel is hidden 100 ms after the keyboard hide request instead of in the same
            // frame.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEmoticonLayout.hide();
                }
            }, 100);
            Animation rotateAni = AnimationUtils.loadAnimation(this, R.anim.button_rotate_diable);
            rotateAni.setFillEnabled(true);
            rotateAni.setFillAfter(true);
            mSelectEmoticon.startAnimation(rotateAni);
            return;
        } else {
            // The caller gets the current adapter count as commentCnt so it can update its own
            // counter for this opinion.
            if (mIsDataChanged) {
                Intent intent = new Intent();
                intent.putExtra("commentCnt", adapter.getCount());
                intent.putExtra("opinionCd", mOpinionCd);

                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    /**
     * @parameter : 슬라이드 초기화 하는 함수
     */
    private void initSlider() {
        // Closing by slide returns the same result as the back button, so both exits report
        // changes the same way.
        mSlider.setOnSliderClosedListener(new VerticalSliderLayout.OnSliderClosedListener() {
            @Override
            public void onSliderClosed(VerticalSliderLayout slider) {
                if (mIsDataChanged) {
                    Intent intent = new Intent();
                    intent.putExtra("commentCnt", adapter.getCount());
                    intent.putExtra("opinionCd", mOpinionCd);

                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });

        // Returning true from this callback reports the touch as handled by this activity's logic.
        // A drag that arrives while the emoticon panel is open and the list has items only
        // dismisses the panel.
        mSlider.setOnSliderTouchedListener(new VerticalSliderLayout.OnSliderTouchedListener() {
            @Override
            public boolean onSliderTouched(VerticalSliderLayout slider, int delta) {
                // Check emoticon layout is showing
                if (mEmoticonLayout != null && mEmoticonLayout.isShowing() && adapter.getCount() > 0) {

                    mInputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEmoticonLayout.hide();
                        }
                    }, 100);
                    emoticonAnimation(true);

                    return true;
                }

                // Moves of 10 px or less return false and leave the slider's fixed state
                // unchanged. This keeps small jitters from locking or unlocking it.
                if (Math.abs(delta) > 10) {
                    boolean moveable;
                    // A positive delta checks the top edge. For example, with delta 25 and the
                    // list already at its top, isListScrollUpAvailable is false, so moveable is
                    // true, the slider is unfixed and the popup can be dragged.
                    if (delta > 0) {
                        moveable = !isListScrollUpAvailable();
                    } else {
                        moveable = !isListScrollDownAvailable();
                    }
                    slider.setSliderFixed(!moveable);
                    return moveable;
                }

                return false;
            }
        });
    }

    /**
     * @return : 리스트를 위로 더 스크롤할 수 있는지 판단하여 리턴값을 돌려주는 함수
     */
    private boolean isListScrollUpAvailable() {
        // While loading, the list counts as not scrollable, so the slider stays movable.
        if (mIsLoading) return false;

        try {
            if (mListView.getCount() != 0) {
                // The list is at its top only when row 0 is the first visible row and its top edge
                // is not above the list. getChildAt(0) can be null before layout, which throws and
                // lands in the catch.
                if (mListView.getFirstVisiblePosition() == 0 && mListView.getChildAt(0).getTop() >= 0) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any failure while reading child views is treated as not scrollable.
            return false;
        }
    }

    /**
     * @return : 리스트를 아래로 더 스크롤할 수 있는지 판단하여 리턴값을 돌려주는 함수
     */
    private boolean isListScrollDownAvailable() {
        // Mirrors the upward check for the bottom edge, with the same loading and exception
        // handling.
        if (mIsLoading) return false;

        try {
            if (mListView.getCount() != 0) {
                // At the end means the last adapter position is visible and the last child's
                // bottom fits within the list height. For example, a bottom of 812 in a list 812
                // px tall counts as fully shown.
                if (mListView.getLastVisiblePosition() == mListView.getCount() - 1 && mListView.getChildAt(mListView.getChildCount() - 1).getBottom() <= mListView.getHeight()) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @parameter :  리스트 초기화 새로고침 하는 함수
     */
    private synchronized void refreshListView(boolean initialize, boolean reload, final Runnable updateCommentCountCallback) {
        // Every call raises mIsLoading first. Every path below clears it again, through a
        // response, a parse failure, an error or the early return.
        mIsLoading = true;
        if (initialize) {
            setLoading(true);
        }

        // reload without initialize returns with no request. The calls in this file pass
        // (true,false) from onCreate and (true,true) after a post, so both of them fetch.
        if (reload && !initialize) {
            setLoading(false);
            mIsLoading = false;
            return;
        }

        // The request body is a single-field JSON object, for example {"opinionCd":42}.
        JSONObject data = new JSONObject();
        try {
            data.put("opinionCd", mOpinionCd);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST,
                URL_AGORA_COMMENT_LIST,
                data.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The optional callback runs as soon as any response arrives, before
                        // parsing and even if parsing then fails.
                        if (updateCommentCountCallback != null) {
                            updateCommentCountCallback.run();
                        }

                        List<AgoraDetailPopupSummary> result;
                        try {
                            // An anonymous TypeToken subclass keeps the generic List element type
                            // that Gson needs to build AgoraDetailPopupSummary objects.
                            Type listType = new TypeToken<List<AgoraDetailPopupSummary>>() {
                            }.getType();
                            result = new Gson().fromJson(response, listType);
                        } catch (Exception e) {
                            mIsLoading = false;
                            setLoading(false);
                            return;
                        }

                        boolean isEmptyGroup = true;
                        if (result != null && !result.isEmpty()) {
                            isEmptyGroup = false;
                        }

                        // setEmptyInfoText clears the loading flags itself, which also covers the
                        // empty branch below.
                        setEmptyInfoText(isEmptyGroup);

                        if (result != null && !result.isEmpty()) {
                            // The adapter is set again after setItems, so the list rebinds to the
                            // new items.
                            adapter.setItems(result);

                            mListView.setAdapter(adapter);
                            setLoading(false);
                            mIsLoading = false;
                            return;
                        } else {

                            // For a null or empty result the list stays hidden behind the empty
                            // notice, and the adapter is told no more items follow.
                            adapter.setHasMoreItemsEnd(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the list is detached from the adapter, so it shows
                        // nothing until a later load sets the adapter again.
                        setLoading(false);
                        mIsLoading = false;
                        Toast.makeText(getApplication(), R.string.network_unstable, Toast.LENGTH_LONG).show();
                        mListView.setAdapter(null);
                    }
                });

        TalkApp app = (TalkApp) getApplication();
        app.getRequestQueue().add(request);
    }

    /**
     * @parameter :  광장 프로그레스바 셋팅하는 함수
     */
    private void setLoading(boolean loading) {
        // The spinner and the list are shown one at a time.
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * @parameter :  댓글 전송중에 프로그레스 바가 생기는  함수
     */
    private void setWriting(boolean loading) {
        // Hiding and disabling the send button while a send is in flight blocks a second tap from
        // starting another check and post.
        mSendingProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mBtnSendComment.setVisibility(loading ? View.GONE : View.VISIBLE);
        mBtnSendComment.setEnabled(!loading);
    }

    /**
     * @parameter :  댓글 작성 전에 채팅 매너 제재 여부를 확인하는 함수
     */
    private void checkPenalty() {
        // The text is chosen the same way writeComment does, so the emptiness test matches what
        // would be sent.
        String comment;
        if (mIsOpenedTranslateEditor) {
            comment = mEmoticonLayout.getEmoticonAppliedText(mEdtMessageTrans).trim();
        } else {
            comment = mEmoticonLayout.getEmoticonAppliedText(mEdtComment).toString().trim();
        }
        // Text that is empty after trimming does nothing at all. No spinner is shown and no
        // request is sent.
        if (comment == null || comment.isEmpty()) {
            return;
        }

        // The sending state is set before the asynchronous check, so the button is already
        // disabled while PenaltyChecker loads.
        setWriting(true);

        PenaltyChecker.loadChatManner(this, Account.getSavedAccount(this).userId, new Runnable() {
            @Override
            public void run() {
                // The callback reads the static PenaltyChecker.possible flag that loadChatManner
                // fills in. When the user is blocked, a toast is shown and the button comes back.
                if (PenaltyChecker.possible) {
                    writeComment();
                } else {
                    Toast.makeText(AgoraDetailPopupActivity.this, R.string.deport, Toast.LENGTH_LONG).show();
                    setWriting(false);
                }
            }
        });
    }

    /**
     * @parameter :  팝업리스트에 댓글을달는 함수
     */
    private void writeComment() {
        // The text is read again here rather than passed in from checkPenalty, so edits made
        // during the penalty check are included.
        final String comment;
        if (mIsOpenedTranslateEditor) {
            comment = mEmoticonLayout.getEmoticonAppliedText(mEdtMessageTrans).trim();
        } else {
            comment = mEmoticonLayout.getEmoticonAppliedText(mEdtComment).toString().trim();
        }

        // Each field is sent as a text/plain part with UTF-8 charset, so non-ASCII comment text is
        // encoded as UTF-8.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(Charsets.UTF_8);
        ContentType plainTextUtf8ContentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);

        builder.addTextBody("agoraCd", String.valueOf(mAgoraCd), plainTextUtf8ContentType);
        builder.addTextBody("opinionCd", String.valueOf(mOpinionCd), plainTextUtf8ContentType);
        builder.addTextBody("content", comment, plainTextUtf8ContentType);


        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST,
                URL_AGORA_WRITE_COMMENT,
                builder.build(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Boolean.parseBoolean accepts only "true" in any letter case. Any other
                        // body leaves the text in place and only restores the send button, with no
                        // message.
                        boolean isSuccess = Boolean.parseBoolean(response);
                        if (isSuccess) {
                            // Both editors are cleared before the close click, so
                            // setTranslatorState(false) runs on an empty translation editor.
                            mEdtComment.setText("");
                            mEdtMessageTrans.setText("");

                            // performClick routes through onClick, which calls
                            // setTranslatorState(false) to hide the translation editor.
                            mBtnCloseMessageTrans.performClick();
                            mInputManager.hideSoftInputFromWindow(mEdtComment.getWindowToken(), 0);
                            emoticonAnimation(false);
                            mIsDataChanged = true;
                            setWriting(false);
                            // The list is reloaded with the spinner so the new comment appears,
                            // and mIsDataChanged guarantees the caller receives the new count.
                            refreshListView(true, true, null);
                        } else {
                            setWriting(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setWriting(false);
                        Toast.makeText(AgoraDetailPopupActivity.this, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    }
                });

        TalkApp app = (TalkApp) getApplication();
        app.getRequestQueue().add(request);
    }

    /**
     * @parameter :  프로그레스바가 돌고있을때 나타나게하는 뷰 함수
     */
    synchronized private void showProgressDlg(String msg, boolean show) {
        // One shared dialog instance is reused. Calls with show=false ignore msg and only dismiss
        // it.
        if (show) {
            mProgDlg.setMessage(msg);
            mProgDlg.show();
        } else {
            mProgDlg.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful translation result puts the text in the translation editor with the cursor
        // at its end, then opens that editor.
        if (requestCode == REQ_TRANSLATE && resultCode == RESULT_OK) {
            String translated = data.getStringExtra("translate_result");

            mEdtMessageTrans.setText(translated);
            mEdtMessageTrans.setSelection(mEdtMessageTrans.length());
            setTranslatorState(true);
        } else if (requestCode == REQ_CODE_SHOW_CORRECTION_VIEW_TYPE_AGORA && resultCode == ExchangePracticeDetailActivity.RESULT_CODE_POST_DELETED) {
            // Nothing is touched unless the local store is open.
            if (mAgoraDb.isOpened()) {
                long itemId = data.getLongExtra("itemId", -1);
                // The returned itemId is looked up as a correction entry. Only when that entry
                // belongs to a comment (commentCd > 0) is the comment's correction code reset to
                // -1 and the list redrawn.
                AgoraTranslated agoraTranslated = mAgoraDb.get(itemId, AgoraDb.TYPE_CORRECTION);
                if (agoraTranslated.commentCd > 0) {
                    mAgoraDb.updateCorrection(AgoraDb.TYPE_COMMENT, mAgoraDetailPopupSummary.commentCd, -1);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One handler serves the translate, close-translation, send and emoticon buttons,
        // dispatched by view id.
        switch (v.getId()) {
            case R.id.btn_translate:
                translateEdtMessage();
                break;

            case R.id.btn_close_message_trans:
                setTranslatorState(false);
                break;

            case R.id.btn_send_comment:
                checkPenalty();
                break;
            case R.id.select_image:

                // Once the keyboard height is known, tapping the emoticon button while the panel
                // is up swaps back to the keyboard. Before that, the panel is hidden outright and
                // only the icon rotates back.
                if (mEmoticonLayout.isShowing()) {
                    if (isSetKeyboardHeight) {
                        emoticonAnimation(true);
                    } else {
                        mEmoticonLayout.hide();
                        Animation rotateAni = AnimationUtils.loadAnimation(this, R.anim.button_rotate_diable);
                        rotateAni.setFillEnabled(true);
                        rotateAni.setFillAfter(true);
                        mSelectEmoticon.startAnimation(rotateAni);
                    }
                } else {
                    // When the panel is not showing, emoticonAnimation(false) shows it and rotates
                    // the icon to its enabled state.
                    emoticonAnimation(false);
                }
                break;
        }
    }

    /**
     * @parameter :  댓글이 없을 때 안내 문구를 보여주는 함수
     */
    private void setEmptyInfoText(boolean empty) {
        // Either branch ends loading. The list and the empty notice are shown one at a time.
        if (!empty) {
            mListView.setVisibility(View.VISIBLE);
            mInfoTextView.setVisibility(View.GONE);
            setLoading(false);
            mIsLoading = false;

        } else {
            setLoading(false);
            mIsLoading = false;
            mListView.setVisibility(View.GONE);
            mInfoTextView.setVisibility(View.VISIBLE);
            // The text is cleared first, then set to the empty-comment string.
            mInfoTextView.setText(null);
            mInfoTextView.setText(R.string.empty_comment);
        }
    }

    private void initializeInputMethod() {
        // Tapping the comment field when the list's last row is already fully visible selects that
        // last row 200 ms later, so the end of the thread stays in view. An empty list skips this.
        mEdtComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListView.getCount() == 0)
                    return;

                try {
                    if (mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1 && mListView.getChildAt(mListView.getChildCount() - 1).getBottom() <= mListView.getHeight()) {
                        mListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.setSelection(mListView.getCount() - 1);
                            }
                        }, 200);
                    }
                } catch (Exception e) {
                    //do nothing
                }
            }
        });
        // One watcher on both editors keeps the button icons in step with whichever editor
        // changes.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshControlDrawables();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        mEdtComment.addTextChangedListener(watcher);
        mEdtMessageTrans.addTextChangedListener(watcher);

        // The input manager is fetched here, and the focus and click listeners registered earlier
        // rely on it being set before they fire.
        mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        setListenerToRootView();

        // From API 11 on, the editors get a plain text input type and selectable text. Older
        // versions get TYPE_NULL and explicit focusability instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mEdtComment.setRawInputType(InputType.TYPE_CLASS_TEXT);
            mEdtComment.setTextIsSelectable(true);
            mEdtMessageTrans.setRawInputType(InputType.TYPE_CLASS_TEXT);
            mEdtMessageTrans.setTextIsSelectable(true);
        } else {
            mEdtComment.setRawInputType(InputType.TYPE_NULL);
            mEdtComment.setFocusable(true);
            mEdtMessageTrans.setRawInputType(InputType.TYPE_NULL);
            mEdtMessageTrans.setFocusable(true);
        }

        // Every branch marks the main editor as current and posts a step that makes the emoticon
        // panel invisible and raises the keyboard. When the panel was not already invisible, the
        // icon also rotates back.
        mEdtComment.setOnEditTextClickListener(new KEditText.EditTextClickListener() {
            @Override
            public void onKeyboardClicked(boolean keyboardShown) {
                mCurrentEdit = 1;
                if (keyboardShown) {
                    // 이모티콘 레이어가 보이고 있는 상태에서 키보드가 노출된 상태에서 이모티콘 클릭시
                    if (mEmoticonLayout.isShowing()) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mEmoticonLayout.invisible();
                                mInputManager.showSoftInput(mEdtComment, 0);
                            }
                        });
                    }
                    // 이모티콘 레이어가 보이지 않는 상태에서 키보드가 노출된 상태에서 이모티콘 클릭시
                    else if (mEmoticonLayout.isInvisible()) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mEmoticonLayout.invisible();
                                mInputManager.showSoftInput(mEdtComment, 0);
                            }
                        });
                    }
                } else {
                    // 이모티콘 레이어가 보이고있는 상태에서 키보드가 노출되지 않은 상태에서 이모티콘 클릭시
                    if (!mEmoticonLayout.isInvisible()) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mEmoticonLayout.invisible();
                                Animation rotateAni = AnimationUtils.loadAnimation(AgoraDetailPopupActivity.this, R.anim.button_rotate_diable);
                                rotateAni.setFillEnabled(true);
                                rotateAni.setFillAfter(true);
                                mInputManager.showSoftInput(mEdtComment, 0);
                                mSelectEmoticon.startAnimation(rotateAni);
                            }
                        });
                    } else {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mEmoticonLayout.invisible();
                                mInputManager.showSoftInput(mEdtComment, 0);
                            }
                        });
                    }
                }
            }
        });
        // Same routing for the translation editor with mCurrentEdit=2. When the keyboard is shown
        // and the panel is showing, only the icon is rotated to its enabled state, and the panel
        // stays up.
        mEdtMessageTrans.setOnEditTextClickListener(new KEditText.EditTextClickListener() {
            @Override
            public void onKeyboardClicked(boolean keyboardShown) {
                mCurrentEdit = 2;
                if (keyboardShown) {
                    if (mEmoticonLayout.isShowing()) {
                        // 이모티콘 애니메이션 설정
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Animation rotateAni = AnimationUtils.loadAnimation(AgoraDetailPopupActivity.this, R.anim.button_rotate_enalbe);
                                rotateAni.setFillEnabled(true);
                                rotateAni.setFillAfter(true);
                                mSelectEmoticon.startAnimation(rotateAni);
                            }
                        });
                    } else if (mEmoticonLayout.isInvisible()) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mEmoticonLayout.invisible();
                                mInputManager.showSoftInput(mEdtMessageTrans, 0);
                                // 이모티콘 애니메이션 설정
                                Animation rotateAni = AnimationUtils.loadAnimation(AgoraDetailPopupActivity.this, R.anim.button_rotate_diable);
                                rotateAni.setFillEnabled(true);
                                rotateAni.setFillAfter(true);
                                mSelectEmoticon.startAnimation(rotateAni);
                            }
                        });
                    }
                } else {
                    // 이모티콘 레이어가 보이고있는 상태에서 키보드가 노출되지 않은 상태에서 이모티콘 클릭시
                    if (!mEmoticonLayout.isInvisible()) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mEmoticonLayout.invisible();
                                Animation rotateAni = AnimationUtils.loadAnimation(AgoraDetailPopupActivity.this, R.anim.button_rotate_diable);
                                rotateAni.setFillEnabled(true);
                                rotateAni.setFillAfter(true);
                                mInputManager.showSoftInput(mEdtMessageTrans, 0);
                                mSelectEmoticon.startAnimation(rotateAni);
                            }
                        });
                    } else {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mEmoticonLayout.invisible();
                                mInputManager.showSoftInput(mEdtMessageTrans, 0);
                            }
                        });
                    }
                }
            }
        });
        // IME back on either editor hides the keyboard, then hides the emoticon panel 100 ms
        // later, the same pattern as onBackPressed.
        mEdtComment.setOnEditTextImeBackListener(new KEditText.EditTextImeBackListener() {
            @Override
            public void onImeBack(KEditText edit, String savedText) {
                mInputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEmoticonLayout.hide();
                    }
                }, 100);
            }
        });
        mEdtMessageTrans.setOnEditTextImeBackListener(new KEditText.EditTextImeBackListener() {
            @Override
            public void onImeBack(KEditText edit, String savedText) {
                mInputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEmoticonLayout.hide();
                    }
                }, 100);
            }
        });
        // Length guard for the main editor. beforeTextChanged saves the prior text, and
        // onTextChanged counts characters after trimming and removing newlines.
        mEdtComment.addTextChangedListener(new TextWatcher() {
            String strCur = null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strCount = s.toString().trim().replace("\n", "");

                // If an edit pushes the count past 200, for example a paste reaching 205, the
                // saved prior text is restored and a toast is shown. Otherwise the counter reads,
                // for example, "(37/200)".
                if (strCount.length() > 200) {
                    mEdtComment.setText(strCur);
                    Toast.makeText(getApplication(), getResources().getString(R.string.sentence_chars), Toast.LENGTH_SHORT).show();
                } else
                    mCommentLength.setText(String.format("(%d/%d)", strCount.length(), 200));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                strCur = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setTranslatorState(boolean translate) {
        // Opening greys the main text, shows the translation editor, focuses it, raises the
        // keyboard, points emoticon insertion at it and marks it current.
        if (translate) {
            // 번역창 열었을 때 상태 변화
            mEdtComment.setTextColor(getResources().getColor(R.color.gray_disabled));

            mEdtMessageTrans.setVisibility(View.VISIBLE);
            mBtnCloseMessageTrans.setVisibility(View.VISIBLE);

            mEdtMessageTrans.requestFocus();
            mInputManager.showSoftInput(mEdtMessageTrans, 0);
            mEmoticonLayout.setEditText(mEdtMessageTrans);

            mEdtMessageTrans.setSelection(mEdtMessageTrans.length());

            mCurrentEdit = 2;
        } else {
            // 번역창 닫았을 때 상태 변화
            mEdtComment.setTextColor(getResources().getColor(R.color.black_default));

            // Closing clears the translation text and hides the editor and its close button. The
            // main text returns to the default colour.
            mEdtMessageTrans.setText("");

            mEdtMessageTrans.setVisibility(View.GONE);
            mBtnCloseMessageTrans.setVisibility(View.GONE);
        }
        // The flag is set after the view changes, because refreshControlDrawables reads it to pick
        // the icons.
        mIsOpenedTranslateEditor = translate;

        refreshControlDrawables();
    }

    private void refreshControlDrawables() {
        // The branch below sets the translate icon again in every case, so the final icon comes
        // from that condition.
        mBtnTranslate.setImageResource(
                (mEdtComment.length() == 0)
                        ? R.drawable.btn_translator_gray
                        : R.drawable.btn_translator_orange);
        // if user entered anything or opened translate-editor, make send-button active
        if ((mEdtComment.length() == 0 && mEdtMessageTrans.length() == 0)
                || (mIsOpenedTranslateEditor && mEdtMessageTrans.length() == 0)) {
            mBtnTranslate.setImageResource(R.drawable.btn_translator_gray);
            mBtnSendComment.setImageResource(R.drawable.ic_airplane);
        } else {
            mBtnTranslate.setImageResource(R.drawable.btn_translator_orange);
            mBtnSendComment.setImageResource(R.drawable.ic_airplane_orange);
        }
    }

    private void translateEdtMessage() {
        // Emoticon codes are removed from the main editor's text before translating. Nothing left
        // after that gives a toast and no request.
        String content = Emoticons.removeEmoticons(mEmoticonLayout.getEmoticonAppliedText(mEdtComment), this);
        if (content == null || content.isEmpty()) {
            Toast.makeText(this, R.string.no_content_to_translate, Toast.LENGTH_LONG).show();
            return;
        }

        showProgressDlg(getString(R.string.translating), true);

        TranslateExecutor.RequestForm form = new TranslateExecutor.RequestForm();
        // Text is translated from the account's native language into its practice language.
        form.source = mAccount.nativeLang;
        form.target = mAccount.practiceLang;
        form.texts = Lists.newArrayList(content);

        TranslateExecutor.translate(this, form, new TranslateExecutor.OnTranslatedListener() {
            @Override
            public void onTranslated(List<TranslationsResource> resources) {
                showProgressDlg(null, false);

                // A null result is handled as a lack of points, with a dialog. Otherwise the first
                // translation fills the translation editor and opens it.
                if (resources != null) {
                    String translated = resources.get(0).getTranslatedText();

                    mEdtMessageTrans.setText(translated);

                    setTranslatorState(true);
                } else {
                    Points.showNotEnoughPointDialog(AgoraDetailPopupActivity.this);
                }

            }
        });
    }

    private void initializeEmoticonLayout() {
        // Emoticons go into the main editor by default, and the image features of the panel are
        // turned off.
        mEmoticonLayout.setEditText(mEdtComment);
        mEmoticonLayout.setImageFeaturesVisibility(false);

        // Any focus change, gain or loss, retargets the emoticon panel to this editor, marks it
        // current, makes the panel invisible and requests the keyboard.
        mEdtComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mCurrentEdit = 1;
                mEmoticonLayout.setEditText((EditText) v);
                mEmoticonLayout.invisible();
                mInputManager.showSoftInput(mEdtComment, 0);
            }
        });
        mEdtMessageTrans.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mCurrentEdit = 2;
                mEmoticonLayout.setEditText((EditText) v);
                mEmoticonLayout.invisible();
                mInputManager.showSoftInput(mEdtMessageTrans, 0);
            }
        });


        // When the panel reports it was closed, the keyboard is returned to the current editor.
        mEmoticonLayout.setOnEmoticonLayoutClosed(new EmoticonLayout.OnEmoticonLayoutClosed() {
            @Override
            public void onEmoticonLayoutClosed(EmoticonLayout layout) {
                emoticonAnimation(true);
            }
        });
    }

    /**
     * @parameter :  애니메이션 설정함수
     */
    private void emoticonAnimation(boolean hide) {

        // hide=true acts only on a visible panel. It refocuses the editor chosen by mCurrentEdit,
        // raises the keyboard, makes the panel invisible and rotates the icon back.
        if (hide) {
            //  키보드는 소멸 상태에서 이모티콘 사라질때
            if (mEmoticonLayout.isShowing()) {
                if (mCurrentEdit == 1) mEdtComment.requestFocus();
                else mEdtMessageTrans.requestFocus();
                mInputManager.showSoftInput((mCurrentEdit == 1) ? mEdtComment : mEdtMessageTrans, 0);
                mEmoticonLayout.invisible();
                Animation rotateAni = AnimationUtils.loadAnimation(AgoraDetailPopupActivity.this, R.anim.button_rotate_diable);
                rotateAni.setFillEnabled(true);
                rotateAni.setFillAfter(true);
                mSelectEmoticon.startAnimation(rotateAni);
            }
        } else {
            // hide=false shows the panel only if it is not already showing, and rotates the icon
            // to its enabled state.
            if (!mEmoticonLayout.isShowing()) {
                mEmoticonLayout.show();

                Animation rotateAni = AnimationUtils.loadAnimation(AgoraDetailPopupActivity.this, R.anim.button_rotate_enalbe);
                rotateAni.setFillEnabled(true);
                rotateAni.setFillAfter(true);
                mSelectEmoticon.startAnimation(rotateAni);

            }
        }
    }

    @Override
    public void onDeleteClicked(boolean deleteSuccess) {
        // A failed delete changes nothing. A successful one flags a change so the caller gets the
        // new count.
        if (deleteSuccess) {
            mIsDataChanged = true;
            mCommentlist = adapter.getItems();
        }
    }

    @Override
    public void oCorrectionClick(final AgoraDetailPopupSummary value) {
        // The comment's stored translation is compared with the emoticon-free original text.
        final AgoraTranslated agoraTranslated = mAgoraDb.get(value.commentCd, AgoraDb.TYPE_COMMENT);
        String original = Emoticons.removeEmoticons(value.content, this);

        // A case-insensitive match means there is nothing to correct, so no dialog is shown. For
        // example, "Hello" and "hello" match.
        if (original.toLowerCase().equals(agoraTranslated.translated.toLowerCase())) {
            return;
        }

        // The post asks for confirmation first, and only the positive button sends the request.
        TalkDialog.Builder builder = new TalkDialog.Builder(this);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.chat_message_post);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDlg(getString(R.string.wait_a_moment), true);

                JSONObject data = new JSONObject();
                try {
                    // The body offers no points, carries a correction allowance of 3 and the "N"
                    // fb flag, and ties the request to this comment through reqCd and the "AGC"
                    // request flag.
                    data.put("title", null);
                    data.put("point", 0);
                    data.put("correctionAllow", 3);
                    data.put("fb", "N");
                    data.put("reqCd", value.commentCd);
                    data.put("reqFlag", "AGC");

                    // sentList holds one pair: the stored translation as the practice sentence,
                    // and the comment content, emoticons included, as the native one.
                    JSONArray jArray = new JSONArray();
                    jArray.put(new JSONObject()
                            .put("practice", agoraTranslated.translated)
                            .put("native", value.content));

                    data.put("sentList", jArray);
                } catch (JSONException e) {
                    showProgressDlg(null, false);
                    e.printStackTrace();
                }

                AutoLoginRequest request = new AutoLoginRequest(AgoraDetailPopupActivity.this,
                        Request.Method.POST,
                        URL_CORRECTION,
                        data.toString(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                showProgressDlg(null, false);
                                // A numeric reply is the new correction code. It is stored for
                                // this comment and the list is redrawn. A non-numeric reply shows
                                // the failure toast.
                                Long num = Longs.tryParse(response);
                                if (num != null) {
                                    if (mAgoraDb.isOpened()) {
                                        mAgoraDb.updateCorrection(AgoraDb.TYPE_COMMENT, value.commentCd, num);
                                    }
                                    List<AgoraDetailPopupSummary> items = adapter.getItems();
                                    // The loop only checks that the comment is still in the
                                    // adapter. The whole list is redrawn once on the first match.
                                    for (AgoraDetailPopupSummary item : items) {
                                        if (item.commentCd.equals(value.commentCd)) {
                                            adapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }

                                    Toast.makeText(AgoraDetailPopupActivity.this, R.string.post_completed, Toast.LENGTH_LONG).show();
                                } else
                                    Toast.makeText(AgoraDetailPopupActivity.this, R.string.posting_failed, Toast.LENGTH_LONG).show();

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showProgressDlg(null, false);
                                Toast.makeText(AgoraDetailPopupActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                            }
                        });

                TalkApp app = (TalkApp) getApplication();
                app.getRequestQueue().add(request);
            }
        });

        builder.show();
    }

    @Override
    public void oCorrectionViewClick(AgoraDetailPopupSummary value, long translatedCommentCd) {
        // Stored so onActivityResult knows which comment to reset if the correction post is
        // deleted.
        mAgoraDetailPopupSummary = value;
        startCorrectionViewActivity(translatedCommentCd);
    }

    private void startCorrectionViewActivity(long itemId) {
        // Opens the correction detail screen for the translated comment in "practice_me" mode,
        // with its result coming back under the correction request code.
        Intent intent = new Intent(this, ExchangePracticeDetailActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("postType", "practice_me");
        startActivityForResult(intent, REQ_CODE_SHOW_CORRECTION_VIEW_TYPE_AGORA);
    }

    private void setListenerToRootView() {
        final View activityRootView = mRoot;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // heightDiff is the root height minus the bottom of the visible frame, which is
                // the height covered by the keyboard or system bars.
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = activityRootView.getRootView().getHeight() - r.bottom;

                int rootViewBottom = activityRootView.getBottom();
                int bottom = r.bottom;
                // The keyboard counts as shown when that gap exceeds 128 dp. At density 2.0, for
                // example, the limit is 256 px.
                boolean isKeyboardShown = heightDiff > (128 * activityRootView.getResources().getDisplayMetrics().density);


                // Measuring happens only until the first keyboard sighting. Before it, each layout
                // pass stores the gap with the keyboard hidden as the baseline.
                if (!isSetKeyboardHeight) {
                    if (isKeyboardShown) {
                        // For example, a gap of 900 px with a 96 px baseline gives an 804 px
                        // emoticon panel. The window then stops resizing and stops showing the
                        // keyboard on its own, so the panel can take the keyboard's place.
                        mEmoticonLayout.setViewHeight(heightDiff - Math.abs(mKeyboardHeightDiff));
                        isSetKeyboardHeight = true;
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    } else {
                        mKeyboardHeightDiff = heightDiff;
                    }
                }
            }
        });
    }
}
