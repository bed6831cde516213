/*
 * Feeds an expandable list with phrase-book categories. Groups come from the header list, and each
 * group's children come from the map entry keyed by that group's categoryMstCd. Group rows show
 * the name, the subcategory count and an open or close icon; child rows show the subcategory name
 * and its phrase count. setPhrase must be called before the list asks for counts, since both
 * collections start null. Binding the last group calls the close-to-end listener, and its return
 * value decides whether later binds call it again.
 */
package com.velvonia.app.mgf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.PhraseBookCategory;

import java.util.HashMap;
import java.util.List;

public class PhraseBookNewAdapter extends BaseExpandableListAdapter
        implements View.OnClickListener{

    private Context mContext;
    private List<PhraseBookCategory> mListDataHeader; // header titles
    private HashMap<String, List<PhraseBookCategory>> mListDataChild;
    /**
     * Starts true, so the first bind of the last group asks for more. After the listener returns
     * false, no more requests are made until setHasMoreItemsEnd(true) is called.
     */
    private boolean mHasMoreItemsEnd = true;
    private BaseLazyLoadAdapter.OnCloseToEndListener mOnCloseToEndListener;

    private static class ViewHolder {
        TextView content;
    }

    public PhraseBookNewAdapter(Context context) {
        mContext = context;
    }

    public void setPhrase(List<PhraseBookCategory> header, HashMap<String, List<PhraseBookCategory>> child){
        mListDataHeader = header;
        mListDataChild = child;
        notifyDataSetChanged();
    }

    public void setOnCloseToEndListener(BaseLazyLoadAdapter.OnCloseToEndListener listener) {
        mOnCloseToEndListener = listener;
    }

    public BaseLazyLoadAdapter.OnCloseToEndListener getOnCloseToEndListener() {
        return mOnCloseToEndListener;
    }

    public void setHasMoreItemsEnd(boolean hasMoreItems) {
        mHasMoreItemsEnd = hasMoreItems;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Each group's categoryMstCd must be a key in the child map. A missing key gives null and
        // a NullPointerException here and in getChildrenCount.
        return this.mListDataChild.get(this.mListDataHeader.get(groupPosition).categoryMstCd).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.row_phrasebook, null);
            holder = new ViewHolder();
            holder.content = (TextView) row.findViewById(R.id.content);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        // Text comes out as the name followed by the count in brackets, such as "Greetings(12)".
        PhraseBookCategory item = (PhraseBookCategory) getChild(groupPosition, childPosition);

        holder.content.setText(item.categorySubNm+"("+item.phraseNum+")");

        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.mListDataChild.get(this.mListDataHeader.get(groupPosition).categoryMstCd).size();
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
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        PhraseBookCategory item = (PhraseBookCategory) getGroup(groupPosition);
        View row = convertView;

        if (row == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = infalInflater.inflate(R.layout.row_phrasebook_group, null);
        }
        // Group rows keep no holder, so their views are looked up again on every bind.
        TextView title = (TextView) row.findViewById(R.id.title);
        TextView icon = (TextView) row.findViewById(R.id.expand_icon);

        title.setText(item.categoryMstNm+"("+item.subCategoryNum+")");
        if(isExpanded) {
            // The icon drawable is found by name on each bind; a missing name gives 0 and leaves
            // no left icon.
            icon.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(
                    "selector_btn_option_close2", "drawable", mContext.getPackageName()), 0, 0, 0);
        } else {
            icon.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(
                    "selector_btn_option_open2", "drawable", mContext.getPackageName()), 0, 0, 0);
        }
        // reaching the last group asks the listener for more; it reports whether more remain
        if (mHasMoreItemsEnd && (getGroupCount() - 1 == groupPosition)) {
            // The group id passed to the listener is just the position again.
            BaseLazyLoadAdapter.OnCloseToEndListener listener = getOnCloseToEndListener();
            if (listener != null) {
                mHasMoreItemsEnd =
                        listener.onCloseToEnd(getGroupId(groupPosition), groupPosition);
            }

        }

        return row;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onClick(View v) {

    }
}
