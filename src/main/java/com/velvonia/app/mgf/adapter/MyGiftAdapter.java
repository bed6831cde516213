/*
 * Shows gift entries, each row with the sender's profile thumbnail, country flag, name, age,
 * relative time, message, gift picture, point value and a story tag. getView binds one Gift to a
 * reused row through a ViewHolder kept in the row's tag and puts the Gift on the thumbnail.
 * onClick reads that Gift back and opens UserStoryActivity for the gift's user. The context must
 * be an Activity, because getApp casts it to reach the image loader.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Gift;
import com.velvonia.app.mgf.me.Gifts;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AgeUtil;
import com.velvonia.app.mgf.util.DateFormats;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.api.client.util.Lists;

import java.util.List;
import java.util.Locale;

public class MyGiftAdapter extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private ImageLoader mImageLoader;
    private List<Gift> mGifts;
    private OnPhotoItemClickListener mItemClickListener;
    private int mTab;

    public interface OnPhotoItemClickListener {
        public void onPhotoClicked(String userId);
    }

    public MyGiftAdapter (Context context) {
        mContext = context;
        mGifts = Lists.newArrayList();
        mImageLoader = getApp().getImageLoader();
    }

    /**
     * Only taps on the thumbnail are handled; the Gift comes from the tag that getView set.
     */
    @Override
    public void onClick(View view) {
       if(view.getId() == R.id.image) {
            Gift gift = (Gift) view.getTag();
            Intent storyIntent = new Intent(mContext, UserStoryActivity.class);
            // The story screen receives the gift's userId under the extra key "userId".
            storyIntent.putExtra("userId", gift.userId);
            mContext.startActivity(storyIntent);
        }

    }

    /**
     * The given list is kept by reference; the rows are redrawn at once.
     */
    public void setItems (List<Gift> gifts) {
        mGifts = gifts;
        notifyDataSetChanged();
    }

    public void setTab (int tab) {
        mTab = tab;
    }

    private TalkApp getApp() {
        return (TalkApp) ((Activity) mContext).getApplication();
    }

    public void setOnPhotoClickListener(OnPhotoItemClickListener listener) {
        mItemClickListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGifts.size();
    }

    @Override
    public Object getItem(int position) {
        return mGifts.get(position);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.row_mygift, null);
            holder = new ViewHolder();
            holder.image = view.findViewById(R.id.image);
            holder.name = view.findViewById(R.id.name);
            holder.age = view.findViewById(R.id.age);
            holder.date = view.findViewById(R.id.date);
            holder.giftImage = view.findViewById(R.id.gift_image);
            holder.story = view.findViewById(R.id.story_tag);
            holder.msg = view.findViewById(R.id.message);
            holder.point = view.findViewById(R.id.point);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Gift gift = (Gift) getItem(position);

        // Flag drawable is looked up by the lower-cased nation code
        if(gift.nation != null){
            // getIdentifier returns 0 when no drawable has that name, and a 0 resource draws no
            // flag; e.g. nation "KR" looks up the drawable "kr".
            int resId = mContext.getResources().getIdentifier(gift.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName());
            holder.name.setCompoundDrawablesWithIntrinsicBounds(resId ,0, 0,0);
        } else {
            // Clears a flag left on a recycled row.
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0 ,0, 0,0);
        }

        holder.name.setText(gift.name);

        // The default drawable shows until the thumbnail loads or when loading yields nothing.
        holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
        // The thumbnail URL is built from the gift's userId and fetched through the shared Volley
        // loader.
        holder.image.setImageUrl(String.format("https://cdn.example/userProfile/%s/photo_thumb", gift.userId), mImageLoader);
        holder.image.setTag(gift);
        holder.image.setOnClickListener(this);

        // A birthday of 0 means unknown and leaves the age empty; otherwise the age is wrapped in
        // parentheses, e.g. "(25)".
        if(gift.birthday != 0)  {
            holder.age.setText("(" + AgeUtil.getRealAge(gift.birthday) + ")");
        } else {
            holder.age.setText("");
        }

        holder.date.setText(DateFormats.getRelativeTime(gift.writeDtm));

        // Null and empty messages both clear the text, so a reused row never keeps an earlier
        // message.
        if(gift.message == null || TextUtils.isEmpty(gift.message)) {
            holder.msg.setText("");
        } else {
            holder.msg.setText(gift.message);
        }

        // Reset to the placeholder before Gifts.setGiftImage applies the gift's picture, so a
        // reused row starts blank.
        holder.giftImage.setImageResource(R.drawable.ic_profile_default);
        Gifts.setGiftImage(holder.giftImage, gift.giftCd, null, mContext);

        // Points get a "p" suffix, e.g. 10 gives "10p".
        holder.point.setText(gift.giftPoint + "p");

        // The story tag shows when type is null or 0; otherwise it is INVISIBLE, which keeps its
        // space in the row layout.
        if(gift.type == null || gift.type == 0)
            holder.story.setVisibility(View.VISIBLE);
        else
            holder.story.setVisibility(View.INVISIBLE);

        return view;
    }

    private class ViewHolder {
        public NetworkImageView image;
        public TextView name;
        public TextView age;
        public TextView date;
        public ImageView giftImage;
        public TextView story;
        public TextView msg;
        public TextView point;
    }

}
