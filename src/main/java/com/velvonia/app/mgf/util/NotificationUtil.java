/*
 * Holds a shared notification manager, channel and builder in static fields.
 * createNotificationChannel must run before buildNotify, since the static fields are set only
 * there. From Android O it registers a default-importance channel whose id is the package name.
 * Before O the builder uses the package name as its channel id through Builder(Context). Posting
 * with an id already in use replaces that notification.
 */
package com.velvonia.app.mgf.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.velvonia.app.mgf.R;

/**
 * 알림 채널 생성 및 알림 표시 유틸
 */
public class NotificationUtil
{
	public static NotificationCompat.Builder notificationBuilder;

	public static NotificationManager notificationManager;

	public static NotificationChannel notificationChannel;

	public static void createNotificationChannel(@NonNull Context context)
	{
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final String CHANNEL_ID = context.getPackageName();
			String channelName = context.getString(R.string.channel_name_default);
			notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);

			// The builder is tied to the channel just registered, so its notifications show under
			// that channel.
			notificationBuilder = new Builder(context, CHANNEL_ID);
		}
		else
		{
			notificationBuilder = new Builder(context);
		}
	}

	public static void buildNotify(int id)
	{
		notificationManager.notify(id, notificationBuilder.build());
	}

	public static class Builder extends NotificationCompat.Builder
	{

		public Builder(Context context)
		{
			super(context, context.getPackageName());
		}

		public Builder(Context context, String channelId)
		{
			super(context, channelId);
		}

		/**
		 * Gets its own manager from the builder's context, so this path needs no prior static
		 * setup.
		 */
		public void buildNotify(int id)
		{
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(id, build());
		}
	}
}
