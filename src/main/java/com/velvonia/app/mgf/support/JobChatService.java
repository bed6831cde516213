/*
 * Queues intents as job 1 on a JobIntentService, and each handled intent is passed to
 * startForegroundService. When isForegroundService is true, a "type" extra of "check_chat_message"
 * is added to the intent before it is queued.
 */
package com.velvonia.app.mgf.support;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.JobIntentService;

@RequiresApi(api = Build.VERSION_CODES.O)
public class JobChatService extends JobIntentService {

	@Nullable
	@Override
	public IBinder onBind(@NonNull Intent intent) {
		return super.onBind(intent);
	}

	public static void enqueueWork(@NonNull Context context, @NonNull Intent intent, boolean isForegroundService) {

		if (isForegroundService) {
			Bundle bundle = new Bundle();
			bundle.putString("type", "check_chat_message");
			intent.putExtras(bundle);
		}
		// JobIntentService expects the same job id for all work queued to one service class.
		JobIntentService.enqueueWork(context, JobChatService.class, 1, intent);
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		// The intent is forwarded as received, together with any extra added in enqueueWork.
		startForegroundService(intent);
	}

	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
}
