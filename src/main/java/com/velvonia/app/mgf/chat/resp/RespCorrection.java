/*
 * Correction reply with status and sender id, built only through its two-argument constructor
 * since it declares no no-arg one.
 */
package com.velvonia.app.mgf.chat.resp;

public class RespCorrection extends RespBase {
    public Long fromId;

    public RespCorrection(String status, Long fromId) {
        this.fromId = fromId;
        this.status = status;
    }
}
