/*
 * Binds a list of chat messages into recycled list rows for a chat screen, choosing per row
 * between a system event line and a message bubble that is laid out left for other senders and
 * right for the signed-in account. Each bind resets and refills translation, transliteration,
 * transcription, correction and phrase boxes, sticker, image or audio content, delivery state and
 * user name, then wires click, long-click and avatar handlers that report back through the small
 * listener interfaces at the end of the class. Audio playback shares one MediaPlayer, a 200 ms
 * progress Handler and three fields naming the active holder, playing message and paused message,
 * so only one clip plays at a time. The screen must call initDatabase before correction boxes
 * appear, and releasePlayer and destroyDatabase when done; after releasePlayer every audio path
 * returns early.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.ChatDbV2;
import com.velvonia.app.mgf.chat.ChatHelper;
import com.velvonia.app.mgf.chat.ChatMessageActivityV2;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.chat.tag.Tags;
import com.velvonia.app.mgf.chat.tag.Tags.TagFindResult;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatCorrection;
import com.velvonia.app.mgf.data.ChatMessageV2;
import com.velvonia.app.mgf.data.Emoticon;
import com.velvonia.app.mgf.exchange.PostDb;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.BlurNetworkImageView;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.T;
import com.velvonia.app.mgf.util.permission.PermissionChecker;
import com.velvonia.app.mgf.util.qab.ActionItem;
import com.velvonia.app.mgf.util.qab.QuickAction;
import com.velvonia.app.mgf.util.tedpermission.PermissionListener;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements View.OnClickListener only for the per-row translate button, whose tag carries the
 * message to report.
 */
public class ChatMessageAdapterV2 extends BaseLazyLoadAdapter<ChatMessageV2> implements View.OnClickListener {

	/**
	 * Action ids handed to ActionItem when the long-press menu is built and matched again in its
	 * item-click switch; each value must stay distinct.
	 */
	private static final int ID_COPY = 0;
	private static final int ID_TRANSCRIPT = 1;
	private static final int ID_TRANSLATE = 2;
	private static final int ID_LISTEN = 3;
	private static final int ID_TRANSLITERATE = 4;
	private static final int ID_CORRECTION = 5;
	private static final int ID_OPENCORRECTION = 6;
	private static final int ID_ADDNOTE = 7;
	private static final int ID_DELETE = 8;
	private static final int ID_ASK_CORRECTION = 9;

	private Context mContext;
	private Account mAccount;
	private OnTranslateClickedListener mOnTranslateClickedListener;
	private OnListenClickedListener mOnListenClickedListener;
	private OnTranscriptClickedListener mOnTranscriptClickedListener;
	private OnTransliterateClickedListener mOnTransliterateClickedListener;
	private OnDoCorrectionClickedListener mOnDoCorrectionClickedListener;
	private OnAskCorrectionClickedListener mOnAskCorrectionClickedListener;
	private OnAddToNoteClickedListener mOnAddToNoteClickedListener;
	private OnExchangePostClickedListener mOnExchangePostClickedListener;
	private OnChatMessageClickedListener mChatMessageClickedListener;
	private OnChatMenuClickedListener mChatMenuLongClickedListener;
	private OnChatImageClickedListener mChatImageClickedListener;

	/**
	 * When true, avatars get a blur radius of 50 and their click-through to the profile screen is
	 * removed.
	 */
	private boolean mIsBlurOpponent = false;
	private boolean mShowUserName = false;
	/**
	 * When true, images sent by other users stay hidden behind a tappable text until their message
	 * id is added to mClickedImagesForShow.
	 */
	private boolean mShowImageByClick = false;
	/**
	 * In a multi-user room the menu offers no correction entries, because showCorrection requires
	 * this to be false.
	 */
	private boolean mIsMuc = false;
	/**
	 * When true, avatar taps do nothing, the same as when the opponent is blurred.
	 */
	private boolean mBlockForMe = false;
	/**
	 * Message ids (the numeric id field) whose hidden images the user has tapped to reveal; only
	 * resetClickedImages empties it.
	 */
	private Set<Long> mClickedImagesForShow = Sets.newHashSet();
	/**
	 * Its values are the known user names; they are handed to Tags to detect tag and whisper
	 * messages and to Tags.applyTagSpan to style them.
	 */
	private Map<Long, String> mUserNameMap = Maps.newHashMap();
	private ImageLoader mImageLoader;

	// 오디오 플레이어에서 사용
	private MediaPlayer mMediaPlayer;
	/**
	 * Resource ids used as keys for View.setTag(int, Object), which accepts only app resource ids
	 * as keys; despite the name, the position key stores the bound ChatMessageV2, not an index.
	 */
	private static final int TAG_KEY_POSITION = R.id.position;
	private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;
	/**
	 * The holder whose audio row is active; starting another clip uses it to reset that row's
	 * button and time text first.
	 */
	private ViewHolder mCurrentHolder;
	/**
	 * Set in onPrepared and cleared on completion; a rebound row whose message id matches is shown
	 * as playing or paused.
	 */
	private String mCurrentPlayMessageId;
	/**
	 * Set when the user pauses and cleared on resume or completion; a row counts as paused only
	 * when this equals mCurrentPlayMessageId.
	 */
	private String mCurrentPauseMessageId;
	/**
	 * Opened by initDatabase and closed by destroyDatabase; while it is null, correction lookups
	 * and correction deletion are skipped.
	 */
	private PostDb mPostDb;

	/**
	 * The context must be an Activity whose Application is TalkApp, since it is cast to get the
	 * shared Volley ImageLoader; the player is created once here and reused for every clip.
	 */
	public ChatMessageAdapterV2(Context context) {
		super();
		mContext = context;
		setItems(new ArrayList<ChatMessageV2>());

		mAccount = Account.getSavedAccount(context);
		mMediaPlayer = new MediaPlayer();

		// saveAudio later casts the same context to ChatMessageActivityV2 to post results to the
		// UI thread, so that activity type is also expected.
		TalkApp app = (TalkApp) ((Activity) context).getApplication();
		mImageLoader = app.getImageLoader();
	}

	public void setChatList(List<ChatMessageV2> chatList) {
		// Copies the caller's list, so removing a deleted message from the adapter never changes
		// the caller's list; null gives an empty list.
		setItems(chatList == null ? Lists.<ChatMessageV2>newArrayList() : Lists.newArrayList(chatList));
		this.notifyDataSetChanged();
	}

	public void setOnDoCorrectionClickedListener(OnDoCorrectionClickedListener onDoCorrectionClickedListener) {
		mOnDoCorrectionClickedListener = onDoCorrectionClickedListener;
	}

	public void setOnAskCorrectionClickedListener(OnAskCorrectionClickedListener onAskCorrectionClickedListener) {
		mOnAskCorrectionClickedListener = onAskCorrectionClickedListener;
	}

	public void setOnTransliterateClickedListener(OnTransliterateClickedListener onTransliterateClickedListener) {
		mOnTransliterateClickedListener = onTransliterateClickedListener;
	}

	public void setOnTranscriptClickedListener(OnTranscriptClickedListener onTranscriptClickedListener) {
		mOnTranscriptClickedListener = onTranscriptClickedListener;
	}

	public void setOnListenClickedListener(OnListenClickedListener onListenClickedListener) {
		mOnListenClickedListener = onListenClickedListener;
	}

	public void setOnAddToNoteClickedListener(OnAddToNoteClickedListener onAddToNoteClickedListener) {
		mOnAddToNoteClickedListener = onAddToNoteClickedListener;
	}

	public void setOnTranslateClickedListener(OnTranslateClickedListener onTranslateClickedListener) {
		mOnTranslateClickedListener = onTranslateClickedListener;
	}

	public void setOnChatMessageClickedListener(OnChatMessageClickedListener onChatMessageClickedListener) {
		mChatMessageClickedListener = onChatMessageClickedListener;
	}

	public void setOnChatMenuClickedListener(OnChatMenuClickedListener onChatMenuClickedListener) {
		mChatMenuLongClickedListener = onChatMenuClickedListener;
	}

	public void setOnChatImageClickedListener(OnChatImageClickedListener onChatImageClickedListener) {
		mChatImageClickedListener = onChatImageClickedListener;
	}

	public void setOnExchangePostClickedListener(OnExchangePostClickedListener onExchangePostClickedListener) {
		this.mOnExchangePostClickedListener = onExchangePostClickedListener;
	}

	public void setBlurOpponent(boolean isBlurred) {
		mIsBlurOpponent = isBlurred;
	}

	public void setBlockForMe(boolean isBlockForMe) {
		mBlockForMe = isBlockForMe;
	}

	public Boolean isBlurOpponent(){
		return mIsBlurOpponent;
	}

	public void setOpponentNameVisible(boolean show) {
		mShowUserName = show;
	}

	public void setImageShowByClick(boolean imageShowByClick) {
		mShowImageByClick = imageShowByClick;
	}

	/**
	 * Hides any images that were revealed by tap again on the next refresh.
	 */
	public void resetClickedImages() {
		mClickedImagesForShow.clear();
	}

	/**
	 * Closes any previous PostDb first, so repeated calls leave exactly one open instance.
	 */
	public void initDatabase(){
		destroyDatabase();
		mPostDb = new PostDb(mContext);
	}

	public void destroyDatabase() {
		if (mPostDb != null) {
			mPostDb.close();
			mPostDb = null;
		}
	}

	/**
	 * Stored by reference, so later changes to the caller's map show on the next bind.
	 */
	public void setUserNameMap(Map<Long, String> userNameMap){
		mUserNameMap = userNameMap;
	}

	@Override
	public int getCount() {
		return getItems().size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a position at or past the end, for example position 5 when there are 5
		// items.
		if (getCount() < position + 1) {
			return null;
		}

		return getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the message's own numeric id and, unlike getItem, does no bounds check.
		return getItems().get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		super.getView(position, convertView, parent);

		View row;
		final ViewHolder holder ;

		// Views are looked up once per inflated row and cached in the holder; recycled rows reuse
		// that holder, so every bind below must reset whatever an earlier message may have
		// changed.
		if(convertView == null) {
			row = (LayoutInflater.from(mContext)).inflate(R.layout.row_chat_message_v2, null);
			holder = new ViewHolder();
			holder.eventMessage = (TextView) row.findViewById(R.id.event_message);
			holder.userName = (TextView) row.findViewById(R.id.user_name);

			holder.aligner = (RelativeLayout) row.findViewById(R.id.aligner);
			holder.messageContainer = (LinearLayout) row.findViewById(R.id.message_container);
			holder.messageContainer2 = (LinearLayout) row.findViewById(R.id.content_box2);
			holder.contentContainer = (LinearLayout) row.findViewById(R.id.content_container);
			holder.opponentImg = (BlurNetworkImageView) row.findViewById(R.id.profile_img);
			holder.image = (NetworkImageView) row.findViewById(R.id.image);
			holder.date = (TextView) row.findViewById(R.id.date);
			holder.dateOpp = (TextView) row.findViewById(R.id.date_opp);
			holder.message = (TextView) row.findViewById(R.id.message);
			holder.messageTrans = (TextView) row.findViewById(R.id.message_trans);
			holder.messageTransCorrections = (TextView) row.findViewById(R.id.message_trans_corrections);
			holder.messageCorrection = (TextView) row.findViewById(R.id.message_correction);
			holder.messagePhrase = (TextView) row.findViewById(R.id.message_phrase);
			holder.messageTransliteration = (TextView) row.findViewById(R.id.message_transliteration);
			holder.stateContainer = (RelativeLayout) row.findViewById(R.id.state_container);
			holder.stateRead = (TextView) row.findViewById(R.id.read_unread);
			holder.progSending = (ProgressBar) row.findViewById(R.id.prog_sending);
			holder.audioBox = (RelativeLayout) row.findViewById(R.id.audio_box);
			holder.audioTime = (TextView) row.findViewById(R.id.audio_time);
			holder.audioBtn = (Button) row.findViewById(R.id.btn_audio);
			holder.transcription = (TextView) row.findViewById(R.id.txt_transcription);

			holder.leEventBlue= (TextView) row.findViewById(R.id.event_message_blue);
			holder.leEvent1 = (TextView) row.findViewById(R.id.txt_le_event1);
			holder.leEvent2 = (TextView) row.findViewById(R.id.txt_le_event2);
			holder.leEventView = row.findViewById(R.id.event_le_view);
			holder.sticker_view = (ImageView) row.findViewById(R.id.sticker_item);
			holder.translate = (ImageButton) row.findViewById(R.id.translate);
			holder.postLE = (ImageButton) row.findViewById(R.id.btn_post_le);
			holder.postLEop = (ImageButton) row.findViewById(R.id.btn_post_le_op);

			holder.messageTransBox = row.findViewById(R.id.message_trans_box);
			holder.messageTransCorrectionsBox = row.findViewById(R.id.message_trans_corrections_box);
			holder.messageTransliterationBox = row.findViewById(R.id.message_transliteration_box);
			holder.messageCorrectionBox = row.findViewById(R.id.message_correction_box);
			holder.messageTranscriptionBox = row.findViewById(R.id.txt_transcription_box);
			holder.messagePhraseBox = row.findViewById(R.id.message_phrase_box);

			holder.messageTransLine = row.findViewById(R.id.message_trans_line);
			holder.messageTransCorrectionsLine = row.findViewById(R.id.message_trans_corrections_line);
			holder.messageTransliterationLine = row.findViewById(R.id.message_transliteration_line);
			holder.messageCorrectionLine = row.findViewById(R.id.message_correction_line);
			holder.messageTranscriptionLine = row.findViewById(R.id.txt_transcription_line);
			holder.messagePhraseLine = row.findViewById(R.id.message_phrase_line);

			holder.messageTransImage = (ImageView) row.findViewById(R.id.message_trans_img);
			holder.messageTransCorrectionsImage = (ImageView) row.findViewById(R.id.message_trans_corrections_img);
			holder.messageTransliterationImage = (ImageView) row.findViewById(R.id.message_transliteration_img);
			holder.messageCorrectionImage = (ImageView) row.findViewById(R.id.message_correction_img);
			holder.messageTranscriptionImage = (ImageView) row.findViewById(R.id.txt_transcription_img);
			holder.messagePhraseImage = (ImageView) row.findViewById(R.id.message_phrase_img);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			row = convertView;
		}

		// getView assumes a valid position; a null item from getItem would fail on the first field
		// read.
		final ChatMessageV2 chatMessage = (ChatMessageV2) getItem(position);

		// System events are recognised by sender id 0 together with a message id starting with
		// "event"; they use only the event text views and skip all bubble, menu and audio setup.
		if (chatMessage.fromId == 0 && chatMessage.messageId.startsWith("event")) {
			holder.eventMessage.setVisibility(View.VISIBLE);
			holder.aligner.setVisibility(View.GONE);

			// A null or "normal" type shows the centred event line; tempEventMessage, when set, is
			// shown in place of the stored text.
			if (chatMessage.leEventType==null || "normal".equals(chatMessage.leEventType)) {
				holder.eventMessage.setVisibility(View.VISIBLE);

				holder.leEventBlue.setVisibility(View.GONE);
				holder.leEventView.setVisibility(View.GONE);

				Emoticons.applyEmoticonInBackground(holder.eventMessage,
						(chatMessage.tempEventMessage==null?chatMessage.message:chatMessage.tempEventMessage), false, null, mContext);

			} else if("blue".equals(chatMessage.leEventType) || "blueRight".equals(chatMessage.leEventType)) {
				holder.eventMessage.setVisibility(View.GONE);
				holder.leEventBlue.setVisibility(View.VISIBLE);
				holder.leEventView.setVisibility(View.GONE);

				Emoticons.applyEmoticonInBackground(holder.leEventBlue,
						(chatMessage.tempEventMessage==null?chatMessage.message:chatMessage.tempEventMessage), false, null, mContext);

				// "blue" places the text on the left and "blueRight" on the right; the two types
				// differ only here.
				holder.leEventBlue.setGravity("blue".equals(chatMessage.leEventType)?Gravity.LEFT:Gravity.RIGHT);
			} else if ("double".equals(chatMessage.leEventType)) {
				holder.eventMessage.setVisibility(View.GONE);
				holder.leEventBlue.setVisibility(View.GONE);
				holder.leEventView.setVisibility(View.VISIBLE);

				// The "double" layout fills only its first text view with the message.
				Emoticons.applyEmoticonInBackground(holder.leEvent1,
						chatMessage.message, false, null, mContext);
			}

			// Clears handlers left from a message row that used this recycled view, so tapping an
			// event does nothing.
			row.setOnClickListener(null);
			row.setOnLongClickListener(null);
			return row;
		} else {
			// Hides every event view in case this row last showed an event, and restores the
			// bubble container.
			holder.eventMessage.setVisibility(View.GONE);

			holder.leEventBlue.setVisibility(View.GONE);
			holder.leEventView.setVisibility(View.GONE);

			holder.aligner.setVisibility(View.VISIBLE);
		}

		// Set before updateTranslateView, which hides the translate button again when a
		// translation already exists, so this order decides the final state.
		if (!mAccount.userId.equals(chatMessage.fromId)) {
			holder.translate.setVisibility(View.VISIBLE);
		} else {
			holder.translate.setVisibility(View.GONE);
		}

		// 이모티콘만 있는 메시지인지 확인한다.
		final boolean isSingleEmoticon = Emoticons.isSingleEmoticon(chatMessage.message, mContext);

		// 번역 뷰를 업데이트 한다.
		// 번역박스 || 프레이즈박스 || 교정박스 || 발음박스 || 대화자교정박스
		final boolean isTranslateVisible = updateTranslateView(chatMessage, holder);

		// 교정 박스 업데이트
		updateChatCorrections(chatMessage, holder);

		// The adapter itself handles this button; onClick reads the message back from this tag.
		holder.translate.setTag(chatMessage);
		holder.translate.setOnClickListener(this);

		// Opponent messages go on the left with the avatar and the opponent date label; every
		// gravity, color and child order is set explicitly because the row may last have shown the
		// account's own message.
		if (!mAccount.userId.equals(chatMessage.fromId)) {
			holder.dateOpp.setVisibility(View.VISIBLE);
			holder.date.setVisibility(View.GONE);

			holder.dateOpp.setText(DateFormats.getRelativeTime(chatMessage.date));
			// alignView sets ALIGN_PARENT_LEFT, then toRight clears both parent alignments and
			// places the content and sticker RIGHT_OF the avatar, so the avatar rule is what
			// positions them.
			alignView(holder.aligner, RelativeLayout.ALIGN_PARENT_LEFT);
			alignView(holder.contentContainer, RelativeLayout.ALIGN_PARENT_LEFT);
			alignView(holder.sticker_view, RelativeLayout.ALIGN_PARENT_LEFT);
			toRight(holder.opponentImg, holder.sticker_view);
			toRight(holder.opponentImg, holder.contentContainer);

			holder.messageContainer.setGravity(Gravity.LEFT);
			holder.messageContainer2.setGravity(Gravity.LEFT);

			((LinearLayout)holder.messageTransBox).setGravity(Gravity.LEFT);
			((LinearLayout)holder.messageTransCorrectionsBox).setGravity(Gravity.LEFT);
			((LinearLayout)holder.messageTransliterationBox).setGravity(Gravity.LEFT);
			((LinearLayout)holder.messageCorrectionBox).setGravity(Gravity.LEFT);
			((LinearLayout)holder.messagePhraseBox).setGravity(Gravity.LEFT);
			((LinearLayout)holder.messageTranscriptionBox).setGravity(Gravity.LEFT);

			// Divider lines and box icons use the opponent palette here and the orange and
			// secondary palette in the own-message branch.
			holder.messageTransLine.setBackgroundColor(ContextCompat.getColor(mContext, R.color.g1_tag));
			holder.messageTransCorrectionsLine.setBackgroundColor(ContextCompat.getColor(mContext, R.color.g1_tag));
			holder.messageTransliterationLine.setBackgroundColor(ContextCompat.getColor(mContext, R.color.g1_tag));
			holder.messageCorrectionLine.setBackgroundColor(ContextCompat.getColor(mContext, R.color.g1_tag));
			holder.messageTranscriptionLine.setBackgroundColor(ContextCompat.getColor(mContext, R.color.g1_tag));
			holder.messagePhraseLine.setBackgroundColor(ContextCompat.getColor(mContext, R.color.g1_tag));

			holder.messageContainer2.setBackgroundResource(R.drawable.chat_message_middle_opp);

			holder.messageTrans.setGravity(Gravity.LEFT);
			holder.messageTransCorrections.setGravity(Gravity.LEFT);
			holder.messageTransliteration.setGravity(Gravity.LEFT);
			holder.messageCorrection.setGravity(Gravity.LEFT);
			holder.messagePhrase.setGravity(Gravity.LEFT);
			holder.transcription.setGravity(Gravity.LEFT);

			holder.messageTrans.setTextColor(ContextCompat.getColor(mContext, R.color.g1_font_black));
			holder.messageTransCorrections.setTextColor(ContextCompat.getColor(mContext, R.color.g1_font_gray));
			holder.messageTransliteration.setTextColor(ContextCompat.getColor(mContext, R.color.g1_font_gray));
			holder.messageCorrection.setTextColor(ContextCompat.getColor(mContext, R.color.orange_default));
			holder.messagePhrase.setTextColor(ContextCompat.getColor(mContext, R.color.orange_default));
			holder.transcription.setTextColor(ContextCompat.getColor(mContext, R.color.g1_font_black));

			// Puts the icon before the text in each sub-box for opponent rows; the own branch
			// reverses it.
			changeViewOrder((LinearLayout)holder.messageTransBox, true);
			changeViewOrder((LinearLayout)holder.messageTransCorrectionsBox, true);
			changeViewOrder((LinearLayout)holder.messageTransliterationBox, true);
			changeViewOrder((LinearLayout)holder.messageCorrectionBox, true);
			changeViewOrder((LinearLayout)holder.messagePhraseBox, true);
			changeViewOrder((LinearLayout)holder.messageTranscriptionBox, true);

			holder.messageTransImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.g1_list));
			holder.messageTransCorrectionsImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.g1_list));
			holder.messageTransliterationImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.g1_list));
			holder.messageCorrectionImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.g1_list));
			holder.messageTranscriptionImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.g1_list));
			holder.messagePhraseImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.g1_list));

			holder.message.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			holder.messageTrans.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			holder.messageTransCorrections.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			holder.messageTransliteration.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			holder.messageCorrection.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			holder.messagePhrase.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			holder.transcription.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			// Hidden first so a recycled row does not keep another message's sticker.
			holder.sticker_view.setVisibility(View.GONE);

			// A sticker row loads its drawable off the UI thread, and the text bubble appears only
			// if the message also carries text.
			if (chatMessage.sticker != null && !TextUtils.isEmpty(chatMessage.sticker)) {
				holder.sticker_view.setVisibility(View.VISIBLE);

				final Emoticon  emoticon = new Emoticon();
				emoticon.stickerCd = chatMessage.sticker;
				// The category code is the first ten characters of the sticker code; a code
				// shorter than ten characters throws here.
				emoticon.categoryCd = chatMessage.sticker.substring(0,10);
				// The tag marks which sticker this view now expects; the handler compares against
				// it before setting the image.
				holder.sticker_view.setTag(chatMessage.sticker);

				// Created on the UI thread during getView, so handleMessage runs there; if the row
				// was rebound to another sticker before loading finished, the tag no longer
				// matches and the drawable is dropped.
				final Handler h = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						final Drawable d = (Drawable) msg.obj;
						if (chatMessage.sticker.equals(holder.sticker_view.getTag())) {
							holder.sticker_view.setImageDrawable(d);
						}
					}
				};

				// A failure inside getEmoticonDrawable is only printed, and the sticker view keeps
				// whatever image it already had.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							final Drawable d = Emoticons.getEmoticonDrawable(mContext, emoticon);
							Message message = new Message();
							message.obj = d;
							h.sendMessage(message);

						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}).start();

				// With a sticker: text plus visible extras gives the top-rounded bubble over the
				// second container, text alone gives the plain opponent bubble, and no text gives
				// a transparent background; the first VISIBLE here is replaced by the branch
				// below.
				if(chatMessage.message!=null && !chatMessage.message.isEmpty()) {
					holder.messageContainer2.setVisibility(View.VISIBLE);
					
					if (isTranslateVisible) {
						holder.messageContainer2.setVisibility(View.VISIBLE);
						holder.messageContainer.setBackgroundResource(R.drawable.chat_message_top_radius_opp);
					} else {
						holder.messageContainer2.setVisibility(View.GONE);
						holder.messageContainer.setBackgroundResource(R.drawable.selector_message_bg_opponent);
					}
				} else {
					holder.messageContainer2.setVisibility(View.GONE);
					holder.messageContainer.setBackgroundResource(R.drawable.transparent);
				}
			} else {
				// 이모티콘만 있는 경우 투명 백그라운드를 설정한다.
				if (isSingleEmoticon && chatMessage.imageUrl == null) {
					holder.messageContainer2.setVisibility(View.GONE);
					holder.messageContainer.setBackgroundResource(R.drawable.transparent);
				} else {

					if (isTranslateVisible) {
						holder.messageContainer2.setVisibility(View.VISIBLE);
						holder.messageContainer.setBackgroundResource(R.drawable.chat_message_top_radius_opp);

					} else {
						holder.messageContainer2.setVisibility(View.GONE);
						holder.messageContainer.setBackgroundResource(R.drawable.selector_message_bg_opponent);

					}

					
				}
			}

			holder.message.setTextColor(ContextCompat.getColor(mContext, R.color.g1_black));
			holder.audioTime.setTextColor(ContextCompat.getColor(mContext, R.color.g1_black));

			// Runs after the background choice, so a tag or whisper bubble overrides it; findTags
			// returning null means the message has no tag.
			final TagFindResult findResult = Tags.findTags(chatMessage.message, Sets.newHashSet(mUserNameMap.values()));
			if (findResult != null) {
				holder.messageContainer.setBackgroundResource(findResult.isWhisper ? R.drawable.selector_message_bg_opponent_whisper : R.drawable.selector_message_bg_opponent_tag);
			}

			holder.opponentImg.setVisibility(View.VISIBLE);
		} else {
			holder.dateOpp.setVisibility(View.GONE);
			holder.date.setVisibility(View.VISIBLE);

			holder.date.setText(DateFormats.getRelativeTime(chatMessage.date));
			alignView(holder.aligner, RelativeLayout.ALIGN_PARENT_RIGHT);
			// Clears RIGHT_OF left by an opponent bind before aligning right; alignView must come
			// after, because toRight also removes both parent alignments.
			toRight(null, holder.contentContainer);
			alignView(holder.contentContainer, RelativeLayout.ALIGN_PARENT_RIGHT);
			alignView(holder.sticker_view, RelativeLayout.ALIGN_PARENT_RIGHT);

			holder.messageContainer.setGravity(Gravity.RIGHT);
			holder.messageContainer2.setGravity(Gravity.RIGHT);

			((LinearLayout)holder.messageTransBox).setGravity(Gravity.RIGHT);
			((LinearLayout)holder.messageTransCorrectionsBox).setGravity(Gravity.RIGHT);
			((LinearLayout)holder.messageTransliterationBox).setGravity(Gravity.RIGHT);
			((LinearLayout)holder.messageCorrectionBox).setGravity(Gravity.RIGHT);
			((LinearLayout)holder.messagePhraseBox).setGravity(Gravity.RIGHT);
			((LinearLayout)holder.messageTranscriptionBox).setGravity(Gravity.RIGHT);

			holder.messageTransLine.setBackgroundColor(ContextCompat.getColor(mContext, R.color.orange_default));
			holder.messageTransCorrectionsLine.setBackgroundColor(ContextCompat.getColor(mContext, R.color.orange_default));
			holder.messageTransliterationLine.setBackgroundColor(ContextCompat.getColor(mContext, R.color.orange_default));
			holder.messageCorrectionLine.setBackgroundColor(ContextCompat.getColor(mContext, R.color.orange_default));
			holder.messageTranscriptionLine.setBackgroundColor(ContextCompat.getColor(mContext, R.color.orange_default));
			holder.messagePhraseLine.setBackgroundColor(ContextCompat.getColor(mContext, R.color.orange_default));

			holder.messageTrans.setGravity(Gravity.RIGHT);
			holder.messageTransCorrections.setGravity(Gravity.RIGHT);
			holder.messageTransliteration.setGravity(Gravity.RIGHT);
			holder.messageCorrection.setGravity(Gravity.RIGHT);
			holder.messagePhrase.setGravity(Gravity.RIGHT);
			holder.transcription.setGravity(Gravity.RIGHT);

			changeViewOrder((LinearLayout)holder.messageTransBox, false);
			changeViewOrder((LinearLayout)holder.messageTransCorrectionsBox, false);
			changeViewOrder((LinearLayout)holder.messageTransliterationBox, false);
			changeViewOrder((LinearLayout)holder.messageCorrectionBox, false);
			changeViewOrder((LinearLayout)holder.messagePhraseBox, false);
			changeViewOrder((LinearLayout)holder.messageTranscriptionBox, false);

			holder.messageTransImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.category_secondary));
			holder.messageTransCorrectionsImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.category_secondary));
			holder.messageTransliterationImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.category_secondary));
			holder.messageCorrectionImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.category_secondary));
			holder.messageTranscriptionImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.category_secondary));
			holder.messagePhraseImage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.category_secondary));

			holder.message.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			holder.messageTrans.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			holder.messageTransCorrections.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			holder.messageTransliteration.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			holder.messageCorrection.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			holder.messagePhrase.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			holder.transcription.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

			holder.messageTrans.setTextColor(ContextCompat.getColor(mContext, R.color.orange_default));
			holder.messageTransCorrections.setTextColor(ContextCompat.getColor(mContext, R.color.g1_font_gray));
			holder.messageTransliteration.setTextColor(ContextCompat.getColor(mContext, R.color.g1_font_gray));
			holder.messageCorrection.setTextColor(ContextCompat.getColor(mContext, R.color.g1_font_black));
			holder.messagePhrase.setTextColor(ContextCompat.getColor(mContext, R.color.g1_font_black));
			holder.transcription.setTextColor(ContextCompat.getColor(mContext, R.color.orange_default));

			// Own messages use the same background rules as the opponent branch but with the
			// non-opponent drawables.
			holder.messageContainer2.setBackgroundResource(R.drawable.chat_message_middle);
			holder.sticker_view.setVisibility(View.GONE);


			if (chatMessage.sticker != null && !TextUtils.isEmpty(chatMessage.sticker)) {
				holder.sticker_view.setVisibility(View.VISIBLE);

				final Emoticon  emoticon = new Emoticon();
				emoticon.stickerCd = chatMessage.sticker;
				emoticon.categoryCd = chatMessage.sticker.substring(0,10);
				holder.sticker_view.setTag(chatMessage.sticker);

				final Handler h = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						final Drawable d = (Drawable) msg.obj;
						if (chatMessage.sticker.equals(holder.sticker_view.getTag())) {
							holder.sticker_view.setImageDrawable(d);
						}
					}
				};

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							final Drawable d = Emoticons.getEmoticonDrawable(mContext, emoticon);
							Message message = new Message();
							message.obj = d;
							h.sendMessage(message);

						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}).start();

				if(chatMessage.message!=null && !chatMessage.message.isEmpty()) {

					if (isTranslateVisible) {
						holder.messageContainer2.setVisibility(View.VISIBLE);
						holder.messageContainer.setBackgroundResource(R.drawable.chat_message_top_radius);
					} else {
						holder.messageContainer2.setVisibility(View.GONE);
						holder.messageContainer.setBackgroundResource(R.drawable.selector_message_bg);
					}
				} else {
					holder.messageContainer2.setVisibility(View.GONE);
					holder.messageContainer.setBackgroundResource(R.drawable.transparent);
				}
			} else {
				// 이모티콘만 있는 경우 투명 백그라운드를 설정한다.
				if (isSingleEmoticon && chatMessage.imageUrl == null) {
					holder.messageContainer2.setVisibility(View.GONE);
					holder.messageContainer.setBackgroundResource(R.drawable.transparent);
				} else {
					if (isTranslateVisible) {
						holder.messageContainer2.setVisibility(View.VISIBLE);
						holder.messageContainer.setBackgroundResource(R.drawable.chat_message_top_radius);
					} else {
						holder.messageContainer2.setVisibility(View.GONE);
						holder.messageContainer.setBackgroundResource(R.drawable.selector_message_bg);
					}
				}
			}

			// Own text is white on the normal bubble; a whisper bubble switches it to black below,
			// and a plain tag keeps white.
			holder.message.setTextColor(ContextCompat.getColor(mContext, R.color.white));
			holder.audioTime.setTextColor(ContextCompat.getColor(mContext, R.color.white));

			final TagFindResult findResult = Tags.findTags(chatMessage.message, Sets.newHashSet(mUserNameMap.values()));
			if (findResult != null) {
				holder.messageContainer.setBackgroundResource(findResult.isWhisper ? R.drawable.selector_message_bg_whisper : R.drawable.selector_message_bg_tag);
				holder.message.setTextColor(ContextCompat.getColor(mContext, findResult.isWhisper ? R.color.g1_black : R.color.white));
			}

			holder.opponentImg.setVisibility(View.GONE);
		}

		// Empty or null text hides the text view; an image or audio message may leave it hidden.
		if (chatMessage.message!=null && !chatMessage.message.isEmpty()) {
			holder.message.setVisibility(View.VISIBLE);
			final TextView messageTextView = holder.message;
			// Tag spans are applied in the callback, after emoticons have been rendered into the
			// text view, so they style the final text.
			Emoticons.applyEmoticonInBackground(holder.message, chatMessage.message, true, new Runnable() {
				@Override
				public void run() {
					Tags.applyTagSpan(mContext, messageTextView, mUserNameMap);
				}
			});
		} else {
			holder.message.setVisibility(View.GONE);
		}

		// A radius of 0 leaves avatars unblurred.
		holder.opponentImg.setBlurRadius(mIsBlurOpponent ? 50 : 0);

		// Sender id 0 shows the app icon as a local bitmap rather than fetching a profile photo.
		if (chatMessage.fromId == 0) {
			holder.opponentImg.setDefaultImageResId(R.drawable.ic_launcher);
			holder.opponentImg.setErrorImageResId(R.drawable.ic_launcher);
			holder.opponentImg.setImageBitmap(((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap());

		} else {
			holder.opponentImg.setDefaultImageResId(R.drawable.ic_profile_default);
			holder.opponentImg.setErrorImageResId(R.drawable.ic_profile_default);
			// Clearing the URL first makes the view drop what it showed for the previous message
			// before the thumbnail built from fromId is requested.
			holder.opponentImg.setImageUrl(null, mImageLoader);
			holder.opponentImg.setImageUrl(String.format("https://media.example/userProfile/%s/photo_thumb", chatMessage.fromId),
					mImageLoader);
		}

		// Blur or a block removes the profile link; otherwise tapping a non-system avatar opens
		// UserStoryActivity for that user with finish_if_chat_clicked set.
		if (mIsBlurOpponent || mBlockForMe) {
			holder.opponentImg.setOnClickListener(null);
		} else {
			holder.opponentImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (chatMessage.fromId != 0) {
						Intent intent = new Intent(mContext, UserStoryActivity.class);
						intent.putExtra("userId", chatMessage.fromId);
						intent.putExtra("finish_if_chat_clicked", true);
						mContext.startActivity(intent);
					}
				}
			});
		}

		// The holder and message are stored on the audio box and both date labels so the
		// long-press menu and the audio code can find them from the view alone.
		holder.audioBox.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.audioBox.setTag(TAG_KEY_POSITION, chatMessage);

		holder.dateOpp.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.dateOpp.setTag(TAG_KEY_POSITION, chatMessage);

		holder.date.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.date.setTag(TAG_KEY_POSITION, chatMessage);

		// Runs after the bubble text is set, because updateImageView may hide or replace
		// holder.message.
		updateStateView(chatMessage, holder);
		updateImageView(chatMessage, holder);
		updateUserName(chatMessage, holder);

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mChatMessageClickedListener != null) {
					mChatMessageClickedListener.onChatMessageClicked(chatMessage);
				}
			}
		});

		// Returning true consumes the long press so the row's plain click does not also fire.
		row.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Anchors the menu on whichever date label this branch made visible: dateOpp for
				// opponents, date for the account's own messages.
				showMenuQuickPopup(!mAccount.userId.equals(chatMessage.fromId) ? holder.dateOpp : holder.date);
				return true;
			}
		});

		return row;
	}

	/**
	 * Expects exactly two children, one ImageView and one text view. It swaps them only when the
	 * current order is wrong for the side, so calling it on every bind is harmless: an own row
	 * whose first child is the image becomes text then image, and an opponent row whose first
	 * child is the text becomes image then text.
	 */
	private void changeViewOrder(LinearLayout vg, boolean opp) {
		// 상대방말풍선 메시지 내용/이미지 배치변경
		if (vg.getChildAt(0) instanceof ImageView) {
			if (!opp) {
				View imageView = vg.getChildAt(0);
				View msgView = vg.getChildAt(1);
				vg.removeAllViews();
				vg.addView(msgView);
				vg.addView(imageView);
				vg.setGravity(Gravity.RIGHT);
			}
		} else {
			if (opp) {
				View imageView = vg.getChildAt(0);
				View msgView = vg.getChildAt(1);
				vg.removeAllViews();
				vg.addView(msgView);
				vg.addView(imageView);
				vg.setGravity(Gravity.LEFT);
			}
		}
	}

	/**
	 * Names appear only for other senders and only when enabled; the text is cleared when hidden
	 * so a recycled row keeps no stale name.
	 */
	private void updateUserName(ChatMessageV2 chatMessage, ViewHolder holder) {
		if (!mShowUserName || mAccount.userId.equals(chatMessage.fromId)) {
			holder.userName.setText("");
			holder.userName.setVisibility(View.GONE);
		} else {
			holder.userName.setVisibility(View.VISIBLE);
			holder.userName.setText(chatMessage.fromName);
		}
	}

	/**
	 * Chooses between audio player, local image, network image and hidden content. A FAILED
	 * message uses its local file: a path ending in "anygram" is audio played straight from disk,
	 * any other path is a decoded image. Other states use type "audio" for downloaded clips or
	 * imageUrl for network images.
	 */
	private void updateImageView(final ChatMessageV2 chatMessage, final ViewHolder holder) {
		// Removes the click and tag from the previous bind before a branch sets its own.
		holder.image.setOnClickListener(null);
		holder.image.setTag(null);

		// Failed uploads have no server copy to fetch, so they are rendered from imageLocalPath.
		if (ChatMessageV2.State.FAILED.equals(chatMessage.state)) {
			if (chatMessage.imageLocalPath != null &&
					chatMessage.imageLocalPath.endsWith("anygram")) {
				holder.audioBox.setVisibility(View.VISIBLE);
				holder.image.setVisibility(View.GONE);
				// The plain audio-box tag is the play state: 0 idle, 1 playing, 2 paused. It is
				// separate from the keyed tags set in getView.
				holder.audioBox.setTag(0);
				holder.audioBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PermissionChecker checker = PermissionChecker.getInstance();
						checker.setPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
						checker.setMessage(mContext.getString(R.string.permission_denied_external_storage));
						checker.setListener(new PermissionListener() {
							@Override
							public void onPermissionGranted() {
								Log.d("Permission", "onPermissionGranted");
								// Starting a clip first resets the previously active row to idle,
								// with the play icon, "00:00 / duration" from its bound message
								// and no pending ticks, then makes this holder current and plays
								// the local file.
								if (0 == (Integer)holder.audioBox.getTag()) {
									if (!holder.equals(mCurrentHolder) && mCurrentHolder != null) {
										mCurrentHolder.audioBox.setTag(0);
										mCurrentHolder.audioBtn.setCompoundDrawablesWithIntrinsicBounds(
												0,
												0,
												mContext.getResources().getIdentifier("ic_audio_play", "drawable", mContext.getPackageName()),
												0
										);

										ChatMessageV2 currMsg = (ChatMessageV2) mCurrentHolder.audioBox.getTag(TAG_KEY_POSITION);
										mCurrentHolder.audioTime.setText("00:00 / " + currMsg.duration);
										// Ticks are plain new Messages whose what is 0, so
										// removeMessages(0) cancels every pending progress update.
										mPlayHandler.removeMessages(0);
									}

									mCurrentHolder = holder;
									holder.audioBox.setTag(1);
									holder.audioBtn.setCompoundDrawablesWithIntrinsicBounds(
											0,
											0,
											mContext.getResources().getIdentifier("ic_audio_pause", "drawable", mContext.getPackageName()),
											0
									);
									playAudio(Uri.fromFile(new File(chatMessage.imageLocalPath)), holder, chatMessage.messageId);
									Message m = new Message();
									m.obj = holder;
									// Starts the 200 ms progress loop; the handler keeps
									// rescheduling only while this row's tag stays 1.
									mPlayHandler.sendMessageDelayed(m, 200);

								} else if (1 == (Integer)holder.audioBox.getTag()) {
									if (mMediaPlayer == null) {
										return;
									}
									// Pausing leaves the player prepared at its position; the
									// paused id lets a rebound row show the paused state.
									holder.audioBox.setTag(2);
									mMediaPlayer.pause();
									mPlayHandler.removeMessages(0);

									ChatMessageV2 currMsg = (ChatMessageV2) mCurrentHolder.audioBox.getTag(TAG_KEY_POSITION);
									mCurrentPauseMessageId = currMsg.messageId;

									holder.audioBtn.setCompoundDrawablesWithIntrinsicBounds(
											0,
											0,
											mContext.getResources().getIdentifier("ic_audio_play", "drawable", mContext.getPackageName()),
											0
									);

								} else if (2 == (Integer)holder.audioBox.getTag()) {
									if (mMediaPlayer == null) {
										return;
									}
									// Resuming clears the paused id, restarts the player and the
									// progress loop, and swaps back to the pause icon.
									mCurrentPauseMessageId = null;
									holder.audioBox.setTag(1);
									mMediaPlayer.start();

									Message m = new Message();
									m.obj = holder;
									mPlayHandler.sendMessageDelayed(m, 200);

									holder.audioBtn.setCompoundDrawablesWithIntrinsicBounds(
											0,
											0,
											mContext.getResources().getIdentifier("ic_audio_pause", "drawable", mContext.getPackageName()),
											0
									);
								}
							}

							@Override
							public void onPermissionDenied(ArrayList<String> deniedPermissions) {
								Log.d("Permission", "onPermissionDenied, list=" + deniedPermissions.toString());
							}
						});
						checker.checkPermissions(mContext);
					}
				});

					// Restores the audio controls when a recycled view is bound to the message
					// that owns the player. Matching play and pause ids give the paused state with
					// the current position, for example "00:12 / 00:40"; a play id alone gives the
					// playing state and calls start again; anything else shows the idle "00:00 /
					// duration".
					if (mCurrentPlayMessageId != null && mCurrentPlayMessageId.equals(chatMessage.messageId)
						&& mCurrentPauseMessageId!=null && mCurrentPauseMessageId.equals(mCurrentPlayMessageId)) {
					holder.audioBox.setTag(2);
					holder.audioBtn.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							mContext.getResources().getIdentifier("ic_audio_play", "drawable", mContext.getPackageName()),
							0
					);
					holder.audioTime.setText(ChatMessageActivityV2.getTimeString(mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition(), 0) + " / " + chatMessage.duration);
				} else if (mCurrentPlayMessageId != null && mCurrentPlayMessageId.equals(chatMessage.messageId)) {
					holder.audioBox.setTag(1);
					holder.audioBtn.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							mContext.getResources().getIdentifier("ic_audio_pause", "drawable", mContext.getPackageName()),
							0
					);
					Message m = new Message();
					m.obj = holder;
					if (mMediaPlayer == null) {
						return;
					}
					// The player must exist before the progress loop is scheduled; after
					// releasePlayer this returns with the pause icon still shown.
					mMediaPlayer.start();
					mPlayHandler.sendMessageDelayed(m, 200);
				} else {
					holder.audioTime.setText("00:00 / " + chatMessage.duration);
					holder.audioBtn.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							mContext.getResources().getIdentifier("ic_audio_play", "drawable", mContext.getPackageName()),
							0
					);

				}
			} else {
				holder.audioBox.setVisibility(View.GONE);
				// The URL is switched away from whatever a recycled row last requested before the
				// file bitmap is set, so an earlier network load does not replace the local image;
				// decodeFile runs on the UI thread.
				if (chatMessage.imageLocalPath != null &&
						!chatMessage.imageLocalPath.endsWith("anygram")){
					holder.image.setVisibility(View.VISIBLE);
					holder.image.setImageUrl("http://", mImageLoader);
					holder.image.setImageBitmap(BitmapFactory.decodeFile(chatMessage.imageLocalPath));
					holder.message.setOnClickListener(null);
					if (chatMessage.message != null && !chatMessage.message.isEmpty()) {
						holder.message.setVisibility(View.VISIBLE);
					} else {
						holder.message.setVisibility(View.GONE);
					}
				} else {
					holder.image.setVisibility(View.GONE);
					return;
				}

				holder.image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					}
				});
			}
		} else {
			// Received audio is downloaded, or reused from the cache file, by saveAudio, which
			// starts playback once the file is ready.
			if ("audio".equals(chatMessage.type)) {
				holder.audioBox.setVisibility(View.VISIBLE);
				holder.image.setVisibility(View.GONE);
				holder.audioBox.setTag(0);
				holder.audioBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PermissionChecker checker = PermissionChecker.getInstance();
						checker.setPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
						checker.setMessage(mContext.getString(R.string.permission_denied_play_audio));
						checker.setListener(new PermissionListener() {
							@Override
							public void onPermissionGranted() {
								Log.d("Permission", "onPermissionGranted");
								if (0 == (Integer)holder.audioBox.getTag()) {
									if (!holder.equals(mCurrentHolder) && mCurrentHolder != null) {
										mCurrentHolder.audioBox.setTag(0);
										mCurrentHolder.audioBtn.setCompoundDrawablesWithIntrinsicBounds(
												0,
												0,
												mContext.getResources().getIdentifier("ic_audio_play", "drawable", mContext.getPackageName()),
												0
										);

										ChatMessageV2 currMsg = (ChatMessageV2) mCurrentHolder.audioBox.getTag(TAG_KEY_POSITION);
										mCurrentHolder.audioTime.setText("00:00 / " + currMsg.duration);
										mPlayHandler.removeMessages(0);
									}

									mCurrentHolder = holder;
									holder.audioBox.setTag(1);
									holder.audioBtn.setCompoundDrawablesWithIntrinsicBounds(
											0,
											0,
											mContext.getResources().getIdentifier("ic_audio_pause", "drawable", mContext.getPackageName()),
											0
									);
									// The progress loop is scheduled right away; until onPrepared
									// starts the player it shows the player's current position.
									saveAudio(chatMessage, holder);

									Message m = new Message();
									m.obj = holder;
									mPlayHandler.sendMessageDelayed(m, 200);

								} else if (1 == (Integer) holder.audioBox.getTag()) {
									if (mMediaPlayer == null) {
										return;
									}
									holder.audioBox.setTag(2);
									mMediaPlayer.pause();
									mPlayHandler.removeMessages(0);

									ChatMessageV2 currMsg = (ChatMessageV2) mCurrentHolder.audioBox.getTag(TAG_KEY_POSITION);
									mCurrentPauseMessageId = currMsg.messageId;

									holder.audioBtn.setCompoundDrawablesWithIntrinsicBounds(
											0,
											0,
											mContext.getResources().getIdentifier("ic_audio_play", "drawable", mContext.getPackageName()),
											0
									);

								} else if (2 == (Integer) holder.audioBox.getTag()) {
									if (mMediaPlayer == null) {
										return;
									}
									mCurrentPauseMessageId = null;
									holder.audioBox.setTag(1);
									mMediaPlayer.start();

									Message m = new Message();
									m.obj = holder;
									mPlayHandler.sendMessageDelayed(m, 200);

									holder.audioBtn.setCompoundDrawablesWithIntrinsicBounds(
											0,
											0,
											mContext.getResources().getIdentifier("ic_audio_pause", "drawable", mContext.getPackageName()),
											0
									);
								}
							}

							@Override
							public void onPermissionDenied(ArrayList<String> deniedPermissions) {

							}
						});

						checker.checkPermissions(mContext);
					}
				});

				if (mCurrentPlayMessageId != null && mCurrentPlayMessageId.equals(chatMessage.messageId)
						&& mCurrentPauseMessageId!=null && mCurrentPauseMessageId.equals(mCurrentPlayMessageId)) {
					holder.audioBox.setTag(2);
					holder.audioBtn.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							mContext.getResources().getIdentifier("ic_audio_play", "drawable", mContext.getPackageName()),
							0
					);
					holder.audioTime.setText(ChatMessageActivityV2.getTimeString(mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition(), 0) + " / " + chatMessage.duration);
				} else if (mCurrentPlayMessageId != null && mCurrentPlayMessageId.equals(chatMessage.messageId)) {
					holder.audioBox.setTag(1);
					holder.audioBtn.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							mContext.getResources().getIdentifier("ic_audio_pause", "drawable", mContext.getPackageName()),
							0
					);
					Message m = new Message();
					m.obj = holder;
					if (mMediaPlayer == null) {
						return;
					}
					mMediaPlayer.start();
					mPlayHandler.sendMessageDelayed(m, 200);
				} else {
					holder.audioTime.setText("00:00 / " + chatMessage.duration);
					holder.audioBtn.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							mContext.getResources().getIdentifier("ic_audio_play", "drawable", mContext.getPackageName()),
							0
					);

				}
			} else {
				holder.audioBox.setVisibility(View.GONE);
				if (chatMessage.imageUrl != null) {
					// An image shows at once for the account's own messages, when click-to-show is
					// off, or after the user revealed this message id; otherwise a brown prompt
					// replaces the message text.
					if (mAccount.userId.equals(chatMessage.fromId) || !mShowImageByClick || mClickedImagesForShow.contains(chatMessage.id)) {
						holder.image.setVisibility(View.VISIBLE);
						holder.image.setImageUrl(chatMessage.imageUrl, mImageLoader);

						holder.message.setOnClickListener(null);
						if (chatMessage.message != null && !chatMessage.message.isEmpty()) {
							holder.message.setVisibility(View.VISIBLE);
						} else {
							holder.message.setVisibility(View.GONE);
						}

						holder.image.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (mChatImageClickedListener != null) {
									mChatImageClickedListener.onChatImageClicked(chatMessage);
								}
							}
						});
					} else {
						holder.image.setVisibility(View.GONE);

						holder.message.setVisibility(View.VISIBLE);
						SpannableStringBuilder message = new SpannableStringBuilder(mContext.getString(R.string.click_for_show_photo));
						message.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.brown)), 0, message.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.message.setText(message);

						holder.message.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Adds the id and refreshes the list, so the next bind of this row
								// takes the visible branch.
								mClickedImagesForShow.add(chatMessage.id);
								notifyDataSetChanged();
								notifyDataSetInvalidated();
							}
						});
					}
				} else {
					holder.image.setVisibility(View.GONE);
				}
			}
			
		}
	}

	/**
	 * Only the account's own messages show a state; other senders' rows hide the state container.
	 */
	private void updateStateView(ChatMessageV2 chatMessage, ViewHolder holder) {
		if (mAccount.userId.equals(chatMessage.fromId)) {
			holder.stateContainer.setVisibility(View.VISIBLE);
			// Reset to green on every bind because the FAILED branch turns it red and rows are
			// recycled.
			holder.stateRead.setTextColor(ContextCompat.getColor(mContext, R.color.green_default));
			if (ChatMessageV2.State.SENDING.equals(chatMessage.state)) {
				holder.stateRead.setVisibility(View.GONE);
				holder.progSending.setVisibility(View.VISIBLE);
			} else if (ChatMessageV2.State.DELIVERED.equals(chatMessage.state)) {
				holder.stateRead.setVisibility(View.VISIBLE);

				final TagFindResult findResult = Tags.findTags(chatMessage.message, Sets.newHashSet(mUserNameMap.values()));
				// A count of 0, or a whisper message, hides the read counter entirely; for example
				// a count of 2 shows "2".
				if (chatMessage.countDelivered == 0 || (findResult != null && findResult.isWhisper)) {
					holder.stateRead.setText("");
					holder.stateContainer.setVisibility(View.GONE);
				} else {
					holder.stateRead.setText(String.valueOf(chatMessage.countDelivered));
				}

				holder.progSending.setVisibility(View.GONE);
			} else if (ChatMessageV2.State.DISPLAYED.equals(chatMessage.state)) {
				holder.stateRead.setVisibility(View.VISIBLE);

				final TagFindResult findResult = Tags.findTags(chatMessage.message, Sets.newHashSet(mUserNameMap.values()));
				if (chatMessage.countDelivered == 0 || (findResult != null && findResult.isWhisper)) {
					holder.stateRead.setText("");
					holder.stateContainer.setVisibility(View.GONE);
				} else {
					holder.stateRead.setText(String.valueOf(chatMessage.countDelivered));
					holder.stateContainer.setVisibility(View.VISIBLE);
				}

				holder.progSending.setVisibility(View.GONE);
			} else if (ChatMessageV2.State.FAILED.equals(chatMessage.state)) {
				holder.stateRead.setVisibility(View.VISIBLE);
				// A failed send shows a red X; the sending spinner is hidden.
				holder.stateRead.setText("X");
				holder.stateRead.setTextColor(ContextCompat.getColor(mContext, R.color.red));
				holder.progSending.setVisibility(View.GONE);
			}
		} else {
			holder.stateContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets every extra box, then shows each one that has content. It returns true when any box
	 * is shown, including a stored correction, and getView uses that to choose the top-rounded
	 * bubble with the second container. It also sets up the post buttons and may hide the
	 * translate button.
	 */
	private boolean updateTranslateView(ChatMessageV2 chatMessage, ViewHolder holder) {
		holder.messageTransBox.setVisibility(View.GONE);
		holder.messageTransLine.setVisibility(View.GONE);
		holder.messageTrans.setText("");
		holder.messagePhraseBox.setVisibility(View.GONE);
		holder.messagePhraseLine.setVisibility(View.GONE);
		holder.messagePhrase.setText("");
		holder.messageCorrectionBox.setVisibility(View.GONE);
		holder.messageCorrectionLine.setVisibility(View.GONE);
		holder.messageCorrection.setText("");
		holder.messageTransliterationBox.setVisibility(View.GONE);
		holder.messageTransliterationLine.setVisibility(View.GONE);
		holder.messageTransliteration.setText("");
		holder.messageTranscriptionBox.setVisibility(View.GONE);
		holder.messageTranscriptionLine.setVisibility(View.GONE);
		holder.transcription.setText("");

		boolean isVisible = false;

		// Extra boxes are independent: a message can show transcription, transliteration,
		// correction, phrase and translation together.
		if (!TextUtils.isEmpty(chatMessage.transcription)) {
			holder.messageTranscriptionBox.setVisibility(View.VISIBLE);
			holder.messageTranscriptionLine.setVisibility(View.VISIBLE);
			holder.transcription.setText(chatMessage.transcription);

			isVisible = true;
		}

		// 발음
		if (chatMessage.transliteration != null && !chatMessage.transliteration.isEmpty()) {
			holder.messageTransliterationBox.setVisibility(View.VISIBLE);
			holder.messageTransliterationLine.setVisibility(View.VISIBLE);
			holder.messageTransliteration.setText(chatMessage.transliteration);

			isVisible = true;
		}

		// 교정
		if (chatMessage.correction != null && !chatMessage.correction.isEmpty()){
			holder.messageCorrectionBox.setVisibility(View.VISIBLE);
			holder.messageCorrectionLine.setVisibility(View.VISIBLE);
			holder.messageCorrection.setText(chatMessage.correction);

			isVisible = true;
		}

		// 회화패턴
		if (chatMessage.phrase != null && !chatMessage.phrase.isEmpty()) {
			holder.messagePhraseBox.setVisibility(View.VISIBLE);
			holder.messagePhraseLine.setVisibility(View.VISIBLE);
			holder.messagePhrase.setText(chatMessage.phrase);

			isVisible = true;
		}

		// 번역
		if (chatMessage.messageTrans != null && !chatMessage.messageTrans.isEmpty()) {
			holder.messageTransBox.setVisibility(View.VISIBLE);
			holder.messageTransLine.setVisibility(View.VISIBLE);
			holder.messageTrans.setText(chatMessage.messageTrans);

			final String messageTrans = Emoticons.removeEmoticons(chatMessage.messageTrans, mContext);
			final String message = Emoticons.removeEmoticons(chatMessage.message, mContext);
			messageTrans.equalsIgnoreCase(message);

			isVisible = true;

		} else if (chatMessage.messageTransGray != null && !chatMessage.messageTransGray.isEmpty()) {
			holder.messageTransBox.setVisibility(View.VISIBLE);
			holder.messageTransLine.setVisibility(View.VISIBLE);

			Emoticons.applyEmoticonInBackground(holder.messageTrans, chatMessage.messageTransGray, true);

			final String messageTrans = Emoticons.removeEmoticons(chatMessage.messageTransGray, mContext);
			final String message = Emoticons.removeEmoticons(chatMessage.message, mContext);
			messageTrans.equalsIgnoreCase(message);

			isVisible = true;
		}

		// 교정확인
		if (mPostDb != null) {
			holder.messageTransCorrectionsBox.setVisibility(View.GONE);
			holder.messageTransCorrectionsLine.setVisibility(View.GONE);

			// Looked up by room id and message id; a stored correction makes the extras visible
			// even when the message has no other extra text.
			ChatCorrection correction = mPostDb.getChatCorrection(chatMessage.roomId, chatMessage.messageId);
			if (correction != null) {
				holder.messageTransCorrectionsBox.setVisibility(View.VISIBLE);
				holder.messageTransCorrectionsLine.setVisibility(View.VISIBLE);
				// Set when a stored correction exists for the bound message.
				holder.isOpenCorrection = true;

				if (correction.corrections != null && !correction.corrections.isEmpty()) {
					StringBuilder builder = new StringBuilder();

					// Numbers each correction and joins them with newlines, for example two
					// entries give "1. first" then "2. second" on the next line.
					int i = 1;
					for (String postComment : correction.corrections) {
						if (i != 1) {
							builder.append("\n");
						}

						builder.append(i++).append(". ").append(postComment);
					}

					holder.messageTransCorrections.setText(builder.toString());
					Emoticons.applyEmoticonInBackground(holder.messageTransCorrections, builder.toString(), false, null, mContext);

				} else {
					// updateChatCorrections runs after this method and writes its own text into
					// the same view, so its empty-list text is what remains.
					holder.messageTransCorrections.setText(" - ");

				}

				isVisible = true;
			}
		}

		// Both post buttons start hidden with no handler on every bind; at most one is shown
		// below.
		holder.postLE.setVisibility(View.GONE);
		holder.postLE.setOnClickListener(null);

		holder.postLEop.setVisibility(View.GONE);
		holder.postLEop.setOnClickListener(null);

		// A full translation hides the translate button and shows the opponent-side post button;
		// messageTransGray is considered only when there is no full translation.
		if (chatMessage.messageTrans != null && !chatMessage.messageTrans.isEmpty()) {
			holder.translate.setVisibility(View.GONE);

			holder.postLEop.setVisibility(View.VISIBLE);

			final String messageTrans = Emoticons.removeEmoticons(chatMessage.messageTrans, mContext);
			final String message = Emoticons.removeEmoticons(chatMessage.message, mContext);

			// Compared case-insensitively after emoticons are stripped from both strings; a
			// translation equal to the original, such as "Hello" against "hello", gets the
			// practice icon and no click instead of the post action.
			if (messageTrans.equalsIgnoreCase(message)) {
				holder.postLEop.setImageResource(R.drawable.btn_practice_nor);

				holder.postLEop.setOnClickListener(null);
			} else {
				holder.postLEop.setImageResource(R.drawable.btn_chat_post);

				holder.postLEop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mOnExchangePostClickedListener != null) {
							mOnExchangePostClickedListener.onExchangePostClicked(chatMessage);
						}
					}
				});
			}

		} else if (chatMessage.messageTransGray != null && !chatMessage.messageTransGray.isEmpty()) {
			// Same rule as above, but for the gray translation and the other post button.
			holder.postLE.setVisibility(View.VISIBLE);

			final String messageTrans = Emoticons.removeEmoticons(chatMessage.messageTransGray, mContext);
			final String message = Emoticons.removeEmoticons(chatMessage.message, mContext);

			if (messageTrans.equalsIgnoreCase(message)) {
				holder.postLE.setImageResource(R.drawable.btn_practice_nor);
				holder.postLE.setOnClickListener(null);
			} else {
				holder.postLE.setImageResource(R.drawable.btn_chat_post);

				holder.postLE.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mOnExchangePostClickedListener != null) {
							mOnExchangePostClickedListener.onExchangePostClicked(chatMessage);
						}
					}
				});
			}
		}

		// Decides in getView whether the second bubble container is shown.
		return isVisible;
	}

	/**
	 * The view must sit in a RelativeLayout; addRule with 0 removes a rule, so the opposite parent
	 * alignment is cleared before the new one is set.
	 */
	private void alignView(View v, int align) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
		if (align == RelativeLayout.ALIGN_PARENT_LEFT) {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		}

		v.setLayoutParams(params);
	}


	/**
	 * Clears both parent alignments and sets RIGHT_OF the given view, or removes RIGHT_OF when it
	 * is null.
	 */
	private void toRight(View to, View view) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		if (to != null) {
			params.addRule(RelativeLayout.RIGHT_OF, to.getId());
		} else {
			params.addRule(RelativeLayout.RIGHT_OF, 0);
		}
		view.setLayoutParams(params);
	}

	/**
	 * Does nothing unless external storage is mounted. Otherwise it shows a progress dialog,
	 * caches the clip under an "Anygram" folder and plays it, with all dialog, toast and playback
	 * work posted back to the UI thread.
	 */
	public void saveAudio(final ChatMessageV2 message, final ViewHolder holder) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			final ProgressDialog pd = new ProgressDialog(mContext);
			pd.setMessage(mContext.getString(R.string.loading));
			pd.show();

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						File sdCard = Environment.getExternalStorageDirectory();
						File dir = new File(sdCard,"Anygram");

						// A missing folder that cannot be created ends with a storage-failure
						// toast and no playback.
						if(!dir.exists() && !dir.mkdirs()){
							((ChatMessageActivityV2)mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									pd.dismiss();
									Toast.makeText(mContext, R.string.image_save_failed_storage, Toast.LENGTH_LONG).show();
								}
							});
							return;
						}

						// The cache name is the eighth "/"-separated segment of imageUrl plus
						// ".anygram"; a URL with fewer segments throws, and the outer catch shows
						// the network toast.
						final File f = new File(dir, message.imageUrl.split("/")[7] + ".anygram");
						// An existing cache file is played without downloading again.
						if (f.exists()) {
							((ChatMessageActivityV2)mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									playAudio(Uri.fromFile(f), holder, message.messageId);

									pd.dismiss();
								}
							});

							return;

						} else {
							// Copies the stream in 2048-byte chunks; both streams are closed by
							// try-with-resources before playback starts.
							try (InputStream in = new URL(message.imageUrl).openStream();
								 OutputStream out = new FileOutputStream(f)) {
								int length;
								byte[] bytes = new byte[2048];
								while ((length = in.read(bytes)) != -1) {
									out.write(bytes, 0, length);
								}
							} catch (IOException e) {
								// A partial file would be played as cached next time.
								f.delete();
								// Rethrowing sends control to the outer catch, which dismisses the
								// dialog and shows the network-unstable toast.
								throw e;
							}

							((ChatMessageActivityV2)mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									playAudio(Uri.fromFile(f), holder, message.messageId);

									pd.dismiss();
								}
							});

							return;
						}
					} catch (Exception e) {
						((ChatMessageActivityV2)mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.dismiss();
								Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_LONG).show();
							}
						});

						e.printStackTrace();
					}
				}
			});
			t.start();
		}
	}


	/**
	 * Returns at once after releasePlayer. Otherwise it resets the shared player, loads the URI
	 * and prepares it asynchronously; a load failure is only printed.
	 */
	private void playAudio (Uri audioUri, final ViewHolder holder, final String messageId) {
		try {
			if (mMediaPlayer == null) {
				return;
			}
			// Resetting stops any other clip, so only one clip plays at a time.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(mContext, audioUri);

			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// Playback begins here rather than after prepareAsync. The formatted duration
					// is saved to the chat database for this message id and the list is refreshed,
					// so rows show the real length.
					mCurrentPlayMessageId = messageId;
					mMediaPlayer.start();
					holder.audioTime.setText(ChatMessageActivityV2.getTimeString(mp.getCurrentPosition(),0) + " / " + ChatMessageActivityV2.getTimeString(mp.getDuration(), 0));
					ChatDbV2.initializeInstance(new ChatHelper(mContext), mContext);
					ChatDbV2.getInstance().openDatabase();
					ChatDbV2.getInstance().updateDuration(messageId, ChatMessageActivityV2.getTimeString(mp.getDuration(), 0).toString());
					ChatDbV2.getInstance().closeDatabase();
					notifyDataSetChanged();
				}
			});

			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Returns the row to idle and clears both ids, so a later rebind shows the
					// play icon; the time text uses the active holder's stored duration.
					mCurrentPlayMessageId = null;
					mCurrentPauseMessageId = null;
					holder.audioBox.setTag(0);
					holder.audioBtn.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							mContext.getResources().getIdentifier("ic_audio_play", "drawable", mContext.getPackageName()),
							0
					);

					ChatMessageV2 currMsg = (ChatMessageV2) mCurrentHolder.audioBox.getTag(TAG_KEY_POSITION);
					holder.audioTime.setText(currMsg.duration + " / " + ChatMessageActivityV2.getTimeString(mp.getDuration(), 0));
					mPlayHandler.removeMessages(0);
					notifyDataSetChanged();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created when the adapter is constructed, so it runs on that thread's looper; each tick
	 * carries the holder in obj and refreshes its "position / duration" text every 200 ms.
	 */
	Handler mPlayHandler = new Handler() {

		@Override
		public void handleMessage(Message msg){
			Message audioMessage = msg;

			// obtainMessage never returns null, so each tick builds a fresh Message with the same
			// what and obj; the message being handled cannot itself be sent again.
			if (mPlayHandler.obtainMessage(msg.what, msg.obj) != null)
			{
				audioMessage = new Message();
				audioMessage.what = msg.what;
				audioMessage.obj = msg.obj;

			}
			ViewHolder holder = (ViewHolder) audioMessage.obj;
			// The loop stops by itself once the holder's tag leaves 1, as after a pause,
			// completion or a new clip.
			if (1 == (Integer)holder.audioBox.getTag()) {
				if (mMediaPlayer != null) {

					holder.audioTime.setText(ChatMessageActivityV2.getTimeString(mMediaPlayer.getCurrentPosition(),0) + " / " + ChatMessageActivityV2.getTimeString(mMediaPlayer.getDuration(), 0));

				} else {
					mPlayHandler.removeMessages(0);
				}

				// Rescheduling happens even when the player is null, but the tag check above ends
				// the loop once the row leaves the playing state.
				mPlayHandler.sendMessageDelayed(audioMessage, 200);
			}
		}
	};
	/**
	 * Cancels pending progress ticks and refreshes the rows; the player itself keeps its state.
	 */
	public void stopHandler(){
		if(mPlayHandler !=null){
			mPlayHandler.removeMessages(0);
			notifyDataSetChanged();
		}
	}

	/**
	 * Stops and releases the player and nulls it; from then on every audio path returns early, so
	 * the adapter cannot play audio again.
	 */
	public void releasePlayer(){
		if (mPlayHandler != null) {
			mPlayHandler.removeMessages(0);
		}
		if(mMediaPlayer != null){
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

	}

	/**
	 * Reads the message and holder that getView stored on the anchor date label, then builds a
	 * menu whose entries depend on the message.
	 */
	private void showMenuQuickPopup(View view) {
		final ChatMessageV2 message = (ChatMessageV2) view.getTag(TAG_KEY_POSITION);
		final ViewHolder holder = (ViewHolder) view.getTag(TAG_KEY_VIEW_HOLDER);

		boolean isOpponent = !message.fromId.equals(mAccount.userId);
		// Transcription is offered only for audio that has none yet; listen only for non-audio
		// text that still has content after emoticons are removed.
		boolean showTranscription = TextUtils.isEmpty(message.transcription) && "audio".equals(message.type);
		boolean showListen = (!"audio".equals(message.type) && !TextUtils.isEmpty(Emoticons.removeEmoticons(message.message, mContext)));
		boolean showTransliterate = TextUtils.isEmpty(message.transliteration) && !TextUtils.isEmpty(Emoticons.removeEmoticons(message.message, mContext));
		boolean showCorrection = TextUtils.isEmpty(message.correction) && !mIsMuc;
		// Add-to-note needs no note and no sticker, and then either non-null text or, with null or
		// empty text, an audio type.
		boolean showAddNote = message.note == null && message.sticker == null && (message.message != null || (TextUtils.isEmpty(message.message)) && message.type.equals("audio"));

		QuickAction quickAction = new QuickAction(mContext, QuickAction.VERTICAL);
		// Copy and Delete are added for every message; the entries between them depend on the
		// flags above.
		quickAction.addActionItem(new ActionItem(ID_COPY, mContext.getString(R.string.copy),
				mContext.getResources().getDrawable(R.drawable.transparent)), true);
		if (showTranscription) {
			quickAction.addActionItem(new ActionItem(ID_TRANSCRIPT, mContext.getString(R.string.transcription),
					mContext.getResources().getDrawable(R.drawable.transparent)), true);
		}
		if (showListen) {
			quickAction.addActionItem(new ActionItem(ID_LISTEN, mContext.getString(R.string.listen),
					mContext.getResources().getDrawable(R.drawable.transparent)), true);
		}
		// Transliteration and correction entries also require showListen, so audio and
		// emoticon-only messages never get them.
		if (showTransliterate && showListen) {
			quickAction.addActionItem(new ActionItem(ID_TRANSLITERATE, mContext.getString(R.string.transliteration),
					mContext.getResources().getDrawable(R.drawable.transparent)), true);
		}
		// Opponents' messages offer a direct correction; the account's own messages offer asking
		// for one.
		if (showCorrection && showListen) {
			if (isOpponent) {
				quickAction.addActionItem(new ActionItem(ID_CORRECTION, mContext.getString(R.string.do_correction),
						mContext.getResources().getDrawable(R.drawable.transparent)), true);
			} else {
				quickAction.addActionItem(new ActionItem(ID_ASK_CORRECTION, mContext.getString(R.string.ask_correction),
						mContext.getResources().getDrawable(R.drawable.transparent)), true);
			}
		}
		if (showAddNote) {
			quickAction.addActionItem(new ActionItem(ID_ADDNOTE, mContext.getString(R.string.add_to_note),
					mContext.getResources().getDrawable(R.drawable.transparent)), true);
		}
		quickAction.addActionItem(new ActionItem(ID_DELETE, mContext.getString(R.string.delete),
				mContext.getResources().getDrawable(R.drawable.transparent)), true);

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId) {
					case ID_COPY:
						String copy = message.message;
						// Uses the old text clipboard below Honeycomb and a plain-text ClipData
						// above it.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(copy);
						} else {
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText(mContext.getString(R.string.copy), copy);
							clipboard.setPrimaryClip(clip);
						}
						T.makeToast(mContext, R.string.copied_to_clipboard, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
						break;

					case ID_TRANSCRIPT:
						if (mOnTranscriptClickedListener != null) {
							mOnTranscriptClickedListener.onTranscriptClicked(message);
						}
						break;

					case ID_TRANSLATE:
						if (mOnTranslateClickedListener != null) {
							mOnTranslateClickedListener.onTranslateClicked(message);
						}
						break;

					case ID_LISTEN:
						if (mOnListenClickedListener != null) {
							mOnListenClickedListener.onListenClicked(message);
						}
						break;

					case ID_TRANSLITERATE:
						if (mOnTransliterateClickedListener != null) {
							mOnTransliterateClickedListener.onTransliterateClicked(message);
						}
						break;

					case ID_CORRECTION:
						if (mOnDoCorrectionClickedListener != null) {
							mOnDoCorrectionClickedListener.onDoCorrectionClicked(message);
						}
						break;

					case ID_OPENCORRECTION:
						if (mOnExchangePostClickedListener != null) {
							mOnExchangePostClickedListener.onExchangePostClicked(message);
						}
						break;

					case ID_ADDNOTE:
						if (mOnAddToNoteClickedListener != null) {
							mOnAddToNoteClickedListener.onAddToNoteClicked(message);
						}
						break;

					case ID_ASK_CORRECTION:
						// Asks for confirmation first; the dialog text depends on whether a gray
						// translation exists, and the listener is called only when Send is
						// pressed.
						final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(mContext.getString(R.string.ask_correction_to));
						builder.setMessage(mContext.getString(TextUtils.isEmpty(message.messageTransGray) ? R.string.ask_correction_no_translate : R.string.ask_correction_translate));
						builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (mOnAskCorrectionClickedListener != null) {
									mOnAskCorrectionClickedListener.onAskCorrectionClicked(message);
								}

								dialog.dismiss();
							}
						});

						builder.setNegativeButton(android.R.string.cancel, null);
						builder.show();
						break;

					case ID_DELETE:
						// Deletes from the chat database and the stored correction, then removes
						// the first list entry with the same message id and refreshes.
						ChatDbV2.initializeInstance(new ChatHelper(mContext), mContext);
						ChatDbV2.getInstance().openDatabase();
						ChatDbV2.getInstance().deleteChatMessage(message.roomId, message.messageId);
						ChatDbV2.getInstance().closeDatabase();
						if (mPostDb != null) {
							mPostDb.deleteChatCorrection(message.roomId, message.messageId);
						}

						// Stops after the first match, so at most one entry is removed.
						for (Iterator<ChatMessageV2> iter = getItems().iterator(); iter.hasNext(); ) {
							ChatMessageV2 line = iter.next();
							if (line.messageId.equals(message.messageId)) {
								iter.remove();
								notifyDataSetChanged();
								break;
							}
						}
						break;
				}
			}
		});

		// Reports the message whenever the popup reports that it was dismissed.
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mChatMenuLongClickedListener != null) {
					mChatMenuLongClickedListener.onChatMenuClicked(message);
				}
			}
		});
		quickAction.show(view);
	}

	/**
	 * Callbacks the hosting screen registers through the setters; each receives the message the
	 * user acted on, and a null listener makes the matching action do nothing.
	 */
	public static interface OnDoCorrectionClickedListener {
		public void onDoCorrectionClicked(ChatMessageV2 chatMessage);
	}

	public static interface OnAskCorrectionClickedListener {
		public void onAskCorrectionClicked(ChatMessageV2 chatMessage);
	}

	public static interface OnTransliterateClickedListener {
		public void onTransliterateClicked(ChatMessageV2 chatMessage);
	}

	public static interface OnTranscriptClickedListener {
		public void onTranscriptClicked(ChatMessageV2 chatMessage);
	}

	public static interface OnListenClickedListener {
		public void onListenClicked(ChatMessageV2 chatMessage);
	}

	public static interface OnAddToNoteClickedListener {
		public void onAddToNoteClicked(ChatMessageV2 chatMessage);
	}

	public static interface OnTranslateClickedListener {
		public void onTranslateClicked(ChatMessageV2 chatMessage);
	}

	public static interface OnExchangePostClickedListener {
		public void onExchangePostClicked(ChatMessageV2 chatMessage);
	}

	public static interface OnChatMessageClickedListener {
		public void onChatMessageClicked(ChatMessageV2 chatMessage);
	}

	public static interface OnChatMenuClickedListener {
		public void onChatMenuClicked(ChatMessageV2 chatMessage);
	}

	public static interface OnChatImageClickedListener {
		public void onChatImageClicked(ChatMessageV2 chatMessage);
	}

	/**
	 * Read only when the long-press menu is built.
	 */
	public void setIsMuc(boolean isMuc) {
		mIsMuc = isMuc;
	}

	/**
	 * Called only by the translate button; its tag holds the ChatMessageV2 set during getView.
	 */
	@Override
	public void onClick(View view) {
		if (mOnTranslateClickedListener != null) {
			final ChatMessageV2 chatMessage = (ChatMessageV2) view.getTag();
			mOnTranslateClickedListener.onTranslateClicked(chatMessage);
		}
	}

	/**
	 * Runs after updateTranslateView, so its visibility and text win over that method. A stored
	 * correction hides both post buttons and shows the numbered list unless the message is marked
	 * collapsed.
	 */
	private void updateChatCorrections(ChatMessageV2 chatMessage, ViewHolder holder) {
		if (mPostDb != null) {
			holder.messageTransCorrections.setVisibility(View.GONE);
			ChatCorrection correction = mPostDb.getChatCorrection(chatMessage.roomId,
					chatMessage.messageId);

			if (correction != null) {
				holder.postLE.setVisibility(View.GONE);
				holder.postLEop.setVisibility(View.GONE);

				// correctionCollapsed hides only the text; the box around it stays as
				// updateTranslateView left it.
				holder.messageTransCorrections.setVisibility(chatMessage.correctionCollapsed ? View.GONE : View.VISIBLE);

				if (correction.corrections != null && !correction.corrections.isEmpty()) {
					StringBuilder builder = new StringBuilder();

					int i = 1;
					for (String postComment : correction.corrections) {
						if (i != 1) {
							builder.append("\n");
						}

						builder.append(i++).append(". ").append(postComment);
					}

					holder.messageTransCorrections.setText(builder.toString());
					Emoticons.applyEmoticonInBackground(holder.messageTransCorrections, builder.toString(), false, null, mContext);

				} else {
					// An empty correction list shows the empty-post string in place of the
					// numbered list.
					holder.messageTransCorrections.setText(R.string.empty_post);
				}
			}
		}
	}

	/**
	 * One holder per inflated row, reused for whatever message the row shows next; equality is by
	 * identity, which the audio code relies on to tell the active row apart.
	 */
	private class ViewHolder {
		public TextView eventMessage;
		public TextView userName;

		public RelativeLayout aligner;
		public LinearLayout messageContainer;
		public LinearLayout messageContainer2;
		public LinearLayout contentContainer;
		public BlurNetworkImageView opponentImg;
		public NetworkImageView image;

		public TextView date;
		public TextView dateOpp;
		public TextView message;
		public TextView messageTrans;
		public TextView messageCorrection;
		public TextView messagePhrase;
		public TextView messageTransliteration;
		public TextView messageTransCorrections;
		public RelativeLayout stateContainer;
		public TextView stateRead;
		public ProgressBar progSending;

		/**
		 * Its plain tag holds the 0/1/2 play state, and its keyed tags hold this holder and the
		 * bound message.
		 */
		public RelativeLayout audioBox;
		public TextView audioTime;
		public Button audioBtn;
		public TextView transcription;
		public ImageView sticker_view;

		public TextView leEventBlue;
		public TextView leEvent1;
		public TextView leEvent2;
		public View leEventView;

		public View messageTransBox;
		public View messageTransCorrectionsBox;
		public View messageTransliterationBox;
		public View messageCorrectionBox;
		public View messageTranscriptionBox;
		public View messagePhraseBox;

		public View messageTransLine;
		public View messageTransCorrectionsLine;
		public View messageTransliterationLine;
		public View messageCorrectionLine;
		public View messageTranscriptionLine;
		public View messagePhraseLine;

		public ImageView messageTransImage;
		public ImageView messageTransCorrectionsImage;
		public ImageView messageTransliterationImage;
		public ImageView messageCorrectionImage;
		public ImageView messageTranscriptionImage;
		public ImageView messagePhraseImage;

		public ImageButton translate;
		public ImageButton postLE;
		public ImageButton postLEop;

		/**
		 * Set by updateTranslateView when a stored correction exists for the bound message.
		 */
		public boolean isOpenCorrection = false;
	}
}
