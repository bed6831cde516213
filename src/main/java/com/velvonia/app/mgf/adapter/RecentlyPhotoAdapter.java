/*
 * Shows a list of local image file paths as RecyclerView rows, each with one image view, and
 * reports the path of a tapped image to a registered listener. The adapter is itself the click
 * listener for every bound image. Each image carries its path as a tag, so onClick reads the tag
 * back instead of working from a position. setItems replaces the list and refreshes all rows, and
 * addItems appends into the list already held.
 */
package com.velvonia.app.mgf.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvonia.app.mgf.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.List;

public class RecentlyPhotoAdapter extends RecyclerView.Adapter<RecentlyPhotoAdapter.ViewHolder> implements View.OnClickListener{

    /**
     * Receives the file path that was stored as the tapped image's tag.
     */
    public interface OnPhotoItemClickListener {
        void onPhotoClicked(String path);
    }

    private OnPhotoItemClickListener mItemClickListener;
    private List<String> items;
    private boolean isFinish= false;

    public RecentlyPhotoAdapter(Context context) {
    }

    public void setOnPhotoClickListener(OnPhotoItemClickListener listener) {
        this.mItemClickListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public RecentlyPhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recent_photo, null);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecentlyPhotoAdapter.ViewHolder holder, int position) {
        String item = items.get(position);
        // The tag must be reset on every bind because holders are recycled; onClick hands this
        // path to the listener.
        holder.image.setTag(item);
        holder.image.setOnClickListener(this);
        File f = new File(item);
        // A path whose file no longer exists clears the view, so a recycled holder does not keep
        // the image it held before.
        if (f.exists()) {
            Uri fileUri = Uri.fromFile(f);
            holder.image.setImageURI(fileUri);
        } else {
            holder.image.setImageURI((Uri) null);
        }
    }

    @Override
    public int getItemCount() {
        // Before setItems supplies a list, the null list counts as zero rows.
        return items == null ? 0 : items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView image;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.image);
        }
    }

    @Override
    public void onClick(View v) {
        String item = (String) v.getTag();
        // Only a view whose id is image reaches the listener; any other id falls through without
        // effect.
        switch (v.getId()) {

            case R.id.image:
                if (mItemClickListener != null) {
                    mItemClickListener.onPhotoClicked(item);
                }
                break;
        }
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list appear
     * on the next refresh.
     */
    public void setItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Appends into the list given to setItems, so setItems must have been called first.
     */
    public void addItems(List<String> items) {
        this.items.addAll(items);
    }


    public void setFinish(boolean isFinish) {
        this.isFinish = isFinish;
    }

}
