package com.velvonia.app.mgf.network;

public class ServerUrl {

    /**
     * MQTT broker address, set by TalkApp once the broker host has been looked up. Null until
     * then.
     */
    public static String URI_MQTT = null;
}
