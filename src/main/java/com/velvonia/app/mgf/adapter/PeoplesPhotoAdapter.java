/*
 * Shows accounts as a grid in a list, with four square cells per list row. getCount turns the
 * account count into a row count. getView reuses row views that cache their four cell views and
 * maps cell (row, column) to account index row*4+column. fillColumn hides the cell, mounts a
 * native ad view, or fills in the photo, the name with the birth year in front, and the flag. Each
 * filled cell keeps its Account in its view tag, and onClick passes that tag to the registered
 * listener. The context must be an Activity, because the image loader comes from its application
 * object.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PeoplesPhotoAdapter extends BaseLazyLoadAdapter<Account>
        implements View.OnClickListener{
    // Array
    private static final int COLUMN_COUNT = 4;

    // Android
    private Context mContext;
    private ImageLoader mImageLoader;
    /**
     * One Calendar is reused for every cell to turn birthday millis into a year, and each call
     * overwrites its time.
     */
    private Calendar mCalendar;

    // Model
    private OnPeopleClickListener mPeopleClickListener;

    public interface OnPeopleClickListener {
        void onPeopleClicked(Account account);
    }

    private class ViewHolder {
        public ImmutableList<View> columns;
    }

    public PeoplesPhotoAdapter(Context context) {
        this.mContext = context;
        mCalendar = Calendar.getInstance();
        mImageLoader = getApp().getImageLoader();
        setItems(new ArrayList<Account>());
    }

    /**
     * The constructor calls this, so building the adapter with a non-Activity context throws
     * ClassCastException there.
     */
    private TalkApp getApp(){
        return (TalkApp)((Activity) mContext).getApplication();
    }

    public void setOnPeopleClickListener(OnPeopleClickListener listener) {
        mPeopleClickListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // For example, 9 accounts give 9/4 = 2 full rows plus 1 partial row, so 3 rows; 0 accounts
        // give 0 rows.
        int peopleCount = getItems().size();
        // one row per COLUMN_COUNT people, rounded up
        return peopleCount / COLUMN_COUNT + (peopleCount % COLUMN_COUNT == 0 ? 0 : 1);
    }

    @Override
    public Object getItem(int position) {
        // Unlike getView, position here indexes the flat account list directly rather than a row.
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItems().get(position).userId;
    }

    @Override
    public View getView(final int row, View convertView, ViewGroup parent) {
        super.getView(row, convertView, parent);
        View rowView = convertView;
        ViewHolder holder;
        // Only a new row inflates the layout and looks up the four cells; recycled rows get them
        // back from the holder in the tag.
        if (rowView == null) {
            rowView = LayoutInflater.from(mContext).inflate(R.layout.row_people_photo, null);
            holder = new ViewHolder();
            List<View> columns = new ArrayList<View>(COLUMN_COUNT);
            columns.add(rowView.findViewById(R.id.col1));
            columns.add(rowView.findViewById(R.id.col2));
            columns.add(rowView.findViewById(R.id.col3));
            columns.add(rowView.findViewById(R.id.col4));
            holder.columns = ImmutableList.copyOf(columns);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        List<Account> items = getItems();
        // For example, row 2 starts at index 8 and covers 8 to 11; with 10 accounts, cells 10 and
        // 11 fall past the end.
        int start = row * COLUMN_COUNT;
        for (int column = 0; column < COLUMN_COUNT; column++) {
            View columnView = holder.columns.get(column);

            // 기기마다 세로길이가 다를 수 있음 -> 세로길이 가로길이 같도록 변경
            if (columnView.getWidth() != 0){
                // Width is 0 before the first layout pass, so a cell is only made square on a
                // later bind.
                columnView.getLayoutParams().height = columnView.getWidth();
            }

            int index = start + column;
            // Cells past the end are hidden and their tag and listener are cleared, so a recycled
            // cell cannot report the account it showed before.
            if (index >= items.size()) {
                fillColumn(columnView, null);
                columnView.setTag(null);
                columnView.setOnClickListener(null);
            } else {
                Account item = items.get(index);
                fillColumn(columnView, item);
                columnView.setTag(item);
                columnView.setOnClickListener(this);
            }
        }
        return rowView;
    }

    @Override
    public void onClick(View v) {
        if (mPeopleClickListener != null) {
            // The tag is the Account that getView set, or null for a blank cell.
            Account account = (Account) v.getTag();
            if (account != null) {
                mPeopleClickListener.onPeopleClicked(account);
            }
        }
    }

    private void fillColumn(View columnView, Account item) {
        if (item == null) {
            columnView.setVisibility(View.INVISIBLE);
            return;
        } else {
            columnView.setVisibility(View.VISIBLE);
        }

        // contentType 1 marks an ad cell: the photo content is hidden and nativeAd, cast to a
        // View, is shown in ad_view.
        if (item.contentType == 1) {
            columnView.findViewById(R.id.content_view).setVisibility(View.GONE);
            columnView.findViewById(R.id.ad_view).setVisibility(View.VISIBLE);

            if(item.nativeAd != null) {
                // If ad_view already holds this ad as its first child, nothing changes. Otherwise
                // ad_view is emptied and the ad is detached from any old parent before it is
                // added, since a View with a parent makes addView throw IllegalStateException.
                if (((RelativeLayout) columnView.findViewById(R.id.ad_view)).getChildCount() > 0){
                    if(!((RelativeLayout) columnView.findViewById(R.id.ad_view)).getChildAt(0).equals((View)item.nativeAd)){
                        // 중복처리
                        ((RelativeLayout) columnView.findViewById(R.id.ad_view)).removeAllViews();
                        ((RelativeLayout) columnView.findViewById(R.id.ad_view)).removeView((View) item.nativeAd);
                        if(((View)item.nativeAd).getParent() != null){
                            ((RelativeLayout)((View)item.nativeAd).getParent()).removeAllViews();
                        }
                        ((RelativeLayout) columnView.findViewById(R.id.ad_view)).addView((View)item.nativeAd);
                    }
                } else {
                    ((RelativeLayout) columnView.findViewById(R.id.ad_view)).removeAllViews();
                    ((RelativeLayout) columnView.findViewById(R.id.ad_view)).removeView((View) item.nativeAd);
                    if(((View)item.nativeAd).getParent() != null){
                        ((RelativeLayout)((View)item.nativeAd).getParent()).removeAllViews();
                    }
                    ((RelativeLayout) columnView.findViewById(R.id.ad_view)).addView((View)item.nativeAd);
                }
            }
        } else {
            columnView.findViewById(R.id.content_view).setVisibility(View.VISIBLE);
            columnView.findViewById(R.id.ad_view).setVisibility(View.GONE);
            ((RelativeLayout) columnView.findViewById(R.id.ad_view)).removeAllViews();

            FadeInNetworkImageView image = (FadeInNetworkImageView)columnView.findViewById(R.id.image);
            TextView name = (TextView)columnView.findViewById(R.id.name);
            ImageView nation = (ImageView)columnView.findViewById(R.id.nation_flag);

            int year;
            // For example, a birthday in 1990 and the name "Mina" show as "(1990)Mina"; with no
            // birthday only the name shows.
            if( item.birthday != null) {
                mCalendar.setTimeInMillis(item.birthday);
                year = mCalendar.get(Calendar.YEAR);
                name.setText(String.format("(%s)%s", year, item.name));
            } else {
                name.setText(item.name);
            }

            image.setDefaultImageResId(R.drawable.ic_profile_default);
            image.setErrorImageResId(R.drawable.ic_profile_default);

            image.setImageUrl(String.format("https://images.example/userProfile/%s/photo_thumb", item.userId),
                    mImageLoader);

            // The flag drawable is found by the lowercased nation code, so "KR" looks up drawable
            // "kr". getIdentifier returns 0 when there is no match, and resource 0 leaves the flag
            // empty, just like the null case.
            if (item.nation != null) {
                nation.setImageResource(mContext.getResources().getIdentifier(
                        item.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()));
            } else {
                nation.setImageResource(0);
            }
        }
    }
}
