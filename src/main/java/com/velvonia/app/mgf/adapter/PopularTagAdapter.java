/*
 * Shows story summaries as tiles in a RecyclerView. A tile holds a network thumbnail when the
 * story has a picture; otherwise it shows the story text with emoticons on colors picked from the
 * story code. Stories with a YouTube link also get a marker. Subclasses supply load(), which is
 * called when the last item is bound, so more stories are fetched as the list scrolls until
 * setFinish(true) stops it. Results arrive through setItems for the first list and addItems for
 * later ones. Tapping a tile opens StoryDetailActivity with the story code.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.StorySummary;
import com.velvonia.app.mgf.story.StoryDetailActivity;
import com.velvonia.app.mgf.util.FadeInNetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.google.api.client.util.Lists;

import java.util.List;

public abstract class PopularTagAdapter extends RecyclerView.Adapter<PopularTagAdapter.ViewHolder> implements View.OnClickListener {

    private Context mContext;
    private List<StorySummary> items;

    private ImageLoader mImageLoader;

    /**
     * Background and text colors are parallel lists of seven resources, so one index picks a
     * matching pair.
     */
    private List<Integer> mBgColor = Lists.newArrayList();
    private List<Integer> mTxColor = Lists.newArrayList();

    private boolean isFinish = false;

    protected PopularTagAdapter(Context ctx){
        this.mContext = ctx;

        // The context must be an Activity, since the image loader is taken from its application.
        mImageLoader = ((TalkApp)((Activity)mContext).getApplication()).getImageLoader();

        mBgColor.add(R.color.random_bg_1);
        mBgColor.add(R.color.random_bg_2);
        mBgColor.add(R.color.random_bg_3);
        mBgColor.add(R.color.random_bg_4);
        mBgColor.add(R.color.random_bg_5);
        mBgColor.add(R.color.random_bg_6);
        mBgColor.add(R.color.random_bg_7);

        mTxColor.add(R.color.random_tx_1);
        mTxColor.add(R.color.random_tx_2);
        mTxColor.add(R.color.random_tx_3);
        mTxColor.add(R.color.random_tx_4);
        mTxColor.add(R.color.random_tx_5);
        mTxColor.add(R.color.random_tx_6);
        mTxColor.add(R.color.random_tx_7);
    }

    @Override
    public PopularTagAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_story, null);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final StorySummary story = items.get(position);

        // Runs on each bind of the last position while isFinish is false. If the last row is bound
        // again before new items arrive, load() is called again.
        if(position >= getItemCount() - 1 && !isFinish) {
            load();
        }

        holder.imageView.setTag(story);
        holder.imageView.setOnClickListener(this);
        holder.contentView.setTag(story);
        holder.contentView.setOnClickListener(this);

        // Picture branch: the text view is hidden, and the default profile image shows while
        // loading or on error.
        if(story.picNm != null && story.picNm.length() > 0){

            holder.imageView.setVisibility(View.VISIBLE);
            holder.contentView.setVisibility(View.GONE);
            holder.imageView.setDefaultImageResId(R.drawable.ic_profile_default);
            holder.imageView.setErrorImageResId(R.drawable.ic_profile_default);

            // Thumbnail address is built from the story's user id, story code and picture name,
            // with a _thumb suffix.
            holder.imageView.setImageUrl(String.format("https://media.example/story/%s/%s/%s_thumb", story.userId, story.storyCd, story.picNm), mImageLoader);

        }else{

            // Example: storyCd 15 with seven colors gives index 1, so random_bg_2 and random_tx_2
            // are used. A story always gets the same pair.
            int bgColorIdx = story.storyCd.intValue() % mBgColor.size();
            holder.imageView.setVisibility(View.GONE);
            holder.contentView.setVisibility(View.VISIBLE);
            Emoticons.applyEmoticonInBackground(holder.contentView, story.content, false, null, mContext);
            holder.contentView.setBackgroundResource(mBgColor.get(bgColorIdx));
            holder.contentView.setTextColor(mContext.getResources().getColor(mTxColor.get(bgColorIdx)));

        }

        // Visibility is set in both branches so a recycled holder does not keep the marker.
        if(story.youTubeUrl != null) {
            holder.contentType.setVisibility(View.VISIBLE);
            holder.contentType.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_youtube_enabled));
        } else {
            holder.contentType.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(View v){
        // Both clickable views carry the StorySummary as tag; stories without a code are ignored.
        StorySummary story = (StorySummary)v.getTag();
        switch (v.getId()){
            case R.id.image:
            case R.id.content:
                if(story.storyCd != null){
                    Intent intent = new Intent(mContext, StoryDetailActivity.class);
                    // Sent as a Long under "storyCode".
                    intent.putExtra("storyCode", Long.valueOf(story.storyCd.longValue()));
                    mContext.startActivity(intent);
                }
                break;
        }
    }

    public void setItems(List<StorySummary> items){
        // A null list is ignored and the current items stay.
        if(items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    public void addItems(List<StorySummary> items){
        if(items != null){
            // Appends to the current list without notifying the adapter, and needs setItems to
            // have set a list first.
            this.items.addAll(items);
        }
    }

    public void setFinish(boolean isFinish){
        // Set true once nothing more is to come, so binding the last row stops calling load().
        this.isFinish = isFinish;
    }

    public abstract void load();

    class ViewHolder extends RecyclerView.ViewHolder{

        FadeInNetworkImageView imageView;
        TextView contentView;
        ImageView contentType;

        public ViewHolder(View itemView){
            super(itemView);

            this.imageView = (FadeInNetworkImageView) itemView.findViewById(R.id.image);
            this.contentType = (ImageView) itemView.findViewById(R.id.content_type);
            this.contentView = (TextView) itemView.findViewById(R.id.content);

        }
    }
}
