/*
 * Lists gifts for sale, each row a gift picture with a price label; tapping the picture reports
 * the gift's code and price to a registered listener. Rows are built or reused through a
 * ViewHolder kept in the row's tag. The whole Gift object is stored on the image, so onClick can
 * read both values from one tag.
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
import com.velvonia.app.mgf.data.Gift;
import com.velvonia.app.mgf.me.Gifts;
import com.google.api.client.util.Lists;

import java.util.List;

public class GiftShopAdapter extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private List<Gift> mGifts;
    private OnPhotoItemClickListener mItemClickListener;

    public interface OnPhotoItemClickListener {
        public void onPhotoClicked(String giftCd, int price);
    }

    /**
     * The context is assumed to be an Activity wherever getApp casts it.
     */
    public GiftShopAdapter (Context context) {
        mContext = context;
        mGifts = Lists.newArrayList();
    }

    @Override
    public void onClick(View view) {
        if(mItemClickListener != null){
            // The tag is the Gift that getView set; an untagged view is ignored.
            Gift gift = (Gift) view.getTag();
            if(gift != null)
                mItemClickListener.onPhotoClicked(gift.giftCd, gift.price);
        }
    }

    /**
     * The caller's list is kept as is, not copied.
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

    @Override
    public long getItemId(int position) {
        // Positions serve as ids and shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.row_gift_shop, null);
            holder = new ViewHolder();
            holder.image = view.findViewById(R.id.image);
            holder.price = view.findViewById(R.id.gift_price);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Gift gift = (Gift) getItem(position);
        holder.image.setTag(gift);
        holder.image.setOnClickListener(this);
        // Price is shown with a "p" suffix, e.g. price 50 gives "50p".
        holder.price.setText(gift.price + "p");

        // Reset to the placeholder before the gift image is applied, so a reused row never starts
        // from the prior gift's picture.
        holder.image.setImageResource(R.drawable.ic_profile_default);
        Gifts.setGiftImage(holder.image, gift.giftCd, null, mContext);

        return view;
    }

    private class ViewHolder {
        public ImageView image;
        public TextView price;
    }

}
