/*
 * Shows birthday rows, each with a network-loaded profile thumbnail, a name, a relative birth
 * date, an age and a flag. The isToday flag passed at construction chooses which age helper and
 * string format are used. The context must be an Activity, because the image loader is taken from
 * its application.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.BirthDaySummary;
import com.velvonia.app.mgf.util.AgeUtil;
import com.velvonia.app.mgf.util.DateUtil;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.Locale;

public class BirthDayAdapter extends BaseLazyLoadAdapter<BirthDaySummary> implements View.OnClickListener {
    private Context mContext;
    private ImageLoader mImageLoader;
    private boolean isToday = false;

    public BirthDayAdapter(Context context, boolean isToday) {
        this.mContext = context;
        mImageLoader = getApp().getImageLoader();
        // Starting with an empty list lets getCount work before any setItems call.
        this.mItems = Lists.newArrayList();
        this.isToday = isToday;
    }

    private TalkApp getApp() {
        return (TalkApp) ((Activity) mContext).getApplication();
    }

    @Override
    public int getCount() {
        // getCount follows getItems, which may be the filtered list, while getItem reads mItems
        // directly.
        return getItems().size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position is used as the id that the base class hands to its lazy-load listeners.
        return i;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        super.getView(position, view, viewGroup);
        ViewHolder viewHolder;

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.row_birthday, null);
            viewHolder = new ViewHolder();
            viewHolder.image = (NetworkImageView) view.findViewById(R.id.image);
            // The placeholder is set only when the row is first inflated; a recycled row keeps its
            // image until setImageUrl replaces it.
            viewHolder.image.setImageResource(R.drawable.ic_profile_default);
            viewHolder.name = (TextView) view.findViewById(R.id.name);
            viewHolder.birthday = (TextView) view.findViewById(R.id.birthday_date);
            viewHolder.age = (TextView) view.findViewById(R.id.age);
            viewHolder.nation = (ImageView) view.findViewById(R.id.nation_flag);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        BirthDaySummary row = (BirthDaySummary) getItem(position);

        viewHolder.name.setText(row.name);
        // row.birthday is treated as epoch milliseconds and formatted relative to the current
        // time, with the date and year shown.
        viewHolder.birthday.setText(String.valueOf(DateUtils.getRelativeTimeSpanString(row.birthday, new Date().getTime(), 0, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)));
        // Today's list passes AgeUtil's value straight into the format, while other lists format
        // DateUtil's integer age as a string.
        if(isToday) {
            viewHolder.age.setText(mContext.getString(R.string.age_today_format, AgeUtil.getRealAge(row.birthday)));
        }else{
            viewHolder.age.setText(mContext.getString(R.string.age_format, String.valueOf(DateUtil.getIntAge(row.birthday))));
        }

        // A null nation or a missing drawable throws, and the exception is caught, so the flag is
        // cleared.
        try {
            viewHolder.nation.setImageDrawable(mContext.getResources().getDrawable(mContext.getResources().getIdentifier(row.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName())));
        } catch (Exception e) {
            viewHolder.nation.setImageDrawable(null);
        }

        // Volley's NetworkImageView drops the previous request when a recycled row is given a new
        // URL, so a thumbnail does not land in the wrong row.
        viewHolder.image.setImageUrl(String.format("https://cdn.service.example/userProfile/%s/photo_thumb", row.userId), mImageLoader);

        return view;
    }

    private class ViewHolder {
        public NetworkImageView image;
        public TextView name, birthday, age;
        public ImageView nation;

    }
}
