/*
 * Shows a list of gifts, each row a gift picture with an optional count badge; tapping the picture
 * reports that gift's code to a registered listener. setItems swaps in the backing list and
 * refreshes the view, and getView builds or reuses rows through a ViewHolder kept in each row's
 * tag. getView also stores the gift code as the image's tag, which is what onClick later reads
 * back. The row layout is fixed by the isUserStory flag given at construction.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.Gift;
import com.velvonia.app.mgf.me.Gifts;
import com.android.volley.toolbox.ImageLoader;
import com.google.api.client.util.Lists;

import java.util.List;

public class GiftAdapter extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private ImageLoader mImageLoader;
    private List<Gift> mGifts;
    private OnPhotoItemClickListener mItemClickListener;

    private boolean mIsUserStory = false;

    private Long mUserId;

    public interface OnPhotoItemClickListener {
        public void onPhotoClicked(String giftCd);
    }

    /**
     * The context must be an Activity, because getApp casts it to reach the application's image
     * loader; the saved account is also read here.
     */
    public GiftAdapter (Context context) {
        mContext = context;
        mImageLoader = getApp().getImageLoader();
        mGifts = Lists.newArrayList();
        mUserId = Account.getSavedAccount(mContext).userId;
    }

    /**
     * Same setup as the one-argument constructor; isUserStory chooses the row layout that getView
     * inflates.
     */
    public GiftAdapter (Context context, boolean isUserStory) {
        mContext = context;
        mImageLoader = getApp().getImageLoader();
        mGifts = Lists.newArrayList();
        mIsUserStory = isUserStory;
        mUserId = Account.getSavedAccount(mContext).userId;
    }

    @Override
    public void onClick(View view) {
        if(mItemClickListener != null){
            // The tag is the gift code that getView put on the image; a view carrying no code is
            // ignored.
            String giftCd = (String) view.getTag();
            if(giftCd != null)
                mItemClickListener.onPhotoClicked(giftCd);
        }
    }

    /**
     * The list is kept by reference, not copied, so getCount and getView read whatever the
     * caller's list holds.
     */
    public void setItems (List<Gift> gifts) {
        mGifts = gifts;
        notifyDataSetChanged();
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

    /**
     * Positions double as ids, so ids change whenever the list is replaced or reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(mIsUserStory ? R.layout.row_userstory_gift : R.layout.row_gift, null);
            holder = new ViewHolder();
            holder.image = view.findViewById(R.id.image);
            holder.count = view.findViewById(R.id.count);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Gift gift = (Gift) getItem(position);
        holder.image.setTag(gift.giftCd);
        holder.image.setOnClickListener(this);
        // The badge appears only for a positive count: giftCnt 3 shows "3", while 0 or a negative
        // count hides it with GONE.
        if(gift.giftCnt > 0){
            holder.count.setVisibility(View.VISIBLE);
            holder.count.setText(String.valueOf(gift.giftCnt));

        } else {
            holder.count.setVisibility(View.GONE);
        }

        // Reset to the default drawable before Gifts.setGiftImage, so a recycled row starts from
        // the placeholder rather than the previous gift's picture.
        holder.image.setImageResource(R.drawable.ic_profile_default);
        Gifts.setGiftImage(holder.image, gift.giftCd, null, mContext);

        return view;
    }

    private class ViewHolder {
        public ImageView image;
        public TextView count;
    }

}
