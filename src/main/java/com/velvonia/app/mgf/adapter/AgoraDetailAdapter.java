/*
 * Renders the opinions and comments of one discussion as list rows and handles every tap on their
 * buttons. getView binds each AgoraDetailSummary into a recycled ViewHolder, and tags each button
 * with its item, its holder and its position, so the shared onClick can recover which row was
 * tapped. Votes, reports and deletes go out as AutoLoginRequest POSTs on the app's request queue,
 * and the position is kept in a pending list until the reply arrives, so that getView keeps
 * showing a spinner on a recycled row. Translations are stored in AgoraDb, and that cache decides
 * both the text shown and what the translate button does next. The host wires the listener setters
 * and the setAnonymous and setExistMyComment flags before the list is used.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.agora.AgoraDb;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AgoraDetailSummary;
import com.velvonia.app.mgf.data.AgoraTranslated;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.membership.MemberShipActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.DialogUtil;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.RoundedNetworkImageView;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request.Method;
import com.android.volley.Response;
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
 * The adapter is its own click listener for every row button; onClick tells the buttons apart only
 * by view id.
 */
public class AgoraDetailAdapter extends BaseLazyLoadAdapter<AgoraDetailSummary> implements View.OnClickListener {
    /**
     * Called after a delete succeeds, with the number of rows still in the adapter.
     */
    public interface OnDeleteClickListener {
        public void onDeleteClicked(int commentCount);
    }

    /**
     * Receives the tapped row's item when its comment-count button is pressed.
     */
    public interface OnAgoraPopupViewClickListener {
        public void onAgoraPopupViewClick(AgoraDetailSummary agoraDetailSummary);
    }

    /**
     * Receives the row's item and the correctionCd that AgoraDb holds for that opinion or comment.
     */
    public interface OnCorrectionViewClickListener {
        public void oCorrectionViewClick(AgoraDetailSummary agoraDetailSummary, long opinionCd);
    }

    /**
     * Fired when the translate button shows the practice icon, meaning the stored translation
     * differs from the original text.
     */
    public interface OnCorrectionClickListener {
        public void oCorrectionClick(AgoraDetailSummary agoraDetailSummary);
    }

    /**
     * These endpoints come in comment/opinion pairs. Each request chooses one by the row's type
     * and posts a JSON body holding commentCd or opinionCd. The two vote pairs also carry gbFlag
     * "G" or "B".
     */
    private static final String URL_COMMENT_DELETE = "https://api.sample.example:9002/agora/opinion/comment/delete"; // commentCd:
    // {}
    private static final String URL_COMMENT_GB_ADD = "https://api.sample.example:9002/agora/opinion/comment/goodbad/add"; // commentCd
    // :
    // {},
    // gbFlag:
    // [G,B]
    private static final String URL_COMMENT_GB_DEL = "https://api.sample.example:9002/agora/opinion/comment/goodbad/delete"; // commentCd
    // :
    // {},
    // gbFlag:
    // [G,B]
    private static final String URL_COMMENT_REPORT = "https://api.sample.example:9002/agora/opinion/comment/accuse/add"; // commentCd:
    // {}
    private static final String URL_OPINION_DELETE = "https://api.sample.example:9002/agora/opinion/delete"; // opinionCd:
    // {}
    private static final String URL_OPINION_GB_ADD = "https://api.sample.example:9002/agora/opinion/goodbad/add"; // opinionCd
    // :
    // {},
    // gbFlag:
    // [G,B]
    private static final String URL_OPINION_GB_DEL = "https://api.sample.example:9002/agora/opinion/goodbad/delete"; // opinionCd
    // :
    // {},
    // gbFlag:
    // [G,B]
    private static final String URL_OPINION_REPORT = "https://api.sample.example:9002/agora/opinion/accuse/add"; // opinionCd:
    // {}

    private static final int TAG_KEY_IMAGE = R.id.image;
    /**
     * Keyed tags let one button carry three values: the item as its plain tag, the holder under
     * this key, and the row position under TAG_KEY_POSITION.
     */
    private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;
    private static final int TAG_KEY_POSITION = R.id.position;
    /**
     * Filled in getView with agoraCd, opinionCd and picNm, in that order.
     */
    private static final String FORMAT_URL_OPINION_IMAGE = "https://cdn.sample.example/agora/%s/%s/%s"; // {agoraCd}/{opinionCd}/{picNm}
    private Context mContext;
    private ImageLoader mImageLoader;
    private Account mAccount;
    /**
     * Positions with a report or a delete request in flight. Both actions share this list, so
     * getView shows the report spinner only on rows the user does not own.
     */
    private List<Integer> mDeletingOrReportingRows;
    /**
     * Positions with a like request in flight; getView shows the progress view instead of the like
     * button for these rows.
     */
    private List<Integer> mLikeSendingRows;
    /**
     * Positions with a bad-vote request in flight, used by getView the same way as
     * mLikeSendingRows.
     */
    private List<Integer> mBadSendingRows;
    private TalkApp mApp;
    private OnDeleteClickListener mOnDeleteClickListener;
    private OnCorrectionClickListener mOnCorrecionClickListener;
    private OnCorrectionViewClickListener mOnCorrecionViewClickListener;
    private OnAgoraPopupViewClickListener mOnAgoraPopupViewClickListener;
    /**
     * When true, doLike and doBad return before sending anything.
     */
    private boolean existMyComment;
    private AgoraDb mAgoraDb;
    /**
     * Badge colours indexed by seqNo - 1, so seqNo 1 picks the first colour and seqNo 5 the fifth.
     */
    private List<Integer> mPollBadge;

    /**
     * The context must be an Activity whose application is TalkApp, or the casts throw
     * ClassCastException. The account is read once here, so the ownership checks use that snapshot
     * for the adapter's lifetime.
     */
    public AgoraDetailAdapter(Context context) {
        mContext = context;
        mImageLoader = ((TalkApp) ((Activity) mContext).getApplication()).getImageLoader();
        mApp = (TalkApp) ((Activity) mContext).getApplication();
        mDeletingOrReportingRows = Lists.newLinkedList();
        mLikeSendingRows = Lists.newLinkedList();
        mBadSendingRows = Lists.newLinkedList();
        mAccount = Account.getSavedAccount(mContext);
        mAgoraDb = new AgoraDb(mContext);
        mPollBadge = Lists.newLinkedList();
        mPollBadge.add(R.color.agora_tab_1);
        mPollBadge.add(R.color.agora_tab_2);
        mPollBadge.add(R.color.agora_tab_3);
        mPollBadge.add(R.color.agora_tab_4);
        mPollBadge.add(R.color.agora_tab_5);
    }

    public void setOnDeleteClickListener(OnDeleteClickListener onDeleteClickListener) {
        mOnDeleteClickListener = onDeleteClickListener;
    }

    @Override
    public int getCount() {
        // A list that was never set counts as empty, so the ListView draws no rows.
        if (getItems() == null) {
            return 0;
        }
        return getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the opinion code even for comment rows.
        return getItems().get(position).opinionCd;
    }

    /**
     * When set, rows written by other users hide their name, age, photo and profile link.
     */
    private boolean isAnonymous = false;

    public void setAnonymous(boolean anonymous) {
        isAnonymous = anonymous;
    }

    public void setOnAgoraPopupViewClickListener(OnAgoraPopupViewClickListener onAgoraPopupViewClickListener) {
        mOnAgoraPopupViewClickListener = onAgoraPopupViewClickListener;
    }

    public void setOnCorrecionViewClickListener(OnCorrectionViewClickListener onCorrectionViewClickListener) {
        mOnCorrecionViewClickListener = onCorrectionViewClickListener;
    }

    public void setOnCorrecionClickListener(OnCorrectionClickListener onCorrecionClickListener) {
        mOnCorrecionClickListener = onCorrecionClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base call's returned view is ignored; the row comes from the inflate-or-recycle
        // logic below.
        super.getView(position, convertView, parent);
        View retView;

        ViewHolder holder;
        // A fresh row finds its views once. Report, bad and like listeners are attached only here,
        // while the comment, translate and delete listeners are set again on every bind.
        if (convertView == null) {
            retView = LayoutInflater.from(mContext).inflate(R.layout.row_agora_detail_summary, null);

            holder = new ViewHolder();
            holder.image = (NetworkImageView) retView.findViewById(R.id.image);
            holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
            holder.image.setErrorImageResId(R.drawable.ic_profile_default);
            holder.contentImage = (RoundedNetworkImageView) retView.findViewById(R.id.content_image);
            holder.age = (TextView) retView.findViewById(R.id.age);
            holder.name = (TextView) retView.findViewById(R.id.name);
            holder.opinion = (TextView) retView.findViewById(R.id.opinion);
            holder.date = (TextView) retView.findViewById(R.id.date);
            holder.comment = (Button) retView.findViewById(R.id.comment_box);
            holder.report = (Button) retView.findViewById(R.id.report);
            holder.likeCount = (Button) retView.findViewById(R.id.good);
            holder.badCount = (Button) retView.findViewById(R.id.bad);
            holder.goodProgress = retView.findViewById(R.id.progress_good);
            holder.badProgress = retView.findViewById(R.id.progress_bad);
            holder.reportProgress = retView.findViewById(R.id.progress_report);
            holder.btnDelete = (TextView) retView.findViewById(R.id.btn_delete);
            holder.deleteProgress = retView.findViewById(R.id.prog_delete);
            holder.pollBadge = retView.findViewById(R.id.poll_color);
            holder.depth = (ImageView) retView.findViewById(R.id.comment_arrow);
            holder.btnTranslate = (ImageButton) retView.findViewById(R.id.opinion_translate);

            holder.report.setOnClickListener(this);
            holder.badCount.setOnClickListener(this);
            holder.likeCount.setOnClickListener(this);
            // Storing the holder on the row lets recycled rows skip findViewById.
            retView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            retView = convertView;
        }

        // 익명이 아니면 이미지, 이름 보여주기
        final AgoraDetailSummary value = getItems().get(position);
        // The mask applies only when the viewer is not the writer, so users still see their own
        // rows normally.
        if (isAnonymous && !mAccount.userId.equals(value.userId)) {
            holder.image.setImageUrl("http://", mImageLoader);
            // Clearing the listener matters on recycled rows, which may still hold a profile link
            // from a non-anonymous bind.
            holder.image.setOnClickListener(null);
            String maskingName;
            // Keeps the first character and appends nine asterisks, so "Kim" becomes "K*********".
            // A one-character or empty name becomes a single "*".
            if (value.name.length() > 1) {
                maskingName = value.name.substring(0, 1);
                for (int i = 0; i < 9; i++) {
                    maskingName += "*";
                }
            } else {
                maskingName = "*";
            }
            holder.name.setText(maskingName);
            holder.age.setText("");
            holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
        } else {
            holder.name.setText(value.name);
            holder.age.setText(DateUtil.getAge(value.birthday));
            // Non-anonymous rows load the writer's profile thumbnail by userId, and tapping it
            // opens a profile screen.
            holder.image.setImageUrl(String.format("https://cdn.sample.example/userProfile/%s/photo_thumb", value.userId),
                    mImageLoader);
            makeUserStoryLinkable(holder.image, value);
        }

        // The write time is shown relative to now rather than as a fixed date.
        holder.date.setText(DateFormats.getRelativeTime(value.writeDtm));

        holder.likeCount.setText(String.valueOf(value.goodCnt));
        // The item, holder and position tags are reset on every bind, because a recycled button
        // would otherwise point at the previous row.
        holder.likeCount.setTag(value);
        holder.likeCount.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.likeCount.setTag(TAG_KEY_POSITION, position);
        // The case-insensitive "Y" marks the viewer's own like, shown in orange and selected; any
        // other value, including null, is shown as not liked.
        if ("Y".equalsIgnoreCase(value.goodYn)) {
            holder.likeCount.setTextColor(mContext.getResources().getColor(R.color.orange_default));
            holder.likeCount.setSelected(true);
        } else {
            holder.likeCount.setTextColor(mContext.getResources().getColor(R.color.text_gray));
            holder.likeCount.setSelected(false);
        }

        // The attached picture shows only when picNm is non-empty; its address combines the agora,
        // the opinion and the file name.
        if (value.picNm != null && !value.picNm.isEmpty()) {
            holder.contentImage.setTag(value);
            holder.contentImage.setVisibility(View.VISIBLE);
            // Uses the profile image's current width as the picture's minimum height.
            holder.contentImage.setMinimumHeight(holder.image.getWidth());
            String uri = String.format(FORMAT_URL_OPINION_IMAGE, value.agoraCd, value.opinionCd, value.picNm);
            holder.contentImage.setImageUrl(uri, mImageLoader);
        } else {
            holder.contentImage.setVisibility(View.GONE);
            // Resource 0 clears any picture left from a previous row.
            holder.contentImage.setImageResource(0);
        }

        // Bound the same way as the like button, with its own flag badYn.
        holder.badCount.setText(String.valueOf(value.badCnt));
        holder.badCount.setTag(value);
        holder.badCount.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.badCount.setTag(TAG_KEY_POSITION, position);
        if ("Y".equalsIgnoreCase(value.badYn)) {
            holder.badCount.setTextColor(mContext.getResources().getColor(R.color.orange_default));
            holder.badCount.setSelected(true);
        } else {
            holder.badCount.setTextColor(mContext.getResources().getColor(R.color.text_gray));
            holder.badCount.setSelected(false);
        }

        holder.comment.setTag(value);
        holder.comment.setOnClickListener(this);
        // A count above 1 uses the plural label and 0 or 1 the singular one, so 3 reads as
        // "comments 3" in the format's order. A null count leaves the text as it was.
        if (value.commentCnt != null) {
            if (value.commentCnt > 1) {
                holder.comment.setText(String.format("%s %s", mContext.getString(R.string.comments),
                        String.valueOf(value.commentCnt)));
            } else {
                holder.comment.setText(String.format("%s %s", mContext.getString(R.string.comment),
                        String.valueOf(value.commentCnt)));
            }
        }

        // The comment button shows only when commentFlag is "Y" and the row is an opinion; comment
        // rows never show it.
        if ("Y".equalsIgnoreCase(value.commentFlag)) {
            if (value.type.equals("comment")) {
                holder.comment.setVisibility(View.GONE);
            } else {
                holder.comment.setVisibility(View.VISIBLE);
            }
        } else {
            holder.comment.setVisibility(View.GONE);
        }

        holder.report.setTag(value);
        holder.report.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.report.setTag(TAG_KEY_POSITION, position);
        // Own rows are excluded because a delete in progress also puts the position in this shared
        // list.
        boolean reporting = mDeletingOrReportingRows.contains(position) && !mAccount.userId.equals(value.userId);
        holder.reportProgress.setVisibility(reporting ? View.VISIBLE : View.GONE);
        holder.report.setVisibility(reporting ? View.GONE : View.VISIBLE);
        // Spinner and button are mutually exclusive, so a row that scrolled away and back still
        // shows its pending vote.
        holder.goodProgress.setVisibility(mLikeSendingRows.contains(position) ? View.VISIBLE : View.GONE);
        holder.likeCount.setVisibility(mLikeSendingRows.contains(position) ? View.GONE : View.VISIBLE);
        holder.badProgress.setVisibility(mBadSendingRows.contains(position) ? View.VISIBLE : View.GONE);
        holder.badCount.setVisibility(mBadSendingRows.contains(position) ? View.GONE : View.VISIBLE);

        // 원문 또는 번역문 글씨 정하고
        if (value.type.equals("comment")) {
            updateMessageComment(value, holder);
        } else {
            updateMessageOpinion(value, holder);
        }

        // The flag drawable is looked up by the lower-cased nation code as a resource name.
        // getIdentifier returns 0 when no such drawable exists, which shows no icon.
        if (value.nation != null) {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(
                    value.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()), 0, 0, 0);

        } else {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Translate and delete buttons get the same three tags so onClick can rebuild the call
        // arguments.
        holder.btnTranslate.setTag(value);
        holder.btnTranslate.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.btnTranslate.setTag(TAG_KEY_POSITION, position);
        holder.btnTranslate.setOnClickListener(this);

        holder.btnDelete.setTag(value);
        holder.btnDelete.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.btnDelete.setTag(TAG_KEY_POSITION, position);
        holder.btnDelete.setOnClickListener(this);

        // Writers can delete but not translate their own rows; everyone else sees only the
        // translate button.
        if (mAccount.userId.equals(value.userId)) {
            holder.btnDelete.setVisibility(View.VISIBLE);
            holder.btnTranslate.setVisibility(View.GONE);
        } else {
            holder.btnDelete.setVisibility(View.GONE);
            holder.btnTranslate.setVisibility(View.VISIBLE);
        }

        // seqNo has to fall between 1 and 5 to index the five colours; null or 0 hides the badge.
        if (value.seqNo != null && value.seqNo != 0) {
            holder.pollBadge.setVisibility(View.VISIBLE);
            holder.pollBadge.setBackgroundResource(mPollBadge.get(value.seqNo - 1));
        } else {
            holder.pollBadge.setVisibility(View.GONE);
        }

        // Comment rows always hide the badge and show the reply arrow, overriding the badge set
        // just above. Opinion rows repeat the badge choice.
        if (value.type.equals("comment")) {
            holder.pollBadge.setVisibility(View.GONE);
            holder.depth.setVisibility(View.VISIBLE);
        }else{
            holder.depth.setVisibility(View.GONE);

            if (value.seqNo != null && value.seqNo != 0) {
                holder.pollBadge.setVisibility(View.VISIBLE);
                holder.pollBadge.setBackgroundResource(mPollBadge.get(value.seqNo - 1));
            } else {
                holder.pollBadge.setVisibility(View.GONE);
            }
        }

        return retView;
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by the clicked view's id, matching the ids found in getView.
        switch (v.getId()) {
            case R.id.report:
                askReport(v);
                break;
            case R.id.bad:
                doBad(v);
                break;
            case R.id.good:
                doLike(v);
                break;
            case R.id.btn_delete:
                // Delete reads all three tags here and passes them on through the confirmation
                // dialog.
                AgoraDetailSummary value = (AgoraDetailSummary) v.getTag();
                ViewHolder holder = (ViewHolder) v.getTag(TAG_KEY_VIEW_HOLDER);
                int position = (Integer) v.getTag(TAG_KEY_POSITION);
                askDeleteOpinion(value, holder, position);
                break;
            case R.id.comment_box:
                if (mOnAgoraPopupViewClickListener != null) {
                    mOnAgoraPopupViewClickListener.onAgoraPopupViewClick((AgoraDetailSummary) v.getTag());
                }
                break;
            case R.id.opinion_translate:
                AgoraDetailSummary opinionValue = (AgoraDetailSummary) v.getTag();
                ViewHolder opinionHolder = (ViewHolder) v.getTag(TAG_KEY_VIEW_HOLDER);
                int translatePosition = (Integer) v.getTag(TAG_KEY_POSITION);
                // This tag holds the drawable id that updateMessageOpinion or updateMessageComment
                // last gave the button, so the icon on screen decides the action.
                int tagImageId = (Integer) v.getTag(R.id.image);

                // The stored translation equals the original ignoring case, so there is nothing to
                // practise and the tap does nothing.
                if (tagImageId == R.drawable.btn_practice_nor) {// 원문과 우리말이동일한 경우
                    break;
                } else if (tagImageId == R.drawable.btn_practice) {// 우리말과 올바른우리말이 다른 경우

                    // A translation that differs from the original is handed to the host for
                    // correction.
                    if (mOnCorrecionClickListener != null) {
                        mOnCorrecionClickListener.oCorrectionClick(opinionValue);
                    }

                } else if (tagImageId == R.drawable.btn_view_co) {
                    // A correction already exists; its code is read back from AgoraDb under the
                    // comment or opinion key matching the row type.
                    if (mOnCorrecionViewClickListener != null) {
                        if (opinionValue.type.equals("comment")) {
                            mOnCorrecionViewClickListener.oCorrectionViewClick(opinionValue,
                                    mAgoraDb.get(opinionValue.commentCd, AgoraDb.TYPE_COMMENT).correctionCd);
                        } else {
                            mOnCorrecionViewClickListener.oCorrectionViewClick(opinionValue,
                                    mAgoraDb.get(opinionValue.opinionCd, AgoraDb.TYPE_OPINION).correctionCd);

                        }
                    }
                } else {// 번역
                    // Not yet translated (ic_trans_normal): starts the paid translation flow.
                    contentTranslate(opinionValue, opinionHolder, translatePosition);
                }
                break;
        }
    }

    /**
     * Own rows are rejected with a toast before any dialog; otherwise the report is sent only
     * after the user confirms.
     */
    public void askReport(final View btnReport) {
        if (((AgoraDetailSummary) btnReport.getTag()).userId.equals(mAccount.userId)) {
            Toast.makeText(mContext, R.string.cannot_report_your_own, Toast.LENGTH_SHORT).show();
            return;
        }
        DialogUtil.alertMessage(mContext, R.string.warning, R.string.ask_report,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportComment(btnReport);
                    }
                });
    }

    /**
     * Reads the row's item, holder and position from the button's tags, so the caller must pass a
     * button bound by getView.
     */
    public void reportComment(final View btnReport) {
        final AgoraDetailSummary value = (AgoraDetailSummary) btnReport.getTag();
        final ViewHolder holder = (ViewHolder) btnReport.getTag(TAG_KEY_VIEW_HOLDER);
        final int position = (Integer) btnReport.getTag(TAG_KEY_POSITION);

        // The spinner is shown at once, and the recorded position keeps it visible if getView
        // rebinds this row before the reply.
        mDeletingOrReportingRows.add(position);
        holder.reportProgress.setVisibility(View.VISIBLE);
        holder.report.setVisibility(View.GONE);

        JSONObject requestJSON = new JSONObject();
        try {
            // A JSONException from put is only printed, and the request still goes out with
            // whatever body was built.
            if (value.type.equals("comment")) {
                requestJSON.put("commentCd", value.commentCd);
            } else {
                requestJSON.put("opinionCd", value.opinionCd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest reportRequest = new AutoLoginRequest(mContext, Method.POST,
                (value.type.equals("comment") ? URL_COMMENT_REPORT : URL_OPINION_REPORT), requestJSON.toString(),
                new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The holder may have been recycled for another row while the request ran.
                        // The spinner is reset here only if the button still carries the same
                        // position.
                        if (position == (Integer) btnReport.getTag(TAG_KEY_POSITION)) {
                            holder.reportProgress.setVisibility(View.GONE);
                            holder.report.setVisibility(View.VISIBLE);
                        }

                        // The reply body is parsed with Boolean.valueOf, so only "true" in any
                        // case gives the success toast; any other body reads as already reported.
                        boolean result = Boolean.valueOf(response);
                        Toast.makeText(mContext, result ? R.string.report_success : R.string.already_reported,
                                Toast.LENGTH_LONG).show();

                        // The cast to Integer makes List.remove(Object) drop the position value
                        // rather than the element at that index.
                        mDeletingOrReportingRows.remove((Integer) position);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        if (position == (Integer) btnReport.getTag(TAG_KEY_POSITION)) {
                            holder.reportProgress.setVisibility(View.GONE);
                            holder.report.setVisibility(View.VISIBLE);
                        }

                        mDeletingOrReportingRows.remove((Integer) position);
                        // Refreshing the list redraws whichever row now holds the position without
                        // its spinner.
                        notifyDataSetChanged();
                    }
                });
        mApp.getRequestQueue().add(reportRequest);
    }

    /**
     * Sends a like, or withdraws it when goodYn is already "Y", then updates the matching item in
     * place once the server replies.
     */
    private void doLike(View btnLike) {
        final AgoraDetailSummary value = (AgoraDetailSummary) btnLike.getTag();
        final ViewHolder likeHolder = (ViewHolder) btnLike.getTag(TAG_KEY_VIEW_HOLDER);
        final int likePosition = (Integer) btnLike.getTag(TAG_KEY_POSITION);

        // Likes are silently ignored on the viewer's own rows, on rows the viewer has already
        // voted bad, and while existMyComment is set.
        if (mAccount.userId.equals(value.userId)) {
            return;
        }

        if ("Y".equalsIgnoreCase(value.badYn)) {
            return;
        }
        if (existMyComment) {
            return;
        }

        mLikeSendingRows.add(likePosition);
        likeHolder.goodProgress.setVisibility(View.VISIBLE);
        likeHolder.likeCount.setVisibility(View.GONE);

        JSONObject requestJSON = new JSONObject();
        try {
            if (value.type.equals("comment")) {
                requestJSON.put("commentCd", value.commentCd);
            } else {
                requestJSON.put("opinionCd", value.opinionCd);
            }
            // gbFlag "G" marks this as a like on the shared vote endpoints.
            requestJSON.put("gbFlag", "G");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The current flag chooses the endpoint: a "Y" posts to the delete URL, anything else to
        // the add URL, both with the same body.
        final boolean isCancelLike = "Y".equalsIgnoreCase(value.goodYn);
        AutoLoginRequest likeRequest = new AutoLoginRequest(mContext, Method.POST,
                (isCancelLike ? (value.type.equals("comment") ? URL_COMMENT_GB_DEL : URL_OPINION_GB_DEL) : (value.type
                        .equals("comment") ? URL_COMMENT_GB_ADD : URL_OPINION_GB_ADD)), requestJSON.toString(),
                new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (likePosition == (Integer) btnLike.getTag(TAG_KEY_POSITION)) {
                            likeHolder.goodProgress.setVisibility(View.GONE);
                            likeHolder.likeCount.setVisibility(View.VISIBLE);

                        }
                        // The reply body is not read. The item is found by commentCd for comments
                        // or opinionCd for opinions, and only the first match is changed.
                        for (AgoraDetailSummary h : getItems()) {
                            if (value.type.equals("comment")) {
                                if (h.commentCd != null && h.commentCd.equals(value.commentCd)) {
                                    // Adding turns goodCnt 4 with goodYn "N" into 5 with "Y";
                                    // cancelling turns 5 with "Y" back into 4 with "N".
                                    h.goodCnt = isCancelLike ? h.goodCnt - 1 : h.goodCnt + 1;
                                    h.goodYn = isCancelLike ? "N" : "Y";
                                    notifyDataSetChanged();
                                    break;
                                }
                            } else {
                                if (h.opinionCd.equals(value.opinionCd)) {
                                    h.goodCnt = isCancelLike ? h.goodCnt - 1 : h.goodCnt + 1;
                                    h.goodYn = isCancelLike ? "N" : "Y";
                                    notifyDataSetChanged();
                                    break;
                                }

                            }
                        }

                        // Removed after the list refresh; getView uses the bar only on rebinds
                        // that happen later.
                        mLikeSendingRows.remove((Integer) likePosition);

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();

                        if (likePosition == (Integer) btnLike.getTag(TAG_KEY_POSITION)) {
                            likeHolder.goodProgress.setVisibility(View.GONE);
                            likeHolder.likeCount.setVisibility(View.VISIBLE);
                        }

                        // On failure the item is left unchanged; only the spinner state is cleared
                        // and the list redrawn.
                        mLikeSendingRows.remove((Integer) likePosition);
                        notifyDataSetChanged();
                    }
                });

        mApp.getRequestQueue().add(likeRequest);

    }

    /**
     * Mirrors doLike for bad votes: it posts gbFlag "B" and updates badCnt and badYn.
     */
    private void doBad(View btnBad) {
        final AgoraDetailSummary value = (AgoraDetailSummary) btnBad.getTag();
        final ViewHolder badHolder = (ViewHolder) btnBad.getTag(TAG_KEY_VIEW_HOLDER);
        final int badPosition = (Integer) btnBad.getTag(TAG_KEY_POSITION);

        if (mAccount.userId.equals(value.userId)) {
            return;
        }
        // An existing like blocks a bad vote, just as an existing bad vote blocks a like in
        // doLike.
        if ("Y".equalsIgnoreCase(value.goodYn)) {
            return;
        }
        if (existMyComment) {
            return;
        }

        mBadSendingRows.add(badPosition);
        badHolder.badProgress.setVisibility(View.VISIBLE);
        badHolder.badCount.setVisibility(View.GONE);

        JSONObject requestJSON = new JSONObject();
        try {
            if (value.type.equals("comment")) {
                requestJSON.put("commentCd", value.commentCd);
            } else {
                requestJSON.put("opinionCd", value.opinionCd);
            }
            requestJSON.put("gbFlag", "B");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A "Y" in badYn sends the withdraw request instead of a new bad vote.
        final boolean isCancelBad = "Y".equalsIgnoreCase(value.badYn);
        AutoLoginRequest badRequest = new AutoLoginRequest(mContext, Method.POST,
                (isCancelBad ? (value.type.equals("comment") ? URL_COMMENT_GB_DEL : URL_OPINION_GB_DEL) : (value.type
                        .equals("comment") ? URL_COMMENT_GB_ADD : URL_OPINION_GB_ADD)), requestJSON.toString(),
                new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (badPosition == (Integer) btnBad.getTag(TAG_KEY_POSITION)) {
                            badHolder.badProgress.setVisibility(View.GONE);
                            badHolder.badCount.setVisibility(View.VISIBLE);

                        }
                        // Matches the item the same way as doLike, changes badCnt by one in the
                        // matching direction, and refreshes.
                        for (AgoraDetailSummary h : getItems()) {
                            if (value.type.equals("comment")) {
                                if (h.commentCd != null && h.commentCd.equals(value.commentCd)) {
                                    h.badCnt = isCancelBad ? h.badCnt - 1 : h.badCnt + 1;
                                    h.badYn = isCancelBad ? "N" : "Y";
                                    notifyDataSetChanged();
                                    break;
                                }
                            } else {
                                if (h.opinionCd.equals(value.opinionCd)) {
                                    h.badCnt = isCancelBad ? h.badCnt - 1 : h.badCnt + 1;
                                    h.badYn = isCancelBad ? "N" : "Y";
                                    notifyDataSetChanged();
                                    break;
                                }
                            }

                        }

                        mBadSendingRows.remove((Integer) badPosition);

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();

                        if (badPosition == (Integer) btnBad.getTag(TAG_KEY_POSITION)) {
                            badHolder.badProgress.setVisibility(View.GONE);
                            badHolder.badCount.setVisibility(View.VISIBLE);
                        }

                        mBadSendingRows.remove((Integer) badPosition);
                        notifyDataSetChanged();
                    }
                });
        mApp.getRequestQueue().add(badRequest);

    }

    /**
     * Makes the profile image open the viewer's own page when the row is theirs, or the writer's
     * story page with their userId otherwise.
     */
    private void makeUserStoryLinkable(View image, final AgoraDetailSummary value) {
        image.setClickable(true);
        image.setBackgroundResource(R.drawable.selector_items_bg);
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The null check on the viewer's id sends a missing account to the other-user
                // branch.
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
     * Caches one row's child views; it is stored as the row's tag and also as a keyed tag on each
     * action button.
     */
    private static class ViewHolder {
        public NetworkImageView image;
        public RoundedNetworkImageView contentImage;
        public TextView age;
        public TextView name;
        public TextView opinion;
        public TextView date;
        public Button comment;
        public Button report;
        public Button likeCount;
        public View goodProgress;
        public View badProgress;
        public View reportProgress;
        public Button badCount;
        public TextView btnDelete;
        public View deleteProgress;
        public View pollBadge;
        public ImageView depth;
        public ImageButton btnTranslate;

    }

    /**
     * Set by the host; while true, doLike and doBad refuse to vote.
     */
    public void setExistMyComment(boolean existMyComment) {
        this.existMyComment = existMyComment;
    }

    /**
     * Translates the row's text into the viewer's native language after the user accepts the point
     * cost, then stores the result in AgoraDb.
     */
    private void contentTranslate(final AgoraDetailSummary value, final ViewHolder holder, final int translatePosition) {
        final String opinion;
        // Emoticon markup is stripped first, so it is neither translated nor counted toward the
        // cost.
        if (value.type.equals("comment")) {
            opinion = Emoticons.removeEmoticons(value.content, mContext);
        } else {
            opinion = Emoticons.removeEmoticons(value.opinion, mContext);
        }

        // Empty or blank text, or a cost dialog already flagged as open, gets the no-content toast
        // and stops here.
        if (opinion == null || opinion.trim().isEmpty() || isShowing) {
            Toast.makeText(mContext, R.string.no_content_to_translate, Toast.LENGTH_LONG).show();
            return;
        }

        isShowing = true;

        int prePayPoints;
        // Newlines are dropped before counting. The text costs one unit plus one per full 25
        // characters, each unit worth the per-unit translate points: 60 characters give 60/25 + 1
        // = 3 units, and 24 characters give 1.
        prePayPoints = (opinion.replace("\n", "").length() / 25 + 1) * Points.getTranslatePoint(mContext);

        // The first Runnable runs the translation when the cost is accepted, and the last opens
        // the membership screen. Both clear isShowing first.
        Points.showTranslateCostDialog(mContext, prePayPoints, new Runnable() {
            @Override
            public void run() {
                isShowing = false;
                final ProgressDialog prog = new ProgressDialog(mContext);
                prog.setMessage(mContext.getString(R.string.translating));
                prog.show();

                TranslateExecutor.RequestForm form = new TranslateExecutor.RequestForm();
                // The single text goes to the account's native language; only the first returned
                // translation is used.
                form.target = mAccount.nativeLang;
                form.texts = Lists.newArrayList(opinion);

                TranslateExecutor.translate(mContext, form, new TranslateExecutor.OnTranslatedListener() {
                    @Override
                    public void onTranslated(List<TranslationsResource> translated) {
                        prog.dismiss();
                        // A null result is treated as a shortage of points, and nothing is stored.
                        if (translated == null) {
                            Points.showNotEnoughPointDialog(mContext);
                            return;
                        }
                        notifyDataSetChanged();

                        // 번역 하면 Database 에 저장
                        if (value.type.equals("comment")) {
                            // The translation is saved under the comment code for comments or the
                            // opinion code for opinions, with -1 in the other key slots, which is
                            // where updateMessageComment and updateMessageOpinion look it up.
                            mAgoraDb.insert(-1L, -1L, value.commentCd, -1L, -1L,
                                    translated.get(0).getTranslatedText());
                        } else {
                            mAgoraDb.insert(-1L, value.opinionCd, -1L, -1L, -1L, translated.get(0).getTranslatedText());
                        }
                    }
                });
            }
        }, null, new Runnable() {
            @Override
            public void run() {
                isShowing = false;
                Intent i = new Intent(mContext, MemberShipActivity.class);
                mContext.startActivity(i);
            }
        });
        // Runs right after the dialog is requested, not after the user answers it.
        isShowing = false;

        // 해당 글씨 원문 또는 번역문 으로 바꾸고.
        if (value.type.equals("comment")) {
            updateMessageComment(value, holder);
        } else {
            updateMessageOpinion(value, holder);
        }

    }

    /**
     * Each branch sets both the text and the drawable tag that onClick later reads from the
     * translate button.
     */
    private void updateMessageOpinion(final AgoraDetailSummary value, final ViewHolder holder) {
        // No cached entry means untranslated: the original text with emoticons and the translate
        // icon.
        if (mAgoraDb.get(value.opinionCd, AgoraDb.TYPE_OPINION) == null) {
            // 번역전
            Emoticons.applyEmoticonInBackground(holder.opinion, value.opinion);
            holder.btnTranslate.setImageResource(R.drawable.ic_trans_normal);
            holder.btnTranslate.setTag(R.id.image, R.drawable.ic_trans_normal);
        } else if (!mAgoraDb.get(value.opinionCd, AgoraDb.TYPE_OPINION).translated.isEmpty()
                && mAgoraDb.get(value.opinionCd, AgoraDb.TYPE_OPINION).translated.length() > 0) {
            // 번역 후
            String text = mContext.getString(R.string.format_translate, value.opinion, mAgoraDb.get(value.opinionCd,
                    AgoraDb.TYPE_OPINION).translated);
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            // The blue span covers the last translated.length() characters, which is the
            // translation only while the format ends with it. If the formatted text is 30
            // characters and the translation "Hello" has 5, characters 25 to 30 turn blue.
            builder.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.le_title_blue)),
                    text.length() - mAgoraDb.get(value.opinionCd, AgoraDb.TYPE_OPINION).translated.length(),
                    text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Emoticons.applyEmoticonInBackground(holder.opinion, builder);

            // A positive correctionCd takes priority and shows the view-correction icon, before
            // the translation is compared with the original.
            if (mAgoraDb.get(value.opinionCd, AgoraDb.TYPE_OPINION).correctionCd != null
                    && mAgoraDb.get(value.opinionCd, AgoraDb.TYPE_OPINION).correctionCd > 0) {
                holder.btnTranslate.setImageResource(R.drawable.btn_view_co);
                holder.btnTranslate.setTag(R.id.image, R.drawable.btn_view_co);
            } else if (mAgoraDb.get(value.opinionCd, AgoraDb.TYPE_OPINION).translated.equalsIgnoreCase(value.opinion)) {
                holder.btnTranslate.setImageResource(R.drawable.btn_practice_nor);
                holder.btnTranslate.setTag(R.id.image, R.drawable.btn_practice_nor);
            } else {
                holder.btnTranslate.setImageResource(R.drawable.btn_practice);
                holder.btnTranslate.setTag(R.id.image, R.drawable.btn_practice);
            }
        } else {
            // 번역전
            Emoticons.applyEmoticonInBackground(holder.opinion, value.opinion);
            holder.btnTranslate.setImageResource(R.drawable.ic_trans_normal);
            holder.btnTranslate.setTag(R.id.image, R.drawable.ic_trans_normal);
        }
    }

    /**
     * Same decision as updateMessageOpinion, but keyed by commentCd under TYPE_COMMENT and showing
     * the content field.
     */
    private void updateMessageComment(final AgoraDetailSummary value, final ViewHolder holder) {
        if (mAgoraDb.get(value.commentCd, AgoraDb.TYPE_COMMENT) == null) {
            // 번역전
            Emoticons.applyEmoticonInBackground(holder.opinion, value.content);
            holder.btnTranslate.setImageResource(R.drawable.ic_trans_normal);
            holder.btnTranslate.setTag(R.id.image, R.drawable.ic_trans_normal);
        } else if (!mAgoraDb.get(value.commentCd, AgoraDb.TYPE_COMMENT).translated.isEmpty()
                && mAgoraDb.get(value.commentCd, AgoraDb.TYPE_COMMENT).translated.length() > 0) {
            // 번역 후
            String text = mContext.getString(R.string.format_translate, value.content, mAgoraDb.get(value.commentCd,
                    AgoraDb.TYPE_COMMENT).translated);
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            builder.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.le_title_blue)),
                    text.length() - mAgoraDb.get(value.commentCd, AgoraDb.TYPE_COMMENT).translated.length(),
                    text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Emoticons.applyEmoticonInBackground(holder.opinion, builder);

            if (mAgoraDb.get(value.commentCd, AgoraDb.TYPE_COMMENT).correctionCd != null
                    && mAgoraDb.get(value.commentCd, AgoraDb.TYPE_COMMENT).correctionCd > 0) {
                holder.btnTranslate.setImageResource(R.drawable.btn_view_co);
                holder.btnTranslate.setTag(R.id.image, R.drawable.btn_view_co);
            } else if (mAgoraDb.get(value.commentCd, AgoraDb.TYPE_COMMENT).translated.equalsIgnoreCase(value.content)) {
                holder.btnTranslate.setImageResource(R.drawable.btn_practice_nor);
                holder.btnTranslate.setTag(R.id.image, R.drawable.btn_practice_nor);
            } else {
                holder.btnTranslate.setImageResource(R.drawable.btn_practice);
                holder.btnTranslate.setTag(R.id.image, R.drawable.btn_practice);
            }
        } else {
            // 번역전
            Emoticons.applyEmoticonInBackground(holder.opinion, value.content);
            holder.btnTranslate.setImageResource(R.drawable.ic_trans_normal);
            holder.btnTranslate.setTag(R.id.image, R.drawable.ic_trans_normal);
        }
    }

    /**
     * The row is deleted only after the OK button; cancel closes the dialog and does nothing.
     */
    private void askDeleteOpinion(final AgoraDetailSummary value, final ViewHolder holder, final int position) {
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.ask_delete_comment);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteComment(value, holder, position);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Deletes the opinion or comment on the server and, on success, removes it from the adapter's
     * list.
     */
    private void deleteComment(final AgoraDetailSummary value, final ViewHolder holder, final int position) {

        // Uses the shared pending list, which getView uses when it binds the report button.
        mDeletingOrReportingRows.add(position);
        holder.deleteProgress.setVisibility(View.VISIBLE);
        holder.btnDelete.setVisibility(View.GONE);

        JSONObject requestJSON = new JSONObject();
        try {
            if (value.type.equals("comment")) {
                requestJSON.put("commentCd", value.commentCd);
            } else {
                requestJSON.put("opinionCd", value.opinionCd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest deleteRequest = new AutoLoginRequest(mContext, Method.POST,
                (value.type.equals("comment") ? URL_COMMENT_DELETE : URL_OPINION_DELETE), requestJSON.toString(),
                new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // This callback does not compare the button's position tag before
                        // resetting the holder.
                        holder.deleteProgress.setVisibility(View.GONE);
                        holder.btnDelete.setVisibility(View.VISIBLE);

                        // Removes only the first item whose code matches the deleted one, through
                        // the iterator, so the list is not changed during a for-each.
                        Iterator<AgoraDetailSummary> iterator = getItems().iterator();
                        while (iterator.hasNext()) {
                            AgoraDetailSummary next = iterator.next();
                            if (value.type.equals("comment")) {
                                if (value.commentCd.equals(next.commentCd)) {
                                    iterator.remove();
                                    notifyDataSetChanged();
                                    break;
                                }
                            } else {
                                if (value.opinionCd.equals(next.opinionCd)) {
                                    iterator.remove();
                                    notifyDataSetChanged();
                                    break;
                                }
                            }

                        }

                        // The count is taken after the removal, so deleting the only row reports
                        // 0.
                        if (mOnDeleteClickListener != null) {
                            mOnDeleteClickListener.onDeleteClicked(getCount());
                        }

                        mDeletingOrReportingRows.remove((Integer) position);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        holder.deleteProgress.setVisibility(View.GONE);
                        holder.btnDelete.setVisibility(View.VISIBLE);

                        // On failure the row stays in the list and its delete button is shown
                        // again.
                        mDeletingOrReportingRows.remove((Integer) position);
                        notifyDataSetChanged();
                    }
                });
        mApp.getRequestQueue().add(deleteRequest);

    }

    /**
     * Set while a translate cost dialog is being requested, and cleared at the end of
     * contentTranslate or by either dialog action.
     */
    private boolean isShowing = false;
}
