/*
 * Shows accounts that can be invited, with an optional search by name. Every accessor goes through
 * getItems, which returns the filtered list while a filter is active and the full list otherwise.
 * The Filter builds a matching copy of the full list in performFiltering, and publishResults turns
 * filtering on or off and then notifies an optional listener. Each row is a CheckView, a frame
 * that implements Checkable, so a list view can mark rows checked; that state is mirrored onto the
 * row's CheckBox through the ViewHolder.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.api.client.util.Lists;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class InviteAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    private ImageLoader mImageLoader;
    private List<Account> mList;
    private boolean mFilteringEnabled = false;
    private List<Account> mFilteredItems;
    private OnFilterResultPublished mFilterResultPublishedListener;

    /**
     * The context must be an Activity, since its application is cast to TalkApp to get the image
     * loader.
     */
    public InviteAdapter(Context context) {
        mContext = context;
        mList = new ArrayList<>();
        TalkApp app = (TalkApp) ((Activity) mContext).getApplication();
        mImageLoader = app.getImageLoader(false);
    }

    public void setOnFilterResultPublished(OnFilterResultPublished listener) {
        mFilterResultPublishedListener = listener;
    }

    /**
     * All adapter accessors use this list, so positions refer to the filtered list while filtering
     * is on.
     */
    public List<Account> getItems() {
        return mFilteringEnabled ? mFilteredItems : mList;
    }

    /**
     * Returns the full list regardless of any filter.
     */
    public List<Account> getUnfilteredList() {
        return mList;
    }

    @Override
    public final Filter getFilter() {
        return mFilter;
    }

    /**
     * Replacing the list leaves any current filter result unchanged until the filter runs again.
     */
    public void setList(List<Account> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are account userIds, which hasStableIds promises stay tied to the same row; an empty
        // list yields -1.
        return getItems().isEmpty() ? -1 : getItems().get(position).userId;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        CheckView checkView;
        if (view == null) {
            // The CheckView inflates the row layout into itself in its constructor, so
            // findViewById works on it immediately.
            checkView = new CheckView(mContext);
            view = checkView;

            holder = new ViewHolder();
            holder.img = view.findViewById(R.id.image);
            holder.imgVolley = view.findViewById(R.id.image_volley);
            holder.imgVolley.setErrorImageResId(R.drawable.ic_profile_default);
            holder.imgVolley.setDefaultImageResId(R.drawable.ic_profile_default);
            holder.title = view.findViewById(R.id.title);
            holder.summary = view.findViewById(R.id.summary);
            holder.check = view.findViewById(R.id.check);
            // The holder must be in the tag before anything calls setChecked, because
            // invalidateCheckbox reads the CheckBox from this tag.
            view.setTag(holder);
        } else {
            checkView = (CheckView) view;
            holder = (ViewHolder) view.getTag();
        }
        Account data = getItems().get(position);
        displayImage(data, holder);
        holder.title.setText(data.name);
        // A missing phone number hides the summary line entirely.
        if (data.phoneNumber == null) {
            holder.summary.setVisibility(View.GONE);
        } else {
            holder.summary.setVisibility(View.VISIBLE);
            holder.summary.setText(data.phoneNumber);
        }

        return view;
    }

    private void displayImage(Account data, ViewHolder holder) {
        // Both image views are hidden first, then at most one is shown, so a recycled row never
        // shows two pictures.
        holder.imgVolley.setVisibility(View.GONE);
        holder.img.setVisibility(View.GONE);
        // Facebook accounts get no picture here
        if (data.facebookId == null) {
            // Only accounts with both a plusId and a thumbnail are loaded through the network
            // image view and Volley's loader.
            if (data.plusId != null && data.profileThumb != null) {
                holder.imgVolley.setVisibility(View.VISIBLE);
                holder.imgVolley.setImageUrl(data.profileThumb, mImageLoader);
            } else {
                String pictureUrl = data.profileThumb;
                if (pictureUrl != null) {
                    // The thumbnail string is parsed as a Uri and given to the plain ImageView.
                    Uri uri = Uri.parse(pictureUrl);
                    holder.img.setImageURI(uri);
                } else {
                    holder.img.setImageResource(R.drawable.ic_profile_default);
                }
                holder.img.setVisibility(View.VISIBLE);
            }
        }
    }

    private class ViewHolder {
        public ImageView img;
        public NetworkImageView imgVolley;
        public TextView title;
        public TextView summary;
        public CheckBox check;
    }

    private class CheckView extends FrameLayout implements Checkable {
        private boolean mIsChecked;

        public CheckView(Context context) {
            super(context);
            LayoutInflater.from(mContext).inflate(R.layout.row_invite_friend, this);
        }

        @Override
        public void setChecked(boolean checked) {
            mIsChecked = checked;
            invalidateCheckbox();
        }

        @Override
        public boolean isChecked() {
            return mIsChecked;
        }

        @Override
        public void toggle() {
            setChecked(!mIsChecked);
        }

        /**
         * Mirrors the checked state onto the inner CheckBox found through the row's ViewHolder
         * tag.
         */
        private void invalidateCheckbox() {
            CheckBox checkbox = ((ViewHolder) getTag()).check;
            checkbox.setChecked(mIsChecked);
        }
    }

    private Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null or empty query returns null, which publishResults treats as "show the full
            // list".
            if (mList == null || constraint == null || constraint.length() == 0) {
                return null;
            } else {
                Predicate<Account> query = new Predicate<Account>() {
                    @Override
                    public boolean apply(@Nullable final Account user) {
                        // Matching is a case-sensitive substring test on the name: the query "an"
                        // matches "Daniel" but not "ANNA".
                        return user.name != null && user.name.contains(constraint);
                    }
                };

                // Collections2.filter returns a live view of mList, so it is copied into a new
                // list to fix the result at this moment.
                List<Account> result = Lists.newArrayList(Collections2.filter(mList, query));

                if (result != null) {
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = result;
                    filterResults.count = result.size();
                    return filterResults;
                } else {
                    return null;
                }
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filtering is on only when results were produced; an empty match list still counts
            // and shows zero rows.
            mFilteringEnabled = results != null;
            mFilteredItems = results == null ? null : (List<Account>) results.values;
            notifyDataSetChanged();

            if (mFilterResultPublishedListener != null) {
                mFilterResultPublishedListener.onFilterResultPublished();
            }
        }
    };

    public interface OnFilterResultPublished {
        void onFilterResultPublished();
    }
}
