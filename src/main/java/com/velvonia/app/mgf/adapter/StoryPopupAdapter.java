/*
 * Binds `StoryPopupSummary` rows into one list row layout, in one of three modes chosen by the
 * current tab. The comment mode shows the profile photo, date, message, translation and
 * corrections; the gift mode shows the gift image, the price with a coin icon and the message; any
 * other tab shows a follow list with a follow toggle. Rows are recycled through a `ViewHolder`
 * kept in the row's tag, and per-row data rides on each clickable view's tag so shared click
 * handlers know which item was hit. Follow, delete and report actions post JSON through
 * `AutoLoginRequest` on the app's request queue and then update the item list and redraw.
 * Translations are paid for through a cost dialog and stored in `CommentDb` by `commentCd`; the
 * next bind reads them back to show the translated text and corrections.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import com.velvonia.app.mgf.membership.MemberShipActivity;
import com.velvonia.app.mgf.story.CommentDb;
import com.velvonia.app.mgf.story.SliderListActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request.Method;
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

/**
 * The base class holds the item list behind `setItems`/`getItems`. This adapter is also the single
 * click listener for the name, message, follow, delete, report, post and correction-link views, so
 * `onClick` must branch on the view id.
 */
public class StoryPopupAdapter extends BaseLazyLoadAdapter<StoryPopupSummary> implements View.OnClickListener {
    /**
     * Coin icon used by every gift row's `ImageSpan`; its bounds are fixed once in the
     * constructor, so each row draws it at the same size.
     */
    private Drawable conin;

    /**
     * Fired with the row's item when either the user name or the message text is clicked.
     */
    public interface OnNameClickedListener {
        void onNameClicked(StoryPopupSummary values);
    }

    /**
     * Called with true only after the server accepts a delete and the item has been removed from
     * the list; a failed delete does not call it.
     */
    public interface OnDeleteClickListener {
        void onDeleteClicked(boolean deleted);
    }

    /**
     * Receives the row's item when the correction link under a translated comment is clicked.
     */
    public interface OnCorrectionViewClickListener {
        void oCorrectionViewClick(StoryPopupSummary values);
    }

    public void setOnNameClickedListener(OnNameClickedListener listener) {
        mNameClickedListener = listener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        mOnDeleteClickListener = listener;
    }

    public void setmOnCorrecionViewClickListener(OnCorrectionViewClickListener listener) {
        mOnCorrecionViewClickListener = listener;
    }

    private OnNameClickedListener mNameClickedListener;
    private OnDeleteClickListener mOnDeleteClickListener;
    private OnCorrectionViewClickListener mOnCorrecionViewClickListener;

    /**
     * Receives the row's item when the post button of a translated comment is clicked.
     */
    private OnExchangePostClickedListener mOnExchangePostClickedListener;

    /**
     * Follow endpoints; `doFollow` uses the delete URL when the item's `followYn` is "Y" and the
     * add URL otherwise.
     */
    public static final String URL_FOLLOW_ADD = "https://api.service.example:9002/user/follow/add";
    public static final String URL_FOLLOW_DEL = "https://api.service.example:9002/user/follow/delete";
    /**
     * Resource ids used as keys for `View.setTag(int, Object)`, so the follow button can carry its
     * holder and position next to its plain tag, which holds the item.
     */
    private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;
    private static final int TAG_KEY_POSITION = R.id.position;

    private ImageLoader mImageLoader;
    /**
     * Positions with a follow request in flight. Each callback removes by `Integer.valueOf`, so
     * `List.remove(Object)` is called rather than the remove-by-index overload.
     */
    private List<Integer> mStoyyFollowRows;
    /**
     * Positions with a delete request in flight, added and removed the same way as the follow
     * rows.
     */
    private List<Integer> mCommentDeletingRows;
    private Account mAccount;
    private Context mContext;
    private float mDensity;
    private TalkApp mApp;
    private CommentDb mCommentDb;
    /**
     * When true, the delete button is shown on every comment row, not only on the signed-in user's
     * own comments.
     */
    private boolean mIsAllCommentDeletable = false;

    /**
     * The context is cast to `Activity`, and its application to `TalkApp`, so any other context
     * throws `ClassCastException`. The saved account is read once here, so later account changes
     * are not seen by this adapter.
     */
    public StoryPopupAdapter(Context context, CommentDb commentDb) {
        Activity activity = (Activity) context;
        mApp = (TalkApp) activity.getApplication();
        mCommentDb = commentDb;
        mContext = context;
        mAccount = Account.getSavedAccount(context);
        mImageLoader = ((TalkApp) activity.getApplication()).getImageLoader();
        mStoyyFollowRows = Lists.newLinkedList();
        mCommentDeletingRows = Lists.newLinkedList();
        mDensity = context.getResources().getDisplayMetrics().density;
        // Starting with an empty list makes `getCount` return 0 until the caller supplies items.
        setItems(new ArrayList<StoryPopupSummary>());

        conin = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.gift_coin, null);
        // Bounds are 18 by 22 density-independent units scaled to pixels; at density 2.0 the coin
        // is 36 by 44 pixels.
        conin.setBounds(0,0,(int)(18.0F*mDensity),(int)(mDensity*22.0F));
    }

    public void setOnExchangePostClickedListener(
        OnExchangePostClickedListener onExchangePostClickedListener) {
        this.mOnExchangePostClickedListener = onExchangePostClickedListener;
    }

    public void setAllCommentDeletable(boolean isAllCommentDeletable) {
        this.mIsAllCommentDeletable = isAllCommentDeletable;
    }

    /**
     * One holder per inflated row, stored as the row's tag and reused whenever that row view is
     * recycled.
     */
    private class ViewHolder {
        public NetworkImageView image;
        public View messageCorrectionCollapseDown;
        public View messageCorrectionCollapseUp;
        public TextView date;
        public TextView userName;
        public TextView message;
        public TextView messageTransCorrections;
        public TextView correctionLink;
        public Button follow;
        public ProgressBar progSending;
        public ProgressBar progFollow;
        public ProgressBar progDelete;
        public ImageButton btnDelete;
        public ImageButton report;
        public ImageButton translate;
        public ImageButton postLE;
        public RelativeLayout transBox;
    }

    /**
     * Snapshot of the item, holder and position taken at bind time, set as the tag of the delete
     * and report buttons. Async callbacks compare this position with the button's current tag to
     * tell whether the row view now shows a different item.
     */
    private class ItemInfo {
        private ItemInfo(StoryPopupSummary values, ViewHolder holder, int position) {
            super();
            this.values = values;
            this.holder = holder;
            this.position = position;
        }

        public StoryPopupSummary values;
        public ViewHolder holder;
        public int position;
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
        // Rows whose `storyCd` is null all report id 0, so ids are unique only among rows that
        // have a story code.
        return getItems().get(position).storyCd != null ? getItems().get(position).storyCd : 0L;
    }

    /**
     * Compared with `SliderListActivity.TAB_COMMENT` and `TAB_GIFT` in `getView`; any other value
     * binds the row as a follow-list entry.
     */
    private int mCurrentTab;

    public void setCurrentTab(int i) {
        mCurrentTab = i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class's lazy-load hook runs first; its returned view is ignored and this method
        // builds or reuses its own row.
        super.getView(position, convertView, parent);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_story_popup, null);
            holder = new ViewHolder();
            holder.image = (NetworkImageView) convertView.findViewById(R.id.image);
            holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
            holder.image.setErrorImageResId(R.drawable.ic_profile_default);
            holder.userName = (TextView) convertView.findViewById(R.id.name);
            holder.message = (TextView) convertView.findViewById(R.id.message);
            holder.btnDelete = (ImageButton) convertView.findViewById(R.id.btn_delete);
            holder.transBox = (RelativeLayout) convertView.findViewById(R.id.trans_box);
            holder.follow = (Button) convertView.findViewById(R.id.btn_follow);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.messageTransCorrections = (TextView) convertView.findViewById(R.id.message_trans_corrections);
            holder.messageCorrectionCollapseDown = convertView.findViewById(R.id.btn_collapse_corrections_down);
            holder.messageCorrectionCollapseUp = convertView.findViewById(R.id.btn_collapse_corrections_up);
            holder.translate = (ImageButton) convertView.findViewById(R.id.translate);
            holder.progSending = (ProgressBar) convertView.findViewById(R.id.prog_sending);
            holder.postLE = (ImageButton) convertView.findViewById(R.id.btn_post_le);
            holder.correctionLink = (TextView) convertView.findViewById(R.id.correction_link);
            holder.progFollow = (ProgressBar) convertView.findViewById(R.id.prog_follow);
            holder.progDelete = (ProgressBar) convertView.findViewById(R.id.prog_delete);
            holder.report = (ImageButton) convertView.findViewById(R.id.btn_report);
            // These listeners are attached only when the row is inflated, because they always
            // point at this adapter; the per-item data they need is refreshed through tags on
            // every bind.
            holder.postLE.setOnClickListener(this);
            holder.correctionLink.setOnClickListener(this);
            holder.btnDelete.setOnClickListener(this);
            holder.report.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final StoryPopupSummary value = getItems().get(position);

        // A new image click listener is created on each bind so it captures this row's item rather
        // than one bound to the view earlier.
        makeStoryLinkable(holder.image, value);
        holder.userName.setText(value.name);
        holder.userName.setOnClickListener(this);
        holder.userName.setTag(value);
        holder.message.setOnClickListener(this);
        holder.message.setMovementMethod(LinkMovementMethod.getInstance());
        holder.message.setTag(value);

        if (value.nation != null) {
            // The nation code is lowercased and looked up as a drawable name, so "US" looks for a
            // drawable named "us". `getIdentifier` returns 0 when no such drawable exists, which
            // leaves the name without a flag.
            holder.userName.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(value.nation.toLowerCase(Locale.ROOT), "drawable",
                mContext.getPackageName()), 0, 0, 0);
        } else {
            holder.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // `value.userId` must be non-null here, because `equals` is called on it; the report
        // button is hidden on the user's own rows.
        holder.report.setVisibility(value.userId.equals(mAccount.userId) ? View.GONE : View.VISIBLE);

        // Comment mode: profile thumbnail from the user's id, a relative date, and translation and
        // correction state from the local store.
        if (mCurrentTab == SliderListActivity.TAB_COMMENT) {
            holder.image.setImageUrl(String.format("https://cdn.service.example/userProfile/%s/photo_thumb", value.userId), mImageLoader);
            holder.date.setVisibility(View.VISIBLE);
            holder.message.setVisibility(View.VISIBLE);

            if (value.writeDtm != null) {
                holder.date.setText(DateFormats.getRelativeTime(value.writeDtm));
            }

            holder.transBox.setVisibility(View.VISIBLE);
            holder.translate.setVisibility(View.VISIBLE);
            holder.translate.setTag(value);
            holder.postLE.setTag(value);

            // `updateTranslated` may override the translate button's visibility set just above,
            // depending on whether a stored translation exists and who wrote the comment.
            updateTranslated(value, holder);
            updateCollectionState(value, holder);

            // Fresh `ItemInfo` objects are created on every bind, so the tags always carry the
            // position this row view currently shows.
            holder.btnDelete.setTag(new ItemInfo(value, holder, position));
            holder.report.setTag(new ItemInfo(value, holder, position));
            holder.report.setVisibility(value.userId.equals(mAccount.userId) ? View.GONE : View.VISIBLE);

            // By precedence, this reads as (author is the signed-in user) or (all comments
            // deletable), so a null `userId` still shows the button when all comments are
            // deletable.
            holder.btnDelete.setVisibility(
                (value.userId != null && (value.userId.equals(mAccount.userId)) || mIsAllCommentDeletable == true) ? View.VISIBLE : View.GONE);
            holder.follow.setVisibility(View.GONE);
            holder.userName.setGravity(Gravity.NO_GRAVITY);

        } else if (mCurrentTab == SliderListActivity.TAB_GIFT) {
            holder.date.setVisibility(View.VISIBLE);
            holder.message.setVisibility(View.VISIBLE);

            updateGiftMessage(value, holder);
            if (value.writeDtm != null) {
                holder.date.setText(DateFormats.getRelativeTime(value.writeDtm));
            }
            holder.report.setVisibility(View.GONE);

            holder.translate.setVisibility(View.GONE);
            holder.transBox.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.GONE);
            holder.follow.setVisibility(View.GONE);
            holder.userName.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            holder.image.setImageUrl(String.format("https://cdn.service.example/userProfile/%s/photo_thumb", value.userId), mImageLoader);

            holder.report.setVisibility(View.GONE);
            holder.translate.setVisibility(View.GONE);
            holder.date.setVisibility(View.GONE);
            holder.message.setVisibility(View.GONE);
            holder.transBox.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.GONE);
            holder.follow.setVisibility(value.userId.equals(mAccount.userId) ? View.GONE : View.VISIBLE);
            holder.follow.setTag(value);
            // Holder and position go under keyed tags so `doFollow` can recover them from the
            // clicked button alone.
            holder.follow.setTag(TAG_KEY_VIEW_HOLDER, holder);
            holder.follow.setTag(TAG_KEY_POSITION, position);
            holder.follow.setOnClickListener(this);
            holder.userName.setGravity(Gravity.CENTER_VERTICAL);

            // The selected state draws the button as following when `followYn` is "Y", in any
            // letter case.
            if ("Y".equalsIgnoreCase(value.followYn)) {
                holder.follow.setSelected(true);
            } else {
                holder.follow.setSelected(false);
            }
        }

        return convertView;
    }

    /**
     * Set while a translation cost dialog is pending; a translate tap while it is true gets the
     * no-content toast instead of a second dialog.
     */
    private boolean isShowing = false;

    /**
     * Sets up the translate button's click action, then draws either the plain message or the
     * original plus stored translation, along with the correction and post controls that go with
     * it.
     */
    private void updateTranslated(final StoryPopupSummary value, final ViewHolder holder) {
        holder.translate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Emoticons are stripped before the empty check and the price, so a comment made
                // only of emoticons counts as empty.
                final String message = Emoticons.removeEmoticons(value.content, mContext);
                if (message == null || message.trim().isEmpty() || isShowing) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.no_content_to_translate), Toast.LENGTH_LONG).show();
                } else {
                    isShowing = true;
                    // Newlines are dropped before counting, then each started block of 25
                    // characters costs one translate unit. For example, 60 characters gives 60/25
                    // = 2, plus 1 = 3 units, and exactly 25 characters gives 2 units.
                    final int translatePrice = (message.replace("\n", "").length() / 25 + 1) * Points.getTranslatePoint(mContext);
                    // The first runnable runs the paid translation; the last one opens
                    // `MemberShipActivity`. Both clear `isShowing` when they run.
                    Points.showTranslateCostDialog(mContext, translatePrice,
                        new Runnable() {
                            @Override
                            public void run() {
                                isShowing = false;
                                final ProgressDialog prog = new ProgressDialog(mContext);
                                prog.setMessage(mContext.getResources().getString(R.string.translating));
                                prog.show();
                                TranslateExecutor.RequestForm form = new TranslateExecutor.RequestForm();
                                // Only one text is sent, into the account's native language, so
                                // only the first result is read back.
                                form.target = mAccount.nativeLang;
                                form.texts = Lists.newArrayList(message);
                                TranslateExecutor.translate(mContext, form,
                                    new TranslateExecutor.OnTranslatedListener() {
                                        @Override
                                        public void onTranslated(List<TranslationsResource> translations) {
                                            prog.dismiss();
                                            // A null result list is handled as the user lacking
                                            // points, not as a network error.
                                            if (translations == null) {
                                                Points.showNotEnoughPointDialog(mContext);
                                            } else {
                                                // The translation is saved only while the store is
                                                // open. Redrawing afterwards re-runs `getView`,
                                                // which reads the store, so an unsaved translation
                                                // never appears.
                                                if (mCommentDb.isOpened()) {
                                                    mCommentDb.insertOrUpdate(
                                                        value.commentCd,
                                                        translations.get(0).getTranslatedText(),
                                                        null);
                                                }
                                                notifyDataSetChanged();
                                                if (mOnCommentChangedListener != null) {
                                                    mOnCommentChangedListener.onCommentChanged(value);
                                                }
                                            }
                                        }
                                    });
                            }
                        }, null,
                        new Runnable() {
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

        // A closed store is treated the same as a comment with no stored translation.
        final CommentTranslated translated = mCommentDb.isOpened() ? mCommentDb.get(value.commentCd) : null;
        if (translated == null) {
            // Without a stored translation, the translate button is offered only on other users'
            // comments.
            if (!mAccount.userId.equals(value.userId)) {
                holder.translate.setVisibility(View.VISIBLE);
            } else {
                holder.translate.setVisibility(View.GONE);
            }

            // Untranslated rows reset the post button to its normal, enabled look but keep it
            // hidden, so a recycled row does not carry over state from a translated one.
            holder.postLE.setImageResource(R.drawable.btn_chat_post);
            holder.postLE.setEnabled(true);
            holder.messageCorrectionCollapseDown.setVisibility(View.GONE);
            holder.messageCorrectionCollapseUp.setVisibility(View.GONE);
            holder.messageTransCorrections.setVisibility(View.GONE);
            holder.postLE.setVisibility(View.GONE);
            Emoticons.applyEmoticonInBackground(holder.message, value.content, false, null, mContext);
        } else {
            holder.translate.setVisibility(View.GONE);

            // When the original and the translation match after stripping emoticons, the post
            // button shows the practice icon and is disabled.
            if (Emoticons.removeEmoticons(value.content, mContext).equals(Emoticons.removeEmoticons(translated.translated, mContext))) {
                holder.postLE.setImageResource(R.drawable.btn_practice_nor);
                holder.postLE.setEnabled(false);
            } else {
                holder.postLE.setImageResource(R.drawable.btn_chat_post);
                holder.postLE.setEnabled(true);
            }

            // The colour span covers the last `translated.length()` characters, which colours the
            // translation only if `format_translate` places it at the end. For example, a
            // 40-character result with a 12-character translation colours characters 28 to 40.
            String message = mContext.getResources().getString(R.string.format_translate, value.content, translated.translated);
            SpannableStringBuilder builder = new SpannableStringBuilder(message);
            builder.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.le_title_blue)), message.length() - translated.translated.length(),
                message.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Emoticons.applyEmoticonInBackground(holder.message, builder, false, null, mContext);

            holder.correctionLink.setTag(value);

            // There are three display states: server-side corrections exist, a local post code
            // above zero exists, or neither. The first two expand the corrections area and show
            // the link; the last one offers the post button instead.
            if (value.correctionListForStoryComments != null && value.correctionListForStoryComments.size() > 0) {
                holder.messageCorrectionCollapseDown.setVisibility(View.GONE);
                holder.messageCorrectionCollapseUp.setVisibility(View.VISIBLE);
                holder.messageTransCorrections.setVisibility(View.VISIBLE);
                holder.postLE.setVisibility(View.GONE);

                // Corrections are joined with a newline between them and none after the last, so
                // three corrections a, b and c give "a\nb\nc".
                String text = "";
                int i = 0;
                for (StoryPopupSummary.StoryCommentCorrections storyCommentCorrections : value.correctionListForStoryComments) {
                    text += storyCommentCorrections.correction;

                    if (value.correctionListForStoryComments.size() - 1 > i) {
                        text += "\n";
                    }

                    i++;
                }
                holder.correctionLink.setVisibility(View.VISIBLE);
                holder.messageTransCorrections.setText(text);
                holder.messageCorrectionCollapseDown.setVisibility(View.GONE);
                holder.messageCorrectionCollapseUp.setVisibility(View.VISIBLE);
                holder.messageTransCorrections.setVisibility(View.VISIBLE);
            } else if (translated.postCode != null && translated.postCode > 0) {
                holder.postLE.setVisibility(View.GONE);
                holder.correctionLink.setVisibility(View.VISIBLE);
                holder.messageCorrectionCollapseDown.setVisibility(View.GONE);
                holder.messageCorrectionCollapseUp.setVisibility(View.VISIBLE);
                holder.messageTransCorrections.setVisibility(View.VISIBLE);
            } else {
                // A translated comment that has no corrections and no post code is the only case
                // that shows the post button.
                holder.postLE.setVisibility(View.VISIBLE);
                holder.correctionLink.setVisibility(View.GONE);
                holder.messageCorrectionCollapseDown.setVisibility(View.GONE);
                holder.messageCorrectionCollapseUp.setVisibility(View.GONE);
                holder.messageTransCorrections.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires the down control to expand the corrections area and the up control to collapse it;
     * only one of the two is visible at a time.
     */
    private void updateCollectionState(final StoryPopupSummary values, final ViewHolder holder) {
        holder.messageCorrectionCollapseDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.messageCorrectionCollapseDown.setVisibility(View.GONE);
                holder.messageCorrectionCollapseUp.setVisibility(View.VISIBLE);
                holder.messageTransCorrections.setVisibility(View.VISIBLE);

                // On expand, the link is shown under the same rule `updateTranslated` uses: server
                // corrections, or a stored post code above zero.
                if (values.correctionListForStoryComments != null && values.correctionListForStoryComments.size() > 0) {
                    holder.correctionLink.setVisibility(View.VISIBLE);
                } else {
                    CommentTranslated translated = null;
                    if (mCommentDb.isOpened()) {
                        translated = mCommentDb.get(values.commentCd);
                    }
                    if (translated != null && translated.postCode != null && translated.postCode > 0) {
                        holder.correctionLink.setVisibility(View.VISIBLE);
                    } else {
                        holder.correctionLink.setVisibility(View.GONE);
                    }
                }
            }
        });

        holder.messageCorrectionCollapseUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.messageCorrectionCollapseDown.setVisibility(View.VISIBLE);
                holder.messageCorrectionCollapseUp.setVisibility(View.GONE);
                holder.messageTransCorrections.setVisibility(View.GONE);
                // Collapsing always hides the link, whatever corrections exist.
                holder.correctionLink.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Uses the row's profile image view to show the gift picture, whose URL is built from
     * `giftCd`.
     */
    private void updateGiftMessage(final StoryPopupSummary values, final ViewHolder holder) {
        // Without a gift code, only the message is cleared and the image view keeps whatever it
        // showed before.
        if (values.giftCd == null) {
            holder.message.setText("");
            return;
        }

        String url = String.format(
            "http://cdn.service.example/gift/image/%s", values.giftCd);

        holder.image.setImageUrl(url, mImageLoader);
        // the trailing placeholder character is drawn as the coin icon
        SpannableStringBuilder builder = new SpannableStringBuilder(values.price + "1");
        builder.setSpan(new ImageSpan(conin), builder.length() - 1, builder.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // For a price of 30 and the message "Hi", the text becomes "30", the coin icon, then "
        // Hi".
        builder.append(" "+values.message);
        holder.message.setText(builder);
    }

    /**
     * Tags differ by view: follow, name, message, post and correction link carry the item itself,
     * while delete and report carry an `ItemInfo`.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_follow:
                StoryPopupSummary value = (StoryPopupSummary) v.getTag();
                // Unfollowing always goes ahead; following first needs `Pref.isPossibleFunction`
                // to allow function 2, and otherwise `Pref.showMessage` is shown for the same
                // code.
                if ("Y".equalsIgnoreCase(value.followYn)) {
                    doFollow(v);
                } else {
                    if (Pref.isPossibleFunction(mContext, 2)) {
                        doFollow(v);
                    } else {
                        Pref.showMessage(mContext, 2);
                    }
                }
                break;

            case R.id.name:
            case R.id.message:
                if (mNameClickedListener != null) {
                    mNameClickedListener.onNameClicked((StoryPopupSummary) v
                        .getTag());
                }
                break;

            case R.id.btn_delete:
                askDeleteComment(v);
                break;

            case R.id.btn_report:
                askReportComment(v);
                break;

            case R.id.btn_post_le:
                if (mOnExchangePostClickedListener != null) {
                    mOnExchangePostClickedListener.onExchangePostClicked((StoryPopupSummary) v.getTag());
                }
                break;

            case R.id.correction_link:
                if (mOnCorrecionViewClickListener != null) {
                    mOnCorrecionViewClickListener.oCorrectionViewClick((StoryPopupSummary) v.getTag());
                }
                break;
        }
    }

    /**
     * Makes the profile image open `UserStoryActivity` for the row's user. Tapping one's own image
     * does nothing, unless the account has no user id, in which case it always opens.
     */
    private void makeStoryLinkable(View v, final StoryPopupSummary value) {
        v.setClickable(true);
        v.setBackgroundResource(R.drawable.selector_items_bg);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAccount.userId == null
                    || !mAccount.userId.equals(value.userId)) {
                    Intent intent = new Intent(mContext, UserStoryActivity.class);
                    intent.putExtra("userId", value.userId);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    /**
     * Sends a follow or unfollow for the row's user, shows a spinner in place of the button, and
     * on success writes the new `followYn` into the list.
     */
    private void doFollow(final View v) {
        final StoryPopupSummary values = (StoryPopupSummary) v.getTag();
        final ViewHolder holder = (ViewHolder) v.getTag(TAG_KEY_VIEW_HOLDER);
        final int position = (Integer) v.getTag(TAG_KEY_POSITION);

        mStoyyFollowRows.add(position);
        holder.progFollow.setVisibility(View.VISIBLE);
        holder.follow.setVisibility(View.GONE);

        JSONObject params = new JSONObject();
        try {
            params.put("userId", values.userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Captured before the request, so the response can set the opposite of the state the user
        // saw when tapping.
        final boolean isCancelFollow = "Y".equalsIgnoreCase(values.followYn);

        AutoLoginRequest request = new AutoLoginRequest(mContext, Method.POST,
            isCancelFollow ? URL_FOLLOW_DEL : URL_FOLLOW_ADD, params.toString(), new Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The row view may have been recycled for another position while the request ran;
                // the spinner is swapped back only if the button still carries the original
                // position.
                if (position == (Integer) v.getTag(TAG_KEY_POSITION)) {
                    holder.progFollow.setVisibility(View.GONE);
                    holder.follow.setVisibility(View.VISIBLE);
                }

                // Only the first item with the same `userId` is updated, then the whole list is
                // redrawn.
                for (StoryPopupSummary item : getItems()) {
                    if (values.userId.equals(item.userId)) {
                        item.followYn = (isCancelFollow) ? "N" : "Y";
                        notifyDataSetChanged();
                        break;
                    }
                }

                mStoyyFollowRows.remove(Integer.valueOf(position));
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure, `followYn` is left unchanged, so the redraw restores the button to
                // its previous state.
                Toast.makeText(mContext, mContext.getResources().getString(R.string.network_unstable), Toast.LENGTH_SHORT).show();

                if (position == (Integer) v.getTag(TAG_KEY_POSITION)) {
                    holder.progFollow.setVisibility(View.GONE);
                    holder.follow.setVisibility(View.VISIBLE);
                }
                mStoyyFollowRows.remove(Integer.valueOf(position));
                notifyDataSetChanged();
            }
        }
        );

        mApp.getRequestQueue().add(request);
    }

    /**
     * Deletes the comment on the server, shows a spinner in place of the delete button, and
     * removes the matching item locally once the server accepts.
     */
    private void deleteComment(final View v) {
        final ItemInfo itemInfo = (ItemInfo) v.getTag();

        mCommentDeletingRows.add(itemInfo.position);
        itemInfo.holder.progDelete.setVisibility(View.VISIBLE);
        itemInfo.holder.btnDelete.setVisibility(View.GONE);

        JSONObject params = new JSONObject();
        try {
            params.put("commentCd", itemInfo.values.commentCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = "https://api.service.example:9002/story/comment/delete";
        AutoLoginRequest request = new AutoLoginRequest(mContext, Method.POST,
            url, params.toString(), new Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The same recycling check as in `doFollow`, using the `ItemInfo` now on the
                // button against the one captured when the request started.
                ItemInfo tag = (ItemInfo) v.getTag();
                if (itemInfo.position == tag.position) {
                    itemInfo.holder.progDelete.setVisibility(View.GONE);
                    itemInfo.holder.btnDelete.setVisibility(View.VISIBLE);
                }

                // The iterator's own remove drops the first item with the same `commentCd` without
                // a concurrent-modification failure.
                Iterator<StoryPopupSummary> iter = getItems().iterator();
                while (iter.hasNext()) {
                    if (itemInfo.values.commentCd.equals(iter.next().commentCd)) {
                        iter.remove();
                        notifyDataSetChanged();
                        break;
                    }
                }

                if (mOnDeleteClickListener != null) {
                    mOnDeleteClickListener.onDeleteClicked(true);
                }

                mCommentDeletingRows.remove(Integer.valueOf(itemInfo.position));
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.network_unstable), Toast.LENGTH_SHORT).show();
                ItemInfo tag = (ItemInfo) v.getTag();
                if (itemInfo.position == tag.position) {
                    itemInfo.holder.progDelete.setVisibility(View.GONE);
                    itemInfo.holder.btnDelete.setVisibility(View.VISIBLE);
                }
                mCommentDeletingRows.remove(Integer.valueOf(itemInfo.position));
                notifyDataSetChanged();
            }
        }
        );

        mApp.getRequestQueue().add(request);
    }

    /**
     * The delete runs only when the positive button is pressed; cancel just closes the dialog.
     */
    private void askDeleteComment(final View v) {
        TalkDialog.Builder builder = new TalkDialog.Builder(
            mContext);
        builder.setTitle(mContext.getResources().getString(R.string.info));
        builder.setMessage(mContext.getResources().getString(R.string.ask_delete_comment));
        builder.setPositiveButton(mContext.getResources().getString(android.R.string.ok),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteComment(v);
                }
            });
        builder.setNegativeButton(mContext.getResources().getString(android.R.string.cancel), null);
        builder.show();
    }

    /**
     * The same confirmation flow as delete, leading to `requestReport` on OK.
     */
    private void askReportComment(final View v) {
        TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
        builder.setTitle(mContext.getResources().getString(R.string.info));
        builder.setMessage(mContext.getResources().getString(R.string.ask_report_comment));
        builder.setPositiveButton(mContext.getResources().getString(android.R.string.ok),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestReport(v);
                }
            });
        builder.setNegativeButton(mContext.getResources().getString(android.R.string.cancel), null);
        builder.show();
    }

    /**
     * Hides the report button while the report request runs and shows it again when any response
     * arrives.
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

        final String url = "https://api.service.example:9002/story/comment/accuse/add";
        AutoLoginRequest request = new AutoLoginRequest(mContext, Method.POST,
            url, params.toString(), new Listener<String>() {
            @Override
            public void onResponse(String response) {
                // `Boolean.parseBoolean` is true only for "true" in any letter case; any other
                // body takes the silent redraw branch without a success toast.
                boolean result = Boolean.parseBoolean(response);

                if (result) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.report_success), Toast.LENGTH_SHORT).show();
                } else {
                    notifyDataSetChanged();
                }
                itemInfo.holder.report.setVisibility(View.VISIBLE);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.network_unstable), Toast.LENGTH_SHORT).show();
                itemInfo.holder.report.setVisibility(View.VISIBLE);
            }
        }
        );

        mApp.getRequestQueue().add(request);
    }

    /**
     * Registered with `setOnExchangePostClickedListener` and called from the post button with the
     * row's item.
     */
    public interface OnExchangePostClickedListener {
        void onExchangePostClicked(StoryPopupSummary summary);
    }

    /**
     * Called after a paid translation is stored and the list redrawn, and only when a listener is
     * present.
     */
    private OnCommentChangedListener mOnCommentChangedListener;

    public interface OnCommentChangedListener {
        void onCommentChanged(StoryPopupSummary summary);
    }
}
