/*
 * Fills a grid with gift tiles, each showing the gift image and its price. Taps on an image pass
 * the Gift stored in that image's tag to the OnGiftItemClickListener. PointGiftListAdapter creates
 * one of these per category row and resets its listener and items on every bind.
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

public class PointGiftItemAdapter extends BaseAdapter implements View.OnClickListener{

    private Context mContext;
    private List<Gift> mGifts;
    private OnGiftItemClickListener mGiftClickListener;

    public interface OnGiftItemClickListener{
        public void onGiftClicked(Gift item);
    }

    public PointGiftItemAdapter(Context ctx){
        mContext = ctx;
        // Starts with an empty list so getCount works before setItems is called.
        mGifts = Lists.newArrayList();
    }

    @Override
    public void onClick(View v){
        if(mGiftClickListener != null){
            // The tag set in getView carries the Gift; a view without one is ignored.
            Gift item = (Gift)v.getTag();
            if(item != null){
                mGiftClickListener.onGiftClicked(item);
            }
        }
    }

    public void setItems(List<Gift> item){
        mGifts = item;
        notifyDataSetChanged();
    }

    private TalkApp getApp(){
        return (TalkApp)((Activity)mContext).getApplication();
    }

    public void setOnGiftClickListener(OnGiftItemClickListener listener){
        mGiftClickListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public int getCount(){
        return mGifts.size();
    }

    @Override
    public Object getItem(int position){
        return mGifts.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    private class ViewHolder {
        public ImageView image;
        public TextView price;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){ // Gift item
        View v = convertView;
        ViewHolder vh;
        if (v == null){
            LayoutInflater vi = LayoutInflater.from(mContext);
            v = vi.inflate(R.layout.layout_point_gift_item, null);

            // The holder is created only for a newly inflated tile and kept in its tag for reuse.
            vh = new ViewHolder();
            vh.image = (ImageView) v.findViewById(R.id.image);
            vh.price = (TextView) v.findViewById(R.id.gift_price);

            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }

        Gift item = (Gift)getItem(position);

        vh.image.setTag(item);
        vh.image.setOnClickListener(this);

        // Price gets a trailing "p", e.g. a price of 50 shows as "50p".
        vh.price.setText(item.price + "p");

        // The default picture is set first so a recycled tile does not keep the previous gift's
        // image while Gifts.setGiftImage handles the new gift code.
        vh.image.setImageResource(R.drawable.ic_profile_default);
        Gifts.setGiftImage(vh.image, item.giftCd, null, mContext);

        return v;
    }

}
