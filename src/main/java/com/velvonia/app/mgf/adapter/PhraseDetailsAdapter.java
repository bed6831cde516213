/*
 * Shows a list of phrases and lets the user expand each one into its translation, then act on that
 * translation. Tapping a row's text posts the phrase code and mTargetLang to the server and parses
 * the reply into mTargetPhrase. It also merges favorite and note flags from the local PhraseBookDb
 * and fills the row's detail box. mTargetPhrase is one field shared by all rows and is overwritten
 * by each load. The send, insert, speak, record, favorite and note handlers read it, and most of
 * them return early until some row has loaded. setItems and setTargetLang must be called before
 * the list is shown and before a row is tapped. Favorites live only in the local database. Notes
 * go to the server first and are written to the database only after a reply arrives.
 */
package com.velvonia.app.mgf.adapter;

import android.Manifest;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.phrasebook.PhraseBookDb;
import com.velvonia.app.mgf.chat.phrasebook.PhraseBookDbHelper;
import com.velvonia.app.mgf.data.PhraseBook;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.permission.PermissionChecker;
import com.velvonia.app.mgf.util.tedpermission.PermissionListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is also the single click listener for every button in every row. Each button carries
 * three tags: its row's PhraseBook as the plain tag, and the row's ViewHolder and position under
 * two keyed tags. onClick reads these tags back to find its row.
 */
public class PhraseDetailsAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Endpoint that returns the translated detail for a phrase code and a language code; Gson
     * parses the reply as one PhraseBook.
     */
    private static final String URL_PHRASEBOOK = "https://lb.phrase-service.example:9002/phrasebook/detail";

    /**
     * Resource ids used as keys for View.setTag(int, Object), so the holder and position tags can
     * sit beside the plain PhraseBook tag on the same view.
     */
    private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;
    private static final int TAG_KEY_POSITION = R.id.position;

    /**
     * Assigned only by setItems, and getCount reads its size, so setItems must run before the
     * adapter is attached.
     */
    private List<PhraseBook> phraseBookList;
    /**
     * Once set to true it stays true. It makes unfavoriting remove the row, and makes note updates
     * save under the phrase's own languageCd instead of mTargetLang.
     */
    private boolean isFavorite = false;
    private OnSpeakClickListener mOnSpeakClickListener;
    private OnAudioCloseClickListener mOnAudioCloseClickListener;
    private OnRecordClickListener mOnRecordClickListener;
    private OnPlayClickListener mOnPlayClickListener;
    private OnSendClickListener mOnSendClickListener;
    private OnInsertClickListener mOnInsertClickListener;
    private String mTargetLang;
    /**
     * Holds the reply from the latest successful loadPhraseBook, whichever row it was for. The
     * send, insert, speak, favorite and note handlers return early while it is null.
     */
    private PhraseBook mTargetPhrase;
    /**
     * Search term whose first case-insensitive match is coloured in each row's text; when it is
     * null, text is shown plainly.
     */
    private String word;
    private Context mContext;
    private PhraseBookDb mDb;

    /**
     * Initialises the PhraseBookDb singleton with a helper for this context and opens it, then
     * keeps the instance, because every favorite and note lookup below goes through mDb.
     */
    public PhraseDetailsAdapter(Context context) {
        this.mContext = context;
        PhraseBookDb.initializeInstance(new PhraseBookDbHelper(context), context);
        PhraseBookDb.getInstance().openDatabase();
        mDb = PhraseBookDb.getInstance();
    }

    /**
     * There is no setter back to false, so a call to this puts the adapter in favorites mode for
     * its whole life.
     */
    public void setFavorite() {
        this.isFavorite = true;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void setOnPlayClickListener(OnPlayClickListener onPlayClickListener) {
        this.mOnPlayClickListener = onPlayClickListener;
    }

    public void setOnAudioCloseClickListener(OnAudioCloseClickListener onAudioCloseClickListener) {
        this.mOnAudioCloseClickListener = onAudioCloseClickListener;
    }

    public void setOnSpeakClickListener(OnSpeakClickListener onSpeakClickListener) {
        this.mOnSpeakClickListener = onSpeakClickListener;
    }

    public void setOnRecordClickListener(OnRecordClickListener onRecordClickListener) {
        this.mOnRecordClickListener = onRecordClickListener;
    }

    public void setOnInsertClickListener(OnInsertClickListener onInsertClickListener) {
        this.mOnInsertClickListener = onInsertClickListener;
    }

    public void setOnSendClickListener(OnSendClickListener onSendClickListener) {
        this.mOnSendClickListener = onSendClickListener;
    }

    /**
     * Dispatches on the clicked view's id. The cast of the position tag needs that keyed tag to be
     * present, and getView sets it on every view that gets this listener.
     */
    @Override
    public void onClick(final View view) {
        ViewHolder holder = (ViewHolder) view.getTag(TAG_KEY_VIEW_HOLDER);
        int position = (int) view.getTag(TAG_KEY_POSITION);
        PhraseBook phraseBook;
        switch (view.getId()) {
            // Closes any open audio panel first. It then hands the row's source phrase and the
            // loaded translation to the listener, and isRecord false marks a text send.
            case R.id.phrase_send:
                if (mOnAudioCloseClickListener != null) {
                    ViewHolder viewHolder = (ViewHolder) view.getTag(TAG_KEY_VIEW_HOLDER);
                    mOnAudioCloseClickListener.onAudioCloseClicked(viewHolder);
                }
                if (mOnSendClickListener != null) {
                    // Returning here skips only the send; the audio close above has already run.
                    if(mTargetPhrase == null) {
                        return;
                    }
                    PhraseBook phrase = (PhraseBook) view.getTag();
                    mOnSendClickListener.onSendClicked(phrase.phrase, mTargetPhrase.phrase, false);
                }
                break;
            // Inserts only the translated text. The audio close after it is skipped when the early
            // return fires.
            case R.id.phrase_select:
                if (mOnInsertClickListener != null) {
                    if(mTargetPhrase == null) {
                        return;
                    }
                    mOnInsertClickListener.onInsertClicked(mTargetPhrase.phrase);
                }
                if (mOnAudioCloseClickListener != null) {
                    ViewHolder viewHolder = (ViewHolder) view.getTag(TAG_KEY_VIEW_HOLDER);
                    mOnAudioCloseClickListener.onAudioCloseClicked(viewHolder);
                }
                break;
            case R.id.phrase_listen:
                // Speaks the translated text in mTargetLang, so both must already be known.
                if (mOnSpeakClickListener != null) {
                    if(mTargetLang == null || mTargetPhrase == null) {
                        return;
                    }
                    mOnSpeakClickListener.onSpeakClicked(mTargetPhrase.phrase, mTargetLang);
                }
                break;
            // Tap on the phrase text itself. notifyDataSetChanged rebinds rows, and getView hides
            // every detail box, so any other expanded row collapses.
            case R.id.content:
                if (mOnAudioCloseClickListener != null) {
                    ViewHolder viewHolder = (ViewHolder) view.getTag(TAG_KEY_VIEW_HOLDER);
                    mOnAudioCloseClickListener.onAudioCloseClicked(viewHolder);
                    notifyDataSetChanged();
                }
                // The detail box is hidden and the spinner shown while the request runs; the
                // callback undoes the spinner on both success and error.
                holder.mDetailBox.setVisibility(View.GONE);
                holder.mProgress.setVisibility(View.VISIBLE);
                final ViewHolder detailHolder = holder;
                final PhraseBook source = (PhraseBook) view.getTag();
                loadPhraseBook(holder, mTargetLang, source, new Runnable() {
                    @Override
                    public void run() {
                        // The holder may have been recycled for another item before the reply
                        // came. The box is re-shown only if the text view still carries this exact
                        // source object, compared by identity.
                        if (detailHolder.phrase.getTag() == source) {
                            detailHolder.mDetailBox.setVisibility(View.VISIBLE);
                        }
                        detailHolder.mProgress.setVisibility(View.GONE);
                    }
                });
                break;
            case R.id.phrase_record:
                // Asks for audio recording and storage permissions. The record listener runs only
                // from the granted callback and receives mTargetPhrase as it is at grant time, not
                // at tap time.
                PermissionChecker permissionChecker = PermissionChecker.getInstance();
                permissionChecker.setPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissionChecker.setMessage(mContext.getString(R.string.permission_denied_record_audio));
                permissionChecker.setListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Log.d("Permission", "onPermissionGranted");
                        if (mOnRecordClickListener != null) {
                            ViewHolder viewHolder = (ViewHolder) view.getTag(TAG_KEY_VIEW_HOLDER);
                            mOnRecordClickListener.onRecordClicked(mTargetPhrase, viewHolder);
                        }
                    }
                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissionList) {
                        String denied = deniedPermissionList.toString();
                        Log.d("Permission", "onPermissionDenied, list=" + denied);
                    }
                });
                permissionChecker.checkPermissions(mContext);
                break;
            case R.id.phrase_record_send:
                if (mOnSendClickListener != null) {
                    // Both texts are null and isRecord is true, so the listener has to take the
                    // recorded content from its own state.
                    mOnSendClickListener.onSendClicked(null, null, true);
                }
                break;
            case R.id.phrase_record_play:
                if (mOnPlayClickListener != null) {
                    ViewHolder viewHolder = (ViewHolder) view.getTag(TAG_KEY_VIEW_HOLDER);
                    mOnPlayClickListener.onPlayClicked(viewHolder);
                }
                break;
            case R.id.btn_phrase_detail_favorite:
                // The tapped item's flags are first refreshed from the database row for its
                // phraseCd and mTargetLang, so the toggle starts from the stored state rather than
                // from the list copy.
                PhraseBook favoritePhrase = (PhraseBook) view.getTag();
                final PhraseBook phraseFavorite = mDb.getPhraseBookInfo(favoritePhrase.phraseCd, mTargetLang);
                if(phraseFavorite != null){
                    favoritePhrase.isFavorite = phraseFavorite.isFavorite;
                    favoritePhrase.isNote = phraseFavorite.isNote;
                }
                if (favoritePhrase != null) {
                    if(mTargetPhrase == null) {
                        return;
                    }
                    // Example: stored isFavorite true becomes false, is saved, and the button is
                    // deselected. In favorites mode the row at this position is then removed from
                    // the list and the list redraws.
                    favoritePhrase.isFavorite = !favoritePhrase.isFavorite;
                    mDb.setFavorite(favoritePhrase,mTargetLang);
                    holder.btnFavor.setSelected(favoritePhrase.isFavorite);
                    if(isFavorite) {
                        phraseBookList.remove(position);
                        notifyDataSetChanged();
                    }
                }
                break;
            case R.id.btn_phrase_detail_note:
                // Note toggle. The same database refresh decides whether isNote is true, which
                // chooses between deleting and adding the note on the server.
                phraseBook = (PhraseBook) view.getTag();
                PhraseBook phraseNote = mDb.getPhraseBookInfo(phraseBook.phraseCd, mTargetLang);
                if(phraseNote != null){
                    phraseBook.isFavorite = phraseNote.isFavorite;
                    phraseBook.isNote = phraseNote.isNote;
                }
                final PhraseBook selectedPhrase = phraseBook;
                if (selectedPhrase != null) {
                    if(mTargetPhrase == null) {
                        return;
                    }
                    // A spinner replaces the note button until the request finishes; both
                    // callbacks restore the button.
                    holder.mNoteProgressBar.setVisibility(View.VISIBLE);
                    holder.mBtnPhraseNote.setVisibility(View.INVISIBLE);
                    final ViewHolder viewHolder = holder;
                    if (selectedPhrase.isNote) {
                        deleteNote(selectedPhrase, new Runnable() {
                            @Override
                            public void run() {
                                viewHolder.mNoteProgressBar.setVisibility(View.GONE);
                                viewHolder.mBtnPhraseNote.setVisibility(View.VISIBLE);
                                // selectedPhrase.isNote changes only in a success handler, so
                                // after a failed request the button shows the old state again.
                                viewHolder.btnNote.setSelected(selectedPhrase.isNote);
                                // Copies the note code into the list entry at this row's position;
                                // after a successful delete that code is 0.
                                PhraseBook item = phraseBookList.get(position);
                                item.noteCd = selectedPhrase.noteCd;
                                phraseBookList.set(position, item);
                            }
                        });
                    } else {
                        addNote(selectedPhrase, position, new Runnable() {
                            @Override
                            public void run() {
                                viewHolder.mNoteProgressBar.setVisibility(View.GONE);
                                viewHolder.mBtnPhraseNote.setVisibility(View.VISIBLE);
                                viewHolder.btnNote.setSelected(selectedPhrase.isNote);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Keeps the given list by reference. In favorites mode, removals in onClick change this same
     * list object.
     */
    public void setItems(List<PhraseBook> phraseBookList) {
        this.phraseBookList = phraseBookList;
        notifyDataSetChanged();
    }

    public void setTargetLang(String targetLang) {
        mTargetLang = targetLang;
    }

    @Override
    public int getCount() {
        return phraseBookList.size();
    }

    @Override
    public Object getItem(int position) {
        return phraseBookList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when favorites mode removes a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_phrasebook_details, null);

            holder = new ViewHolder();

            holder.mDetailBox = (RelativeLayout) convertView.findViewById(R.id.phrase_book_detail_box);
            holder.mRecordBox = (RelativeLayout) convertView.findViewById(R.id.phrase_record_box);
            holder.mRecordTime = (TextView) convertView.findViewById(R.id.record_time);
            holder.mProgress = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            holder.mNoteProgressBar = (ProgressBar) convertView.findViewById(R.id.note_progress);
            holder.mBtnPhraseListen = (ImageButton) convertView.findViewById(R.id.phrase_listen);
            holder.mBtnPhraseRecord = (ImageButton) convertView.findViewById(R.id.phrase_record);
            holder.mBtnPhraseInsert = (ImageButton) convertView.findViewById(R.id.phrase_select);
            holder.mBtnPhraseSend = (ImageButton) convertView.findViewById(R.id.phrase_send);
            holder.mBtnPhraseNote = (ImageButton) convertView.findViewById(R.id.btn_phrase_detail_note);
            // mBtnPhraseFavorite and btnFavor are looked up by the same id, so they are the same
            // view. The same holds for mBtnPhraseNote and btnNote, so their listeners and tags
            // land on one view each.
            holder.mBtnPhraseFavorite = (ImageButton) convertView.findViewById(R.id.btn_phrase_detail_favorite);
            holder.mPlayRecord = (ImageButton) convertView.findViewById(R.id.phrase_record_play);
            holder.mSendRecord = (ImageButton) convertView.findViewById(R.id.phrase_record_send);

            holder.phrase = (TextView) convertView.findViewById(R.id.content);
            holder.details = (TextView) convertView.findViewById(R.id.phrase_book_detail_phrase);
            holder.transliteration = (TextView) convertView.findViewById(R.id.phrase_book_detail_transliteration);
            holder.btnFavor = (ImageButton) convertView.findViewById(R.id.btn_phrase_detail_favorite);
            holder.btnNote = (ImageButton) convertView.findViewById(R.id.btn_phrase_detail_note);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PhraseBook phraseBook = (PhraseBook) getItem(position);
        // Every rebind collapses the detail box. A row expanded before notifyDataSetChanged
        // therefore shows only its text afterwards.
        holder.mDetailBox.setVisibility(View.GONE);
        holder.phrase.setTag(phraseBook);
        holder.phrase.setOnClickListener(this);

        holder.btnFavor.setSelected(phraseBook.isFavorite);
        holder.btnFavor.setTag(phraseBook);

        holder.btnNote.setSelected(phraseBook.isNote);
        holder.btnNote.setTag(phraseBook);

        // Example: word "lo" and phrase "Hello" give index 3 in "hello", so the span covers
        // characters 3 to 5, the final "lo". Only the first match is coloured.
        if (word != null && phraseBook.phrase != null && phraseBook.phrase.toLowerCase().indexOf(word.toLowerCase()) > -1) {
            Spannable spanText = new SpannableStringBuilder(phraseBook.phrase);
            spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.green_default)),
                    phraseBook.phrase.toLowerCase().indexOf(word.toLowerCase()), phraseBook.phrase.toLowerCase().indexOf(word.toLowerCase()) + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.phrase.setText(spanText);
        } else {
            holder.phrase.setText(phraseBook.phrase);
        }
        holder.btnFavor.setOnClickListener(this);
        holder.btnNote.setOnClickListener(this);
        holder.mBtnPhraseNote.setOnClickListener(this);
        holder.mBtnPhraseFavorite.setOnClickListener(this);
        // The phrase view's plain tag marks which item this row now shows; the load callbacks
        // compare against it to ignore replies for a recycled row.
        holder.phrase.setTag(phraseBook);
        holder.phrase.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.phrase.setTag(TAG_KEY_POSITION, position);

        holder.mBtnPhraseListen.setOnClickListener(this);
        holder.mBtnPhraseListen.setTag(phraseBook);
        holder.mBtnPhraseListen.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.mBtnPhraseListen.setTag(TAG_KEY_POSITION, position);

        holder.mBtnPhraseRecord.setOnClickListener(this);
        holder.mBtnPhraseRecord.setTag(phraseBook);
        holder.mBtnPhraseRecord.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.mBtnPhraseRecord.setTag(TAG_KEY_POSITION, position);

        holder.mBtnPhraseInsert.setOnClickListener(this);
        holder.mBtnPhraseInsert.setTag(phraseBook);
        holder.mBtnPhraseInsert.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.mBtnPhraseInsert.setTag(TAG_KEY_POSITION, position);

        holder.mBtnPhraseSend.setOnClickListener(this);
        holder.mBtnPhraseSend.setTag(phraseBook);
        holder.mBtnPhraseSend.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.mBtnPhraseSend.setTag(TAG_KEY_POSITION, position);

        holder.mBtnPhraseNote.setOnClickListener(this);
        holder.mBtnPhraseNote.setTag(phraseBook);
        holder.mBtnPhraseNote.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.mBtnPhraseNote.setTag(TAG_KEY_POSITION, position);

        holder.mBtnPhraseFavorite.setOnClickListener(this);
        holder.mBtnPhraseFavorite.setTag(phraseBook);
        holder.mBtnPhraseFavorite.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.mBtnPhraseFavorite.setTag(TAG_KEY_POSITION, position);

        holder.mPlayRecord.setOnClickListener(this);
        holder.mPlayRecord.setTag(phraseBook);
        holder.mPlayRecord.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.mPlayRecord.setTag(TAG_KEY_POSITION, position);

        holder.mSendRecord.setOnClickListener(this);
        holder.mSendRecord.setTag(phraseBook);
        holder.mSendRecord.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.mSendRecord.setTag(TAG_KEY_POSITION, position);

        return convertView;
    }

    /**
     * Caches one row's views. The same instance is passed to the audio, record and play listeners
     * so they can change that row's record box and controls.
     */
    public class ViewHolder {
        public RelativeLayout mDetailBox;
        public RelativeLayout mRecordBox;
        public TextView phrase;
        public TextView details;
        public ImageButton btnFavor;
        public ImageButton btnNote;
        public TextView transliteration;
        public TextView mRecordTime;
        public ProgressBar mProgress;
        public ProgressBar mNoteProgressBar;
        public ImageButton mBtnPhraseRecord;
        public ImageButton mBtnPhraseListen;
        public ImageButton mBtnPhraseInsert;
        public ImageButton mBtnPhraseSend;
        public ImageButton mBtnPhraseNote;
        public ImageButton mBtnPhraseFavorite;
        public ImageButton mPlayRecord;
        public ImageButton mSendRecord;
    }

    /**
     * Callbacks through which the hosting screen does the real work of speaking, recording,
     * playing, inserting and sending; any of them may be left unset, and the click handlers then
     * skip that action.
     */
    public interface OnSpeakClickListener {
        void onSpeakClicked(String phrase, String language);
    }

    public interface OnAudioCloseClickListener {
        void onAudioCloseClicked(ViewHolder viewHolder);
    }

    public interface OnRecordClickListener {
        void onRecordClicked(PhraseBook phraseBook, ViewHolder viewHolder);
    }

    public interface OnPlayClickListener {
        void onPlayClicked(ViewHolder viewHolder);
    }

    public interface OnInsertClickListener {
        void onInsertClicked(String text);
    }

    public interface OnSendClickListener {
        void onSendClicked(String originalText, String translatedText, boolean isRecord);
    }

    /**
     * Posts the phrase code and language as JSON. On success it parses the reply into
     * mTargetPhrase and copies the favorite and note flags from the local database. The detail
     * views are filled only when a database row exists and this row still shows source. The
     * callback runs on success and on error.
     */
    private void loadPhraseBook(final ViewHolder viewHolder, final String language, final PhraseBook source, final Runnable callback) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phraseCd", source.phraseCd);
            jsonObject.put("languageCd", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request goes on the application-wide Volley queue held by TalkApp, so mContext must
        // belong to an application of that type.
        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                URL_PHRASEBOOK, jsonObject.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mTargetPhrase = new Gson().fromJson(response, new TypeToken<PhraseBook>() {
                }.getType());
                PhraseBook phraseBookInfo = mDb.getPhraseBookInfo(source.phraseCd, language);
                if (phraseBookInfo != null && mTargetPhrase != null) {
                    mTargetPhrase.isFavorite = phraseBookInfo.isFavorite;
                    mTargetPhrase.isNote = phraseBookInfo.isNote;
                    if (viewHolder.phrase.getTag() == source) {
                        viewHolder.mBtnPhraseFavorite.setSelected(mTargetPhrase.isFavorite);
                        viewHolder.mBtnPhraseNote.setSelected(mTargetPhrase.isNote);
                        viewHolder.details.setText(mTargetPhrase.phrase);
                        viewHolder.transliteration.setText(mTargetPhrase.transliteration);
                    }
                }
                if (callback != null) {
                    callback.run();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (callback != null) {
                    callback.run();
                }
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        ((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
    }

    /**
     * Removes a note on the server; the JSON body carries the item's noteCd as its only field.
     */
    private void deleteNote(final PhraseBook message, final Runnable callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phraseCd", message.noteCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                "https://lb.phrase-service.example:9002/ch/note/delete", jsonObject.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any non-null reply counts as success. The flags are cleared and both
                        // note tables are updated, keyed by the phrase's own languageCd in
                        // favorites mode and by mTargetLang otherwise.
                        if (response != null) {
                            message.isNote = false;
                            message.noteCd = 0;
                            mDb.updatePhraseNote(message, isFavorite ? message.languageCd : mTargetLang);
                            mDb.updatePhraseFavorNote(message, isFavorite ? message.languageCd : mTargetLang);
                        }
                        if (callback != null) {
                            callback.run();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (callback != null) {
                    callback.run();
                }
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        ((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
    }


    /**
     * Creates a note from a multipart form. The source text and language come from the item, and
     * the translation fields come from mTargetPhrase, which onClick has already checked for null.
     */
    private void addNote(final PhraseBook message, final int position, final Runnable callback) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(Charsets.UTF_8);
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), Charsets.UTF_8);
        // String.valueOf sends a null field as the text "null" rather than leaving it out.
        builder.addTextBody("oriText", String.valueOf(message.phrase), contentType);
        builder.addTextBody("oriLang", String.valueOf(message.languageCd), contentType);
        builder.addTextBody("targetLang", String.valueOf(mTargetPhrase.languageCd), contentType);
        builder.addTextBody("translation", String.valueOf(mTargetPhrase.phrase), contentType);

        builder.addTextBody("transliteration", String.valueOf(mTargetPhrase.transliteration), contentType);
        // Unlike the fields above, this part is added without the UTF-8 content type and uses the
        // builder's default.
        builder.addTextBody("typeCd", "PRB");

        AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
                "https://lb.phrase-service.example:9002/ch/note/add", builder.build(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            message.isNote = true;
                            // The reply body must be the new note code as a decimal integer; for
                            // example a body of "57" gives noteCd 57.
                            message.noteCd = Integer.parseInt(response);
                            // Also updates the list entry at the same position, so the next rebind
                            // of that row selects the note button.
                            PhraseBook item = phraseBookList.get(position);
                            item.noteCd = message.noteCd;
                            item.isNote = true;
                            phraseBookList.set(position, item);
                            mDb.updatePhraseNote(message, isFavorite ? message.languageCd : mTargetLang);
                            mDb.updatePhraseFavorNote(message, isFavorite ? message.languageCd : mTargetLang);
                        }
                        if (callback != null) {
                            callback.run();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error, no flag or database row changes; the toast runs first, then the
                // callback restores the button.
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
                if (callback != null) {
                    callback.run();
                }
            }
        });

        ((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
    }
}
