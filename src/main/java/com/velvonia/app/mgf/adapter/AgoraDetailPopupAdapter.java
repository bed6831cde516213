/*
 * Binds the comments of an agora discussion into list rows and sends each comment's actions to the
 * server: report, like, dislike, delete and paid translation. getView fills a recycled row from
 * the item at that position and tags each action button with the item, its ViewHolder and its
 * position, so the single onClick can route a tap to askReport, doLike, doBad, askDeleteOpinion or
 * the translate branch. Three position lists, shared between getView and the Volley callbacks,
 * record which rows have a request in flight, so a rebound row keeps its progress view until the
 * reply arrives. Translations are stored in AgoraDb by comment code. updateMessage reads them back
 * to choose the comment text and the translate button's icon, and that icon decides what the next
 * tap on the button does.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.agora.AgoraDb;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AgoraDetailPopupSummary;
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
import com.android.volley.Request;
import com.android.volley.Response;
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
 * Acts as the click listener for every row's report, like, dislike, translate and delete buttons.
 */
public class AgoraDetailPopupAdapter extends BaseLazyLoadAdapter<AgoraDetailPopupSummary>
        implements View.OnClickListener {

    /**
     * Keys for View.setTag(int, Object), which requires resource ids as keys. Each action button
     * carries the bound item as its plain tag, plus the row's ViewHolder and list position under
     * these keys.
     */
    private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;
    private static final int TAG_KEY_POSITION = R.id.position;
    private static final int TAG_KEY_IMAGE = R.id.image;

    /**
     * Filled with agoraCd, commentCd and picNm, in that order, to build the URL of the image
     * attached to a comment.
     */
    private static final String FORMAT_URL_OPINION_IMAGE =
            "https://media.example/agora/%s/%s/%s";
    /**
     * Each endpoint is posted a JSON body holding commentCd. The like and dislike pair also sends
     * gbFlag G or B, and whether the add or the delete URL is used depends on whether the user has
     * already voted that way.
     */
    private static final String URL_COMMENT_REPORT =
            "https://api.example:9002/agora/opinion/comment/accuse/add";
    private static final String URL_COMMENT_GB_ADD =
            "https://api.example:9002/agora/opinion/comment/goodbad/add";
    private static final String URL_COMMENT_GB_DEL =
            "https://api.example:9002/agora/opinion/comment/goodbad/delete";
    private static final String URL_COMMENT_DELETE =
            "https://api.example:9002/agora/opinion/comment/delete";

    private Context mContext;
    private ImageLoader mImageLoader;
    /**
     * Holds positions, not comment codes, of rows whose request is in flight. getView checks them
     * to show a progress view in place of the button on a rebound row, and callbacks remove them
     * by value. Reports and deletes share this first list.
     */
    private List<Integer> mDeletingOrReportingRows;
    private List<Integer> mLikeSendingRows;
    private List<Integer> mBadSendingRows;
    private Account mAccount;
    private TalkApp mApp;
    private AgoraDb mAgoraDb;
    /**
     * When true, doLike and doBad ignore taps.
     */
    private boolean existMyComment;
    private boolean isAnonymous = false;
    /**
     * Set while a translation cost prompt is being set up, so a second tap shows the no-content
     * toast instead of another prompt.
     */
    private boolean isShowing = false;
    private OnDeleteClickListener mOnDeleteClickListener;
    private OnCorrectionClickListener mOnCorrecionClickListener;
    private OnCorrectionViewClickListener mOnCorrecionViewClickListener;

    /**
     * The context is cast to Activity to reach the TalkApp instance, so any other Context type
     * throws ClassCastException here. The account is read once, and its userId is compared with
     * each item's userId to pick out the user's own comments.
     */
    public AgoraDetailPopupAdapter(Context context) {
        mContext = context;
        mImageLoader = ((TalkApp) ((Activity) context).getApplication()).getImageLoader();
        mApp = (TalkApp) ((Activity) context).getApplication();
        mDeletingOrReportingRows = Lists.newLinkedList();
        mLikeSendingRows = Lists.newLinkedList();
        mBadSendingRows = Lists.newLinkedList();
        mAccount = Account.getSavedAccount(mContext);

        mAgoraDb = new AgoraDb(mContext);
    }

    /**
     * Takes effect on the next getView. The user's own comments are still shown with name, age and
     * photo.
     */
    public void setAnonymous(boolean anonymous) {
        isAnonymous = anonymous;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        mOnDeleteClickListener = listener;
    }

    public void setOnCorrecionViewClickListener(OnCorrectionViewClickListener listener) {
        mOnCorrecionViewClickListener = listener;
    }

    public void setOnCorrecionClickListener(OnCorrectionClickListener listener) {
        mOnCorrecionClickListener = listener;
    }

    /**
     * Called with true only after the server accepts a delete and the item has been removed from
     * the list.
     */
    public interface OnDeleteClickListener {
        void onDeleteClicked(boolean result);
    }

    /**
     * Receives the comment and the correctionCd of its stored translation when the translate
     * button shows the view-correction icon.
     */
    public interface OnCorrectionViewClickListener {
        void oCorrectionViewClick(AgoraDetailPopupSummary value, long correctionCd);
    }

    /**
     * Receives the comment when the translate button shows the practice icon.
     */
    public interface OnCorrectionClickListener {
        void oCorrectionClick(AgoraDetailPopupSummary value);
    }

    @Override
    public int getCount() {
        // A null item list counts as empty, so no rows are shown before data is set.
        return getItems() == null ? 0 : getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The comment code, unboxed, serves as the row id.
        return getItems().get(position).commentCd;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        super.getView(position, convertView, parent);

        ViewHolder viewHolder;
        View view = convertView;

        // Inflation and the view lookups run once per new row, and a recycled row reuses the
        // ViewHolder kept in its tag. Only report, like and dislike get their listener here,
        // because it never changes; translate and delete are set on every bind.
        if (null == view) {
            view = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_agora_detail_popup_summary, null);
            viewHolder = new ViewHolder();
            viewHolder.image = (NetworkImageView) view.findViewById(R.id.image);
            viewHolder.image.setDefaultImageResId(R.drawable.ic_profile_default);
            viewHolder.image.setErrorImageResId(R.drawable.ic_profile_default);

            viewHolder.contentImage = (RoundedNetworkImageView) view.findViewById(
                    R.id.content_image);

            viewHolder.age = (TextView) view.findViewById(R.id.age);
            viewHolder.name = (TextView) view.findViewById(R.id.name);
            viewHolder.comment = (TextView) view.findViewById(R.id.opinion);
            viewHolder.date = (TextView) view.findViewById(R.id.date);
            viewHolder.report = (Button) view.findViewById(R.id.report);
            viewHolder.likeCount = (Button) view.findViewById(R.id.good);
            viewHolder.badCount = (Button) view.findViewById(R.id.bad);
            viewHolder.goodProgress = view.findViewById(R.id.progress_good);
            viewHolder.badProgress = view.findViewById(R.id.progress_bad);
            viewHolder.reportProgress = view.findViewById(R.id.progress_report);
            viewHolder.btnDelete = (TextView) view.findViewById(R.id.btn_delete);
            viewHolder.deleteProgress = view.findViewById(R.id.prog_delete);
            viewHolder.btnTranslate = (ImageButton) view.findViewById(R.id.opinion_translate);

            viewHolder.report.setOnClickListener(this);
            viewHolder.badCount.setOnClickListener(this);
            viewHolder.likeCount.setOnClickListener(this);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final AgoraDetailPopupSummary item = getItems().get(position);

        if (isAnonymous && !mAccount.userId.equals(item.userId)) {
            // Hide other writers' identity: first letter followed by asterisks
            viewHolder.image.setImageUrl("http://", mImageLoader);
            // Example: the name Mina becomes M*****, and a one-letter or empty name becomes a
            // single asterisk.
            String nick = "";
            if (item.name.length() > 1) {
                nick = item.name.substring(0, 1);
                for (int i = 0; i < 5; i++) {
                    nick += "*";
                }
            } else {
                nick = "*";
            }
            viewHolder.name.setText(nick);
            viewHolder.age.setText("");
            viewHolder.image.setDefaultImageResId(R.drawable.ic_profile_default);
            // Cleared because a recycled image may still hold the profile link set for an earlier
            // row.
            viewHolder.image.setOnClickListener(null);
        } else {
            viewHolder.name.setText(item.name);
            viewHolder.age.setText(DateUtil.getAge(item.birthday));
            viewHolder.image.setImageUrl(
                    String.format("https://media.example/userProfile/%s/photo_thumb", item.userId),
                    mImageLoader);
            // Tapping the photo opens My Page for the user's own comment and the writer's story
            // otherwise.
            makeUserStoryLinkable(viewHolder.image, item);
        }

        viewHolder.date.setText(DateFormats.getRelativeTime(item.writeDtm));

        viewHolder.likeCount.setText(String.valueOf(item.goodCnt));
        // The same three tags are set on the like, dislike, report, translate and delete buttons.
        // Each click handler reads the item, holder and position back from whichever button was
        // tapped.
        viewHolder.likeCount.setTag(item);
        viewHolder.likeCount.setTag(TAG_KEY_VIEW_HOLDER, viewHolder);
        viewHolder.likeCount.setTag(TAG_KEY_POSITION, position);

        // goodYn and badYn hold Y when the current user has voted that way. Any other value, null
        // included, counts as not voted. Both branches set the selected state because the button
        // may be recycled from a voted row.
        boolean liked = "Y".equalsIgnoreCase(item.goodYn);
        if (liked) {
            viewHolder.likeCount.setTextColor(
                    mContext.getResources().getColor(R.color.orange_default));
            viewHolder.likeCount.setSelected(true);
        } else {
            viewHolder.likeCount.setTextColor(mContext.getResources().getColor(R.color.text_gray));
            viewHolder.likeCount.setSelected(false);
        }

        if (item.picNm != null && !item.picNm.isEmpty()) {
            viewHolder.contentImage.setTag(item);
            viewHolder.contentImage.setVisibility(View.VISIBLE);
            // The attached image is given a minimum height equal to the profile thumbnail's width.
            // getWidth returns 0 until that view has been laid out, so a freshly inflated row gets
            // a minimum of 0.
            int width = viewHolder.image.getWidth();
            viewHolder.contentImage.setMinimumHeight(width);
            viewHolder.contentImage.setImageUrl(
                    String.format(FORMAT_URL_OPINION_IMAGE, item.agoraCd, item.commentCd, item.picNm),
                    mImageLoader);
        } else {
            viewHolder.contentImage.setVisibility(View.GONE);
            // Clearing the image stops a recycled row from keeping another comment's picture while
            // hidden.
            viewHolder.contentImage.setImageResource(0);
        }

        viewHolder.badCount.setText(String.valueOf(item.badCnt));
        viewHolder.badCount.setTag(item);
        viewHolder.badCount.setTag(TAG_KEY_VIEW_HOLDER, viewHolder);
        viewHolder.badCount.setTag(TAG_KEY_POSITION, position);

        boolean badded = "Y".equalsIgnoreCase(item.badYn);
        if (badded) {
            viewHolder.badCount.setTextColor(
                    mContext.getResources().getColor(R.color.orange_default));
            viewHolder.badCount.setSelected(true);
        } else {
            viewHolder.badCount.setTextColor(mContext.getResources().getColor(R.color.text_gray));
            viewHolder.badCount.setSelected(false);
        }

        viewHolder.report.setTag(item);
        viewHolder.report.setTag(TAG_KEY_VIEW_HOLDER, viewHolder);
        viewHolder.report.setTag(TAG_KEY_POSITION, position);
        // The report progress shows only on rows by other users, because the same list also holds
        // positions of the user's own rows being deleted.
        boolean reporting = mDeletingOrReportingRows.contains(position) && !mAccount.userId.equals(item.userId);
        viewHolder.reportProgress.setVisibility(reporting ? View.VISIBLE : View.GONE);
        viewHolder.report.setVisibility(reporting ? View.GONE : View.VISIBLE);
        // Like and dislike swap their count button for a progress view while a vote for that
        // position is still being sent.
        viewHolder.goodProgress.setVisibility(mLikeSendingRows.contains(position) ? View.VISIBLE : View.GONE);
        viewHolder.likeCount.setVisibility(mLikeSendingRows.contains(position) ? View.GONE : View.VISIBLE);
        viewHolder.badProgress.setVisibility(mBadSendingRows.contains(position) ? View.VISIBLE : View.GONE);
        viewHolder.badCount.setVisibility(mBadSendingRows.contains(position) ? View.GONE : View.VISIBLE);

        // Sets the comment text and the translate icon. The icon id it stores under the R.id.image
        // tag is what onClick later reads.
        updateMessage(item, viewHolder);

        // Country flag drawable is looked up by the lowercase nation code
        if (item.nation != null) {
            // getIdentifier returns 0 when no drawable has that name, and 0 here means no
            // drawable. So a code such as KR looks up kr, and an unknown code leaves the name
            // without a flag.
            viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources()
                    .getIdentifier(item.nation.toLowerCase(Locale.ROOT), "drawable",
                            mContext.getPackageName()), 0, 0, 0);
        } else {
            viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        viewHolder.btnTranslate.setTag(item);
        viewHolder.btnTranslate.setTag(TAG_KEY_VIEW_HOLDER, viewHolder);
        viewHolder.btnTranslate.setTag(TAG_KEY_POSITION, position);
        viewHolder.btnTranslate.setOnClickListener(this);

        viewHolder.btnDelete.setTag(item);
        viewHolder.btnDelete.setTag(TAG_KEY_VIEW_HOLDER, viewHolder);
        viewHolder.btnDelete.setTag(TAG_KEY_POSITION, position);
        viewHolder.btnDelete.setOnClickListener(this);

        // The user's own comment gets a delete button and no translate button; every other comment
        // gets the opposite.
        if (mAccount.userId.equals(item.userId)) {
            viewHolder.btnDelete.setVisibility(View.VISIBLE);
            viewHolder.btnTranslate.setVisibility(View.GONE);
        } else {
            viewHolder.btnDelete.setVisibility(View.GONE);
            viewHolder.btnTranslate.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onClick(final View v) {
        // Dispatches by view id. Every button routed here was tagged in getView with its item,
        // holder and position.
        switch (v.getId()) {
            case R.id.report:
                askReport(v);
                break;
            case R.id.good:
                doLike(v);
                break;
            case R.id.bad:
                doBad(v);
                break;
            case R.id.opinion_translate:
                final AgoraDetailPopupSummary item = (AgoraDetailPopupSummary) v.getTag();
                final ViewHolder holder = (ViewHolder) v.getTag(TAG_KEY_VIEW_HOLDER);
                int position = (int) v.getTag(TAG_KEY_POSITION);

                // The icon currently shown on the button decides the action
                final int image = (int) v.getTag(R.id.image);
                // btn_practice_nor marks a stored translation equal to the original text, so the
                // tap does nothing. btn_practice hands the comment to the correction listener, and
                // btn_view_co passes the correctionCd of the stored translation. Any other icon,
                // which updateMessage sets to ic_trans_normal, starts a paid translation.
                if (image == R.drawable.btn_practice_nor) {
                    return;
                } else if (image == R.drawable.btn_practice) {
                    if (mOnCorrecionClickListener != null) {
                        mOnCorrecionClickListener.oCorrectionClick(item);
                    }
                } else if (image == R.drawable.btn_view_co) {
                    if (mOnCorrecionViewClickListener != null) {
                        mOnCorrecionViewClickListener.oCorrectionViewClick(
                                item, mAgoraDb.get(item.commentCd, AgoraDb.TYPE_COMMENT).correctionCd);
                    }
                } else {
                    contentTranslate(item, holder, position);
                }
                break;
            case R.id.btn_delete:
                askDeleteOpinion((AgoraDetailPopupSummary) v.getTag(),
                        (ViewHolder) v.getTag(TAG_KEY_VIEW_HOLDER), (int) v.getTag(TAG_KEY_POSITION));

                break;
        }
    }

    /**
     * Refuses the user's own comment with a toast. Otherwise it asks for confirmation and reports
     * only when the positive button is pressed.
     */
    public void askReport(final View btnReport) {

        final AgoraDetailPopupSummary item = (AgoraDetailPopupSummary) btnReport.getTag();

        if (item.userId.equals(mAccount.userId)) {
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
     * Shows the progress view at once and records the position, so a rebind keeps it shown until
     * the reply arrives. Either outcome clears the position.
     */
    public void reportComment(final View btnReport) {
        final AgoraDetailPopupSummary item = (AgoraDetailPopupSummary) btnReport.getTag();
        final ViewHolder holder = (ViewHolder) btnReport.getTag(TAG_KEY_VIEW_HOLDER);
        final int position = (int) btnReport.getTag(TAG_KEY_POSITION);

        mDeletingOrReportingRows.add(position);

        holder.reportProgress.setVisibility(View.VISIBLE);
        holder.report.setVisibility(View.GONE);

        JSONObject request = new JSONObject();
        try {
            request.put("commentCd", item.commentCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest jsonObjectRequest =
                new AutoLoginRequest(mContext, Request.Method.POST, URL_COMMENT_REPORT, request.toString(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The holder may have been rebound to another row while the
                                // request ran. Only if the button's position tag still equals the
                                // captured position does it still show this row, and only then is
                                // the button restored.
                                if (position == (int) btnReport.getTag(TAG_KEY_POSITION)) {
                                    holder.reportProgress.setVisibility(View.GONE);
                                    holder.report.setVisibility(View.VISIBLE);
                                }

                                // Boolean.valueOf yields true only for the text true, in any case.
                                // Any other body, an empty one included, shows the
                                // already-reported message.
                                boolean result = Boolean.valueOf(response);
                                Toast.makeText(mContext, result ? R.string.report_success
                                        : R.string.already_reported, Toast.LENGTH_LONG).show();

                                // Integer.valueOf makes this List.remove(Object), which removes
                                // the value; a bare int would remove the element at that index.
                                mDeletingOrReportingRows.remove(Integer.valueOf(position));
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        if (position == (int) btnReport.getTag(TAG_KEY_POSITION)) {
                            holder.reportProgress.setVisibility(View.GONE);
                            holder.report.setVisibility(View.VISIBLE);
                        }

                        mDeletingOrReportingRows.remove(Integer.valueOf(position));
                        // Rebinding lets whichever row now sits at that position drop its progress
                        // view.
                        notifyDataSetChanged();
                    }
                });

        mApp.getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Returns without a request on the user's own comment, on a comment already disliked, or while
     * existMyComment is set. Together with the matching check in doBad, this stops a like and a
     * dislike from both being sent for one comment.
     */
    private void doLike(final View btnLike) {
        final AgoraDetailPopupSummary item = (AgoraDetailPopupSummary) btnLike.getTag();
        final ViewHolder holder = (ViewHolder) btnLike.getTag(TAG_KEY_VIEW_HOLDER);
        final int position = (int) btnLike.getTag(TAG_KEY_POSITION);

        if (mAccount.userId.equals(item.userId) || "Y".equalsIgnoreCase(item.badYn)
                || existMyComment) {
            return;
        }

        mLikeSendingRows.add(position);
        holder.goodProgress.setVisibility(View.VISIBLE);
        holder.likeCount.setVisibility(View.GONE);

        JSONObject request = new JSONObject();
        try {
            request.put("commentCd", item.commentCd);
            request.put("gbFlag", "G");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An existing like turns this tap into an undo, which posts the same body to the delete
        // URL.
        final boolean cancelLike = "Y".equalsIgnoreCase(item.goodYn);

        AutoLoginRequest jsonObjectRequest = new AutoLoginRequest(mContext,
                Request.Method.POST, cancelLike
                ? URL_COMMENT_GB_DEL
                : URL_COMMENT_GB_ADD, request.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (position == (int) btnLike.getTag(TAG_KEY_POSITION)) {
                            holder.goodProgress.setVisibility(View.GONE);
                            holder.likeCount.setVisibility(View.VISIBLE);
                        }

                        // The reply body is not read. The count and flag are changed locally on
                        // the item whose commentCd matches, found by code rather than position.
                        // Example: goodCnt 4 with goodYn N becomes 5 and Y; with goodYn Y it
                        // becomes 3 and N.
                        for (AgoraDetailPopupSummary value : getItems()) {
                            if (value.commentCd.equals(item.commentCd)) {
                                value.goodCnt =
                                        (cancelLike ? value.goodCnt - 1 : value.goodCnt + 1);
                                value.goodYn = (cancelLike ? "N" : "Y");
                                notifyDataSetChanged();
                                break;
                            }
                        }
                        mLikeSendingRows.remove(Integer.valueOf(position));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                if (position == (int) btnLike.getTag(TAG_KEY_POSITION)) {
                    holder.goodProgress.setVisibility(View.GONE);
                    holder.likeCount.setVisibility(View.VISIBLE);
                }

                mLikeSendingRows.remove(Integer.valueOf(position));
                notifyDataSetChanged();
            }
        });

        mApp.getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Works like doLike with gbFlag B. It refuses own comments, comments already liked, and taps
     * while existMyComment is set.
     */
    private void doBad(final View btnBad) {
        final AgoraDetailPopupSummary item = (AgoraDetailPopupSummary) btnBad.getTag();
        final ViewHolder holder = (ViewHolder) btnBad.getTag(TAG_KEY_VIEW_HOLDER);
        final int position = (int) btnBad.getTag(TAG_KEY_POSITION);

        if (mAccount.userId.equals(item.userId) || "Y".equalsIgnoreCase(item.goodYn)
                || existMyComment) {
            return;
        }

        mBadSendingRows.add(position);
        holder.badProgress.setVisibility(View.VISIBLE);
        holder.badCount.setVisibility(View.GONE);

        JSONObject request = new JSONObject();
        try {
            request.put("commentCd", item.commentCd);
            request.put("gbFlag", "B");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An existing dislike makes this an undo on the delete URL. The reply then lowers badCnt
        // by one and sets badYn to N; otherwise it raises badCnt by one and sets Y.
        final boolean cancelBad = "Y".equalsIgnoreCase(item.badYn);

        AutoLoginRequest jsonObjectRequest = new AutoLoginRequest(mContext,
                Request.Method.POST, cancelBad
                ? URL_COMMENT_GB_DEL
                : URL_COMMENT_GB_ADD,
                request.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (position == (int) btnBad.getTag(TAG_KEY_POSITION)) {
                            holder.badProgress.setVisibility(View.GONE);
                            holder.badCount.setVisibility(View.VISIBLE);
                        }

                        for (AgoraDetailPopupSummary value : getItems()) {
                            if (value.commentCd.equals(item.commentCd)) {
                                value.badCnt = (cancelBad ? value.badCnt - 1 : value.badCnt + 1);
                                value.badYn = (cancelBad ? "N" : "Y");
                                notifyDataSetChanged();
                                break;
                            }
                        }
                        mBadSendingRows.remove(Integer.valueOf(position));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                if (position == (int) btnBad.getTag(TAG_KEY_POSITION)) {
                    holder.badProgress.setVisibility(View.GONE);
                    holder.badCount.setVisibility(View.VISIBLE);
                }

                mBadSendingRows.remove(Integer.valueOf(position));
                notifyDataSetChanged();
            }
        });

        mApp.getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * One holder per inflated row, kept as the row's tag and also on each action button, so click
     * handlers and callbacks can reach the row's sibling views.
     */
    static private class ViewHolder {
        public NetworkImageView image;
        public TextView age;
        public TextView name;
        public TextView comment;
        public TextView date;
        public Button report;
        public Button likeCount;
        public Button badCount;
        public RoundedNetworkImageView contentImage;
        public View goodProgress;
        public View badProgress;
        public View reportProgress;
        public TextView btnDelete;
        public View deleteProgress;
        public ImageButton btnTranslate;
    }

    /**
     * Turns the profile image into a link. getView sets it again on every bind that is not
     * anonymous.
     */
    private void makeUserStoryLinkable(View view, final AgoraDetailPopupSummary value) {
        view.setClickable(true);
        view.setBackgroundResource(R.drawable.selector_items_bg);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no userId on the account, the tap goes to the story screen.
                if (mAccount.userId != null && mAccount.userId.equals(value.userId)) {
                    Intent mypage = new Intent(mContext, MyPageActivity.class);
                    mContext.startActivity(mypage);
                } else {
                    Intent story = new Intent(mContext, UserStoryActivity.class);
                    story.putExtra("userId", value.userId);
                    mContext.startActivity(story);
                }
            }
        });
    }

    /**
     * Only doLike and doBad read this flag.
     */
    public void setExistMyComment(boolean value) {
        existMyComment = value;
    }

    /**
     * Strips emoticons, prices the text and shows the cost dialog; the translation itself runs
     * only from the dialog's confirm action. The first result's text is stored in AgoraDb under
     * the comment code, with -1 for the other codes, and updateMessage later looks it up by that
     * commentCd.
     */
    private void contentTranslate(final AgoraDetailPopupSummary value, final ViewHolder holder,
                                  final int position) {
        final String comment = Emoticons.removeEmoticons(value.content, mContext);
        // A null, empty or whitespace-only text, or a prompt already being set up, gets the
        // no-content toast instead.
        if (comment == null || comment.trim().isEmpty() || isShowing) {
            Toast.makeText(mContext, R.string.no_content_to_translate, Toast.LENGTH_LONG).show();
            return;
        }
        isShowing = true;
        // Cost is charged per started block of 25 characters, line breaks excluded
        int cost = ((comment.replace("\n", "").length() / 25) + 1) * Points.getTranslatePoint(mContext);
        // The first Runnable does the translation and the last one opens the membership screen;
        // both clear isShowing.
        Points.showTranslateCostDialog(mContext, cost, new Runnable() {
            @Override
            public void run() {
                isShowing = false;
                // The progress dialog stays up until the translate callback, which dismisses it in
                // both outcomes.
                final ProgressDialog prog = new ProgressDialog(mContext);
                prog.setMessage(mContext.getString(R.string.translating));
                prog.show();
                TranslateExecutor.RequestForm form = new TranslateExecutor.RequestForm();
                // The target language is the native language from the saved account.
                form.target = mAccount.nativeLang;
                form.texts = Lists.newArrayList(comment);
                TranslateExecutor.translate(mContext, form, new TranslateExecutor.OnTranslatedListener() {
                    @Override
                    public void onTranslated(List<TranslationsResource> results) {
                        prog.dismiss();
                        // A null result list is treated as too few points, and nothing is stored.
                        if (results == null) {
                            Points.showNotEnoughPointDialog(mContext);
                            return;
                        }
                        notifyDataSetChanged();
                        // Only the first result is kept, since form.texts holds the single
                        // stripped comment.
                        mAgoraDb.insert(-1L, -1L, value.commentCd, -1L, -1L, results.get(0).getTranslatedText());

                    }
                });
            }
        }, null, new Runnable() {
            @Override
            public void run() {
                isShowing = false;
                Intent member = new Intent(mContext, MemberShipActivity.class);
                mContext.startActivity(member);
            }
        });
        // These two lines run as soon as the dialog is shown, not after the user answers. The row
        // is therefore redrawn from whatever translation is already stored.
        isShowing = false;
        updateMessage(value, holder);
    }

    /**
     * Picks the comment text and translate icon from the stored translation, and records the icon
     * id under the R.id.image tag so onClick can act on it. With no stored translation, or an
     * empty one, the original text is shown with the translate icon.
     */
    private void updateMessage(final AgoraDetailPopupSummary value, final ViewHolder holder) {
        AgoraTranslated translated = mAgoraDb.get(value.commentCd, AgoraDb.TYPE_COMMENT);
        if (translated == null) {
            Emoticons.applyEmoticonInBackground(holder.comment, value.content);
            holder.btnTranslate.setImageResource(R.drawable.ic_trans_normal);
            holder.btnTranslate.setTag(R.id.image, R.drawable.ic_trans_normal);
            return;
        }
        if (!translated.translated.isEmpty() && translated.translated.length() > 0) {
            String content = mContext.getString(R.string.format_translate, value.content, translated.translated);
            SpannableStringBuilder spannable = new SpannableStringBuilder(content);
            // The colored span covers the last translated.length() characters, which relies on the
            // format string placing the translation at the end. Example: a 40-character formatted
            // text with a 12-character translation is colored from index 28 to 40.
            spannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.le_title_blue)),
                    content.length() - translated.translated.length(), content.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Emoticons.applyEmoticonInBackground(holder.comment, spannable);
            // A correction code above 0 takes priority. A translation equal to the original,
            // ignoring case, gets the icon that onClick ignores.
            if (translated.correctionCd != null && translated.correctionCd > 0) {
                holder.btnTranslate.setImageResource(R.drawable.btn_view_co);
                holder.btnTranslate.setTag(R.id.image, R.drawable.btn_view_co);
            } else if (translated.translated.equalsIgnoreCase(value.content)) {
                holder.btnTranslate.setImageResource(R.drawable.btn_practice_nor);
                holder.btnTranslate.setTag(R.id.image, R.drawable.btn_practice_nor);
            } else {
                holder.btnTranslate.setImageResource(R.drawable.btn_practice);
                holder.btnTranslate.setTag(R.id.image, R.drawable.btn_practice);

            }
        } else {
            Emoticons.applyEmoticonInBackground(holder.comment, value.content);
            holder.btnTranslate.setImageResource(R.drawable.ic_trans_normal);
            holder.btnTranslate.setTag(R.id.image, R.drawable.ic_trans_normal);
        }
    }


    /**
     * Only the positive button deletes; cancel just closes the dialog.
     */
    private void askDeleteOpinion(final AgoraDetailPopupSummary value,
                                  final ViewHolder holder, final int position) {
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
     * The reply body is not read. Any successful response restores the delete button, removes the
     * first item with the same commentCd and notifies the delete listener.
     */
    private void deleteComment(final AgoraDetailPopupSummary value,
                               final ViewHolder holder, final int position) {
        mDeletingOrReportingRows.add(position);

        holder.deleteProgress.setVisibility(View.VISIBLE);
        holder.btnDelete.setVisibility(View.GONE);

        JSONObject request = new JSONObject();
        try {
            request.put("commentCd", value.commentCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest jsonObjectRequest =
                new AutoLoginRequest(mContext, Request.Method.POST,
                        URL_COMMENT_DELETE, request.toString(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        holder.deleteProgress.setVisibility(View.GONE);
                        holder.btnDelete.setVisibility(View.VISIBLE);

                        Iterator<AgoraDetailPopupSummary> iterator = getItems().iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().commentCd.equals(value.commentCd)) {
                                iterator.remove();
                                notifyDataSetChanged();
                                break;
                            }
                        }
                        if (mOnDeleteClickListener != null) {
                            mOnDeleteClickListener.onDeleteClicked(true);
                        }
                        mDeletingOrReportingRows.remove(Integer.valueOf(position));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                        holder.deleteProgress.setVisibility(View.GONE);
                        holder.btnDelete.setVisibility(View.VISIBLE);

                        // On failure the item stays in the list, and the position is freed before
                        // the list is redrawn.
                        mDeletingOrReportingRows.remove(Integer.valueOf(position));
                        notifyDataSetChanged();
                    }
                });

        mApp.getRequestQueue().add(jsonObjectRequest);
    }
}
