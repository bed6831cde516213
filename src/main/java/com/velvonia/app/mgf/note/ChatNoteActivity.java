/*
 * Lists the user's saved chat notes page by page and hands a chosen note back to the calling
 * screen as an activity result. loadNote posts the search word, favorite filter, sort order and
 * page number to the list endpoint and fills NoteAdapter, and onCloseToEnd asks for the next page.
 * Row callbacks record a voice clip, play it or a downloaded saved clip through one MediaPlayer,
 * or read text aloud in a speech dialog. Recording and playback share fields such as mHolder,
 * mAudioFileName and two state codes, which Handler ticks on the UI thread read and update.
 */
package com.velvonia.app.mgf.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.NoteAdapter;
import com.velvonia.app.mgf.chat.ChatMessageActivityV2;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatNote;
import com.velvonia.app.mgf.util.AudioRecorder;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.qab.ActionItem;
import com.velvonia.app.mgf.util.qab.QuickAction;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatNoteActivity extends TalkActionBarActivity implements
        View.OnClickListener, BaseLazyLoadAdapter.OnCloseToEndListener,
        NoteAdapter.OnPlayClickListener, NoteAdapter.OnAudioCloseClickListener,
        NoteAdapter.OnRecordClickListener, NoteAdapter.OnInsertClickListener,
        NoteAdapter.OnSendClickListener, NoteAdapter.OnSpeakClickListener {
    /**
     * Recording states kept in mPhraseRecState. REC_PLAY, REC_PAUSE and REC_RE_PLAY are also used
     * as playback states in mPhrasePlayState. There, REC_PAUSE means audio is playing and the next
     * click pauses it, and REC_RE_PLAY means it is paused and the next click resumes it.
     */
    public static final int REC_STOP = 0;
    public static final int RECORDING = 1;
    public static final int REC_PLAY = 2;
    public static final int REC_PAUSE = 3;
    public static final int REC_RE_PLAY = 4;
    public static final int REC_COMPLETE = 5;
    /**
     * These share values with the recording codes: PLAY_STOP equals REC_STOP (0) and PLAYING
     * equals RECORDING (1). mPhrasePlayState is set to PLAY_STOP when a clip finishes, and the
     * play handlers treat that like REC_PLAY.
     */
    public final static int PLAY_STOP = 0;
    public final static int PLAYING = 1;
    /**
     * Endpoint for the paged note list that loadNote posts its JSON filter to.
     */
    public static final String URL_CHAT_NOTE_LIST = "https://notes.example:9002/ch/note/list";
    public static final String URL_CHAT_NOTE_FAVORITE = "https://notes.example:9002/ch/note/favorite/toggle";
    public static final String URL_CHAT_NOTE_DELETE = "https://notes.example:9002/ch/note/delete";
    public static final String URL_CHAT_NOTE_USED = "https://notes.example:9002/ch/note/used/update";
    /**
     * Format for a saved clip's download address. It is filled with the account's user id, the
     * note code and the audio file name, and getFileName relies on the file name being the seventh
     * '/'-separated piece.
     */
    public static final String PATH_NOTE_AUDIO = "https://media.example/chatNote/%s/%s/%s";
    /**
     * Sort codes sent as orderType. showOrderPopup picks one of four of them.
     */
    private static final String TYPE_RECENTLY_SAVED = "LAT";
    private static final String TYPE_ZA = "ZTA";
    private static final String TYPE_RECENTLY_USED = "USE";
    private static final String TYPE_AZ = "ATZ";
    private static final String TYPE_OLDEST = "OLD";
    /**
     * Recorded clips are written to this folder under external storage with this suffix.
     * getFileName stores downloaded clips in a folder of the same name.
     */
    private static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";
    private static final String AUDIO_RECORDER_FOLDER = "Anygram";
    /**
     * Sort order for the next loadNote call. It starts with the recently used order and is changed
     * by the order popup.
     */
    private String mFavorOrderType = TYPE_RECENTLY_USED;
    private boolean isSearch = false;
    private NoteAdapter mAdapter;
    private ListView mListView;
    private TextView mEmptyText;
    /**
     * Whether the list is limited to favorites. It is sent as favoriteSearchYn "Y" or "N", passed
     * to the adapter, and used to pick the action bar icon.
     */
    private boolean isFavorite = false;
    private TextView mFavorMenu;
    private RelativeLayout mTopFavor;
    private TextView mFavorCount;
    private RelativeLayout mNoteSearchTop;
    private EditText mSearchWord;
    private Button mSearchButton;
    private ProgressBar mFooterProgress;
    /**
     * Record button cycle driven by onRecordClicked: REC_STOP, then RECORDING, then REC_COMPLETE,
     * then back to REC_STOP.
     */
    private int mPhraseRecState = REC_STOP;

    /**
     * Playback state of the row's play button. It starts at REC_PLAY so that the first click
     * starts playback from the beginning.
     */
    private int mPhrasePlayState = REC_PLAY;

    private AudioRecorder mRecorder;

    private File mAudioFile;
    private MediaPlayer mMediaPlayer;
    /**
     * Set to PLAYING when playback starts or resumes; mPhrasePlayHandler keeps rescheduling itself
     * only while it holds PLAYING.
     */
    private int mPlayerState = PLAY_STOP;

    /**
     * Recording limit in milliseconds (60 s). The recording ticker stops the clip once
     * mCurRecTimeMs reaches this value.
     */
    private int MAX_RECORDING_TIME = 60 * 1000;

    /**
     * Elapsed recording time, advanced by 100 ms on each ticker message. It is also shown again
     * after playback ends, and it is sent as the time extra for a freshly recorded clip.
     */
    private int mCurRecTimeMs = 0;
    private ProgressBar mLoading_progress;
    /**
     * Cleared to ask the recording ticker to stop. The ticker then calls stopPhraseRecording on
     * its next message.
     */
    private boolean isPhraseRecording = false;
    /**
     * Path of the last recorded or downloaded clip. Both startPhraseRecording and getFileName
     * overwrite it, and the send handlers put it in the result.
     */
    private String mAudioFileName;
    private TextToSpeech textToSpeech;

    /**
     * Package of the preferred speech engine. If it is not installed, confirmDialog offers the
     * user its store page.
     */
    private String googleTtsPackage = "com.google.android.tts";
    private Dialog mTTSDialog;
    /**
     * Row whose record and play controls are being driven. It is set on each row callback and read
     * by the Handler ticks.
     */
    private NoteAdapter.ViewHolder mHolder;
    /**
     * True while a list request is in flight, so onCloseToEnd and the search menu item do not
     * start or change anything during a load.
     */
    private boolean isLoading = false;
    /**
     * Screen-bright wake lock, acquired only in startPhraseRecording and released in
     * stopPhraseRecording.
     */
    private PowerManager.WakeLock wl;
    /**
     * Next page to request. loadNote sets it to the requested page and the response handler adds
     * one, so after loadNote(0) answers, the next scroll asks for page 1.
     */
    private int mCurrentPage = 0;

    /**
     * Swaps the search button between close and search each time the search word changes.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            refreshControlDrawables();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    Handler mPlayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mPlayerState == PLAYING) {
                mPlayHandler.sendEmptyMessageDelayed(0, 200);
            }
        }
    };

    /**
     * Playback ticker: every 200 ms while playing, it shows the MediaPlayer position in green on
     * the current row. The prepare callback and resume start it; pause, completion, reset and
     * onDestroy remove its pending message.
     */
    Handler mPhrasePlayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mPlayerState == PLAYING) {
                mPhrasePlayHandler.sendEmptyMessageDelayed(0, 200);
                mHolder.mRecordTime.setText(ChatMessageActivityV2.getTimeString(mMediaPlayer.getCurrentPosition(), ContextCompat.getColor(ChatNoteActivity.this, R.color.green)));
            }
        }
    };
    /**
     * Recording ticker: each message first adds 100 ms, then either shows the new time in red and
     * schedules the next message, or stops the recording. With the 60 000 ms limit, the 600th
     * message reaches the limit and stops. After a stop request, the next message still adds 100
     * ms before stopping, so that tick counts toward the recorded time.
     */
    Handler mPhraseRecordingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mCurRecTimeMs += 100;
            if (isPhraseRecording && mCurRecTimeMs < MAX_RECORDING_TIME) {
                mHolder.mRecordTime.setText(ChatMessageActivityV2.getTimeString(mCurRecTimeMs, ContextCompat.getColor(ChatNoteActivity.this, R.color.red)));
                mPhraseRecordingHandler.sendEmptyMessageDelayed(0, 100);
            } else {
                stopPhraseRecording(mHolder);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // finish() does not return from onCreate, so the setup below still runs.
        if (getIntent() == null) {
            finish();
        }

        // The speech dialog is built once and reused; textToSpeechDialog rebinds its text and
        // buttons on each call.
        mTTSDialog = new Dialog(this);
        mTTSDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTTSDialog.setContentView(R.layout.dlg_tts);

        // One MediaPlayer serves both recorded and downloaded clips; playAudio resets it before
        // each new source.
        mMediaPlayer = new MediaPlayer();

        mEmptyText = (TextView) findViewById(R.id.empty_text);

        // Engine setup finishes asynchronously; its init callback picks the engine and the
        // progress listener.
        initTextToSpeech();
        mListView = (ListView) findViewById(R.id.note_list);
        mAdapter = new NoteAdapter(this);
        mAdapter.setOnCloseToEndListener(this);
        mAdapter.setOnAudioCloseClickListener(this);
        mAdapter.setOnInsertClickListener(this);
        mAdapter.setOnSendClickListener(this);
        mAdapter.setOnPlayClickListener(this);
        mAdapter.setOnRecordClickListener(this);
        mAdapter.setOnSpeakClickListener(this);
        // Starts with more items expected, so scrolling near the end triggers onCloseToEnd.
        mAdapter.setHasMoreItemsEnd(true);
        // Footer spinner shown below the rows while a page is loading.
        mFooterProgress = new ProgressBar(this);
        mFooterProgress.setVisibility(View.GONE);

        mTopFavor = (RelativeLayout) findViewById(R.id.favorite_top);
        mFavorMenu = (TextView) findViewById(R.id.favor_order);
        mFavorCount = (TextView) findViewById(R.id.favor_count);

        mNoteSearchTop = (RelativeLayout) findViewById(R.id.note_top_search);
        mSearchWord = (EditText) findViewById(R.id.search_word);

        mSearchWord.addTextChangedListener(watcher);
        mSearchButton = (Button) findViewById(R.id.btn_search);
        // The tag records which drawable the button shows. It starts as close because the search
        // word is empty.
        mSearchButton.setTag(R.drawable.ph_close);
        mSearchButton.setOnClickListener(this);
        mFavorMenu.setOnClickListener(this);

        mLoading_progress = (ProgressBar) findViewById(R.id.loading_progress);

        mListView.setAdapter(mAdapter);
        mListView.setDividerHeight(0);
        mListView.setDivider(null);
        mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mListView.addFooterView(mFooterProgress);

        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // The wake lock is created here but is only acquired while recording.
        wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");

        // Loads the first page with an empty search word, all notes and the recently used order.
        loadNote(0);
    }

    /**
     * Shows the close button while the search word is blank, otherwise the search button.
     */
    private void refreshControlDrawables() {
        if (mSearchWord.getText().toString().trim().length() == 0) {
            mSearchButton.setBackgroundResource(R.drawable.ph_close);
            mSearchButton.setTag(R.drawable.ph_close);
        } else {
            mSearchButton
                    .setBackgroundResource(R.drawable.selector_btn_ph_search);
            mSearchButton.setTag(R.drawable.selector_btn_ph_search);
        }

    }

    /**
     * Called by the adapter near the list end. It shows the footer even while a load is running,
     * but starts a request only when none is, using the page counter that the last response
     * advanced.
     */
    @Override
    public boolean onCloseToEnd(long id, int position) {
        mFooterProgress.setVisibility(View.VISIBLE);
        if (!isLoading) {
            loadNote(mCurrentPage);

        }
        return true;
    }

    /**
     * Shows either the list or the empty message, never both.
     */
    private void setEmpty(boolean emptyVisible, String text) {
        mListView.setVisibility(emptyVisible ? View.GONE : View.VISIBLE);
        mEmptyText.setVisibility(emptyVisible ? View.VISIBLE : View.GONE);
        mEmptyText.setText(text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        getMenuInflater().inflate(R.menu.phrase_book, menu);
        supportActionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);

        // The favorite icon reflects isFavorite. After a toggle, onOptionsItemSelected rebuilds
        // the menu so this branch runs again.
        if (isFavorite)

            menu.findItem(R.id.action_favorite).setIcon(
                    ContextCompat.getDrawable(this, R.drawable.ph_favorite));

        else
            menu.findItem(R.id.action_favorite).setIcon(
                    ContextCompat.getDrawable(this, R.drawable.note_favorite));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left,
                        R.anim.anim_slide_out_left);

                return true;

            case R.id.action_favorite:
                // Toggling the filter reloads from page 0, so the pages shown in the other mode
                // are replaced.
                isFavorite = !isFavorite;

                loadNote(0);
                supportInvalidateOptionsMenu();
                return true;

            case R.id.action_search:
                if (isLoading)
                    return false;
                // The search bar and the favorite/order bar take turns: showing one hides the
                // other.
                if (mNoteSearchTop.getVisibility() == View.VISIBLE) {
                    mNoteSearchTop.setVisibility(View.GONE);
                    mTopFavor.setVisibility(View.VISIBLE);
                } else {
                    mNoteSearchTop.setVisibility(View.VISIBLE);
                    mTopFavor.setVisibility(View.GONE);
                    mSearchWord.requestFocus();
                    mSearchWord.performClick();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // onBackPress finishes with the slide animation before the default back handling runs.
        onBackPress();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops the playback ticks and frees the player and the speech engine; neither may be used
        // after this.
        mPhrasePlayHandler.removeMessages(0);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_search:
                // A non-empty word runs a search. An empty word hides the search bar and reloads
                // with an empty searchText.
                if (!TextUtils.isEmpty(mSearchWord.getText()))
                    loadNote(0);
                else {
                    mNoteSearchTop.setVisibility(View.GONE);
                    mTopFavor.setVisibility(View.VISIBLE);
                    loadNote(0);
                }
                break;
            case R.id.favor_order:
                showOrderPopup(view);
                break;

        }

    }

    @Override
    public void onInsertClicked(String chatContent) {
        // Result type 3 carries only the note text, as target.
        Intent intent = new Intent();
        intent.putExtra("type", 3);
        intent.putExtra("target", chatContent);
        setResult(Activity.RESULT_OK, intent);
        onBackPress();
    }

    @Override
    public void onSendClicked(ChatNote note) {
        // Result type 2 for a saved audio note. DateUtil.parseMMSS converts the note's duration
        // string into time. The result is set only once getFileName has a local copy, so the
        // caller receives a local file path as audio.
        final Intent intent = new Intent();
        intent.putExtra("type", 2);
        intent.putExtra("time", DateUtil.parseMMSS(note.duration));

        getFileName(String.format(PATH_NOTE_AUDIO, Account.getSavedAccount(this).userId, note.chatNoteCd, note.audioFileNm), new Runnable() {
            @Override
            public void run() {
                intent.putExtra("audio", mAudioFileName);
                setResult(Activity.RESULT_OK, intent);
                onBackPress();
            }
        });
    }

    @Override
    public void onSendClicked(String source, String target, boolean isAudio) {
        Intent intent = new Intent();
        // Result type 1 for text, 2 for audio. time and audio are always the last recording's
        // length and path, and they are included even in text results.
        intent.putExtra("type", isAudio ? 2 : 1);
        intent.putExtra("source", source);
        intent.putExtra("target", target);
        intent.putExtra("time", mCurRecTimeMs);
        intent.putExtra("audio", mAudioFileName);
        setResult(Activity.RESULT_OK, intent);
        onBackPress();
    }

    @Override
    public void onSpeakClicked(String text, String langCode) {
        // The language code becomes a Locale for the engine before the dialog speaks the text.
        Locale locale = new Locale(langCode);
        textToSpeech.setLanguage(locale);
        textToSpeechDialog(text);
    }

    @Override
    public void onAudioCloseClicked(NoteAdapter.ViewHolder holder) {
        // Closing the audio box stops any recording and playback and deletes the clip file.
        mHolder = holder;
        resetPhraseRecord(holder);
    }

    private void startPhraseRecording() {
        final String filepath = Environment.getExternalStorageDirectory()
                .getPath();

        File folder = new File(filepath, AUDIO_RECORDER_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Keeps the screen on while recording; stopPhraseRecording releases the lock.
        wl.acquire();

        // Each recording is named after the current time in milliseconds, so earlier clips are not
        // overwritten.
        mAudioFileName = folder.getAbsolutePath() + "/"
                + System.currentTimeMillis() + AUDIO_RECORDER_FILE_EXT_WAV;

        mRecorder = new AudioRecorder(mAudioFileName, null);

        // The recorder runs on its own thread; stopRecording is later called on it from the UI
        // thread.
        new Thread(mRecorder).start();
        // The counter is reset before the first tick, which arrives 100 ms from now.
        mCurRecTimeMs = 0;
        isPhraseRecording = true;
        mPhraseRecordingHandler.sendEmptyMessageDelayed(0, 100);
    }

    private void stopPhraseRecording(NoteAdapter.ViewHolder holder) {
        // Removing the pending tick keeps the ticker from calling this method a second time.
        mPhraseRecordingHandler.removeMessages(0);
        isPhraseRecording = false;
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        setRecordState(REC_COMPLETE, holder);
        if (mRecorder != null) {
            {
                mRecorder.stopRecording();
                // mAudioFile is the file that onPlayClicked plays and resetPhraseRecord deletes.
                mAudioFile = new File(mAudioFileName);
                mPhraseRecState = REC_COMPLETE;
            }

        }
    }

    private void resetPhraseRecord(NoteAdapter.ViewHolder holder) {

        // A running recording is stopped first, so the recorder is stopped before its file is
        // deleted below.
        if (mRecorder != null && isPhraseRecording) {
            stopPhraseRecording(holder);
            isPhraseRecording = false;
        }
        // Both state machines return to their start, so the next click records or plays afresh.
        mPhrasePlayState = REC_PLAY;
        mPhraseRecState = REC_STOP;
        if (mPhrasePlayHandler != null)
            mPhrasePlayHandler.removeMessages(0);
        if (mPhraseRecordingHandler != null)
            mPhraseRecordingHandler.removeMessages(0);
        // Stops the shared player even when only a recording was in progress.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        holder.mRecordBox.setVisibility(View.GONE);
        holder.mRecordTime.setText(ChatMessageActivityV2.getTimeString(0, ContextCompat.getColor(this, R.color.red)));
        holder.mPlayRecord.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.record_play));
        holder.mBtnPhraseRecord.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selector_btn_phrasebook_record));
        // Deletes whatever mAudioFile points at. After onAudioPlayClicked that is the downloaded
        // copy, so playing that note again downloads it again.
        if (mAudioFile != null) {
            if (mAudioFile.exists()) {
                mAudioFile.delete();
            }
            mAudioFile = null;
        }

    }

    private void playAudio(final NoteAdapter.ViewHolder holder, Uri data) {
        try {
            // reset returns the shared player to idle, so a new data source can be set whatever
            // state the player was in.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(this,
                    data);
            // prepareAsync returns at once; playback begins in the prepared callback below.
            mMediaPlayer.prepareAsync();

            mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mMediaPlayer.start();
                    mPhrasePlayHandler.sendEmptyMessageDelayed(0, 200);
                }
            });
            mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // PLAY_STOP makes the next click prepare the clip again from the start, and
                    // the time label goes back to the recorded length.
                    mPhrasePlayState = PLAY_STOP;
                    mPhrasePlayHandler.removeMessages(0);
                    holder.mRecordTime.setText(ChatMessageActivityV2.getTimeString(mCurRecTimeMs, ContextCompat.getColor(ChatNoteActivity.this, R.color.red)));
                    holder.mPlayRecord.setImageDrawable(ContextCompat.getDrawable(ChatNoteActivity.this, R.drawable.record_play));
                }
            });

        } catch (IOException e) {
            // A source that cannot be opened only shows an error toast.
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Completion listener for engines below API 15, which report only the end of an utterance. It
     * resets the dialog button to play.
     */
    private TextToSpeech.OnUtteranceCompletedListener ttsOldListener = new TextToSpeech.OnUtteranceCompletedListener() {

        @Override
        public void onUtteranceCompleted(String utteranceId) {
            if (mTTSDialog != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ((TextView) mTTSDialog.findViewById(R.id.positiveButton)).setText(getString(R.string.play));
                    }
                });
            }
        }
    };

    /**
     * Progress listener for API 15 and later. Its callbacks arrive off the UI thread, so the
     * button label is changed through runOnUiThread. The positive button's click handler reads
     * that label to decide between play and stop.
     */
    private UtteranceProgressListener ttsListener = new UtteranceProgressListener() {
        @Override
        public void onError(String utteranceId) {

        }

        @Override
        public void onError(String s, int i) {
            super.onError(s, i);
        }

        @Override
        public void onStart(String utteranceId) {
            if (mTTSDialog != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ((TextView) mTTSDialog
                                .findViewById(R.id.positiveButton)).setText(getString(R.string.stop));
                    }
                });
            }
        }

        @Override
        public void onDone(String utteranceId) {
            if (mTTSDialog != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ((TextView) mTTSDialog
                                .findViewById(R.id.positiveButton)).setText(getString(R.string.play));
                    }
                });
            }
        }

    };

    private void initTextToSpeech() {
        textToSpeech = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onInit(int status) {
                        // On any status other than ERROR, the engine is chosen. If the preferred
                        // package is missing, only the install prompt is shown and no progress
                        // listener is set.
                        if (status != TextToSpeech.ERROR) {
                            if (!ChatMessageActivityV2.isPackageInstalled(getPackageManager(), googleTtsPackage)) {
                                confirmDialog();
                            } else {
                                textToSpeech.setEngineByPackageName(googleTtsPackage);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                    textToSpeech.setOnUtteranceProgressListener(ttsListener);
                                } else {
                                    textToSpeech
                                            .setOnUtteranceCompletedListener(ttsOldListener);
                                }
                            }
                        }
                    }
                });
    }

    private void confirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tts_title));
        builder.setMessage(getString(R.string.tts_content));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // Opens the engine's store page; without a store app, the dialog just closes.
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + googleTtsPackage));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Uses the engine only if it is installed by now.
                if (ChatMessageActivityV2.isPackageInstalled(getPackageManager(),
                        googleTtsPackage)) {
                    textToSpeech.setEngineByPackageName(googleTtsPackage);
                }

            }
        });
        builder.show();

    }

    private void textToSpeechDialog(final String message) {
        TextView msg = (TextView) mTTSDialog.findViewById(R.id.text_content);
        msg.setText(message);

        // Listeners are replaced on each call so that they speak the current message.
        mTTSDialog.findViewById(R.id.negativeButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        textToSpeech.stop();
                        if (mTTSDialog != null && mTTSDialog.isShowing())
                            mTTSDialog.dismiss();

                    }
                });
        mTTSDialog.findViewById(R.id.positiveButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TextView btn = (TextView) v;
                        // The button label doubles as state: "stop" means speech is running.
                        if (btn.getText().equals(getString(R.string.stop))) {
                            textToSpeech.stop();
                            btn.setText(getString(R.string.play));
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                // API 21 and later use the Bundle form of speak. The utterance id,
                                // "ID" plus the current time in milliseconds, lets the progress
                                // listener receive callbacks for this utterance.
                                Bundle params = new Bundle();
                                params.putString(
                                        TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                                        "ID" + System.currentTimeMillis());

                                textToSpeech
                                        .speak(message, TextToSpeech.QUEUE_FLUSH,
                                                params,
                                                params.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
                            } else {

                                // Older devices pass the id in a HashMap through the older speak
                                // overload.
                                HashMap<String, String> map = Maps
                                        .newHashMap();
                                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID"
                                        + System.currentTimeMillis());

                                textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, map);
                            }
                            btn.setText(getString(R.string.stop));
                        }
                    }
                });
        if (mTTSDialog != null && !mTTSDialog.isShowing()) {
            mTTSDialog.show();
        }

        // Speaks once as soon as the dialog opens; QUEUE_FLUSH drops anything still being spoken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID"
                    + System.currentTimeMillis());

            textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, params,
                    params.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
        } else {
            HashMap<String, String> map = Maps.newHashMap();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID"
                    + System.currentTimeMillis());

            textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, map);
        }
    }

    @Override
    public void onPlayClicked(NoteAdapter.ViewHolder holder) {
        mHolder = holder;
        // Three-state toggle for the just-recorded clip. From REC_PLAY or PLAY_STOP it starts from
        // the beginning and moves to REC_PAUSE. From REC_PAUSE it pauses and moves to REC_RE_PLAY,
        // and from REC_RE_PLAY it resumes and returns to REC_PAUSE. For example, start, pause,
        // resume gives REC_PAUSE, REC_RE_PLAY, REC_PAUSE.
        if (mPhrasePlayState == REC_PLAY || mPhrasePlayState == PLAY_STOP) {
            holder.mPlayRecord.setImageResource(R.drawable.record_pause);
            mPlayerState = PLAYING;

            playAudio(holder, Uri.fromFile(mAudioFile));
            mPhrasePlayState = REC_PAUSE;
        } else if (mPhrasePlayState == REC_PAUSE) {
            // Removing the tick freezes the time label while playback is paused.
            mPhrasePlayHandler.removeMessages(0);
            mMediaPlayer.pause();
            holder.mPlayRecord.setImageResource(R.drawable.record_play);
            mPhrasePlayState = REC_RE_PLAY;
        } else if (mPhrasePlayState == REC_RE_PLAY) {
            mPlayerState = PLAYING;

            mPhrasePlayHandler.sendEmptyMessageDelayed(0, 200);
            holder.mPlayRecord.setImageResource(R.drawable.record_pause);
            mMediaPlayer.start();
            mPhrasePlayState = REC_PAUSE;
        }
    }

    @Override
    public void onAudioPlayClicked(final NoteAdapter.ViewHolder holder, ChatNote note) {
        mHolder = holder;
        // Same toggle as onPlayClicked, except that the first click plays a saved note's clip,
        // which must be local first.
        if (mPhrasePlayState == REC_PLAY || mPhrasePlayState == PLAY_STOP) {
            holder.mPlayRecord.setImageResource(R.drawable.record_pause);
            mPlayerState = PLAYING;

            // Download the saved audio (or reuse the cached copy) before playing it
            getFileName(String.format(PATH_NOTE_AUDIO, Account.getSavedAccount(this).userId, note.chatNoteCd, note.audioFileNm), new Runnable() {
                @Override
                public void run() {
                    mAudioFile = new File(mAudioFileName);
                    playAudio(holder, Uri.fromFile(mAudioFile));
                    // The state changes only inside the callback. If getFileName fails, the
                    // callback never runs and the state stays at its start value.
                    mPhrasePlayState = REC_PAUSE;
                }
            });
        } else if (mPhrasePlayState == REC_PAUSE) {
            mPhrasePlayHandler.removeMessages(0);
            mMediaPlayer.pause();
            holder.mPlayRecord.setImageResource(R.drawable.record_play);
            mPhrasePlayState = REC_RE_PLAY;
        } else if (mPhrasePlayState == REC_RE_PLAY) {
            mPlayerState = PLAYING;

            mPhrasePlayHandler.sendEmptyMessageDelayed(0, 200);
            holder.mPlayRecord.setImageResource(R.drawable.record_pause);
            mMediaPlayer.start();
            mPhrasePlayState = REC_PAUSE;
        }
    }

    @Override
    public void onRecordClicked(ChatNote note, NoteAdapter.ViewHolder holder) {
        mHolder = holder;
        // The first click starts recording, and the second only asks the ticker to stop, which
        // happens within 100 ms. A third click on the completed clip discards it.
        if (mPhraseRecState == REC_STOP) {
            this.startPhraseRecording();
            setRecordState(RECORDING, holder);

            mPhraseRecState = RECORDING;

        } else if (mPhraseRecState == RECORDING) {
            // stopPhraseRecording runs on the next ticker message, not here, and it switches the
            // row to the completed look.
            isPhraseRecording = false;
            mPhraseRecState = REC_COMPLETE;
        } else if (mPhraseRecState == REC_COMPLETE) {
            isPhraseRecording = false;
            mPhraseRecState = REC_STOP;
            setRecordState(REC_STOP, holder);

            resetPhraseRecord(holder);
        }
    }

    private void setRecordState(int state, NoteAdapter.ViewHolder holder) {

        switch (state) {
            // Idle: the record icon is restored and the record box is hidden.
            case REC_STOP:

                holder.mPlayRecord.setVisibility(View.VISIBLE);
                holder.mSendRecord.setVisibility(View.VISIBLE);
                holder.mBtnPhraseRecord.setImageDrawable(ContextCompat
                        .getDrawable(this, R.drawable.selector_btn_phrasebook_record));
                holder.mRecordBox.setVisibility(View.GONE);
                break;

            // While recording, play and send are hidden and the timer box is shown.
            case RECORDING:
                holder.mBtnPhraseRecord.setImageDrawable(ContextCompat
                        .getDrawable(this, R.drawable.selector_btn_phrasebook_recording));
                holder.mPlayRecord.setVisibility(View.GONE);
                holder.mSendRecord.setVisibility(View.GONE);
                holder.mRecordBox.setVisibility(View.VISIBLE);
                break;

            // Clip ready: play, send and the timer box are shown, and the record button changes
            // image; the next click on it discards the clip.
            case REC_COMPLETE:

                holder.mPlayRecord.setVisibility(View.VISIBLE);
                holder.mSendRecord.setVisibility(View.VISIBLE);
                holder.mRecordBox.setVisibility(View.VISIBLE);
                holder.mBtnPhraseRecord.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.keyboard_collapse_sel));
                break;

        }
    }

    private void showOrderPopup(View v) {

        // The click handler below matches action ids 1 to 4 to the order codes.
        ActionItem recentlyUsed = new ActionItem(1,
                getString(R.string.recently_used), null);
        ActionItem recentlySaved = new ActionItem(2,
                getString(R.string.recently_saved), null);
        ActionItem ascending = new ActionItem(3, getString(R.string.favor_ascending),
                null);
        ActionItem descending = new ActionItem(4,
                getString(R.string.favor_descending), null);

        final QuickAction mQuickAction = new QuickAction(this, QuickAction.VERTICAL);

        mQuickAction.addActionItem(recentlyUsed, true);
        mQuickAction.addActionItem(recentlySaved, true);
        mQuickAction.addActionItem(ascending, true);
        mQuickAction.addActionItem(descending, true);

        mQuickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                    @Override
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {
                        switch (actionId) {
                            case 1:
                                mFavorOrderType = TYPE_RECENTLY_USED;
                                break;
                            case 2:
                                mFavorOrderType = TYPE_RECENTLY_SAVED;
                                break;
                            case 3:
                                mFavorOrderType = TYPE_AZ;
                                break;
                            case 4:
                                mFavorOrderType = TYPE_ZA;
                                break;
                        }

                        // The chosen title becomes the order label, and the list restarts from
                        // page 0 in the new order.
                        mFavorMenu.setText(source.getActionItem(pos).getTitle());
                        loadNote(0);
                    }
                });

        mQuickAction.show(v);

    }

    private void setLoading(boolean isLoading) {
        // Full-screen spinner used only for page 0; it hides the list while shown.
        mLoading_progress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mListView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    private void onBackPress() {
        // Finishes with the slide-out animation; each path that calls setResult ends here.
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left,
                R.anim.anim_slide_out_left);
    }

    private void loadNote(final int page) {
        // Page 0 replaces the whole list, so the full-screen spinner is shown; later pages use
        // only the footer.
        if (page == 0)
            setLoading(true);
        isLoading = true;
        mFooterProgress.setVisibility(View.VISIBLE);
        mCurrentPage = page;
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("searchText", mSearchWord.getText().toString());
            // The adapter receives the same search word that the request sends.
            mAdapter.setWord(mSearchWord.getText().toString());
            jsonParams.put("favoriteSearchYn", isFavorite ? "Y" : "N");
            jsonParams.put("orderType", mFavorOrderType);
            jsonParams.put("page", page);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        mAdapter.setFavorite(isFavorite);

        AutoLoginRequest request = new AutoLoginRequest(this,
                Request.Method.POST, URL_CHAT_NOTE_LIST,
                jsonParams.toString(), new Response.Listener<String>() {

            public void onResponse(String response) {

                mFooterProgress.setVisibility(View.GONE);


                try {

                    // The response body is parsed as a JSON array of ChatNote.
                    List<ChatNote> list = (List<ChatNote>) new Gson().fromJson(response, new TypeToken<ArrayList<ChatNote>>() {
                    }.getType());

                    if (page == 0) {
                        // A null or empty list, or the literal body "false", shows the empty
                        // message for the first page.
                        if (list == null || list.isEmpty() || "false".equals(response)) {
                            mAdapter.setItems(null);
                            setEmpty(true, getString(R.string.empty));
                        } else {
                            mAdapter.setItems(list);
                            mAdapter.setHasMoreItemsEnd(true);
                            // Setting the adapter again puts the list back at the top for a new
                            // first page.
                            mListView.setAdapter(mAdapter);
                            setEmpty(false, null);
                        }
                        setLoading(false);
                    } else {
                        // A later page with no items ends paging: the footer is removed and the
                        // adapter is told there are no more items.
                        if (list != null && !list.isEmpty()) {
                            mAdapter.addItems(list);
                        } else {
                            mListView.removeFooterView(mFooterProgress);
                            mAdapter.setHasMoreItemsEnd(false);
                        }
                    }

                } catch (Exception e1) {
                    // A body that fails to parse counts as an empty first page; for later pages,
                    // the current items stay.
                    setLoading(false);
                    if (page == 0) {
                        mAdapter.setItems(null);
                        setEmpty(true, getString(R.string.empty));
                    }

                }
                // Runs after a success and after a parse failure, so the page counter advances
                // either way.
                isLoading = false;
                mCurrentPage++;

            }

        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

                // Network failures leave mCurrentPage unchanged, so the next scroll retries the
                // same page.
                setLoading(false);
                isLoading = false;
                mFooterProgress.setVisibility(View.GONE);
                Toast.makeText(ChatNoteActivity.this, R.string.network_unstable,
                        Toast.LENGTH_LONG).show();
            }
        });

        TalkApp app = (TalkApp) getApplication();
        // The request goes onto the application's shared queue.
        app.getRequestQueue().add(request);
    }

    public void getFileName(final String data, final Runnable callback) {
        // Makes a saved clip local, stores its path in mAudioFileName, then runs the callback on
        // the UI thread. When external storage is not mounted, nothing happens: no dialog, no
        // download and no callback.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            final String audioUrl = data;

            // The dialog cannot be cancelled by the user; each path in the worker dismisses it.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The download runs on this background thread; the callback is posted to the UI thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        File external_directory = new File(
                                Environment.getExternalStorageDirectory(),
                                "Anygram");
                        // If the folder cannot be created, the worker stops with a toast and the
                        // callback is not run.
                        if (!external_directory.exists()) {
                            if (!external_directory.mkdirs()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        Toast.makeText(
                                                ChatNoteActivity.this,
                                                R.string.image_save_failed_storage,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }
                        }

                        // The file is cached under the last segment of the audio URL
                        File file = null;
                        // Splitting the formatted address on '/' gives the scheme, an empty piece
                        // from '//', the host, the fixed folder, the user id, the note code and
                        // the file name. Index 6 is therefore the file name, and a file name f is
                        // stored as f.wav.
                        file = new File(external_directory, audioUrl.split("/")[6] + AUDIO_RECORDER_FILE_EXT_WAV);

                        // Only missing files are fetched; an existing file with that name is used
                        // as is.
                        if (!file.exists()) {
                            try (InputStream input = new URL(data).openStream();
                                 OutputStream output = new FileOutputStream(file)) {
                                // Copies in 2048-byte chunks until read returns -1 at the end of
                                // the stream; try-with-resources closes both streams.
                                byte[] buffer = new byte[2048];
                                int transferredBytes = 0;

                                while ((transferredBytes = input.read(buffer)) != -1) {
                                    output.write(buffer, 0, transferredBytes);
                                }
                            } catch (IOException e) {
                                // A partial file would be reused as downloaded next time.
                                file.delete();
                                throw e;
                            }
                            // The path is stored before the callback runs, because the callback
                            // reads mAudioFileName.
                            mAudioFileName = file.getPath();
                            progressDialog.dismiss();
                            if (callback != null)
                                runOnUiThread(callback);
                        } else {
                            mAudioFileName = file.getPath();
                            progressDialog.dismiss();
                            if (callback != null)
                                runOnUiThread(callback);
                        }

                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Toast.makeText(ChatNoteActivity.this,
                                        R.string.network_unstable,
                                        Toast.LENGTH_LONG).show();

                            }
                        });
                        // The callback does not run after a failed download or copy.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
