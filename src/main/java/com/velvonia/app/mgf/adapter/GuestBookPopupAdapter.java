/*
 * Shows a list of StoryPopupSummary rows for a guest book popup in one of two layouts, chosen by
 * currentTab on every bind. The comment tab shows the message, its date, a cached translation,
 * corrections, and delete and report buttons. Any other tab shows a follow button instead. getView
 * reuses rows through ViewHolder and stores the row's item or an ItemInfo in view tags, which the
 * shared onClick reads back and dispatches by view id. Follow, delete and report send a JSON POST
 * through AutoLoginRequest and then change the item list and call notifyDataSetChanged.
 * Translations are saved in CommentDb by commentCd and read again on each bind.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.CommentTranslated;
import com.velvonia.app.mgf.data.StoryPopupSummary;
import com.velvonia.app.mgf.guestbook.GuestBookPopupActivity;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.membership.MemberShipActivity;
import com.velvonia.app.mgf.story.CommentDb;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.api.services.translate.model.TranslationsResource;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestBookPopupAdapter extends BaseLazyLoadAdapter<StoryPopupSummary> implements OnClickListener {

	/**
	 * Keyed tags need app resource ids as keys, because View.setTag(int, Object) rejects other
	 * keys; these hold the holder and position next to the follow button's plain item tag.
	 */
	private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;
	private static final int TAG_KEY_POSITION = R.id.position;
	/**
	 * doFollow picks between this endpoint and URL_FOLLOW_DEL from the item's current followYn
	 * value.
	 */
	public static final String URL_FOLLOW_ADD = "https://lb.chatserver.example:9002/user/follow/add";
	public static final String URL_FOLLOW_DEL = "https://lb.chatserver.example:9002/user/follow/delete";

	private Context mContext;

	private CommentDb mCommentDb;

	private TalkApp mApp;

	private OnNameClickedListener mNameClickedListener;

	private OnDeleteClickListener mOnDeleteClickListener;

	private Account mAccount;

	private List<Integer> mStoyyFollowRows;

	private List<Integer> mCommentDeletingRows;


	private int currentTab;
	private OnCorrectionViewClickListener mOnCorrecionViewClickListener;

	private OnExchangePostClickedListener mOnExchangePostClickedListener;

	/**
	 * When true, the delete button shows on every comment row, not only on the signed-in user's
	 * own comments.
	 */
	private boolean mIsAllCommentDeletable = false;
	private ImageLoader mImageLoader;

	/**
	 * The context must be an Activity, because the casts below reach the application through it.
	 * The account is read once here, so later account changes are not seen by this adapter.
	 */
	public GuestBookPopupAdapter(Context context, CommentDb commentDb) {
		this.mContext = context;
		mApp = (TalkApp) ((Activity) context).getApplication();

		mCommentDb = commentDb;
		mAccount = Account.getSavedAccount(mContext);
		mImageLoader = ((TalkApp) ((Activity) context).getApplication()).getImageLoader();
		mStoyyFollowRows = Lists.newLinkedList();

		mCommentDeletingRows = Lists.newLinkedList();

		// Starts with an empty list, so getCount returns 0 until items are set.
		setItems(new ArrayList<StoryPopupSummary>());
	}

	public void setOnNameClickedListener(OnNameClickedListener listener) {
		this.mNameClickedListener = listener;
	}

	public void setOnDeleteClickListener(OnDeleteClickListener listener) {
		this.mOnDeleteClickListener = listener;
	}

	public void setmOnCorrecionViewClickListener(OnCorrectionViewClickListener mOnCorrecionViewClickListener) {
		this.mOnCorrecionViewClickListener = mOnCorrecionViewClickListener;
	}

	public void setOnExchangePostClickedListener(OnExchangePostClickedListener onExchangePostClickedListener ) {
		mOnExchangePostClickedListener = onExchangePostClickedListener;
	}

	public void setAllCommentDeletable(boolean allCommentDeletable) {
		this.mIsAllCommentDeletable = allCommentDeletable;
	}

	@Override
	public int getCount() {
		return getItems().size();
	}

	@Override
	public Object getItem(int position) {
		return getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		// A null storyCd maps to id 0, so several rows can share that id.
		return getItems().get(position).storyCd != null ? getItems().get(position).storyCd : 0;
	}

	public void setCurrentTab(int tabId) {
		this.currentTab = tabId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The view returned by the base class is discarded; only the rest of this method builds
		// the row.
		super.getView(position, convertView, parent);

		final ViewHolder holder;

		if (convertView == null) {
			// Inflating with a null parent means layout_ attributes on the row's root are not
			// applied against the list.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_story_popup, null);
			holder = new ViewHolder();
			holder.image = (NetworkImageView) convertView.findViewById(R.id.image);
			// The default profile picture shows while the thumbnail loads and again if loading
			// fails.
			holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
			holder.image.setErrorImageResId(R.drawable.ic_profile_default);
			holder.userName = (TextView) convertView.findViewById(R.id.name);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.btnDelete = (ImageButton) convertView.findViewById(R.id.btn_delete);
			holder.transBox = (RelativeLayout) convertView.findViewById(R.id.trans_box);
			holder.follow = (Button)convertView.findViewById(R.id.btn_follow);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.messageTransCorrections = (TextView)convertView.findViewById(R.id.message_trans_corrections);
			holder.messageCorrectionCollapseDown = convertView.findViewById(R.id.btn_collapse_corrections_down);
			holder.messageCorrectionCollapseUp = convertView.findViewById(R.id.btn_collapse_corrections_up);
			holder.translate = (ImageButton)convertView.findViewById(R.id.translate);
			holder.progSending = (ProgressBar) convertView.findViewById(R.id.prog_sending);
			holder.postLE = (ImageButton)convertView.findViewById(R.id.btn_post_le);
			holder.correctionLink = (TextView)convertView.findViewById(R.id.correction_link);
			holder.progFollow = (ProgressBar) convertView.findViewById(R.id.prog_follow);
			holder.progDelete = (ProgressBar) convertView.findViewById(R.id.prog_delete);
			holder.report = (ImageButton) convertView.findViewById(R.id.btn_report);
			// These four views send clicks to onClick by id, so their listeners are set once per
			// inflated row; their tags are refreshed on each bind instead.
			holder.postLE.setOnClickListener(this);
			holder.correctionLink.setOnClickListener(this);
			holder.btnDelete.setOnClickListener(this);
			holder.report.setOnClickListener(this);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final StoryPopupSummary value = getItems().get(position);

		holder.image.setImageUrl( String.format("https://cdn.chatserver.example/userProfile/%s/photo_thumb" , value.userId),mImageLoader);

		holder.userName.setText(value.name);
		holder.userName.setOnClickListener(this);
		// The item is re-tagged on every bind because a recycled row would otherwise report the
		// item it showed before.
		holder.userName.setTag(value);

		holder.message.setOnClickListener(this);
		holder.message.setTag(value);

		// The flag drawable is looked up by the lowercased nation code, for example "KR" to "kr".
		// getIdentifier returns 0 when no such drawable exists, which leaves no flag. Locale.ROOT
		// keeps the lowercasing independent of the device locale.
		if (value.nation != null) {
			int drawableResourceId = mContext.getResources().getIdentifier(
				value.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName());
			holder.userName.setCompoundDrawablesWithIntrinsicBounds(drawableResourceId, 0, 0, 0);
		}
		else{
			// Clears a flag left on a recycled row by an earlier item.
			holder.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// The avatar opens the user's page on every bind, in both tabs.
		makeStoryLinkable(holder.image, value);

		if (currentTab == GuestBookPopupActivity.TAB_COMMENT) {

			holder.date.setVisibility(View.VISIBLE);
			holder.message.setVisibility(View.VISIBLE);
			if (value.writeDtm != null) {
				// With a null writeDtm, the date view keeps whatever text a recycled row had.
				holder.date.setText(DateFormats.getRelativeTime(value.writeDtm));
			}
			holder.transBox.setVisibility(View.VISIBLE);


			holder.translate.setVisibility(View.VISIBLE);
			holder.translate.setTag(value);
			holder.postLE.setTag(value);

			// The translate button is made visible above, but updateTranslated may hide it again
			// for the user's own comments or for comments that are already translated.
			updateTranslated(value, holder);
			updateCollectionState(value, holder);

			// Each button gets its own ItemInfo, which records the item, holder and position as
			// they are at this bind.
			holder.btnDelete.setTag(new ItemInfo(value, holder, position));
			holder.report.setTag(new ItemInfo(value, holder, position));

			holder.report.setVisibility(View.VISIBLE);
			// Example: the comment's userId matches the account, or mIsAllCommentDeletable is
			// true, so the button shows; otherwise it is removed from the layout.
			holder.btnDelete.setVisibility((value.userId != null && value.userId.equals(mAccount.userId)) || mIsAllCommentDeletable ? View.VISIBLE : View.GONE);
			holder.follow.setVisibility(View.GONE);
			holder.userName.setGravity(Gravity.NO_GRAVITY);
		} else {
			holder.report.setVisibility(View.GONE);
			holder.date.setVisibility(View.GONE);
			holder.translate.setVisibility(View.VISIBLE);
			holder.message.setVisibility(View.GONE);
			holder.transBox.setVisibility(View.GONE);

			holder.btnDelete.setVisibility(View.GONE);
			// Follow is hidden on the row for the signed-in user.
			holder.follow.setVisibility(value.userId.equals(mAccount.userId)?View.GONE:View.VISIBLE);
			holder.follow.setTag(value);
			// doFollow reads these keyed tags to restore the right row when its request finishes.
			holder.follow.setTag(TAG_KEY_VIEW_HOLDER, holder);
			holder.follow.setTag(TAG_KEY_POSITION, position);
			holder.follow.setOnClickListener(this);
			holder.userName.setGravity(Gravity.CENTER_VERTICAL);

			// The selected state reflects followYn "Y" in any case, so a selector drawable can
			// draw the following look.
			if ("Y".equalsIgnoreCase(value.followYn)) {
				holder.follow.setSelected(true);
			}else{
				holder.follow.setSelected(false);
			}
		}

		return convertView;
	}

	private boolean isShowing = false;

	/**
	 * Sets the translate click action and then draws the message from the CommentDb cache, either
	 * as plain content or as content with a colored translation and a correction state.
	 */
	private void updateTranslated(final StoryPopupSummary value, final ViewHolder holder) {
		holder.translate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Emoticons are stripped first, so both the empty check and the cost count only
				// text.
				final String message = Emoticons.removeEmoticons(value.content, mContext);

				if(message==null || message.trim().isEmpty() || isShowing){
					Toast.makeText(mContext, R.string.no_content_to_translate, Toast.LENGTH_LONG).show();
					return;
				}

				isShowing = true;

				// one translate point unit per started block of 25 characters, line breaks excluded
				final int cost = (message.replace("\n", "").length()/25 + 1) * Points.getTranslatePoint(mContext);
				// The first Runnable runs the translation and the last one opens the membership
				// screen; Points.showTranslateCostDialog decides which of them runs.
				Points.showTranslateCostDialog(mContext, cost, new Runnable() {
					@Override
					public void run() {
						isShowing = false;
						final ProgressDialog prog = new ProgressDialog(mContext);
						prog.setMessage(mContext.getString(R.string.translating));
						prog.show();

						TranslateExecutor.RequestForm requestForm = new TranslateExecutor.RequestForm();
						// The text is translated into the account's native language, and only the
						// one stripped message is sent.
						requestForm.target = mAccount.nativeLang;
						requestForm.texts = com.google.common.collect.Lists.newArrayList(message);
						TranslateExecutor.translate(mContext, requestForm, new TranslateExecutor.OnTranslatedListener() {
							@Override
							public void onTranslated(List<TranslationsResource> translations) {
								prog.dismiss();
								// A null result is treated as too few points, so nothing is
								// stored.
								if (translations == null) {
									Points.showNotEnoughPointDialog(mContext);
									return;
								}
								// The first translation is cached under commentCd only while the
								// database is open; otherwise the result is dropped.
								if (mCommentDb.isOpened()) {
									mCommentDb.insertOrUpdate(value.commentCd, translations.get(0).getTranslatedText(), null);
								}
								// Rebinding makes updateTranslated read the new cache entry and
								// show the translation in the row.
								GuestBookPopupAdapter.this.notifyDataSetChanged();
								if(mOnCommentChangedListener!=null)
									mOnCommentChangedListener.onCommentChanged(value);
							}
						});
					}
				}, null, new Runnable() {
					@Override
					public void run() {
						isShowing = false;
						Intent intent = new Intent(mContext, MemberShipActivity.class);
						mContext.startActivity(intent);
					}
				});

				isShowing = false;
			}
		});

		// A closed database is handled the same as a comment with no cached translation.
		CommentTranslated translated = null;
		if (mCommentDb.isOpened()) {
			translated = mCommentDb.get(value.commentCd);
		}
		if (translated == null) {
			// Untranslated comments by other users get the translate button; the user's own
			// comments do not.
			if (!mAccount.userId.equals(value.userId)) {
				holder.translate.setVisibility(View.VISIBLE);
			}else
				holder.translate.setVisibility(View.GONE);
			holder.postLE.setImageResource(R.drawable.btn_chat_post);
			holder.postLE.setEnabled(true);
			holder.messageCorrectionCollapseDown.setVisibility(View.GONE);
			holder.messageCorrectionCollapseUp.setVisibility(View.GONE);
			holder.messageTransCorrections.setVisibility(View.GONE);
			holder.postLE.setVisibility(View.GONE);
			Emoticons.applyEmoticonInBackground(holder.message, value.content, false, null, mContext);
		} else {
			holder.translate.setVisibility(View.GONE);
			// When the translation matches the original once emoticons are removed, the post
			// button is disabled and shows a different image.
			if (Emoticons.removeEmoticons(value.content, mContext).equals(Emoticons.removeEmoticons(translated.translated, mContext))) {
				holder.postLE.setImageResource(R.drawable.btn_practice_nor);
				holder.postLE.setEnabled(false);
			} else {
				holder.postLE.setImageResource(R.drawable.btn_chat_post);
				holder.postLE.setEnabled(true);
			}

			// The colored span covers the last translated.length() characters, so this holds only
			// if format_translate ends with the translation. Example: a 40-character result with a
			// 12-character translation colors characters 28 to 40.
			String message = mContext.getString(R.string.format_translate, value.content, translated.translated);

			SpannableStringBuilder messageThemed = new SpannableStringBuilder(message);

			int spellFrom = message.length() - translated.translated.length();
			int spellTo = message.length();
			messageThemed.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.le_title_blue)), spellFrom, spellTo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			Emoticons.applyEmoticonInBackground(holder.message, messageThemed, false, null, mContext);
			holder.correctionLink.setTag(value);
			// There are three states: corrections exist, so they show expanded with the link; a
			// positive cached postCode shows the link and expanded area; otherwise only the post
			// button shows.
			if(value.correctionListForStoryComments!=null && value.correctionListForStoryComments.size()>0){
				holder.messageCorrectionCollapseDown.setVisibility(View.GONE);
				holder.messageCorrectionCollapseUp.setVisibility(View.VISIBLE);
				holder.messageTransCorrections.setVisibility(View.VISIBLE);
				holder.postLE.setVisibility(View.GONE);

				// Corrections are joined with a newline between each pair and none at the end, for
				// example a, b, c becomes "a\nb\nc".
				String multiCorrections = "";
				int i=0;
				for(StoryPopupSummary.StoryCommentCorrections corrections :value.correctionListForStoryComments){
					multiCorrections+=corrections.correction;

					if(value.correctionListForStoryComments.size()-1>i){
						multiCorrections+="\n";
					}

					i++;

				}
				holder.correctionLink.setVisibility(View.VISIBLE);
				holder.messageTransCorrections.setText(multiCorrections);
				holder.messageCorrectionCollapseDown.setVisibility(View.GONE);
				holder.messageCorrectionCollapseUp.setVisibility(View.VISIBLE);
				holder.messageTransCorrections.setVisibility(View.VISIBLE);
			}else if(translated.postCode != null && translated.postCode>0){
				holder.postLE.setVisibility(View.GONE);
				holder.correctionLink.setVisibility(View.VISIBLE);
				holder.messageCorrectionCollapseDown.setVisibility(View.GONE);
				holder.messageCorrectionCollapseUp.setVisibility(View.VISIBLE);
				holder.messageTransCorrections.setVisibility(View.VISIBLE);
			}else{
				holder.postLE.setVisibility(View.VISIBLE);
				holder.correctionLink.setVisibility(View.GONE);
				holder.messageCorrectionCollapseDown.setVisibility(View.GONE);
				holder.messageCorrectionCollapseUp.setVisibility(View.GONE);
				holder.messageTransCorrections.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Down expands the correction area and up collapses it. The listeners are set again on each
	 * bind so they capture this row's current item and holder.
	 */
	private void updateCollectionState(final StoryPopupSummary value, final ViewHolder holder) {

		holder.messageCorrectionCollapseDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.messageCorrectionCollapseDown.setVisibility(View.GONE);
				holder.messageCorrectionCollapseUp.setVisibility(View.VISIBLE);
				holder.messageTransCorrections.setVisibility(View.VISIBLE);
				// When expanding, the link shows if corrections exist or, failing that, if the
				// cached translation has a positive postCode, the same rule updateTranslated uses.
				if(value.correctionListForStoryComments!=null && value.correctionListForStoryComments.size()>0) {
					holder.correctionLink.setVisibility(View.VISIBLE);
				}else{
					CommentTranslated translated = null;
					if (mCommentDb.isOpened()) {
						translated = mCommentDb.get(value.commentCd);
					}
					if(translated != null && translated.postCode != null && translated.postCode>0){
						holder.correctionLink.setVisibility(View.VISIBLE);
					}else{
						holder.correctionLink.setVisibility(View.GONE);
					}
				}

			}
		});

		holder.messageCorrectionCollapseUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.messageCorrectionCollapseDown.setVisibility(View.VISIBLE);
				holder.messageCorrectionCollapseUp.setVisibility(View.GONE);
				holder.messageTransCorrections.setVisibility(View.GONE);
				holder.correctionLink.setVisibility(View.GONE);

			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		// A tap on the message and a tap on the name both go to the name listener.
		case R.id.message:
		case R.id.name:
			if (mNameClickedListener != null) {
				mNameClickedListener.onNameClicked((StoryPopupSummary) v.getTag());

			}
			break;
		case R.id.btn_follow:
			// Only a new follow is gated by Pref.isPossibleFunction with the argument 2;
			// unfollowing always goes ahead.
			if(!"Y".equalsIgnoreCase(((StoryPopupSummary) v.getTag()).followYn)){
				if(Pref.isPossibleFunction(mContext, 2)){
					doFollow(v);
				}
				else{
					Pref.showMessage(mContext, 2);
					break;
				}
			}
			else{
				doFollow(v);
			}
			break;
		case R.id.btn_delete:
			askDeleteComment(v);
			break;

		case R.id.btn_report:
			askReportComment(v);
			break;

		case R.id.btn_post_le:
				if(mOnExchangePostClickedListener!=null){
					mOnExchangePostClickedListener.onExchangePostClicked((StoryPopupSummary) v.getTag());
				}
			break;

		case R.id.correction_link:
			if(mOnCorrecionViewClickListener!=null){
				mOnCorrecionViewClickListener.oCorrectionViewClick((StoryPopupSummary) v.getTag());
			}
			break;

		default:
			break;
		}

	}

	/**
	 * The click goes to the user's own page when the item's userId matches the account, and to
	 * that user's story page otherwise. The listener is replaced on each bind, so a recycled view
	 * opens the current row's user.
	 */
	private void makeStoryLinkable(View view, final StoryPopupSummary value) {
		view.setClickable(true);
		view.setBackgroundResource(R.drawable.selector_items_bg);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					if (mAccount.userId != null && mAccount.userId.equals(value.userId)) {
						Intent intent = new Intent(mContext, MyPageActivity.class);
						mContext.startActivity(intent);
					} else {
						Intent intent = new Intent(mContext, UserStoryActivity.class);
						intent.putExtra("userId", value.userId);
						mContext.startActivity(intent);
					}
			}
		});
	}

	/**
	 * The button is swapped for a spinner while the request runs. The endpoint is chosen from
	 * followYn as it was before the request.
	 */
	private void doFollow(final View v) {

		final StoryPopupSummary values = (StoryPopupSummary)v.getTag();
		final ViewHolder holder = (ViewHolder) v.getTag(TAG_KEY_VIEW_HOLDER);
		final int position = (Integer) v.getTag(TAG_KEY_POSITION);

		//mark the row as executing
		mStoyyFollowRows.add(position);

		holder.progFollow.setVisibility(View.VISIBLE);
		holder.follow.setVisibility(View.GONE);

		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("userId", values.userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// isCancelFollow is captured now so the response writes the opposite state: "Y" becomes
		// "N" and any other value becomes "Y".
		final boolean isCancelFollow = "Y".equalsIgnoreCase(values.followYn);
		AutoLoginRequest request = new AutoLoginRequest(mContext, com.android.volley.Request.Method.POST, isCancelFollow ? URL_FOLLOW_DEL : URL_FOLLOW_ADD, jsonBody.toString(), new Listener<String>() {

			@Override
			public void onResponse(String response) {

				//only restore the button if the view still shows this row
				if(position == (Integer)v.getTag(TAG_KEY_POSITION)){
					holder.progFollow.setVisibility(View.GONE);
					holder.follow.setVisibility(View.VISIBLE);
				}

				// Stops at the first item with the same userId, sets its followYn and rebinds the
				// list.
				for (StoryPopupSummary value : getItems()) {
					if (values.userId.equals(value.userId)) {
						value.followYn = isCancelFollow?"N":"Y";
						GuestBookPopupAdapter.this.notifyDataSetChanged();
						break;
					}
				}

				mStoyyFollowRows.remove((Integer)position);

			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// On failure followYn is unchanged, so rebinding redraws the button in its earlier
				// state.
				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();

				if(position == (Integer)v.getTag(TAG_KEY_POSITION)){
					holder.progFollow.setVisibility(View.GONE);
					holder.follow.setVisibility(View.VISIBLE);
				}

				mStoyyFollowRows.remove((Integer)position);
				GuestBookPopupAdapter.this.notifyDataSetChanged();
			}
		});

		mApp.getRequestQueue().add(request);
	}


	private class ViewHolder {
		public NetworkImageView image;
		public TextView userName;
		public TextView message;
		public ImageButton btnDelete;
		public RelativeLayout transBox;
		public Button follow;
		public TextView date;
		public TextView messageTransCorrections;
		public View messageCorrectionCollapseDown;
		public View messageCorrectionCollapseUp;
		public ImageButton translate;
		public ProgressBar progSending;
		public ImageButton postLE;
		public TextView correctionLink;
		public ProgressBar progFollow;
		public ProgressBar progDelete;
		public ImageButton report;
	}


	/**
	 * Deletes the comment whose ItemInfo is tagged on the delete button, after the user confirms
	 * in askDeleteComment.
	 */
	private void deleteComment(final View v) {

		final ItemInfo itemInfo = (ItemInfo) v.getTag();
		mCommentDeletingRows.add(itemInfo.position);

		itemInfo.holder.progDelete.setVisibility(View.VISIBLE);
		itemInfo.holder.btnDelete.setVisibility(View.GONE);

		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("commentCd", itemInfo.values.commentCd);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest request = new AutoLoginRequest(mContext, com.android.volley.Request.Method.POST, "https://lb.chatserver.example:9002/mypage/guestbook/comment/delete", jsonBody.toString(), new Listener<String>() {

			@Override
			public void onResponse(String response) {

				// Restores the delete button only when the view's current ItemInfo still has the
				// position captured when the request started.
				ItemInfo currentItemInfo = (ItemInfo) v.getTag();
				if(itemInfo.position == currentItemInfo.position){
					itemInfo.holder.progDelete.setVisibility(View.GONE);
					itemInfo.holder.btnDelete.setVisibility(View.VISIBLE);
				}

				// iterator.remove deletes the matching item without a
				// ConcurrentModificationException. The list is rebound only when a match is found.
				for (Iterator<StoryPopupSummary> iterator = getItems().iterator(); iterator.hasNext(); ) {
					StoryPopupSummary value = iterator.next();
					if (itemInfo.values.commentCd.equals(value.commentCd)) {
						iterator.remove();
						GuestBookPopupAdapter.this.notifyDataSetChanged();
						break;
					}
				}

				// The listener is told about the deletion whether or not a matching item was still
				// in the list.
				if (mOnDeleteClickListener != null) {
					mOnDeleteClickListener.onDeleteClicked(true);
				}
				mCommentDeletingRows.remove(Integer.valueOf(itemInfo.position));
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();

				ItemInfo currentItemInfo = (ItemInfo) v.getTag();
				if(itemInfo.position == currentItemInfo.position){
					itemInfo.holder.progDelete.setVisibility(View.GONE);
					itemInfo.holder.btnDelete.setVisibility(View.VISIBLE);
				}

				mCommentDeletingRows.remove(Integer.valueOf(itemInfo.position));
				GuestBookPopupAdapter.this.notifyDataSetChanged();

			}
		});

		mApp.getRequestQueue().add(request);
	}

	/**
	 * The report button stays hidden while the request runs, and both callbacks show it again
	 * through the captured holder.
	 */
	private void requestReport(View view) {
		final ItemInfo itemInfo = (ItemInfo) view.getTag();

		itemInfo.holder.report.setVisibility(View.GONE);

		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("commentCd", itemInfo.values.commentCd);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest request = new AutoLoginRequest(mContext, com.android.volley.Request.Method.POST, "https://lb.chatserver.example:9002/mypage/guestbook/comment/accuse/add", jsonBody.toString(), new Listener<String>() {

			@Override
			public void onResponse(String response) {

				// Boolean.parseBoolean is true only for "true" in any case, so a reply such as
				// "false" or "ok" shows no toast and just rebinds.
				boolean result = Boolean.parseBoolean(response);
				if (result)
					Toast.makeText(mContext, R.string.report_success, Toast.LENGTH_SHORT).show();
				else {
					GuestBookPopupAdapter.this.notifyDataSetChanged();
				}

				itemInfo.holder.report.setVisibility(View.VISIBLE);
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
				itemInfo.holder.report.setVisibility(View.VISIBLE);

			}
		});

		mApp.getRequestQueue().add(request);
	}


	/**
	 * The server delete runs only after the OK button; cancel has no listener.
	 */
	private void askDeleteComment(final View v) {

		TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
		builder.setTitle(R.string.info);
		builder.setMessage(R.string.ask_delete_comment);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				deleteComment(v);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * The report request runs only after the OK button; cancel has no listener.
	 */
	private void askReportComment(final View v) {

		TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
		builder.setTitle(R.string.info);
		builder.setMessage(R.string.ask_report_comment);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				requestReport(v);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
	/**
	 * Records the item, holder and position at bind time so that delete and report callbacks can
	 * update the same row and compare it with the view's current tag.
	 */
	private class ItemInfo {
		public StoryPopupSummary values;
		public ViewHolder holder;
		public int position;

		private ItemInfo(StoryPopupSummary values, ViewHolder holder, int position) {
			this.values = values;
			this.holder = holder;
			this.position = position;
		}

	}

	/**
	 * Called with true after a successful delete response.
	 */
	public interface OnDeleteClickListener {
		void onDeleteClicked(boolean deleted);
	}

	public interface OnNameClickedListener {
		void onNameClicked(StoryPopupSummary value);
	}

	/**
	 * Called when the correction link is tapped, with that row's item.
	 */
	public interface OnCorrectionViewClickListener {
		void oCorrectionViewClick(StoryPopupSummary StoryPopupSummary);
	}

	/**
	 * Called when the post button is tapped, with that row's item.
	 */
	public interface OnExchangePostClickedListener {
		void onExchangePostClicked(StoryPopupSummary value);
	}

	private OnCommentChangedListener mOnCommentChangedListener;

	/**
	 * Called after a translation result is handled and the list is rebound, with the translated
	 * comment's item.
	 */
	public interface OnCommentChangedListener{
		void onCommentChanged(StoryPopupSummary value);
	}
}
