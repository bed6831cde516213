package com.velvonia.app.mgf.chat.paho;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A message as MqttAndroidClient delivers it: a copy of the received message plus the id under
 * which the client holds it until acknowledgeMessage is called.
 */
public class ParcelableMqttMessage extends MqttMessage {

    private final String mMessageId;

    ParcelableMqttMessage(String messageId, MqttMessage original) {
        super(original.getPayload());
        setQos(original.getQos());
        setRetained(original.isRetained());
        setDuplicate(original.isDuplicate());
        setId(original.getId());
        mMessageId = messageId;
    }

    public String getMessageId() {
        return mMessageId;
    }
}
