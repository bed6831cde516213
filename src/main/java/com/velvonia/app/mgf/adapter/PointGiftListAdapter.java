/*
 * Lists gift shop categories. Each row has a title with the category name and count, a notice
 * line, and a nested grid of gifts. The grid adapter is created once per inflated row, and every
 * bind gives it the shared click listener and the category's gift list. For the default category
 * the row also works out from the last send time in preferences whether the daily free gift is
 * available. It then shows either a countdown or a free notice and marks every gift in that
 * category.
 */
package com.velvonia.app.mgf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.Gift;
import com.velvonia.app.mgf.data.GiftShop;
import com.velvonia.app.mgf.util.Pref;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PointGiftListAdapter extends BaseAdapter{

    private Context mContext;
    /**
     * Null until setGiftShopList is called; getCount and getItem treat null as empty.
     */
    List<GiftShop> mGiftShopList;
    PointGiftItemAdapter.OnGiftItemClickListener mListener;

    public PointGiftListAdapter(Context ctx){
        mContext = ctx;
    }

    public void setGiftShopList(List<GiftShop> item, PointGiftItemAdapter.OnGiftItemClickListener listener){
        mGiftShopList = item;
        mListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public int getCount(){
        if(mGiftShopList == null)
            return 0;
        return mGiftShopList.size();
    }

    @Override
    public Object getItem(int position){
        if(mGiftShopList != null) {
            return mGiftShopList.get(position);
        }else{
            return null;
        }
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    private class ViewHolder {
        public TextView noticeTextVew;
        public TextView titleTextVew;
        public GridView gridView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View v = convertView;
        ViewHolder vh;

        if (v == null){
            LayoutInflater vi = LayoutInflater.from(mContext);
            v = vi.inflate(R.layout.layout_point_gift_list, null);

            vh = new ViewHolder();
            vh.titleTextVew = (TextView) v.findViewById(R.id.gift_category);
            vh.gridView = (GridView) v.findViewById(R.id.gift_grid);
            vh.noticeTextVew = (TextView) v.findViewById(R.id.gift_notice);

            // Gift Adapter
            PointGiftItemAdapter giftAdapter = new PointGiftItemAdapter(mContext);
            vh.gridView.setAdapter(giftAdapter);

            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }

        GiftShop item = mGiftShopList.get(position);

        // Update Gift Shop Category
        vh.titleTextVew.setText(String.format("%1$s(%2$d)", getGiftCategory(item.categoryCd), item.categoryCnt));
        // Hidden by default so recycled rows of other categories do not keep the free-gift notice.
        vh.noticeTextVew.setVisibility(View.INVISIBLE);

        // Reload data
        PointGiftItemAdapter giftAdapter = ((PointGiftItemAdapter)vh.gridView.getAdapter());
        giftAdapter.setOnGiftClickListener(mListener);
        giftAdapter.setItems(item.gifts);
        vh.gridView.invalidateViews();

        // Gift shop default , with free heart
        if("DEF".equalsIgnoreCase(item.categoryCd)){
            long lastGiftSendTime = (long) Pref.load(mContext, "pref_key_long_gift_time", 0L);
            long lastGiftTime = System.currentTimeMillis() - lastGiftSendTime;
            boolean isFirst = false;
            // A stored time of 0 means no gift sent yet. The countdown shows only when a send
            // happened less than a day ago.
            if(lastGiftSendTime > 0 && lastGiftTime < TimeUnit.DAYS.toMillis(1)){
                // Remaining time plus one minute, so truncating to whole minutes rounds up.
                // Example: a send 10 h 30 min ago gives 13 h 30 min + 1 min, shown as "13:31".
                long leftTime = (TimeUnit.DAYS.toMillis(1) - lastGiftTime) + TimeUnit.MINUTES.toMillis(1);

                long hours = TimeUnit.MILLISECONDS.toHours(leftTime);
                // Whole hours are taken off before converting, so mins stays between 0 and 59.
                leftTime -= TimeUnit.HOURS.toMillis(hours);
                long mins = TimeUnit.MILLISECONDS.toMinutes(leftTime);

                String leftTimStr = String.format("%02d:%02d", hours, mins);
                vh.noticeTextVew.setText(
                        String.format(
                                mContext.getResources().getString(R.string.free_gift_left_time), leftTimStr
                        )
                );
                vh.noticeTextVew.setVisibility(View.VISIBLE);

            }else{

                vh.noticeTextVew.setText(R.string.free_gift);
                vh.noticeTextVew.setVisibility(View.VISIBLE);
                // Reached when no send is stored or at least a day has passed since it.
                isFirst = true;

            }

            // Every gift in the default category gets the same flag, so all are offered free or
            // none are.
            for(Gift free : item.gifts){
                free.isFree = isFirst;
            }
        }

        return v;
    }

    private String getGiftCategory(String category){
        // gift_code and gift_category are parallel arrays: the index of the code equal to category
        // picks the name.
        String[] giftCode = mContext.getResources().getStringArray(R.array.gift_code);
        String[] categoryName = mContext.getResources().getStringArray(R.array.gift_category);

        int catIdx = 0;
        for(String cat : giftCode){
            if(cat.equals(category)){
                return categoryName[catIdx];
            }
            catIdx++;
        }

        // Returned when no code matches, including a null category.
        return "Unknown";

    }
}
