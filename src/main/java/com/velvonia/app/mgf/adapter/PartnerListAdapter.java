/*
 * Shows language-exchange partners as lazily loaded rows, each with photo, flag, local clock,
 * native and practice languages, online status, age, manner score, practice level and hash tags.
 * getView fills a recycled row from the item at its position, using a holder cached in the row's
 * tag. Tapping the photo opens the viewer's own page or the partner's story. Name filtering and
 * single-item removal change the item list held by the base adapter.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.TextClock2;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ExchangePenpalSummary;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.TagUtil.ChipView;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.api.client.util.Lists;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

public class PartnerListAdapter extends BaseLazyLoadAdapter<ExchangePenpalSummary> implements View.OnClickListener {

    private Context mContext;
    private ImageLoader mImageLoader;
    private Account mAccount;


    /**
     * A null context leaves all fields unset, and getCount then returns 0. Otherwise the context
     * must be an Activity whose application is TalkApp, or the casts below throw.
     */
    public PartnerListAdapter(Context context) {
        super();

        if (context == null)
            return;

        mContext = context;
        mImageLoader = ((TalkApp) ((Activity) context).getApplication()).getImageLoader();
        mAccount = Account.getSavedAccount(context);

    }

    @Override
    protected List<ExchangePenpalSummary> onFilterRequest(final CharSequence constraint, List<ExchangePenpalSummary> oriList) {
        return Lists.newArrayList(Collections2.filter(oriList, new Predicate<ExchangePenpalSummary>() {
            @Override
            public boolean apply(@Nullable ExchangePenpalSummary input) {
                return input != null && input.name != null &&
                        input.name.contains(constraint);
            }
        }));
    }

    @Override
    public int getCount() {
        // Returns 0 until both a context and an item list exist.
        if (mContext != null && getItems() != null) {
            return getItems().size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The user id doubles as row id and as the key removeItem searches for.
        return getItems().get(position).userId;
    }

    /**
     * Stops after the first matching user id. Notifies even when nothing matched.
     */
    public void removeItem(long userId) {
        Iterator<ExchangePenpalSummary> iter = getItems().iterator();
        while (iter.hasNext()) {
            if (userId == iter.next().userId) {
                iter.remove();
                break;
            }
        }
        super.notifyDataSetChanged();
    }

    private static class ViewHolder {
        public NetworkImageView image;
        public TextClock2 localtime;
        public TextView name;
        public TextView age;
        public TextView language;
        public TextView onOffline;
        public TextView manner;
        public RatingBar rating;
        public TextView ratingCnt;
        public ChipView tagView;
        public RatingBar ratingPractice;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base getView runs for its side effects. Its returned view is discarded.
        super.getView(position, convertView, parent); // for more event

        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_partner_list, null);
            holder = new ViewHolder();
            holder.tagView = (ChipView) convertView.findViewById(R.id.tag_view);
            holder.image = (NetworkImageView) convertView.findViewById(R.id.image);
            holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
            holder.image.setErrorImageResId(R.drawable.ic_profile_default);
            holder.localtime = (TextClock2) convertView.findViewById(R.id.local_time);
            holder.language = (TextView) convertView.findViewById(R.id.language);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.age = (TextView) convertView.findViewById(R.id.age);
            holder.onOffline = (TextView) convertView.findViewById(R.id.on_offline);
            holder.ratingPractice = (RatingBar) convertView.findViewById(R.id.practice_level);
            holder.manner = (TextView) convertView.findViewById(R.id.manner);
            holder.rating = (RatingBar) convertView.findViewById(R.id.rating);
            holder.ratingCnt = (TextView) convertView.findViewById(R.id.rating_cnt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ExchangePenpalSummary value = getItems().get(position);


        // The row's clock is switched to the partner's time zone on each bind, so a recycled row
        // shows the right local time.
        holder.localtime.setTimeZone(value.timeZone);


        holder.name.setText(value.name);
        holder.image.setTag(value);

        // Native and practice codes are joined and uppercased. For example, "ko" and "en" show as
        // "KO > EN".
        holder.language.setText((value.nativeLang + " > " + value.practiceLang).toUpperCase());
        // Only the exact value "Y" counts as online. Null or any other value shows the offline
        // icon and text. Both branches set the icon, so recycled rows never keep the old one.
        if (value.onlineYn != null && "Y".equals(value.onlineYn)) {
            holder.onOffline.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("search_online", "drawable", mContext.getPackageName()), 0, 0, 0);
            holder.onOffline.setText(mContext.getString(R.string.online));
        } else {
            holder.onOffline.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier("search_offline", "drawable", mContext.getPackageName()), 0, 0, 0);
            holder.onOffline.setText(mContext.getString(R.string.offline));
        }

        // Average rating is score over countUser. For example, a score of 14 from 4 users gives
        // 3.5, shown as "3.5" with a dot in every locale because of Locale.US.
        String point = "0.0";
        if (value.score != 0) {
            point = String.format(Locale.US, "%.1f", (float) value.score / value.countUser);
        }
        holder.manner.setText(point);

        float stars = 0f;
        if (value.score != 0) {
            stars = (float) value.score / value.countUser;
        }
        holder.rating.setRating(stars);
        holder.ratingCnt.setText(String.valueOf(value.countUser));


        // A birthday of 0 clears the age text so a reused row does not show the previous partner's
        // age.
        if (value.birthday != 0) {
            holder.age.setText(DateUtil.getAge(value.birthday));
        } else {
            holder.age.setText("");
        }

        // The nation code, lowercased, names the flag drawable. An unknown code resolves to 0,
        // which shows no flag.
        if (value.nation != null) {
            String nation = value.nation.toLowerCase(Locale.US);
            holder.name.setCompoundDrawablesWithIntrinsicBounds(
                    mContext.getResources().getIdentifier(nation, "drawable", mContext.getPackageName()), 0, 0, 0);
        } else {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        holder.image.setImageUrl(String.format("https://media.example/userProfile/%s/photo_thumb", value.userId), mImageLoader);

        // Rebinding the listener each time keeps a recycled photo pointing at the current partner.
        makeUserStoryLinkable(holder.image, value);

        // A missing practice level shows as zero stars.
        holder.ratingPractice.setVisibility(View.VISIBLE);
        holder.ratingPractice.setRating(value.practiceLevel != null ? value.practiceLevel : 0);

        // Empty or null tags hide the chip view. The other branch must set it visible again,
        // because a recycled row may have been hidden. The chips come from hash tags extracted
        // from the tags text and are kept on one line.
        if (TextUtils.isEmpty(value.tags)) {
            holder.tagView.setVisibility(View.GONE);
        } else {
            holder.tagView.setVisibility(View.VISIBLE);
            holder.tagView.setSingleLine(true);
            holder.tagView.setChipList(ChipView.extractHashTagTest(value.tags));
        }


        return convertView;
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    /**
     * Replaces any earlier click listener on the photo. The viewer's own userId opens the viewer's
     * own page. Any other id opens the partner's story, which receives the id as the "userId"
     * extra.
     */
    private void makeUserStoryLinkable(View view, final ExchangePenpalSummary value) {
        view.setClickable(true);
        view.setBackgroundResource(R.drawable.selector_items_bg);
        view.setOnClickListener(new View.OnClickListener() {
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
}
