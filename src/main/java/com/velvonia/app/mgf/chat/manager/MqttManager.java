/*
 * Keeps one process-wide MQTT client that subscribes to a per-user notification topic and turns
 * each incoming message into a ChatService start. initialize checks the auto-login preference and
 * the phone-state permission, fetches the broker address through TalkApp.getIpBase when
 * ServerUrl.URI_MQTT is unset, and then calls init. init connects on a background thread while
 * holding SYNC_OBJ. destroy disconnects and clears the client under the same lock. A successful
 * first connect subscribes to the topic, and connectComplete subscribes again after each automatic
 * reconnect.
 */
package com.velvonia.app.mgf.chat.manager;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.paho.MqttAndroidClient;
import com.velvonia.app.mgf.chat.paho.ParcelableMqttMessage;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.network.ServerUrl;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.UniqueDeviceId;
import com.velvonia.app.mgf.util.permission.PermissionChecker;
import com.velvonia.app.mgf.util.tedpermission.PermissionListener;

import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttManager {

    private static final String TAG = "MqttManager";
    private static final String TOPIC_CHAT_NOTIFICATION_PREFIX = "/chat/notification/";
    /**
     * Shared by all callers; init creates it only when null, so its client id is fixed until
     * destroy clears it.
     */
    private static MqttAndroidClient client;
    /**
     * Set once the phone-state permission is granted and used in the client id.
     */
    public static String gDeviceId;
    private static final Object SYNC_OBJ = new Object();

    private static final int INITIAL_RECONNECT_TIME_MS = 5*1000;
    private static final int RECONNECT_MULTIPLIER = 2;
    private static final int MAX_RECONNECT_TIMEOUT_MS = 60*60*1000;
    private static int gConnectionCheckCount = 0;
    private static int currentReconnectTimeMs = INITIAL_RECONNECT_TIME_MS;

    public static String gMLeEvent = "";
    /**
     * Last "ag02"-prefixed message seen; used to drop an immediate repeat.
     */
    public static String gMqMessage = "";
    /**
     * Last message containing "check_chat_read"; used to drop an immediate repeat.
     */
    public static String gMqRead = "";

    private static final String ACTION_RECONNECT_MQTT = "com.velvonia.app.mgf.ACTION_RECONNECT_MQTT";
    private static final int REQ_CODE_RECONNECT = 12101;

    private static final boolean LOG_ENABLED = true;

    public static void initialize(final Context context, final PowerManager.WakeLock wakeLock,
                                  final Intent wakefulIntent, String tag) {

        // With auto-login off, any existing client is torn down and the caller's wake lock is
        // released without connecting.
        if (!(boolean)Pref.load(context, "pref_key_bool_auto_login_enabled", false)) {
            destroy();
            if (wakeLock != null) {
                if(wakeLock.isHeld()) wakeLock.release();
            }
            return;
        }
        logDebug("initializing : "+tag);

        PermissionChecker checker = PermissionChecker.getInstance();
        // The device id used in the client id is only read after this permission is granted.
        checker.setPermissions("android.permission.READ_PHONE_STATE");
        checker.setMessage(context.getString(R.string.permission_denied_phone_state_message));
        checker.setListener(new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Log.d(TAG, "Permission: onPermissionGranted");

                gDeviceId = UniqueDeviceId.get(context);
                // With no broker address yet, the address lookup runs first and init runs from its
                // callback.
                if (ServerUrl.URI_MQTT == null) {
                    TalkApp.getIpBase(new Runnable() {
                        @Override
                        public void run() {
                            init(wakefulIntent, wakeLock, context);
                        }
                    });
                } else {
                    init(wakefulIntent, wakeLock, context);
                }
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Log.d(TAG, "Permission: onPermissionDenied, list=" + deniedPermissions.toString());
                destroy();
                if (wakeLock != null) {
                    if(wakeLock.isHeld()) wakeLock.release();
                }

            }

        });
        checker.checkPermissions(context);

    }

    /**
     * Connects on a new thread under SYNC_OBJ so it cannot interleave with destroy. The client id
     * is the device id and user id joined by "-": device "abc" and user 42 give "abc-42".
     * MANUAL_ACK means messageArrived must acknowledge each message itself.
     */
    private static void init(final Intent wakefulIntent, final PowerManager.WakeLock wakeLock, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (SYNC_OBJ) {
                    Account savedAccount = Account.getSavedAccount(context);
                    final String userId = String.valueOf(savedAccount.userId);

                    if (client == null) {
                        MemoryPersistence dataStore = new MemoryPersistence();

                        client = new MqttAndroidClient(context, ServerUrl.URI_MQTT,
                                gDeviceId+"-"+userId, dataStore, MqttAndroidClient.Ack.MANUAL_ACK);
                        client.setCallback(new AnygramMqttCallback(context));
                    }
                    try {
                        MqttConnectOptions options = new MqttConnectOptions();
                        options.setUserName("anytalk");
                        options.setPassword("MQTT_PASSWORD".toCharArray());
                        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
                        options.setKeepAliveInterval(60);
                        // Automatic reconnect plus a non-clean session lets the broker keep this
                        // client id's subscription and its QoS 1 messages across drops.
                        options.setAutomaticReconnect(true);
                        options.setCleanSession(false);

                        client.connect(options, null, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken iMqttToken) {
                                // While disconnected, up to 100 outgoing messages are buffered in
                                // memory only; once full, new ones are refused rather than
                                // evicting the oldest.
                                DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                                disconnectedBufferOptions.setBufferEnabled(true);
                                disconnectedBufferOptions.setBufferSize(100);
                                disconnectedBufferOptions.setPersistBuffer(false);
                                disconnectedBufferOptions.setDeleteOldestMessages(false);
                                client.setBufferOpts(disconnectedBufferOptions);
                                subscribeToTopic(TOPIC_CHAT_NOTIFICATION_PREFIX+userId, context);
                            }

                            @Override
                            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                                logDebug("Failed to connect to topic : "+throwable.getMessage());
                                throwable.printStackTrace();
                            }


                        });

                    } catch (MqttException e) {
                        e.printStackTrace();
                        startChatServiceForGetMessage(context, wakefulIntent);

                    } finally {
                        // connect is asynchronous, so the wake lock is released right after the
                        // attempt is issued, whether or not it threw, not when the connection
                        // completes.
                        if (wakeLock != null) {
                            if(wakeLock.isHeld()) wakeLock.release();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Receives broker events; each incoming message is acknowledged and then forwarded to
     * ChatService.
     */
    public static class AnygramMqttCallback implements MqttCallbackExtended {
        private Context context;

        public AnygramMqttCallback(Context context) {
            this.context = context;
        }

        @Override
        public void connectionLost(Throwable cause) {
            logDebug("The Connection was lost.");
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            logDebug("messageArrived : "+message);

            // The cast relies on the client delivering ParcelableMqttMessage instances, which
            // carry the id needed for the manual ack.
            ParcelableMqttMessage parcelableMessage = (ParcelableMqttMessage)message;

            String tempValue = message.toString();

            // If the acknowledgement fails, the message is dropped without starting the service.
            if(client.acknowledgeMessage(parcelableMessage.getMessageId())){
            }else{
                return;
            }

            if(context == null || tempValue == null){
                return;
            }


                // These two payloads are ignored.
                if("check_chat_message".equals(tempValue) || "check_chat_event".equals(tempValue)){
                    return;
                }

                // Drops a repeat only when it equals the last "ag02" message. "ag02X" twice in a
                // row starts the service once, but "ag02X", "ag02Y", "ag02X" starts it three
                // times.
                if(tempValue.startsWith("ag02")){
                    if(gMqMessage.equals(tempValue)){
                        return;
                    }else{
                        gMqMessage = tempValue;
                    }
                }

                if(tempValue.contains("check_chat_read")){
                    if(gMqRead.equals(tempValue) && !"check_server_message".equals(tempValue)){
                        return;
                    }else{
                        gMqRead = tempValue;
                    }
                }

                // The payload text goes in as "type" and the topic as "value".
                Intent chatIntent = new Intent(context, ChatService.class);
                chatIntent.putExtra("type",tempValue);
                chatIntent.putExtra("value",topic);
                context.startService(chatIntent);


        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {

        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // After an automatic reconnect the topic is subscribed again for the saved account's
            // user id.
            if (reconnect) {
                logDebug("Reconnected to : "+serverURI);

                Account savedAccount = Account.getSavedAccount(context);
                final String userId = String.valueOf(savedAccount.userId);
                subscribeToTopic(TOPIC_CHAT_NOTIFICATION_PREFIX+userId, context);
            } else {
                logDebug("Connected to: "+serverURI);
            }
        }

    }

    /**
     * With a wakeful intent the service is started through WakefulBroadcastReceiver so a wake lock
     * is held for it; otherwise it is a plain start. Any failure is only logged.
     */
    private static void startChatServiceForGetMessage(Context context, Intent wakefulIntent) {
        try {
            Intent chatService = new Intent(context, ChatService.class);
            chatService.putExtra("type", "check_server_message");
            chatService.putExtra("do_not_initialize_mqtt", true);
            if (wakefulIntent != null) {
                WakefulBroadcastReceiver.startWakefulService(context, chatService);
            } else {
                context.startService(chatService);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * disconnect and close are tried separately so close still runs when disconnect throws;
     * clearing the client makes the next init build a new one.
     */
    public static void destroy() {
        if (client != null) {
            synchronized (SYNC_OBJ) {
                try {
                    client.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    client.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                client = null;
            }
        }
    }

    private static void logDebug(String message) {
        if (LOG_ENABLED)
            Log.d(TAG,"MQTT MSG : "+message);
    }

    /**
     * Replaces the callback with one bound to this context, then subscribes at QoS 1; the shared
     * client must already exist.
     */
    public static void subscribeToTopic(final String topic, final Context context) {
        try {
            client.setCallback(new AnygramMqttCallback(context));
            client.subscribe(topic, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    logDebug("Subscribed!");
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    logDebug("Failed to subscribe");
                }
            });

        } catch (MqttException ex){
            logDebug("Exception whilst subscribing");
            ex.printStackTrace();
        }
    }

}
