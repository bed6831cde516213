/*
 * Shows a list of phrase-book entries and lets the user hear, record, insert or send a phrase back
 * to the calling chat screen. The list comes from PhraseBookDb in one of three modes chosen by
 * intent extras: favorites, a word search, or one category and language. Each row's record, play,
 * speak, insert and send buttons call back into this activity through PhraseDetailsAdapter
 * listeners. Recording and playback share one MediaPlayer, one recorder, one timer counter and the
 * last touched row holder (mHolder), so one row at a time is served. Insert and send end the
 * activity with a result Intent whose "type" extra tells the caller which action was taken.
 */
package com.velvonia.app.mgf.chat.phrasebook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.adapter.PhraseDetailsAdapter;
import com.velvonia.app.mgf.chat.ChatMessageActivityV2;
import com.velvonia.app.mgf.data.PhraseBook;
import com.velvonia.app.mgf.util.AudioRecorder;
import com.velvonia.app.mgf.util.qab.ActionItem;
import com.velvonia.app.mgf.util.qab.QuickAction;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PhraseBookDetailActivity extends TalkActionBarActivity implements View.OnClickListener, PhraseDetailsAdapter.OnPlayClickListener, PhraseDetailsAdapter.OnInsertClickListener,
        PhraseDetailsAdapter.OnSendClickListener, PhraseDetailsAdapter.OnAudioCloseClickListener, PhraseDetailsAdapter.OnRecordClickListener,
        PhraseDetailsAdapter.OnSpeakClickListener {
    //state for phrase recording
    public static final int REC_STOP = 0;
    /**
     * Values for mPhraseRecState; onRecordClicked steps through REC_STOP, RECORDING and
     * REC_COMPLETE, and setRecordState maps three of them to row layouts.
     */
    public static final int RECORDING = 1;
    public static final int REC_PLAY = 2;
    public static final int REC_PAUSE = 3;
    public static final int REC_RE_PLAY = 4;
    public static final int REC_COMPLETE = 5;
    //state for play recording
    public static final int PLAY_STOP = 0;
    /**
     * Values for mPlayerState; PLAYING keeps the two play handlers reposting themselves.
     */
    public static final int PLAYING = 1;
    public static final int PLAY_PAUSE = 2;
    /**
     * Favorite sort orders; their values are also the action ids of the sort popup, so the chosen
     * id is passed straight to getFavorPhraseList.
     */
    private static final int TYPE_RECENTLY_USED = 1;
    private static final int TYPE_RECENTLY_SAVED = 2;
    private static final int TYPE_AZ = 3;
    private static final int TYPE_ZA = 4;
    /**
     * Folder created under external storage to hold the recorded WAV files.
     */
    private static final String AUDIO_RECORDER_FOLDER = "Anygram";
    private static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";
    /**
     * Sort order used for the favorites query; starts as recently used and changes only through
     * the sort popup.
     */
    private int mFavorOrderType = TYPE_RECENTLY_USED;
    private boolean isSearch = false;
    private boolean isFavorite = false;
    private TextView mEmptyText;
    private PhraseBookDb mDb;
    private PhraseDetailsAdapter mAdapter;
    private ListView mListView;
    private String mCategoryCd;
    private String mLanguageCd;
    private String mTargetLanguageCd;
    private int mPhraseRecState = REC_STOP;
    /**
     * Play button state machine used by onPlayClicked: REC_PLAY or PLAY_STOP starts playback,
     * REC_PAUSE pauses it, REC_RE_PLAY resumes it.
     */
    private int mPhrasePlayState = REC_PLAY;
    private String mTitle;
    //play
    private MediaPlayer mMediaPlayer;
    private int mPlayerState = PLAY_STOP;
    //sync timer for phrase recorder
    private int MAX_RECORDING_TIME = 1000 * 60;
    /**
     * Elapsed recording time, advanced 100 ms per timer tick; it is also shown again after
     * playback ends and sent as the "time" extra.
     */
    private int mCurRecTimeMs = 0;
    /**
     * Cleared by a second tap on record; the recording handler sees false on its next tick and
     * stops the recorder.
     */
    private boolean isPhraseRecording = false;
    private String mWord;
    //recorder
    private PowerManager.WakeLock wl;
    /**
     * Holder of the row last used for record, play or close; the handlers write timer text into
     * it, so it must be set before any timer starts.
     */
    private PhraseDetailsAdapter.ViewHolder mHolder;
    //ui components
    private ProgressBar mLoading_progress;
    private RelativeLayout mTopFavor;
    private TextView mFavorMenu;
    private TextView mFavorCount;
    private File mAudioFile;
    private String mAudioFileName;
    /**
     * Writes the WAV file on its own thread; stopRecording ends that thread's work.
     */
    private AudioRecorder mRecorder;
    private Dialog mTTSDialog;
    private TextToSpeech textToSpeech;
    private String googleTtsPackage = "com.google.android.tts";

    /**
     * While mPlayerState is PLAYING this only reposts itself every 200 ms; it touches no view.
     */
    Handler mPlayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mPlayerState == PLAYING) {
                mPlayHandler.sendEmptyMessageDelayed(0, 200);
            }
        }
    };
    /**
     * Playback ticker: every 200 ms it shows the player's current position in green on mHolder's
     * time label, and it stops once mPlayerState leaves PLAYING or its messages are removed.
     */
    Handler mPhrasePlayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mPlayerState == PLAYING) {
                mPhrasePlayHandler.sendEmptyMessageDelayed(0, 200);
                mHolder.mRecordTime.setText(ChatMessageActivityV2.getTimeString(mMediaPlayer.getCurrentPosition(), ContextCompat.getColor(PhraseBookDetailActivity.this, R.color.green)));
            }
        }
    };
    /**
     * Recording ticker: it adds 100 ms before testing, so the label shows 100, 200 and so on, and
     * on the tick where the count reaches 60000 (the 600th) it stops the recording. A cleared
     * isPhraseRecording also sends it to stopPhraseRecording, so a user stop takes effect up to
     * 100 ms later.
     */
    Handler mPhraseRecordingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mCurRecTimeMs = mCurRecTimeMs + 100;
            if (isPhraseRecording && mCurRecTimeMs < MAX_RECORDING_TIME) {
                mHolder.mRecordTime.setText(ChatMessageActivityV2.getTimeString(mCurRecTimeMs, ContextCompat.getColor(PhraseBookDetailActivity.this, R.color.red)));
                mPhraseRecordingHandler.sendEmptyMessageDelayed(0, 100);
            } else {
                stopPhraseRecording(mHolder);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phrasebook_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }
        // Favorite and search modes need no category or language; the plain category mode needs
        // both.
        isFavorite = intent.getBooleanExtra("isFavorite", false);
        isSearch = intent.getBooleanExtra("isSearch", false);
        mWord = intent.getStringExtra("word");
        mCategoryCd = intent.getStringExtra("categoryCd");
        mLanguageCd = intent.getStringExtra("languageCd");
        mTargetLanguageCd = intent.getStringExtra("targetLanguageCd");
        if (!isFavorite && !isSearch) {
            if (mCategoryCd == null || mLanguageCd == null) {
                finish();
            }
        }
        mTitle = intent.getStringExtra("title");
        // The title comes from the caller; the action bar exists only once the toolbar has been
        // set as support action bar above.
        getSupportActionBar().setTitle(mTitle);
        invalidateOptionsMenu();
        // The database singleton must be initialized and opened before mDb is read, because
        // refreshListView below queries it straight away.
        PhraseBookDb.initializeInstance(new PhraseBookDbHelper(this), this);
        PhraseBookDb.getInstance().openDatabase();
        mDb = PhraseBookDb.getInstance();
        // One reusable title-less dialog for text-to-speech; textToSpeechDialog refills and
        // rewires it on every speak request.
        mTTSDialog = new Dialog(this);
        mTTSDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTTSDialog.setContentView(R.layout.dlg_tts);
        mListView = (ListView) findViewById(R.id.list);
        mMediaPlayer = new MediaPlayer();
        mEmptyText = (TextView) findViewById(R.id.empty_text);
        initTextToSpeech();
        //init listview/adapter
        mListView = (ListView) findViewById(R.id.phrase_list);
        mAdapter = new PhraseDetailsAdapter(this);
        mAdapter.setOnAudioCloseClickListener(this);
        mAdapter.setOnInsertClickListener(this);
        mAdapter.setOnSendClickListener(this);
        mAdapter.setOnPlayClickListener(this);
        mAdapter.setOnRecordClickListener(this);
        mAdapter.setOnSpeakClickListener(this);
        // The target language is handed to the adapter, which passes it back in onSpeakClicked to
        // pick the speech locale.
        mAdapter.setTargetLang(mTargetLanguageCd);
        //init ui components
        mTopFavor = (RelativeLayout) findViewById(R.id.favorite_top);
        mFavorMenu = (TextView) findViewById(R.id.favor_order);
        mFavorCount = (TextView) findViewById(R.id.favor_count);
        mFavorMenu.setOnClickListener(this);
        mLoading_progress = (ProgressBar) findViewById(R.id.loading_progress);
        // The list is loaded before the adapter is attached, so the first layout already has the
        // items.
        refreshListView();
        //init listview
        mListView.setAdapter(mAdapter);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Screen-bright wake lock, acquired only while a phrase is being recorded and released in
        // stopPhraseRecording.
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
    }

    /**
     * Hides both the progress bar and the list and shows the given text in their place.
     */
    private void setEmpty(String str) {
        mLoading_progress.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.VISIBLE);
        mEmptyText.setText(str);
    }

    /**
     * Picks the query by mode: favorites use the current sort order, search uses mWord and shows
     * the empty text when nothing matches, and the default mode loads one category in one
     * language.
     */
    private void refreshListView() {
        setLoading(true);
        if (isFavorite) {
            mAdapter.setItems(mDb.getFavorPhraseList(mFavorOrderType));
            mAdapter.setFavorite();
        } else if (isSearch) {
            List<PhraseBook> list = mDb.getSearchList(mWord);
            if (list.size() < 1) {
                setEmpty(getString(R.string.empty));
            } else {
                mEmptyText.setVisibility(View.GONE);
            }
            mAdapter.setItems(list);
            mAdapter.setWord(mWord);
        } else {
            mAdapter.setItems(mDb.getPhraseBookList(mCategoryCd, mLanguageCd));
        }
        setLoading(false);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPress();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        onBackPress();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.favor_order:
                showOrderPopup(v);
                break;
        }
    }

    @Override
    public void onInsertClicked(String text) {
        Intent data = new Intent();
        data.putExtra("type", 3);
        data.putExtra("target", text);
        data.putExtra("sourceLanguage", mLanguageCd);
        data.putExtra("targetLanguage", mTargetLanguageCd);
        setResult(RESULT_OK, data);
        onBackPress();
    }

    @Override
    public void onSendClicked(String sCont, String tCont, boolean isAudio) {
        Intent data = new Intent();
        if (isAudio) {
            data.putExtra("type", 2);
        } else {
            data.putExtra("type", 1);
        }
        data.putExtra("source", sCont);
        data.putExtra("target", tCont);
        data.putExtra("audio", mAudioFileName);
        data.putExtra("time", mCurRecTimeMs);
        data.putExtra("sourceLanguage", mLanguageCd);
        data.putExtra("targetLanguage", mTargetLanguageCd);
        setResult(RESULT_OK, data);
        onBackPress();
    }

    @Override
    public void onSpeakClicked(String text, String targetLanguage) {
        // The language code from the row becomes the speech locale before the dialog starts
        // speaking.
        Locale locale = new Locale(targetLanguage);
        textToSpeech.setLanguage(locale);
        textToSpeechDialog(text);
    }

    @Override
    public void onAudioCloseClicked(PhraseDetailsAdapter.ViewHolder holder) {
        mHolder = holder;
        resetPhraseRecord(holder);
    }

    private void startPhraseRecording() {
        // Files go to a folder under external storage, created on first use.
        String path = Environment.getExternalStorageDirectory().getPath();
        File myDirectory = new File(path, AUDIO_RECORDER_FOLDER);
        if (!myDirectory.exists()) {
            myDirectory.mkdirs();
        }
        wl.acquire();
        // The file name is the current time in milliseconds plus ".wav", so each recording gets a
        // new file.
        mAudioFileName = myDirectory.getAbsolutePath() + "/" + System.currentTimeMillis() + AUDIO_RECORDER_FILE_EXT_WAV;
        mRecorder = new AudioRecorder(mAudioFileName, null);
        Thread recordingThread = new Thread(mRecorder);
        recordingThread.start();
        // The counter is reset and the flag raised before the first tick is queued 100 ms later,
        // so the ticker starts from zero.
        mCurRecTimeMs = 0;
        isPhraseRecording = true;
        mPhraseRecordingHandler.sendEmptyMessageDelayed(0, 100);
    }

    private void stopPhraseRecording(PhraseDetailsAdapter.ViewHolder holder) {
        // Pending ticks are removed first so the ticker cannot call this method a second time.
        mPhraseRecordingHandler.removeMessages(0);
        isPhraseRecording = false;
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        setRecordState(REC_COMPLETE, holder);
        // Only when a recorder exists is the finished file kept in mAudioFile, which onPlayClicked
        // later plays.
        if (mRecorder != null) {
            mRecorder.stopRecording();
            mAudioFile = new File(mAudioFileName);
            mPhraseRecState = REC_COMPLETE;
        }
    }

    /**
     * Returns the row to its idle state: stops a running recording, resets both state machines,
     * cancels both tickers, stops the player, zeroes the time label and deletes the recorded file.
     */
    private void resetPhraseRecord(PhraseDetailsAdapter.ViewHolder holder) {
        if (mRecorder != null && isPhraseRecording) {
            stopPhraseRecording(holder);
            isPhraseRecording = false;
        }
        // Both state machines are reset before the file is deleted, so the next play or record tap
        // starts a fresh cycle.
        mPhrasePlayState = REC_PLAY;
        mPhraseRecState = REC_STOP;
        if (mPhrasePlayHandler != null) {
            mPhrasePlayHandler.removeMessages(0);
        }
        if (mPhraseRecordingHandler != null) {
            mPhraseRecordingHandler.removeMessages(0);
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        holder.mRecordBox.setVisibility(View.GONE);
        holder.mRecordTime.setText(ChatMessageActivityV2.getTimeString(0, ContextCompat.getColor(this, R.color.red)));
        holder.mPlayRecord.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.record_play));
        holder.mBtnPhraseRecord.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selector_btn_phrasebook_record));
        // mAudioFile is dropped after deletion so a later reset does not try to delete it again.
        if (mAudioFile != null) {
            if (mAudioFile.exists()) {
                mAudioFile.delete();
            }
            mAudioFile = null;
        }
    }

    private void playAudio(final PhraseDetailsAdapter.ViewHolder holder, Uri uri) {
        // reset lets the single player be reused for each new clip; preparation is asynchronous,
        // so start happens in the prepared callback.
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(PhraseBookDetailActivity.this, uri);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The position ticker is queued only once the player has actually started.
                    mMediaPlayer.start();
                    mPhrasePlayHandler.sendEmptyMessageDelayed(0, 200);
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // PLAY_STOP puts onPlayClicked back on its start branch, so the next tap plays
                    // the clip from the start.
                    mPhrasePlayState = PLAY_STOP;
                    mPhrasePlayHandler.removeMessages(0);
                    // After playback the label goes back to the recorded length in red instead of
                    // the last position.
                    holder.mRecordTime.setText(ChatMessageActivityV2.getTimeString(mCurRecTimeMs, ContextCompat.getColor(PhraseBookDetailActivity.this, R.color.red)));
                    holder.mPlayRecord.setImageDrawable(ContextCompat.getDrawable(PhraseBookDetailActivity.this, R.drawable.record_play));
                }
            });
        } catch (IOException e) {
            // A data source that cannot be set shows a short error toast and leaves the player
            // unprepared.
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    //tts
    private UtteranceProgressListener ttsListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            if (mTTSDialog != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView positivebutton = (TextView) mTTSDialog.findViewById(R.id.positiveButton);
                        positivebutton.setText(getString(R.string.stop));
                    }
                });
            }
        }

        @Override
        public void onDone(String utteranceId) {
            if (mTTSDialog != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView positivebutton = (TextView) mTTSDialog.findViewById(R.id.positiveButton);
                        positivebutton.setText(getString(R.string.play));
                    }
                });
            }
        }

        @Override
        public void onError(String utteranceId) {

        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            super.onError(utteranceId, errorCode);
        }
    };

    /**
     * Completion listener used on API levels older than ICE_CREAM_SANDWICH_MR1, where the progress
     * listener is not available.
     */
    private TextToSpeech.OnUtteranceCompletedListener ttsOldListener = new TextToSpeech.OnUtteranceCompletedListener() {
        @Override
        public void onUtteranceCompleted(String s) {
            if (mTTSDialog != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView positivebutton = (TextView) mTTSDialog.findViewById(R.id.positiveButton);
                        positivebutton.setText(getString(R.string.play));
                    }
                });
            }
        }
    };

    //tts
    private void initTextToSpeech() {
        // Setup finishes asynchronously in onInit; if the engine named by googleTtsPackage is
        // missing the user is asked to install it, otherwise it is selected and a listener
        // matching the API level is attached.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    if (!ChatMessageActivityV2.isPackageInstalled(
                            getPackageManager(), googleTtsPackage)) {
                        confirmDialog();
                    } else {
                        textToSpeech.setEngineByPackageName(googleTtsPackage);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            textToSpeech.setOnUtteranceProgressListener(ttsListener);
                        } else {
                            textToSpeech.setOnUtteranceCompletedListener(ttsOldListener);
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks the user to install the speech engine; yes opens its store listing and no selects the
     * engine only if it is installed by then.
     */
    private void confirmDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.tts_title));
        dialogBuilder.setMessage(getString(R.string.tts_content));
        dialogBuilder.setPositiveButton(
                android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + googleTtsPackage));
                            startActivity(intent);
                        } catch (ActivityNotFoundException exception) {
                            dialog.dismiss();
                        }
                    }
                }
        );
        dialogBuilder.setNegativeButton(
                android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ChatMessageActivityV2.isPackageInstalled(
                                getPackageManager(), googleTtsPackage)) {
                            textToSpeech.setEngineByPackageName(googleTtsPackage);
                        }
                    }
                }
        );
        dialogBuilder.show();
    }

    /**
     * Fills the shared dialog with the phrase, wires its buttons, shows it and starts speaking at
     * once; QUEUE_FLUSH drops any speech still queued.
     */
    private void textToSpeechDialog(final String text) {
        final TextView textContent1 = (TextView) mTTSDialog.findViewById(R.id.text_content);
        textContent1.setText(text);
        View negativebutton = mTTSDialog.findViewById(R.id.negativeButton);
        negativebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textToSpeech.stop();
                if (mTTSDialog != null && mTTSDialog.isShowing()) {
                    mTTSDialog.dismiss();
                }
            }
        });
        View positivebutton = mTTSDialog.findViewById(R.id.positiveButton);
        positivebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own label decides the action: if it reads the stop string, speech
                // stops, otherwise the phrase is spoken again.
                TextView textView = (TextView) v;
                if (textView.getText().equals(getString(R.string.stop))) {
                    textToSpeech.stop();
                    textView.setText(getString(R.string.play));
                } else {
                    // From LOLLIPOP on, speak takes a Bundle and an utterance ID; older levels
                    // take a HashMap. The ID lets the engine report progress for the utterance.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Bundle bundle = new Bundle();
                        // Each utterance ID is "ID" plus the current time in milliseconds.
                        bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID" + System.currentTimeMillis());
                        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, bundle.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
                    } else {
                        HashMap<String, String> myHashAlarm = Maps.newHashMap();
                        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID" + System.currentTimeMillis());
                        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                    }
                    textView.setText(getString(R.string.stop));
                }
            }
        });
        // The dialog is shown only if it is not already open, since it is reused across requests.
        if (mTTSDialog != null && !mTTSDialog.isShowing()) {
            mTTSDialog.show();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle bundle = new Bundle();
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID" + System.currentTimeMillis());
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, bundle.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
        } else {
            HashMap<String, String> myHashAlarm = Maps.newHashMap();
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID" + System.currentTimeMillis());
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        }
    }

    @Override
    public void onPlayClicked(PhraseDetailsAdapter.ViewHolder holder) {
        mHolder = holder;
        if (mPhrasePlayState == REC_PLAY || mPhrasePlayState == PLAY_STOP) {
            holder.mPlayRecord.setImageResource(R.drawable.record_pause);
            mPlayerState = PLAYING;
            playAudio(holder, Uri.fromFile(mAudioFile));
            mPhrasePlayState = REC_PAUSE;
        } else if (mPhrasePlayState == REC_PAUSE) {
            mPhrasePlayHandler.removeMessages(0);
            mMediaPlayer.pause();
            holder.mPlayRecord.setImageResource(R.drawable.record_play);
            mPhrasePlayState = REC_RE_PLAY;
        } else if (mPhrasePlayState == REC_RE_PLAY) {
            mPlayerState = PLAYING;
            // Resuming restarts the position ticker removed when pausing.
            mPhrasePlayHandler.sendEmptyMessageDelayed(0, 200);
            holder.mPlayRecord.setImageResource(R.drawable.record_pause);
            mMediaPlayer.start();
            mPhrasePlayState = REC_PAUSE;
        }
    }

    @Override
    public void onRecordClicked(PhraseBook phraseBook, PhraseDetailsAdapter.ViewHolder holder) {
        mHolder = holder;
        if (mPhraseRecState == REC_STOP) {
            startPhraseRecording();
            setRecordState(RECORDING, holder);
            mPhraseRecState = RECORDING;
        } else if (mPhraseRecState == RECORDING) {
            isPhraseRecording = false;
            mPhraseRecState = REC_COMPLETE;
        } else if (mPhraseRecState == REC_COMPLETE) {
            isPhraseRecording = false;
            mPhraseRecState = REC_STOP;
            setRecordState(REC_STOP, holder);
            resetPhraseRecord(holder);
        }
    }

    /**
     * Maps a recording state to the row's buttons: idle hides the audio box, recording hides play
     * and send while showing the box, and complete shows play, send and the box together.
     */
    private void setRecordState(int state, PhraseDetailsAdapter.ViewHolder holder) {
        switch (state) {
            case REC_STOP:
                holder.mPlayRecord.setVisibility(View.VISIBLE);
                holder.mSendRecord.setVisibility(View.VISIBLE);
                holder.mBtnPhraseRecord.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selector_btn_phrasebook_record));
                holder.mRecordBox.setVisibility(View.GONE);
                break;
            case RECORDING:
                holder.mBtnPhraseRecord.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selector_btn_phrasebook_recording));
                holder.mPlayRecord.setVisibility(View.GONE);
                holder.mSendRecord.setVisibility(View.GONE);
                holder.mRecordBox.setVisibility(View.VISIBLE);
                break;
            case REC_COMPLETE:
                holder.mPlayRecord.setVisibility(View.VISIBLE);
                holder.mSendRecord.setVisibility(View.VISIBLE);
                holder.mRecordBox.setVisibility(View.VISIBLE);
                holder.mBtnPhraseRecord.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.keyboard_collapse_sel));
                break;
        }
    }

    /**
     * Builds a four-entry sort popup whose action ids equal the TYPE_ constants; a choice reloads
     * the favorites in that order, updates the label and count, and reattaches the adapter.
     */
    private void showOrderPopup(View v) {
        ActionItem recentlyUsed = new ActionItem(TYPE_RECENTLY_USED, getString(R.string.recently_used), null);
        ActionItem recentlySaved = new ActionItem(TYPE_RECENTLY_SAVED, getString(R.string.recently_saved), null);
        ActionItem ascending = new ActionItem(TYPE_AZ, getString(R.string.favor_ascending), null);
        ActionItem descending = new ActionItem(TYPE_ZA, getString(R.string.favor_descending), null);
        final QuickAction mQuickAction = new QuickAction(this, QuickAction.VERTICAL);
        mQuickAction.addActionItem(recentlyUsed, true);
        mQuickAction.addActionItem(recentlySaved, true);
        mQuickAction.addActionItem(ascending, true);
        mQuickAction.addActionItem(descending, true);
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                mFavorOrderType = actionId;
                mFavorMenu.setText(quickAction.getActionItem(pos).getTitle());
                setLoading(true);
                List<PhraseBook> list = mDb.getFavorPhraseList(mFavorOrderType);
                mFavorCount.setText(getString(R.string.favor_count, String.valueOf(list.size())));
                mAdapter.setItems(list);
                mListView.setAdapter(mAdapter);
                setLoading(false);
            }
        });
        mQuickAction.show(v);
    }

    /**
     * Swaps between the progress bar and the list; the favorites header stays visible only in
     * favorite mode.
     */
    private void setLoading(boolean isProgress) {
        if (isFavorite) {
            mLoading_progress.setVisibility(isProgress ? View.VISIBLE : View.GONE);
            mListView.setVisibility(isProgress ? View.GONE : View.VISIBLE);
            mTopFavor.setVisibility(View.VISIBLE);
        } else if (isSearch) {
            mLoading_progress.setVisibility(isProgress ? View.VISIBLE : View.GONE);
            mListView.setVisibility(isProgress ? View.GONE : View.VISIBLE);
            mTopFavor.setVisibility(View.GONE);
        } else {
            mLoading_progress.setVisibility(isProgress ? View.VISIBLE : View.GONE);
            mListView.setVisibility(isProgress ? View.GONE : View.VISIBLE);
            mTopFavor.setVisibility(View.GONE);
        }
    }

    /**
     * Ends the activity with the slide transition; insert, send, the up arrow and back all close
     * the screen through here.
     */
    private void onBackPress() {
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left,
                R.anim.anim_slide_out_left);
    }
}
