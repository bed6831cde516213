/*
 * Starts ChatService through a wakeful start, with type "check_server_message", when a
 * connectivity broadcast finds an active connected network. Otherwise the wakeful intent is
 * completed at once.
 */
package com.velvonia.app.mgf.chat.manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

public class NetworkStateReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) return;

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {

            startChatService(context);
        } else {
            // With no connection, completes the intent so any wake lock held for this broadcast is
            // released.
            completeWakefulIntent(intent);
        }
    }

    private void startChatService(Context context) {
        Intent intent = new Intent(context, ChatService.class);
        Bundle bundle = new Bundle();
        bundle.putString("type", "check_server_message");

        intent.putExtras(bundle);

        startWakefulService(context, intent);
    }
}
