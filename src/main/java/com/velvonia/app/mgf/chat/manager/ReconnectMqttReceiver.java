/*
 * Takes a partial wake lock on the reconnect broadcast and hands it to MqttManager.initialize,
 * which releases it. Since no wakeful intent is passed, a connect failure falls back to a plain
 * service start.
 */
package com.velvonia.app.mgf.chat.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class ReconnectMqttReceiver extends BroadcastReceiver {

    private static final String WAKE_LOCK_TAG = "com.velvonia.app.mgf.MQTT";

    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        wl.acquire();

        MqttManager.initialize(context.getApplicationContext(), wl, null, "reconnect receiver");
    }


}
