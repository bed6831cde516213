/*
 * Binds notices to a two-level expandable list, with header notices as groups and the notices
 * filed under each header as its children. Children are found by looking up the header's noticeCd
 * in the child map, so the header list and the map must agree. When the last group row is drawn
 * and more items are expected, the adapter asks the registered listener to load more. The
 * listener's answer decides whether it will ask again. refreshListBy swaps in both collections at
 * once and redraws.
 */
package com.velvonia.app.mgf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.NoticeSummary;
import com.velvonia.app.mgf.util.DateFormats;

import java.util.HashMap;
import java.util.List;

public class NoticeAdapter extends BaseExpandableListAdapter implements View.OnClickListener{

    private Context mContext;
    private List<NoticeSummary> mListDataHeader;  // header items
    // child items keyed by the header's notice code
    private HashMap<Long, List<NoticeSummary>> mListDataChild;
    /**
     * Starts true so the first time the last group is drawn, a load is requested. Only the
     * close-to-end listener's return value or setHasMoreItemsEnd changes it afterwards.
     */
    private boolean mHasMoreItemsEnd = true;
    private BaseLazyLoadAdapter.OnCloseToEndListener mOnCloseToEndListener;

    public NoticeAdapter(Context context, List<NoticeSummary> listDataHeader,
                                 HashMap<Long, List<NoticeSummary>> listChildData) {
        this.mContext = context;
        this.mListDataHeader = listDataHeader;
        this.mListDataChild = listChildData;
    }

    public void setOnCloseToEndListener(BaseLazyLoadAdapter.OnCloseToEndListener onCloseToEndListener) {
        mOnCloseToEndListener = onCloseToEndListener;
    }

    /**
     * Stores the caller's list and map references rather than copies, then notifies so the
     * expandable list rebuilds from the new data.
     */
    public void refreshListBy(List<NoticeSummary> listDataHeader,
                              HashMap<Long, List<NoticeSummary>> listChildData) {
        this.mListDataHeader = listDataHeader;
        this.mListDataChild = listChildData;
        notifyDataSetChanged();
    }

    public BaseLazyLoadAdapter.OnCloseToEndListener getOnCloseToEndListener() {
        return mOnCloseToEndListener;
    }

    public void setHasMoreItemsEnd(boolean bool) {
        mHasMoreItemsEnd = bool;
    }

    /**
     * Two-step lookup: the group position selects a header, its noticeCd selects the child list,
     * and the child position indexes into that list.
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this.mListDataChild.get(this.mListDataHeader.get(groupPosition).noticeCd)
                .get(childPosititon);
    }

    /**
     * Ids are plain positions, which is why hasStableIds reports false. The same id can refer to a
     * different notice after a refresh.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A row is inflated only when there is no recycled view to reuse. The holder stored in the
        // tag spares a findViewById on every later bind.
        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_notice, null);

            holder = new ViewHolder();
            holder.content = (TextView) convertView.findViewById(R.id.content);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NoticeSummary summary = (NoticeSummary) getChild(groupPosition, childPosition);
        holder.content.setText(summary.content);

        return convertView;
    }

    /**
     * Uses the same noticeCd key as getChild, so counts and child lookups always read the same
     * list.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return this.mListDataChild.get(this.mListDataHeader.get(groupPosition).noticeCd)
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.mListDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.mListDataHeader.size();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        NoticeSummary summary = (NoticeSummary) getGroup(groupPosition);

        // Group rows keep no holder, so the title and date views are looked up again on each bind,
        // recycled or not.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_notice_group, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView date = (TextView) convertView.findViewById(R.id.date);

        title.setText(summary.title);
        // The write time is shown relative to now rather than as a fixed date.
        date.setText(DateFormats.getRelativeTime(summary.writeDtm));

        // if last item, load more items
        if (mHasMoreItemsEnd && (getGroupCount() - 1 == groupPosition)) {
            // Reached only when binding the last group while more items are expected. For example,
            // with 20 groups this happens at position 19. The listener receives the group id,
            // which is the position, and returns whether further pages remain. Returning false
            // stops any later requests until setHasMoreItemsEnd(true) is called.
            BaseLazyLoadAdapter.OnCloseToEndListener onCloseToEndListener = getOnCloseToEndListener();
            if (onCloseToEndListener != null)
                mHasMoreItemsEnd = onCloseToEndListener.onCloseToEnd(getGroupId(groupPosition),
                        groupPosition);
        }

        return convertView;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static class ViewHolder {
        TextView content;
    }

    @Override
    public void onClick(View view) {

    }
}
