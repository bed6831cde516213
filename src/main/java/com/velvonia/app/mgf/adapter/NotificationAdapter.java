package com.velvonia.app.mgf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Notification;
import com.velvonia.app.mgf.util.DateFormats;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the notification drawer: title, message without its bold tags, relative date, a "new"
 * mark and the repeat count. Read rows are dimmed.
 */
public class NotificationAdapter extends BaseAdapter {
    private static final float READ_ALPHA = 0.5f;

    private Context mContext;
    private List<Notification> mNotifications = new ArrayList<>();

    public NotificationAdapter(Context context) {
        mContext = context;
    }

    /**
     * null shows an empty list.
     */
    public void setNotifications(List<Notification> notifications) {
        mNotifications = notifications == null ? new ArrayList<Notification>() : notifications;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mNotifications.size();
    }

    @Override
    public Object getItem(int position) {
        return mNotifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_notification, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.notification_title);
            holder.message = (TextView) convertView.findViewById(R.id.notification_message);
            holder.date = (TextView) convertView.findViewById(R.id.notification_date);
            holder.newMark = (TextView) convertView.findViewById(R.id.notification_new);
            holder.badge = (TextView) convertView.findViewById(R.id.notification_badge);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Notification n = mNotifications.get(position);
        holder.title.setText(n.title);
        holder.message.setText(Emoticons.removeNotiTag(n.message));
        holder.date.setText(n.date == null ? "" : DateFormats.getPastRelativeTime(n.date));
        holder.newMark.setVisibility(n.isNew != null && n.isNew == 1 ? View.VISIBLE : View.GONE);
        // The badge counts how often this notification arrived; a single one shows no number.
        if (n.badge != null && n.badge > 1) {
            holder.badge.setText(String.valueOf(n.badge));
            holder.badge.setVisibility(View.VISIBLE);
        } else {
            holder.badge.setVisibility(View.GONE);
        }
        convertView.setAlpha(n.isRead != null && n.isRead == 1 ? READ_ALPHA : 1f);

        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        TextView message;
        TextView date;
        TextView newMark;
        TextView badge;
    }
}
