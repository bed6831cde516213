/*
 * Lists users as rows built on BaseLazyLoadAdapter, which owns the item list returned by getItems
 * and calls onFilterRequest to filter it by name. The type fixed at construction chooses what each
 * row shows: type 1 shows a display button and the last login time, type 2 shows the message and
 * write time, and any other type shows the introduction and write time. Tapping a thumbnail opens
 * the viewer's own page or that user's story, and the display button passes the row's userId to
 * OnDisplayClickedListener. removeItem deletes an entry by userId and redraws.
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
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.MyPageSummary;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.DateUtil;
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

public class MyPageAdapter extends BaseLazyLoadAdapter<MyPageSummary> implements View.OnClickListener {

    private int mCurrentType;
    private Context mContext;
    private ImageLoader mImageLoader;
    private OnDisplayClickedListener mDisplayListener;
    private List<LanguagesResource> mLanguageList;

    private Account mAccount;

    public interface OnDisplayClickedListener {
        void onDisplayClicked(final long userId);
    }

    /**
     * A null context returns early and leaves every field unset; getCount then reports 0, so no
     * row is ever built. A non-null context must be an Activity.
     */
    public MyPageAdapter(Context context, int type) {
        if(context == null)
            return;

        mCurrentType = type;
        mContext = context;
        TalkApp app = (TalkApp) ((Activity) mContext).getApplication();
        mImageLoader = app.getImageLoader();
        mAccount = Account.getSavedAccount(context);
    }

    public void setOnDisplayListener(OnDisplayClickedListener listener) {
        mDisplayListener = listener;
    }

    public void setLanguageList(List<LanguagesResource> mLanguageList) {
        this.mLanguageList = mLanguageList;
        notifyDataSetChanged();
    }

    @Override
    protected List<MyPageSummary> onFilterRequest(final CharSequence constraint, List<MyPageSummary> collection) {
        Predicate<MyPageSummary> query = new Predicate<MyPageSummary>() {
            @Override
            public boolean apply(@Nullable final MyPageSummary user) {
                return user != null && user.name != null && user.name.contains(constraint);
            }
        };

        return Lists.newArrayList(Collections2.filter(collection, query));
    }

    @Override
    public int getCount() {
        // Reports no rows when there is no context or the base class has no items yet.
        return (mContext == null || getItems() == null) ? 0 : getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the users' userIds rather than positions.
        return getItems().get(position).userId;
    }

    /**
     * Removes at most one entry, the first with a matching userId, directly from the list that
     * getItems returns.
     */
    public void removeItem(long userId) {
        Iterator<MyPageSummary> iterator = getItems().iterator();
        while(iterator.hasNext()){
            if(userId == iterator.next().userId){
                iterator.remove();
                break;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The base getView runs first with the same arguments; the view it returns is discarded
        // and this method builds its own row.
        super.getView(position, view, parent);
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.row_mypage, null);
            holder = new ViewHolder();
            holder.image = view.findViewById(R.id.image);
            holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
            holder.image.setErrorImageResId(R.drawable.ic_profile_default);
            holder.name = view.findViewById(R.id.name);
            holder.age = view.findViewById(R.id.age);
            holder.greeting = view.findViewById(R.id.greeting);
            holder.display = view.findViewById(R.id.btn_display);
            holder.lastDate = view.findViewById(R.id.last_date);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        MyPageSummary data = getItems().get(position);
        holder.name.setText(data.name);
        holder.image.setTag(data);

        // A birthday of 0 is treated as unknown and clears the age text.
        if(data.birthday != 0)
            holder.age.setText(DateUtil.getAge(data.birthday));
        else
            holder.age.setText("");

        // Flag drawable is looked up by the lower-cased nation code
        if(data.nation != null){
            // A nation code with no matching drawable gives id 0, which shows no flag.
            int resId = mContext.getResources().getIdentifier(data.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName());
            holder.name.setCompoundDrawablesWithIntrinsicBounds(resId ,0, 0,0);
        } else {
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0 ,0, 0,0);
        }

        holder.image.setImageUrl(String.format("https://cdn.example/userProfile/%s/photo_thumb", data.userId), mImageLoader);
        makeUserStoryLinkable(holder.image, data);

        // Type 1 shows the display button and the login time in the greeting line, and hides the
        // last-date line.
        if (1 == mCurrentType){
            holder.display.setVisibility(View.VISIBLE);
            holder.lastDate.setVisibility(View.GONE);
            holder.greeting.setText(DateFormats.getRelativeTime(data.loginDtmLong));
        } else {
            holder.display.setVisibility(View.GONE);
            holder.lastDate.setVisibility(View.VISIBLE);
            holder.lastDate.setText(DateFormats.getRelativeTime(data.writeDtm));
            // Type 2 shows the stored message; any other type shows the introduction text.
            if (2 == mCurrentType){
                holder.greeting.setText(data.msg);
            } else {
                holder.greeting.setText(data.introduce);
            }
        }

        // The boxed userId stored here is read back and unboxed in onClick.
        holder.display.setTag(data.userId);
        holder.display.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
       if(view.getId() == R.id.btn_display) {
           // The tag holds the userId set in getView, unboxed to long for the listener.
           mDisplayListener.onDisplayClicked((long) view.getTag());
        }

    }

    private void makeUserStoryLinkable(View view, final MyPageSummary value) {
        // Makes the thumbnail clickable with a selector background so a tap shows feedback.
        view.setClickable(true);
        view.setBackgroundResource(R.drawable.selector_items_bg);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved account's userId is compared with the row's; a match opens the
                // viewer's own MyPageActivity, anything else opens UserStoryActivity with the
                // row's userId.
                if(mAccount.userId != null && mAccount.userId.equals(value.userId)) {
                    Intent myPageIntent = new Intent(mContext, MyPageActivity.class);
                    mContext.startActivity(myPageIntent);
                } else {
                    Intent storyIntent = new Intent(mContext, UserStoryActivity.class);
                    storyIntent.putExtra("userId", value.userId);
                    mContext.startActivity(storyIntent);
                }
            }
        });
    }

    private static class ViewHolder {
        public NetworkImageView image;
        public TextView name;
        public TextView age;
        public TextView greeting;
        public Button display;
        public TextView lastDate;
    }
}
