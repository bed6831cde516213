/*
 * Binds a list of ChatNote items to expandable rows and turns taps on each row's buttons into
 * calls to outside listeners or into POST requests on the app's request queue. getView fills a new
 * or reused ViewHolder. It puts the note in each clickable view's plain tag and the holder and
 * position in keyed tags, then registers the adapter itself as click listener. onClick dispatches
 * on the view id and reads those tags back. One row at a time is expanded, tracked by note code in
 * isOpen. Favorite and delete change mItems only after the server answers true.
 */
package com.velvonia.app.mgf.adapter;

import android.Manifest;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.ChatNote;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.permission.PermissionChecker;
import com.velvonia.app.mgf.util.tedpermission.PermissionListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteAdapter extends BaseLazyLoadAdapter<ChatNote> implements View.OnClickListener {

	/**
	 * Keyed tags use id resources so they sit beside the plain tag, which always holds the row's
	 * note, without replacing it.
	 */
	private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;
	private static final int TAG_KEY_POSITION = R.id.position;
	
	private Context mContext;
	private ImageLoader mImageLoader;
	/**
	 * Search text whose first case-insensitive match in a note's oriText is colored green; null
	 * turns highlighting off, and a change shows only on the next bind.
	 */
	private String word;
	
	/**
	 * When true, a note that is unfavorited is removed from the list once the favorite request
	 * finishes.
	 */
	private boolean isFavorite = false;
	/**
	 * chatNoteCd of the expanded row, or 0 when no row is expanded; getView compares each note
	 * against it.
	 */
	private Long isOpen = (long) 0;
	
	/**
	 * The application context must be a TalkApp, or the cast here throws.
	 */
	public NoteAdapter(Context context) {
		mContext = context;
		mImageLoader = ((TalkApp) mContext.getApplicationContext()).getImageLoader();
	}

	public void setWord(String word) {
		this.word = word;
	}
	
	public void setFavorite (boolean isFavorite) {
		this.isFavorite = isFavorite;
	}
	
    /**
     * Called with the row's holder from the send, insert and tab clicks; send and tab call it
     * before their own work, insert after it.
     */
    public static interface OnAudioCloseClickListener {
        public void onAudioCloseClicked(ViewHolder holder);
    }

    private OnAudioCloseClickListener mOnAudioCloseClickListener;
    
    /**
     * onPlayClicked comes from the record-play button with the holder only; onAudioPlayClicked
     * comes from the listen button when the note has an audio file.
     */
    public static interface OnPlayClickListener {
        public void onPlayClicked(ViewHolder holder);
        public void onAudioPlayClicked(ViewHolder holder, ChatNote note);
    }
    
    private OnPlayClickListener mOnPlayClickListener;
    
    /**
     * Called only from the permission-granted callback of the record button.
     */
    public static interface OnRecordClickListener {
        public void onRecordClicked(ChatNote note, ViewHolder holder);
    }
    
    private OnRecordClickListener mOnRecordClickListener;
    
    /**
     * Called from the listen button for notes without an audio file, with the note's oriText and
     * oriLang.
     */
    public static interface OnSpeakClickListener {
    	public void onSpeakClicked(String text, String lang);
    }
    
    private OnSpeakClickListener mOnSpeakClickListener;

	private OnInsertClickListener mOnInsertClickListener;
    private OnSendClickListener mOnSendClickListener;
    
    /**
     * Receives only the note's oriText, never its recording.
     */
    public static interface OnInsertClickListener {

        public void onInsertClicked(String text);

    }

    public static interface OnSendClickListener {

        /**
         * The note variant is used for notes with an audio file; the text variant gets "" and
         * oriText for text notes, or null, null, true from the record-send button.
         */
        public void onSendClicked(ChatNote note);

        public void onSendClicked(String orig, String trans, boolean isRecord);  // txt 메시지로 보냄 혹은 record 말고 note가 보냄

    }
    
    public void setOnPlayClickListener(OnPlayClickListener listener) {
        mOnPlayClickListener = listener;
    }
    
    public void setOnAudioCloseClickListener(OnAudioCloseClickListener listener) {
        mOnAudioCloseClickListener = listener;
    }
    
    public void setOnSpeakClickListener(OnSpeakClickListener listener) {
    	mOnSpeakClickListener = listener;
    }
    
    public void setOnRecordClickListener(OnRecordClickListener listener) {
        mOnRecordClickListener = listener;
    }
    
    public void setOnInsertClickListener(OnInsertClickListener onInsertClickListener) {

        mOnInsertClickListener = onInsertClickListener;
    }

    public void setOnSendClickListener(OnSendClickListener onSendClickListener) {

        mOnSendClickListener = onSendClickListener;
    }

	@Override
	public List<ChatNote> getItems() {
		return super.getItems();
	}

	@Override
	public void addItems(List<ChatNote> items) {
		super.addItems(items);
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows; the favorites branch of onClick relies on this when it
		// calls setItems(null).
		return getItems() == null ? 0 : getItems().size();
	}
	@Override
	public Object getItem(int position) {
		// Reads mItems directly, so position must be within getCount.
		return mItems.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it shifts when a note is removed.
		return position;
	}
	@Override
	public void onClick(View v) {
        ViewHolder holder;
        final int position;
		// Every case reads the note from the clicked view's plain tag, which getView refreshes on
		// each bind.
		switch (v.getId()) {
        // setUseNote runs in both branches, so use is reported for text and audio notes alike, but
        // only when a send listener is set.
        case R.id.note_send:
            if (mOnAudioCloseClickListener != null) {
                holder = (ViewHolder) v.getTag(TAG_KEY_VIEW_HOLDER);
                mOnAudioCloseClickListener.onAudioCloseClicked(holder);
            }
            if (mOnSendClickListener != null) {
                final ChatNote note = (ChatNote) v.getTag();
                if (TextUtils.isEmpty(note.audioFileNm)) {
                    mOnSendClickListener.onSendClicked("", note.oriText, false); // txt 메시지로 보냄
                    setUseNote(note.chatNoteCd);
                } else {
                    mOnSendClickListener.onSendClicked(note);    // record 보내기등으로 처리
                    setUseNote(note.chatNoteCd);
                }
            }
            break;
        case R.id.note_select:
            if (mOnInsertClickListener != null) {
                final ChatNote note = (ChatNote) v.getTag();
                mOnInsertClickListener.onInsertClicked(note.oriText);  // 녹음내용은 삽입은 하지 않아야 한다.
                setUseNote(note.chatNoteCd);
            }
            if (mOnAudioCloseClickListener!=null) {
                holder = (ViewHolder) v.getTag(TAG_KEY_VIEW_HOLDER);
                mOnAudioCloseClickListener.onAudioCloseClicked(holder);
            }
            break;
		// Tapping the open row hides its box in place and resets isOpen to 0 without rebinding;
		// tapping another row stores its code and redraws every row, so getView hides the old box
		// and shows the new one. Example: isOpen 5, tap note 7, isOpen becomes 7 and all rows
		// rebind; tap 7 again, its box hides and isOpen becomes 0.
		case R.id.tab:
			holder = (ViewHolder)v.getTag(TAG_KEY_VIEW_HOLDER);
			final ChatNote open = (ChatNote) v.getTag();
			if(mOnAudioCloseClickListener != null)
				mOnAudioCloseClickListener.onAudioCloseClicked(holder);
			if(isOpen.equals(open.chatNoteCd)){
				holder = (ViewHolder)v.getTag(TAG_KEY_VIEW_HOLDER);
				holder.mDetailBox.setVisibility(View.GONE);
				isOpen = (long) 0;
			}
			else{
				isOpen = open.chatNoteCd;
				notifyDataSetChanged();
			}
			break;
        // No callback is passed; the row disappears only when deleteNote gets a true reply.
        case R.id.btn_note_delete:
            final Long chatNoteCd = ((ChatNote) v.getTag()).chatNoteCd;
            deleteNote(chatNoteCd, null);
            break;
		case R.id.btn_note_detail_favorite:
            holder = (ViewHolder) v.getTag(TAG_KEY_VIEW_HOLDER);
            position = (Integer) v.getTag(TAG_KEY_POSITION);
            final ChatNote note = (ChatNote) v.getTag();
			if (note != null) {
                holder.btnFavor.setSelected(!"Y".equals(note.favoriteYn));
                // Only the button is toggled before the request is sent; the note changes on a
                // true reply. The callback runs after a success, a refused reply or a network
                // error alike, and the refresh rebinds the button from the note.
                updateFavorite(position, note.chatNoteCd, !"Y".equals(note.favoriteYn), new Runnable() {

                    @Override
                    public void run() {
                        // In favorites mode the unfavorited note is dropped if it is still in the
                        // list. When it is the last item, the list becomes null and getCount then
                        // reports 0.
                        if(isFavorite == true && !"Y".equals(note.favoriteYn) && mItems != null && mItems.contains(note)){
                            if(mItems.size() == 1)
                                setItems(null);
                            else
                                mItems.remove(note);
                        }
                        notifyDataSetChanged();
                    }
                });
			}
			break;
        // A note without an audio file is read out through the speak listener; a note with one is
        // played through the play listener with its holder.
        case R.id.note_listen:
            final ChatNote note2 = (ChatNote) v.getTag();
            if(TextUtils.isEmpty(note2.audioFileNm)){
                if (mOnSpeakClickListener != null) {
                    mOnSpeakClickListener.onSpeakClicked(note2.oriText, note2.oriLang);
                }
            } else {
                holder = (ViewHolder) v.getTag(TAG_KEY_VIEW_HOLDER);
                if (mOnPlayClickListener != null) {
                    mOnPlayClickListener.onAudioPlayClicked(holder, note2);
                }
            }
        	break;
        case R.id.note_record:
			// The three permissions, the denial message and the listener are all set on the
			// checker before checkPermissions is called with the context.
			PermissionChecker checker = PermissionChecker.getInstance();
			checker.setPermissions(
					Manifest.permission.RECORD_AUDIO,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
					);
			checker.setMessage(mContext.getString(R.string.permission_denied_record_audio));
			checker.setListener(new PermissionListener() {
				@Override
				public void onPermissionGranted() {
					Log.d("Permission", "onPermissionGranted");
					// The note and holder are read from the clicked view's tags when the grant
					// arrives, not when the button was pressed.
					final ChatNote note = (ChatNote) v.getTag();
					if (mOnRecordClickListener != null) {
						ViewHolder holder2 = (ViewHolder) v.getTag(TAG_KEY_VIEW_HOLDER);
						mOnRecordClickListener.onRecordClicked(note, holder2);
					}
				}

				@Override
				public void onPermissionDenied(ArrayList<String> deniedPermissions) {
					Log.d("Permission", "onPermissionDenied, list=" + deniedPermissions.toString());
				}
			});
			checker.checkPermissions(mContext);
			break;
		case R.id.note_record_play:
            if (mOnPlayClickListener != null) {
                holder = (ViewHolder) v.getTag(TAG_KEY_VIEW_HOLDER);
                mOnPlayClickListener.onPlayClicked(holder);
            }
			break;
		case R.id.note_record_send:
            if (mOnSendClickListener != null) {
                // Only the isRecord flag is passed, with no text; afterwards use of the row's note
                // is reported.
                mOnSendClickListener.onSendClicked(null, null, true);
                final ChatNote cnote = (ChatNote) v.getTag();
                setUseNote(cnote.chatNoteCd);
            }

			break;
		}
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The base class getView is called first and its return value is ignored.
		super.getView(position, convertView, parent);
		
		// A fresh row is inflated once and its looked-up views are stored in the root view's tag;
		// a recycled row takes its holder back from that tag.
		if(convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_note, null);
			holder = new ViewHolder();
			holder.mDetailBox = (RelativeLayout) convertView.findViewById(R.id.note_detail_box); 
			holder.mRecordBox = (RelativeLayout) convertView.findViewById(R.id.note_record_box);
			holder.mRecordTime = (TextView) convertView.findViewById(R.id.record_time);
			holder.mProgress = (ProgressBar) convertView.findViewById(R.id.progress_bar);
			holder.mTab = convertView.findViewById(R.id.tab);
			holder.mBtnPhraseListen = (ImageButton) convertView.findViewById(R.id.note_listen);
			holder.mBtnPhraseRecord = (ImageButton) convertView.findViewById(R.id.note_record);
			holder.mBtnPhraseInsert = (ImageButton) convertView.findViewById(R.id.note_select);
			holder.mBtnPhraseSend = (ImageButton) convertView.findViewById(R.id.note_send);
			holder.mBtnPhraseFavorite = (ImageButton)convertView.findViewById(R.id.btn_note_detail_favorite);
			holder.mPlayRecord = (ImageButton)convertView.findViewById(R.id.note_record_play);
			holder.mSendRecord = (ImageButton)convertView.findViewById(R.id.note_record_send);
			holder.note = (TextView)convertView.findViewById(R.id.content);
			holder.memo = (TextView)convertView.findViewById(R.id.memo);
			holder.translate = (TextView)convertView.findViewById(R.id.memo_translate);
			holder.correction = (TextView)convertView.findViewById(R.id.memo_correction);
			holder.transliteration = (TextView)convertView.findViewById(R.id.memo_transliteration);
			holder.btnFavor = (ImageButton)convertView.findViewById(R.id.btn_note_detail_favorite);
			holder.btnNoteDelete = (ImageButton)convertView.findViewById(R.id.btn_note_delete);
			holder.mTypeImage = (NetworkImageView)convertView.findViewById(R.id.type_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ChatNote item = (ChatNote)getItem(position);
		// The box is hidden on every bind and shown again at the end only for the open note, so a
		// recycled row never keeps another note's expanded state.
		holder.mDetailBox.setVisibility(View.GONE);
		holder.btnFavor.setSelected("Y".equals(item.favoriteYn));
		holder.btnFavor.setTag(item);
		// MSG notes show the writer's thumbnail built from writerId and profilePicNm, PRB notes
		// show a drawable found by name, where getIdentifier gives 0 if none exists, and other
		// types hide the image.
		if ("MSG".equals(item.typeCd)) {
			holder.mTypeImage.setImageUrl(String.format("https://cdn.chatservice.example/userProfile/%s/%s_thumb", item.writerId, item.profilePicNm), mImageLoader);
			holder.mTypeImage.setVisibility(View.VISIBLE);
		} else if ("PRB".equals(item.typeCd)) {
			holder.mTypeImage.setImageUrl("http:/", mImageLoader);
			int resId = mContext.getResources().getIdentifier("input_phrase_sel", "drawable",mContext.getPackageName());
			holder.mTypeImage.setImageResource(resId);
			holder.mTypeImage.setVisibility(View.VISIBLE);
		} else {
			holder.mTypeImage.setVisibility(View.GONE);
		}
		// Only the first match is colored, with its start taken from the lower-cased text.
		// Example: oriText "Hello hello" and word "HELLO" color characters 0 to 5.
		if(word != null && item.oriText != null && item.oriText.toLowerCase().contains(word.toLowerCase())){
			SpannableStringBuilder s = new SpannableStringBuilder(item.oriText);
			s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.green_default)),
					item.oriText.toLowerCase().indexOf(word.toLowerCase()),
					item.oriText.toLowerCase().indexOf(word.toLowerCase()) + word.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.note.setText(s);
		}else
			holder.note.setText(item.oriText);
		// audioFileNm 이 있으면 녹음 표시를 보여 주고, 없으면 보여 주지 않는다.
		if(!TextUtils.isEmpty(item.audioFileNm)) {
			int resIdRecord = mContext.getResources().getIdentifier("nt_listvoice", "drawable",mContext.getPackageName());
			holder.note.setCompoundDrawablesWithIntrinsicBounds(resIdRecord, 0, 0, 0);
			// 음성이 있는 메시지를 보여주기 위해 layout 을 보여 준다.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mBtnPhraseListen.getLayoutParams();
			layoutParams.weight = 2.0f;
			holder.mBtnPhraseListen.setLayoutParams(layoutParams);
			holder.mBtnPhraseRecord.setVisibility(View.GONE);
			holder.mBtnPhraseInsert.setVisibility(View.GONE);
			holder.mBtnPhraseSend.setLayoutParams(layoutParams);
			holder.mRecordBox.setVisibility(View.VISIBLE);
			// duration is shown as given, with no formatting.
			holder.mRecordTime.setText(item.duration);
		} else {
			// Text notes go back to weight 1 on the same shared params and show record and insert
			// again; the drawable is cleared because recycled rows may still carry the recording
			// icon.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mBtnPhraseListen.getLayoutParams();
			layoutParams.weight = 1.0f;
			holder.mBtnPhraseListen.setLayoutParams(layoutParams);
			holder.mBtnPhraseRecord.setVisibility(View.VISIBLE);
			holder.mBtnPhraseInsert.setVisibility(View.VISIBLE);
			holder.mBtnPhraseSend.setLayoutParams(layoutParams);
			holder.mRecordBox.setVisibility(View.GONE);
			holder.note.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		// Runs after the text, including any highlight span, has been set on the view.
		Emoticons.applyEmoticonInBackground(holder.note);
		// Each clickable view gets the note as plain tag plus the holder and position as keyed
		// tags, rebound every time so a recycled row points at its current note.
		holder.mTab.setOnClickListener(this);
		holder.mTab.setTag(item);
		holder.mTab.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.mTab.setTag(TAG_KEY_POSITION, position);
		holder.btnFavor.setOnClickListener(this);
		holder.btnNoteDelete.setOnClickListener(this);
		holder.btnNoteDelete.setTag(item);
		holder.btnNoteDelete.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.btnNoteDelete.setTag(TAG_KEY_POSITION, position);
		
		holder.mBtnPhraseFavorite.setOnClickListener(this);
		// The text view gets the same tags, but no click listener is set on it here.
		holder.note.setTag(item);
		holder.note.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.note.setTag(TAG_KEY_POSITION, position);
		
		holder.mBtnPhraseListen.setOnClickListener(this);
		holder.mBtnPhraseListen.setTag(item);
		holder.mBtnPhraseListen.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.mBtnPhraseRecord.setOnClickListener(this);
		holder.mBtnPhraseRecord.setTag(item);
		holder.mBtnPhraseRecord.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.mBtnPhraseRecord.setTag(TAG_KEY_POSITION, position);
		holder.mBtnPhraseInsert.setOnClickListener(this);
		holder.mBtnPhraseInsert.setTag(item);
		holder.mBtnPhraseInsert.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.mBtnPhraseInsert.setTag(TAG_KEY_POSITION, position);
		holder.mBtnPhraseSend.setOnClickListener(this);
		holder.mBtnPhraseSend.setTag(item);
		holder.mBtnPhraseSend.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.mBtnPhraseSend.setTag(TAG_KEY_POSITION, position);

		// mBtnPhraseFavorite and btnFavor come from the same view id, so these keyed tags are the
		// ones the favorite case in onClick reads.
		holder.mBtnPhraseFavorite.setOnClickListener(this);
		holder.mBtnPhraseFavorite.setTag(item);
		holder.mBtnPhraseFavorite.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.mBtnPhraseFavorite.setTag(TAG_KEY_POSITION, position);
		
		holder.mPlayRecord.setOnClickListener(this);
		holder.mPlayRecord.setTag(item);
		holder.mPlayRecord.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.mPlayRecord.setTag(TAG_KEY_POSITION, position);
		
		holder.mSendRecord.setOnClickListener(this);
		holder.mSendRecord.setTag(item);
		holder.mSendRecord.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.mSendRecord.setTag(TAG_KEY_POSITION, position);
		
		// These views are looked up again on every bind and refer to the same views stored when
		// the row was created.
		holder.memo = (TextView)convertView.findViewById(R.id.memo);
		holder.translate = (TextView)convertView.findViewById(R.id.memo_translate);
		holder.correction = (TextView)convertView.findViewById(R.id.memo_correction);
		holder.transliteration = (TextView)convertView.findViewById(R.id.memo_transliteration);
		
		// An empty memo hides both the memo and the divider above it.
		if (TextUtils.isEmpty(item.memo)) {
			holder.memo.setVisibility(View.GONE);
			convertView.findViewById(R.id.note_divider).setVisibility(View.GONE);
		} else {
			holder.memo.setText(item.memo);
			holder.memo.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.note_divider).setVisibility(View.VISIBLE);
		}
		
		// Translation, correction and transliteration all treat the literal text "null" like null
		// or "" and hide their view.
		if(!TextUtils.isEmpty(item.translation) && !item.translation.equals("null")){
			holder.translate.setText(item.translation);
			holder.translate.setVisibility(View.VISIBLE);
		}
		else 
			holder.translate.setVisibility(View.GONE);
		if(TextUtils.isEmpty(item.correctionJson) || item.correctionJson.equals("null")){
			holder.correction.setVisibility(View.GONE);
		}else{
			// correctionJson is shown as raw text, without parsing.
			holder.correction.setText(item.correctionJson);
			holder.correction.setVisibility(View.VISIBLE);
		}
		if(TextUtils.isEmpty(item.transliteration) || item.transliteration.equals("null")){
			holder.transliteration.setVisibility(View.GONE);
		}else{
			holder.transliteration.setText(item.transliteration);
			holder.transliteration.setVisibility(View.VISIBLE);
		}
		
		// With isOpen at 0 no row shows its box, because every bind above has hidden it.
		if(isOpen > 0) {
			if(item.chatNoteCd.equals(isOpen))
				holder.mDetailBox.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	/**
	 * An inner class, so each holder keeps a reference to its adapter; listeners receive it in
	 * order to update the row's views.
	 */
	public class ViewHolder {
		public RelativeLayout mDetailBox;
		public RelativeLayout mRecordBox;
		public TextView mRecordTime;
		public TextView note;
		public ProgressBar mProgress;
		public TextView memo;
		public TextView translate;
		public TextView correction;
		public TextView transliteration;
		public ImageButton btnFavor;
		public ImageButton btnNoteDelete;
		public ImageButton mBtnPhraseListen, mBtnPhraseRecord, mBtnPhraseInsert, mBtnPhraseSend;
		public ImageButton mBtnPhraseFavorite;
		public ImageButton mPlayRecord, mSendRecord;
		public NetworkImageView mTypeImage;
		public View mTab;
	}

	/**
	 * Posts chatNoteCd and favoriteYn as "Y" or "N". The note with noteCd is updated only on a
	 * true reply. Any failure shows the unstable-network toast.
	 */
	private void updateFavorite(final int position, final Long noteCd, final boolean isFavorite, final Runnable callback) {
		// A failed put is only printed, and the request is still sent with whatever fields went
		// in.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("chatNoteCd", noteCd);
			jsonObject.put("favoriteYn", isFavorite ? "Y" : "N");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.chatservice.example:9002/ch/note/favorite/toggle",
				jsonObject.toString(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (response != null) {
							// 응답이 true 일 경우
							if (Boolean.parseBoolean(response)) {
								// The item is looked up by its code when the reply arrives, since
								// the list may have shifted while the request was pending.
								if (mItems != null) {
									for (ChatNote chatNote : mItems) {
										// Every note with a matching code is updated, not only the
										// first.
										if (chatNote.chatNoteCd.equals(noteCd))
											chatNote.favoriteYn = isFavorite ? "Y" : "N";
									}
								}
							} else {
								// A reply other than true leaves the note unchanged, so the
								// callback's refresh puts the button back to its old state.
								Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
						}
						if (callback != null)
							callback.run();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Here the callback runs before the toast, while on a reply it runs after
						// any toast.
						error.printStackTrace();
						if (callback != null)
							callback.run();
						Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
					}
				});

		((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
	}

	/**
	 * Posts chatNoteCd. On a true reply it removes the first note with that code and refreshes; a
	 * false or null reply, or an error, shows the unstable-network toast and changes nothing. A
	 * non-null callback runs after any outcome.
	 */
	private void deleteNote(final Long chatNoteCd, final Runnable callback) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("chatNoteCd", chatNoteCd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.chatservice.example:9002/ch/note/delete",
				jsonObject.toString(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (response != null) {
							// 응답이 true 일 경우
							if (Boolean.parseBoolean(response)) {
								List<ChatNote> chatNotes = getItems();
								// The iterator's remove is used so the list can change during the
								// loop; the break stops after the first match.
								for (Iterator<ChatNote> iterator = chatNotes.iterator(); iterator.hasNext(); ) {
									ChatNote chatNote = iterator.next();
									if (chatNote.chatNoteCd.equals(chatNoteCd)) {
										iterator.remove();
										notifyDataSetChanged();
										break;
									}
								}

							} else {
								Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
						}
						if (callback != null)
							callback.run();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						if (callback != null)
							callback.run();
						Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
					}
				});

		((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
	}

	/**
	 * Reports use of a note after a send or insert; the body holds only chatNoteCd, and both the
	 * reply and any error are ignored.
	 */
	private void setUseNote(final Long chatNoteCd) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("chatNoteCd", chatNoteCd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST, "https://api.chatservice.example:9002/ch/note/used/update",
				jsonObject.toString(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// do nothing
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// do nothing
					}
				});

		((TalkApp) mContext.getApplicationContext()).getRequestQueue().add(request);
	}
}
