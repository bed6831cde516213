/*
 * Holds three per-room text settings. The setters only assign, and the fields are public, so
 * writing them directly has the same effect.
 */
package com.velvonia.app.mgf.data;

public class ChatRoomOption {
    public String phraseBook;
    public String sendingMessage;
    public String receivedMessage;

    public void setPhraseBook(String value) {
        phraseBook = value;
    }

    public void setSendingMessage(String value) {
        sendingMessage = value;
    }

    public void setReceivedMessage(String value) {
        receivedMessage = value;
    }
}
