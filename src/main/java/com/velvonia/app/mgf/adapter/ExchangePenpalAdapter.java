/*
 * Binds ExchangePenpalSummary items into a shared row layout for a list, changing which widgets
 * show and what they do according to the RowType the caller set on the adapter. Before the list is
 * shown, the caller sets the row type, the language list used to turn language codes into display
 * names, and the listeners it needs. getView fills each row from the lazy-load base's items.
 * onClick forwards the action button to the listener that matches the current row type. During
 * binding, a chat-start callback fires when the user stored by setAcceptUserId appears on tab 0.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.TextClock2;
import com.velvonia.app.mgf.chat.ChatDbV2;
import com.velvonia.app.mgf.chat.ChatHelper;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ExchangePenpalSummary;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.TagUtil.ChipView;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.api.client.util.Lists;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.gson.Gson;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

public class ExchangePenpalAdapter extends BaseLazyLoadAdapter<ExchangePenpalSummary> implements View.OnClickListener{

    /**
     * Null when the constructor got a null context; getCount then reports zero, so no row is ever
     * bound without it.
     */
    private Context mContext;

    private ImageLoader mImageLoader;
    private Account mAccount;
    private Gson mGson;
    private List<LanguagesResource> mLanguageList;
    /**
     * Chooses which widgets and click actions every row gets; the default NONE hides both buttons.
     */
    private RowType mRowType = RowType.NONE;
    private OnRequestClickedListener mRequestListener;
    private OnAcceptClickedListener mAcceptListener;
    private OnRejectClickedListener mRejectListener;
    private OnPenpalMessageClickedListener mMessageListener;
    private int mCurrentTab;
    /**
     * Boxed so that null means no accepted user; getView compares each bound row's userId against
     * it together with mCurrentTab.
     */
    private Long mAcceptUserId;
    private OnAcceptStartChatListener mChatStartListener;

    /**
     * Set by initChatDb and cleared by destroyChatDb.
     */
    private ChatDbV2 mChatDb;

    /**
     * REQUEST shows a request button, the two MESSAGE types show message rows with a last-write
     * time, and PARTNER shows a letter button and the user's local time.
     */
    public static enum RowType {
        NONE, REQUEST, MESSAGE_RECEIVE, MESSAGE_SEND, PARTNER;
    }

    /**
     * ctx must be an Activity, because its Application is cast to TalkApp to get the shared image
     * loader; a null ctx leaves every field unset.
     */
    public ExchangePenpalAdapter(Context ctx) {
        if (ctx == null) return;
        mContext = ctx;

        final TalkApp app = (TalkApp) ((Activity) ctx).getApplication();
        mImageLoader = app.getImageLoader();
        mAccount = Account.getSavedAccount(ctx);
        mGson = new Gson();
    }

    public void setAcceptUserId(long userId, int currentTab) {
        mAcceptUserId = userId;
        mCurrentTab = currentTab;
    }

    public void setOnPenpalRequestListener(OnRequestClickedListener requestListener) {
        mRequestListener = requestListener;
    }

    public void setOnPenpalAcceptListener(OnAcceptClickedListener acceptListener) {
        mAcceptListener = acceptListener;
    }

    public void setOnPenpalRejectListener(OnRejectClickedListener rejectListener) {
        mRejectListener = rejectListener;
    }

    public void setOnPenpalMessageListener(OnPenpalMessageClickedListener messageListener) { mMessageListener = messageListener; }

    public void setOnAcceptUSerStartChatListenerI(OnAcceptStartChatListener chatStartListener) {
        mChatStartListener = chatStartListener;
    }

    public void setRowType(RowType type) {
        mRowType = type;
    }

    /**
     * Rows turn language codes into display names through this list, so every visible row is
     * rebound when it changes.
     */
    public void setLanguageList(List<LanguagesResource> langs) {
        mLanguageList = langs;
        notifyDataSetChanged();
    }

    public interface OnRequestClickedListener {
        public void onPenpalRequest(long userId);
    }

    public interface OnAcceptClickedListener {
        public void onPenpalAccept(long userId);
    }

    public interface OnRejectClickedListener {
        public void onPenpalReject(long userId);
    }

    public interface OnPenpalMessageClickedListener {
        public void onPenpalMessage(long userId, String userName);
    }

    public interface OnAcceptStartChatListener {
        public void onAcceptStartChat(ExchangePenpalSummary summary);
    }

    /**
     * Initializes the shared ChatDbV2 singleton with a helper for this context, opens it, then
     * keeps a reference; destroyChatDb dereferences that reference, so this must run first.
     */
    public void initChatDb() {
        ChatDbV2.initializeInstance(new ChatHelper(mContext), mContext);

        ChatDbV2.getInstance().openDatabase();
        mChatDb = ChatDbV2.getInstance();
    }

    public void destroyChatDb() {
        mChatDb.closeDatabase();
        mChatDb = null;
    }

    @Override
    protected List<ExchangePenpalSummary> onFilterRequest(final CharSequence constraint, List<ExchangePenpalSummary> all) {
        // Collections2.filter returns a lazy view over all, so it is copied into a new list before
        // returning. The match is a case-sensitive substring test: constraint "an" keeps "Hannah"
        // but drops "Anna", and entries with a null name are dropped.
        return Lists.newArrayList(Collections2.filter(all, new Predicate<ExchangePenpalSummary>() {
            @Override
            public boolean apply(@Nullable ExchangePenpalSummary input) {
                return input != null && input.name != null && input.name.contains(constraint);
            }
        }));
    }

    @Override
    public int getCount() {
        // Zero when the constructor got no context or no items are loaded yet.
        return mContext == null || getItems() == null ? 0 : getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The user's id serves as the row id, so two items for the same user share one id.
        return getItems().get(position).userId;
    }

    /**
     * Removes only the first item with this userId, and refreshes the list even when nothing
     * matched.
     */
    public void removeItem(long userId) {
        Iterator<ExchangePenpalSummary> it = getItems().iterator();
        while (it.hasNext()) {
            ExchangePenpalSummary item = it.next();
            if (userId == item.userId) {
                it.remove();
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Called first so the base class sees every requested position; the view it returns is not
        // used.
        super.getView(position, convertView, parent);

        View v = convertView;
        ViewHolder holder = null;

        // A new row is inflated and its child views are cached in a ViewHolder kept as the row's
        // tag; recycled rows reuse that holder instead of searching the views again.
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.row_exchange_penpal, null);
            holder = new ViewHolder();

            holder.tagView = (ChipView)v.findViewById(R.id.tag_view);
            holder.image = (NetworkImageView) v.findViewById(R.id.image);
            holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
            holder.image.setErrorImageResId(R.drawable.ic_profile_default);
            holder.localtime = (TextClock2) v.findViewById(R.id.local_time);
            holder.practiceLang = (TextView) v.findViewById(R.id.practice);
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.age = (TextView)v.findViewById(R.id.age);
            holder.nativeLang = (TextView) v.findViewById(R.id.native_lang);
            holder.requestOrAcceptOrDisconnect = (Button) v.findViewById(R.id.btn_accept_request);
            holder.reject = (Button) v.findViewById(R.id.btn_reject);
            holder.lastDate = (TextView) v.findViewById(R.id.last_date);
            holder.ratingPractice = (RatingBar)v.findViewById(R.id.practice_level);

            // Both buttons start hidden; only the row-type branches below show them.
            holder.requestOrAcceptOrDisconnect.setVisibility(View.GONE);
            holder.reject.setVisibility(View.GONE);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final ExchangePenpalSummary summary = getItems().get(position);
        holder.localtime.setTimeZone(summary.timeZone);
        holder.name.setText(summary.name);
        holder.image.setTag(summary);
        holder.practiceLang.setText(TranslateExecutor.getDisplayNameByCode(mLanguageList, summary.practiceLang));
        holder.nativeLang.setText(TranslateExecutor.getDisplayNameByCode(mLanguageList, summary.nativeLang));
        // A birthday of 0 is treated as absent, so the text is cleared rather than left over from
        // a recycled row.
        if(summary.birthday != 0) {
            holder.age.setText(DateUtil.getAge(summary.birthday));
        } else {
            holder.age.setText("");
        }

        if (summary.nation != null) {
            // The lowercased nation code names a flag drawable, so "KR" looks up drawable "kr";
            // when no such drawable exists, getIdentifier returns 0 and no icon shows.
            holder.name.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(summary.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()), 0, 0, 0);
        } else {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The thumbnail URL is built from the userId; the default image covers both loading and
        // load errors.
        holder.image.setImageUrl(String.format("https://images.example/userProfile/%s/photo_thumb", summary.userId), mImageLoader);

        // The click is rebound on every call, so a recycled row opens the current user's page.
        makeUserStoryLinkable(holder.image, summary);

        if(mRowType.equals(RowType.NONE)) {
            holder.requestOrAcceptOrDisconnect.setVisibility(View.GONE);
            holder.reject.setVisibility(View.GONE);
        } else {
            // Both buttons are reset first so a recycled row does not keep a button shown for an
            // earlier row type.
            holder.requestOrAcceptOrDisconnect.setVisibility(View.GONE);
            holder.reject.setVisibility(View.GONE);

            if (mRowType.equals(RowType.REQUEST)) {
                holder.requestOrAcceptOrDisconnect.setVisibility(View.VISIBLE);
                holder.requestOrAcceptOrDisconnect.setText(R.string.request_penpal);
                holder.requestOrAcceptOrDisconnect.setTag(summary);
                holder.requestOrAcceptOrDisconnect.setOnClickListener(this);

                holder.ratingPractice.setVisibility(View.VISIBLE);
                // A null practice level shows as zero stars.
                holder.ratingPractice.setRating(summary.practiceLevel != null ? summary.practiceLevel : 0);
                // Null or empty tags hide the chip view; otherwise the extracted hashtags are
                // shown as chips on a single line.
                if(TextUtils.isEmpty(summary.tags)) {
                    holder.tagView.setVisibility(View.GONE);
                }else {
                    holder.tagView.setVisibility(View.VISIBLE);
                    holder.tagView.setSingleLine(true);

                    holder.tagView.setChipList(ChipView.extractHashTagTest(summary.tags));
                }
            } else if (mRowType.equals(RowType.MESSAGE_RECEIVE)
                    || mRowType.equals(RowType.MESSAGE_SEND)) {

                // Message rows swap the local clock for the relative write time and show the
                // message title where the practice language would be.
                holder.ratingPractice.setVisibility(View.GONE);
                if (mRowType.equals(RowType.MESSAGE_RECEIVE)) {
                    // Both message directions leave the button without a click listener, so here
                    // it only displays the correction state.
                    holder.requestOrAcceptOrDisconnect.setOnClickListener(null);
                } else {
                    holder.requestOrAcceptOrDisconnect.setOnClickListener(null);
                }
                holder.requestOrAcceptOrDisconnect.setTag(summary.idx);

                holder.localtime.setVisibility(View.GONE);
                holder.lastDate.setVisibility(View.VISIBLE);

                holder.lastDate.setText(DateFormats.getRelativeTime(summary.writeDtm));

                // The button shows only for msgType RC or DC, and its background reflects whether
                // correctionYn is Y.
                if ("RC".equals(summary.msgType) || "DC".equals(summary.msgType)) {
                    holder.requestOrAcceptOrDisconnect.setVisibility(View.VISIBLE);
                    if ("Y".equals(summary.correctionYn)) {
                        holder.requestOrAcceptOrDisconnect.setBackgroundResource(R.drawable.ic_complete_correction);
                    } else {
                        holder.requestOrAcceptOrDisconnect.setBackgroundResource(R.drawable.ic_req_correction);
                    }
                } else {
                    holder.requestOrAcceptOrDisconnect.setVisibility(View.GONE);
                }

                // statusFlag BR picks the unread icon; any other value, null included, picks the
                // read icon.
                holder.practiceLang.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(("BR".equals(summary.statusFlag) ? "ic_message_unread" : "ic_message_read"), "drawable", mContext.getPackageName()), 0, 0, 0);
                holder.practiceLang.setText(summary.title);

                holder.nativeLang.setVisibility(View.GONE);

                holder.requestOrAcceptOrDisconnect.setText("");
                // The summary replaces the idx tag set above, so the button ends up carrying the
                // whole summary, as it does for the other row types.
                holder.requestOrAcceptOrDisconnect.setTag(summary);
            } else if (mRowType.equals(RowType.PARTNER)) {
                holder.ratingPractice.setVisibility(View.VISIBLE);
                holder.ratingPractice.setRating(summary.practiceLevel != null ? summary.practiceLevel : 0);
                if(TextUtils.isEmpty(summary.tags)) {
                    holder.tagView.setVisibility(View.GONE);
                }else {
                    holder.tagView.setVisibility(View.VISIBLE);

                    holder.tagView.setChipList(ChipView.extractHashTagTest(summary.tags));
                }

                // Partner rows get a letter button with a message icon, which onClick routes to
                // the message listener.
                holder.requestOrAcceptOrDisconnect.setOnClickListener(this);
                holder.requestOrAcceptOrDisconnect.setVisibility(View.VISIBLE);
                holder.requestOrAcceptOrDisconnect.setText(R.string.letter);
                holder.requestOrAcceptOrDisconnect.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("ic_message", "drawable", mContext.getPackageName()), 0, 0, 0);
                holder.requestOrAcceptOrDisconnect.setTag(summary);

                // The local time is shown again because a recycled message row may have hidden it.
                holder.localtime.setVisibility(View.VISIBLE);
                holder.lastDate.setVisibility(View.GONE);
            }

            // On the first tab, start a chat with the user whose request was just accepted
            if (mAcceptUserId != null && mCurrentTab == 0) {
                // userId is compared with equals, so boxed Long values match by value. The
                // callback fires on every bind of this row while the id stays set, since nothing
                // in this adapter clears it.
                if (summary.userId.equals(mAcceptUserId)) {
                    if (mChatStartListener != null) {
                        mChatStartListener.onAcceptStartChat(summary);
                    }
                }
            }
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        // Only the two button ids are handled. For btn_accept_request the tag is the bound
        // summary, and the current row type picks the call: REQUEST sends userId, MESSAGE_RECEIVE
        // sends idx to the accept listener, and PARTNER sends userId and name to the message
        // listener.
        switch (v.getId()) {
            case R.id.btn_accept_request:
                ExchangePenpalSummary view = (ExchangePenpalSummary)v.getTag();
                if (mRequestListener != null && mRowType.equals(RowType.REQUEST)) {
                    mRequestListener.onPenpalRequest(view.userId);
                }
                if (mAcceptListener != null
                        && mRowType.equals(RowType.MESSAGE_RECEIVE)) {
                    mAcceptListener.onPenpalAccept(view.idx);
                }
                if(mMessageListener != null && mRowType.equals(RowType.PARTNER)) {
                    mMessageListener.onPenpalMessage(view.userId, view.name);
                }
                break;

            case R.id.btn_reject:
                if (mRejectListener != null) {
                    // The reject button's tag is read as an Integer id.
                    mRejectListener.onPenpalReject((Integer) v.getTag());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds one row's child views, looked up once when the row is inflated.
     */
    private static class ViewHolder {
        public TextClock2 localtime;
        public TextView practiceLang;
        public TextView nativeLang;
        public TextView name;
        public TextView age;
        public ChipView tagView;
        public NetworkImageView image;
        public Button requestOrAcceptOrDisconnect;
        public Button reject;
        public TextView lastDate;
        public RatingBar ratingPractice;
    }

    /**
     * Opens MyPageActivity when the row belongs to the signed-in account's own user; otherwise it
     * opens UserStoryActivity with the row's userId under the "userId" extra. Each call replaces
     * the earlier listener, so only the latest bound summary is used.
     */
    private void makeUserStoryLinkable(View view, final ExchangePenpalSummary value) {
        view.setClickable(true);
        view.setBackgroundResource(R.drawable.selector_items_bg);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAccount.userId != null && mAccount.userId.equals(value.userId)) {
                    final Intent i = new Intent(mContext, MyPageActivity.class);
                    mContext.startActivity(i);

                } else {
                    final Intent i = new Intent(mContext, UserStoryActivity.class);
                    i.putExtra("userId", value.userId);
                    mContext.startActivity(i);
                }
            }
        });
    }
}
