/*
 * Lists incoming penpal requests in the same row layout as the general penpal adapter, with every
 * row showing Accept and Reject buttons. Both buttons carry the request's idx as their tag, and
 * onClick unboxes that idx and hands it to the accept or reject listener. Language codes become
 * display names through the list given to setLanguageList. The profile image opens either the
 * signed-in user's own page or the requester's story.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.TextClock2;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ExchangePenpalSummary;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.api.client.util.Lists;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

public class ExchangePenpalRequestAdapter extends BaseLazyLoadAdapter<ExchangePenpalSummary> implements View.OnClickListener {
    private Context mContext;

    private ImageLoader mImageLoader;
    private Account mAccount;

    private List<LanguagesResource> mLanguageList;

    private OnAcceptClickedListener mAcceptListener;
    private OnRejectClickedListener mRejectListener;

    /**
     * ctx must be an Activity, because its Application is cast to TalkApp for the shared image
     * loader; a null ctx leaves every field unset and getCount reports zero.
     */
    public ExchangePenpalRequestAdapter(Context ctx) {
        if (ctx == null) return;
        mContext = ctx;

        final TalkApp app = (TalkApp) ((Activity) ctx).getApplication();
        mImageLoader = app.getImageLoader();
        mAccount = Account.getSavedAccount(ctx);
    }

    public void setOnPenpalAcceptListener(OnAcceptClickedListener acceptListener) {
        mAcceptListener = acceptListener;
    }

    public void setOnPenpalRejectListener(OnRejectClickedListener rejectListener) {
        mRejectListener = rejectListener;
    }

    /**
     * Every visible row is rebound because the language labels depend on this list.
     */
    public void setLanguageList(List<LanguagesResource> langs) {
        mLanguageList = langs;
        notifyDataSetChanged();
    }

    /**
     * These nested interfaces are distinct types from the same-named ones in
     * ExchangePenpalAdapter, so a listener written for one adapter cannot be passed to the other.
     */
    public interface OnAcceptClickedListener {
        public void onPenpalAccept(long userId);
    }

    public interface OnRejectClickedListener {
        public void onPenpalReject(long userId);
    }

    @Override
    protected List<ExchangePenpalSummary> onFilterRequest(final CharSequence constraint, List<ExchangePenpalSummary> all) {
        // Copies the lazy filtered view into a new list. The match is a case-sensitive substring
        // test that drops null entries and null names, so "an" keeps "Hannah" but not "Anna".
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
        // The requester's userId is the row id, not the request idx.
        return getItems().get(position).userId;
    }

    /**
     * Matches on userId, not idx, and removes only the first match; the list refreshes even when
     * nothing was removed.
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
        // Called first so the base class sees each requested position; its returned view is
        // discarded.
        super.getView(position, convertView, parent);

        View v = convertView;
        ExchangePenpalRequestAdapter.ViewHolder holder = null;

        // A new row is inflated and its views are cached in a ViewHolder kept as the tag; recycled
        // rows reuse the holder.
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.row_exchange_penpal, null);
            holder = new ExchangePenpalRequestAdapter.ViewHolder();

            holder.image = (NetworkImageView) v.findViewById(R.id.image);
            holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
            holder.image.setErrorImageResId(R.drawable.ic_profile_default);
            holder.localtime = (TextClock2) v.findViewById(R.id.local_time);
            holder.practice = (TextView) v.findViewById(R.id.practice);
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.age = (TextView)v.findViewById(R.id.age);
            holder.natice_lang = (TextView) v.findViewById(R.id.native_lang);
            holder.requestOrAcceptOrDisconnect = (Button) v.findViewById(R.id.btn_accept_request);
            holder.reject = (Button) v.findViewById(R.id.btn_reject);
            holder.lastDate = (TextView) v.findViewById(R.id.last_date);

            holder.requestOrAcceptOrDisconnect.setVisibility(View.GONE);
            holder.reject.setVisibility(View.GONE);

            v.setTag(holder);
        } else {
            holder = (ExchangePenpalRequestAdapter.ViewHolder) v.getTag();
        }

        final ExchangePenpalSummary value = getItems().get(position);
        holder.localtime.setTimeZone(value.timeZone);
        holder.name.setText(value.name);
        holder.image.setTag(value);
        // Each language line is the label string, a space, then the display name looked up in
        // mLanguageList.
        holder.practice.setText(String.format("%s %s", mContext.getString(R.string.practicing_colon), TranslateExecutor.getDisplayNameByCode(mLanguageList, value.practiceLang)));
        holder.natice_lang.setText(String.format("%s %s", mContext.getString(R.string.native_colon), TranslateExecutor.getDisplayNameByCode(mLanguageList, value.nativeLang)));

        // A birthday of 0 is treated as absent, so the text is cleared for recycled rows.
        if(value.birthday != 0) {
            holder.age.setText(DateUtil.getAge(value.birthday));
        } else {
            holder.age.setText("");
        }

        if (value.nation != null) {
            // The lowercased nation code is looked up as a drawable name; a missing drawable gives
            // id 0, which shows no icon.
            holder.name.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(value.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()), 0, 0, 0);
        } else {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        holder.image.setImageUrl(String.format("https://images.example/userProfile/%s/photo_thumb", value.userId), mImageLoader);
        makeUserStoryLinkable(holder.image, value);

        // Every row shows both buttons, each tagged with the request idx rather than the userId,
        // so the listeners receive idx values.
        holder.requestOrAcceptOrDisconnect.setVisibility(View.VISIBLE);
        holder.requestOrAcceptOrDisconnect.setText(R.string.accept);
        holder.requestOrAcceptOrDisconnect.setTag(value.idx);

        holder.reject.setVisibility(View.VISIBLE);
        holder.reject.setOnClickListener(this);
        holder.reject.setTag(value.idx);

        // The row shows how long ago the request was made instead of the user's local clock.
        holder.localtime.setVisibility(View.GONE);
        holder.lastDate.setVisibility(View.VISIBLE);
        holder.lastDate.setText(DateFormats.getRelativeTime(value.requestDtm));

        holder.requestOrAcceptOrDisconnect.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Both branches unbox the idx tag to int. The accept branch calls mAcceptListener without
        // a null check, so setOnPenpalAcceptListener must be called before any row can be clicked.
        switch (v.getId()) {
            case R.id.btn_accept_request:
                mAcceptListener.onPenpalAccept((int) v.getTag());
                break;

            case R.id.btn_reject:
                if (mRejectListener != null) {
                    mRejectListener.onPenpalReject((int) v.getTag());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds one row's child views, looked up once at inflation.
     */
    private static class ViewHolder {
        public TextClock2 localtime;
        public TextView practice;
        public TextView natice_lang;
        public TextView name;
        public TextView age;
        public NetworkImageView image;
        public Button requestOrAcceptOrDisconnect;
        public Button reject;
        public TextView lastDate;
    }


    /**
     * Opens MyPageActivity for the signed-in user's own row; otherwise it opens UserStoryActivity
     * with the requester's userId under the "userId" extra. The listener is replaced on every
     * bind.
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
