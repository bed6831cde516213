/*
 * Holds a full item list and an optional filtered list, and asks listeners for more data when the
 * first or last row is bound. Subclasses override onFilterRequest to supply filtered results and
 * call super.getView before building their own row. getItems returns the filtered list only while
 * the last filter pass produced results, so counts and lookups follow whichever list is active.
 */
package com.velvonia.app.mgf.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.api.client.util.Lists;

import java.util.List;

public abstract class BaseLazyLoadAdapter<T> extends BaseAdapter implements Filterable {
    public static final int TYPE_DEFAULT = 0;
    protected List<T> mItems;
    protected List<T> mFilteredItems;
    protected OnCloseToEndListener onCloseToEndListener;
    protected OnCloseToStartListener onCloseToStartListener;
    private boolean mHasMoreItemsEnd = true;
    private boolean mHasMoreItemsStart = true;
    /**
     * Set only in publishResults, so it is true exactly when the latest filter pass returned a
     * non-null list.
     */
    private boolean mFilteringEnabled;
    private Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Filter runs this on a worker thread and reads mItems directly. The default
            // onFilterRequest returns null, which leaves filtering off.
            List<T> results = BaseLazyLoadAdapter.this.onFilterRequest(charSequence, mItems);
            if (results != null) {
                FilterResults filterResults = new FilterResults();
                filterResults.values = results;
                filterResults.count = results.size();
                return filterResults;
            }
            return null;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // Null results switch getItems back to the full list.
            BaseLazyLoadAdapter.this.mFilteringEnabled = filterResults != null;
            BaseLazyLoadAdapter.this.mFilteredItems = filterResults == null ? null : (List<T>) filterResults.values;
            BaseLazyLoadAdapter.this.notifyDataSetChanged();
        }
    };

    @Override
    public final Filter getFilter() {
        return mFilter;
    }

    protected List<T> onFilterRequest(CharSequence charSequence, List<T> items) {
        return null;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The listener's return value decides whether to keep asking. After false, binding the
        // last row calls it no more until setItems or setHasMoreItemsEnd resets the flag.
        if (mHasMoreItemsEnd && getCount() - 1 == position) {
            OnCloseToEndListener listener = getOnCloseToEndListener();
            if (listener != null) {
                mHasMoreItemsEnd = listener.onCloseToEnd(getItemId(position), position);
            }
        }

        if (mHasMoreItemsStart && position == 0) {
            OnCloseToStartListener listener = getOnCloseToStartListener();
            if (listener != null) {
                mHasMoreItemsStart = listener.onCloseToStart(getItemId(position));
            }
        }
        // Returns no view; subclasses inflate and return their own row.
        return null;
    }

    public List<T> getItems() {
        return this.mFilteringEnabled ? this.mFilteredItems : mItems;
    }

    public void setItems(List<T> items) {
        // A null list becomes an empty one so that addItems and addAdItem can append to it. Both
        // load-more flags are re-armed for the new data.
        this.mItems = items == null ? Lists.<T>newArrayList() : items;
        this.mHasMoreItemsEnd = true;
        this.mHasMoreItemsStart = true;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_DEFAULT;
    }

    public void addItems(List<T> items) {
        // Appends to the full list even while a filter is active, and needs mItems to exist,
        // either from setItems or from a subclass constructor.
        this.mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void addAdItem(T item) {
        this.mItems.add(item);
        notifyDataSetChanged();
    }

    public OnCloseToEndListener getOnCloseToEndListener() {
        return onCloseToEndListener;
    }

    public void setOnCloseToEndListener(OnCloseToEndListener onCloseToEndListener) {
        this.onCloseToEndListener = onCloseToEndListener;
    }

    public OnCloseToStartListener getOnCloseToStartListener() {
        return onCloseToStartListener;
    }

    public void setOnCloseToStartListener(OnCloseToStartListener onCloseToStartListener) {
        this.onCloseToStartListener = onCloseToStartListener;
    }

    public void setHasMoreItemsEnd(boolean hastMoreItemsEnd) {
        this.mHasMoreItemsEnd = hastMoreItemsEnd;
    }

    public void setHasMoreItemsStart(boolean hastMoreItemsStart) {
        this.mHasMoreItemsStart = hastMoreItemsStart;
    }

    public interface OnCloseToEndListener {
        boolean onCloseToEnd(long id, int position);
    }

    public interface OnCloseToStartListener {
        boolean onCloseToStart(long id);
    }
}
