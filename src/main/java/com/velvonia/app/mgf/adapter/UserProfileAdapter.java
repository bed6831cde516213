/*
 * Shows one user's profile photos in a RecyclerView as circular network images. Each item is a
 * photo name, combined with the user id into a thumbnail URL. The isLargeSize flag, fixed at
 * construction, picks which of two image views in the shared row layout each holder uses.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvonia.app.mgf.CircularNetworkImageView;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class UserProfileAdapter extends RecyclerView.Adapter<UserProfileAdapter.ViewHolder> implements View.OnClickListener {

    private Long mUserId;
    private List<String> items;
    private ImageLoader mImageLoader;
    private OnPhotoItemClickListener mItemClickListener;

    private boolean isLargeSize = false;

    public interface OnPhotoItemClickListener {
        public void onPhotoClicked(String photo);
    }

    /**
     * The context must be an Activity whose application is a TalkApp, since the shared image
     * loader is taken from it.
     */
    public UserProfileAdapter(Context context, long userId, boolean isLargeSize) {
        this.mUserId = userId;
        this.isLargeSize = isLargeSize;
        this.mImageLoader = ((TalkApp) ((Activity) context).getApplication()).getImageLoader();
    }

    /**
     * Inner class so it can read the adapter's isLargeSize flag when picking the view id.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public CircularNetworkImageView image;

        public ViewHolder(View view) {
            super(view);
            image = (CircularNetworkImageView) view.findViewById(isLargeSize ? R.id.image2 : R.id.image);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_cycle_profile_photo, null);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    public void setOnPhotoClickListener(OnPhotoItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Each bind resets the image's visibility, border width, placeholder and URL, and tags the
        // view with the photo name, because holders are reused across positions.
        String photoItem = items.get(position);
        viewHolder.image.setVisibility(View.VISIBLE);
        viewHolder.image.setBorderWidth(1);
        viewHolder.image.setDefaultImageResId(R.drawable.transparent);
        viewHolder.image.setImageUrl(String.format("https://cdn.example/userProfile/%s/%s_thumb", mUserId, photoItem), mImageLoader);
        viewHolder.image.setOnClickListener(this);
        viewHolder.image.setTag(photoItem);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return (items == null) ? 0 : items.size();
    }

    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    public void setItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Appends to the list from setItems without notifying, so that list must be non-null and
     * modifiable, and the caller refreshes the view.
     */
    public void addItems(List<String> items) {
        this.items.addAll(items);
    }
}
