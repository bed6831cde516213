/*
 * Shows recent photos from local file paths, one image per row. Each row's image carries its path
 * as the tag, and tapping it passes the path to the OnPhotoItemClickListener. getView also uses
 * the path to check that the file exists and to load it by file URI.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.api.client.util.Lists;

import java.io.File;
import java.util.List;

public class RecentPhotoAdapter extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private List<String> mPhotoIds;
    private OnPhotoItemClickListener mItemClickListener;

    public interface OnPhotoItemClickListener{
        public void onPhotoClicked(String photoId);
    }

    public RecentPhotoAdapter(Context ctx){
        mContext = ctx;
        // Starts empty so getCount works before setItems is called.
        mPhotoIds = Lists.newArrayList();
    }

    @Override
    public void onClick(View v){
        if(mItemClickListener != null){
            // The path stored as tag in getView; a view without one is ignored.
            String item = (String)v.getTag();
            if(item != null){
                mItemClickListener.onPhotoClicked(item);
            }
        }
    }

    public void setItems(List<String> item){
        // The list is held as given and must not be null, since getCount reads it directly.
        mPhotoIds = item;
        notifyDataSetChanged();
    }

    private TalkApp getApp(){
        return (TalkApp)((Activity)mContext).getApplication();
    }

    public void setOnPhotoClickListener(OnPhotoItemClickListener listener){
        mItemClickListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public int getCount(){
        return mPhotoIds.size();
    }

    @Override
    public Object getItem(int position){
        return mPhotoIds.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    private class ViewHolder {
        public SimpleDraweeView image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View v = convertView;
        ViewHolder vh;
        // The holder is made only for a newly inflated row and cached in its tag.
        if (v == null){
            LayoutInflater vi = LayoutInflater.from(mContext);
            v = vi.inflate(R.layout.row_recent_photo, null);

            vh = new ViewHolder();
            vh.image = (SimpleDraweeView) v.findViewById(R.id.image);

            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }

        String item = (String)getItem(position);

        // Re-tagged on every bind so a recycled row reports its current path.
        vh.image.setTag(item);
        vh.image.setOnClickListener(this);

        // The image is set only when the file exists. Otherwise the view is cleared so it does
        // not keep an image from an earlier position.
        File imgFile = new File(item);
        // Each item is taken as a path on the device's file system.
        if (imgFile.exists()) {
            Uri imgUri = Uri.fromFile(imgFile);
            vh.image.setImageURI(imgUri);
        } else {
            vh.image.setImageURI((Uri) null);
        }

        return v;
    }
}
