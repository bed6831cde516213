/*
 * Binds translation-request detail rows (profile photo, name with nation flag, relative date,
 * content, good/bad counts, best badge, share button) into a list and handles each row's actions.
 * getView inflates or reuses a row and tags the action buttons with the item, its ViewHolder and
 * its position; onClick then sends each tap to report, good, bad, set-as-best or share. Report and
 * vote handlers post JSON through AutoLoginRequest on the app's request queue. While a request is
 * out, its position sits in a pending list, so getView shows a progress view instead of the
 * button; replies update the cached item and clear that entry. The saved Account decides which
 * rows belong to the user.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ExchangeRequestDetailSummary;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.DialogUtil;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.common.collect.Lists;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items come from the base class's getItems(); this adapter also listens to clicks on the row
 * buttons itself.
 */
public class ExchangeTranslationRequestDetailAdapter extends BaseLazyLoadAdapter<ExchangeRequestDetailSummary> implements View.OnClickListener {
	/**
	 * Report and good/bad add/delete endpoints; each is called with POST and a JSON body holding
	 * translationCd, plus gbFlag for votes.
	 */
	private static final String URL_TRANSLATION_REQUEST_REPORT =   "https://lb.service.example:9002/le/translation/request/trans/accuse/add";
	private static final String URL_TRANSLATION_REQUEST_GB_ADD = "https://lb.service.example:9002/le/translation/request/trans/goodbad/add";
	private static final String URL_TRANSLATION_REQUEST_GB_DEL =  "https://lb.service.example:9002/le/translation/request/trans/goodbad/delete";
	/**
	 * Appended as the last line of the shared text in the share intent.
	 */
	public final static String URL_TRANSLATION_SHARE = "http://service.example/bs/go";

	private Context mContext;
	private TalkApp mApp;
	private ImageLoader mImageLoader;
	private Account mAccount;

	/**
	 * Row positions with a request in flight; getView reads them so a recycled row shows a
	 * progress view instead of the button. Entries are removed with Integer.valueOf so
	 * List.remove(Object) is used and not the index overload.
	 */
	private List<Integer> mDeletingOrReportingRows;
	private List<Integer> mLikeSendingRows;
	private List<Integer> mBadSendingRows;
	private OnAsBestClickedListener mAsBestListener;
	/**
	 * Chooses between two badge modes in getView: the set-as-best button on every row, or only a
	 * badge plus share on rows already marked best.
	 */
	private boolean mShowSetAsBestButton = true;

	/**
	 * Set from outside through setExistMyComment; while true, doLike and doBad return without
	 * sending anything.
	 */
	private boolean existMyComment;
	/**
	 * Resource ids used as keys for View.setTag(int, Object), so holder and position can sit
	 * beside the plain item tag on the same button.
	 */
	private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;
	private static final int TAG_KEY_POSITION = R.id.position;

	/**
	 * The context must be an Activity, because it is cast to one to reach the TalkApp application
	 * for the image loader and request queue.
	 */
	public ExchangeTranslationRequestDetailAdapter(Context context) {
		mContext = context;
		mImageLoader = ((TalkApp)((Activity)context).getApplication()).getImageLoader();
		mApp = (TalkApp)((Activity)context).getApplication();
		mDeletingOrReportingRows = Lists.newLinkedList();
		mLikeSendingRows = Lists.newLinkedList();
		mBadSendingRows = Lists.newLinkedList();

		// Read once here, so a later change to the saved account does not reach this adapter until
		// a new one is built.
		mAccount = Account.getSavedAccount(mContext);
	}

	public void setOnAsBestClickedListener(OnAsBestClickedListener listener) {
		mAsBestListener = listener;
	}
	
	/**
	 * Read on every getView, so call notifyDataSetChanged after changing it to redraw rows already
	 * shown.
	 */
	public void setShowAsBestButton(boolean flag){
		mShowSetAsBestButton = flag;
	}

	@Override
	public int getCount() {
		// A null item list counts as empty, so the list shows no rows instead of failing.
		if(getItems() == null) return 0;
		return getItems().size();
	}

	@Override
	public Object getItem(int position) {
		return getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the item's translationCd, unboxed to a long.
		return getItems().get(position).translationCd;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The base class's getView runs first; its return value is ignored and this method builds
		// the row itself.
		super.getView(position, convertView, parent);
		View view = convertView;
		final ViewHolder holder;
		// A null convertView means no row to recycle: inflate one, look up each child once into a
		// ViewHolder and wire the shared click listener. Otherwise reuse the holder stored as the
		// view's tag.
		if(view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.row_translate_request_detail, null);
			holder = new ViewHolder();
			holder.image = (NetworkImageView) view.findViewById(R.id.image);
			holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
			holder.image.setErrorImageResId(R.drawable.ic_profile_default);
			holder.age = (TextView) view.findViewById(R.id.age);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.content = (TextView) view.findViewById(R.id.content);
			holder.level = (TextView) view.findViewById(R.id.level);
			holder.badge = (ImageButton) view.findViewById(R.id.set_as_best);
			holder.content_image = (FadeInNetworkImageView) view.findViewById(R.id.content_image);
			holder.content_image.setDefaultImageResId(R.drawable.shape_image_default_gray);
			holder.content_image.setErrorImageResId(R.drawable.ic_img_fail);
			holder.date = (TextView) view.findViewById(R.id.date);
			holder.report = (Button) view.findViewById(R.id.report);
			holder.likeCount = (Button) view.findViewById(R.id.good);
			holder.badCount =(Button) view.findViewById(R.id.bad);
			holder.goodProgress = view.findViewById(R.id.progress_good);
			holder.badProgress = view.findViewById(R.id.progress_bad);
			holder.reportProgress = view.findViewById(R.id.progress_report);
			holder.share = (Button)view.findViewById(R.id.share);

			// All buttons share this adapter as listener, and onClick tells them apart by view id,
			// so each bind only has to refresh the tags.
			holder.report.setOnClickListener(this);
			holder.badCount.setOnClickListener(this);
			holder.likeCount.setOnClickListener(this);
			holder.badge.setOnClickListener(this);
			holder.share.setOnClickListener(this);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		ExchangeRequestDetailSummary value = getItems().get(position);
		holder.name.setText(value.name);
		holder.age.setText(DateUtil.getAge(value.birthday));
		// The thumbnail address is built from the item's userId; the default and error images set
		// at inflate time show while loading or on failure.
		holder.image.setImageUrl(String.format("https://cdn.service.example/userProfile/%s/photo_thumb", value.userId), mImageLoader);
		// A new click listener is attached on every bind so a recycled row opens the profile of
		// the item it now shows, not the earlier one.
		makeUserStoryLinkable(holder.image, value);
		holder.date.setText(DateFormats.getRelativeTime(value.writeDtm));
		// Like, bad and report also get the holder and position as keyed tags, which the request
		// callbacks use to check whether the row was recycled meanwhile; share and badge only need
		// the item.
		holder.share.setTag(value);
		holder.likeCount.setText(String.valueOf(value.goodCnt));
		holder.likeCount.setTag(value);
		holder.likeCount.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.likeCount.setTag(TAG_KEY_POSITION, position);
		// goodYn "Y" in any case marks the user's own good vote: orange text and selected state.
		// Anything else, null included, gives gray and unselected.
		if("Y".equalsIgnoreCase(value.goodYn)) {
			holder.likeCount.setTextColor(mContext.getResources().getColor(R.color.orange_default));
			holder.likeCount.setSelected(true);
		} else {
			holder.likeCount.setTextColor(mContext.getResources().getColor(R.color.text_gray));
			holder.likeCount.setSelected(false);
		}
		
		holder.badCount.setText(String.valueOf(value.badCnt));
		holder.badCount.setTag(value);
		holder.badCount.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.badCount.setTag(TAG_KEY_POSITION, position);

		if("Y".equalsIgnoreCase(value.badYn)) {
			holder.badCount.setTextColor(mContext.getResources().getColor(R.color.orange_default));
			holder.badCount.setSelected(true);
		} else {
			holder.badCount.setTextColor(mContext.getResources().getColor(R.color.text_gray));
			holder.badCount.setSelected(false);
		}

		// The level label is hidden on every row.
		holder.level.setVisibility(View.GONE);
		
		holder.report.setTag(value);
		holder.report.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.report.setTag(TAG_KEY_POSITION, position);

		// With the flag on, every row shows an unselected set-as-best button and no share button.
		// With it off, only rows whose bestYn is "Y" or "A" show a selected badge and share; the
		// rest hide both.
		if (mShowSetAsBestButton) {
			holder.badge.setVisibility(View.VISIBLE);
			holder.badge.setTag(value);
			holder.badge.setSelected(false);
			
			holder.share.setVisibility(View.GONE);
		}else{
			// Hiding the set-as-best button also clears the listener, so set_as_best taps do
			// nothing until setOnAsBestClickedListener is called again.
			mAsBestListener = null;
			if ("Y".equalsIgnoreCase(value.bestYn)	|| "A".equalsIgnoreCase(value.bestYn)) {
				holder.badge.setVisibility(View.VISIBLE);
				holder.badge.setSelected(true);
				holder.share.setVisibility(View.VISIBLE);
			} else {
				holder.badge.setVisibility(View.GONE);
				holder.badge.setSelected(false);
				holder.share.setVisibility(View.GONE);
			}
		}

		holder.content.setText(value.content);

		// The nation code is lower-cased and looked up as a drawable name in the app package, for
		// example "KR" becomes drawable "kr". getIdentifier returns 0 when no such drawable
		// exists, which leaves the name with no left icon.
		if (value.nation != null) {
			holder.name
				.setCompoundDrawablesWithIntrinsicBounds(
					mContext.getResources()
						.getIdentifier(
							value.nation
								.toLowerCase(),
							"drawable",
							mContext.getPackageName()), 0,
					0, 0);

		} else {
			// A recycled row may still carry a flag from its last item, so it is cleared
			// explicitly.
			holder.name
				.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					0, 0);
		}

		// A blinded item keeps name and photo but shows a fixed placeholder text in the dimmed
		// date color and hides the date, badge, share, content image and all action buttons and
		// progress views.
		if("Y".equalsIgnoreCase(value.blindYn)) {
			holder.content.setTextColor(mContext.getResources().getColor(R.color.text_date));
			holder.name.setTextColor(mContext.getResources().getColor(R.color.text_date));
			holder.age.setTextColor(mContext.getResources().getColor(R.color.text_date));
			holder.content.setText(mContext.getString(R.string.blind_content));
			holder.badge.setVisibility(View.GONE);

			holder.date.setVisibility(View.GONE);
			holder.report.setVisibility(View.GONE);
			holder.likeCount.setVisibility(View.GONE);
			holder.badCount.setVisibility(View.GONE);
			holder.reportProgress.setVisibility(View.GONE);
			holder.goodProgress.setVisibility(View.GONE);
			holder.badProgress.setVisibility(View.GONE);
			holder.content_image.setVisibility(View.GONE);
			holder.share.setVisibility(View.GONE);
		} else {
			// Unblinded rows must reset every color, visibility and text the blinded branch may
			// have changed, since this view may have shown a blinded item before.
			holder.content.setTextColor(mContext.getResources().getColor(R.color.le_content));
			holder.name.setTextColor(mContext.getResources().getColor(R.color.red));
			holder.age.setTextColor(mContext.getResources().getColor(R.color.red));

            holder.content_image.setVisibility(View.VISIBLE);
		    holder.content.setText(value.content);

			// Repeats the badge and share setup from above, because the blinded branch may have
			// hidden the badge on this recycled view.
			if (mShowSetAsBestButton) {
				holder.badge.setVisibility(View.VISIBLE);
				holder.badge.setTag(value);
				holder.badge.setSelected(false);
				
				holder.share.setVisibility(View.GONE);
			}else{
				mAsBestListener = null;
				if ("Y".equalsIgnoreCase(value.bestYn)	|| "A".equalsIgnoreCase(value.bestYn)) {
					holder.badge.setVisibility(View.VISIBLE);
					holder.badge.setSelected(true);
					holder.share.setVisibility(View.VISIBLE);
				} else {
					holder.badge.setVisibility(View.GONE);
					holder.badge.setSelected(false);
					holder.share.setVisibility(View.GONE);
				}
			}


			holder.date.setVisibility(View.VISIBLE);
			// Pending state is looked up by position, so a row scrolled out and back during a
			// request still shows its progress view instead of the button.
			boolean reporting = mDeletingOrReportingRows.contains(position);
			boolean liking = mLikeSendingRows.contains(position);
			boolean badSending = mBadSendingRows.contains(position);
			holder.report.setVisibility(reporting ? View.GONE : View.VISIBLE);
			holder.reportProgress.setVisibility(reporting ? View.VISIBLE : View.GONE);
			holder.likeCount.setVisibility(liking ? View.GONE : View.VISIBLE);
			holder.goodProgress.setVisibility(liking ? View.VISIBLE : View.GONE);
			holder.badCount.setVisibility(badSending ? View.GONE : View.VISIBLE);
			holder.badProgress.setVisibility(badSending ? View.VISIBLE : View.GONE);
		}
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// Dispatches by the view id of the tapped button; each case reads the item from the
		// button's plain tag.
		switch(v.getId()) {
			case R.id.report: askReport(v); break;
			case R.id.good: doLike(v); break;
			case R.id.bad: doBad(v); break;
			case R.id.set_as_best:
				// Without a listener (never set, or cleared when the best button is hidden) the
				// tap is ignored.
				if(mAsBestListener!=null){
					mAsBestListener.onSetAsBest((ExchangeRequestDetailSummary) v.getTag());
				}
				break;
			case R.id.share: {
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				// Shared text is three lines: a fixed string resource, the item's content and the
				// share link, offered through the system chooser.
				shareIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.anygram_notification) + "\n" + ((ExchangeRequestDetailSummary)v.getTag()).content + "\n" + URL_TRANSLATION_SHARE);
				shareIntent.setType("text/plain");
				mContext.startActivity(Intent.createChooser(shareIntent, mContext.getResources().getString(R.string.shared)));
			}
			break;
		}
	}

	public void askReport(final View btnReport) {
		// Reporting your own item only shows a toast; for other items a confirm dialog runs
		// reportComment when confirmed.
		if(((ExchangeRequestDetailSummary)btnReport.getTag()).userId.equals(mAccount.userId)) {
			Toast.makeText(mContext, R.string.cannot_report_your_own, Toast.LENGTH_SHORT).show();
			return ;
		}
		
		DialogUtil.alertMessage(mContext, R.string.warning, R.string.ask_report, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				reportComment(btnReport);
			}
		});
	}

	/**
	 * Reads item, holder and position from the button's tags, so it only works on report buttons
	 * bound by getView. The position goes into the pending list and the button swaps for its
	 * progress view before the request is queued.
	 */
	public void reportComment(final View btnReport) {
		final ExchangeRequestDetailSummary value = (ExchangeRequestDetailSummary)btnReport.getTag();
		final ViewHolder holder = (ViewHolder) btnReport.getTag(TAG_KEY_VIEW_HOLDER);
		final int position = (Integer)btnReport.getTag(TAG_KEY_POSITION);
		mDeletingOrReportingRows.add(position);
		holder.reportProgress.setVisibility(View.VISIBLE);
		holder.report.setVisibility(View.GONE);

		// A JSONException from put is only printed, and the request still goes out with whatever
		// the object holds.
		JSONObject param = new JSONObject();
		try {
			param.put("translationCd", value.translationCd);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest request = new AutoLoginRequest(mContext, Method.POST, URL_TRANSLATION_REQUEST_REPORT, param.toString(), new Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The callback runs later; if the button's position tag changed, the view was
				// recycled for another row and must not be touched. getView will draw the right
				// state from the pending list.
				if(position == (Integer)btnReport.getTag(TAG_KEY_POSITION)) {
					holder.reportProgress.setVisibility(View.GONE);
					holder.report.setVisibility(View.VISIBLE);
				}
				// Boolean.valueOf gives true only for "true" in any case; "false", an empty body
				// or any other text shows the already-reported toast.
				boolean result = Boolean.valueOf(response);
				Toast.makeText(mContext, result	? R.string.report_success : R.string.already_reported, Toast.LENGTH_LONG).show();

				// Unlike the error path, success does not call notifyDataSetChanged, so a recycled
				// row shown for this position keeps its progress view until the next redraw.
				mDeletingOrReportingRows.remove(Integer.valueOf(position));
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
				if(position == (Integer)btnReport.getTag(TAG_KEY_POSITION)) {
					holder.reportProgress.setVisibility(View.GONE);
					holder.report.setVisibility(View.VISIBLE);
				}
				// On failure the pending entry is cleared and the list redrawn so any view now
				// showing this position gets its button back.
				mDeletingOrReportingRows.remove(Integer.valueOf(position));
				notifyDataSetChanged();
			}
		});

		mApp.getRequestQueue().add(request);
	}

	/**
	 * Sends a good vote, or removes it if the user already gave one. Tags come from the good
	 * button as set in getView.
	 */
	private void doLike(final View btnLike) {
		final ExchangeRequestDetailSummary value = (ExchangeRequestDetailSummary)btnLike.getTag();
		final ViewHolder holder = (ViewHolder) btnLike.getTag(TAG_KEY_VIEW_HOLDER);
		final int position = (Integer)btnLike.getTag(TAG_KEY_POSITION);

		// No request for the user's own item, an item the user already marked bad, or while
		// existMyComment is set; the tap is ignored without a message.
		if(mAccount.userId.equals(value.userId) || "Y".equalsIgnoreCase(value.badYn) || existMyComment) {
			return ;
		}
		// Marked pending before queuing so a redraw during the request keeps the progress view
		// showing.
		mLikeSendingRows.add(position);
		holder.goodProgress.setVisibility(View.VISIBLE);
		holder.likeCount.setVisibility(View.GONE);

		JSONObject param = new JSONObject();
		try {
			param.put("translationCd", value.translationCd);
			// gbFlag "G" tells the server this is a good vote; doBad sends "B" to the same
			// endpoints.
			param.put("gbFlag", "G");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The current goodYn picks the endpoint: "Y" means delete the vote, anything else means
		// add one.
		final boolean isCancelLike = "Y".equalsIgnoreCase(value.goodYn);
        AutoLoginRequest request;
        if(isCancelLike){
            request = new AutoLoginRequest(mContext, Method.POST,
                    URL_TRANSLATION_REQUEST_GB_DEL, param.toString(),
                    new Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (position == (Integer) btnLike
                                    .getTag(TAG_KEY_POSITION)) {
                                holder.goodProgress
                                        .setVisibility(View.GONE);
                                holder.likeCount
                                        .setVisibility(View.VISIBLE);
                            }
                            // The count and flag change only after the server replies, and on the
                            // matching item found by translationCd in the current list, not the
                            // captured object. If the list no longer holds it, only the pending
                            // entry is cleared.
                            for (ExchangeRequestDetailSummary val : getItems()) {
                                if (val.translationCd
                                        .equals(value.translationCd)) {
                                    // isCancelLike is true on this path, so, for example, a count
                                    // of 5 becomes 4 and goodYn becomes "N".
                                    val.goodCnt =
                                        isCancelLike ? (val.goodCnt - 1)
                                                : (val.goodCnt + 1);
                                    val.goodYn = isCancelLike ? "N"
                                            : "Y";
                                    notifyDataSetChanged();
                                    break;
                                }
                            }

                            // Cleared after the item changes; the notifyDataSetChanged inside the
                            // loop has already been posted, so the redraw sees the cleared entry.
                            mLikeSendingRows
                                    .remove(Integer.valueOf(position));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(mContext,
                                    R.string.network_unstable,
                                    Toast.LENGTH_SHORT)
                                    .show();
                            // Nothing on the item changed, so clearing the pending entry and
                            // redrawing is enough to bring the button back.
                            if (position == (Integer) btnLike
                                    .getTag(TAG_KEY_POSITION)) {
                                holder.goodProgress
                                        .setVisibility(View.GONE);
                                holder.likeCount
                                        .setVisibility(View.VISIBLE);
                            }
                            mLikeSendingRows
                                    .remove(Integer.valueOf(position));
                            notifyDataSetChanged();
                        }
                    });
        }else{
            // Add path: same flow as the delete path but posting to the add endpoint.
            request = new AutoLoginRequest(mContext, Method.POST,
                    URL_TRANSLATION_REQUEST_GB_ADD, param.toString(),
                    new Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (position == (Integer) btnLike
                                    .getTag(TAG_KEY_POSITION)) {
                                holder.goodProgress
                                        .setVisibility(View.GONE);
                                holder.likeCount
                                        .setVisibility(View.VISIBLE);
                            }
                            for (ExchangeRequestDetailSummary val : getItems()) {
                                if (val.translationCd
                                        .equals(value.translationCd)) {
                                    // isCancelLike is false here, so a count of 5 becomes 6 and
                                    // goodYn becomes "Y".
                                    val.goodCnt =
                                            isCancelLike ? (val.goodCnt - 1)
                                                    : (val.goodCnt + 1);
                                    val.goodYn = isCancelLike ? "N"
                                            : "Y";
                                    notifyDataSetChanged();
                                    break;
                                }
                            }

                            mLikeSendingRows
                                    .remove(Integer.valueOf(position));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(mContext,
                                    R.string.network_unstable,
                                    Toast.LENGTH_SHORT)
                                    .show();
                            if (position == (Integer) btnLike
                                    .getTag(TAG_KEY_POSITION)) {
                                holder.goodProgress
                                        .setVisibility(View.GONE);
                                holder.likeCount
                                        .setVisibility(View.VISIBLE);
                            }
                            mLikeSendingRows
                                    .remove(Integer.valueOf(position));
                            notifyDataSetChanged();
                        }
                    });
        }
		mApp.getRequestQueue().add(request);
	}

	/**
	 * Mirror of doLike for bad votes, using badYn, badCnt, the bad button and its progress view.
	 */
	private void doBad(final View btnBad) {
		final ExchangeRequestDetailSummary value = (ExchangeRequestDetailSummary)btnBad.getTag();
		final ViewHolder holder = (ViewHolder) btnBad.getTag(TAG_KEY_VIEW_HOLDER);
		final int position = (Integer)btnBad.getTag(TAG_KEY_POSITION);

		// Blocked for the user's own item, an item the user already liked, or while existMyComment
		// is set; good and bad thus exclude each other.
		if(mAccount.userId.equals(value.userId) || "Y".equalsIgnoreCase(value.goodYn)  || existMyComment) {
			return ;
		}
		mBadSendingRows.add(position);
		holder.badProgress.setVisibility(View.VISIBLE);
		holder.badCount.setVisibility(View.GONE);

		JSONObject param = new JSONObject();
		try {
			param.put("translationCd", value.translationCd);
			// The same add and delete endpoints handle both vote kinds; only gbFlag differs.
			param.put("gbFlag", "B");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// badYn "Y" means the user already voted bad, so the tap removes the vote; otherwise it
		// adds one.
		final boolean isCancelBad = "Y".equalsIgnoreCase(value.badYn);
        AutoLoginRequest request ;
		if(isCancelBad){
            request = new AutoLoginRequest(mContext, Method.POST,
                    URL_TRANSLATION_REQUEST_GB_DEL, param.toString(),
                    new Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (position == (Integer) btnBad
                                    .getTag(TAG_KEY_POSITION)) {
                                holder.badProgress
                                        .setVisibility(View.GONE);
                                holder.badCount
                                        .setVisibility(View.VISIBLE);
                            }
                            for (ExchangeRequestDetailSummary val : getItems()) {
                                if (val.translationCd
                                        .equals(value.translationCd)) {
                                    // Delete path: isCancelBad is true, so a count of 3 becomes 2
                                    // and badYn becomes "N".
                                    val.badCnt =
                                        isCancelBad ? (val.badCnt - 1)
                                                : (val.badCnt + 1);
                                    val.badYn = isCancelBad ? "N" : "Y";
                                    notifyDataSetChanged();
                                    break;
                                }
                            }

                            mBadSendingRows
                                    .remove(Integer.valueOf(position));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(mContext,
                                    R.string.network_unstable,
                                    Toast.LENGTH_SHORT)
                                    .show();
                            if (position == (Integer) btnBad
                                    .getTag(TAG_KEY_POSITION)) {
                                holder.badProgress
                                        .setVisibility(View.GONE);
                                holder.badCount
                                        .setVisibility(View.VISIBLE);
                            }
                            mBadSendingRows
                                    .remove(Integer.valueOf(position));
                            notifyDataSetChanged();
                        }
                    });
        }else{
            request = new AutoLoginRequest(mContext, Method.POST,
                    URL_TRANSLATION_REQUEST_GB_ADD, param.toString(),
                    new Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (position == (Integer) btnBad
                                    .getTag(TAG_KEY_POSITION)) {
                                holder.badProgress
                                        .setVisibility(View.GONE);
                                holder.badCount
                                        .setVisibility(View.VISIBLE);
                            }
                            for (ExchangeRequestDetailSummary val : getItems()) {
                                if (val.translationCd
                                        .equals(value.translationCd)) {
                                    // Add path: isCancelBad is false, so a count of 3 becomes 4
                                    // and badYn becomes "Y".
                                    val.badCnt =
                                            isCancelBad ? (val.badCnt - 1)
                                                    : (val.badCnt + 1);
                                    val.badYn = isCancelBad ? "N" : "Y";
                                    notifyDataSetChanged();
                                    break;
                                }
                            }

                            mBadSendingRows
                                    .remove(Integer.valueOf(position));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(mContext,
                                    R.string.network_unstable,
                                    Toast.LENGTH_SHORT)
                                    .show();
                            if (position == (Integer) btnBad
                                    .getTag(TAG_KEY_POSITION)) {
                                holder.badProgress
                                        .setVisibility(View.GONE);
                                holder.badCount
                                        .setVisibility(View.VISIBLE);
                            }
                            mBadSendingRows
                                    .remove(Integer.valueOf(position));
                            notifyDataSetChanged();
                        }
                    });
        }
		// Both branches leave request assigned, so exactly one request is queued per tap that
		// passes the guard.
		mApp.getRequestQueue().add(request);
	}
	
	/**
	 * Turns the profile photo into a link, with the item bg selector as pressed feedback. The
	 * listener captures this bind's item.
	 */
	private void makeUserStoryLinkable(View view, final ExchangeRequestDetailSummary value) {
		view.setClickable(true);
		view.setBackgroundResource(R.drawable.selector_items_bg);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // A null account userId never matches, so the tap opens the other-user story
                // screen; only the user's own item opens MyPageActivity.
                if(mAccount.userId!=null && mAccount.userId.equals(value.userId)) {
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
	 * Caches a row's child views so a recycled row skips findViewById. The button ids are also
	 * what onClick switches on.
	 */
	private static class ViewHolder {
		public NetworkImageView image;
		public TextView age;
		public TextView name;
		public TextView content;
		public TextView level;
		public ImageButton badge;
		public FadeInNetworkImageView content_image;
		public TextView date;
		public Button report;
		public Button badCount;
		public Button likeCount;

		/**
		 * Each progress view stands in for its button while that row's request is pending; getView
		 * and the callbacks toggle the pair so exactly one of them shows.
		 */
		public View reportProgress;
		public View goodProgress;
		public View badProgress;
		
		public Button share;
	}


	/**
	 * Told which item was tapped when the set-as-best button is visible and a listener is set.
	 */
	public static interface OnAsBestClickedListener {
		void onSetAsBest(ExchangeRequestDetailSummary value);
	}

	/**
	 * Only stored; it is read at the next good or bad tap and does not redraw rows.
	 */
	public void setExistMyComment(boolean existMyComment) {
		this.existMyComment = existMyComment;
	}
}
