/*
 * Starts ChatService when the device finishes booting. On Android O and later, it is started as a
 * foreground service with no extras. On older versions, it is started as a wakeful service
 * carrying type "check_chat_message", which holds a wake lock until the service releases it. The
 * result code is set to OK for any received action.
 */
package com.velvonia.app.mgf.chat.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class BootCompleteReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("[anygram]", "on receive bootm complete receiver !!");
        if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
            // From Android O, background service starts are restricted, so startForegroundService
            // is used and the service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ChatService.class));
            } else {
                startChatService(context);
            }
        }
        setResultCode(Activity.RESULT_OK);
    }

    private void startChatService(Context context) {
        Log.i("[anygram]", "start chat service !!");
        Intent service = new Intent(context, ChatService.class);
        Bundle extras = new Bundle();
        extras.putString("type", "check_chat_message");
        service.putExtras(extras);
        startWakefulService(context, service);
    }
}
