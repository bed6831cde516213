/*
 * Feeds a list view with comment rows of type T and handles each row's actions: opening the
 * author's page, paying for and running a translation, showing cached translations and
 * corrections, and deleting or reporting a comment over the network. getView binds each row
 * through a ViewHolder kept in the view's tag. updateTranslated and updateCollectionState then set
 * which translation and correction widgets are visible, based on what CommentDb has cached for the
 * comment code. Buttons carry their data in tags: delete and report hold an ItemInfo, while post
 * and the correction link hold the comment itself. The shared onClick dispatches by view id, and
 * pending deletes are tracked by row position so rebound rows keep their progress indicator.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.ActionHandler;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.CommentBase;
import com.velvonia.app.mgf.data.CommentTranslated;
import com.velvonia.app.mgf.membership.MemberShipActivity;
import com.velvonia.app.mgf.story.CommentDb;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.velvonia.app.mgf.util.TranslateExecutor.OnTranslatedListener;
import com.velvonia.app.mgf.util.TranslateExecutor.RequestForm;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.api.services.translate.model.TranslationsResource;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic over the comment type so the callbacks receive the caller's own subtype. The adapter
 * itself is the click listener for the delete, report, post and correction-link buttons.
 */
public class CommentAdapter<T extends CommentBase> extends BaseAdapter implements OnClickListener {

	/**
	 * Story-comment endpoints, used by deleteComment and requestReport when isGuestBook is false.
	 */
	public static final String URL_DELETE_COMMENT = "https://lb.backend.example:9002/story/comment/delete";
	public static final String URL_COMMENT_REPORT = "https://lb.backend.example:9002/story/comment/accuse/add";

	/**
	 * Guestbook counterparts, chosen when isGuestBook is true.
	 */
	public static final String URL_DELETE_GUESTBOOK_COMMENT = "https://lb.backend.example:9002/mypage/guestbook/comment/delete";
	public static final String URL_GB_COMMENT_REPORT = "https://lb.backend.example:9002/mypage/guestbook/comment/accuse/add";

	/**
	 * Called after the server answers a delete and the item has been dropped from the list.
	 */
	public interface OnCommentDeletedListener<C extends CommentBase> {
		void onCommentDeleted(C deleted);
	}

	/**
	 * Called after a translation has been stored and the rows rebound, so the owner can refresh
	 * other views of the comment.
	 */
	public interface OnCommentChangedListener<C extends CommentBase> {
		void onCommentChanged(C changed);
	}


	/**
	 * Receives the comment stored in the post button's tag when that button is tapped.
	 */
	public interface OnExchangePostClickedListener<C extends CommentBase> {
		void onExchangePostClicked(C itemValue);
	}

	/**
	 * Receives the comment stored in the correction link's tag.
	 */
	public interface OnCorrectionViewClickListener<C extends CommentBase> {
		void oCorrectionViewClick(C itemValue);
	}

	private TalkApp mApp;
	private CommentDb mCommentDb;
	private Context mContext;
	/**
	 * Read once at construction. Its userId decides delete visibility, translate visibility and
	 * where an avatar tap leads.
	 */
	private Account mAccount;
	private List<T> mList;
	private ImageLoader mImageLoader;

	/**
	 * Positions whose delete request is still in flight. getView checks this so a row rebound at
	 * that position keeps the progress indicator in place of the delete button.
	 */
	private List<Integer> mCommentDeletingRows;
	private OnCommentDeletedListener mOnCommentDeletedListener;
	private OnCommentChangedListener mOnCommentChangedListener;
	private OnExchangePostClickedListener mOnExchangePostClickedListener;
	private OnCorrectionViewClickListener mOnCorrectionViewClickListener;
	/**
	 * When true, every row shows the delete button, not only the current user's own comments.
	 */
	private boolean mIsAllCommentDeletable = false;

	/**
	 * Set while the translation cost dialog is being opened. A tap while it is true shows the
	 * no-content toast instead of a new dialog.
	 */
	private boolean isShowing = false;
	public boolean isGuestBook = false;

	public void setIsGuestBook(boolean isGuestBook) {
		this.isGuestBook = isGuestBook;
	}

	/**
	 * The context must be an Activity, since its Application is cast to TalkApp to reach the
	 * shared image loader and request queue; any other context makes the cast throw.
	 */
	public CommentAdapter(Context context, CommentDb commentDb) {
		mContext = context;
		mCommentDb = commentDb;
		mAccount = Account.getSavedAccount(context);
		mApp = (TalkApp) ((Activity) context).getApplication();				
		mImageLoader = mApp.getImageLoader();

		mList = Lists.newArrayList();
		// Entries are removed by value when a delete request finishes, in either callback.
		mCommentDeletingRows = Lists.newLinkedList();
	}
	
	public void setOnCommentDeletedListener(OnCommentDeletedListener listener) {
		mOnCommentDeletedListener = listener;
	}

	public void setOnCommentChangedListener(OnCommentChangedListener listener) {
		mOnCommentChangedListener = listener;
	}

	public void setOnExchangePostClickedListener(OnExchangePostClickedListener listener) {
		mOnExchangePostClickedListener = listener;
	}

	public void setOnCorrectionViewClickListener(OnCorrectionViewClickListener listener) {
		mOnCorrectionViewClickListener = listener;
	}

	public void setAllCommentDeletable(boolean deletable) {
		mIsAllCommentDeletable = deletable;
	}

	/**
	 * The list is kept by reference, so deleteComment's iterator removals change the caller's list
	 * too.
	 */
	public void setItems(List<T> list) {
		mList = list;
		notifyDataSetChanged();
	}

	public List<T> getItems() {
		return mList;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	/**
	 * Each comment's code serves as its row id.
	 */
	@Override
	public long getItemId(int position) {
		return mList.get(position).commentCd;
	}

	/**
	 * Post and correction-link taps forward the comment read back from the tag, while delete and
	 * report open a confirmation dialog first.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_post_le:
			if (mOnExchangePostClickedListener != null) {
				mOnExchangePostClickedListener.onExchangePostClicked(
						(CommentBase) v.getTag());
			}
			break;
		case R.id.correction_link:
			if (mOnCorrectionViewClickListener != null) {
				mOnCorrectionViewClickListener.oCorrectionViewClick(
						(CommentBase) v.getTag());
			}
			break;
		case R.id.btn_delete:
			askDeleteComment(v);
			break;
		case R.id.btn_report:
			askReportComment(v);
		}
	}
	
	/**
	 * Forwards the real row position so a pending delete can be matched to this row.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		return getView(mList.get(position), view, position);
	}	
	
	/**
	 * Binds a comment outside the adapter's list, passing -1 as the row index.
	 */
	public View getView(T itemValue, View view) {
		return getView(itemValue, view, -1);
	}
	
	public View getView(final T itemValue, View view, int position) {

		ViewHolder holder;
		
		// A reused view that has no holder tag gets one built here, so the cast below always finds
		// a ViewHolder.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.row_story_comment, null);
			holder = createHolder(view);
			view.setTag(holder);
		} else {
			if (view.getTag() == null) {
				view.setTag(createHolder(view));
			}
			holder = (ViewHolder) view.getTag();
		}

		// The avatar URL is built from the author's userId. The default profile image set in
		// createHolder shows while loading and on error.
		holder.image
				.setImageUrl(
						String.format(
								"https://images.backend.example/userProfile/%s/photo_thumb",
								itemValue.userId), mImageLoader);
		makeStoryLinkable(holder.image, itemValue);

		
		// set translated
		updateTranslated(itemValue, holder);
		// Only installs the collapse and expand listeners; the initial visibility of the
		// correction widgets is set inside updateTranslated.
		updateCollectionState(itemValue, holder);
		holder.name.setText(itemValue.name);
		
		// The lowercased nation code names a drawable shown left of the name, e.g. "JP" looks up
		// drawable "jp". If none exists, getIdentifier returns 0 and no icon is drawn. The else
		// branch clears an icon left over from a recycled row.
		if(itemValue.nation != null) {
			holder.name.setCompoundDrawablesWithIntrinsicBounds(
					mContext.getResources().getIdentifier(
							itemValue.nation.toLowerCase(Locale.ROOT), 
							"drawable", mContext.getPackageName()),0, 0, 0);
		} else {
			holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		holder.date.setText(DateFormats.getRelativeTime(itemValue.writeDtm));

		// Because && binds tighter than ||, the button shows for the user's own comment or
		// whenever all comments are deletable. A null userId shows it only in the second case.
		holder.delete.setVisibility(itemValue.userId != null
				&& itemValue.userId.equals(mAccount.userId)
				|| mIsAllCommentDeletable ? View.VISIBLE : View.GONE);
		// Rows with a pending delete show the progress indicator in place of the delete button.
		boolean deleting = mCommentDeletingRows.contains(position);
		holder.progDelete.setVisibility(deleting ? View.VISIBLE : View.GONE);
		if (deleting) {
			holder.delete.setVisibility(View.GONE);
		}
		// A fresh ItemInfo on each bind lets the delete and report handlers see the item, holder
		// and position the row currently shows.
		holder.delete.setTag(new ItemInfo(itemValue, holder, position));
		holder.report.setTag(new ItemInfo(itemValue, holder, position));

		return view;
	}
	
	/**
	 * Looks up the row widgets once per inflated view and registers the adapter for the
	 * id-dispatched buttons. The translate, avatar and collapse controls get per-bind anonymous
	 * listeners instead, because those capture the bound item.
	 */
	private ViewHolder createHolder(View view) {
		ViewHolder holder = new ViewHolder();
		holder.image = (NetworkImageView) view.findViewById(R.id.image);
		holder.image
				.setDefaultImageResId(R.drawable.ic_profile_default);
		holder.image
				.setErrorImageResId(R.drawable.ic_profile_default);
		holder.name = (TextView) view.findViewById(R.id.name);
		holder.date = (TextView) view.findViewById(R.id.date);
		holder.comment = (TextView) view.findViewById(R.id.comment);
		holder.delete = (ImageButton) view.findViewById(R.id.btn_delete);
		holder.progDelete = view.findViewById(R.id.prog_delete);
		holder.translate = (ImageButton) view.findViewById(R.id.btn_translate);

		holder.messageTransCorrections = (TextView) view
				.findViewById(R.id.message_trans_corrections);
		holder.messageCorrectionCollapseDown = view
				.findViewById(R.id.btn_collapse_corrections_down);
		holder.messageCorrectionCollapseUp = view
				.findViewById(R.id.btn_collapse_corrections_up);

		holder.postLE = (ImageButton) view.findViewById(R.id.btn_post_le);
		holder.correctionLink = (TextView) view.findViewById(R.id.correction_link);

		holder.report = (ImageButton) view.findViewById(R.id.btn_report);

		holder.delete.setOnClickListener(this);
		holder.postLE.setOnClickListener(this);
		holder.correctionLink.setOnClickListener(this);
		
		holder.report.setOnClickListener(this);
        return holder;		
	}
	
	/**
	 * Replaces the avatar listener on every bind. Another user's avatar, or any avatar when the
	 * account has no userId, opens UserStoryActivity. The user's own avatar opens MainActivity
	 * with a my-page action URI.
	 */
	private void makeStoryLinkable(View view, final T value) {
		view.setClickable(true);
		view.setBackgroundResource(R.drawable.selector_items_bg);
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mAccount.userId == null || !mAccount.userId.equals(value.userId)) {
					Intent intent = new Intent(mContext, UserStoryActivity.class);
					intent.putExtra("userId", value.userId);
					mContext.startActivity(intent);
				} else {
					Uri uri = ActionHandler.createActionUri("my-page",  null);
					Intent intent = new Intent(mContext, MainActivity.class);
					intent.setData(uri);
					mContext.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Deletion starts only from OK. Cancel has a null listener, so it just closes the dialog.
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
	 * Same confirmation pattern as askDeleteComment, leading to requestReport.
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
	 * First installs the translate button's listener. It then renders the row from the cached
	 * translation, if the database is open and holds one for this comment code.
	 */
	private void updateTranslated(final T value, final ViewHolder holder) {
		holder.translate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Emoticon markup is stripped before the emptiness check and the pricing, so a
				// comment made only of emoticons counts as empty.
				final String message = Emoticons.removeEmoticons(value.content, mContext);
				if (message == null || message.trim().isEmpty() || isShowing) {
					Toast.makeText(mContext, R.string.no_content_to_translate, Toast.LENGTH_LONG).show();
				} else {
					isShowing = true;
					// the cost is charged per started block of 25 characters, line breaks excluded
					int cost = (message.replace("\n", "").length() / 25 + 1) * Points.getTranslatePoint(mContext);
					// The first Runnable starts the translation; the last one opens
					// MemberShipActivity.
					Points.showTranslateCostDialog(mContext, cost, new Runnable() {

						@Override
						public void run() {
							isShowing = false;
							// The button stays unclickable until the result arrives, so the same
							// row cannot start a second request meanwhile.
							holder.translate.setClickable(false);
							final ProgressDialog prog = new ProgressDialog(mContext);
							prog.setMessage(mContext.getString(R.string.translating));
							prog.show();
							RequestForm request = new RequestForm();
							// Translates into the account's native language. Only this one message
							// is sent, so only the first result is read.
							request.target = mAccount.nativeLang;
							request.texts = Lists.newArrayList(message);
							TranslateExecutor.translate(mContext, request, new OnTranslatedListener() {

								@Override
								public void onTranslated(
										List<TranslationsResource> translated) {
									prog.dismiss();
									holder.translate.setClickable(true);
									// A null result is handled as lacking points, and nothing is
									// stored.
									if (translated == null) {
										Points.showNotEnoughPointDialog(mContext);
									} else {
										// The translation is cached under the comment code.
										// notifyDataSetChanged then rebinds the rows, so the
										// cached branch below shows it and hides the translate
										// button.
										if (mCommentDb.isOpened()) {
											mCommentDb.insertOrUpdate(value.commentCd, translated.get(0)
													.getTranslatedText(), null);
										}
										notifyDataSetChanged();
										if (mOnCommentChangedListener != null) {
											mOnCommentChangedListener.onCommentChanged(value);
										}
									}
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
			}
		});
		
		CommentTranslated translated = null;
		if (mCommentDb.isOpened()) {
			translated = mCommentDb.get(value.commentCd);
		}
		// Set on every bind because the shared onClick reads the comment back from these tags.
		holder.postLE.setTag(value);
		holder.correctionLink.setTag(value);

		if (translated != null) {
			holder.translate.setVisibility(View.GONE);

			// If original and translation match once emoticons are stripped, the post button gets
			// the practice image and is disabled.
			if (Emoticons.removeEmoticons(value.content, mContext).equals(
					Emoticons.removeEmoticons(translated.translated, mContext))) {

				holder.postLE.setImageResource(R.drawable.btn_practice_nor);
				holder.postLE.setEnabled(false);
			} else {
				holder.postLE.setImageResource(R.drawable.btn_chat_post);
				holder.postLE.setEnabled(true);
			}
			// The format resource joins original and translation. The colour span covers the last
			// translated.length() characters, so it relies on the translation ending the formatted
			// string. Example: a 30-character text with a 12-character translation colours indices
			// 18 to 30.
			String text = mContext.getString(R.string.format_translate,
					value.content, translated.translated);
			SpannableStringBuilder ssb = new SpannableStringBuilder(
					text);
			ssb.setSpan(new ForegroundColorSpan(mContext.getResources()
					.getColor(R.color.le_title_blue)), text.length()
					- translated.translated.length(), text.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			Emoticons.applyEmoticonInBackground(holder.comment, ssb, false, null, mContext);

			// Corrections take precedence. They are joined one per line into the expanded
			// correction text, the post button is hidden, and the link is shown.
			if ((value.correctionListForStoryComments != null)
					&& (value.correctionListForStoryComments.size() > 0)) {

				holder.messageCorrectionCollapseDown
						.setVisibility(View.GONE);
				holder.messageCorrectionCollapseUp
						.setVisibility(View.VISIBLE);
				holder.messageTransCorrections
						.setVisibility(View.VISIBLE);

				holder.postLE.setVisibility(View.GONE);

				String prettyText = "";

				int commentCount = 0;
				for (CommentBase.StoryCommentCorrections sc : value.correctionListForStoryComments) {
					prettyText += sc.correction;
					// size - 1 > count holds for every entry but the last, so three corrections a,
					// b, c give a, newline, b, newline, c, with no trailing newline.
					if (value.correctionListForStoryComments.size() - 1 > commentCount) {
						prettyText += "\n";
					}
					commentCount ++;
				}

				holder.correctionLink
						.setVisibility(View.VISIBLE);

				holder.messageTransCorrections
						.setText(prettyText);

				holder.messageCorrectionCollapseDown
						.setVisibility(View.GONE);
				holder.messageCorrectionCollapseUp
						.setVisibility(View.VISIBLE);
				holder.messageTransCorrections
						.setVisibility(View.VISIBLE);
			}
			else if (translated.postCode != null && translated.postCode > 0) {
				// Without corrections, a cached post code above zero also hides the post button
				// and shows the link in its expanded state.
				holder.postLE.setVisibility(View.GONE);

				holder.correctionLink
						.setVisibility(View.VISIBLE);

				holder.messageCorrectionCollapseDown
						.setVisibility(View.GONE);
				holder.messageCorrectionCollapseUp
						.setVisibility(View.VISIBLE);
				holder.messageTransCorrections
						.setVisibility(View.VISIBLE);
			}
			else {
				// With neither corrections nor a post code, the post button is offered and all
				// correction widgets are hidden.
				holder.postLE.setVisibility(View.VISIBLE);

				holder.correctionLink
						.setVisibility(View.GONE);

				holder.messageCorrectionCollapseDown
						.setVisibility(View.GONE);
				holder.messageCorrectionCollapseUp
						.setVisibility(View.GONE);
				holder.messageTransCorrections
						.setVisibility(View.GONE);
			}

		} else {
			// No cached translation: the translate button is offered only for other users'
			// comments, or for all comments when the account has no userId.
			if (mAccount.userId == null || !mAccount.userId.equals(value.userId)) {
				holder.translate.setVisibility(View.VISIBLE);
			} else {
				holder.translate.setVisibility(View.GONE);
			}

			holder.postLE.setImageResource(R.drawable.btn_chat_post);
			holder.postLE.setEnabled(true);

			holder.messageCorrectionCollapseDown
					.setVisibility(View.GONE);
			holder.messageCorrectionCollapseUp
					.setVisibility(View.GONE);

			holder.correctionLink
					.setVisibility(View.GONE);

			holder.messageTransCorrections
					.setVisibility(View.GONE);

			holder.postLE.setVisibility(View.GONE);
			// Shows the original content through the emoticon renderer, since there is no
			// translation to combine with it.
			Emoticons.applyEmoticonInBackground(holder.comment, value.content, false,
					null, mContext);
		}
	}

	/**
	 * Snapshot of one row binding, stored in the delete and report button tags. position is the
	 * index passed to getView.
	 */
	private class ItemInfo {
		public T values;
		public ViewHolder holder;
		public int position;
		
		private ItemInfo(T value, ViewHolder holder, int pos) {
			this.values = value;
			this.holder = holder;
			this.position = pos;
		}
	}
	
	/**
	 * Caches the row's child views in the view tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public NetworkImageView image;
		public TextView name, comment, date;
		public ImageButton delete, translate, postLE, report;
		public View progDelete;

		public TextView messageTransCorrections,
			correctionLink;

		public View messageCorrectionCollapseDown,
			messageCorrectionCollapseUp;


	}
	
	
	
	/**
	 * Marks the row as pending before sending, so rebinds keep the spinner; both callbacks remove
	 * the position again.
	 */
	private void deleteComment(final View v) {
		final ItemInfo itemInfo = (ItemInfo) v.getTag();
		mCommentDeletingRows.add(itemInfo.position);
		itemInfo.holder.progDelete.setVisibility(View.VISIBLE);
		itemInfo.holder.delete.setVisibility(View.GONE);
		
		JSONObject params = new JSONObject();
		try {
			// On a JSONException the stack trace is printed, and the request is still sent with
			// whatever params holds.
			params.put("commentCd", itemInfo.values.commentCd);
		} catch (JSONException e) {
			e.printStackTrace();
		}



		AutoLoginRequest request;
		request = new AutoLoginRequest(mContext, Request.Method.POST,
				isGuestBook ? URL_DELETE_GUESTBOOK_COMMENT : URL_DELETE_COMMENT, params.toString(), 
				new Listener<String>() {

			@Override
			public void onResponse(String response) {
				// The tag is read again because the view may have been rebound while the request
				// ran. The captured holder is reset only if the view still shows the same
				// position.
				final ItemInfo tag = (ItemInfo) v.getTag();
				if (itemInfo.position == tag.position) {
					itemInfo.holder.progDelete.setVisibility(View.GONE);
					itemInfo.holder.delete.setVisibility(View.VISIBLE);
				}
				
				// Removes by comment code rather than position, and stops after the first match.
				for (final Iterator<T> iterator = mList.iterator(); iterator.hasNext();) {
					final CommentBase it = iterator.next();
					if (it.commentCd.equals(itemInfo.values.commentCd)) {
						iterator.remove();
						notifyDataSetChanged();
						break;
					}
				}
				if (mOnCommentDeletedListener != null) {
					mOnCommentDeletedListener.onCommentDeleted(itemInfo.values);
				}
				// The cast makes this remove(Object), so it drops the position value instead of
				// removing by index.
				mCommentDeletingRows.remove((Integer)itemInfo.position);
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
				final ItemInfo tag = (ItemInfo) v.getTag();
				if (itemInfo.position == tag.position) {
					itemInfo.holder.progDelete.setVisibility(View.GONE);
					itemInfo.holder.delete.setVisibility(View.VISIBLE);
				}
				mCommentDeletingRows.remove((Integer)itemInfo.position);
				// Rebinding lets the row now at that position lose its progress indicator.
				notifyDataSetChanged();
			}
		});
		mApp.getRequestQueue().add(request);
	}

	/**
	 * The report button is hidden while the request runs and shown again on every outcome.
	 */
	private void requestReport(final View v) {
		final ItemInfo itemInfo = (ItemInfo) v.getTag();
		itemInfo.holder.report.setVisibility(View.GONE);

		JSONObject params = new JSONObject();
		try {
			params.put("commentCd", itemInfo.values.commentCd);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
				isGuestBook ? URL_GB_COMMENT_REPORT : URL_COMMENT_REPORT, params.toString(),
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The body is parsed as a boolean. Anything other than "true", ignoring
						// case, only refreshes the list and shows no toast.
						if (Boolean.parseBoolean(response)) {
							Toast.makeText(mContext, R.string.report_success, Toast.LENGTH_SHORT).show();
						} else {
							notifyDataSetChanged();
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
	 * Expanding shows the link only when the comment has corrections or a cached post code above
	 * zero. Collapsing hides the text and the link together.
	 */
	private void updateCollectionState(final T value, final ViewHolder holder) {

		holder.messageCorrectionCollapseDown
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						holder.messageCorrectionCollapseDown
								.setVisibility(View.GONE);
						holder.messageCorrectionCollapseUp
								.setVisibility(View.VISIBLE);
						holder.messageTransCorrections
								.setVisibility(View.VISIBLE);

						if ((value.correctionListForStoryComments != null)
								&& (value.correctionListForStoryComments.size() > 0)) {
							holder.correctionLink
									.setVisibility(View.VISIBLE);
						}
						else {
							// The cache is queried at click time, so a translation stored after
							// the bind is still seen.
							CommentTranslated translated = null;
							if (mCommentDb.isOpened()) {
								translated = mCommentDb.get(value.commentCd);
							}
							if (translated != null && translated.postCode != null && translated.postCode > 0) {
								holder.correctionLink
										.setVisibility(View.VISIBLE);
							}
							else {
								holder.correctionLink
										.setVisibility(View.GONE);
							}
						}

					}
				});
		holder.messageCorrectionCollapseUp
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						holder.messageCorrectionCollapseDown
								.setVisibility(View.VISIBLE);
						holder.messageCorrectionCollapseUp
								.setVisibility(View.GONE);
						holder.messageTransCorrections
								.setVisibility(View.GONE);

						holder.correctionLink
								.setVisibility(View.GONE);
					}
				});
	}


	
}
