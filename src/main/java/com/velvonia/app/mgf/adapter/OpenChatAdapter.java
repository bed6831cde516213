/*
 * Shows open chat rooms as lazily loaded rows, each with the host's photo, flag, age, gender icon,
 * topic and a manner score. getView fills a recycled row from the item at its position. It builds
 * a tag line from category, language and age codes, which it maps to display names using the lists
 * given to setTermItem. Tapping the photo opens the viewer's own page or the other user's story.
 * Name filtering and single-item removal change the item list held by the base adapter.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.OpenChatList;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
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

public class OpenChatAdapter extends BaseLazyLoadAdapter<OpenChatList> implements View.OnClickListener {

    private Context mContext;
    private ImageLoader mImageLoader;
    private Account mAccount;
    private List<LanguagesResource> mLangList;
    private List<String> mCategoryCodeList;
    private List<String> mCategoryNameList;
    private List<String> mAgeCodeList, mAgeNameList;

    /**
     * A null context leaves every field unset. getCount then reports 0, so no row is ever bound
     * without a context.
     */
    public OpenChatAdapter(Context context) {
        super();

        if (context == null)
            return;

        mContext = context;
        // The context must be an Activity whose application is TalkApp, or these casts throw.
        mImageLoader = ((TalkApp) ((Activity) context).getApplication()).getImageLoader();
        mAccount = Account.getSavedAccount(context);

    }

    /**
     * Keeps items whose name contains the constraint, matching case by case. The filtered view is
     * copied into a new list, so later changes to oriList do not show through.
     */
    @Override
    protected List<OpenChatList> onFilterRequest(final CharSequence constraint, List<OpenChatList> oriList) {
        return Lists.newArrayList(Collections2.filter(oriList, new Predicate<OpenChatList>() {
            @Override
            public boolean apply(@Nullable OpenChatList input) {
                return input != null && input.name != null &&
                        input.name.contains(constraint);
            }
        }));
    }

    /**
     * Returns 0 while there is no context or no item list yet, so the list shows empty instead of
     * failing.
     */
    @Override
    public int getCount() {
        if (mContext != null && getItems() != null) {
            return getItems().size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    /**
     * The row id is the user id, which is also the key removeItem matches on.
     */
    @Override
    public long getItemId(int position) {
        return getItems().get(position).userId;
    }

    /**
     * Removes only the first item with this user id, then notifies so the list redraws. If no item
     * matches, the list is unchanged but is still redrawn.
     */
    public void removeItem(long userId) {
        Iterator<OpenChatList> iter = getItems().iterator();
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
        public TextView name;
        public TextView age;
        public ImageView gender;
        public TextView terms;
        public TextView topic;
        public TextView manner;
        public RatingBar rating;
        public TextView ratingCnt;
    }

    /**
     * Must be called before any row whose item has a category, language or age code is bound,
     * because getView reads all five lists for those codes.
     */
    public void setTermItem(List<String> mCategoryCodeList, List<String> mCategoryNameList,
                            List<LanguagesResource> mLangList, List<String> ageCodeList, List<String> ageNameList){

        this.mCategoryCodeList = mCategoryCodeList;
        this.mCategoryNameList = mCategoryNameList;
        this.mLangList = mLangList;
        this.mAgeCodeList = ageCodeList;
        this.mAgeNameList = ageNameList;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter's getView runs first. Its returned view is ignored, and this method
        // inflates or reuses its own row.
        super.getView(position, convertView, parent); // for more event

        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_openchat, null);
            holder = new ViewHolder();

            holder.image = (NetworkImageView) convertView.findViewById(R.id.image);
            holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
            holder.image.setErrorImageResId(R.drawable.ic_profile_default);
            holder.terms = (TextView) convertView.findViewById(R.id.tag_view);
            holder.topic = (TextView) convertView.findViewById(R.id.topic);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.age = (TextView) convertView.findViewById(R.id.age);
            holder.manner = (TextView) convertView.findViewById(R.id.manner);
            holder.rating = (RatingBar) convertView.findViewById(R.id.rating);
            holder.ratingCnt = (TextView) convertView.findViewById(R.id.rating_cnt);
            holder.gender = (ImageView) convertView.findViewById(R.id.gender);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final OpenChatList value = getItems().get(position);
        holder.name.setText(value.name);
        holder.image.setTag(value);

        // The average is score divided by countUser in float. For example, a score of 9 from 2
        // users gives 4.5, shown as "4.5". Locale.US keeps the decimal point a dot in every
        // locale.
        String point = "0.0";
        if (value.score != 0) {
            point = String.format(Locale.US, "%.1f", (float) value.score / value.countUser);
        }
        holder.manner.setText(point);

        // The same average drives the star bar, so the text and the stars always agree.
        float stars = 0f;
        if (value.score != 0) {
            stars = (float) value.score / value.countUser;
        }
        holder.rating.setRating(stars);
        holder.ratingCnt.setText(String.valueOf(value.countUser));


        // The age is cleared when the birthday is 0, so a recycled row does not keep the previous
        // user's age.
        if (value.birthday != 0) {
            holder.age.setText(DateUtil.getAge(value.birthday));
        } else {
            holder.age.setText("");
        }

        // Pieces are joined with "ㆍ", which yields text such as "category ㆍ language ㆍ age". Any
        // missing code just drops its piece.
        StringBuffer termStr = new StringBuffer();
        // category
        if (value.categoryCd != null) {
            // Names are read one slot after their code's index. A code at index 2 maps to name 3.
            // An unknown code gives -1 + 1 = 0, the first name.
            termStr.append(mCategoryNameList.get(mCategoryCodeList.indexOf(value.categoryCd) + 1));
        }
        // languageCd : cd_lang
        if (value.languageCd != null) {
            termStr.append("ㆍ");
            termStr.append(TranslateExecutor.getDisplayNameByCode(mLangList, value.languageCd));
        }
        // age
        if(value.age != null) {
            termStr.append("ㆍ");
            // An age code not in the list becomes index 0 and shows the "all" string. Otherwise
            // the name is taken one slot after the code, as with categories.
            int index = mAgeCodeList.indexOf(value.age) == -1 ? 0 : mAgeCodeList.indexOf(value.age) + 1;
            termStr.append(index == 0 ? mContext.getString(R.string.all) : mAgeNameList.get(index));
        }
        // gender
        if (value.genderFlag != null){
            // "M" and "F" match in either case. Any other value, or null, shows the everyone icon,
            // so every bind sets some icon on a recycled row.
            if ("M".equalsIgnoreCase(value.genderFlag)){
                holder.gender.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_male_enabled_openchat));
            } else if ("F".equalsIgnoreCase(value.genderFlag)){
                holder.gender.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_female_enabled_openchat));
            } else {
                holder.gender.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_everyone_enabled_openchat));
            }
        } else {
            holder.gender.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_everyone_enabled_openchat));
        }

        holder.terms.setText(termStr);
        holder.topic.setText(value.topic);

        // The lowercased nation code is used as a drawable name, for example "KR" becomes "kr".
        // getIdentifier returns 0 when no such drawable exists, and 0 draws nothing.
        if (value.nation != null) {
            String nation = value.nation.toLowerCase(Locale.US);
            holder.name.setCompoundDrawablesWithIntrinsicBounds(
                    mContext.getResources().getIdentifier(nation, "drawable", mContext.getPackageName()), 0, 0, 0);
        } else {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The thumbnail URL is built from the user id. The default and error images set at
        // inflation cover loading and failure.
        holder.image.setImageUrl(String.format("https://media.example/userProfile/%s/photo_thumb", value.userId), mImageLoader);

        // Called on each bind so the click handler always points to the item now shown, not to the
        // one the recycled row held before.
        makeUserStoryLinkable(holder.image, value);

        return convertView;
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    /**
     * Each call replaces the view's previous click listener. The handler compares the saved
     * account's userId with the row's userId to choose between the viewer's own page and the other
     * user's story, which receives the id as the "userId" extra.
     */
    private void makeUserStoryLinkable(View view, final OpenChatList value) {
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
