package com.velvonia.app.mgf.chat.paho;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MQTT client for the chat notifications. It runs the Paho client in this process (ChatService
 * keeps the process alive), so no separate service has to be declared or bound. Messages reach
 * the callback as ParcelableMqttMessage; with MANUAL_ACK a QoS 1/2 message is acknowledged to the
 * broker only when acknowledgeMessage is called with its id, so an unhandled message is sent
 * again after a reconnect.
 */
public class MqttAndroidClient {
    private static final String TAG = "MqttAndroidClient";

    public enum Ack {
        AUTO_ACK, MANUAL_ACK
    }

    private final MqttAsyncClient mClient;
    private final Ack mAckType;
    private final Map<String, MqttMessage> mUnacknowledged = new ConcurrentHashMap<>();

    public MqttAndroidClient(Context context, String serverURI, String clientId,
                             MqttClientPersistence persistence, Ack ackType) {
        try {
            mClient = new MqttAsyncClient(serverURI, clientId, persistence);
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
        mAckType = ackType;
        mClient.setManualAcks(ackType == Ack.MANUAL_ACK);
    }

    public void setCallback(final MqttCallback callback) {
        if (callback == null) {
            mClient.setCallback(null);
            return;
        }
        mClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                if (callback instanceof MqttCallbackExtended) {
                    ((MqttCallbackExtended) callback).connectComplete(reconnect, serverURI);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                callback.connectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                String messageId = UUID.randomUUID().toString();
                if (mAckType == Ack.MANUAL_ACK) {
                    mUnacknowledged.put(messageId, message);
                }
                callback.messageArrived(topic, new ParcelableMqttMessage(messageId, message));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                callback.deliveryComplete(token);
            }
        });
    }

    /**
     * Connecting an already connected client reports success at once, and a connect while one is
     * in progress is ignored.
     */
    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) throws MqttException {
        if (mClient.isConnected()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return null;
        }
        try {
            return mClient.connect(options, userContext, callback);
        } catch (MqttException e) {
            if (e.getReasonCode() == MqttException.REASON_CODE_CONNECT_IN_PROGRESS) {
                return null;
            }
            throw e;
        }
    }

    public void setBufferOpts(DisconnectedBufferOptions bufferOpts) {
        mClient.setBufferOpts(bufferOpts);
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener callback) throws MqttException {
        return mClient.subscribe(topic, qos, userContext, callback);
    }

    /**
     * Only for MANUAL_ACK: sends the broker's acknowledgement for a delivered message. False when
     * the id is unknown or was acknowledged already.
     */
    public boolean acknowledgeMessage(String messageId) {
        if (mAckType != Ack.MANUAL_ACK || messageId == null) {
            return false;
        }
        MqttMessage message = mUnacknowledged.remove(messageId);
        if (message == null) {
            return false;
        }
        try {
            mClient.messageArrivedComplete(message.getId(), message.getQos());
            return true;
        } catch (MqttException e) {
            Log.w(TAG, "acknowledge failed", e);
            return false;
        }
    }

    public IMqttToken disconnect() throws MqttException {
        mUnacknowledged.clear();
        return mClient.disconnect();
    }

    public void close() {
        try {
            mClient.close();
        } catch (MqttException e) {
            // still disconnecting: the connection threads end with the disconnect
            Log.w(TAG, "close: " + e.getMessage());
        }
    }
}
