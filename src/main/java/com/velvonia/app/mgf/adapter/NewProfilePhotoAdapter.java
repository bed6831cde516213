/*
 * Shows a scrollable set of photo thumbnails for the saved account's user, built from a list of
 * photo id strings. getView reuses rows through a ViewHolder, tags each image with its photo id,
 * and sends taps through onClick to the registered listener. The id "0" shows a local add-image
 * drawable; any other id loads from a URL built from the user id and photo id, with a wider
 * background variant when isBackground is set. The id given to setDefaultPhotoId is drawn with the
 * selected color, and every setter calls notifyDataSetChanged so visible rows redraw.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.google.api.client.util.Lists;

import java.util.List;

public class NewProfilePhotoAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Must be an Activity, because getApp casts it; any other Context makes both constructors
     * throw ClassCastException.
     */
    private Context mContext;
    private List<String>mPhotoIds;
    /**
     * Read once at construction and placed in every photo URL, so a later account change is not
     * picked up.
     */
    private Long mUserId;
    /**
     * Fixed per adapter; it picks the image view id, the row width and the URL path.
     */
    private boolean isBackground = false;
    private OnPhotoItemClickListener mItemClickListener;
    private String mDefaultPhotoId;
    private ImageLoader mImageLoader;
    
    private int mColorTransparent;
    private int mColorSelected;
    
    
    public NewProfilePhotoAdapter(Context context) {
        mContext = context;
        mImageLoader  = getApp().getImageLoader();
        mPhotoIds = Lists.newArrayList();
        mUserId = Account.getSavedAccount(context).userId;

        mColorTransparent = ContextCompat.getColor(context, android.R.color.transparent);
        mColorSelected = ContextCompat.getColor(context, R.color.orange_default);
    }

    public NewProfilePhotoAdapter(Context context, boolean isBackground) {
        this.isBackground = isBackground;
        mContext = context;
        mImageLoader  = getApp().getImageLoader();
        mPhotoIds = Lists.newArrayList();
        mUserId = Account.getSavedAccount(context).userId;

        mColorTransparent = ContextCompat.getColor(context, android.R.color.transparent);
        mColorSelected = ContextCompat.getColor(context, R.color.orange_default);
    }

    @Override
    public void onClick(View v) {
        if (mItemClickListener == null) {
            return;
        }

        // The tag is set to the photo id in getView, so the placeholder "0" also reaches the
        // listener; an untagged view is ignored.
        String photoId = (String) v.getTag();
        if (photoId == null) {
            return;
        }
        mItemClickListener.onPhotoClicked(photoId);
    }

    public void setItems(List<String> items) {
        // The caller's list is kept, not copied, and a null list would make getCount throw.
        mPhotoIds = items;
        notifyDataSetChanged();
    }

    public void setDefaultPhotoId(String defaultPhotoId) {
        mDefaultPhotoId = defaultPhotoId;
        notifyDataSetChanged();
    }


    private TalkApp getApp(){
        return (TalkApp)((Activity) mContext).getApplication();
    }

    public void setOnPhotoClickListener(OnPhotoItemClickListener listener) {
        mItemClickListener = listener;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPhotoIds.size();
    }

    @Override
    public Object getItem(int position) {
        return mPhotoIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as id, so ids follow list order and change when setItems reorders the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.row_new_profile_photo, null);

            holder = new ViewHolder();
            // Because isBackground never changes, a recycled row's cached view is always the right
            // one.
            holder.image = (FadeInNetworkImageView)view.findViewById(isBackground ? R.id.image2 : R.id.image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        String photoId = (String)getItem(position);
        // onClick reads this tag to learn which photo was tapped.
        holder.image.setTag(photoId);
        holder.image.setVisibility(View.VISIBLE);
        holder.image.setOnClickListener(this);

        final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Photo id "0" is the "add image" placeholder entry
        if (photoId.equals("0")) {
            // Giving the view a new URL replaces the photo URL a recycled row may still hold
            // before the placeholder drawable is set.
            holder.image.destroyDrawingCache();
            holder.image.setImageUrl("http://", mImageLoader);

            holder.image.setDefaultImageResId(R.drawable.btn_add_image);
            holder.image.setErrorImageResId(R.drawable.btn_add_image);
            holder.image.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.btn_add_image));
            if (isBackground) {
                ViewGroup.LayoutParams params = holder.image.getLayoutParams();
                // Converts dp to pixels, e.g. at density 2.0 this gives 200 px, while the photo
                // width below gives 452 px.
                params.width = (int) (100 * dm.density);
                holder.image.setLayoutParams(params);
            }
            // Clears a selected color a recycled row may carry from a previous photo.
            holder.image.setBackgroundColor(mColorTransparent);
        } else {
            holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
            holder.image.setErrorImageResId(R.drawable.ic_profile_default);
            if (isBackground) {
                ViewGroup.LayoutParams params = holder.image.getLayoutParams();
                params.width = (int) (226 * dm.density);
                holder.image.setLayoutParams(params);
                holder.image.setImageUrl(String.format("https://media.example/userbackground/%s/%s", mUserId, photoId), mImageLoader);
            } else {
                holder.image.setImageUrl(String.format("https://media.example/userProfile/%s/%s_thumb", mUserId, photoId), mImageLoader);
            }
            // A null default id leaves every row unhighlighted.
            if (mDefaultPhotoId != null && mDefaultPhotoId.equals(photoId)) {
                holder.image.setBackgroundColor(mColorSelected);
            } else {
                holder.image.setBackgroundColor(mColorTransparent);
            }
        }
        return view;
    }

    private class ViewHolder {
        public FadeInNetworkImageView image;
    }

    public interface OnPhotoItemClickListener {
        public void onPhotoClicked(String photoId);
    }
}
