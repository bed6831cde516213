/*
 * Shows registered email entries, each row giving the address, the first ten characters of its
 * registration time, an icon for its sns type and a profile thumbnail fetched through the
 * application's Volley ImageLoader. The list starts unset and arrives through setItems, which
 * swaps the reference and triggers a redraw, so it must be called before the list view asks for a
 * count.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.EmailList;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class EmailAdapter extends BaseAdapter
	implements View.OnClickListener {

    private Context mContext;

    private ImageLoader mImageLoader;

    private ArrayList<EmailList> mEmails;

    /**
     * The list is held by reference, so later changes to it show up only after another
     * notifyDataSetChanged.
     */
    public void setItems(ArrayList<EmailList> data) {
        mEmails = data;
        notifyDataSetChanged();
    }

    public EmailAdapter(Context context) {
        mContext = context;
        mImageLoader = getApp().getImageLoader();
    }

    private TalkApp getApp() {
        // The context must be an Activity whose Application is a TalkApp, or these casts throw
        // ClassCastException.
        return (TalkApp) ((Activity) mContext).getApplication();
    }

    @Override
    public int getCount() {
        return mEmails.size();
    }

    @Override
    public Object getItem(int i) {
        return mEmails.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.row_email_list, null);

            holder = new ViewHolder();
            holder.image = (NetworkImageView) view.findViewById(R.id.image);
            holder.email = (TextView) view.findViewById(R.id.email);
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.sns = (ImageView) view.findViewById(R.id.sns);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        EmailList email = (EmailList) getItem(i);

        holder.email.setText(email.email);
        // Keeps the first ten characters of regDtm; a value shorter than ten throws
        // StringIndexOutOfBoundsException.
        holder.date.setText(email.regDtm.substring(0, 10));

        // "F" picks ic_friends_fb and "G" picks ic_friends_google; any other type falls back to
        // the launcher icon, and a null snsType would throw here.
        holder.sns.setImageDrawable((email.snsType.equals("F")) ? mContext.getResources().getDrawable(R.drawable.ic_friends_fb) :
                (email.snsType.equals("G")) ? mContext.getResources().getDrawable(R.drawable.ic_friends_google)
                : mContext.getResources().getDrawable(R.drawable.ic_launcher));

        // Resetting to the default picture first keeps a recycled row from showing the previous
        // user's photo while the new thumbnail loads.
        holder.image.setImageResource(R.drawable.ic_profile_default);

        holder.image.setImageUrl(String.format(
                "https://cdn.example/userProfile/%s/photo_thumb", email.userId),
                mImageLoader);

        return view;
    }

    @Override
    public void onClick(View view) {
    }

    private class ViewHolder {
        public NetworkImageView image;
        public TextView email;
        public TextView date;
        public ImageView sns;
    }
}
