/*
 * Backs a list of ways to earn points, turning each EarnPoint into a row built from row_earn_point
 * with image, title, summary and point text. Rows are recycled through a ViewHolder kept as the
 * view's tag. The invite entry is recognised by its ic_new_invite image, and the saved account's
 * recommend number is coloured red inside its summary.
 */
package com.velvonia.app.mgf.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.EarnPoint;
import com.google.common.collect.Lists;

import java.util.List;

public class EarnPointAdapter extends BaseAdapter {

    private Context mContext;

    private List<EarnPoint> mList;

    public EarnPointAdapter(Context context, List<EarnPoint> list) {
        this.mContext = context;
        this.mList = list;

        // A null list becomes an empty one, so getCount returns 0 and no later call has to check
        // for null.
        if (this.mList == null) {
            this.mList = Lists.newArrayList();
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row's drawable resource id doubles as its item id, so entries sharing an image
        // report the same id.
        return mList.get(i).imageRes;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;

        // A fresh row is inflated and its child views are looked up once; recycled rows reuse the
        // holder kept in the tag.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.row_earn_point, null);

            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) view.findViewById(R.id.image);
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.summary = (TextView) view.findViewById(R.id.summary);
            viewHolder.point = (TextView) view.findViewById(R.id.point);
            viewHolder.extraViewContainer = (FrameLayout) view.findViewById(R.id.extra_view_container);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();

        EarnPoint item = mList.get(i);
        viewHolder.image.setImageResource(item.imageRes);
        viewHolder.title.setText(item.title);
        viewHolder.point.setText(item.point);

        // Only the invite row is matched by its image resource; every other row gets its summary
        // as plain text.
        if (item.imageRes == R.drawable.ic_new_invite) {
            SpannableStringBuilder sb = new SpannableStringBuilder(item.summary);

            if (Account.getSavedAccount(mContext).recommendNum != null) {
                // indexOf finds only the first occurrence; for a summary "Your code: 1234" with
                // recommend number "1234", the index is 11 and the span below covers 11 to 15.
                int mHighlightIndex = item.summary.indexOf(Account.getSavedAccount(mContext).recommendNum);
                if (mHighlightIndex == -1) {
                    viewHolder.summary.setText(item.summary);
                } else {
                    // Highlight the recommend number inside the summary
                    ForegroundColorSpan fcs = new ForegroundColorSpan(
                            mContext.getResources().getColor(R.color.red));
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from spreading onto text inserted
                    // at either edge of the number.
                    sb.setSpan(fcs, mHighlightIndex, mHighlightIndex
                            + Account.getSavedAccount(mContext).recommendNum.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.summary.setText(sb);
                }
            } else {
                viewHolder.summary.setText(item.summary);

            }
        } else {
            viewHolder.summary.setText(item.summary);
        }

        // Clearing the container on every bind stops a recycled row from keeping extra views added
        // for an earlier item.
        viewHolder.extraViewContainer.removeAllViews();

        return view;
    }

    private class ViewHolder {
        public ImageView image;
        public TextView title;
        public TextView summary;
        public TextView point;
        public FrameLayout extraViewContainer;
    }
}
