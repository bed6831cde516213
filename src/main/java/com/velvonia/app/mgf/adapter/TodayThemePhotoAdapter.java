/*
 * Feeds a RecyclerView with up to six pictured story thumbnails followed by one extra tile.
 * setItems filters and caps the incoming stories into mList. getItemCount adds one slot past them,
 * and onBindViewHolder turns every position beyond mList into that extra tile. Thumbnails load
 * through the application's shared Volley ImageLoader. The adapter is the click listener for every
 * view it binds: a thumbnail or its text opens the story's detail screen, and the extra tile asks
 * the listener to show the hashtag search.
 */
package com.velvonia.app.mgf.adapter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.story.StoryDetailActivity;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TodayThemePhotoAdapter extends RecyclerView.Adapter<TodayThemePhotoAdapter.ViewHolder> implements View.OnClickListener {
    private ArrayList<StorySummary> mList;
    private OnTodayThemeAdapterListener mListener;
    private ImageLoader mImageLoader;
    private Fragment mFragment;

    /**
     * Upper bound on stories kept by setItems; the extra tile is not counted, so at most seven
     * positions are shown.
     */
    private static final int TOTAL_ITEM_COUNT = 6;

    public interface OnTodayThemeAdapterListener {
        public void showSearchingHashtag();
    }

    /**
     * Must run while the fragment is attached, because the image loader is taken from its
     * activity's application, which has to be a TalkApp.
     */
    public TodayThemePhotoAdapter(Fragment fragment, OnTodayThemeAdapterListener listener) {
        mListener = listener;
        mFragment = fragment;
        mImageLoader = ((TalkApp) fragment.getActivity().getApplication()).getImageLoader();
        mList = new ArrayList<>();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public FadeInNetworkImageView imageView;
        public ImageView contentType;
        public TextView contentView;
        public ImageView itemImage;

        public ViewHolder(View view) {
            super(view);
            imageView = (FadeInNetworkImageView) view.findViewById(R.id.image);
            contentType = (ImageView) view.findViewById(R.id.content_type);
            contentView = (TextView) view.findViewById(R.id.content);
            itemImage = (ImageView) view.findViewById(R.id.item_image);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_story, null);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions at or beyond the story count, such as position 6 when six stories are held,
        // become the extra tile: the thumbnail and text are hidden, and the item image is shown
        // and wired to onClick.
        if (mList == null || mList.size() <= position) {
            StorySummary storyDetail = new StorySummary();
            storyDetail.storyCd = 0L;
            holder.imageView.setVisibility(View.GONE);
            holder.contentView.setVisibility(View.GONE);
            holder.itemImage.setVisibility(View.VISIBLE);
            holder.itemImage.setOnClickListener(this);
        } else {
            StorySummary storyDetail = mList.get(position);
            // setItems only admits stories with a picture name, so this check normally passes. The
            // thumbnail URL is built from user id, story code and picture name, and the default
            // profile drawable shows while loading and on error.
            if (storyDetail.picNm != null && storyDetail.picNm.length() > 0) {
                holder.imageView.setVisibility(View.VISIBLE);
                holder.contentView.setVisibility(View.GONE);
                holder.itemImage.setVisibility(View.GONE);
                String imageUrl = String.format("https://cdn.example/story/%s/%s/%s_thumb", storyDetail.userId, storyDetail.storyCd, storyDetail.picNm);
                holder.imageView.setDefaultImageResId(R.drawable.ic_profile_default);
                holder.imageView.setErrorImageResId(R.drawable.ic_profile_default);
                holder.imageView.setImageUrl(imageUrl, mImageLoader);
                holder.imageView.setOnClickListener(this);
                holder.contentView.setOnClickListener(this);
                // Both views carry the story as their tag so onClick can recover it without a
                // position lookup.
                holder.imageView.setTag(storyDetail);
                holder.contentView.setTag(storyDetail);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (mList == null) {
            return 1;
        }
        // One more than the stories held, for the trailing extra tile; with eight input stories of
        // which two lack pictures, six are kept and seven items are reported.
        return mList.size() + 1;
    }

    @Override
    public void onClick(View view) {
        StorySummary storyDetail = (StorySummary) view.getTag();
        switch (view.getId()) {
            case R.id.image:
            case R.id.content:
                // Only a positive story code opens the detail screen, passed as the storyCode
                // extra; a null or non-positive code does nothing.
                if (storyDetail.storyCd != null && storyDetail.storyCd > 0) {
                    Intent intent = new Intent(mFragment.getContext(), StoryDetailActivity.class);
                    intent.putExtra("storyCode", storyDetail.storyCd);
                    mFragment.getContext().startActivity(intent);
                }
                break;
            case R.id.item_image:
                mListener.showSearchingHashtag();
                break;
        }
    }

    /**
     * Rebuilds mList in input order, skipping stories without a picture name and stopping once six
     * are kept; a null list still clears mList but skips notifyDataSetChanged.
     */
    public void setItems(List<StorySummary> list) {
        mList.clear();
        if (list != null) {
            for (StorySummary storyDetail : list) {
                if (storyDetail.picNm != null && storyDetail.picNm.length() > 0) {
                    mList.add(storyDetail);
                    if (mList.size() >= TOTAL_ITEM_COUNT) {
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }
}
